/*
 * Runs one movement or firing command for a game object from a small byte record. load reads an
 * opcode and its big-endian parameters, and update is then called once per tick until state
 * becomes 1. Some commands finish inside load, such as setting properties, removing a child or a
 * change with no duration. Others ramp velocity, speed or heading, home on the nearest opposing
 * object, oscillate along a sine curve, wait, ease toward a point or fire bullets in bursts. Both
 * methods change the unit through its setters, and angle parameters may be relative to the player
 * or the current heading via resolveAngle.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class ScriptRunner {
    public byte[] data;
    /**
     * Read by load; update dispatches on the same value, and opcodes 2 and 7 never reach it
     * because load already completes them.
     */
    public byte opcode;
    public GameObject unit;
    /**
     * 1 means the command is complete and update returns at once; it starts at 0 while running.
     */
    public byte state;
    public int remainingTicks;
    public int targetVelX;
    public int targetVelY;
    public int stepX;
    public int stepY;
    public int targetAngle;
    public int angleStep;
    public int targetSpeed;
    public int speedStep;
    public int turnSpeed;
    public GameObject target;
    public int spawnAngleOffset;
    public int spawnAngleStep;
    public int spawnCount;
    public int spawnInterval;
    public int spawnUnitIndex;
    public int spawnTimer;
    public int spawnStartSpeed;
    public int spawnLimit;
    public int spawnDelay;
    public int delayCounter;
    public int spawnSpeed;
    public int spawnSpeedStep;
    public int spawnSlot;
    /**
     * Set after each burst of opcode 3 and cleared when the pause counted by delayCounter ends.
     */
    public boolean finished;
    public int spawnedSoFar;
    public int burstCount;
    public int scaleX;
    public int scaleY;
    public int stepAngle;
    public int cycles;
    public int currentAngle;
    public int progress;
    public int savedVelX;
    public int savedVelY;
    public int waitTicks;
    public int moveX;
    public int moveY;
    public int maxStep;
    public int stepDivisor;

    private ScriptRunner(GameObject unit, byte[] buf) {
        this.unit = unit;
        this.data = buf;
    }

    public static ScriptRunner create(GameObject unit, byte[] buf) {
        return new ScriptRunner(unit, buf);
    }

    /**
     * Must run before update. Shorts are signed 16-bit big-endian and read() gives an unsigned
     * byte 0 to 255, so the byte layout must match each case's read order exactly.
     */
    public void load() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
        this.opcode = in.readByte();
        switch (this.opcode) {
            // Velocity ramp: a tick count of 0 sets that axis at once; otherwise the step is the
            // integer difference over ticks, e.g. 0 to 100 over 3 ticks gives 33, reaching 99
            // after three updates and clamped to 100 on the fourth. The command is done here only
            // when both axes were set at once.
            case 0: {
                this.targetVelX = in.readShort();
                this.targetVelY = in.readShort();
                int ticksX = in.read();
                int ticksY = in.read();
                if (ticksX == 0) {
                    this.unit.setVelocity(this.targetVelX, this.unit.velY);
                } else {
                    this.stepX = (this.targetVelX - this.unit.velX) / ticksX;
                }
                if (ticksY == 0) {
                    this.unit.setVelocity(this.unit.velX, this.targetVelY);
                } else {
                    this.stepY = (this.targetVelY - this.unit.velY) / ticksY;
                }
                if (ticksX == 0 && ticksY == 0) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                // -1 marks a value not applied yet; any other value is applied right away through
                // the single setSpeedAngle call below.
                int newSpeed = -1;
                int newAngle = -1;
                this.targetAngle = resolveAngle(in.readShort());
                this.angleStep = in.readShort();
                if (this.angleStep == 0 || this.targetAngle == this.unit.angle) {
                    newAngle = this.targetAngle;
                }
                this.targetSpeed = in.readShort();
                int ticksHeading = in.read();
                // A negative speed means keep the current speed.
                if (this.targetSpeed < 0) {
                    this.targetSpeed = this.unit.speed;
                }
                if (ticksHeading != 0 && this.targetSpeed != this.unit.speed) {
                    this.speedStep = (this.targetSpeed - this.unit.speed) / ticksHeading;
                } else {
                    newSpeed = this.targetSpeed;
                }
                if (newAngle != -1 || newSpeed != -1) {
                    int curSpeed = this.unit.speed;
                    int curAngle = this.unit.angle;
                    if (newAngle != -1) {
                        curAngle = newAngle;
                    }
                    if (newSpeed != -1) {
                        curSpeed = newSpeed;
                    }
                    this.unit.setSpeedAngle(curSpeed, curAngle);
                }
                // Finished only if both heading and speed were applied immediately; otherwise
                // update keeps ramping.
                if (newAngle != -1 && newSpeed != -1) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 2: {
                // Five bytes in this order: animation set, lives, timer period, flag, frame; -1
                // for the animation set or the frame leaves the sprite's current one.
                byte animId = in.readByte();
                byte lives = in.readByte();
                byte timerPeriod = in.readByte();
                boolean clean = in.readBoolean();
                byte animFrame = in.readByte();
                this.unit.lives = lives;
                this.unit.timerPeriod = timerPeriod;
                this.unit.timer = timerPeriod;
                this.unit.dieOnExpire = clean;
                if (animId != -1) {
                    this.unit.sprite.setFrameSet(animId);
                }
                if (animFrame != -1) {
                    this.unit.sprite.setFrameIndex(animFrame);
                }
                this.state = 1;
                break;
            }
            case 3: {
                // Only stores the fire pattern; nothing spawns until update. The timer and delay
                // counter start full and spawnSpeed starts at spawnStartSpeed so the first shot
                // uses the starting speed.
                this.spawnAngleOffset = in.readShort();
                this.spawnAngleStep = in.readShort();
                this.spawnCount = in.readShort();
                this.spawnInterval = in.readShort();
                this.spawnUnitIndex = in.readByte();
                this.spawnTimer = this.spawnInterval;
                this.spawnStartSpeed = in.readShort();
                this.spawnLimit = in.readByte();
                this.spawnDelay = in.readByte();
                this.delayCounter = this.spawnDelay;
                this.spawnSpeedStep = in.readShort();
                this.spawnSpeed = this.spawnStartSpeed;
                this.spawnSlot = in.read();
                break;
            }
            case 4: {
                // Raw -1 comes back from resolveAngle unchanged and here means keep the current
                // heading; the heading is set before the target search.
                int newAngle = resolveAngle(in.readShort());
                if (newAngle == -1) {
                    newAngle = this.unit.angle;
                }
                this.turnSpeed = in.readShort();
                this.remainingTicks = in.readShort();
                this.unit.setSpeedAngle(this.unit.speed, newAngle);
                // Kind 1 units search lane 2 and all others lane 1, taking the team 0 object
                // nearest by Manhattan distance, with ties keeping the earlier one; with no
                // candidate the command ends at once.
                int lane = this.unit.kind == 1 ? 2 : 1;
                GameObject closest = null;
                int closestDist = Integer.MAX_VALUE;
                for (int ii = 0; ii < this.unit.world.actorLanes[lane].size(); ++ii) {
                    int dist;
                    GameObject enemy = (GameObject) this.unit.world.actorLanes[lane].elementAt(ii);
                    if (enemy.team != 0 || (dist = Math.abs(enemy.worldX - this.unit.worldX) + Math.abs(enemy.worldY - this.unit.worldY)) >= closestDist) continue;
                    closestDist = dist;
                    closest = enemy;
                }
                this.target = closest;
                if (this.target != null) break;
                this.state = 1;
                break;
            }
            case 5: {
                // scaleX and scaleY weight each axis, offset is the starting phase in degrees,
                // stepAngle the phase advance per tick and cycles the number of full turns.
                this.scaleX = in.readShort();
                this.scaleY = in.readShort();
                short offset = in.readShort();
                this.stepAngle = in.readShort();
                this.cycles = in.readShort();
                // savedVelX and savedVelY hold the velocity to restore when the oscillation ends.
                this.currentAngle = offset;
                this.savedVelX = this.unit.velX;
                this.savedVelY = this.unit.velY;
                break;
            }
            case 6: {
                this.waitTicks = in.readShort();
                break;
            }
            case 7: {
                int slot = in.read();
                this.unit.removeChild(slot);
                this.state = 1;
                break;
            }
            case 8: {
                // Target coordinates are multiplied by 1024 through the shift, e.g. 5 becomes
                // 5120, to compare with worldX and worldY; maxStep is not shifted.
                this.moveX = in.readShort() << 10;
                this.moveY = in.readShort() << 10;
                this.maxStep = in.readShort();
                this.stepDivisor = in.read();
                // A zero cap or divisor jumps straight to the point, passing true to
                // setWorldPosition, and ends the command.
                if (this.maxStep == 0 || this.stepDivisor == 0) {
                    this.unit.setWorldPosition(this.moveX, this.moveY, true);
                    this.state = 1;
                    break;
                }
                break;
            }
        }
        in.close();
    }

    // Raw values in (-1360, -640) are offsets from the direction to the player,
    // values in (-2360, -1640) are offsets from the current heading.
    public int resolveAngle(int raw) {
        // Adding 1000 or 2000 recentres the band on zero, e.g. -1010 gives the player direction
        // minus 10 and -1955 gives the heading plus 45; any other value, including -1, is returned
        // as is.
        if (raw > -1360 && raw < -640) {
            return raw + 1000 + this.angleTo(this.unit.world.player);
        }
        if (raw > -2360 && raw < -1640) {
            return raw + 2000 + this.unit.angle;
        }
        return raw;
    }

    public int angleTo(GameObject other) {
        return Screen.atan2Degrees(this.unit.worldX - other.worldX, other.worldY - this.unit.worldY);
    }

    public void update() throws Exception {
        if (this.state == 1) {
            return;
        }
        switch (this.opcode) {
            case 0: {
                // Each axis adds its step and is clamped at the target only in the direction of
                // travel; a zero step leaves that axis unchanged.
                int nx = this.unit.velX + this.stepX;
                if (this.stepX > 0) {
                    if (nx > this.targetVelX) {
                        nx = this.targetVelX;
                    }
                } else if (this.stepX < 0 && nx < this.targetVelX) {
                    nx = this.targetVelX;
                }
                int ny = this.unit.velY + this.stepY;
                if (this.stepY > 0) {
                    if (ny > this.targetVelY) {
                        ny = this.targetVelY;
                    }
                } else if (this.stepY < 0 && ny < this.targetVelY) {
                    ny = this.targetVelY;
                }
                this.unit.setVelocity(nx, ny);
                if (nx != this.targetVelX || ny != this.targetVelY) break;
                this.state = 1;
                break;
            }
            case 1: {
                // The speed increment happens inside the condition below and only while speed
                // differs from the target; the grouping is (differs, stepped past, rising) or
                // (below, falling).
                int angle = this.unit.angle;
                int speed = this.unit.speed;
                if (angle != this.targetAngle) {
                    angle = this.unit.angle;
                    int oldAngle = angle;
                    // Heading snaps to the target when this step crosses it, otherwise wraps above
                    // 360 or below 0, e.g. 355 plus 10 becomes 5.
                    angle += this.angleStep;
                    if (this.angleStep > 0 && angle >= this.targetAngle && oldAngle < this.targetAngle || this.angleStep < 0 && angle <= this.targetAngle && oldAngle > this.targetAngle) {
                        angle = this.targetAngle;
                    } else if (angle > 360) {
                        angle -= 360;
                    } else if (angle < 0) {
                        angle += 360;
                    }
                }
                // Speed steps toward targetSpeed and clamps on overshoot in the direction of
                // speedStep.
                if (speed != this.targetSpeed && (speed += this.speedStep) > this.targetSpeed && this.speedStep > 0 || speed < this.targetSpeed && this.speedStep < 0) {
                    speed = this.targetSpeed;
                }
                this.unit.setSpeedAngle(speed, angle);
                if (angle != this.targetAngle || speed != this.targetSpeed) break;
                this.state = 1;
                break;
            }
            case 3: {
                // After a burst, delayCounter counts down and the next burst is armed once it
                // drops below 0, so a spawnDelay of 2 pauses for three updates; speed and shot
                // count restart.
                if (this.finished) {
                    if (--this.delayCounter <= -1) {
                        this.spawnedSoFar = 0;
                        this.spawnSpeed = this.spawnStartSpeed;
                        this.delayCounter = this.spawnDelay;
                        this.finished = false;
                    }
                    break;
                }
                // An interval of 0 fires the whole burst in one update, the i-th bullet turned by
                // i times spawnAngleStep and each faster by spawnSpeedStep, all from the parent's
                // aligned offset for spawnSlot.
                if (this.spawnInterval == 0) {
                    GameObject spawnedChild;
                    GameObject template = this.unit.templates[this.spawnUnitIndex];
                    byte[] offset = this.unit.sprite.getAlignedOffset(this.spawnSlot, template.sprite);
                    int childX = this.unit.sprite.getX() + offset[0];
                    int childY = this.unit.sprite.getY() + offset[1];
                    GameObject lastChild = null;
                    int di = 0;
                    while (di < this.spawnCount) {
                        spawnedChild = new GameObject(template);
                        // The base angle is resolved per bullet, so player-relative aim follows
                        // the player's current position; only one 360 is added to a negative
                        // angle.
                        int angle = this.resolveAngle(this.spawnAngleOffset) + di * this.spawnAngleStep;
                        if (angle < 0) {
                            angle += 360;
                        }
                        spawnedChild.setSpeedAngle(this.spawnSpeed, angle);
                        spawnedChild.setPosition(0, 0);
                        // Position is reset to 0,0 before anchoring at the parent's aligned
                        // offset, by its top left.
                        spawnedChild.placeAnchored(childX, childY, Graphics.TOP | Graphics.LEFT, true);
                        spawnedChild.parent = this.unit;
                        spawnedChild.register();
                        lastChild = spawnedChild;
                        this.spawnSpeed += this.spawnSpeedStep;
                        ++di;
                    }
                    // For team 1 templates one effect object with the enemy shoot sprite is placed
                    // at the last bullet, with one life, a one-tick timer and dieOnExpire set.
                    if (template.team == 1) {
                        spawnedChild = new GameObject();
                        spawnedChild.sprite = new Sprite(this.unit.world.enemyShootSprite);
                        spawnedChild.dieOnExpire = true;
                        spawnedChild.lives = 1;
                        spawnedChild.timerPeriod = 1;
                        spawnedChild.timer = 1;
                        spawnedChild.drawLayer = 5;
                        spawnedChild.setPosition(lastChild.worldX, lastChild.worldY);
                        spawnedChild.register();
                    }
                    this.finished = true;
                    // burstCount counts bursts; the command ends once spawnLimit bursts have fired.
                    if (++this.burstCount >= this.spawnLimit) {
                        this.state = 1;
                    }
                    break;
                }
                // Otherwise one shot is fired every spawnInterval ticks, and spawnSpeed grows by
                // spawnSpeedStep per shot.
                if ((this.spawnTimer -= 1) > 0) break;
                this.spawnTimer = this.spawnInterval;
                GameObject bullet = new GameObject(this.unit.templates[this.spawnUnitIndex]);
                // The n-th shot uses spawnedSoFar for its angle offset, e.g. a step of 15 gives 0,
                // 15 and 30 degrees from the base.
                int angle = this.resolveAngle(this.spawnAngleOffset) + this.spawnedSoFar * this.spawnAngleStep;
                if (angle < 0) {
                    angle += 360;
                }
                bullet.setSpeedAngle(this.spawnSpeed, angle);
                byte[] offset = this.unit.sprite.getAlignedOffset(this.spawnSlot, bullet.sprite);
                bullet.setPosition(0, 0);
                bullet.placeAnchored(this.unit.sprite.getX() + offset[0], this.unit.sprite.getY() + offset[1], Graphics.TOP | Graphics.LEFT, true);
                bullet.parent = this.unit;
                bullet.register();
                ++this.spawnedSoFar;
                this.spawnSpeed += this.spawnSpeedStep;
                // Unlike burst mode, an effect follows every team 1 bullet.
                if (bullet.team == 1) {
                    GameObject effect = new GameObject();
                    effect.sprite = new Sprite(this.unit.world.enemyShootSprite);
                    effect.dieOnExpire = true;
                    effect.lives = 1;
                    effect.timerPeriod = 1;
                    effect.timer = 1;
                    effect.drawLayer = 5;
                    effect.setPosition(bullet.worldX, bullet.worldY);
                    effect.register();
                }
                // After spawnCount shots the burst ends and the pause handled above begins.
                if (this.spawnedSoFar < this.spawnCount) break;
                this.finished = true;
                if (++this.burstCount >= this.spawnLimit) {
                    this.state = 1;
                }
                break;
            }
            case 4: {
                // A remainingTicks of 0 or less homes without a limit; a positive count is
                // decremented first and the command ends when it hits 0, e.g. 3 gives two turning
                // updates. Homing also ends once the target is no longer active.
                if (this.remainingTicks <= 0 || (this.remainingTicks = this.remainingTicks - 1) > 0) {
                    if (this.unit.world.activeActors.contains(this.target)) {
                        int curTurn = this.turnSpeed;
                        int desired = this.angleTo(this.target);
                        // The turn sign takes the shorter way round: a difference in (0, 180] or
                        // at most -180 turns positively, otherwise negatively, e.g. heading 350
                        // and desired 10 give -340 and a positive turn.
                        int diff = desired - this.unit.angle;
                        if (diff > 0) {
                            if (diff > 180) {
                                curTurn = -curTurn;
                            }
                        } else if (diff > -180) {
                            curTurn = -curTurn;
                        }
                        int oldAngle = this.unit.angle;
                        int newAngle = this.unit.angle + curTurn;
                        // Snaps to desired when this step crosses it, otherwise wraps into range
                        // as in opcode 1.
                        if (curTurn > 0 && newAngle >= desired && oldAngle < desired || curTurn < 0 && newAngle <= desired && oldAngle > desired) {
                            newAngle = desired;
                        } else if (newAngle > 360) {
                            newAngle -= 360;
                        } else if (newAngle < 0) {
                            newAngle += 360;
                        }
                        this.unit.setSpeedAngle(this.unit.speed, newAngle);
                        break;
                    }
                }
                this.state = 1;
                break;
            }
            case 5: {
                // Ends once progress reaches 360 times cycles, restoring the saved velocity; e.g.
                // stepAngle 10 and cycles 2 give 72 moving updates before the restoring one.
                if (this.progress >= 360 * this.cycles) {
                    this.unit.setVelocity(this.savedVelX, this.savedVelY);
                    this.state = 1;
                    return;
                }
                this.progress += this.stepAngle;
                int startAngle = this.currentAngle % 360;
                int endAngle = startAngle + this.stepAngle;
                // Velocity is the change in Screen.sin across this tick's phase step, scaled per
                // axis, so the steps add up along a sine curve; an axis with scale 0 or less keeps
                // its current velocity.
                int delta = Screen.sin(endAngle) - Screen.sin(startAngle);
                int vx = this.unit.velX;
                if (this.scaleX > 0) {
                    vx = delta * this.scaleX;
                }
                int vy = this.unit.velY;
                if (this.scaleY > 0) {
                    vy = delta * this.scaleY;
                }
                this.unit.setVelocity(vx, vy);
                this.currentAngle = endAngle;
                break;
            }
            case 6: {
                // A wait of 3 finishes on the third update; 1 or less finishes on the first.
                if ((this.waitTicks -= 1) > 0) break;
                this.state = 1;
                break;
            }
            case 8: {
                // Velocity is first set to the whole remaining offset, and the speed the unit then
                // reports decides the step: at 512 or less it stops exactly on the point, passing
                // false to setWorldPosition.
                int vx = this.moveX - this.unit.worldX;
                int vy = this.moveY - this.unit.worldY;
                this.unit.setVelocity(vx, vy);
                if (this.unit.speed <= 512) {
                    this.unit.setSpeedAngle(0, this.unit.angle);
                    this.unit.setWorldPosition(this.moveX, this.moveY, false);
                    this.state = 1;
                    break;
                }
                // Otherwise speed becomes that speed over stepDivisor, capped at maxStep, keeping
                // the heading, e.g. 10240 with divisor 4 and maxStep 3000 gives 2560;
                // setSpeedAngle is skipped when nothing changes.
                int ns = this.unit.speed / this.stepDivisor;
                if (ns > this.maxStep) {
                    ns = this.maxStep;
                }
                if (ns == this.unit.speed) break;
                this.unit.setSpeedAngle(ns, this.unit.angle);
                break;
            }
        }
    }
}
