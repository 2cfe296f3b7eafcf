import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Game controller and world, the first stage. Its first update opens the main menu; it keeps the
 * settings, the unlocked planets and the high scores in record stores, and runs a level: the
 * scrolling background, the enemy spawns, the actors and their collisions, the boss, the HUD and
 * the level's end.
 */
public class MainGame extends Screen {
	/**
	 * Layout constants only; the instance width and height below start from them.
	 */
	public static final int SCREEN_WIDTH = 240, SCREEN_HEIGHT = 320;
	public static boolean smallScreen = false, debugEnabled = false;
	/** highest planet open in planet select */
	public static int maxLevel = 0;
	// lang.dat: menu items 0-5, settings 6-7, help 8, settings banner 9, table 10-11, planets
	// 13-21, story 22
	private static final int TEXT_MENU = 0, TEXT_SETTINGS = 6, TEXT_HELP = 8, TEXT_TABLE = 10, TEXT_PLANETS = 13, TEXT_STORY = 22;
	public int width = SCREEN_WIDTH, height = SCREEN_HEIGHT;
	/** the templates loadTemplates read last, and the shared ones (effects, items, beam) */
	public GameObject[] templates, sharedTemplates;
	public Sprite hitSparkSprite, pickupSparkSprite, enemyShootSprite;
	/** live actors; lane 0 holds effects, lane 1 the player's side, lane 2 the enemies' side */
	public Vector activeActors = new Vector(), addQueue = new Vector(), removeQueue = new Vector();
	/**
	 * Lanes are indexed by GameObject.kind in flushQueues, so every registered actor's kind must
	 * be 0, 1 or 2.
	 */
	public Vector[] actorLanes = { new Vector(), new Vector(), new Vector() };
	public Player2 player;
	public int ship, level;
	public boolean hudChanged, introPlaying;
	public Screen transition = new Screen();
	// enemy formations: members as they spawn, the drop when all are shot and the bonus factor
	public GameObject[][] groupMembers;
	public byte[] groupDrops, groupBonus;
	public DialogMenu menu, settings;
	public Background background = new Background(this);
	public byte[] spawns;
	public int spawnIndex, nextSpawnY, scroll;
	public BossSprite boss;
	public String hud;
	// high score table, best first
	public String[] names = new String[5];
	public int[] scores = new int[5], ships = new int[5];
	public int lastScore;

