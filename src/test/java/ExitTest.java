/*
 * Boots the game, moves the main menu's selection down to item 5 and fires it, then waits until
 * the MIDlet and canvas instances are cleared.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The menu's exit ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		MainGame game = Handset.boot();
		while (game.menu.selected != 5)
			Handset.press(Canvas.KEY_NUM8);
		MainCanvas.instance.keyPressed(Handset.FIRE);
		Handset.waitFor("the end", new Handset.Condition() {
			public boolean holds() {
				return GameMidlet.instance == null;
			}
		});
		assertNull(MainCanvas.instance);
	}
}
