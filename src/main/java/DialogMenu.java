import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen menu that runs in one of five modes: 0 horizontal carousel, 1 vertical list, 2
 * read-only text box, 3 chat dialog with speaker portraits, 4 table. The setup methods pick the
 * mode, and onUpdate and paint branch on it.
 */
public class DialogMenu extends Screen {
	/**
	 * Screens taller than 320 pixels get 10-pixel spacing, others 6. Both values are fixed when
	 * the class is loaded, so screenHeight must already be known by then.
	 */
	public static final int margin = (MainCanvas.screenHeight > 320) ? 10 : 6, padding = (MainCanvas.screenHeight > 320) ? 10 : 6;
	public static int titleY;
	// state
	/** [0] select soft key, [1] back soft key */
	public boolean[] softKeyEnabled = {false, false};
	/**
	 * state 0, 2 and 3 make onUpdate skip all key handling. Only the forwarding to nextScreen or
	 * the background animation still runs.
	 */
	public byte mode, state = 1;
	public static ImageSprite logo, introPlanet, introBackground;
	public static Sprite ui2Sprite, uiSprite;
	public static Sprite arrowSprite, tooltipsSprite, tooltipsPanelSprite, panelBorderSprite;
	public Screen nextScreen;
	/** if next screen is defined, indicates whether updates are passed on to it */
	public boolean passThrough = true;
	public Screen listener, returnScreen;
	public Displayable returnDisplay;
	public boolean dirty, boxDirty, textDirty;
	// (mode 0) horizontal menu
	public int selected; // index of selected item
	public String items[]; // text items
	public ImageSprite itemIcons[], itemOverlays[]; // this is the fastest way to show simple icons instead of text
	public int itemCount, visibleItems, ui2Left, ui2TargetX, upFlash, downFlash, originX, originY, width, height;
	public int itemHeight;
	/** horizontal menu reacts to left/right keys */
	public boolean scrollEnabled = true;
	// (mode 1) vertical menu
	public int visibleRows, firstVisible, listPad, blinkCounter;
	public String messages[];
	public boolean blink = true;
	public boolean checkItems[];
	// (mode 4) table
	public String title;
	public ImageSprite actionIcon, rowIcons[], rightIcon;
	public int itemOffset;
	public int markedRow;
	public String rightLabels[];
	public boolean showRightIcon;
	// (mode 2) read-only text, (mode 3) chat
	public int originTextTop, transY, transOffset;
	public boolean cursorOn;
	public ImageSprite portraits[];
	public byte pageSpeakers[];
	public String dialogText[];
	public int dialogPage, speaker, dialogWidth, textState, typeTimer, typedChars, typedLine;
	
	/**
	 * Resets the carousel slide and restarts the background grid growing from zero. Called each
	 * time the screen becomes visible.
	 */
	public void onShow() { ui2TargetX = 0; state = 1; transY = 0; gridScale = 0; dirty = true; }
	public void onFocus(boolean focused) {}
	
	/**
	 * Loads only once, keyed on arrowSprite. Later calls with another size do not rebuild the
	 * sphere or recompute titleY.
	 */
	public static void loadResources(int w, int h) throws Exception {
		if (arrowSprite == null) {
			tooltipsSprite = new Sprite("tooltips");
			tooltipsPanelSprite = new Sprite("tooltips_panel");
			panelBorderSprite = new Sprite("panel_border");
			arrowSprite = new Sprite("arrows");
			logo = new ImageSprite("logo");
			ui2Sprite = new Sprite("ui2");
			uiSprite = new Sprite("ui");
			initSphere(w, h);
			// Scales the menu row position with the height, e.g. h = 480 gives titleY = 268 * 480
			// / 320 = 402.
			titleY = 268 * h / 320;
		}
	}
	
	/**
	 * Keyed on logo, so after loadResources has run this loads nothing and the intro images stay
	 * null.
	 */
	public static void loadIntroResources() throws Exception {
		if (logo == null) {
			logo = new ImageSprite("logo");
			ui2Sprite = new Sprite("ui2");
			uiSprite = new Sprite("ui");
			introBackground = new ImageSprite("intro_bg");
			introPlanet = new ImageSprite("intro_planet");
		}
	}
	
	public static void releaseResources() {
		// Clears only the shared images that both loaders create, plus the intro images. The
		// sprites created only in loadResources stay in memory.
		logo = null; ui2Sprite = null; uiSprite = null; introBackground=introPlanet=null;
	}

	public void setChecked(int index, boolean on) {
		checkItems[index] = on;
	}

	/**
	 * checked must have at least itemCount entries, so itemCount has to be set first by setItems,
	 * setMessageAndItems or showTable.
	 */
	public void setCheckItems(boolean checked[]) {
		checkItems = new boolean[itemCount];
		for (int i = 0 ; i < itemCount ; i++)
			setChecked(i, checked[i]);
	}

	public void setButtonEnabled(byte b, boolean on) { 
		softKeyEnabled[b] = on;
	}

	public void setNextScreen(Screen next) { nextScreen = next; }
	/**
	 * A non-null return screen also turns on the back soft key, which then returns to that screen
	 * and form.
	 */
	public void setReturnScreen(Screen returnTo, Displayable returnForm) {
		returnScreen = returnTo;
		returnDisplay = returnForm;
		softKeyEnabled[1] = returnTo!=null;
	}	
	