	/**
	 * The static links are set first, before any template, menu or text is created.
	 */
	public MainGame() throws Exception {
		GameObject.world = this;
		Player2.input = canvas;
		loadPak();
		DialogMenu.loadResources(screenWidth, screenHeight);
		MainCanvas.loadCharSets();
		try {
			// settings: the three flags, then maxLevel
			byte[] b = canvas.loadRecord("settings");
			for (int i = 0; i < 3; i++)
				MainCanvas.settingFlags[i] = b[i] != 0;
			maxLevel = b[3];
		} catch (Exception e) {
			// first run: defaults
		}
		// Defaults go in first, so a missing or short scores record still leaves every row with a
		// name; rows not reached keep score 0 and ship 0.
		for (int i = 0; i < 5; i++)
			names[i] = "---";
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(canvas.loadRecord("scores")));
			for (int i = 0; i < 5; i++) {
				names[i] = in.readUTF();
				scores[i] = in.readInt();
				ships[i] = in.readByte();
			}
		} catch (Exception e) {
			// no table yet
		}
		loadTemplates("shared.map", -1);
		// Kept by reference before the next loadTemplates replaces templates, so these must be
		// taken right after loading shared.map.
		sharedTemplates = templates;
		hitSparkSprite = sharedTemplates[2].sprite;
		pickupSparkSprite = sharedTemplates[7].sprite;
		enemyShootSprite = sharedTemplates[8].sprite;
		// Six items, matching cases 0-5 of handleAction.
		String[] items = new String[6];
		for (int i = 0; i < items.length; i++)
			items[i] = getText(TEXT_MENU + i);
		menu = new DialogMenu();
		menu.setMessageAndItems(null, items, this);
	}

	public static boolean isSettingOn(int index) {
		return MainCanvas.settingFlags[index];
	}

	public void save() throws Exception {
		byte[] b = new byte[4];
		for (int i = 0; i < 3; i++)
			b[i] = (byte) (MainCanvas.settingFlags[i] ? 1 : 0);
		// maxLevel stays within 0-8, so the byte cast keeps it.
		b[3] = (byte) maxLevel;
		canvas.saveRecord("settings", b);
	}

	/**
	 * The argument is not read; every call shows the main menu.
	 */
	public void setScreen(int screen) {
		// 0, the only screen asked for, is the main menu
		canvas.setStage(menu);
	}

	public void handleAction(DialogMenu m, int index, String text, byte type) throws Exception {
		// Only type 0 acts; other action types are ignored.
		if (type != 0) return;
		if (m == menu) {
			switch (index) {
			case 0:
				new LevelScreen(this, (byte) 1, menu);
				break;
			case 1:
				showTable(-1);
				break;
			case 2:
				settings = new DialogMenu();
				// The banner is text 9 and the items are texts 6 and 7. Only settings 0 and 2
				// appear here; setting 1 is never shown.
				settings.setMessageAndItems(getText(TEXT_SETTINGS + 3), new String[] { getText(TEXT_SETTINGS), getText(TEXT_SETTINGS + 1) }, this);
				settings.setCheckItems(new boolean[] { isSettingOn(0), isSettingOn(2) });
				settings.setReturnScreen(menu, null);
				canvas.setStage(settings);
				break;
			case 3:
			case 4:
				DialogMenu box = new DialogMenu();
				box.showMessage(null, index == 3 ? getTextFormatted(TEXT_HELP, true) : getText(12), 0, this);
				box.setReturnScreen(menu, null);
				canvas.setStage(box);
				break;
			case 5:
				canvas.stopRunning();
				break;
			}
		} else if (m == settings) {
			// item 0 is setting 0 (sound), item 1 setting 2 (autofire)
			MainCanvas.settingFlags[index * 2] = m.checkItems[index];
			save();
			// Turning sound off also stops whatever is playing.
			if (index == 0 && !m.checkItems[0]) MainCanvas.stopSound();
		} else if (m.mode == 3) {
			// the story has ended: drop the intro pictures and play
			DialogMenu.introBackground = DialogMenu.introPlanet = null;
			canvas.setStage(this);
		}
	}

	/** One label a planet, three planets a system. */
	public String[] planetNames() {
		String[] labels = new String[9];
		for (int i = 0; i < labels.length; i++)
			labels[i] = getText(TEXT_PLANETS + i);
		return labels;
	}

	/** Drops the level's assets: its map, templates, actors and player. */
	public void releaseResources() {
		// A null player makes the next onUpdate open the main menu.
		player = null;
		background.clear();
		templates = null;
		boss = null;
		clearActors();
	}

	/**
	 * Loads a file of actor templates into templates (callers pass -1: the whole file). Format,
	 * read with DataInputStream: byte count, then per template: UTF sprite name; bytes kind, team;
	 * shorts health, damage; bytes drawLayer, boundaryMask, itemType, dropCount; byte children,
	 * each bytes template index, mapSlot, attachMode; byte scripts, each byte length, the
	 * ScriptRunner command bytes, bytes next step and branch flag; byte start step.
	 */
	public void loadTemplates(String name, int index) throws Exception {
		DataInputStream in = new DataInputStream(openStream(name));
		// The count is a signed byte: at most 127 templates, and a byte of 128 or more makes a
		// negative array size.
		GameObject[] t = new GameObject[in.readByte()];
		Hashtable sprites = new Hashtable();
		// Every template exists before any is read, so a child may link to a template later in the
		// file.
		for (int i = 0; i < t.length; i++)
			t[i] = new GameObject();
		for (int i = 0; i < t.length; i++) {
			GameObject o = t[i];
			String sprite = in.readUTF();
			// Templates that name the same sprite share one Sprite within this file.
			if (sprites.get(sprite) == null) sprites.put(sprite, new Sprite(sprite));
			o.sprite = (Sprite) sprites.get(sprite);
			o.kind = in.readByte();
			o.team = in.readByte();
			o.health = in.readShort();
			o.damage = in.readShort();
			o.drawLayer = in.readByte();
			o.boundaryMask = in.readByte();
			o.itemType = in.readByte();
			o.dropCount = in.readByte();
			o.children = new GameObject[in.readByte()];
			for (int c = 0; c < o.children.length; c++) {
				GameObject link = o.children[c] = new GameObject();
				link.prototype = t[in.readByte()];
				link.mapSlot = in.readByte();
				link.attachMode = in.readByte();
			}
			int n = in.readByte();
			o.scripts = new byte[n][];
			o.nextStep = new byte[n];
			o.branchFlags = new byte[n];
			for (int s = 0; s < n; s++) {
				// The length byte is signed, so a script is at most 127 bytes.
				in.readFully(o.scripts[s] = new byte[in.readByte()]);
				o.nextStep[s] = in.readByte();
				o.branchFlags[s] = in.readByte();
			}
			o.startStep = in.readByte();
		}
		in.close();
		// templates is replaced only after the whole file has been read; a failure midway leaves
		// the previous set in place.
		templates = t;
	}

	/**
	 * Reads the level's spawns, the block of four-byte records of bg<level>.map that Background
	 * skips: template index, x, group (-1 for none), gap in 8-pixel steps of scroll since the
	 * spawn before. Records with template -1 come first and declare group g: its drop kind, g,
	 * its bonus factor, 0.
	 */
	public void loadSpawns() throws Exception {
		DataInputStream in = new DataInputStream(openStream("bg" + level + ".map"));
		// Skips the map grid: two ints whose product is its byte count.
		in.readFully(new byte[in.readInt() * in.readInt()]);
		spawns = new byte[in.readInt() * 4];
		in.readFully(spawns);
		in.close();
		// Group numbers must be 0-7.
		groupMembers = new GameObject[8][];
		groupDrops = new byte[8];
		groupBonus = new byte[8];
		// Header records are only those at the front; the first record with another template stops
		// the loop and leaves spawnIndex on the first real spawn.
		for (spawnIndex = 0; spawnIndex < spawns.length && spawns[spawnIndex] == -1; spawnIndex += 4) {
			groupDrops[spawns[spawnIndex + 2]] = spawns[spawnIndex + 1];
			groupBonus[spawns[spawnIndex + 2]] = spawns[spawnIndex + 3];
		}
		int[] count = new int[8];
		// Members are counted per group so each array is exactly full once the group has spawned;
		// group -1 is not counted.
		for (int i = spawnIndex; i < spawns.length; i += 4)
			if (spawns[i + 2] >= 0) count[spawns[i + 2]]++;
		for (int g = 0; g < 8; g++)
			groupMembers[g] = new GameObject[count[g]];
		// The gap is in 8-pixel steps: a gap of 5 means the first spawn at scroll 40. With no
		// spawns this is 0.
		nextSpawnY = spawnIndex < spawns.length ? spawns[spawnIndex + 3] * 8 : 0;
	}

	/** A group is done once all its members have spawned. */
	public boolean isGroupDone(int group) {
		GameObject[] members = groupMembers[group];
		// Members fill in spawn order, so the last slot being set means all have spawned. A group
		// with no members is never done.
		return members.length > 0 && members[members.length - 1] != null;
	}

	/** Play starts here, with the ship handed over by ship select. */
	public void startLevel() throws Exception {
		clearActors();
		// Three planets share one enemy set: levels 0-2 read enemy0.map, levels 3-5 enemy1.map.
		loadTemplates("enemy" + level / 3 + ".map", -1);
		background.loadMap(level);
		loadSpawns();
		scroll = 0;
		boss = null;
		player.reset(false);
		player.disabled = false;
		player.copyScripts(player.shipTemplates[0]);
		player.placeAnchored(width / 2, height + 10, 17, true);
		player.setPosition(player.worldX, player.worldY);
		player.register();
		hudChanged = true;
		MainCanvas.playSound(1, -1);
		if (level == 0) {
			// a new game begins with the story, told over the intro pictures
			DialogMenu.releaseResources();
			// The menu resources are released before the intro pictures are loaded.
			DialogMenu.loadIntroResources();
			DialogMenu story = new DialogMenu();
			story.showDialog(getText(TEXT_STORY), screenWidth, this);
			story.setPosition(0, screenHeight - DialogMenu.tooltipsSprite.getHeight(), Graphics.BOTTOM);
			canvas.setStage(story);
		} else
			canvas.setStage(this);
	}

	public void onUpdate() throws Exception {
		if (player == null) {
			// first update after loading: the main menu
			setScreen(0);
			MainCanvas.playSound(0, -1);
			return;
		}
		if (canvas.consumeKey(MainCanvas.rightSoftKey)) {
			// back soft key: leave for the main menu
			releaseResources();
			setScreen(0);
			MainCanvas.playSound(0, -1);
			return;
		}
		// Two pixels a tick, so a gap step of 8 pixels is four ticks.
		scroll += 2;
		background.setScrollPosition(scroll);
		background.updateSprites();
		// A while loop, so spawns with a gap of 0 enter on the same tick.
		while (spawnIndex < spawns.length && scroll >= nextSpawnY) {
			byte g = spawns[spawnIndex + 2];
			GameObject e = new GameObject(templates[spawns[spawnIndex]]);
			e.group = g;
			// Positions are fixed point with 10 fraction bits. x is read unsigned, 0-255 pixels,
			// so x 120 gives 122880. y is minus half the sprite height, which starts the enemy
			// above the top edge.
			e.setPosition((spawns[spawnIndex + 1] & 0xff) << 10, -e.sprite.getHeight() << 9);
			e.register();
			if (g >= 0) {
				int k = 0;
				while (groupMembers[g][k] != null) k++;
				groupMembers[g][k] = e;
			}
			spawnIndex += 4;
			// Gaps are relative, so each one adds to the previous spawn point.
			if (spawnIndex < spawns.length) nextSpawnY += spawns[spawnIndex + 3] * 8;
		}
		// For example, 100 columns need scroll 2400, which is 1200 ticks at 2 a tick.
		boolean scrolledOut = scroll >= 24 * background.cols && spawnIndex >= spawns.length;
		// Checking boss == null loads the boss once. A beaten boss stays set but removed, so it
		// never returns.
		if (scrolledOut && boss == null && level % 3 == 2) {
			// the third planet of each system ends in its boss
			byte type = (byte) (level / 3);
			// This replaces the enemy templates. Every spawn has already entered by now, so no
			// spawn record indexes them again.
			loadTemplates("boss" + type + ".map", -1);
			boss = new BossSprite(type, templates);
			boss.setPosition(width / 2 << 10, -boss.sprite.getHeight() << 9);
			boss.register();
			MainCanvas.playSound(5, -1);
		}
		updateActors();
		// Game over waits for the player's pause timer to run out, and it is checked before the
		// level-clear test.
		if (player.lives < 0 && player.pauseTimer == 0) {
			endGame();
		} else if (scrolledOut && (boss == null ? !enemiesLeft() : boss.removed)) {
			// cleared: open the next planet and return to the planets
			if (level == maxLevel && maxLevel < 8) maxLevel++;
			save();
			releaseResources();
			MainCanvas.playSound(3, 1);
			new LevelScreen(this, (byte) 1, menu);
		}
	}

	private boolean enemiesLeft() {
		for (int i = 0; i < actorLanes[2].size(); i++)
			if (((GameObject) actorLanes[2].elementAt(i)).team == 0) return true;
		return false;
	}

	/** The last life is lost: a score that earns a place asks for a name, then the table. */
	public void endGame() throws Exception {
		lastScore = player.score;
		releaseResources();
		MainCanvas.playSound(3, 1);
		// The score must be strictly above fifth place; a tie does not enter, and neither does 0
		// against the default table.
		if (lastScore > scores[4])
			canvas.showForm(new NameInputCanvas(this));
		else
			showTable(-1);
	}

	/** NameInputCanvas's submit: the name takes its place in the table. */
	public void setPlayerName(String name) {
		try {
			int row = 4;
			// Rows shift down while the new score beats the row above, so an equal score goes
			// below the older one. For 500, 400, 300, 200, 100, a score of 350 lands in row 2 and
			// 100 drops out.
			while (row > 0 && lastScore > scores[row - 1]) {
				names[row] = names[row - 1];
				scores[row] = scores[row - 1];
				ships[row] = ships[row - 1];
				row--;
			}
			names[row] = name;
			scores[row] = lastScore;
			ships[row] = ship;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The whole table is rewritten in the order the constructor reads it.
			for (int i = 0; i < 5; i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
				out.writeByte(ships[i]);
			}
			canvas.saveRecord("scores", bytes.toByteArray());
			showTable(row);
			// Hands the display back from the name form to the game canvas.
			canvas.showForm(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The high score table, with the row marked that is new (-1 for none). */
	public void showTable(int newRow) throws Exception {
		String[] labels = new String[5];
		ImageSprite[] icons = new ImageSprite[5];
		for (int i = 0; i < 5; i++) {
			labels[i] = "" + scores[i];
			icons[i] = new ImageSprite("shadow" + ships[i]);
		}
		DialogMenu table = new DialogMenu();
		table.showTable(getText(TEXT_TABLE), getText(TEXT_TABLE + 1), names, labels, null, icons, icons[0], false, newRow, this);
		table.setReturnScreen(menu, null);
		canvas.setStage(table);
	}

	public void queueActorAdd(GameObject obj) {
		// Adds and removals are deferred so the actor lists never change while updateActors walks
		// them.
		addQueue.addElement(obj);
	}

	public void queueActorRemove(GameObject obj) {
		removeQueue.addElement(obj);
	}

	private void flushQueues() {
		// Removals go first. An object is taken from every lane whatever its kind.
		for (int i = 0; i < removeQueue.size(); i++) {
			Object obj = removeQueue.elementAt(i);
			activeActors.removeElement(obj);
			for (int lane = 0; lane < 3; lane++)
				actorLanes[lane].removeElement(obj);
		}
		removeQueue.removeAllElements();
		for (int i = 0; i < addQueue.size(); i++) {
			GameObject obj = (GameObject) addQueue.elementAt(i);
			// A queued add that was removed in the meantime, or is already live, is dropped.
			if (!obj.removed && !activeActors.contains(obj)) {
				activeActors.addElement(obj);
				actorLanes[obj.kind].addElement(obj);
			}
		}
		addQueue.removeAllElements();
	}

	/** Moves every actor one tick, then hits the player's side against the enemies' side. */
	public void updateActors() throws Exception {
		// The first flush lets actors registered since the last tick update this tick. The flush
		// after collisions lets additions and removals made during update and onHit take effect
		// before drawing.
		flushQueues();
		for (int i = 0; i < activeActors.size(); i++) {
			GameObject obj = (GameObject) activeActors.elementAt(i);
			// Removed actors stay in the list until the next flush and are skipped here.
			if (!obj.removed) obj.update();
		}
		for (int i = 0; i < actorLanes[1].size(); i++) {
			GameObject a = (GameObject) actorLanes[1].elementAt(i);
			for (int j = 0; j < actorLanes[2].size(); j++) {
				GameObject b = (GameObject) actorLanes[2].elementAt(j);
				// removed is checked for every pair, because an earlier onHit in this loop may
				// already have removed either one.
				if (!a.removed && !b.removed && a.sprite.collidesWith(b.sprite, false)) {
					a.onHit(b);
					b.onHit(a);
				}
			}
		}
		flushQueues();
	}

	public void drawActors(Graphics g) {
		// Actors with a drawLayer outside 0-6 are never drawn.
		for (int layer = 0; layer < 7; layer++)
			for (int i = 0; i < activeActors.size(); i++) {
				GameObject obj = (GameObject) activeActors.elementAt(i);
				if (obj.drawLayer == layer) obj.draw(g);
			}
	}

	public void clearActors() {
		activeActors.removeAllElements();
		// Pending queues are cleared too, so nothing from the old level enters the next.
		addQueue.removeAllElements();
		removeQueue.removeAllElements();
		for (int lane = 0; lane < 3; lane++)
			actorLanes[lane].removeAllElements();
	}

	public void paint(Graphics g) {
		background.paint(g);
		drawActors(g);
		// The score text is rebuilt only when hudChanged is set.
		if (hudChanged || hud == null) {
			hudChanged = false;
			hud = player.score + "";
		}
		// HUD: score, lives, beam charge
		MainCanvas.drawText(g, hud, 2, 2, 1);
		// Lives go below 0 at game over, so the count is shown as at least 0.
		MainCanvas.drawText(g, "*" + Math.max(player.lives, 0), 2, 4 + MainCanvas.charSetHeight((byte) 1), 1);
		g.setColor(0xffffff);
		g.drawRect(width - 53, 2, 50, 6);
		// The fill is half the charge: a charge of 60 draws 30 pixels, and 98 fills the 49 pixels
		// inside the outline.
		g.fillRect(width - 52, 3, player.charge / 2, 5);
	}

	/**
	 * Ship select's backdrop in the map area: a grid drifting by offset (times dirX, dirY) that
	 * opens from its middle line over 20 ticks.
	 */
	public void drawWipe(Graphics g, int w, int x, int h, int y, int ticks, int offset, int dirX, int dirY) {
		// For example, h 200 at tick 10 opens 100 rows centred on the middle line; by tick 20 it
		// is fully open.
		int open = h * ticks / 20;
		// The clip is left set for the caller.
		g.setClip(x, y + (h - open) / 2, w, open);
		g.setColor(0x043842);
		g.fillRect(x, y, w, h);
		g.setColor(0x0098b3);
		for (int i = offset * dirX % 20; i < w; i += 20)
			g.drawLine(x + i, y, x + i, y + h);
		for (int i = offset * dirY % 20; i < h; i += 20)
			g.drawLine(x, y + i, x + w, y + i);
	}

	/**
	 * Draws image in eight horizontal slices from slice first, each as wide as step of steps:
	 * growing (dir 0, the portrait appears) or shrinking (dir 1, it leaves), even slices from the
	 * right, odd ones from the left.
	 */
	public static void drawSlices(Graphics g, int first, int step, int steps, int dir, ImageSprite image, int x, int y, int w, int h) {
		// For example, w 100 at step 3 of 6 shows 50 pixels. steps must not be 0.
		int shown = w * (dir == 0 ? step : steps - step) / steps;
		// The +1 makes eight slices cover h even when it does not divide by 8: h 100 gives 13, and
		// 8 × 13 = 104.
		int sliceH = h / 8 + 1;
		for (int i = first; i < 8; i++) {
			g.setClip(i % 2 == 0 ? x + w - shown : x, y + i * sliceH, shown, sliceH);
			image.draw(g, x, y);
		}
	}
}
