/*
 * Drives three boss behaviours chosen by type, with update running a per-type state machine each
 * tick before handing off to GameObject.update. Type 0 spawns seven bodies with heads in timed
 * waves and cycles the script template each time the boss and all bodies leave the screen. Type 1
 * tracks two hands and a weapon. Type 2 goes through three stages, replacing itself with a new
 * template after each one is beaten. Damaged parts move through state and timer arrays (0
 * fighting, 1 exploding, 2 finished), with burstAround and spawnEffect producing the explosions
 * and phase 1 counting down the final blast before destroy.
 */
import javax.microedition.lcdui.Graphics;

public class BossSprite extends GameObject {
	// a boss made of several parts; its behaviour depends on type

	public byte type;	// type index

	/**
	 * Indexed by fixed positions: parts[0] builds the boss itself, and update pulls scripts and
	 * replacement templates from specific offsets such as 3, 11 to 16 and 17 to 26.
	 */
	public GameObject[] parts;	// templates for the boss and its parts

	// 3: waiting (type 1 counts down to 0)
	// 0: fighting
	// 1: exploding
	public byte phase = 3;
	/**
	 * Counts down by one per tick in the waiting and exploding phases; type 1 leaves phase 3 once
	 * it reaches 0.
	 */
	public int phaseTimer = 50, maxTimer = 50;

	// shake offset
	public int effectX, effectY;
	// types 1 and 2: two hands
	public GameObject[] hands; public byte[] handStates; public byte[] handTimers;
	// type 1: weapon
	public GameObject weapon; public int weaponPhase, weaponTimer;
	// type 0: countdown once everything is off screen
	public int respawnTimer = 20;

	// type 0: spawned bodies and their heads
	public GameObject[] bodies; public GameObject[] heads;
	/**
	 * Per-body state, indexed like bodies: 0 head alive, 1 head exploding with bodyTimers counting
	 * down, 2 head replaced by its wreck.
	 */
	public byte[] bodyStates; public byte[] bodyTimers;
	/**
	 * For type 0 it cycles through 4 to 9, for example 9 becomes 4 + (5 + 1) % 6 = 4; type 2
	 * reuses it as an attack-pattern index.
	 */
	public int bodyIndex; // template index of the current wave
	public int spawnDelay; // ticks until the next body spawns
	/**
	 * Number of bodies spawned in the current wave; at 7 the boss waits for everything to leave
	 * the screen.
	 */
	public int spawnIndex;
	public GameObject core;
	/**
	 * Type 2 form: 0 while the hands fight, then 1 and 2 for the two replacement forms.
	 */
	public int stage;

	public BossSprite(byte type, GameObject[] parts) {
		// Children come from the parts[0] template: the hands are children 0 and 1, the type 1
		// weapon is child 3, and the type 0 core is child 0.
		super(parts[0]);

		this.type = type;
		this.parts = parts;

		// Type 2 hands start in state 3, so their first update loads their scripts from parts[14 +
		// i].
		if (this.type == 2) {
			sprite.setVisible(false);
			this.hands = new GameObject[2];
			this.handStates = new byte[2];
			this.handTimers = new byte[2];
			for (int i = 0; i < 2; i++) {
				this.hands[i] = children[i];
				// Keeping hands alive at zero health lets update play their explosion and swap
				// them out itself.
				this.hands[i].destroyOnDeath = false;
				this.hands[i].health *= 5;
				this.handStates[i] = (byte) 3;
			}
		} else if (this.type == 1) {
			// hands
			this.hands = new GameObject[2];
			this.handStates = new byte[2];
			this.handTimers = new byte[2];
			// Type 1 hands keep the default state 0, so they are live from the first tick.
			for (int i = 0; i < 2; i++) {
				this.hands[i] = children[i];
				hands[i].destroyOnDeath = false;
				hands[i].health *= 5;
			}
			// weapon
			this.weapon = children[3];
			weapon.health *= 5;
		} else if (this.type == 0) {
			// create the seven bodies
			this.bodies = new GameObject[7];
			this.heads = new GameObject[7];
			this.bodyStates = new byte[7];
			this.bodyTimers = new byte[7];

			for (int i = 0; i < 7; i++) {
				// Only the seventh body uses parts[1], and its head is hidden and not
				// strengthened; the six counted in update use parts[2] with hidden bodies and
				// heads at five times their template health.
				if (i == 6) {
					this.bodies[i] = new GameObject(parts[1]);
					this.heads[i] = this.bodies[i].children[0];
					this.heads[i].sprite.setVisible(false);
				} else {
					this.bodies[i] = new GameObject(parts[2]);
					this.heads[i] = this.bodies[i].children[0];
					this.heads[i].health *= 5;
					this.bodies[i].sprite.setVisible(false);
				}
				this.heads[i].destroyOnDeath = false;
				// Parks each body far off screen until its turn to spawn; coordinates are scaled
				// by 1024 (<< 10), so this is -200 pixels.
				this.bodies[i].setPosition(-200 << 10, -200 << 10);
				this.bodies[i].register();
				this.heads[i] = this.bodies[i].children[0];
			}

			// core
			this.bodyIndex = 4;
			// Each wave starts with template 4, and the first body appears 7 ticks after the wave
			// begins.
			this.copyScripts(parts[bodyIndex]);
			this.spawnDelay = 7;
			this.core = children[0];
		}
	}

