/*
 * Runs one of two menu screens chosen by mode: 0 picks a ship and plays its launch, 1 shows a
 * star-system map for picking a level. The constructor loads that mode's assets, fills a
 * DialogMenu and makes the menu the stage; the menu then calls handleAction with id 2 or 3 on a
 * selection change, 0 on confirm and 1 on cancel. onUpdate advances animation each tick and paint
 * draws from the same fields. Confirming an unlocked planet builds a mode-0 LevelScreen that
 * returns to this menu; confirming a ship starts the launch phase, after which the game level is
 * started.
 */
import javax.microedition.lcdui.Graphics;

public class LevelScreen extends Screen
{
	public MainGame game;
	public byte mode;
	public DialogMenu menu;
	public ImageSprite[] portraits;
	public ImageSprite[] shadows;
	public ImageSprite satelliteShadow;
	public int fadeTicks;
	public int ticksGone;
	public int flashTimer;
	public Player2 currentChar;
	public int panelWidth;
	public String[] panelLines;
	public int selected;
	public GameObject[][] shipTemplates;
	public byte phase;
	public int wipeOffset;
	public int mapWidth;
	public static final int[] ORBIT_COLORS = new int[] { 0x98b3, 0xf26522, 0x92278f  };
	public static final int[] SYSTEM_BG_COLORS = new int[] { 0x43c44, 0x630f01, 0x2d0228 };
	/**
	 * Per system, each pair is an orbit ellipse's width and height, scaled in place by the
	 * constructor; a {0, 0} pair puts that planet at the system centre.
	 */
	public short[][][] ORBIT_SIZES	= new short[][][] {
		new short[][] { new short[] { 97, 44 }, new short[] { 118, 64 }, new short[] { 162, 90 }, new short[] { 0, 0 } }, 
		new short[][] { new short[] { 97, 38 }, new short[] { 135, 66 }, new short[] { 172, 95 }, new short[] { 0, 0 } },
		new short[][] { new short[] { 118, 64 }, new short[] { 172, 100 }, new short[] { 0, 0 } }
	};
			
	public short[][] SYSTEM_CENTERS = new short[][] { new short[] { 88, 85 }, new short[] { 88, 85 }, new short[] { 88, 85 } };
	public ImageSprite[] planetImages[];
	public Sprite cursorImage;
	public ImageSprite[] systemBgs;
	public ImageSprite lockedIcon;
	public int[] orbitAngles;
	public int rotateTimer;
	public int mapX, mapY;
	public int planetIndex;
	public int typedChars;
	public boolean blinkOn;

