/*
 * Runs one player ship each tick: a charge-driven beam cycle, a death and respawn phase machine,
 * blink timers, keyboard movement, exhaust particles and stage-scaled gunfire. update works
 * through these in a fixed order: beam state, ship phase, flashing, arm flash, input, frame sets,
 * exhaust, then super.update. Weapon fire comes after that and is skipped unless phase is normal
 * and the ship is not dead. onHit either collects a team 2 pickup that raises stage or score, or
 * takes a hit that costs a life, drops one item per stage and starts the explosion phase. reset
 * clears the transient state and can also clear all progress.
 */
import javax.microedition.lcdui.Graphics;

public class Player2 extends GameObject
{
  /**
   * Shared by every instance and dereferenced on ticks where phase is normal and the ship is not
   * disabled, so it must be assigned before such a tick.
   */
  public static MainCanvas input;
  public byte state = STATE_CHARGING;
  /**
   * beamIndex is the child index returned by addChild for the beam. It is used for removeChild and
   * children lookups and is meaningful only while beam is non-null.
   */
  public int beamIndex, pauseTimer, flashTimer;
  public boolean flashing, disabled, dead;
  /**
   * charge stays within 0..100. frameCount only ever reaches 2 before the exhaust spawn resets it.
   */
  public int charge = FULL_CHARGE, frameCount, armFlashTimer;
  public GameObject[] shipTemplates, arms;
  public int lives = 2, score = 0;
  public int attackCooldown, specialCooldown;
  public byte shipType, phase = PHASE_NORMAL;
  public int stage, combo = 0, itemCount = 0, beamCount = 0, kills = 0;
  public GameObject beam, shield;
  /**
   * Toggles between 0 and 1 on each arm volley of shipType 1.
   */
  public int flip;
  private static final byte STATE_CHARGING = 0, STATE_FIRING = 1, STATE_OPENING = 2, STATE_CLOSING = 3;
  private static final int FULL_CHARGE = 100, DRAIN_RATE = 2;
  /**
   * 6144 equals 6 << 10, the same shift that scales the exhaust particle speeds.
   */
  private static final int PLAYER_SPEED = 6144, EXPLODE_BLINK_DURATION = 60;
  private static final byte PHASE_NORMAL = 0, PHASE_EXPLODING = 2, PHASE_RESTORING = 3;
  
  /**
   * Template slots used here: 0 for the ship sprite, 1 for the starting scripts, 3 and 4 for the
   * arms, 14 for the shield. The arms stay hidden until setStage reaches 2.
   */
  public Player2(byte shipType, GameObject[] shipTemplates)
  {
    this.shipType = shipType;
    this.shipTemplates = shipTemplates;
    sprite = new Sprite(shipTemplates[0].sprite);
    shield = new GameObject(shipTemplates[14]);
    shield.mapSlot = 0;
    addChild(shield);
    arms = new GameObject[2];
    for(int i = 0; i < 2; i++)
    {
      arms[i] = new GameObject(shipTemplates[3 + i]);
      arms[i].mapSlot = (byte)(1 + i);
      arms[i].attachMode = 1;
      arms[i].setPosition(worldX, worldY);
      arms[i].register();
      arms[i].sprite.setVisible(false);
      addChild(arms[i]);
    }
    drawLayer = 4;
    damage = 20;
    copyScripts(shipTemplates[1]);
  }
  
  public void reset(boolean keepProgress)
  {
    charge = FULL_CHARGE;
    super.reset();
    if(beam != null)
    {
      // The beam is removed by its stored index before the reference is dropped, so it does not
      // stay attached as an orphan child.
      removeChild(beamIndex);
      beam = null;
    }
    state = STATE_CHARGING;
    phase = PHASE_NORMAL;
    sprite.setVisible(true);
    shield.sprite.setVisible(true);
    flashTimer = 0;
    flashing = false;
    setVelocity(0, 0);
    combo = 0;
    // keepProgress keeps lives, score, stage and the counters. Only the transient ship and beam
    // state is reset.
    if(keepProgress) return;
    itemCount = 0;
    kills = 0;
    beamCount = 0;
    score = 0;
    lives = 2;
    setStage(0);
  }
  
  /**
   * Example: with score 50 and points -80, score drops to -30 and is clamped to 0. Combo is
   * clamped the same way.
   */
  public void addPoints(int points)
  {
    score += points;
    combo += points;
    // Negative points can reduce score and combo, but never below zero.
    if(score < 0) score = 0;
    if(combo < 0) combo = 0;
    world.hudChanged = true;
  }
  
  public void copyScripts(GameObject gob)
  {
    super.copyScripts(gob);
    // Every script copy puts the ship in PHASE_RESTORING until currentStep reaches -1. Both the
    // constructor and the respawn in update rely on this to return to PHASE_NORMAL.
    phase = PHASE_RESTORING;
  }
  
