/*
 * Drives the three boss fights on one booted game, ticked by hand through Handset. bringBoss
 * starts a boss planet with ship 0, makes the player blink without end, and moves the spawns and
 * scroll to their end so the next onUpdate loads the boss. fight then ticks until the cleared
 * level releases the player. Every fourth tick, it hits each enemy-team part that is alive and on
 * screen with a damage-3 shot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each system's last planet ends in its boss, fought to its end. */
public class BossTest {
	static MainGame game;

	@BeforeClass
	public static void start() throws Exception {
		game = Handset.boot();
	}

	static BossSprite bringBoss(int level) throws Exception {
		MainGame.maxLevel = level;
		Handset.startLevel(game, level);
		// the player blinks for ever: nothing costs it a life
		game.player.flashing = true;
		game.player.flashTimer = -1;
		// With spawnIndex at spawns.length and scroll at 24 * cols, scrolledOut holds, so on a
		// level where level % 3 == 2 the next tick loads the boss.
		game.spawnIndex = game.spawns.length;
		game.scroll = 24 * game.background.cols;
		Handset.tick(game, 1);
		return game.boss;
	}

	@Test
	public void aBossPlanetBringsItsBossOnceTheMapHasScrolledOut() throws Exception {
		BossSprite boss = bringBoss(2);
		assertEquals(0, boss.type);
		Handset.tick(game, 1);
		assertTrue(game.activeActors.contains(boss));
		assertTrue(game.actorLanes[2].contains(boss.core));
	}

	static void fight(int type) throws Exception {
		int level = type * 3 + 2;
		BossSprite boss = bringBoss(level);
		assertEquals(type, boss.type);
		// The loop stops once game.player is null, which releaseResources sets when the level is
		// cleared.
		for (int t = 0; t < 4000 && game.player != null; t++) {
			Handset.tick(game, 1);
			for (int i = 0; t % 4 == 0 && i < game.actorLanes[2].size(); i++) {
				GameObject part = (GameObject) game.actorLanes[2].elementAt(i);
				if (part.team == 0 && part.health > 0 && boss.isOnScreen(part))
					part.onHit(Handset.shot(game, 3));
			}
		}
		assertTrue(boss.removed);
		assertNull(game.player);
		// maxLevel was set to level, so clearing raises it by one, capped at 8: level 8 stays 8.
		assertEquals(Math.min(level + 1, 8), MainGame.maxLevel);
	}

	@Test
	public void theWaveBossDiesWhenItsSixHeadsAreShot() throws Exception {
		fight(0);
	}

	@Test
	public void theArmedBossDiesWithItsHandsWeaponAndCore() throws Exception {
		fight(1);
	}

	@Test
	public void theThreeFormBossDiesInItsLastForm() throws Exception {
		fight(2);
	}
}