	public LevelScreen(MainGame m, byte mode,Screen backScreen) throws Exception
	{
		this.game = m;
		this.mode = mode;
		
		//показать сообщение
		canvas.setStage(show(null));
		menu = new DialogMenu();

		//игра
		if (mode==0)
		{
		//загрузить план уровня
		this.game.height = MainGame.SCREEN_HEIGHT;
		this.game.width = MainGame.SCREEN_WIDTH;

		shipTemplates = new GameObject[3][];
		for (int i = 0; i < 3; i++)
		{
			this.game.loadTemplates("player" + i + ".map", -1);
			// Each loadTemplates call leaves its result in game.templates, so it is read before
			// the next call replaces it.
			shipTemplates[i] = this.game.templates;
		}

		shadows = new ImageSprite[3];
		for (int i = 0; i < 3; i++)
			shadows[i] = new ImageSprite("shadow" + i);
		satelliteShadow = new ImageSprite("shadow_satellite");
		portraits = new ImageSprite[3];
		for (int i = 0; i < 3; i++)
		{
			try
			{
				portraits[i] = new ImageSprite("portrait" + i);
			}
			catch (Exception e)
			{
				// A missing portrait stays null; showShip and paint fall back to a layout with no
				// portrait.
				e.printStackTrace();
			}
		}

		//Добавить элементы
		Sprite panels = new Sprite("char_panel");

		ImageSprite[] frames = panels.frames[0];

		showShip(0);

		menu.setItems(null, null, frames, this);
		
		MainCanvas.setSoundMode(7);
		MainCanvas.playSound(-1, -1);
		}
		else if (mode==1)
		{
			this.game.releaseResources();
			
			//посчитать размеры орбит
			for (int i=0; i<ORBIT_SIZES.length; i++)
			{
				for (int j=0; j<ORBIT_SIZES[i].length; j++)
				{
					this.ORBIT_SIZES[i][j][0] = (short)( this.ORBIT_SIZES[i][j][0] * MainGame.SCREEN_WIDTH / 240 );
					this.ORBIT_SIZES[i][j][1] = (short)( this.ORBIT_SIZES[i][j][1] * MainGame.SCREEN_HEIGHT / 320 );
				}
				this.SYSTEM_CENTERS[i][0] = (short)( this.SYSTEM_CENTERS[i][0] * MainGame.SCREEN_WIDTH / 240 );
				this.SYSTEM_CENTERS[i][1] = (short)( this.SYSTEM_CENTERS[i][1] * MainGame.SCREEN_HEIGHT / 240 );
			}
			
			//Загрузить фоновые изображения и курсор
			this.lockedIcon = new ImageSprite("locked");
			this.systemBgs = new ImageSprite[3];
			for (int i = 0; i < 3; i++){
				try{
					systemBgs[i] = new ImageSprite("systembg" + i);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			this.cursorImage = new Sprite("planet_cursor");
			
			//загрузить изображения планет
			orbitAngles = new int[3];
			planetImages = new ImageSprite[3][];
			
			ImageSprite[] frames = new Sprite("planets").frames[0];
			
			// Frames are taken in order across systems: 4 + 4 + 3 = 11 planet images from the one
			// sprite.
			int k=0;
			for (int p=0;p<3;p++){
				planetImages[p] = new ImageSprite[this.ORBIT_SIZES[p].length];
				for (int i=0; i<ORBIT_SIZES[p].length; i++)
				{
					planetImages[p][i] = frames[k++];
				}
			}
			
			String[] items = game.planetNames();

			spreadOrbitAngles();
			
			menu.setItems(null,items , null, this);
			
			ImageSprite[] overlays = new ImageSprite[items.length];
			for (int i=0; i<items.length; i++){
				// Entries past the highest unlocked level get the lock overlay; the others stay
				// null.
				if (i>MainGame.maxLevel)
					overlays[i] = lockedIcon;
			}
			menu.setItemOverlays(overlays);
			
			MainCanvas.setSoundMode(6);
			MainCanvas.setSoundMode(-1);
			MainCanvas.playSound(-1, -1);
		}

		if (backScreen != null)
		menu.setReturnScreen(backScreen, canvas);
		menu.setNextScreen(this);
		hide();
		canvas.setStage(menu);
	}
	
	private void spreadOrbitAngles(){
		// Places three angles 120 degrees apart from a random start, e.g. 300 gives 300, 60, 180;
		// only three are needed because each system's fourth or third orbit is the zero-size one,
		// which never reads an angle.
		int a = MainCanvas.randomBelow(360);
		for (int i=0;i<3;i++){
			orbitAngles[i] = a;
			a = (a + 120) % 360;
		}
	}

	public void onUpdate() throws Exception
	{

		if (mode==0)
		{

			// Counts up to 20 ticks and feeds the fade argument of drawWipe.
			if (fadeTicks < 20)
				fadeTicks += 1;

			if (phase == 0)
			{
				wipeOffset += 2;
			}
			else if (phase == 1)
			{
				wipeOffset += 10;
				if (flashTimer > 0)
					flashTimer--;

				// Once the ship has been at or above four of its heights past the top edge for 9
				// ticks, it is handed to the game, assets are released and the level starts.
				if (ticksGone >= 9)
				{
					game.player = currentChar;
					game.ship = selected;
					releaseAssets();
					game.startLevel();
					return;
				}
				if (currentChar.sprite.y + currentChar.sprite.getHeight() * 4 <= 0)
					ticksGone++;
			}

			game.updateActors();
		}
		else if (mode==1)
		{
			//обновить позицию курсора на карте
			if (--this.rotateTimer<=0){
				for (int i=0;i<this.orbitAngles.length;i++){
					orbitAngles[i] = (orbitAngles[i]+1)%360;
				}
				this.rotateTimer = 0;
			}
			
			int p = this.planetIndex / 3;
			int[] pos = computeOrbitPoint(p,this.planetIndex%3);
			
			if (pos[0] != this.mapX){
				int d = pos[0] - this.mapX;
				int speedX = d/2;
				// Moves half the remaining distance, at least one pixel: d = 7 steps 3, d = 1
				// gives 0 and is forced to 1, d = -1 to -1.
				if (speedX==0) speedX = d/Math.abs(d);
				
				this.mapX += speedX;
			}
			if (pos[1] != this.mapY){
				int d = pos[1] - this.mapY;
				int speedY = d/2;
				if (speedY==0) speedY = d/Math.abs(d);
				
				this.mapY += speedY;
			}
			
			//обновить надпись
			String text = getText(39+p);
			// Reveals two characters of the system caption per tick, clamped to its length.
			if (this.typedChars<text.length()){
				this.typedChars+=2;
				if (this.typedChars > text.length())
					this.typedChars = text.length();
			}
			this.blinkOn = !this.blinkOn;
		}

	}

	public void paint(Graphics g)
	{
	
			if (mode==0)
			{
			// While the launch flash counts down, even values fill the frame white and skip the
			// rest, so 6, 4 and 2 flash.
			if (flashTimer > 0 && flashTimer % 2 == 0)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, MainGame.SCREEN_WIDTH, MainGame.SCREEN_HEIGHT);
				return;
			}

			g.setColor(0x748a);
			g.fillRect(0, 0, MainGame.SCREEN_WIDTH, MainGame.SCREEN_HEIGHT);

			game.drawWipe(g, mapWidth, panelWidth, MainGame.SCREEN_HEIGHT, 0, fadeTicks, wipeOffset, 1, 1);
			g.setClip(0, 0, MainGame.SCREEN_WIDTH, MainGame.SCREEN_HEIGHT);

			int x = 1;
			int y = 1;

			if (portraits[selected] != null)
			{
				y += 16;
				// The portrait sits at the bottom right of the left panel; text then starts 16
				// pixels down.
				portraits[selected].drawWithAnchor(g, panelWidth, MainGame.SCREEN_HEIGHT, Graphics.RIGHT | Graphics.BOTTOM);
			}
			else
			{
				y += DialogMenu.titleY / 2;
			}

			g.setColor(0);
			g.setFont(MainCanvas.smallFont);
			int h = MainCanvas.smallLineHeight * panelLines.length;
			g.fillRect(0, y, panelWidth, h);
			g.setColor(0xffffff);

			y += MainCanvas.smallLineHeight / 2;

			for (int i = 0; i < panelLines.length; i++)
			{
				if (MainCanvas.recordsLoaded)
					MainCanvas.drawTextAtBaseline(g, panelLines[i], panelWidth, y, Graphics.RIGHT | Graphics.VCENTER);
				else	
					MainCanvas.drawTextAtBaseline(g, panelLines[i], x, y, Graphics.LEFT | Graphics.VCENTER);
				y += MainCanvas.smallLineHeight;
			}

			// Shadows and actors are clipped to the map area to the right of the panel.
			g.setClip(panelWidth, 0, mapWidth, MainGame.SCREEN_HEIGHT);

			shadows[selected].draw(g, currentChar.sprite.x, currentChar.sprite.y + currentChar.sprite.getHeight() / 2);

			if (currentChar.arms != null)
			{
				for (int i = 0; i < currentChar.arms.length; i++)
				satelliteShadow.drawWithAnchor(g, currentChar.arms[i].sprite.x + currentChar.arms[i].sprite.getWidth() / 2, currentChar.arms[i].sprite.y + currentChar.arms[i].sprite.getHeight(), Graphics.HCENTER | Graphics.TOP);
			}

			game.drawActors(g);
			g.setClip(0, 0, MainGame.SCREEN_WIDTH, MainGame.SCREEN_HEIGHT);
		}
		else if (mode==1)
		{

			//отрисовать систему
			int pader = 35;
			
			int p = this.planetIndex/3;
			
			//фон
			if (this.systemBgs[p] == null){
				g.setColor(this.SYSTEM_BG_COLORS[p]);
				g.fillRect(0, 0, MainGame.SCREEN_WIDTH, MainGame.SCREEN_HEIGHT);
			}else{
				this.systemBgs[p].draw(g, 0, 0);
			}
			
			//Центр системы
			int cx = this.SYSTEM_CENTERS[p][0] + pader;
			int cy = this.SYSTEM_CENTERS[p][1];
			
			//Размеры орбит
			short[][] orbitSizes = this.ORBIT_SIZES[p];
			short[] orbitSize;
			int count = orbitSizes.length;
			
			//Орбиты
			g.setColor(this.ORBIT_COLORS[p]);
			for (int i=0; i<count; i++){
				int x,y,w,h;
				orbitSize = orbitSizes[i];
				w = orbitSize[0];
				h = orbitSize[1];
				
				if (w>0 && h>0){
					x = cx-w/2;
					y = cy-h/2;
					
					g.drawArc(x, y, w, h, 0,360);
				}
			}
			
			//Планеты
			
			//Упорядочить
			int[][] posArray = new int[count][];
			
			for (int i=0;i<count;i++){
				int[] pos = computeOrbitPoint(p, i);
				
				posArray[i] = pos;
			}
			
			int[] rank = new int[count];
			
			// Insertion sort of orbit indices by planet y, so higher planets are drawn first and
			// lower ones over them; the strict < keeps equal y in index order. Example: y values
			// 50, 30, 40 give rank 1, 2, 0.
			for(int i=0;i<count;i++){
				int z = posArray[i][1];
				int j=0;
				while (j<i){
					int k = rank[j];
					if (z<posArray[k][1]){
						// Each insertion builds a new array with the indices from j onward moved
						// one slot right.
						int[] temp = new int[rank.length];
						System.arraycopy(rank,0,temp,0,j);
						System.arraycopy(rank,j,temp,j+1,i-j);
						
						temp[j] = i;
						rank = temp;
						
						break;
					}
					j++;
				}
				if (j==i){
					rank[j] = i;
				}
			}
			
			for (int i=0;i<count;i++){
				int a = rank[i];
				
				int[] pos = posArray[a];
				
				ImageSprite img = planetImages[p][a];
				
				img.drawWithAnchor(g,pos[0]+pader,pos[1],Graphics.VCENTER | Graphics.HCENTER);
			}
			
			//Курсор
			int mk = this.planetIndex % 3;
			
			// Locked levels show the lock icon at the eased cursor point instead of the corner
			// brackets.
			if (this.planetIndex > MainGame.maxLevel){
				//Замок
				lockedIcon.drawWithAnchor(g,this.mapX+pader,this.mapY,Graphics.VCENTER | Graphics.HCENTER);
			}else{
				
			int w = this.planetImages[p][mk].getWidth();
			int h = this.planetImages[p][mk].getHeight();
			
			for (int i=0;i<4;i++){
				// The four cursor frames are corner brackets placed outside a box the size of the
				// selected planet's image, centred on the eased cursor point.
				int x = mapX-w/2-cursorImage.getWidth()/2+pader;
				int y = mapY-h/2-cursorImage.getHeight()/2;
				int xRight = x+w+cursorImage.getWidth();
				int yBottom = y + h + cursorImage.getHeight();
				
				cursorImage.paint(g,0,0,x,y,Graphics.LEFT | Graphics.TOP);//левый верхний
				cursorImage.paint(g,0,1,xRight,y,Graphics.TOP | Graphics.RIGHT);//правый верхний
				cursorImage.paint(g,0,2,x,yBottom,Graphics.BOTTOM | Graphics.LEFT);//левый нижний
				cursorImage.paint(g,0,3,xRight,yBottom,Graphics.BOTTOM | Graphics.RIGHT);//правый нижний
				
			}
			
			}
			
			
			//Баннер
			g.setColor(0);
			g.setFont(MainCanvas.smallFont);
			int x = 1;
			int y = 2;
			int h = MainCanvas.smallLineHeight;
			g.fillRect(0, y, MainGame.SCREEN_WIDTH, h);
			
			g.setColor(0xffffff);
			
			// Only the characters revealed so far are shown.
			String s = getText(39+p).substring(0,typedChars);
			y += h/2;
				if (MainCanvas.recordsLoaded)
					MainCanvas.drawTextAtBaseline(g, s, x+DialogMenu.tooltipsPanelSprite.getWidth(), y, Graphics.LEFT | Graphics.VCENTER);
				else
					MainCanvas.drawTextAtBaseline(g, s, x, y, Graphics.LEFT | Graphics.VCENTER);
			//курсор
			if (blinkOn){
				g.setColor(0xf0f0f0);
				h = MainCanvas.smallBaseline/2;
				int cW = h;
				int cH = h;
				// The blinking block sits two pixels after the typed text.
				int cX = MainCanvas.smallFont.stringWidth(s) + 2 + x;
				int cY = y-h/2;
				if (MainCanvas.recordsLoaded)
					g.fillRect(cX+DialogMenu.tooltipsPanelSprite.getWidth(), cY, cW, cH);
				else
					g.fillRect(cX, cY, cW, cH);
			}

		}
	}
	
