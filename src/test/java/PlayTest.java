/*
 * Drives one booted game through its menus and a level with simulated key presses and ticks,
 * checking planet and ship choice, scoring, lives and unlocking of the next planet. All tests
 * share the static game, and before each one pause, player and maxLevel are reset and screen 0 is
 * shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Planet select, ship select, playing a level, its end. */
public class PlayTest {
	/**
	 * Reassigned by the restart test, so any test running after it uses the restarted instance.
	 */
	static MainGame game;

	@BeforeClass
	public static void start() throws Exception {
		game = Handset.boot();
	}

	@Before
	public void backToMenu() throws Exception {
		MainCanvas.paused = false;
		game.player = null;
		MainGame.maxLevel = 0;
		game.setScreen(0);
		Thread.sleep(200);
	}

	static DialogMenu current() {
		// Throws ClassCastException if the current stage is not a DialogMenu.
		return (DialogMenu) MainCanvas.instance.currentStage;
	}

	@Test
	public void planetSelectIgnoresOkOnALockedPlanetAndBackReturns() throws Exception {
		Handset.press(Handset.FIRE);
		DialogMenu planets = current();
		assertEquals(1, ((LevelScreen) planets.nextScreen).mode);
		// With maxLevel reset to 0, item 0 has no overlay and item 1 has one, and OK on item 1
		// leaves the same menu showing.
		assertNull(planets.itemOverlays[0]);
		assertNotNull(planets.itemOverlays[1]);
		Handset.press(Canvas.KEY_NUM6);
		Handset.press(Handset.FIRE);
		assertSame(planets, current());
		Handset.press(Handset.RIGHT_SOFT);
		assertSame(game.menu, current());
	}

	@Test
	public void okLaunchesTheChosenShipAndPlayStartsWithIt() throws Exception {
		Handset.press(Handset.FIRE);
		Handset.press(Handset.FIRE);
		LevelScreen ships = (LevelScreen) current().nextScreen;
		assertEquals(0, ships.mode);
		// NUM6 moves the selection one item on, so the ship chosen has shipType 1.
		Handset.press(Canvas.KEY_NUM6);
		Player2 chosen = ships.currentChar;
		assertEquals(1, chosen.shipType);
		Handset.press(Handset.FIRE);
		// play on the first planet begins with the story
		Handset.waitFor("play", new Handset.Condition() {
			public boolean holds() {
				return MainCanvas.instance.currentStage instanceof DialogMenu && current().mode == 3;
			}
		});
		assertSame(chosen, game.player);
		assertEquals(1, game.ship);
		assertFalse(chosen.disabled);
	}

	@Test
	public void shootingAnEnemyScoresAndRammingOneCostsALife() throws Exception {
		Handset.startLevel(game, 0);
		Player2 player = game.player;
		GameObject enemy = new GameObject(game.templates[2]);
		// Puts the enemy 100 << 10 = 102400 world units above the player, in line for its shots.
		enemy.setPosition(player.worldX, player.worldY - (100 << 10));
		enemy.register();
		// autofire off: held fire shoots (with autofire on it fires the beam)
		MainCanvas.settingFlags[2] = false;
		MainCanvas.instance.keyPressed(Handset.FIRE);
		// At most 40 ticks, stopping early once a shot removes the enemy.
		for (int i = 0; i < 40 && !enemy.removed; i++)
			Handset.tick(game, 1);
		MainCanvas.instance.keyReleased(Handset.FIRE);
		// Turned back on before the asserts, so a failing assert does not leave autofire off for
		// later tests.
		MainCanvas.settingFlags[2] = true;
		assertTrue(enemy.removed);
		assertTrue(player.score >= 100);
		int lives = player.lives;
		GameObject rammer = new GameObject(game.templates[2]);
		rammer.setPosition(player.worldX, player.worldY);
		rammer.register();
		Handset.tick(game, 2);
		assertEquals(lives - 1, player.lives);
	}

	@Test
	public void aClearedLevelOpensTheNextPlanetAfterARestart() throws Exception {
		Handset.startLevel(game, 0);
		// Exhausting the spawn list, setting scroll to 24 times the background's column count and
		// destroying every actor in lane 2 makes the next tick end the level.
		game.spawnIndex = game.spawns.length;
		game.scroll = 24 * game.background.cols;
		for (int i = 0; i < game.actorLanes[2].size(); i++)
			((GameObject) game.actorLanes[2].elementAt(i)).destroy();
		Handset.tick(game, 1);
		assertEquals(1, MainGame.maxLevel);
		assertNull(game.player);
		DialogMenu planets = current();
		assertNull(planets.itemOverlays[1]);
		assertNotNull(planets.itemOverlays[2]);
		MainCanvas.paused = false;
		// The restarted game must still report maxLevel 1.
		game = Handset.restart();
		assertEquals(1, MainGame.maxLevel);
	}
}
