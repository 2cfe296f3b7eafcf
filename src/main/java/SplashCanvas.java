/*
 * Splash screen run on its own thread: every 50 ms frame grows by 3 and the canvas repaints,
 * showing three logos in turn for frames below 50, 100 and 150, then a loading bar. Once frame
 * passes 150 the loop ends and the same thread launches MainCanvas, starts the game and shows it.
 * Any key press jumps straight to the end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
	public boolean paused = false;
	public Image cmccLogo = null;
	public Image cpLogo = null;
	public Image gameLogo = null;
	public Thread thread = null;
	public boolean finished = false;
	public int width = 240;
	public int height = 320;
	public int progress = 0;
	public int barY = 218;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int frame = 0;
	
	public SplashCanvas() {
		super();
		this.setFullScreenMode(true);
		try {
			cmccLogo = Image.createImage("/cmcc.png");
			cpLogo = Image.createImage("/cp.png");
			gameLogo = Image.createImage("/gameLogo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startThread() {
		thread = new Thread(this);
		thread.start();
	}
	
	public void run() {
		while (finished == false) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// At 3 per 50 ms tick, each logo stays up for about 16 or 17 ticks, roughly 0.8 s.
			frame += 3;
			this.repaint();
			this.serviceRepaints();
			if (frame > 150)
				finished = true;
		}
		
		// splash done, hand over to the game
		MainCanvas.launch(GameMidlet.instance);
		
		MainCanvas.startGame();
		MainCanvas.showGame(GameMidlet.display);
	}
	
	public void drawProgress(Graphics g, int progress) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFF0000);
		g.setFont(font);
		g.drawString("正在加载程序...", width >> 1, (height >> 1) - 10 - 2, Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(0x000000);
		// The black frame is 220 pixels wide, and the red fill inside it is progress pixels wide.
		g.fillRect(10, (height >> 1) - 10, width - 20, 20);
		g.setColor(0xFF0000);
		g.fillRect(11, (height >> 1) - 10 + 1, progress, 18);
	}
	
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		default:
			// Jumping to 151 paints the loading bar at once; the run loop's next step reaches 154
			// and ends.
			if (frame >= 150) {
				return;
			}
			else {
				frame = 151;
				this.repaint();
				this.serviceRepaints();
			}
			break;
		}
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		if (frame < 50) try {
			g.fillRect(0, 0, width, height);
			g.drawImage(cmccLogo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
			e.printStackTrace();
		} else if (frame < 100) try {
			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);
			g.drawImage(cpLogo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
			e.printStackTrace();
		} else if (frame < 150) try {
			g.setColor(0x80FFFF);
			g.fillRect(0, 0, width, height);
			g.drawImage(gameLogo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
			e.printStackTrace();
		} else if (frame > 150) {
			drawProgress(g, progress);
		}
	}
}