	/*
	 * Вычисляет координаты точки для орбиты
	 */
	private int[] computeOrbitPoint(int planet, int orbitIndex){
		short[] orbitSize;
		int x,y,w,h;
		
		//Центр системы
		int cx = this.SYSTEM_CENTERS[planet][0];
		int cy = this.SYSTEM_CENTERS[planet][1];
		
		// Orbit sizes come from planetIndex rather than planet; every caller passes planetIndex /
		// 3, so both name the same system.
		short[][] orbitSizes = this.ORBIT_SIZES[this.planetIndex / 3];
		
		//Точка орбиты
		orbitSize = orbitSizes[orbitIndex];
		w = orbitSize[0];
		h = orbitSize[1];
		
		if (w==0 && h==0)
			return new int[]{cx, cy};
		
		int emh = h/2;
		int emw = w/2;
		
		x=cx-w/2;
		y=cy-h/2;
		
		// x + emw and y + emh reduce to the centre, so the point is the centre minus (emw*sin) >>
		// 10 and (emh*cos) >> 10; shift binds looser than multiplication.
		int[] pos = new int[]{x+emw-(emw*sin(orbitAngles[orbitIndex]) >>10),
							  y+emh-(emh*cos(orbitAngles[orbitIndex]) >>10)};
		return pos;
	}
	
