/*
 * Full-screen entry of a name of up to three letters A to Z, passed to MainGame.setPlayerName on
 * submit. Each key press changes the current letter, the entered characters or submits, then
 * repaints. drawScreen draws fixed decorations, the entered characters with a cursor, and a
 * five-letter wheel centred on the current letter. The layout is fixed for a 240 by 320 screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NameInputCanvas extends Canvas {
    
    public Image[] beyondImages = new Image[3];
    public Image logoImage;
    
    public MainGame controller;
    
    public Font font;
    
    /**
     * Negative key codes matched in keyPressed, alongside the digit keys '2', '4', '5', '6' and
     * '8'.
     */
    public final int keyUp = -1;
    public final int keyDown = -2;
    public final int keyLeft = -3;
    public final int keyRight = -4;
    public final int keyFire = -5;
    public final int keySubmit = -6;  // left soft key
    public final int keyDelete = -7;  // right soft key
    
    public String prompt = "请输入你的名字";
    
    public int tick = 0;

    /**
     * Character code of the selected letter, always kept between 'A' and 'Z'.
     */
    public int letter = 'A';
    /**
     * Refilled during drawing with the letters two before to two after the current one.
     */
    public int[] wheel = new int[5];
    /**
     * '\0' marks an empty slot; slots are filled left to right and cleared right to left.
     */
    public char[] chars = new char[3];
    
    public String name;
    public StringBuffer nameBuilder;
    
		public NameInputCanvas(MainGame controller) {
      super();
      
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      
      try {
        for (int i = 0; i < beyondImages.length; i++) {
          beyondImages[i] = Image.createImage("/beyond/" + i + ".png");
        }
        
        logoImage = Image.createImage("/gameLogo.png");
      } catch (Exception e) {
      }
      
      super.setFullScreenMode(true);
      this.controller = controller;
    }
    
    public void paint(Graphics g) {
      drawScreen(g);
    }
    
    public void keyPressed(int keyCode) {
      switch (keyCode) {
      // Up and down jump five letters and wrap; for example 'C' (67) minus 5 is 62, below 'A', so
      // adding 26 gives 'X'.
      case keyUp:
      case '2':
        letter -= 5;
        if (letter < 'A') {
          letter += 26;
        } else if (letter > 'Z') {
          letter -= 26;
        }
        break;
      case keyDown:
      case '8':
        letter += 5;
        if (letter < 'A') {
          letter += 26;
        } else if (letter > 'Z') {
          letter -= 26;
        }
        break;
      case keyLeft:
      case '4':
        letter -= 1;
        if (letter < 'A') {
          letter += 26;
        } else if (letter > 'Z') {
          letter -= 26;
        }
        break;
      case keyRight:
      case '6':
        letter += 1;
        if (letter < 'A') {
          letter += 26;
        } else if (letter > 'Z') {
          letter -= 26;
        }
        break;
      case keyFire:
      case Canvas.KEY_NUM5:
        // Fire puts the letter in the first empty slot and does nothing when all three are full.
        for (int i = 0; i < chars.length; i++) {
          if (chars[i] == '\0') {
            chars[i] = (char) letter;
            break;
          }
        }
        break;
      case keySubmit:
        // Submit needs at least one letter. The name stops at the first empty slot, and the images
        // are released before garbage collection.
        if (chars[0] == '\0') break;
        nameBuilder = new StringBuffer();
        nameBuilder.setLength(0);
        for (int i = 0; i < chars.length; i++) {
          if (chars[i] == '\0') break;
          nameBuilder.append(chars[i]);
        }
        name = nameBuilder.toString();
        controller.setPlayerName(name);
        beyondImages = null;
        logoImage = null;
        System.gc();
        break;
      case keyDelete:
        // Delete clears the last filled slot.
        for (int i = chars.length - 1; i >= 0; i--) {
          if (chars[i] != '\0') {
            chars[i] = '\0';
            break;
          }
        }
        break;
      default:
        break;
      }
      this.repaint();
    }
    
    public void drawPrompt(Graphics g) {
      int x = 240 >> 1;
      int y = 105;
      g.setColor(0x3211ea);
      g.drawString(this.prompt, x, y, Graphics.HCENTER | Graphics.TOP);
    }
    
    public void drawScreen(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(beyondImages[0], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
      g.drawImage(logoImage, 240 >> 1, 10, Graphics.HCENTER | Graphics.TOP);
      drawClippedImage(g, beyondImages[2], 0, 296, 24, 24, 0, 0);
      drawClippedImage(g, beyondImages[2], 216, 296, 24, 24, 24, 0);
      drawClippedImage(g, beyondImages[1], 0, 302, 18, 17, 0, 0);
      drawClippedImage(g, beyondImages[1], 222, 302, 18, 17, 18, 0);
      drawInput(g);
    }
    
    public void drawClippedImage(Graphics g, Image img, int x, int y, int width, int height, int originX, int originY) {
      // The clip limits drawing to the target box, and shifting the image by the origin shows just
      // that region of the sheet; the clip then goes back to the full screen.
      g.setClip(x, y, width, height);
      g.drawImage(img, x - originX, y - originY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 240, 320);
    }
    
    public void drawInput(Graphics g) {
      g.setFont(font);
      tick++;
      
      // prompt
      drawPrompt(g);
      
      // name entered so far
      int x = (240 >> 1) - 20;
      // Evaluates to 185, below the wheel drawn at y 145.
      int y = ((320 >> 1) - 50) + 60 + 15;
      g.setColor(0x00a8a8);
      g.fillRect(x - 3 - 15, y, 73, 17);
      g.setColor(0xff0000);
      g.drawRect(x - 3 - 15, y, 73, 17);
      
      for (int i = 0; i < chars.length; i++) {
        g.setColor(0xffff00);
        // The cursor bar sits at the first empty slot, or after the third character (x + 42) when
        // all slots are full.
        if (chars[i] == '\0') {
          g.fillRect(x + i * 14, y + 2, 3, 13);
          break;
        }
        if (i == chars.length - 1) {
          g.fillRect(x + chars.length * 14, y + 2, 3, 13);
        }
        g.setColor(0xe213bf);
        g.drawChar(chars[i], x + i * 14, y, Graphics.TOP | Graphics.LEFT);
      }
      
      // wheel
      x = ((240 >> 1) - 20) - 20;
      y = ((320 >> 1) - 50) + 30 + 5;
      g.setColor(0xff0000);
      int shift = 3;
      g.fillTriangle(x - 10 - shift, y + 8, x - 2 - shift, y, x - 2 - shift, y + 16);
      g.fillTriangle(x + 10 + 15 * 5 + shift, y + 8, x + 15 * 5 + 2 + shift, y, x + 15 * 5 + 2 + shift, y + 16);
      for (int i = 0; i < wheel.length; i++) {
        g.setColor(0x000000);
        if (letter >= 'A') {
          // Entry i shows the letter i - 2 away, wrapped; for 'A' the first entry is 63 + 26 =
          // 'Y', and entry 2 is highlighted as the current letter.
          int offset = letter + (i - 2);
          if (offset < 'A') {
            offset += 26;
          } else if (offset > 'Z') {
            offset -= 26;
          }
          wheel[i] = offset;
        }
        if (i == wheel.length / 2) {
          g.setColor(0xa6cf76);
          g.fillRect(x + 15 * i + 1, y, 15, 15 + 3);
        }
        g.setColor(0xff8000);
        g.drawChar((char) wheel[i], x + 15 * i + 3, y, Graphics.TOP | Graphics.LEFT);
      }
      
      if (tick > 40)
        tick = 0;
    }
}