  /**
   * update calls this only when the state is CHARGING and charge is full. The beam starts in frame
   * set 2 with lives 1, which the OPENING state then waits to see reach 0.
   */
  public void fireBeam()
  {
    // create beam
    state = STATE_OPENING;
    beam = new GameObject(world.sharedTemplates[3]);
    beam.mapSlot = -1;
    beam.team = 3;
    beam.setPosition(0, 0);
    beam.sprite.setFrameSet(2);
    beam.lives = 1;
    beam.templates = null;
    beam.register();
    beamIndex = addChild(beam);
    beamCount++;
  }
  
  public void update() throws Exception
  {
    final boolean autoFire = MainGame.isSettingOn(2);
    // update the beam
    switch(state)
    {
    // Beam cycle: CHARGING refills charge 1 per tick (0 to 100 takes 100 ticks). Firing enters
    // OPENING. Once beam.lives hits 0 it enters FIRING, which drains 2 per tick (50 ticks). Then
    // CLOSING lasts until the beam's lives hit 0 again, and the cycle returns to CHARGING.
    case STATE_CHARGING:
      if(charge < FULL_CHARGE) charge++;
      break;
    case STATE_FIRING:
      charge -= DRAIN_RATE;
      if(charge <= 0)
      {
        state = STATE_CLOSING;
        charge = 0;
        beam.sprite.setFrameSet(3);
        beam.lives = 1;
        beam.sprite.setVisible(true);
      }
      else if(charge <= 20)
      {
        // During the last 20 charge points, which is 10 ticks at 2 per tick, the beam blinks every
        // tick. children[beamIndex] is the beam itself.
        beam.sprite.setVisible(!children[beamIndex].sprite.isVisible());
      }
      break;
    case STATE_OPENING:
      if(beam.lives == 0)
      {
        state = STATE_FIRING;
        beam.sprite.setFrameSet(0);
        // lives is set to -1 while firing. CLOSING sets it back to 1 and again waits for 0.
        beam.lives = -1;
      }
      break;
    case STATE_CLOSING:
      if(beam.lives == 0)
      {
        state = STATE_CHARGING;
        beam = null;
        removeChild(beamIndex);
      }
      break;
    }
    // update ship
    switch(phase)
    {
    case PHASE_EXPLODING:
      // For 20 ticks the ship stays hidden and the blink timer is pinned at 60, so the full blink
      // starts only when it respawns. If lives has fallen to -1, nothing here runs and the ship
      // stays in this phase with no input or gunfire.
      if(pauseTimer > 0)
      {
        pauseTimer--;
        flashing = true;
        flashTimer = EXPLODE_BLINK_DURATION;
      }
      else if(lives >= 0)
      {
        sprite.setVisible(true);
        flashing = true;
        flashTimer = EXPLODE_BLINK_DURATION;
        if(beam != null)
        {
          charge = FULL_CHARGE;
          state = STATE_CHARGING;
          beam = null;
          removeChild(beamIndex);
        }
        // copyScripts sets phase to RESTORING, so this respawn runs once and the phase becomes
        // normal when currentStep reaches -1.
        copyScripts(shipTemplates[0]);
        setPosition(worldX, worldY);
      }
      break;
    case PHASE_RESTORING:
      if(currentStep == -1)
      {
        phase = PHASE_NORMAL;
      }
      break;
    }
    // update flashing state
    if(flashing)
    {
      // A flashTimer of -1 blinks forever. Otherwise, for example, 60 toggles visibility on 59
      // ticks and then leaves the ship visible. The shield copies the ship's visibility either
      // way.
      if(flashTimer == -1 || --flashTimer > 0)
      {
        sprite.setVisible(!sprite.isVisible());
      }
      else
      {
        sprite.setVisible(true);
        flashing = false;
      }
      shield.sprite.setVisible(sprite.isVisible());
    }
    
    if(arms != null && armFlashTimer > 0)
    {
      // After setStage sets 20, hitFlash is set on the even counts 20, 18, ..., 2, which is 10 of
      // the 20 ticks.
      if(armFlashTimer % 2 == 0)
      {
        arms[0].hitFlash = true;
        arms[1].hitFlash = true;
      }
      armFlashTimer--;
    }
    
    // handle input
    if(phase == PHASE_NORMAL && !disabled)
    {
      // Both fire keys are released once read, and with autofire on, key 16 can also start the
      // beam.
      if(input.isKeyHeld(32) || (input.isKeyHeld(16) && autoFire))
      {
        input.releaseKey(16);
        input.releaseKey(32);
        if(state == STATE_CHARGING && charge == FULL_CHARGE)
        {
          fireBeam();
        }
      }
      // Left takes priority over right. Each direction stops at the world edge, and the speed is
      // only set when not already moving that way.
      if(input.isKeyHeld(4) && sprite.getX() > 0)
      {
        if(velX >= 0) velX = -PLAYER_SPEED;
      }
      else if(input.isKeyHeld(8) && sprite.getX() + sprite.getWidth() < world.width)
      {
        if(velX <= 0)
        {
          velX = PLAYER_SPEED;
        }
      }
      else if(velX != 0)
      {
        velX = 0;
      }
      if(input.isKeyHeld(1) && sprite.getY() > 0)
      {
        velY = -PLAYER_SPEED;
      }
      else if(input.isKeyHeld(2) && sprite.getY() + sprite.getHeight() < world.height)
      {
        velY = PLAYER_SPEED;
      }
      else
      {
        velY = 0;
      }
    }
    
    // The ship's frame set follows horizontal motion, and the shield's follows vertical motion.
    // The shield calls setFrameSet only when the direction changes.
    if(velX < 0)
      sprite.setFrameSet(2);
    else if(velX > 0)
      sprite.setFrameSet(1);
    else
      sprite.setFrameSet(0);
    if(velY < 0)
    {
      if(shield.sprite.sequenceIndex != 2) shield.sprite.setFrameSet(2);
    }
    else if(velY > 0)
    {
      if(shield.sprite.sequenceIndex != 1) shield.sprite.setFrameSet(1);
    }
    else
    {
      if(shield.sprite.sequenceIndex != 0) shield.sprite.setFrameSet(0);
    }
    
    // Every second tick, a short-lived exhaust particle drops downward at (4..6) << 10. It is
    // placed at the ship's bottom centre, shifted by randomInt() modulo the width of the first
    // box.
    frameCount++;
    if(frameCount % 2 == 0)
    {
      GameObject gob = new GameObject(shipTemplates[15]);
      gob.dieOnExpire = true;
      gob.lives = 1;
      gob.timerPeriod = gob.timer = 3;
      gob.setVelocity(0, (MainCanvas.randomBelow(3) + 4) << 10);
      int x = sprite.getX() + sprite.getWidth() / 2 + MainCanvas.randomInt() % sprite.boxes[0][2];
      int y = sprite.getY() + sprite.getHeight();
      gob.placeAnchored(x, y, Graphics.TOP | Graphics.HCENTER, true);
      gob.register();
      frameCount = 0;
    }
    
    super.update();
    
    // fire weapons
    if(phase != PHASE_NORMAL || dead) return;
    if(attackCooldown > 0) attackCooldown--;
    if(specialCooldown > 0) specialCooldown--;
    // A disabled ship keeps firing without input, as autofire does.
    if(disabled || autoFire || input.isKeyHeld(16))
    {
      if (attackCooldown <= 0)
      {
        // At stage 3, shipType 2 fires two main shots instead of one, a quarter width either side
        // of centre. For example, a 16-pixel sprite fires at centre -4 and centre +4.
        if(shipType == 2 && stage == 3)
        {
          // Template slots 5 to 8 hold the main shot per stage and 9 to 12 the arm shot pairs for
          // stages 2 and 3. Stage must stay within 0..3.
          GameObject child1 = new GameObject(shipTemplates[5 + stage]);
          child1.parent = this;
          child1.setPosition(0, 0);
          child1.placeAnchored(sprite.getX() + sprite.getWidth() / 2 - sprite.getWidth() / 4,
              sprite.getY(), Graphics.BOTTOM | Graphics.HCENTER, true);
          child1.register();
          GameObject child2 = new GameObject(shipTemplates[5 + stage]);
          child2.parent = this;
          child2.setPosition(0, 0);
          child2.placeAnchored(sprite.getX() + sprite.getWidth() / 2 + sprite.getWidth() / 4,
              sprite.getY(), Graphics.BOTTOM | Graphics.HCENTER, true);
          child2.register();
        }
        else
        {
          GameObject child1 = new GameObject(shipTemplates[5 + stage]);
          child1.parent = this;
          child1.setPosition(0, 0);
          child1.placeAnchored(sprite.getX() + sprite.getWidth() / 2, sprite.getY(),
            Graphics.BOTTOM | Graphics.HCENTER, true);
          child1.register();
        }
        // Every main volley also adds a slot 13 shot aligned to the sprite's offset 3. With
        // attackCooldown 3, a volley fires every third tick (3, then 2, 1, 0, fire).
        GameObject child1 = new GameObject(shipTemplates[13]);
        byte[] offset = sprite.getAlignedOffset(3, child1.sprite);
        child1.setPosition(0, 0);
        child1.placeAnchored(sprite.getX() + offset[0], sprite.getY() + offset[1],
            Graphics.TOP | Graphics.LEFT, true);
        child1.register();
        attackCooldown = 3;
      }
      // Arm shots start at stage 2. Stage 2 uses slots 9 and 10, and stage 3 uses slots 11 and 12,
      // one from each arm.
      if(stage >= 2 && specialCooldown <= 0)
      {
        GameObject child1 = new GameObject(shipTemplates[9 + (stage - 2) * 2]);
        child1.parent = this;
        byte[] offset = arms[0].sprite.getAlignedOffset(0, child1.sprite);
        child1.setPosition(0, 0);
        child1.placeAnchored(arms[0].sprite.getX() + offset[0], arms[0].sprite.getY() + offset[1],
            Graphics.TOP | Graphics.LEFT, true);
        child1.register();
        GameObject child2 = new GameObject(shipTemplates[10 + (stage - 2) * 2]);
        child2.parent = this;
        if(child2.sprite.frameSets.length > 1) child2.sprite.setFrameSet(1);
        offset = arms[1].sprite.getAlignedOffset(0, child2.sprite);
        child2.setPosition(0, 0);
        child2.placeAnchored(arms[1].sprite.getX() + offset[0], arms[1].sprite.getY() + offset[1],
            Graphics.TOP | Graphics.LEFT, true);
        child2.register();
        // Arm cooldowns: 12 for shipType 2, 6 or 4 for shipType 1 at stage 2 or 3, and 4 for any
        // other type.
        if(shipType == 2)
        {
          specialCooldown = 12;
        }
        else if(shipType == 1)
        {
          if(stage == 2) specialCooldown = 6;
          else if(stage == 3) specialCooldown = 4;
          // every other volley the arm shots lose their sideways speed
          if(flip == 0)
          {
            child1.setVelocity(0, child1.velY);
            child2.setVelocity(0, child2.velY);
            flip = 1;
          }
          else
          {
            flip = 0;
          }
        }
        else
        {
          if(stage == 2) specialCooldown = 4;
          else if(stage == 3) specialCooldown = 4;
        }
      }
    }
  }
  