	/**
	 * Converts an anchored point into the top-left origin using the current width and height.
	 * Those must be set first. Without a horizontal flag, x is taken as the left edge; without a
	 * vertical flag, y is taken as the top edge.
	 */
	public void setPosition(int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0)
			x -= width;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= width/2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height/2;
		originX = x;
		originY = y;
	}
	
	public static String selectedName="";
	/**
	 * Parse a dialog script and show its first page.
	 * @param text parts, each preceded by "\d" and the speaker digit
	 * @param width width in pixels
	 * @param listener called when dialog is closed
	 */
	public void showDialog(String text, int width, Screen listener) throws Exception {
		this.listener = listener;
		this.dialogWidth = width;
		// Holds at most 10 parts. Each marker is "\d" and is followed by exactly one digit, which
		// selects a portrait from portraits[0..4]. Text before the first marker is dropped. Example:
		// "\d1Hi\d0Yo" gives speakers {1, 0} and texts {"Hi", "Yo"}.
		String s[] = new String[10];
		byte speaker[] = new byte[10];
		int p1, p2=0, i=0;
		while ((p1 = text.indexOf("\\d", p2)) != -1) {
			// A part ends where the next marker begins, so part i-1 is cut only once marker i has
			// been found.
			if (i > 0)
				s[i-1] = text.substring(p2, p1);
			speaker[i] = (byte)Integer.parseInt(""+text.charAt(p1+2));
			i++;
			p2 = p1+3;
		}
		// The last part runs to the end of the string. With no marker at all, i stays 0 and
		// showPage(0) gets empty arrays.
		if (i > 0) 
			s[i-1] = text.substring(p2);
		pageSpeakers = new byte[i];
		dialogText = new String[i];
		System.arraycopy(s, 0, dialogText, 0, i);
		System.arraycopy(speaker, 0, pageSpeakers, 0, i);
		portraits = new ImageSprite[5];
		for (int n=0 ; n<i ; n++) {
			int x = speaker[n];
			// Each portrait is loaded once, even when the same speaker has several pages.
			if (portraits[x] == null) portraits[x] = new ImageSprite("dialog"+x);
		}
		showPage(0);
	}
	
	private void showPage(int page) {
		dialogPage = page;
		speaker = pageSpeakers[dialogPage];
		// The box is 4/5 of the portrait height. The text area gives up the portrait width and the
		// soft key hint height.
		int dialogH = portraits[speaker].getHeight() * 4/5;
		layoutMessage(null, dialogText[dialogPage], dialogWidth-portraits[speaker].getWidth(), dialogH-(tooltipsSprite.getHeight() - padding), listener);
		width = dialogWidth;
		height = dialogH;
		// Chat pages take all updates themselves. Both soft keys are hidden, and advancing uses
		// the select soft key inside mode 3.
		passThrough = false;
		softKeyEnabled[0] = false;
		softKeyEnabled[1] = false;
		textState = 1;
		typeTimer = 0;
		typedChars = 0;
		typedLine = 0;
		firstVisible = 0;
		mode = 3;
	}
	
	/**
	 * Show a message box sized for the given number of lines, or for most of the screen.
	 * @param banner passed on to the layout
	 * @param message main text
	 * @param h number of lines or 0 for full screen
	 * @param listener called when OK button is pressed
	 */
	public void showMessage(String banner, String message, int h, Screen listener) {
		int logoSpace, width;
		logoSpace = 0;
		if (logo != null) logoSpace = logo.getHeight()/4+logo.getHeight();
		width = screenWidth-margin*2;
		// Line count to pixels, e.g. h = 3 with 16-pixel lines and margin 6 gives 12 + 48 = 60.
		if (h > 0)
			h = margin*2 + h*MainCanvas.smallLineHeight;
		else {
			// Full-screen box leaves room for the logo and padding, but is capped at 4/5 of the
			// screen height.
			h = screenHeight-logoSpace-padding*2;
			if (h > screenHeight*4/5)
				h = screenHeight*4/5;
		}
		layoutMessage(banner, message, width, h, listener);
		// Centered in the space below the logo, so the box moves down by half of logoSpace.
		setPosition(margin, (screenHeight+logoSpace)/2, Graphics.VCENTER|Graphics.LEFT);
	}
	
	/**
	 * Layout dialog menu without actually showing it.
	 * @param banner not used
	 */
	public void layoutMessage(String banner, String message, int width, int height, Screen listener) {
		this.listener = listener;
		this.width = width;
		this.height = height;
		itemHeight = MainCanvas.smallLineHeight;
		int w = width - margin - margin;
		int h = height - margin-margin;
		items = wrapText(message, w, MainCanvas.smallFont);
		// Rows that fit inside the margins. This is never more than the wrapped line count, so
		// short texts get a smaller box of rows.
		visibleRows = h/itemHeight;
		if (visibleRows > items.length)
			visibleRows = items.length;
		int remaining = itemHeight - MainCanvas.smallBaseline;
		// Vertical offset that centers the visible rows in the box. The space below the baseline
		// is added back in.
		originTextTop = (height - visibleRows*itemHeight + remaining)/2; // top offset
		// The highlight band in transY restarts 1/8 of the height above the box.
		transOffset = this.height/8;
		mode = 2;
	}

	/**
	 * Show menu with vertical layout.
	 * A banner, or the game logo, is shown at the top portion of the screen.
	 * @param banner displayed above the items, or null for the logo
	 * @param items    text items
	 * @param listener
	 */
	public void setMessageAndItems(String banner, String items[], Screen listener) {
		this.listener = listener;
		int titleHeight;
		titleHeight = padding*2;
		if (banner != null) {
			messages = wrapText(banner, screenWidth, MainCanvas.boldLargeFont);
			titleHeight += messages.length*MainCanvas.boldLargeLineHeight;
		} else {
			if (logo != null) 
				titleHeight += logo.getHeight();
		}
		this.items = items;
		itemCount = items.length;
		itemHeight = MainCanvas.smallLineHeight + 4;
		// Space left for rows after the soft key hint, the two scroll arrows and the title.
		int h = screenHeight - tooltipsSprite.getHeight() - arrowSprite.getHeight()*2 - titleHeight;
		visibleRows = h / itemHeight; // number of visible menu items
		if (visibleRows > itemCount)
			visibleRows = itemCount;
		// Centers the rows in the leftover space, below the up arrow and the title.
		listPad = arrowSprite.getHeight() + (h - visibleRows*itemHeight)/2; // only items[] vertical padding
		listPad += titleHeight;
		softKeyEnabled[0] = true;
		mode = 1;
	}
	
	/**
	 * Set overlay icons for each menu item.
	 */
	public void setItemOverlays(ImageSprite arrows[]) {
		itemOverlays = arrows;
	}
		
	/**
	 * Show horizontal menu with text items or an array of icons.
	 * @param name      not used
	 * @param items     text items (can be null)
	 * @param icons     image items (can be null)
	 * @param listener
	 */
	public void setItems(String name, String items[], ImageSprite icons[], Screen listener) {
		this.listener = listener;
		this.items = items;
		itemIcons = icons;
		if (items != null)
			itemCount = items.length;
		else
			itemCount = icons.length;
		// Neighbouring carousel cells overlap by 11 pixels, so each one advances by its width
		// minus 11.
		int ui2Width = ui2Sprite.getWidth() - 11;
		// Example: screen 240 and ui2 width 61 give a step of 50. 229 / 50 = 4, which is made odd
		// as 3. ui2Left = (229 - 150) / 2 = 39, which is non-zero, so visibleItems becomes 5.
		// Finally ui2Left = 39 - 50 = -11.
		visibleItems = (screenWidth - 11) / ui2Width; // number of visible ui2 items
		if ((visibleItems % 2) == 0) // make sure this is odd, we want selection box to have same size as other list items 
			visibleItems--;
		ui2Left = (screenWidth - 11 - visibleItems*ui2Width)/2; // only items[] have horizontal padding
		if (ui2Left != 0) // if extra offset, enable side ui2 items off-screen
			visibleItems += 2;
		// Starts one step to the left, so a partly visible cell can fill the left edge.
		ui2Left -= ui2Width;
		softKeyEnabled[0] = softKeyEnabled[1] = true;
		mode = 0;
	}	
	
	/**
	 * Show table with columns: marker text, icon, text, right icon, right text.
	 * @param message header text
	 * @param title
	 * @param items
	 * @param rightLabels
	 * @param actionIcon icon shown next to the title, sliding in from the right
	 * @param rowIcons
	 * @param rightIcon
	 * @param showRight show right icon on first row
	 * @param markedRow row that gets the marker text
	 * @param listener
	 */
	public void showTable(String message, String title, String items[], String rightLabels[], ImageSprite actionIcon, ImageSprite rowIcons[], ImageSprite rightIcon, boolean showRight, int markedRow, Screen listener) {
		this.listener = listener;
		this.messages = new String[1];
		messages[0] = message;
		this.title = title;
		this.actionIcon = actionIcon;
		this.rowIcons = rowIcons;
		this.rightIcon = rightIcon;
		this.showRightIcon = showRight;
		this.markedRow = markedRow;
		this.rightLabels = rightLabels;
		this.items = items;
		// The right icon on row 0 is shown only when debugging is enabled.
		if (!MainGame.debugEnabled) showRightIcon = false;
		itemCount = items.length;
		int headerHeight = (MainCanvas.smallLineHeight+padding)*2;
		itemHeight = MainCanvas.smallLineHeight;
		if (rowIcons != null)
			itemHeight = Math.max(rowIcons[0].getHeight(), itemHeight);
		// Rows must end above titleY, below the two header lines and the ui sprite. Too little
		// room still leaves one row.
		int h = screenHeight - uiSprite.getHeight() - headerHeight - (screenHeight-titleY); // height available for menu items
		visibleRows = h / itemHeight; // number of visible menu items
		if (visibleRows > itemCount)
			visibleRows = itemCount;
		else if (visibleRows <= 0) visibleRows = 1;
		listPad = (h - visibleRows*itemHeight)/2 + headerHeight; // only items[] vertical padding
		if (actionIcon != null)
			itemOffset = actionIcon.getWidth()*2;
		softKeyEnabled[0] = softKeyEnabled[1] = false;
		mode = 4;
	}
	
	public void onUpdate() throws Exception {
		if (state != 0 && state != 3 && state != 2) {
			if (mode == 0) {
				if (upFlash != 0) upFlash=0;
				if (downFlash != 0) downFlash=0;
				if (ui2TargetX != 0) {
					// Eases the slide toward zero by half the remaining distance, with at least
					// one pixel per step. Example: 50, 25, 13, 7, 4, 2, 1, 0.
					int i = -ui2TargetX/2;
					if (i == 0) i = -ui2TargetX / Math.abs(ui2TargetX);
					ui2TargetX += i;
				}
				if (canvas.consumeKey(4)) { // left
					if (scrollEnabled) {
						// Left and right wrap around the ends. Each move pushes the carousel one
						// cell so it can slide back to rest.
						if (this.selected > 0)
							selected--;
						else
							selected = itemCount-1;
						ui2TargetX -= ui2Sprite.getWidth() - 11;
						upFlash=1;
						if (listener != null) {
							if (this.items != null)
								listener.handleAction(this, selected, items[selected], (byte)2);
							else
								listener.handleAction(this, selected, null, (byte)2);
							// Clears the keys after notifying the listener, so a key the listener
							// reacts to is not handled again below.
							canvas.clearKeys();
						}
					}
				} else if (canvas.consumeKey(8) && scrollEnabled) { // right
					selected++;
					if (selected >= itemCount)
						selected -= itemCount;
					ui2TargetX += ui2Sprite.getWidth() - 11;
					downFlash=1;
					if (listener != null) {
						if (this.items != null)
							listener.handleAction(this, selected, items[selected], (byte)3);
						else
							listener.handleAction(this, selected, null, (byte)3);
						canvas.clearKeys();
					}
				}
			} else if (mode == 1) { //vertical
				// Pulses the selected row: the counter goes 0 to 10 and back, and drawSelectionBox
				// blends its colour from it.
				if (blink) {
					blinkCounter++;
					if (blinkCounter >= 10)
						blink = false;
				} else {
					blinkCounter--;
					if (blinkCounter <= 0)
						blink = true;
				}
				if (canvas.consumeKey(1)) {
					// scroll up
					if (selected == 0) {
						selected = itemCount-1;
						// auto-scroll up
						firstVisible = itemCount-visibleRows;
						if (firstVisible < 0) firstVisible = 0;
					} else {
						selected--;
						if (selected < firstVisible)
							firstVisible = selected;
					}
					blinkCounter = 0;
					blink = true;
					// Nudges the background grid by one line against the move. updateGrid then
					// eases it back.
					dgridY = -MainCanvas.smallLineHeight;
				} else if (canvas.consumeKey(2)) {
					// scroll down
					selected++;
					if (selected >= itemCount) {
						selected = 0;
						// auto-scroll down
						if (itemCount > visibleRows) firstVisible = 0;
					} else if (selected >= firstVisible+visibleRows) {
						firstVisible = selected-visibleRows+1;
					}
					blinkCounter = 0;
					blink = true;
					dgridY = MainCanvas.smallLineHeight;
				}
			} else if (mode == 4) { //list table
				if (itemOffset > 0) {
					// Halves the slide-in offset but stops at 1, so the icon stays 1 pixel right
					// of its resting place.
					int i = itemOffset / 2;
					if (i == 0) i = 1;
					itemOffset = i;
				}
				if (canvas.consumeKey(1)) {
					// scroll up
					if (this.firstVisible > 0)
						firstVisible--;
				} else if (canvas.consumeKey(2)) {
					// scroll down
					if (firstVisible < this.itemCount-visibleRows)
						firstVisible++;
				}
			} else if (mode == 2 || mode == 3) { // read-only text
				// The cursor blinks by toggling on every update. transY sweeps a band down the box
				// and wraps to -transOffset.
				cursorOn = !cursorOn;
				if (transY >= height)
					transY = -transOffset;
				else
					transY++;
				if (mode == 2) {
					// scroll
					if (canvas.consumeKey(1)) {
						if (this.firstVisible > 0)
							firstVisible--;
					} else if (canvas.consumeKey(2)) {
						// scroll down
						if (firstVisible < this.items.length-visibleRows)
							firstVisible++;
					}
				} else if (mode == 3) {
					// textState 0: page shown, 1: speaker appearing, 2: speaker leaving
					if (textState == 0 || textState == 1) {
						// Last line of the current page. Typing may not go past it.
						int index = Math.min(items.length-1, firstVisible + visibleRows-1);
						int length = items[index].length();
						// The select soft key pressed while still typing completes the page at once
						// and ends the portrait intro after 16 steps.
						if ((this.typedLine < index || this.typedChars < length) && canvas.consumeKey(MainCanvas.leftSoftKey)) {
							// skip the typing animation to the end of the page
							typeTimer = 16;
							this.typedLine = index; // last visible line
							typedChars = items[typedLine].length(); // max index
							canvas.clearKeys();
						}

						String msg = items[typedLine];
						if (typedChars <= msg.length()) {
							// Types two characters per update. When a line is full, typing moves
							// to the next visible line. The last line stays full.
							typedChars += 2;
							if (typedChars > msg.length()) {
								typedChars = msg.length();
								if (typedLine < index) {
									// advance to next line
									++typedLine;
									this.typedChars = 0;
								}
							}
						}
					}
				
					if (textState == 1) {
						typeTimer++;
						if (typeTimer >= 16)
							textState = 0;
					} else if (textState == 2 && ++typeTimer >= 16) {
						// Once the speaker has left (16 steps), leaving the last page notifies the
						// listener, returns to the return screen if one is set, and drops the dialog
						// data. The early return skips the soft key handling and the background
						// update for this frame.
						if (dialogPage >= dialogText.length-1) {
							if (listener != null) 
								listener.handleAction(this, 0, null, (byte)0);
							if (returnScreen != null) {
								canvas.setStage(returnScreen);
								canvas.showForm(returnDisplay);
							}
							dialogText = null;
							portraits = null; pageSpeakers = null;
							return;
						} else {
							// next chat
							showPage(++dialogPage);
						}
					} else if (textState == 0) {
						if (canvas.consumeKey(MainCanvas.leftSoftKey)) {
							// More lines than the view shows become further pages of visibleRows
							// lines. Typing restarts at the first new line.
							if (firstVisible+visibleRows >= items.length) {
								// last page: let the speaker leave
								textState = 2;
								typeTimer = 0;
							} else {
								// go to next page
								firstVisible += visibleRows;
								typedChars = 0;
								typedLine = firstVisible;
							}
							canvas.clearKeys();
						}
					}
				}
			} 
			// Select with fire (16) or the select soft key. With check items, the selected entry
			// is toggled before the listener sees it.
			if (canvas.consumeKey(16) || canvas.consumeKey(MainCanvas.leftSoftKey)) {
				if (softKeyEnabled[0]) {
					if (this.checkItems != null)
						setChecked(selected, !checkItems[selected]);
					canvas.clearKeys();	// consume key
					if (listener != null) {
						if (this.items != null)
							listener.handleAction(this, selected, items[selected], (byte)0);
						else
							listener.handleAction(this, selected, null, (byte)0);
					}
				}
			} else if (canvas.consumeKey(MainCanvas.rightSoftKey)) {
				if (softKeyEnabled[1]) {
					canvas.clearKeys();	// consume key
					if (listener != null) {
						if (this.items != null)
							listener.handleAction(this, selected, items[selected], (byte)1);
						else
							listener.handleAction(this, selected, null, (byte)1);
					}
					if (returnScreen != null) {
						canvas.setStage(returnScreen);
						canvas.showForm(returnDisplay);
					}
				}
			}
		}
		// While passThrough is on, the next screen animates instead of the sphere and grid. It is
		// off in chat mode, set in showPage.
		if (nextScreen != null && passThrough)
			nextScreen.onUpdate();
		else {
			updateRotation();
		}
	}
			
	public void paint (final Graphics g) {
		if (nextScreen != null)
			nextScreen.paint(g);
		else if (mode == 4) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			// rotating sphere, or intro picture
			if (introBackground == null) {
				g.setColor(0x00748a);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawSphere(g);
			} else {
				g.setColor(0x030106);
				g.fillRect(0, 0, screenWidth, screenHeight);
				introBackground.draw(g, 0, 0);
				introPlanet.drawWithAnchor(g, 0, screenHeight, Graphics.BOTTOM|Graphics.LEFT);
			}
			if (messages == null && logo != null)
				logo.drawWithAnchor(g, centerX, logo.getHeight()/4, Graphics.HCENTER | Graphics.TOP);
		}

		g.setFont(MainCanvas.smallFont);
		if (mode == 0) { // horizontal menu
			int iH=ui2Sprite.getHeight();
			// Starts one step left of ui2Left, so two extra cells cover both edges while the
			// carousel slides.
			int y, x = ui2Left + ui2TargetX - (ui2Sprite.getWidth() - 11);
			y = titleY;
			uiSprite.paint(g, 0, 0, centerX - ui2Sprite.getWidth()/2 - 6*3, y+upFlash, Graphics.BOTTOM | Graphics.LEFT);
			uiSprite.paint(g, 0, 1, centerX + ui2Sprite.getWidth()/2 + 6*3, y+iH+downFlash, Graphics.TOP | Graphics.RIGHT);
			int w = ui2Sprite.getWidth()/2;
			int halfHeight = iH/2;
			// First drawn index is one past half the visible count to the left of the selection.
			// It wraps by adding itemCount until it is not negative.
			int i = selected-visibleItems/2-1;
			while (i < 0) i += itemCount;
			for (int n=0 ; n<visibleItems+2 ; n++) {
				if (i == selected) {
					ui2Sprite.paint(g, 0, 0, x, y, 0);
					g.setColor(0x000000);
				} else {
					ui2Sprite.paint(g, 0, 1, x, y, 0);
					g.setColor(0xffffff);
				}
				if (items != null)
					MainCanvas.drawTextAtBaseline(g, items[i], x + w, y + (iH-MainCanvas.smallBaseline)/2, Graphics.TOP | Graphics.HCENTER);
				else if (itemIcons != null)
					itemIcons[i].draw(g, x, y);
				if (itemOverlays != null && itemOverlays[i] != null)
					itemOverlays[i].drawWithAnchor(g, x + w, y + halfHeight, Graphics.VCENTER | Graphics.HCENTER);
				x += ui2Sprite.getWidth() - 11;
				if (++i >= itemCount) i -= itemCount;
			}
		} else if (mode == 1) { // vertical
			if (this.messages != null) {
				g.setFont(MainCanvas.boldLargeFont);
				int y = padding;
				if (MainCanvas.recordsLoaded)
					y = tooltipsPanelSprite.height;
				for (int i = 0 ; i < this.messages.length ; i++) {
					g.setColor(0xffffff);
					MainCanvas.drawTextAtBaseline(g, messages[i], centerX, y + MainCanvas.smallLineHeight /2, Graphics.VCENTER | Graphics.HCENTER);
					y += MainCanvas.boldLargeLineHeight;
				}
			}
			g.setFont(MainCanvas.smallFont);
			int y = listPad;
			for (int i = 0 ; i < visibleRows ; i++) {
				int idx = firstVisible + i, boxY = y, iH=itemHeight;
				if (idx != selected) {
					iH = MainCanvas.smallLineHeight;
					// Rows that are not selected use a plain line height, centered in the taller
					// selected row height.
					boxY += (itemHeight-iH)/2;
				}
				drawSelectionBox(g, boxY, iH, idx == selected);
							
				if (idx == selected)
					g.setColor(0x004754);
				else
					g.setColor(0xffffff);
				String s = items[idx];
				if (this.checkItems != null) {
					if (checkItems[idx])
						s += " "+Screen.getText(46);
					else
						s += " "+Screen.getText(47);
				}
				MainCanvas.drawTextAtBaseline(g, s, centerX, y + itemHeight/2, Graphics.VCENTER | Graphics.HCENTER);
				y += itemHeight;
			}
			// scroll indicators
			arrowSprite.paint(g, 0, 0, centerX, listPad, Graphics.BOTTOM | Graphics.HCENTER);
			arrowSprite.paint(g, 0, 1, centerX, y, Graphics.TOP | Graphics.HCENTER);
		} else if (mode == 4) { // table
			if (this.messages != null) {
				drawSelectionBox(g, -1,  MainCanvas.smallLineHeight, false);
				g.setColor(0xffffff);
				if (MainCanvas.recordsLoaded)
					MainCanvas.drawTextAtBaseline(g, messages[0], MainCanvas.screenWidth/2, (MainCanvas.smallLineHeight-2)/2, Graphics.VCENTER | Graphics.HCENTER);
				else
					MainCanvas.drawTextAtBaseline(g, messages[0], margin, (MainCanvas.smallLineHeight-2)/2, Graphics.VCENTER | Graphics.LEFT);
			}
			if (title != null) {
				int x,y;
				x = centerX;
				g.setColor(0xffffff);
				y = MainCanvas.smallLineHeight + padding + MainCanvas.smallLineHeight/2;
				if (actionIcon != null) {
					x -= actionIcon.getWidth()/2;
					actionIcon.drawWithAnchor(g, screenWidth+itemOffset, y, Graphics.VCENTER | Graphics.RIGHT);
				}
				MainCanvas.drawTextAtBaseline(g, title, x, y, Graphics.VCENTER | Graphics.HCENTER);
			}
			String marker = Screen.getText(51);
			// Row icons start right after the width of the marker text, so the marker fits in
			// front of the row with index markedRow.
			int iconX = MainCanvas.smallFont.stringWidth(marker) + 2;
			int y = listPad;
			for (int i = 0 ; i < visibleRows ; i++) {
				boolean evenRow, hasIcon = rowIcons != null, hasRightSection = true;
				int index = firstVisible + i;
				evenRow = (index % 2) == 0;
				int bgColor;
				int textColor;
				if (evenRow) {
					bgColor = 0x3be3ff;
					textColor = 0x00748a;
				} else {
					bgColor = 0x0098b3;
					textColor = 0xffffff;
				}
				g.setColor(bgColor);
				g.fillRect(0, y, screenWidth, itemHeight);
				int centerY = y + itemHeight/2;

				g.setColor(textColor);
				if (hasIcon) {
					MainCanvas.drawTextAtBaseline(g, items[index], iconX + rowIcons[index].getWidth() + margin, centerY, Graphics.VCENTER | Graphics.LEFT);
					rowIcons[index].drawWithAnchor(g, iconX, centerY, Graphics.VCENTER | Graphics.LEFT);
					if (index == this.markedRow)
						MainCanvas.drawTextAtBaseline(g, marker, 1, centerY, Graphics.VCENTER | Graphics.LEFT);
				}
				if (hasRightSection) {
					int myX = screenWidth-1;
					if (showRightIcon && index == 0)
						rightIcon.drawWithAnchor(g, myX, centerY, Graphics.VCENTER | Graphics.RIGHT);
					// The right label always leaves room for the right icon, even when it is not
					// drawn. rightIcon must therefore be set.
					myX -= rightIcon.getWidth() + 1;
					
					MainCanvas.drawTextAtBaseline(g, this.rightLabels[index], myX, centerY, Graphics.VCENTER | Graphics.RIGHT);
				}
				y += itemHeight;
			}
			// scroll indicators
			if (firstVisible > 0)
				arrowSprite.paint(g, 0, 0, centerX, listPad, Graphics.BOTTOM | Graphics.HCENTER);
			if (firstVisible+visibleRows < itemCount)
				arrowSprite.paint(g, 0, 1, centerX, y, Graphics.TOP | Graphics.HCENTER);
		} else if (mode == 2 || mode == 3) { // read-only
			drawPanel(g, originX, originY, width, height, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			int selection, y = originY + originTextTop;
			selection = firstVisible;
			String s;
			for (int i=0 ; i<visibleRows ; i++) {
				s = items[selection];
				int xOffset = originX + 8;
				if (mode == 3) {
					xOffset = originX + 20+10;
				}
				if (mode == 3 && portraits[speaker] != null) {
					xOffset -= portraits[speaker].getWidth()/2;
					// Shows only the typed part of the current line. Lines after it are not drawn,
					// because of the break below.
					if (selection == typedLine)
						s = s.substring(0, typedChars);
				}
				
				g.setColor(0xffffff);
				MainCanvas.drawTextAtBaseline(g, s, xOffset, y, Graphics.TOP | Graphics.LEFT);
				
				if (mode == 3 && selection == typedLine) {	// draw cursor
					if (cursorOn) {
						xOffset += MainCanvas.smallFont.stringWidth(s) + 2;
						int size = MainCanvas.smallLineHeight/2;
						g.setColor(0xffffff);
						g.fillRect(xOffset, y + MainCanvas.smallBaseline/2 - size/2, size, size);
					}
					break;
				}
				
				if (++selection >= items.length)
					break;
				y += itemHeight;
			}
			if (mode == 3) {
				if (portraits[speaker] != null) {
					g.setClip(0, 0, screenWidth, screenHeight);
					ImageSprite icon = portraits[speaker];
					int x = originX + width - icon.getWidth();
					y = originY + this.height - icon.getHeight();
					if (textState == 0) {
						icon.drawWithAnchor(g,  x,  y, Graphics.TOP | Graphics.LEFT);
					} else if (textState == 1) {
						// Portrait slides in, or out in state 2, over 16 steps timed by typeTimer.
						MainGame.drawSlices(g, 0, typeTimer, 16, 0, icon, x, y, icon.getWidth(), icon.getHeight());
					} else if (textState == 2) {
						MainGame.drawSlices(g, 0, typeTimer, 16, 1, icon, x, y, icon.getWidth(), icon.getHeight());
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				}
				drawSoftKey(g, MainCanvas.leftSoftKey, 2, screenWidth, screenHeight);
			} //end draw chat window

			if (mode == 2) {
				if (this.firstVisible > 0)
					arrowSprite.paint(g, 0, 0, originX + width/2, originY, Graphics.VCENTER | Graphics.HCENTER);
				if (firstVisible + visibleRows < items.length)
					arrowSprite.paint(g, 0, 1, originX + width/2, originY + height, Graphics.VCENTER | Graphics.HCENTER);
			}
		} 
		// soft keys
		if (softKeyEnabled[0]) {
			drawSoftKey(g, MainCanvas.leftSoftKey, 0, screenWidth, screenHeight);
		}
		if (softKeyEnabled[1]) {
			drawSoftKey(g, MainCanvas.rightSoftKey, 1, screenWidth, screenHeight);
		}
		// Painting clears every dirty flag, whatever the mode.
		dirty=boxDirty=textDirty=false;
	}
			
	/**
	 * Draw the soft key hint in the left (1024) or right (2048) corner.
	 */
	public static void drawSoftKey(Graphics g, int key, int hint, int w, int h) {
		Sprite s;
		int my_x = 0;
		int anchor = 0;
		
		// The hint panel sits at the top when records are loaded and at the bottom otherwise. The
		// left key uses frame 0, the right key frame 1.
		if (key == 1024) {
			if (MainCanvas.recordsLoaded) {
				anchor = Graphics.TOP|Graphics.LEFT;
				s = DialogMenu.tooltipsPanelSprite;
				s.paint(g, 0, 0, my_x, 0, anchor);
			} else {
				anchor = Graphics.BOTTOM|Graphics.LEFT;
				s = DialogMenu.tooltipsPanelSprite;
				s.paint(g, 0, 0, my_x, h, anchor);
			}
			my_x += 2;
		} else if (key == 2048) {
			my_x = w;
			if (MainCanvas.recordsLoaded) {
				anchor = Graphics.TOP|Graphics.RIGHT; 
				s = DialogMenu.tooltipsPanelSprite;
				s.paint(g, 0, 1, my_x, 0, anchor);
			} else {
				anchor = Graphics.BOTTOM|Graphics.RIGHT;
				s = DialogMenu.tooltipsPanelSprite;
				s.paint(g, 0, 1, my_x, h, anchor);
			}
			my_x -= 2;
		}

		s = DialogMenu.tooltipsSprite;
		if (MainCanvas.recordsLoaded) {
			// hint picks the hint row: 0 select, 1 back, 2 chat next.
			s.paint(g, 0, hint, my_x, 1, anchor);
		} else {
			s.paint(g, 0, hint, my_x, h-1, anchor);
		}
	}
	
	public void drawSelectionBox(Graphics g, int y, int height, boolean selected) {
		int bgColor = 0x0098b3;
		if (selected) {
			// Blends between the two cyan shades by blinkCounter out of 10.
			bgColor = Screen.blendColor(0x3be3ff, 0x15bdd9, blinkCounter, 10);
		}
		drawFrame(g, y, height, screenWidth, bgColor, 0x1dabc4, 0x00748a, 0x043842);
	}

	/**
	 * One light line on top, the fill, then two dark lines at the bottom. height must be at least
	 * 4.
	 */
	public static void drawFrame(Graphics g, int y, int height, int screenWidth, int bgColor, int borderColor1, int borderColor2, int borderColor3) {
		g.setColor(borderColor1);
		g.fillRect(0, y+1, screenWidth, 1);
		g.setColor(bgColor);
		g.fillRect(0, y+2, screenWidth, height - 4);
		g.setColor(borderColor2);
		g.fillRect(0, y+height-2, screenWidth, 1);
		g.setColor(borderColor3);
		g.fillRect(0, y+height-1, screenWidth, 1);
	}

	/**
	 * Fill a panel and draw its border tiles.
	 * @param openSides bits 1 left, 2 right, 4 top, 8 bottom: sides without border
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int openSides) {
		// Clips to the panel, so tiles that go past the edges are cut off. Callers reset the clip
		// afterwards.
		g.clipRect(x, y, w, h);
		g.setColor(0x0098b3);
		g.fillRect(x, y, w, h);
		if (openSides != 0xf) {
			int hasLeft;
			int hasRight;
			int hasTop;
			int hasBottom;
			int i = 0;

			hasLeft = (openSides & 0x1) == 0? 1 : 0;
			hasRight = (openSides & 0x2) == 0? 1 : 0;
			hasTop = (openSides & 0x4) == 0? 1 : 0;
			hasBottom = (openSides & 0x8) == 0? 1 : 0;

			// top and bottom
			int tx = 0;
			int ty = 0;

			// Edge tile count between the corners, rounded up. Example: w = 100 with 16-pixel
			// tiles gives 6 - 2 + 1 = 5. An open side adds one tile because it has no corner.
			i = w / panelBorderSprite.getWidth() - 2;
			if (w % panelBorderSprite.getWidth() != 0)
				i++;
			if (hasLeft == 0)
				i++;
			if (hasRight == 0)
				i++;

			int max_tilesh = h / panelBorderSprite.getHeight() - 2;
			if (h % panelBorderSprite.getHeight() != 0)
				max_tilesh++;
			if (hasTop == 0)
				max_tilesh++;
			if (hasBottom == 0)
				max_tilesh++;

			tx = x;
			if (hasLeft != 0)
				tx += panelBorderSprite.getWidth();
			int bottomY = y + h - panelBorderSprite.getHeight();
		
			for (int m = 0 ; m < i; ++m) {
				if (hasTop != 0) {
					panelBorderSprite.paint(g, 0, 6, tx, y, 0);
				}
				if (hasBottom != 0) {
					panelBorderSprite.paint(g, 0, 1, tx, bottomY, 0);
				}
				tx += panelBorderSprite.getWidth();
			}

			// sides
			tx = x + w - panelBorderSprite.getWidth();
			ty = y;
			if (hasTop != 0)
				ty += panelBorderSprite.getHeight();
			for (int p = 0 ; p < max_tilesh; ++p) {
				if (hasLeft != 0) 
					panelBorderSprite.paint(g, 0, 3, x, ty, 0);
				if (hasRight != 0) 
					panelBorderSprite.paint(g, 0, 4, tx, ty, 0);
				ty += panelBorderSprite.getHeight();
			}
			// corners
			if (hasLeft != 0 && hasTop != 0)
				panelBorderSprite.paint(g, 0, 5, x, y, 0);
			if (hasRight != 0 && hasTop != 0)
				panelBorderSprite.paint(g, 0, 7, tx, y, 0);

			if (hasLeft != 0 && hasBottom != 0)
				panelBorderSprite.paint(g, 0, 0, x, bottomY, 0);
			if (hasRight != 0 && hasBottom != 0)
				panelBorderSprite.paint(g, 0, 2, tx, bottomY, 0);
		}
	}

	// 3D sphere model, 9 rings of 9 points
	public static int vertice[][][];

	public static void initSphere(int w, int h) {
		Screen.initSineTable();
		screenWidth2 = w;
		screenHeight2 = h;
		pcx = w>>1;
		pcy = h>>1;
		// Rings at polar angles 0, 22, ..., 176 (9 rings) and points at 180, 140, ..., -140 (9
		// points), unit radius 1024.
		vertice = new int[9][9][3];
		project = new int[9][9][2];
		int i=0, j, inc = 22;
		int z, cosz, sinz, x, ix, iz;
		for (z=0 ; z<=180 ; z+=inc) {
			cosz = cos(z);
			sinz = sin(z);
			j=0;
			for (x=180 ; x>-180 ; x-=40) {
				int[] v = vertice[i][j++];
				ix = cos(x);
				iz = sin(x);
				v[0] = iMul(ix, sinz);
				v[1] = iMul(1024, cosz);
				v[2] = iMul(iz, sinz);
			}
			i++;
		}
	}
	public static int project[][][];
	public static int cx, cy, cz;
	public static int cameraX = 3840, cameraY = 0, cameraZ = 87040;
	public static int pcx, pcy, screenWidth2, screenHeight2;
	
	public void updateRotation() {
		// Camera angles are kept in degrees times 256. The sphere turns one degree per frame, plus
		// 256 per pixel of carousel slide.
		final int v = 92160; // 360 degrees in 8 bit fixed point
		cameraX += 0 + 0*ui2TargetX;
		cameraY += 256 + 256*ui2TargetX;
		cameraZ += 0 + 0*ui2TargetX;
		// Wraps negative angles before the modulo, because % keeps the sign in Java.
		if (cameraX < 0) cameraX += v; if (cameraY < 0) cameraY += v; if (cameraZ < 0) cameraZ += v;
		cameraX %= v; cameraY %= v; cameraZ %= v;	
		cx = cameraX>>8;
		cy = cameraY>>8;
		cz = cameraZ>>8;
		updateCoordinates();
		updateGrid();
	}
	
	public void drawSphere(Graphics g) {
		int q;
		for (int p=0 ; p<8 ; p++) {
			int p2 = p+1;
			for (q=0 ; q<9 ; q++) {
				int q2 = q+1;
				if (q2 == 9) q2=0;
				int ax = project[p][q][0];
				int ay = project[p][q][1];
				int bx = project[p][q2][0];
				int by = project[p][q2][1];
				int dx = project[p2][q][0];
				int dy = project[p2][q][1];
				int distance;
				// Cross product of two face edges. A negative value faces the viewer and its size
				// sets the shade.
				distance = (bx - ax) * (dy - ay) - (by - ay) * (dx - ax);
				// only faces turned towards the viewer
				if (distance < 0) {
					// Larger faces are brighter, e.g. -2800 gives 2800 * 256 / 5600 = 128, capped
					// at 255.
					int shade = (-(distance))<<8;
					shade /= 5600;

					if (shade < 0) shade=0;
					if (shade > 255) shade=255;
					int r,gr,b;
					r = shade*30>>8;
					gr = shade*104>>8;
					b = shade*112>>8; 
					g.setColor(0 + r, 116 + gr, 138 + b);
					boolean draw = false;
					if ((ax <= screenWidth2 || dx <= screenWidth2) && 
						(ay <= screenHeight2 || dy <= screenHeight2)) {
						g.drawLine(ax, ay, dx, dy);
						draw = true;
					}
					if ((ax <= screenWidth2 || bx <= screenWidth2) && 
						(ay <= screenHeight2 || by <= screenHeight2)) {
						g.drawLine(ax, ay, bx, by);
						draw = true;
					}
					if (draw) {
						// Vertex dots use double the face shade to stand out from the lines.
						shade <<= 1; 
						if (shade > 255) shade = 255;
						r = shade*30>>8;
						gr = shade*104>>8;
						b = shade*112>>8; 
						g.setColor(0 + r, 116 + gr, 138 + b);
						int size = 2;
						g.fillArc(ax - size,  ay - size, size+size, size+size, 0, 360);
					}
				}
			}
		}
		drawGrid(g);
	}
	
	private void updateCoordinates() {
		int cosX = cos(cx), cosY = cos(cy), cosZ = cos(cz);
		int sinX = sin(cx), sinY = sin(cy), sinZ = sin(cz);
		// rotation matrix, 10 bit fixed point
		int m00 = iMul(cosY, cosZ);
		int m01 = sinZ;
		int m02 = -iMul(cosZ, sinY);
		int t = iMul(cosY, sinZ);
		int m10 = -t + iMul(sinX, sinY);
		int m20 = iMul(sinX, t) + iMul(cosX, sinY);
		int u = iMul(sinY, sinZ);
		int m12 = u + iMul(sinX, cosY);
		int m22 = -u + iMul(cosX, cosY);
		int m11 = iMul(cosX, cosZ);
		int m21 = -iMul(sinX, cosZ);
		int scaleX = pcx<<10;
		int scaleY = pcy<<10;
		for (int y=0 ; y<9; ++y) {
			for (int x=0 ; x<9 ; ++x) {
				int[] v = vertice[y][x];
				int ox = v[0];
				int oy = v[1];
				int oz = v[2];
				// Offsets shift the sphere, and the large z puts it far from the camera. pz is
				// kept non-zero for the divide.
				int px = iMul(m00, ox) + iMul(m01, oy) + iMul(m02, oz) + 750;
				int py = iMul(m10, ox) + iMul(m11, oy) + iMul(m12, oz) + 700;
				int pz = iMul(m20, ox) + iMul(m21, oy) + iMul(m22, oz) + 700000;
				if (pz == 0) pz = 1;
				// Perspective divide scaled by half the screen size, then centered.
				project[y][x][0] = px*scaleX/pz + pcx;
				project[y][x][1] = py*scaleY/pz + pcy;
			}
		}
	}
	
	/**
	 * 10-bit fixed point product, 1024 = 1.0, e.g. iMul(512, 512) = 256 (0.5 * 0.5 = 0.25). a * b
	 * must fit in an int.
	 */
	public static int iMul(int a, int b) {
		return (a*b)>>10;
	}
	
	public int gridScale;
	public static int gridX, gridY, dgridY;
	public void updateGrid() {
		final int size = Math.max(screenWidth, screenHeight);
		// Grows the grid by 1/7 of the larger screen side per update after onShow, reaching full
		// size in 7 steps.
		if (gridScale < size) {
			gridScale += size / 7;
		}	
		if (ui2TargetX != 0) {
			int i = ui2TargetX/2;
			// Grid drift follows the carousel slide, at most 3 pixels per frame.
			if (i > 3) i = 3;
			else if (i < -3) i = -3;
			gridX += i;
		}
		if (dgridY != 0) {
			// Eases dgridY to zero like the carousel, and moves the grid by each step.
			int n = -dgridY/2;
			if (n == 0) n = -dgridY/Math.abs(dgridY);
			dgridY += n;
			gridY += n;
		}
	}
	
	public void drawGrid(Graphics g) {
		int startX, startY, stepX, stepY, x, y, fromX, fromY;
		// At least 20 pixels between lines. One more line is drawn when the offset is negative, so
		// the far edge stays covered.
		stepX = Math.max(20, screenWidth / 10);
		stepY = Math.max(20, screenHeight / 10);
		x = screenWidth / stepX + 1;
		if (gridX < 0) x++;
		y = screenHeight / stepY + 1;
		if (gridY < 0) y++;
		startX =  gridX % stepX;
		startY = gridY % stepY;
		fromX = startX;
		fromY = startY;
		g.setColor(0x0098b3);
		for (int n=0 ; n<x ; n++) {
			g.drawLine(fromX, 0, fromX, gridScale);
			fromX += stepX;
		}
		for (int n=0 ; n<y ; n++) {
			g.drawLine(0, fromY, gridScale, fromY);
			fromY += stepY;
		}
		g.setColor(0x1ebed9);
		fromX = startX;
		for (int n=0 ; n<x ; n++) {
			fromY = startY;
			for (int i=0 ; i<y ; i++) {
				g.fillRect(fromX-3, fromY, 7, 1);
				g.fillRect(fromX, fromY-3, 1, 7);
				fromY += stepY;
				if (fromY > gridScale)
					break;
			}
			fromX += stepX;
			if (fromX > gridScale) break;
		}
	}
	
	public void handleAction(DialogMenu menu, int selectedIdx, String selectedItem, byte action) throws Exception {
		// process language selection
		if (menu == Screen.canvas.languageMenu) {
			Screen.canvas.languageMenu = null;
			Screen.loadText(MainCanvas.languageCodes[selectedIdx]+".dat");
			// Index 0 loads its text but leaves selectedName unchanged.
			if (selectedIdx > 0) selectedName = MainCanvas.languageCodes[selectedIdx];
			Screen.canvas.setStage(new MainGame());
		}
	}
	
}
