import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Test helper: boots the real MIDlet headless in this JVM and presses keys as a handset would. */
public class Handset {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = Canvas.KEY_NUM5;

	/** Starts the MIDlet, skips the splash and waits for the main menu. */
	public static MainGame boot() throws Exception {
		// The system class loader shares statics with the test, and the in-memory record store
		// starts empty for each JVM.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GameMidlet" });
		// Fire skips the splash.
		GameMidlet.canvas.keyPressed(FIRE);
		return waitForMenu();
	}

	/**
	 * Restarts the game as the splash starts it, in this JVM and emulator: the old canvas is left
	 * suspended, the statics a new JVM would have afresh are set back, and what the game kept must
	 * come from its record stores.
	 */
	public static MainGame restart() throws Exception {
		MainCanvas.instance.suspend();
		MainCanvas.settingFlags = new boolean[] { true, true, true };
		MainGame.maxLevel = 0;
		GameObject.world = null;
		MainCanvas.launch(GameMidlet.instance);
		MainCanvas.startGame();
		MainCanvas.showGame(GameMidlet.display);
		return waitForMenu();
	}

	private static MainGame waitForMenu() throws Exception {
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return MainCanvas.instance != null && GameObject.world != null && MainCanvas.instance.currentStage == GameObject.world.menu;
			}
		});
		return GameObject.world;
	}

	public static void press(int keyCode) throws Exception {
		MainCanvas.instance.keyPressed(keyCode);
		// The key is held, then released with a pause, so the canvas loop sees both events.
		Thread.sleep(100);
		MainCanvas.instance.keyReleased(keyCode);
		Thread.sleep(250);
	}

	public static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 50 ms and fails after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(50))
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Stops the canvas loop from updating (the paused state) so a test can tick the game itself,
	 * and starts a level with ship 0 as ship select hands it over.
	 */
	public static void startLevel(MainGame game, int level) throws Exception {
		MainCanvas.paused = true;
		// Player2 is built from the player templates before startLevel replaces templates with the
		// enemy set.
		game.loadTemplates("player0.map", -1);
		game.player = new Player2((byte) 0, game.templates);
		// Kind 1 puts the player in lane 1, the player's side.
		game.player.kind = 1;
		game.level = level;
		game.startLevel();
		MainCanvas.instance.setStage(game);
		tick(game, 20);
	}

	public static void tick(MainGame game, int ticks) throws Exception {
		for (int i = 0; i < ticks; i++)
			game.onUpdate();
	}

	/** A shot of the player's, as strong as asked. */
	public static GameObject shot(MainGame game, int damage) {
		GameObject shot = new GameObject(game.player.shipTemplates[5]);
		shot.parent = game.player;
		shot.damage = damage;
		return shot;
	}
}