  /**
   * Stages below 2 hide the arms, and stages from 2 up show them. Every call with stage 2 or above
   * restarts the 20-tick arm flash, including a move from 2 to 3.
   */
  public void setStage(int stage)
  {
    if(stage < 2)
    {
      if(arms != null)
      {
        arms[0].sprite.setVisible(false);
        arms[1].sprite.setVisible(false);
      }
    }
    else if(stage >= 2)
    {
      arms[0].sprite.setVisible(true);
      arms[1].sprite.setVisible(true);
      armFlashTimer = 20;
    }
    this.stage = stage;
  }
  
  /**
   * itemType 0 raises the stage up to 3 and spawns the shared slot 4 effect, kept on screen. At
   * stage 3 it gives 1000 points instead. itemType 1 only counts.
   */
  public void onHit(GameObject gob)
  {
    if(gob.team == 2)
    {
      if(gob.itemType == 0)
      {
        if(stage == 3)
        {
          spawnNumberPopup(1000, worldX, worldY);
          addPoints(1000);
        }
        else
        {
          setStage(stage + 1);
          GameObject child = new GameObject(world.sharedTemplates[4]);
          child.setPosition(worldX, worldY);
          clampToScreen(child);
          child.register();
        }
      }
      if(gob.itemType == 1)
      {
        itemCount++;
      }
      gob.destroy();
      GameObject spark = new GameObject();
      spark.sprite = new Sprite(world.pickupSparkSprite);
      spark.dieOnExpire = true;
      spark.lives = 1;
      spark.drawLayer = 5;
      spark.setWorldPosition(gob.worldX, gob.worldY, true);
      world.queueActorAdd(spark);
      MainCanvas.playSound(4, 1);
    }
    else if(!(state == STATE_FIRING && gob.team == 1))
    {
      if(phase == PHASE_NORMAL && !flashing)
      {
        lives--;
        world.hudChanged = true;
        GameObject child = new GameObject(world.sharedTemplates[5]);
        child.templates = world.sharedTemplates;
        child.setPosition(worldX, worldY);
        child.register();
        itemCount = 0;
        // One item is dropped per stage, so three at stage 3, before the stage resets to 0.
        for(int i = 0; i < stage; i++)
        {
          dropItem((byte) 0);
        }
        setStage(0);
        phase = PHASE_EXPLODING;
        sprite.setVisible(false);
        // The ship is parked below the bottom centre of the screen, 10 pixels past the edge, while
        // the 20-tick pause runs.
        placeAnchored(world.width / 2, world.height + 10, Graphics.TOP | Graphics.HCENTER, true);
        setVelocity(0, 0);
        pauseTimer = 20;
        MainCanvas.setVolume(1000);
      }
      super.onHit(gob);
    }
  }
}
