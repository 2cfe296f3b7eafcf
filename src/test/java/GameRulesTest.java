/*
 * Checks the level rules on level 0 of one booted game, ticked by hand through Handset: the
 * templates loadTemplates reads, the group records loadSpawns reads, the lanes updateActors
 * collides, and a formation's bonus and drop. spawn builds an actor from a template, places it in
 * pixels and registers it. The tests share the game and its actors, so each sees what the others
 * left alive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on: templates, spawns, lanes, formations and power-ups. */
public class GameRulesTest {
	static MainGame game;

	@BeforeClass
	public static void start() throws Exception {
		game = Handset.boot();
		Handset.startLevel(game, 0);
	}

	static GameObject spawn(GameObject template, int x, int y) {
		GameObject obj = new GameObject(template);
		// World positions carry 10 fraction bits, so x << 10 turns pixels into world units: 60
		// becomes 61440.
		obj.setPosition(x << 10, y << 10);
		obj.register();
		return obj;
	}

	@Test
	public void templatesLinkTheirChildrenAndChainTheirScripts() throws Exception {
		GameObject[] enemies = game.templates;
		// The templates are those of enemy0.map, since level 0 / 3 is 0.
		GameObject carrier = enemies[7];
		assertEquals(0, carrier.startStep);
		assertEquals(5, carrier.scripts.length);
		assertEquals(1, carrier.nextStep[0]);
		assertEquals(-1, carrier.nextStep[4]);
		GameObject made = spawn(carrier, 60, 100);
		assertEquals(1, made.children.length);
		// loadTemplates links each child to a template by index, here 9, so the spawned child
		// draws that template's frames.
		assertSame(enemies[9].sprite.frames, made.children[0].sprite.frames);
		assertEquals(0, made.children[0].mapSlot);
		GameObject turret = made.children[0];
		// 40 ticks on, its script drops the turret (opcode 7)
		made.setVelocity(0, 0);
		Handset.tick(game, 45);
		assertEquals(0, made.children.length);
		assertTrue(turret.removed);
	}

	@Test
	public void spawnsDeclareGroupsAndEnterAsTheMapScrolls() throws Exception {
		// groupDrops and groupBonus come from the template -1 records at the head of the spawn
		// block, and each groupMembers length from counting that group's spawn records.
		assertEquals(0, game.groupDrops[0]);
		assertEquals(1, game.groupDrops[1]);
		assertEquals(2, game.groupBonus[1]);
		assertEquals(5, game.groupMembers[0].length);
		assertEquals(4, game.groupMembers[1].length);
		// isGroupDone looks only at the last slot. All five members of group 0 have spawned during
		// startLevel's 20 ticks, but the last member of group 1 has not.
		assertTrue(game.isGroupDone(0));
		assertFalse(game.isGroupDone(1));
		assertEquals(0, game.groupMembers[0][4].group);
	}

	@Test
	public void aFrameOfARegionDrawsThatRegionAndACopiedPopUpDrawsItsDigits() throws Exception {
		Image screen = Image.createImage(60, 20);
		Graphics g = screen.getGraphics();
		// the power-up sheet holds two 12-pixel frames: the second alone is drawn, not the sheet
		new Sprite(new Sprite("powerup").frames[0][1], 12, 12).paintAt(g, 0, 0);
		int[] pixels = new int[3];
		// Each call reads one pixel: at (6, 6), inside the drawn 12-pixel frame, and at (18, 6),
		// past its right edge, where the blank mutable image is still white.
		screen.getRGB(pixels, 0, 1, 6, 6, 1, 1);
		screen.getRGB(pixels, 1, 1, 18, 6, 1, 1);
		new Sprite(Sprite.createTextSprite("100", (byte) 1)).paintAt(g, 30, 0);
		screen.getRGB(pixels, 2, 1, 32, 2, 1, 1);
		assertEquals(0x00ff78, pixels[0] & 0xffffff);
		assertEquals(0xffffff, pixels[1] & 0xffffff);
		assertEquals(0xffe678, pixels[2] & 0xffffff);
	}

	@Test
	public void onlyThePlayersSideHitsTheEnemiesSide() throws Exception {
		// Two enemies and an effect are placed at the same spot. The enemies are both in lane 2,
		// and updateActors only hits lane 1 against lane 2, so neither loses health.
		GameObject enemy = spawn(game.templates[3], 180, 150);
		GameObject other = spawn(game.templates[3], 180, 150);
		GameObject effect = spawn(game.sharedTemplates[1], 180, 150);
		Handset.tick(game, 1);
		int health = enemy.health;
		assertEquals(health, other.health);
		assertTrue(game.actorLanes[0].contains(effect));
		// >> 10 turns world units back into pixels. The shot starts 12 pixels below the enemy, so
		// they overlap on the next tick.
		GameObject shot = spawn(game.player.shipTemplates[5], enemy.worldX >> 10, (enemy.worldY >> 10) + 12);
		shot.parent = game.player;
		Handset.tick(game, 1);
		assertTrue(shot.removed);
		assertTrue(enemy.health < health);
	}

	@Test
	public void aFormationShotDownPaysItsBonusAndItsPowerUpRaisesTheStage() throws Exception {
		GameObject[] members = game.groupMembers[0];
		for (int i = 0; i < members.length - 1; i++)
			members[i].onHit(Handset.shot(game, 50));
		GameObject last = members[members.length - 1];
		int score = game.player.score, health = last.health;
		last.onHit(Handset.shot(game, health));
		// its damage x 5, the kill, and the bonus: 5 members x 100 x factor 1
		assertEquals(score + health * 5 + 100 + 500, game.player.score);
		GameObject drop = null;
		for (int i = 0; i < game.addQueue.size(); i++) {
			GameObject obj = (GameObject) game.addQueue.elementAt(i);
			// The dropped power-up is the queued actor with team 2 and itemType 0.
			if (obj.team == 2 && obj.itemType == 0) drop = obj;
		}
		assertTrue(drop.bounces > 0);
		int stage = game.player.stage;
		drop.setVelocity(0, 0);
		// Putting the drop on the player makes them collide on the next tick, which raises the
		// player's stage by one.
		drop.setPosition(game.player.worldX, game.player.worldY);
		Handset.tick(game, 1);
		assertEquals(stage + 1, game.player.stage);
	}
}