	private void showShip(int ship)
	{	
		currentChar = new Player2((byte)ship, shipTemplates[ship]);

		if (portraits[ship] == null)
		{
			if (mapWidth <= 0)
				mapWidth = MainGame.SCREEN_WIDTH*2 / 5;
			panelWidth = MainGame.SCREEN_WIDTH - mapWidth;
		}
		else
		{
			panelWidth = portraits[ship].getWidth();
			mapWidth = MainGame.SCREEN_WIDTH - panelWidth;
		}

		// Ship descriptions are texts 33 onward, wrapped to the panel width.
		panelLines = wrapText(getText(33 + ship), panelWidth, MainCanvas.smallFont);
		currentChar.kind = 1;
		// Script template 0 is the idle display; confirming switches to template 2 for the launch.
		currentChar.copyScripts(currentChar.shipTemplates[0]);
		currentChar.setPosition(0, 0);
		// Centred in the map area with its top one sprite height above the bottom edge; disabled
		// so it only plays its scripts.
		currentChar.placeAnchored(panelWidth + mapWidth / 2, MainGame.SCREEN_HEIGHT - currentChar.sprite.getHeight(), Graphics.HCENTER | Graphics.TOP, true);
		currentChar.register();
		currentChar.setStage(3);
		currentChar.disabled = true;
	}
	
