/*
 * MIDlet entry point: the first startApp realizes a tone player, shows SplashCanvas and starts its
 * thread, which later hands control to MainCanvas. destroyApp stops MainCanvas and clears the
 * static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public GameMidlet() {
		display = Display.getDisplay(this);
	}
	
	public void destroyApp(boolean unconditional) {
		if (MainCanvas.instance != null) MainCanvas.instance.stopRunning();
		MainCanvas.instance = null;
		instance = null;
	}
	
	public void pauseApp() {
		
	}

	public void startApp() {
		// The instance check makes later startApp calls, such as on resume, do nothing.
		if (instance == null) {
			try {
				// realize the tone player once up front
				Manager.createPlayer("device://tone").realize();
			} catch (Exception e) {
				e.printStackTrace();       
			}
			instance = this;
			canvas = new SplashCanvas();
			display.setCurrent(canvas);
			canvas.startThread();
		}
	}
	
	public static GameMidlet instance;
	public static Display display;
	public static SplashCanvas canvas;
}