	public boolean isOnScreen(GameObject obj) {
		// True when any part of the sprite's rectangle overlaps the world area, so a partly
		// visible sprite still counts as on screen.
		return obj.sprite.getX() < GameObject.world.width && obj.sprite.getX() + obj.sprite.getWidth() >= 0
				&& obj.sprite.getY() < GameObject.world.height && obj.sprite.getY() + obj.sprite.getHeight() >= 0;
	}

	// AI
	public void update() throws Exception {
		switch (type) {
		case 0: {
			// Final explosion: phaseTimer starts at 16 and bursts on even counts 14, 12 down to 0,
			// shaking the boss. At 0 it leaves an effect at each body, destroys all seven, then
			// destroys itself.
			if (phase == 1) {
				MainCanvas.setVolume(200);

				// destroy
				phaseTimer--;
				if (phaseTimer % 2 == 0) {
					burstAround(core);
					burstAround(bodies[6]);
					effectX = MainCanvas.randomInt() % 3;
					effectY = MainCanvas.randomInt() % 2;
					this.setDrawOffset(effectX, effectY);
				}
				if (phaseTimer == 0) {
					for (int i = 0; i < 7; i++) {
						spawnEffect(bodies[i].worldX, bodies[i].worldY, (byte) 1);
						bodies[i].destroy();
						bodies[i] = null;
					}

					destroy();
				}
			} else {
				// Only the six counted bodies decide victory; body 6 is never checked.
				boolean allDead = true;
				// update the six bodies
				for (int i = 0; i < 6; i++) {
					if (bodyStates[i] != 2) {
						allDead = false;
					}

					switch (bodyStates[i]) {
					case 0:
						// A head at exactly -100 health is never treated as killed.
						if (heads[i].health != -100) {
							if (heads[i].health <= 0) {
								bodyStates[i] = 1;
								// Twelve ticks of explosion give bursts at counts 10, 8, 6, 4, 2
								// and 0.
								bodyTimers[i] = 12;
							}
						}
						break;
					case 1:
						MainCanvas.setVolume(200);

						effectX = MainCanvas.randomInt() % 4;
						effectY = MainCanvas.randomInt() % 3;

						bodyTimers[i]--;
						if (bodyTimers[i] % 2 == 0) {
							burstAround(heads[i]);
						}
						if (bodyTimers[i] <= 0) {
							effectX = 0;
							effectY = 0;
							// mapSlot is saved and restored around copyFrom so the wreck from
							// parts[3] keeps the dead head's slot.
							byte slot = this.heads[i].mapSlot;
							this.heads[i].copyFrom(parts[3]);
							this.heads[i].setPosition(0, 0);
							this.heads[i].mapSlot = slot;
							bodyStates[i] = 2;
						}

						bodies[i].setDrawOffset(effectX, effectY);
						break;
					}
				}

				if (allDead) {
					phase = 1;
					phaseTimer = 16;
					// This break leaves the type switch, so spawning is skipped but super.update
					// still runs.
					break;
				}

				if (spawnIndex < 7) {
					spawnDelay--;
					if (spawnDelay <= 0) {
						// spawn the next body
						bodies[spawnIndex].copyScripts(parts[bodyIndex]);
						bodies[spawnIndex].setPosition(0, 0);
						bodies[spawnIndex].setWorldPosition(bodies[spawnIndex].worldX, bodies[spawnIndex].worldY, true);
						if (bodyStates[spawnIndex] == 0) {
							// and its head
							if (spawnIndex != 6)
								heads[spawnIndex].copyScripts(parts[19 + bodyIndex - 4]);
							heads[spawnIndex].setPosition(heads[spawnIndex].worldX, heads[spawnIndex].worldY);
						}
						spawnIndex++;
						// The gap between bodies is 6 ticks; only the first body of a wave waits
						// 7.
						spawnDelay = 6; // spawn next after 6 ticks
					}
				} else {
					// start the next wave once the boss and all bodies are off screen
					boolean allOffScreen = !isOnScreen(this);
					if (allOffScreen) {
						for (int i = 0; i < 7; i++) {
							if (isOnScreen(bodies[i])) {
								allOffScreen = false;
								break;
							}
						}
					}

					if (allOffScreen) {
						// The countdown only advances while everything is off screen and does not
						// restart if something comes back into view.
						respawnTimer--;
						if (respawnTimer == 0) {
							this.bodyIndex = 4 + (this.bodyIndex - 4 + 1) % 6;
							this.copyScripts(parts[bodyIndex]);
							this.setPosition(0, 0);

							spawnIndex = 0;

							respawnTimer = 20;
							spawnDelay = 7;
							// Core scripts follow the same wave index, using parts[13] for
							// template 4 through parts[18] for template 9.
							this.core.copyScripts(parts[13 + bodyIndex - 4]);
							this.core.setPosition(worldX, worldY);
						}
					}
				}
			}

			break;
		}
		case 1: {
			// Type 1 death: 24 ticks of shaking with bursts on even counts, then destroy.
			if (phase == 1) {
				MainCanvas.setVolume(200);

				effectX = MainCanvas.randomInt() % 5;
				effectY = MainCanvas.randomInt() % 3;

				this.setDrawOffset(effectX, effectY);

				// destroy
				phaseTimer--;
				if (phaseTimer % 2 == 0) {
					burstAround(this);
				}
				if (phaseTimer == 0) {
					destroy();
				}

				break;
			}

			// initial delay
			if (phase == 3) {
				phaseTimer--;
				if (phaseTimer <= 0) {
					phase = 0;
				}
			}

			switch (weaponPhase) {
			case 0:
				// A killed weapon is replaced by a free-standing copy drawn above the rest,
				// blinking and moving down at 1024 per tick. Child 3 is removed and child 2
				// becomes the parts[11] template at five times its health.
				if (weapon.health <= 0) {
					weaponPhase = 1;
					weaponTimer = 20;

					weapon = new GameObject(this.weapon);
					weapon.drawLayer = 5; // higher
					weapon.mapSlot = -1;
					weapon.kind = 0;
					weapon.blinkTimer = 20;
					weapon.setPosition(children[3].worldX, children[3].worldY);
					weapon.register();
					weapon.setVelocity(0, 1024);

					removeChild(3);

					children[2].copyFrom(parts[11]);
					children[2].health *= 5;
					children[2].setPosition(worldX, worldY);
				}
				break;
			case 1:
				MainCanvas.setVolume(200);

				weaponTimer--;
				if (weaponTimer % 2 == 0) {
					burstAround(this.weapon);
				}
				if (weaponTimer <= 0) {
					weapon = null;
					weaponPhase = 2;
				}
				break;
			}
			// hands
			for (int i = 0; i < handStates.length; i++) {
				// Same explosion sequence as the type 0 heads; a finished hand becomes parts[12]
				// or parts[13] and keeps its mapSlot.
				switch (handStates[i]) {
				case 0:
					if (hands[i].health <= 0) {
						handStates[i] = 1;
						handTimers[i] = 12;
					}
					break;
				case 1:
					MainCanvas.setVolume(200);

					effectX = MainCanvas.randomInt() % 5;
					effectY = MainCanvas.randomInt() % 3;

					handTimers[i]--;
					if (handTimers[i] % 2 == 0) {
						burstAround(hands[i]);
					}
					if (handTimers[i] <= 0) {
						effectX = 0;
						effectY = 0;
						this.handStates[i] = 2;
						byte slot = children[i].mapSlot;
						children[i].copyFrom(parts[12 + i]);
						children[i].setPosition(0, 0);
						children[i].mapSlot = slot;
					}

					this.setDrawOffset(effectX, effectY);

					break;
				}
			}
			// Type 1 dies only once both hands are finished and the parts[11] piece in child 2 has
			// been removed.
			if (handStates[0] == 2 && handStates[1] == 2 && children[2].removed) {
				phase = 1;
				phaseTimer = 24;
			}
			break;
		}
		case 2: {
			// Type 2 explosion: 24 ticks with bursts on even counts; during stage 0 the odd counts
			// also burst on the second hand.
			if (phase == 1) {
				MainCanvas.setVolume(200);

				effectX = MainCanvas.randomInt() % 5;
				effectY = MainCanvas.randomInt() % 3;

				phaseTimer--;
				if (phaseTimer % 2 == 0) {
					burstAround(this);
				} else if (stage == 0) {
					burstAround(hands[1]);
				}
				if (phaseTimer == 0) {
					// switch to the next form
					this.bodyIndex = 0;
					if (stage == 0) {
						GameObject next = parts[5];
						// replace this
						byte[] offset = sprite.getAlignedOffset(3, next.sprite);
						int oldX = sprite.getX(), oldY = sprite.getY();
						this.copyFrom(next);
						this.setPosition(0, 0);
						placeAnchored(oldX + offset[0], oldY + offset[1], Graphics.TOP | Graphics.LEFT, true);
						register();
						// core
						children[0].health *= 5;
						stage = 1;
						phase = 0;
					} else if (stage == 1) {
						GameObject next = parts[7];
						byte[] offset = sprite.getAlignedOffset(1, next.sprite);
						int oldX = sprite.getX(), oldY = sprite.getY();
						this.copyFrom(next);
						this.setPosition(0, 0);
						placeAnchored(oldX + offset[0], oldY + offset[1], Graphics.TOP | Graphics.LEFT, true);
						register();
						// core
						children[0].health *= 5;
						stage = 2;
						phase = 0;
					} else // stage == 2
					{
						// final stage
						destroy();
					}

					this.setDrawOffset(0, 0);

					break;
				}

				this.setDrawOffset(effectX, effectY);

				break;
			}

			if (stage == 0) {
				for (int i = 0; i < handStates.length; i++) {
					switch (handStates[i]) {
					case 0:
						if (hands[i].health <= 0) {
							handStates[i] = 1;
							handTimers[i] = 12;
						}
						break;
					case 1:
						MainCanvas.setVolume(200);

						effectX = MainCanvas.randomInt() % 5;
						effectY = MainCanvas.randomInt() % 3;

						handTimers[i]--;
						if (handTimers[i] % 2 == 0) {
							burstAround(hands[i]);
						}
						if (handTimers[i] <= 0) {
							effectX = 0;
							effectY = 0;
							handStates[i] = 2;
							// A finished hand gets a registered part from parts[3 + i], and its
							// health is set to the -100 marker.
							GameObject part = new GameObject(this.parts[3 + i]);
							part.mapSlot = 2;
							part.register();
							hands[i].addChild(part);
							hands[i].health = -100;
							hands[i].setPosition(hands[i].worldX, hands[i].worldY);
						}
						hands[i].reset();
						this.setDrawOffset(effectX, effectY);

						break;
					case 3:
						hands[i].copyScripts(parts[14 + i]);

						hands[i].setPosition(hands[i].worldX, hands[i].worldY);
						handStates[i] = 0;
						break;
					}
				}
				// With both hands finished, the boss loads the parts[16] script and starts its
				// 24-tick explosion.
				if (handStates[0] == 2 && handStates[1] == 2) {
					this.copyScripts(parts[16]);
					this.setPosition(worldX, worldY);
					phase = 1;
					phaseTimer = 24;
				}
			} else { // stage 1, 2
				// currentStep of -1 is taken to mean the script has run out. Stage 1 alternates
				// parts[17 and 18] for the body with parts[19 and 20] for the core. Stage 2 cycles
				// parts[21 to 23] with parts[24 to 26]; for example, index 2 loads 23 and 26 and
				// wraps to 0.
				if (this.currentStep == -1) {
					// load the next attack pattern
					int offset = 17;
					int offset2 = 19;
					int cycle = 2;
					if (stage == 2) {
						offset = 21;
						offset2 = 24;
						cycle = 3;
					}

					this.copyScripts(parts[offset + bodyIndex]);
					children[0].copyScripts(parts[offset2 + bodyIndex]);
					this.setPosition(worldX, worldY);

					bodyIndex = (bodyIndex + 1) % cycle;
				}
				if (children[0].removed) {
					this.copyScripts(parts[16]);
					this.setPosition(worldX, worldY);
					phase = 1;
					phaseTimer = 24;
				}
			}

			break;
		}
		}
		// Runs after the AI on every tick, including the tick on which a phase changes.
		super.update();
	}

	public void burstAround(GameObject target) {
		// two random effects around the target
		for (int i = 0; i < 2; i++) {
			int effect;
			if (i == 0) {
				if (MainCanvas.randomInt() % 2 == 0) {
					effect = 1;
				} else {
					effect = 5;
				}
			} else {
				effect = 6;
			}
			spawnEffect(target.worldX + ((MainCanvas.randomInt() % (target.sprite.getWidth() / 2)) << 10),
					target.worldY + ((MainCanvas.randomInt() % (target.sprite.getHeight() / 2)) << 10), (byte) effect);
		}
	}

	public void spawnEffect(int x, int y, byte type) {
		// type indexes world.sharedTemplates.
		GameObject effect = new GameObject(world.sharedTemplates[type]);
		effect.templates = world.sharedTemplates;
		// Layer 4 puts effects below the dropped weapon, which uses layer 5.
		effect.drawLayer = 4;
		effect.setPosition(x, y);
		effect.register();
	}
}
