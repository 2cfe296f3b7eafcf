/*
 * Loads a tile grid and an island spawn list from a "bg<index>.map" stream, draws one background
 * image tiled over the screen at a scroll rate picked by the map type, and turns spawn entries
 * into moving island GameObjects as scrolling reaches them. loadMap must run before updateSprites
 * or paint, because both read islands, spawnType and tileImage. setScrollPosition sets
 * scrollOffset and scrollDelta; updateSprites uses the delta to move islands and paint uses the
 * offset to shift the tiles.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Background {
	
	
	public MainGame game;
	public int mapType = -1;

	public ImageSprite tileImage;
	public ImageSprite[] tileImages;
	public byte[][] tileGrid;
	public int rows;
	public int cols;
	public int phase;
	
	public Sprite[] islands;
	public short[][] spawnPos;
	public byte[] spawnType;
	public Vector sprites = new Vector();
	public int scrollOffset;
	public int scrollDelta;
	public boolean wrapEnabled;
	public static final int[] zoneColors = new int[] { 0xff00, 0xff0000, 0xff  };

	public Background(MainGame m)
	{
		game = m;
	}
	
	public void loadMap(int index) throws Exception
	{
		// Indices below 9 map three-to-one onto image sets (7 gives 3); higher ones give realIndex
		// = index - 8 and are rewritten to realIndex*3-1, so 10 loads set 2 with file "bg5.map".
		int realIndex;
		if (index < 9)
		{
		realIndex = index / 3 + 1;
		}
		else
		{
		realIndex = index - 9 + 1;
		index = realIndex * 3 - 1;
		}
		spawnPos = null;
		spawnType = null;
		sprites = new Vector();
		tileGrid = null;
		
		// Images and island sprites are reloaded only when the image set changes; the grid and
		// spawn data are always reread.
		if (realIndex != mapType)
		{
		tileImage = null;
		tileImages = null;
		islands = null;

		tileImage = new ImageSprite("e" + realIndex + "_bg");
		islands = new Sprite[2];
		islands[0] = new Sprite("island0");
		islands[1] = new Sprite("island1");

		mapType = realIndex;
		}

		//открываем файл
		DataInputStream dIn = new DataInputStream(Screen.openStream("bg" + index +".map"));

			//загрузка карты тайлов
			rows = dIn.readInt();
			cols = dIn.readInt();
			tileGrid = new byte[rows][cols];
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < cols; c++)
					tileGrid[r][c] = dIn.readByte();
			// Skips a block whose entry count is stored first, at four bytes per entry.
			dIn.skip(dIn.readInt() * 4);

			//загрузка островов
			int n = dIn.readInt();
			spawnPos = new short[n][2];
			spawnType = new byte[n];
			for (int i = 0; i < n; i++)
			{
				spawnType[i] = dIn.readByte();
				spawnPos[i][0] = dIn.readShort();
				spawnPos[i][1] = dIn.readShort();
			}

		dIn.close();
	}
	
	public void updateSprites() throws Exception
	{
		//генерируем острова
		for (int i = 0; i < spawnType.length; i++)
		{
			// spawnType values index the two-entry islands array, so the map file may only hold 0
			// or 1 here.
			Sprite island = islands[spawnType[i]];
			// An entry spawns once the island's bottom edge reaches -scrollOffset; nulling it
			// below makes each entry fire only once.
			if (spawnPos[i] != null && spawnPos[i][1] + island.getHeight() >= -scrollOffset)
			{
				GameObject obj = new GameObject();

				obj.sprite = new Sprite(island);
				obj.team = spawnType[i];

				// Positions are passed as fixed point shifted left by 10, centred on the sprite.
				obj.setPosition((spawnPos[i][0] + obj.sprite.getWidth() / 2) << 10, (spawnPos[i][1] + scrollOffset + obj.sprite.getHeight() / 2) << 10);

				sprites.addElement(obj);

				//удаляем спавнер
				spawnPos[i] = null;
			}
		}


		//двигаем острова
		for (int i = 0; i < sprites.size(); i++)
		{
			GameObject obj = (GameObject)sprites.elementAt(i);
			//острова типов 0 и 1 движутся медленнее
			int dy = (scrollDelta) << 10;
			if (obj.team == 0) dy /= 2;
			else if (obj.team == 1) dy /= 4;
			obj.setWorldPosition(obj.worldX, obj.worldY + dy, false);

			if (obj.sprite.getY() >= game.height)
			{
			sprites.removeElement(obj);
			// Steps back so the element that moved into slot i is not skipped.
			i--;
			}
		}
	}
	
	public void setScrollPosition(int v)
	{
		int old = scrollOffset;
		
		// Смещение карты
		scrollOffset = v - 24*cols;
		
		scrollDelta = scrollOffset - old;
	}
	
	public boolean isBlocked(int tileIndex)
	{
		return false;
	}
	
	public void onEnter()
	{
	}
	
	public void paint(Graphics g)
	{
		int rowOffset = scrollOffset;
		int x = 0;
		int y;
		int w = tileImage.getWidth();
		int h = tileImage.getHeight();
		// One extra row covers the gap left when the start row is moved above the top edge.
		int tilesY = game.height / h + 1;
		if (game.height % h != 0) tilesY++;
		int tilesX = game.width / w;
		if (game.width % w != 0) tilesX++;

		if (MainGame.smallScreen)rowOffset = rowOffset*game.height/320;
		
		if (mapType == 1)
		{
		rowOffset /= 10;
		rowOffset %= h;
		}
		else if (mapType == 2)
		{
		// Example: offset 30 with phase 0 becomes 40 before wrapping.
		rowOffset += (rowOffset + phase) / 3;
		rowOffset%=h;
		}
		else
		{
		rowOffset /= 3;
		rowOffset %= h;
		}
		// Java's % keeps the sign, so only positive remainders need moving up by one tile height
		// to keep the first row at or above the top.
		if (rowOffset > 0) rowOffset -= h;

		//отрисовка
		for (int c = 0; c < tilesX; c++)
		{
			y = rowOffset;
			for (int r = 0; r < tilesY; r++)
			{
				tileImage.draw(g, x, y);
				y += h;
			}
			x += w;
		}

		//отрисовка островов
		for (int i = 0; i < sprites.size(); i++)
			((GameObject)sprites.elementAt(i)).draw(g);
	}
	
	public void paintOverlay(Graphics g)
	{
	}
	
	public byte getType()
	{
		return 1;
	}
	
	public void clear()
	{
			mapType = -1;
			tileImage = null;
			tileImages = null;
			tileGrid = null;
			islands = null;
			spawnPos = null;
			spawnType = null;
			sprites = new Vector();
	}
}
