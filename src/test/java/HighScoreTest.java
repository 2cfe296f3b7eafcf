/*
 * Covers the end of a game, name entry and the table, and the story that opens a new game, on one
 * booted game. The first test plays level 1 by hand: it gives the player 1200 points and its last
 * life and puts an enemy on it. It ticks until endGame shows NameInputCanvas, then enters a name
 * and checks row 0 of the table. Last, it restarts to see the name read back from the "scores"
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Name entry and the high score table, the story dialog. */
public class HighScoreTest {
	static MainGame game;

	@BeforeClass
	public static void start() throws Exception {
		game = Handset.boot();
	}

	static Object shown() {
		return GameMidlet.display.getCurrent();
	}

	@Test
	public void aGoodScoreAsksForANameThatTheTableKeeps() throws Exception {
		Handset.startLevel(game, 1);
		game.player.addPoints(1200);
		// With lives at 0, the rammer's hit takes lives below 0, and onUpdate calls endGame once
		// pauseTimer is back to 0.
		game.player.lives = 0;
		GameObject rammer = new GameObject(game.templates[2]);
		rammer.setPosition(game.player.worldX, game.player.worldY);
		rammer.register();
		Handset.tick(game, 25);
		Handset.waitFor("name entry", new Handset.Condition() {
			public boolean holds() {
				return shown() instanceof NameInputCanvas;
			}
		});
		NameInputCanvas entry = (NameInputCanvas) shown();
		entry.keyPressed(entry.keySubmit);
		// Submitting before any letter is entered leaves the form up and the table untouched.
		assertSame(entry, shown());
		assertEquals("---", game.names[0]);
		entry.keyPressed(entry.keyFire);
		entry.keyPressed(entry.keyRight);
		entry.keyPressed(entry.keyFire);
		entry.keyPressed(entry.keyFire);
		entry.keyPressed(entry.keySubmit);
		DialogMenu table = (DialogMenu) MainCanvas.instance.currentStage;
		assertEquals(4, table.mode);
		// The score beats every row, so setPlayerName shifts all rows down, writes the name into
		// row 0, and showTable marks that row.
		assertEquals(0, table.markedRow);
		assertEquals("ABB", table.items[0]);
		assertEquals("" + game.lastScore, table.rightLabels[0]);
		assertTrue(game.lastScore >= 1200);
		// Unpausing lets the canvas loop run again before the restart.
		MainCanvas.paused = false;
		game = Handset.restart();
		assertEquals("ABB", game.names[0]);
		// One step down selects menu item 1, the table, which showTable(-1) shows with no marked
		// row.
		Handset.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
		Handset.press(Handset.FIRE);
		table = (DialogMenu) MainCanvas.instance.currentStage;
		assertEquals(4, table.mode);
		assertEquals("ABB", table.items[0]);
		assertEquals(-1, table.markedRow);
	}

	@Test
	public void aTableWithoutRowIconsPaints() throws Exception {
		DialogMenu table = new DialogMenu();
		// The rows have no icons of their own, only the header image; painting must still work.
		table.showTable("", "", new String[] { "ABB" }, new String[] { "100" }, null, null, new ImageSprite("shadow0"), false, -1, game);
		table.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void theStoryTurnsItsPagesAndTellsTheGameAtTheEnd() throws Exception {
		MainCanvas.paused = false;
		// Three fire presses lead from the menu's Play through LevelScreen to startLevel, which
		// shows the story only on level 0.
		game.setScreen(0);
		while (game.menu.selected != 0)
			Handset.press(javax.microedition.lcdui.Canvas.KEY_NUM2);
		Handset.press(Handset.FIRE);
		Handset.press(Handset.FIRE);
		Handset.press(Handset.FIRE);
		Handset.waitFor("the story", new Handset.Condition() {
			public boolean holds() {
				return MainCanvas.instance.currentStage instanceof DialogMenu && ((DialogMenu) MainCanvas.instance.currentStage).mode == 3;
			}
		});
		DialogMenu story = (DialogMenu) MainCanvas.instance.currentStage;
		assertNotNull(DialogMenu.introBackground);
		assertEquals(3, story.dialogText.length);
		int pages = 1;
		// Each left soft press turns a page. It records the highest page seen until the story
		// leaves the stage, with a cap of 30 presses.
		for (int i = 0; i < 30 && MainCanvas.instance.currentStage == story; i++) {
			Handset.press(Handset.LEFT_SOFT);
			if (story.dialogText != null) pages = Math.max(pages, story.dialogPage + 1);
		}
		assertEquals(3, pages);
		assertSame(game, MainCanvas.instance.currentStage);
		// handleAction, given the ended mode-3 story, nulls the intro pictures and puts the game
		// on the stage.
		assertNull(DialogMenu.introBackground);
		assertNotNull(DialogMenu.ui2Sprite);
	}
}
