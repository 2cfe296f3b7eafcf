/*
 * A game object that keeps its position in world units with 10 fractional bits and mirrors it onto
 * a Sprite in pixels. Each update moves free objects, removes them past enabled screen edges,
 * advances animation and lifetime, runs a chain of script steps, bounces and blinks. onHit applies
 * damage, scoring, sparks, explosions and item drops. Children follow the parent's position,
 * heading, draw offset, registration and destruction. Objects are built from templates via
 * copyFrom, then setPosition starts their scripts and register queues them into the static world.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {

	/**
	 * Read from the static world while the object is being built, so world must be assigned before
	 * any GameObject is constructed.
	 */
	public GameObject[] templates = world.templates;
	
	/**
	 * -1 lets update move the object by its own velocity; any other value is the slot passed to
	 * the parent sprite's getAlignedOffset.
	 */
	public byte mapSlot = -1;
	/**
	 * 0 makes a child follow the parent's new position and heading at once; other values use the
	 * parent's current sprite position and previous angle.
	 */
	public byte attachMode;
	public boolean destroyWithParent = true;
	public byte team; //2 = item
	public GameObject parent;
	public GameObject prototype;
	/**
	 * Speed, velocities and world coordinates carry 10 fractional bits; shifting right by 10 gives
	 * pixels.
	 */
	public int speed, velX, velY, worldX, worldY, angle;
	public Sprite sprite;
	public byte drawLayer = 0;
	public byte kind;
	
	//játéklogika-paraméterek
	public int health = 1;
	/**
	 * -1 loops the animation forever; a positive value counts full animation cycles before expiry;
	 * 0 stops frame advancement.
	 */
	public int lives = -1;
	public int timerPeriod;
	public int timer;
	/**
	 * Bit 1 is the top edge, 2 the bottom, 4 the left and 8 the right; a set bit removes the
	 * object once it is fully past that edge.
	 */
	public int boundaryMask;
	public boolean dieOnExpire;
	public int damage = 1;
	public byte itemType = -1;
	public int bounces;
	public int group = -1;
	public int dropCount;
	
	//szkriptek
	public byte[][] scripts = new byte[0][];
	/**
	 * nextStep[i] is the step after step i, -1 ending the chain; branchFlags[i] == 1 starts that
	 * next step alongside step i instead of after it.
	 */
	public byte[] nextStep = new byte[0];
	public byte[] branchFlags = new byte[0];
	public ScriptRunner[] activeScripts = new ScriptRunner[0];
	public int currentStep = -1;
	public int startStep = -1;
	
	public static MainGame world;
	
	public boolean removed = false;
	public boolean destroyOnDeath = true;
	public int drawX, drawY;
	public int blinkTimer = -1;
	public boolean hitFlash;
	
	//gyerekek
	public GameObject[] children = new GameObject[0];

	public GameObject() {
	}

	public GameObject(GameObject oldObject) {
		copyFrom(oldObject);
	}
	
	/**
	 * Fields are read from the given object's prototype when it has one. Scripts and their tables
	 * are shared by reference, while sprite and children get new objects. Velocity, timers, lives
	 * and bounces are not taken over, and current children with destroyWithParent are destroyed
	 * first.
	 */
	public void copyFrom(GameObject from) {
		//régi gyerekek törlése
		for (int i = 0; i < children.length; i++)
			if (children[i].destroyWithParent) children[i].destroy();
		
		mapSlot = from.mapSlot;
		attachMode = from.attachMode;
		destroyWithParent = from.destroyWithParent;
		// Only the three attachment fields above come from the given object itself.
		if (from.prototype != null) from = from.prototype;
		scripts = from.scripts;
		nextStep = from.nextStep;
		branchFlags = from.branchFlags;
		startStep = from.startStep;
		kind = from.kind;
		boundaryMask = from.boundaryMask;
		damage = from.damage;
		health = from.health;
		drawLayer = from.drawLayer;
		team = from.team;
		itemType = from.itemType;
		dropCount = from.dropCount;
		sprite = new Sprite(from.sprite);
		children = new GameObject[from.children.length];
		for (int i = 0; i < from.children.length; i++)
			children[i] = new GameObject(from.children[i]);
	}
	
	public void reset() {
		activeScripts = new ScriptRunner[0];
		currentStep = -1;
		startStep = -1;
		scripts = new byte[0][];
		nextStep = new byte[0];
		branchFlags = new byte[0];
	}
	
	/**
	 * The new script chain does not start here; it runs from startStep on the next setPosition.
	 */
	public void copyScripts(GameObject from) {
		activeScripts = new ScriptRunner[0];
		currentStep = -1;
		scripts = from.scripts;
		nextStep = from.nextStep;
		branchFlags = from.branchFlags;
		startStep = from.startStep;
	}
	
	/**
	 * Places children at once, then starts scripts depth-first, children before this object.
	 */
	public void setPosition(int x, int y) {
		setWorldPosition(x, y, true);
		startScripts();
	}

	private void startScripts() {
		try {
			for (int i = 0; i < children.length; i++)
				children[i].startScripts();
			currentStep = startStep;
			runScript();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Launches the runner for currentStep. A runner whose state is 1 right after load is finished,
	 * so the chain moves straight on. A pending runner joins activeScripts and the loop continues
	 * only if branchFlags marks a parallel step. Example: steps 0→1→-1 with branchFlags[0] == 1
	 * leave both runners active with currentStep 1, and update later follows nextStep[1].
	 */
	public void runScript() throws Exception {
		if (currentStep == -1) return;
		do {
			ScriptRunner sr = ScriptRunner.create(this, scripts[currentStep]);
			sr.load();
			if (sr.state != 1) {
				ScriptRunner[] list = new ScriptRunner[activeScripts.length+1];
				System.arraycopy(activeScripts, 0, list, 0, activeScripts.length);
				list[activeScripts.length] = sr;
				activeScripts = list;
				int step = nextStep[currentStep];
				if (step == -1) return;
				if (branchFlags[currentStep] == 1)
					currentStep = step;
				else return;
			} else { //azonnal befejeződött
				currentStep = nextStep[currentStep];
				if (currentStep == -1) return;
			}
		} while (true);
	}
	
	public void update() throws Exception {
		//mozog
		if (mapSlot == -1) {
			setWorldPosition(worldX+velX, worldY+velY, false);
			//kilépett a képernyőről?
			int x = sprite.getX(), y = sprite.getY();
			// Team 1 is removed whenever it is fully past the edge; others only while not moving
			// back in, so an object spawned above the top with velY > 0 survives.
			if ((boundaryMask & 1) != 0 && (team == 1 || velY <= 0) && y+sprite.getHeight() <= 0) {
				destroy();
				return;
			}
			if ((boundaryMask & 2) != 0 && (team == 1 || velY >= 0) && y >= world.height) {
				destroy();
				return;
			}
			if ((boundaryMask & 4) != 0 && (team == 1 || velX <= 0) && x+sprite.getWidth() <= 0) {
				destroy();
				return;
			}
			if ((boundaryMask & 8) != 0 && (team == 1 || velX >= 0) && x >= world.width) {
				destroy();
				return;
			}
		}
		
		//animáció
		if (--timer <= 0) {
			if (lives == -1 || lives > 0)
				sprite.nextFrame();
			timer = timerPeriod;
			//élettartam letelt
			if (lives > 0 && sprite.getFrameIndex() == 0 && --lives <= 0) {
				sprite.setFrameIndex(sprite.getFrameCount()-1);
				if (dieOnExpire)
					destroy();
			}
		}
		
		//szkriptek futtatása
		if (currentStep != -1) {
			// A step group ends only when every runner in it reports state 1.
			boolean stateSucceeded = true;
			for (int i = 0, len = activeScripts.length; i < len; i++) {
				ScriptRunner sr = activeScripts[i];
				if (sr.state != 1) {
					sr.update();
					if (sr.state != 1) stateSucceeded = false;
				}
			}
			//következő állapot
			if (stateSucceeded) {
				// After parallel steps currentStep is the last launched one, so the chain
				// continues from its nextStep.
				activeScripts = new ScriptRunner[0];
				currentStep = nextStep[currentStep];
				runScript();
			}
		}
		
		//visszapattanás
		if (bounces > 0) {
			// Velocity signs are reflected toward the inside at each touched edge; a bounce is
			// used up only when the velocity actually changes.
			int x = sprite.getX(), y = sprite.getY(), vx = velX, vy = velY;
			if (x <= 0)
				vx = Math.abs(velX);
			else if (x+sprite.getWidth() > world.width)
				vx = -Math.abs(velX);
			if (y <= 0)
				vy = Math.abs(velY);
			else if (y+sprite.getHeight() > world.height)
				vy = -Math.abs(velY);
			if (vx != velX || vy != velY) {
				setVelocity(vx, vy);
				bounces--;
			}
		}
		
		//villogás
		if (blinkTimer > 0) {
			// Visibility toggles every update, and the object is destroyed when blinkTimer runs
			// out.
			sprite.setVisible(!sprite.isVisible());
			if (--blinkTimer <= 0) destroy();
		}
	}
	
	//sebesség és irány beállítása
	public void setSpeedAngle(int speed, int angle) {
		if (speed == this.speed && angle == this.angle)
			return;
		for (int i = 0; i < children.length; i++) {
			if (children[i].attachMode == 0)
				children[i].setSpeedAngle(0, angle);
			else
				children[i].setSpeedAngle(0, this.angle);
		}
		this.angle = angle;
		this.speed = speed;
		this.velY = (-this.speed*Screen.cos(this.angle))>>10;
		this.velX = (-this.speed*Screen.sin(this.angle))>>10;
		sprite.setDirection(angle);
	}
	
	public void setVelocity(int velX, int velY) {
		this.velX = velX;
		this.velY = velY;
		if (velX == 0)
			this.speed = Math.abs(velY);
		else if (velY == 0)
			this.speed = Math.abs(velX);
		else
			this.speed = (int) Screen.sqrt((long)velX*velX + (long)velY*velY >> 10);
		// Inverse of setSpeedAngle's convention, so the sprite faces along the new velocity.
		int angle = Screen.atan2Degrees(-velX, velY);
		for (int i = 0; i < children.length; i++) {
			if (children[i].attachMode == 0)
				children[i].setSpeedAngle(0, angle);
			else
				children[i].setSpeedAngle(0, this.angle);
		}
		this.angle = angle;
		sprite.setDirection(angle);
	}
	
	//valós pozíció a képernyőn
	public void setWorldPosition(int x, int y, boolean pos_immediately) {
		int sx;
		int sy;
		if (MainGame.smallScreen) {
			// On small screens the 240x320 layout is scaled to the real size, e.g. x = 120<<10
			// with width 176 gives 88.
			sx = ((x * world.width) / 240)>>10;
			sy = ((y * world.height) / 320)>>10;
		} else {
			sx = x>>10;
			sy = y>>10;
		}
		
		//gyerekek elhelyezése
		for (int i = 0; i < children.length; i++) {
			// The sprite is positioned by its centre; subtracting half its size gives the top-left
			// corner that the child offsets use. Lagging children use the sprite's old corner,
			// since the sprite moves only at the end.
			byte[] align = sprite.getAlignedOffset(children[i].mapSlot, children[i].sprite);
			if (children[i].attachMode == 0 || pos_immediately)
				children[i].placeAnchored(sx - sprite.getWidth()/2 + align[0],
						sy - sprite.getHeight()/2 + align[1], Graphics.LEFT | Graphics.TOP, pos_immediately);
			else
				children[i].placeAnchored(sprite.getX() + align[0],
						sprite.getY() + align[1], Graphics.LEFT | Graphics.TOP, pos_immediately);
		}
		this.worldX = x;
		this.worldY = y;
		sprite.setPosition(sx, sy);
	}
	
	/**
	 * Takes a pixel centre and derives the world coordinates by the inverse of setWorldPosition's
	 * scaling.
	 */
	public void setScreenPosition(int x, int y, boolean pos_immediately) {
		//gyerekek elhelyezése
		for (int i = 0; i < children.length; i++) {
			byte[] align = sprite.getAlignedOffset(children[i].mapSlot, children[i].sprite);
			if (children[i].attachMode == 0 || pos_immediately)
				children[i].placeAnchored(x - sprite.getWidth()/2 + align[0],
						y - sprite.getHeight()/2 + align[1], Graphics.LEFT | Graphics.TOP, pos_immediately);
			else
				children[i].placeAnchored(sprite.getX() + align[0],
						sprite.getY() + align[1], Graphics.LEFT | Graphics.TOP, pos_immediately);
		}
		if (MainGame.smallScreen) {
			this.worldX = ((x * 240) / world.width)<<10;
			this.worldY = ((y * 320) / world.height)<<10;
		} else {
			this.worldX = x<<10;
			this.worldY = y<<10;
		}
		sprite.setPosition(x, y);
	}

	//képernyőpozíció
	public void placeAnchored(int x, int y, int anchor, boolean pos_immediately) {
		//horizontálisan
		if ((anchor & Graphics.LEFT) != 0) {
			// Anchor points become the sprite centre; width 5 at x 10 gives 12 for LEFT and
			// 10-(2+1) = 7 for RIGHT. Other anchors leave the coordinate as given.
			x += sprite.getWidth()>>1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= (sprite.getWidth()>>1)+sprite.getWidth()%2;
		}
		
		//vertikálisan
		if ((anchor & Graphics.TOP) != 0) {
			y += sprite.getHeight()>>1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= (sprite.getHeight()>>1)+sprite.getHeight()%2;
		}
		setScreenPosition(x, y, pos_immediately);
	}
	
	//ofszet megadása, mozgatás és gyerekek számára
	public void setDrawOffset(int x, int y) {
		this.drawX = x;
		this.drawY = y;
		for (int i = 0; i < children.length; i++) {
			children[i].setDrawOffset(x, y);
		}
	}
	
	public void onHit(GameObject obj) {
		//nem lehet törni, vagy törés fölöslegesen
		if (health == -100 || health == -50 || obj.health == -50) return;
		
		//játékos és tárgyak nem sérülnek
		if (this instanceof Player2 || team == 2) return;
		
		//pajzs
		if (obj.kind == 1 && obj instanceof Player2
				&& ((Player2)obj).flashing) return;
		
		//ütközés a 3-as csapattal
		if (team == 1 && obj.team == 3) {
			destroy();
			GameObject spark = new GameObject();
			spark.sprite = new Sprite(world.hitSparkSprite);
			spark.dieOnExpire = true;
			spark.lives = 1;
			spark.timerPeriod = 1;
			spark.timer = 1;
			spark.drawLayer = 5;
			spark.setWorldPosition(worldX, worldY, true);
			spark.register();
			obj.hitFlash = true;
			return;
		}
		
		if (obj.damage <= 0) return;
		
		//sebzés
		health -= obj.damage;
		
		//pontozás
		if (kind == 2) {
			// Overkill is not scored: health 2 hit for 3 ends at -1, giving (3-1)*5 = 10 points.
			int score = obj.damage;
			if (health < 0) score += health; //negatív szám
			score *= 5;
			if (obj.parent != null)
				((Player2) obj.parent).addPoints(score);
		}
		
		//megsemmisül
		if (health <= 0) {
			if (destroyOnDeath) destroy();
			if (kind == 1 && !(this instanceof Player2)) {
				//hit spark
				GameObject spark = new GameObject();
				spark.sprite = new Sprite(world.hitSparkSprite);
				spark.dieOnExpire = true;
				spark.lives = 1;
				spark.timerPeriod = 1;
				spark.timer = 1;
				spark.drawLayer = 5;
				spark.placeAnchored(sprite.getX()+sprite.getWidth()/2,
						obj.sprite.getY()+obj.sprite.getHeight(), Graphics.VCENTER | Graphics.HCENTER, true);
				spark.register();
			} else if (kind == 2) {
				// Explosion size follows this object's own damage: template 6 up to 1, template 5
				// from 3 with raised volume, template 1 otherwise.
				world.transition.active = true;
				GameObject explosion;
				//robbanás mérete a sebzés szerint
				if (damage <= 1)
					explosion = new GameObject(world.sharedTemplates[6]);
				else if (damage >= 3) {
					explosion = new GameObject(world.sharedTemplates[5]);
					MainCanvas.setVolume(200);
				} else
					explosion = new GameObject(world.sharedTemplates[1]);
				explosion.templates = world.sharedTemplates;
				explosion.setPosition(worldX, worldY);
				explosion.register();
				MainCanvas.playSound(2, 1);
				if (team == 0) {
					//pontozás
					Player2 player = null;
					int score = 100;
					// Credit goes to the hitter if it is a player, else to the player that owns
					// it.
					if (obj instanceof Player2)
						player = (Player2) obj;
					else if (obj.parent instanceof Player2)
						player = (Player2) obj.parent;
					if (player != null) {
						player.addPoints(score);
						player.kills++;
						//csoport teljesítve?
						if (group != -1 && world.isGroupDone(group)) {
							//letelt?
							boolean allDead = true;
							// isGroupDone alone is not enough; the bonus and group drop come only
							// once no member has health above 0.
							GameObject[] members = world.groupMembers[group];
							for (int i = 0; i < members.length; i++) {
								if (members[i].health > 0) {
									allDead = false;
									break;
								}
							}
							//mostan teljesítve?
							if (allDead) {
								dropItem(world.groupDrops[group]);
								byte factor = world.groupBonus[group];
								if (factor > 0) {
									// Bonus is 100 per member times the factor, e.g. 4 members and 2
									// give 800.
									int bonus = world.groupMembers[group].length * 100 * factor;
									player.addPoints(bonus);
									spawnNumberPopup(bonus, worldX, worldY);
								}
							}
						}
						//tárgyak dobása
						for (int i = 0; i < dropCount; i++)
							dropItem((byte) 1);
					}
				}
			}
		} else {
			// Consumed by the next draw, so the flash lasts one frame.
			hitFlash = true;
		}
	}
	
	/**
	 * x and y are world coordinates; the popup is then moved to stay readable on screen.
	 */
	public void spawnNumberPopup(int value, int x, int y) {
		GameObject popup = new GameObject(world.sharedTemplates[4]);
		popup.templates = world.sharedTemplates;
		popup.sprite = Sprite.createTextSprite(value+"", (byte) 1);
		popup.drawLayer = 6;
		popup.setPosition(x, y);
		clampToScreen(popup);
		popup.register();
	}
	
	public void clampToScreen(GameObject popup) {
		// Keeps the popup within the screen width and at least one of its own heights below the
		// top.
		int x = popup.sprite.getX(), y = popup.sprite.getY();
		if (x < 0)
			x = 0;
		else if (x+popup.sprite.getWidth() > world.width)
			x = world.width-popup.sprite.getWidth();
		if (y < popup.sprite.getHeight())
			y = popup.sprite.getHeight();
		popup.placeAnchored(x, y, Graphics.LEFT | Graphics.TOP, true);
	}
	
	//tárgy ledobása
	public GameObject dropItem(byte type) {
		// Type 2 and negative values drop nothing; any other value besides 0 and 1 leaves item
		// null.
		if (type < 0 || type == 2)
			return null;
		
		GameObject item = null;
		
		switch (type) {
		case 0:
			//pattogó tárgy
			if (!world.introPlaying) {
				item = new GameObject(world.sharedTemplates[9]);
				// Bouncing items leave diagonally at 45, 135, 225 or 315 degrees, always 45 while
				// the intro plays.
				item.setSpeedAngle(4<<10, 45 + 90*MainCanvas.randomBelow(4));
			}
			else {
				item = new GameObject(world.sharedTemplates[9]);
				item.setSpeedAngle(4<<10, 45);
			}
			item.bounces = 6;
			break;
		case 1:
			item = new GameObject(world.sharedTemplates[0]);
			break;
		}
		item.team = 2;
		item.itemType = type;
		item.kind = 2;
		// Starts the item's scripts before it is moved to a random spot inside this object's
		// sprite.
		item.setPosition(0, 0);
		item.placeAnchored(sprite.getX() + MainCanvas.randomBelow(sprite.getWidth()-item.sprite.getWidth()), sprite.getY() + MainCanvas.randomBelow(sprite.getHeight()-item.sprite.getHeight()),
				Graphics.TOP | Graphics.LEFT, true);
		if (type == 1) {
			// Pickups inherit half of the dropper's horizontal speed.
			item.setVelocity(velX>>1, item.velY);
		}
		item.register();
		return item;
	}

	/**
	 * Positions the child by its alignment slot and returns its index for removeChild. The child
	 * is not registered here.
	 */
	public int addChild(GameObject obj) {
		//helyezés a szülőhöz képest
		byte[] align = sprite.getAlignedOffset(obj.mapSlot, obj.sprite);
		obj.placeAnchored(sprite.getX() + align[0], sprite.getY() + align[1],
				Graphics.LEFT | Graphics.TOP, true);
		
		//hozzávétel
		int index = children.length;
		GameObject[] children2 = new GameObject[children.length+1];
		System.arraycopy(children, 0, children2, 0, children.length);
		children2[children.length] = obj;
		children = children2;
		return index;
	}
	
	/**
	 * Out-of-range indices are ignored; the removed child is destroyed whatever its
	 * destroyWithParent setting.
	 */
	public void removeChild(int index) {
		if (index < 0 || index >= children.length) return;
		GameObject obj = children[index];
		GameObject[] children2 = new GameObject[children.length-1];
		System.arraycopy(children, 0, children2, 0, index);
		System.arraycopy(children, index+1, children2, index, children2.length-index);
		children = children2;
		obj.destroy();
	}

	/**
	 * Removal is only queued in the world, so the object stays in play until the queue is
	 * processed; removed marks it meanwhile. Children that survive become free movers through
	 * mapSlot -1.
	 */
	public void destroy() {
		for (int i = 0; i < children.length; i++) {
			if (children[i].destroyWithParent)
				children[i].destroy();
			else
				children[i].mapSlot = -1; //leválik a szülőről
		}
		world.queueActorRemove(this);
		removed = true;
	}

	/**
	 * Queues this object and, recursively, every child for adding.
	 */
	public void register() {
		world.queueActorAdd(this);
		for (int i = 0; i < children.length; i++) {
			children[i].register();
		}
	}
	
	//kirajzolás
	public void draw(Graphics g) {
		// A pending hit flash replaces one normal paint: team 3 paints frame 5, others sequence 1.
		if (hitFlash) {
			hitFlash = false;
			if (team == 3)
				sprite.paint(g, 0, 5, drawX, drawY, 0);
			else
				sprite.paintSequence(g, 1, drawX, drawY, 0);
		} else
			sprite.paintAt(g, drawX, drawY);
	}
}