	private void releaseAssets()
	{
		MainCanvas.setMusicVolume(7);
		MainCanvas.setMusicVolume(6);
		MainCanvas.setMusicVolume(-1);
		shipTemplates=null;
		satelliteShadow=null;
		shadows=null;
		portraits=null;
		systemBgs=null;
		cursorImage=null;
		planetImages=null;
	}

	public void handleAction(DialogMenu m, int index, String label, byte id) throws Exception
	{
		if (mode==0)
		{
			//вход в меню
			if (phase == 0)
			{
				//смена персонажа
				if (id == 2 || id == 3)
				{
					// The menu index is used directly as the ship number, and the old ship is
					// destroyed before its replacement is registered.
					selected = index;
					wipeOffset = 0;
					fadeTicks = 0;
					currentChar.destroy();
					showShip(selected);
				}
				else if (id == 0)//нажать ок
				{
					MainCanvas.stopSound();
					MainCanvas.playSound(7, 1);

					currentChar.setVelocity(0, 0);
					currentChar.copyScripts(currentChar.shipTemplates[2]);
					currentChar.setPosition(currentChar.worldX, currentChar.worldY);

					phase = 1;
					currentChar.timerPeriod = 4;

					// Buttons 0 and 1 are disabled so the launch cannot be confirmed or cancelled
					// twice.
					m.setButtonEnabled((byte)0, false);
					m.setButtonEnabled((byte)1, false);

					flashTimer = 7;
				}
				else if (id == 1)//отмена
				{
					game.clearActors();
				}
			}
		}
		else if (mode==1)
		{
			if (id==2 || id==3)
			{
				int prevp = this.planetIndex / 3;
				this.planetIndex = index;
				int p = this.planetIndex / 3;
				// Angles are re-randomised and the caption retyped only when the selection moves
				// to another system, i.e. crosses a multiple of three.
				if (prevp != p){
					spreadOrbitAngles();
					typedChars = 0;
				}
			}
			else if (id==0)
			{
				// Locked planets ignore confirm; the new ship screen takes this menu as its return
				// screen.
				if (index <= MainGame.maxLevel)
				{
					MainCanvas.stopSound();
					MainCanvas.playSound(6, 1);
					game.level = index;
					new LevelScreen(game, (byte)0, m);
				}
			}
			else if (id==1)
			{
				releaseAssets();
				game.setScreen(0);
				MainCanvas.playSound(0, -1);
			}
		}
	}
}
