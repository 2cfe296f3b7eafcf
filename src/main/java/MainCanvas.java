/*
 * Acts as the game's full-screen canvas, main loop, key decoder, bitmap-text renderer and tone
 * player. The constructor loads text, picks the first screen (a language menu or a MainGame) and
 * loads sounds, moving the loader canvas's progress bar as it goes. It must run through launch
 * before startGame or showGame, since both use the static instance. run then ticks about every 65
 * ms: it calls the current Screen's onUpdate and repaints synchronously. Key presses become bit
 * masks held in keyState and pendingKeys for screens to poll. Pausing, set in hideNotify and
 * cleared by the star key, freezes updates and queues any requested sound until play resumes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared with Screen, MainGame and DialogMenu, so there is effectively
 * one canvas, reached through instance or Screen.canvas.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {
   public static boolean		finished = false;
   public static boolean		debugOverlay = false; 
   public static boolean		fatalError = false;
   public static boolean		recordsLoaded = false;
   /**
    * The static block fills all font metrics when the class loads; line heights are the baseline
    * plus 6 pixels of spacing.
    */
   public static final Font		boldSmallFont;
   public static final int		boldSmallBaseline;
   public static final int		boldSmallHeight;
   public static final Font     smallFont;
   public static final int      smallBaseline;
   public static final int      smallLineHeight;
   public static final Font     boldLargeFont;
   public static final int      boldLargeBaseline;
   public static final int      boldLargeLineHeight;
   public static int[]			sizeOffsets = new int[] {0, 2};
   public static boolean[]      settingFlags = new boolean[] {true, true, true};  
   /**
    * Per character set, the inclusive range of character codes drawText will draw; characters
    * outside the range are skipped entirely.
    */
   public static final short[]   minCharCodes = new short[] {48, 42};
   public static final short[]   maxCharCodes = new short[] {57, 57};
   /**
    * Indexed by character code minus that set's minimum, each entry gives the sprite frame to
    * draw, or -1 when the set has no glyph. For example, in set 1 '+' (43) gives 43-42=1, which
    * maps to frame 10, while ',' (44) maps to -1 and is drawn with the system font.
    */
   public static final byte[][]	charCodeMap = new byte[][] {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9},/*0-9*/ {12, 10, -1, 11, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}/* * + - 0-9 */};
   private boolean              running = false;
   static {
	   boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	   boldSmallBaseline = boldSmallFont.getBaselinePosition();
	   boldSmallHeight = boldSmallFont.getHeight();
	   smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	   smallBaseline = smallFont.getBaselinePosition();
	   smallLineHeight = smallBaseline+6;
	   boldLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	   boldLargeBaseline = boldLargeFont.getBaselinePosition();
	   boldLargeLineHeight = boldLargeBaseline+6;
   }
   private static Display 		display;
   public Screen 		currentStage;
   public static int 			screenWidth;
   public static int 			screenHeight;
   /**
    * Bits of the masks returned by getGameAction that are currently held down.
    */
   public int					keyState = 0;
   /**
    * Bits pressed since a screen last took them with consumeKey; releasing a key does not clear
    * them.
    */
   public int 					pendingKeys;
   public int 					lastKey = 0;
   public long                  lastKeyTime;
   public static Sprite[] 		charSets = new Sprite[2];
   public static Random       random = new Random();
   /**
    * These masks match what getGameAction returns for key codes -6 (1024) and -7 (2048).
    */
   public static int           leftSoftKey = 1024;
   public static int           rightSoftKey = 2048;
   public boolean 				needsRedraw;
   public static final String[] languageNames = {"ENGLISH", "FRAN\uFFFDAIS", "DEUTSCH", "ITALIANO", "ESPA\uFFFDOL", "PORTUGU\uFFFDS"};
   public static final String[] languageCodes = {"lang", "fr", "de", "it", "es", "pt"};
   public DialogMenu            languageMenu;
   
   /**
    * Chooses which numeric-key table getGameAction and getKeyLabel use; 1 selects the alternative
    * layout.
    */
   public static byte phoneModel = 0;
   
   public static MainCanvas 			instance;
   /**
    * While true, hideNotify does nothing, so hiding the canvas neither pauses nor clears keys.
    */
   public boolean suspended;
   public boolean inForm = false; 
   public MainCanvas(MIDlet midlet) {
      super.setFullScreenMode(true);
      // Each step writes a new percentage to the loader canvas and forces an immediate repaint, so
      // the bar advances while this constructor is still blocking.
      GameMidlet.canvas.progress = 20;
      GameMidlet.canvas.repaint();
      GameMidlet.canvas.serviceRepaints();
      String s = null;
      if(s!=null && s.indexOf("3650")!=-1) {phoneModel = 1;}
      GameMidlet.canvas.progress = 30;
      GameMidlet.canvas.repaint();
      GameMidlet.canvas.serviceRepaints();
      
      try {
         display = GameMidlet.display;
         // Screen.canvas is set before any text or resources load, so screens built during loading
         // can reach this canvas.
         Screen.canvas = this;
         // Layout uses a fixed 240x320 logical size, not getWidth or getHeight; paint clips to it.
         screenWidth = 240;
         screenHeight = 320;
         int softKeyLayout = 0; 
         String s1 = null;
         if(s1!=null) {
        	 softKeyLayout = Integer.parseInt(s1.trim());
         }
         // Layout 1 swaps the soft keys: the right one (2048) selects and the left one (1024) goes back.
         if(softKeyLayout==1) {
        	 leftSoftKey = 2048;
        	 rightSoftKey = 1024;
         }
         GameMidlet.canvas.progress = 40;
         GameMidlet.canvas.repaint();
         GameMidlet.canvas.serviceRepaints();
         s1 = null;
         
         if(s1!=null) {
            String s2 = s1.trim();
            if(s2.equals("1")) {
               // In the language-selection branch, setStage installs the menu as currentStage, so
               // the MainGame fallback below is skipped.
               Screen.loadPak();
               DialogMenu.loadResources(screenWidth, screenHeight);
               languageMenu = new DialogMenu();
               languageMenu.setMessageAndItems(null, languageNames, languageMenu);
               this.setStage(languageMenu);
            } else {
               // The value is treated as a resource file name, and the part before ".dat" becomes
               // the selected name. A name without ".dat" makes substring throw, and the catch
               // below turns that into the fatal-error form.
               Screen.loadText("/"+s2);
               DialogMenu.selectedName = s2.substring(0, s2.indexOf(".dat"));
            }
         } else {
            Screen.loadText("/lang.dat");
            Screen.canvas = this;
         }         
         GameMidlet.canvas.progress = 50;
         GameMidlet.canvas.repaint();
         GameMidlet.canvas.serviceRepaints();

         // A MainGame is created only when no stage was chosen above.
         if(currentStage==null) {
        	 currentStage = new MainGame();  
         }
         GameMidlet.canvas.progress = 60;
         GameMidlet.canvas.repaint();
         GameMidlet.canvas.serviceRepaints();
         loadSounds();//load sounds
         GameMidlet.canvas.progress = 100;
         GameMidlet.canvas.repaint();
         GameMidlet.canvas.serviceRepaints();
         // From here on, paint stops drawing this canvas's loading screen and draws stages
         // instead.
         showingSplash = false;

         
      } catch(Exception e4) {
         e4.printStackTrace();
         // Any failure while loading replaces the display with the fatal-error form, with the
         // message prefixed "11=".
         showFatalError("11="+e4.toString());
      }
   }

   public void startThread() {
      (new Thread(this)).start();
   }
   
   /**
    * Creating the instance runs all loading synchronously on the caller's thread.
    */
   public static void launch(MIDlet app) {
      instance = new MainCanvas(app);
   }
   
   public static void startGame() {
      instance.startThread();
   }

   public static void showGame(Display display) {
      display.setCurrent(instance);
   }
      
   public static int randomBelow(int max) {
      // For a positive max, returns a value in [0, max); a max of 0 returns 0 instead of dividing
      // by zero.
      return max != 0 ? randomRange(0, max) : 0;
   }
   
   public static int randomRange(int min, int max) {
      // Folds a non-negative random int into [min, max). With min 3, max 7 and a random abs of 10:
      // 10 % 4 = 2, giving 5.
      return min+(Math.abs(random.nextInt())) % (max-min);
   }
   
   public static int randomInt() {
      return random.nextInt();
   }
   
   /**
    * Deleting the store first discards old contents; a failed delete, such as when no store exists
    * yet, is printed and ignored. Either branch leaves the bytes in record 1, which is the record
    * loadRecord reads.
    */
   public void saveRecord(String name, byte[] bytes) throws Exception {
      try {RecordStore.deleteRecordStore(name);}catch(Exception _e){_e.printStackTrace();}
      RecordStore store = RecordStore.openRecordStore(name, true);
      if(store.getNumRecords()==0) {
    	  store.addRecord(bytes, 0, bytes.length);
      } else {
    	  store.setRecord(1, bytes, 0, bytes.length);
      }
      store.closeRecordStore();
   }
   
   public byte[] loadRecord(String name) throws Exception {
      // Opening with createIfNecessary false makes a missing store throw to the caller rather than
      // create an empty one.
      RecordStore store = RecordStore.openRecordStore(name, false);
      if(store==null){
    	  return null;
      }
      byte[] ret = store.getRecord(1);
      store.closeRecordStore();
      return ret;
   }

   public static int textWidth(byte index, String text) {
      // Sprite glyphs overlap by one pixel, matching drawText's width-1 advance. With glyph width
      // 8, "123" measures 24-2=22 pixels.
      return charSets[index].getWidth()*text.length()-(text.length()-1);
   }
      
   public static int charSetHeight(byte index) {
      return charSets[index].getHeight();
   }
   
   public void suspend() {
      suspended = true;
   }
   
   public void resume() {
      suspended = false;
   }
   
   public void showNotify() {
      // Flags a redraw so the run loop repaints once, even while paused. Keys are cleared so a
      // press from before the canvas was hidden cannot stay stuck.
      needsRedraw = true;
      inForm = false;
      this.clearKeys();
      if(currentStage!=null){currentStage.onShow();}
   }
   
   public void hideNotify() {
      if(suspended) {return;}
      this.clearKeys();
      if(currentStage!=null) {
    	   // Leaving the canvas for something other than one of our own forms puts the game into
    	   // the paused state and stops sound; sound 0, when it was the last one played, is
    	   // queued to replay with its loop count.
    	   if(!inForm && !paused && Screen.texts!=null) {
    		   paused = true;
    		   if(lastSound != -1 && lastSound == 0){
    			   pendingSoundIndex = lastSound;
    			   pendingSoundLoop = lastLoop;
    		   }
    		   stopSound();  
         
    	   }
         
         // Stages are told they lost focus with true when something other than one of our own
         // forms covered the canvas.
         currentStage.onFocus(!inForm);
         inForm = false;
      }
   }
   
   public void showForm(Displayable display1) {
      if(display1==null){return;}
      Displayable displayable = display.getCurrent();
      // Nothing happens when the form is already current, so showing it twice does not set inForm.
      if(displayable!=display1) {
         // inForm marks that the canvas itself is being hidden for this form, so hideNotify skips
         // the pause.
         if(displayable==this) {inForm = true;}
         display.setCurrent(display1);
      }
   }
   
   /**
    * Emulates Graphics anchors for sprite text by shifting the top-left corner. With HCENTER at
    * x=120 and a text width of 22, drawing starts at 109.
    */
   public static void drawAligned(Graphics g, String val, int x, int y, int fontIdx, int anchor) {
      if((anchor&Graphics.RIGHT)!=0) {
         x -= textWidth((byte)fontIdx, val);
      } else if((anchor&Graphics.HCENTER)!=0) {
         x -= textWidth((byte)fontIdx, val)/2;
      }
      if((anchor&Graphics.BOTTOM)!=0) {
         y -= charSetHeight((byte)fontIdx);
      } else if((anchor&Graphics.VCENTER)!=0) {
         y -= charSetHeight((byte)fontIdx)/2;
      }
      drawText(g, val, x, y, fontIdx);
   }
   
   /**
    * charSets must have been filled by loadCharSets before this runs; the sprite for the given set
    * is moved through frames and painted at each position.
    */
   public static void drawText(Graphics g, String text, int x, int y, int charSet) {
      int count = text.length();
      for(int i = 0; i < count; ++i) {
         char ch = text.charAt(i);
         if(ch>=minCharCodes[charSet] && ch<=maxCharCodes[charSet]) {
            byte index = charCodeMap[charSet][ch-minCharCodes[charSet]];
            if(index!=-1) {
               charSets[charSet].setFrameIndex(index);
               charSets[charSet].paintAt(g, x, y);
               x += charSets[charSet].getWidth()-1;
            } else {
               // characters without a glyph fall back to the system font
               String s = new String(new byte[] {(byte) ch});
               // Anchored at its top left, the fallback text lines up with the sprite glyphs' top
               // edge.
               g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
               // The fallback advance uses the current system font's width, so a mixed string can
               // measure differently from textWidth.
               x += g.getFont().stringWidth(s);
            }
         }
      }
   }
   
   public static void drawTextAtBaseline(Graphics g, String val, int x, int y, int anchor) {
      // VCENTER is not allowed for text, so emulate it with TOP shifted by half the baseline
      if((anchor&Graphics.VCENTER)!=0) {
         // With a baseline of 12, the text moves up 6 pixels and is then drawn top-anchored.
         y -= g.getFont().getBaselinePosition()>>1;
         anchor = (anchor&~Graphics.VCENTER)|Graphics.TOP;
      }
      g.drawString(val, x, y, anchor);
   }
   
   public void setStage(Screen screen) {
      System.out.println("setCurrentGameStage="+screen);
      // Clearing keys first stops presses aimed at the old screen from reaching the new one; the
      // old screen loses focus before the new one is shown.
      clearKeys();
      if(currentStage!=null) {currentStage.onFocus(false);}
      screen.onShow();
      currentStage = screen;
   }
   
   public void requestRepaint() {
      // serviceRepaints blocks until paint has run, so each loop tick finishes drawing before it
      // sleeps.
      needsDraw = true;
      this.repaint();
      this.serviceRepaints();
   }
      
   public boolean needsDraw = false;
   public void paint(Graphics g) {
	   if(showingSplash) {
		      this.drawLoadingScreen(g, progressWidth);
		      return;
		   } 
      // Repaints the system asks for on its own arrive with needsDraw false and draw nothing; only
      // requestRepaint frames are painted.
      if(!needsDraw) {return;}
      needsDraw = false;
      
      if(paused) {
         try {         
        	// When paused, the pause screen is drawn instead of the stage and fills the real
        	// canvas size.
        	Screen.paintPauseScreen(g, getWidth(), getHeight());
         } catch(Exception e) {
            e.printStackTrace();
         }
      } else {
         if(currentStage!=null) {
            // The clip is reset to the logical screen before every stage paint, so a clip left by
            // the previous frame does not carry over.
            g.setClip(0, 0, screenWidth, screenHeight);
            try {currentStage.paint(g);}catch(Exception ee) {ee.printStackTrace();}
         }
      }
   }
   
   //********************loading 加载界面**********************************
   public boolean showingSplash = true;
   public int loadProgress = 100;
   /**
    * Fill width in pixels for the loading bar; 100 at start.
    */
   public int progressWidth = loadProgress;
   public static boolean paused = false;
   public int canvasWidth = 240;
   public int canvasHeight = 320;
   public int splashLimit = 218;
   public Font splashFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public boolean debugMode;
   /**
    * Breadcrumb written by run at each step, so a crash in the loop reports in its error text how
    * far the tick got.
    */
   public static String lastStep = "no";
   
   public void drawLoadingScreen(Graphics g, int width) {
	      int centerX, centerY;
	      g.setColor(0xffffff);
	      g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
	      centerX = this.canvasWidth>>1;
	      centerY = this.canvasHeight>>1;
	      g.setColor(0xff0000);
	      g.setFont(splashFont);
	      //*********************************************************************
	      g.drawString("\u6b63\u5728\u52a0\u8f7d\u7a0b\u5e8f...", centerX, centerY-10-2, Graphics.HCENTER|Graphics.BOTTOM);  //Loading program  
	      //*********************************************************************
	      g.setColor(0x000000);
	      // The bar frame is inset 10 pixels on each side, 220 wide on a 240 canvas. The red fill
	      // starts one pixel inside it, so a full bar is 218 pixels wide.
	      g.fillRect(10, centerY-10, canvasWidth-20, 20);
	      g.setColor(0xff0000);
	      g.fillRect(11, centerY-10+1, width, 18);
	   }
   //**************************************************************************
   
   public int getGameAction(int code) { 
      // Maps a raw key code to a single-bit mask: 1 up, 2 down, 4 left, 8 right, 16 fire, and
      // higher bits for the remaining number keys and soft keys. Number keys are checked first, so
      // they win over the platform's own game-action mapping.
      try {
         if(phoneModel==1) {
            switch (code) {
   	            case Canvas.KEY_NUM0: return 32;  
   	            case Canvas.KEY_NUM1: return 1;
   	            case Canvas.KEY_NUM2: return 4;
   	            case Canvas.KEY_NUM3: return 2;
   	            case Canvas.KEY_POUND: return 16;
   	            case Canvas.KEY_NUM7: return 512;
   	            case Canvas.KEY_NUM9: return 64;
   	            case Canvas.KEY_STAR: return 8;
   	            case Canvas.KEY_NUM6: return 256;
   	            case Canvas.KEY_NUM8: return 128;
   	            case -6: return 1024;
   	            case -7: return 2048; 
   	         } 
         } else {
            switch (code) {
	            case Canvas.KEY_NUM0: return 32;  
	            case Canvas.KEY_NUM1: return 64;
	            case Canvas.KEY_NUM2: return 1;
	            case Canvas.KEY_NUM3: return 128;
	            case Canvas.KEY_NUM5: return 16;
	            case Canvas.KEY_NUM7: return 256;
	            case Canvas.KEY_NUM9: return 512;
	            case Canvas.KEY_NUM6: return 8;
	            case Canvas.KEY_NUM4: return 4;
	            case Canvas.KEY_NUM8: return 2;
	            case -6: return 1024;
	            // In the default layout, -11 also counts as the right soft key.
	            case -7: case -11: return 2048; 
	         } 
         }
         // Keys not in the tables fall back to the platform game action; anything still unmapped
         // yields 4096.
         switch (super.getGameAction(code)) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 16;
         }
         return 4096;
      }
      catch (Exception e) { 
         e.printStackTrace();
         return 4096;
      }
      
   }
   
   /**
    * Inverse of the number-key tables in getGameAction; it returns the platform's name for the key
    * that produces the mask under the current phoneModel.
    */
   public String getKeyLabel(int ga) {
      int key = 0;
      if(phoneModel==1) {
   	     switch (ga) {
   		    case 1: key = Canvas.KEY_NUM1; break;
   		    case 2: key = Canvas.KEY_NUM3; break;
   		    case 4: key = Canvas.KEY_NUM2; break;
   		    case 8: key = Canvas.KEY_STAR; break;
   		    case 16: key = Canvas.KEY_POUND; break;
   		    case 32: key = Canvas.KEY_NUM0; break;
   		    case 64: key = Canvas.KEY_NUM9; break;
   		    case 128: key = Canvas.KEY_NUM8; break;
   		    case 256: key = Canvas.KEY_NUM6; break;
   		    case 512: key = Canvas.KEY_NUM7; break;
   	     } 
      } else {
	      switch (ga) {
	          case 1: key = Canvas.KEY_NUM2; break;
	          case 2: key = Canvas.KEY_NUM8; break;
	          case 4: key = Canvas.KEY_NUM4; break;
	          case 8: key = Canvas.KEY_NUM6; break;
	          case 16: key = Canvas.KEY_NUM5; break;
	          case 32: key = Canvas.KEY_NUM0; break;
	          case 64: key = Canvas.KEY_NUM1; break;
	          case 128: key = Canvas.KEY_NUM3; break;
	          case 256: key = Canvas.KEY_NUM7; break;
	          case 512: key = Canvas.KEY_NUM9; break;
	      }
      }
      return super.getKeyName(key);
   }
   
   public void keyPressed(int code) { 
	   if(code==Canvas.KEY_STAR) { 
		   // The star key always toggles debugMode. When paused, it also resumes and is consumed
		   // without reaching the stage.
		   debugMode = !debugMode;
		   // While paused, the star key resumes and any queued sound starts after 70 frames,
		   // about 4.5 s at 65 ms per frame.
		   if(paused) {
			   pendingSoundDelay = 70;
			   paused = false;
			   return;
		   }
	   }
	   if(code==-7 || code==-11) { 
	   	// -11 is folded into -7, so stages see one right-soft-key code.
	   	code = -7;
	   }
	  
	   int i = this.getGameAction(code); 
      this.pressKey(i);
      // The stage receives both the raw code and the decoded mask.
      if(currentStage!=null) {currentStage.onKeyPressed(code, i);}
   }
   
   public boolean hasKeysHeld() {
      return keyState!=0; 
   }
   
   public void clearKeys() {
      // Clears held, pending and last-key state together.
      keyState = lastKey = pendingKeys = 0;
   }
   
   /**
    * Reports a press once. After pressKey(16), consumeKey(16) returns true, then false, even while
    * keyState still holds 16.
    */
   public boolean consumeKey(int mask) {
      boolean flag = (pendingKeys&mask)!=0;
      pendingKeys &= ~mask;
      return flag;
   }
   
   public boolean isKeyHeld(int mask) {
      return (keyState&mask)!=0;
   }   
   
   public void keyReleased(int code) {
      int i = this.getGameAction(code);  
      this.releaseKey(i);
   }
   
   public void pressKey(int mask) {
      lastKey = mask;
      lastKeyTime = System.currentTimeMillis();
      keyState |= mask;
      pendingKeys |= mask;
   }
   
   public void releaseKey(int mask) {
      // Only the held bit is cleared, so a key pressed and released between ticks is still seen by
      // consumeKey.
      if(mask==lastKey) {lastKey = 0;}
      keyState &= ~mask;
   }
   
   public void showFatalError(String message) {
      // Stopping the loop means the run loop ends after its current tick.
      running = false;
      Form form = new Form("Fatal error!!!!");
      form.append(message);
      form.addCommand(new Command("Exit", Command.EXIT, 1));
      form.setCommandListener(this);
      display.setCurrent(form);
   }
   
   public void stopRunning() {
      running = false;
   }
   
   public static void loadCharSets() throws Exception {
      charSets[0] = new Sprite("schars");
      charSets[1] = new Sprite("lchars");
   }
   
   /**
    * Each tick updates and repaints only while the canvas is shown and not paused. Leaving the
    * loop normally ends the midlet.
    */
   public void run() {
      try {
    	 running = true;
    	 while(running) {
    		 long timeToSleep, t;
    		 t = System.currentTimeMillis();
    		 if(isShown()) {
    			 if(!paused) {
    				 lastStep = "1";
                     // A sound queued during the pause counts down pendingSoundDelay ticks before
                     // it plays.
                     if(pendingSoundIndex >= 0) {
	                   --pendingSoundDelay;
	                   if(pendingSoundDelay <= 0) {
	                      playSound(pendingSoundIndex, pendingSoundLoop);
	                      pendingSoundIndex = -1;
	                   }
	                }
    				 lastStep = "2";
    				 currentStage.onUpdate();
    				 lastStep = "3";
    				 requestRepaint();
    			 } else if(needsRedraw) {
    				 needsRedraw = false;
    				 needsDraw = true;
    				 requestRepaint();
    			 }
    		 }
    		 
    		 lastStep = "4";
    		 // Each frame is budgeted 65 ms. If update and paint took 50 ms it sleeps 15; if they
    		 // took 70 it still sleeps 5 so other threads get time.
    		 timeToSleep = 65-(int) (System.currentTimeMillis()-t);
    		 if(timeToSleep < 5) {timeToSleep = 5;}
    		 lastStep = "5";
    		 if(timeToSleep > 0) {
    			 try {
    				 Thread.sleep(timeToSleep);
    			 } catch(Exception e) {
    				 e.printStackTrace();
    			 }
    		 }
    	 }
    	 
    	 lastStep = "6";
    	 if(GameMidlet.instance != null){
    		 GameMidlet.instance.notifyDestroyed();
    		 GameMidlet.instance.destroyApp(true);
    	 } 
    	 
      } catch(Exception e) {
         e.printStackTrace();
         // Loop crashes report "22=", the last step reached and the exception message.
         showFatalError("22="+lastStep+"="+e.getMessage());
      }
      // Runs after both a normal exit and a crash.
      stopSound(); 
   }
   
   public static void setVolume(int volume){
	   
   }
   /**
    * One tone Player serves every sound. lastSound is the index whose sequence is loaded in
    * toneControl; activeSound returns to -1 once the player is deallocated.
    */
   public static Player player;
   public static ToneControl toneControl;//控制播放
   public static int lastSound = -1;//当前播放的音效类型
   public static int lastLoop;//音效循环次数
   public static int activeSound = -1;
   public static byte[][] soundData = new byte[8][];
   public static void loadSounds() {
      try {
    	  // If creating the player fails, the exception is printed and player stays null;
    	  // playSound then returns early.
    	  player = Manager.createPlayer("device://tone");
          player.realize();
    	  toneControl = (ToneControl)player.getControl("ToneControl");
    	  
    	  for(int i = 0; i < 8; i++){
    		  // Sequences come from resources named "0.ott" to "7.ott", indexed like playSound's
    		  // index.
    		  soundData[i] = Screen.loadResource(i+".ott");
    	  }
      } catch(Exception e) {
         e.printStackTrace();
      }
   }
   
   public static void setSoundMode(int mode){}
   
   public static void stopSound() {
      try {
    	  player.stop();
      } catch(Exception e) {e.printStackTrace();}
   }
   
   public static int pendingSoundIndex = -1;
   public static int pendingSoundLoop;
   public int pendingSoundDelay;

   public static void playSound(int index, int loop)
   {	   
	   System.out.println("index=="+index);
	   System.out.println("activeSound=="+activeSound);
	   System.out.println("loop=="+loop);
	   try
	   {
		  // Negative indexes and indexes 2 and 4 are ignored, as is every request when setting 0
		  // is off.
		  if(index < 0 || player==null || index == 2 || index == 4) {return;}
			System.out.println("1111111111111");
		  if(MainGame.isSettingOn(0)){
			  System.out.println("22222222222222");
			  // Switching to a different sound while one is active stops and deallocates the
			  // player before the new sequence is set. Otherwise it is only stopped, so the same
			  // sequence restarts.
			  if(activeSound != -1 && lastSound != index){
				  player.stop();
				  player.deallocate();	  
				  activeSound = -1;
			  }else if(player != null){
				     player.stop();
				  }
				     System.out.println("3333333333");
				     // While paused the request is queued rather than played; run plays it after
				     // the pause ends.
				     if(paused) {
					      pendingSoundIndex = index;
					      pendingSoundLoop = loop;
					 }else{
						 
						 // Sound 3 always plays once, whatever loop was requested.
						 if(index == 3){
						     loop = 1;
							 
						 }
						 System.out.println("4444444");
					    // The sequence is reloaded only when the index changes, so repeating a
					    // sound reuses the loaded sequence.
					    if(lastSound != index){
							 System.out.println("5555555___index = "+index);
						     toneControl.setSequence(soundData[index]);
					     }
						 System.out.println("666666666666");
					     player.setLoopCount(loop);
					     player.start();
					     lastLoop = loop;
					     lastSound = index;
					     activeSound = index;
					     // Starting a sound cancels any queued one.
					     pendingSoundIndex = -1;
					 }
					 
				 }

		}catch(Exception e)
		{
			e.printStackTrace();	  
		}
   }

   /**
    * Player errors while stopping are swallowed silently.
    */
   public static void stopSoundIfActive(int index) {
      try {
         // Stops any active sound whenever index is non-negative; the index need not match
         // activeSound. Deallocating lets the next sound set its sequence.
         if(index >= 0 && activeSound != -1) {
            player.stop();
            player.deallocate();
            activeSound = -1;
         }
      } catch(Exception e) {} 
   }

   public static void setMusicVolume(int inVol) {
   }
   
   public void commandAction(Command command, Displayable displayable) {
      // Any command ends the midlet; the only one added here is Exit on the fatal-error form.
      GameMidlet.instance.notifyDestroyed();
   }

}
