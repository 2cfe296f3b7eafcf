/*
 * Checks the main menu and what it reaches, on one booted game that a @Before sends back to screen
 * 0 before each test. choose moves the selection down with KEY_NUM8 and fires it, returning the
 * stage it lands on, and text joins a box's items. The settings test goes through handleAction,
 * which saves the "settings" record, and Handset.restart, which makes the game read it back. The
 * sound tests watch MainCanvas's tone control, last sound and pending sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.midp.media.audio.PCToneControl;

/** Start, the main menu, settings, help and about, pause, sound. */
public class MainMenuTest {
	static MainGame game;

	@BeforeClass
	public static void start() throws Exception {
		game = Handset.boot();
	}

	@Before
	public void backToMenu() throws Exception {
		game.setScreen(0);
		Handset.waitFor("the menu", new Handset.Condition() {
			public boolean holds() {
				return MainCanvas.instance.currentStage == game.menu;
			}
		});
	}

	static DialogMenu choose(int item) throws Exception {
		// The ten-press cap ends the loop even if the item is never reached.
		for (int i = 0; i < 10 && game.menu.selected != item; i++)
			Handset.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
		Handset.press(Handset.FIRE);
		return (DialogMenu) MainCanvas.instance.currentStage;
	}

	static String text(DialogMenu box) {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < box.items.length; i++)
			all.append(box.items[i]).append(' ');
		return all.toString();
	}

	@Test
	public void startEndsInTheMainMenu() {
		assertFalse(MainCanvas.instance.showingSplash);
		assertEquals(1, game.menu.mode);
		assertSame(game, game.menu.listener);
		assertEquals(Screen.getText(0), game.menu.items[0]);
	}

	@Test
	public void aCarouselOfFewerItemsThanItsCellsPaints() throws Exception {
		DialogMenu carousel = new DialogMenu();
		carousel.setItems(null, new String[] { Screen.getText(0) }, null, game);
		carousel.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void aboutAndPlayReachTheirScreensAndBackReturns() throws Exception {
		DialogMenu about = choose(4);
		assertEquals(2, about.mode);
		// Only the first four characters of text 12 are searched, since the box keeps its text
		// spread over items.
		assertTrue(text(about).indexOf(Screen.texts[12].substring(0, 4)) >= 0);
		Handset.press(Handset.RIGHT_SOFT);
		assertSame(game.menu, MainCanvas.instance.currentStage);
		DialogMenu planets = choose(0);
		// Play builds a LevelScreen in mode 1, which the planets box leads to.
		assertTrue(planets.nextScreen instanceof LevelScreen);
		assertEquals(1, ((LevelScreen) planets.nextScreen).mode);
	}

	@Test
	public void helpNamesTheKeys() throws Exception {
		String help = text(choose(3));
		// getTextFormatted replaces each %K with a key label in quotes, so no %K stays and key
		// 16's label shows.
		assertEquals(-1, help.indexOf("%K"));
		assertTrue(help.indexOf("'" + MainCanvas.instance.getKeyLabel(16) + "'") >= 0);
	}

	@Test
	public void aSettingHoldsAfterARestart() throws Exception {
		DialogMenu settings = choose(2);
		// Settings item 1 is setting 2, so one step down and fire turn setting 2 off, and
		// handleAction saves it at once.
		assertTrue(settings.checkItems[1]);
		Handset.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
		Handset.press(Handset.FIRE);
		assertFalse(MainGame.isSettingOn(2));
		// restart sets settingFlags back to all true, so setting 2 being off afterwards shows that
		// it came from the record store. The last lines turn it on again for the other tests.
		game = Handset.restart();
		assertFalse(MainGame.isSettingOn(2));
		assertTrue(MainGame.isSettingOn(0));
		choose(2);
		Handset.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
		Handset.press(Handset.FIRE);
		assertTrue(MainGame.isSettingOn(2));
	}

	@Test
	public void hidingPausesAndStarResumesTheMusic() throws Exception {
		assertEquals(0, MainCanvas.lastSound);
		// Showing another Displayable hides the canvas, which pauses it and keeps the menu music,
		// sound 0, as pending.
		GameMidlet.display.setCurrent(new Form("call"));
		Handset.waitFor("the pause", new Handset.Condition() {
			public boolean holds() {
				return MainCanvas.paused;
			}
		});
		assertEquals(0, MainCanvas.pendingSoundIndex);
		MainCanvas.showGame(GameMidlet.display);
		Thread.sleep(300);
		// Showing the game again does not unpause it; only '*' does.
		assertTrue(MainCanvas.paused);
		Handset.press('*');
		assertFalse(MainCanvas.paused);
		Handset.waitFor("the music again", new Handset.Condition() {
			public boolean holds() {
				return MainCanvas.pendingSoundIndex == -1;
			}
		});
	}

	@Test
	public void soundsReachTheTonePlayerOnlyWhileSoundIsOn() throws Exception {
		PCToneControl tones = (PCToneControl) MainCanvas.toneControl;
		MainCanvas.playSound(7, 1);
		// With sound on, playSound hands soundData[7] to the tone control.
		assertSame(MainCanvas.soundData[7], tones.getSequence());
		choose(2);
		// Fire on item 0 turns sound off, and handleAction stops it. playSound(6) then reaches
		// nothing, and lastSound stays 7.
		Handset.press(Handset.FIRE);
		assertFalse(MainGame.isSettingOn(0));
		MainCanvas.playSound(6, 1);
		assertSame(MainCanvas.soundData[7], tones.getSequence());
		assertEquals(7, MainCanvas.lastSound);
		// A second fire turns sound back on.
		Handset.press(Handset.FIRE);
		assertTrue(MainGame.isSettingOn(0));
		// a sound asked for while paused plays afterwards with its own loop count
		MainCanvas.paused = true;
		MainCanvas.playSound(5, 3);
		MainCanvas.paused = false;
		// pendingSoundIndex back at -1 means the queued sound has been played.
		Handset.waitFor("the queued sound", new Handset.Condition() {
			public boolean holds() {
				return MainCanvas.pendingSoundIndex == -1;
			}
		});
		assertEquals(5, MainCanvas.lastSound);
		assertEquals(3, MainCanvas.lastLoop);
	}
}
