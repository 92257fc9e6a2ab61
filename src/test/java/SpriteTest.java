/*
 * Drives single sprites by hand against level 1, and level 2 for the stage exit, checking
 * movement, collisions, bonuses, doors, dialogs and drawing. A Form replaces the game's canvas, so
 * the game's paint stops and the tests draw on their own images. Before each test the shared
 * static state is reset and level 1 is reloaded, so no test depends on another's leftovers. Tests
 * call update directly, one tick at a time, so each step can be traced exactly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Level 1: floor at row 19 (the player stands at y 303), low wall at column 20, platform (4) at columns 26-31 row 15,
// slope 5 at column 36, solid 37-38, slope 6 at 39. Sprites: 0 player, 1 enemy (state 2), 2 enemy (state 3, x 680-800),
// 3 dialog trigger, 4 follower of sprite 1, 5 marker, 6 door to level 2.
public class SpriteTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameCanvas canvas = GameMIDletTest.startGame();
		// Off screen, the game's canvas no longer paints: these tests draw on images of their own.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("tests"));
		while (canvas.isShown()) {
			Thread.sleep(10);
		}
	}

	@Before
	public void loadLevel() throws Exception {
		// The game's statics are shared, so every field a test may change is restored before the
		// level reloads.
		GameCanvas.positions = new int[] { 0, 40, 303 };
		GameCanvas.dialogActive = false;
		GameCanvas.scrollLock = false;
		GameCanvas.keyHeld = 0;
		GameCanvas.keyDown = 0;
		GameCanvas.runSpeed = 2;
		GameCanvas.bonusCounts = new int[] { 3, 3, 2 };
		World.load(1);
		World.scrollX = 0;
	}

	private static Sprite place(Sprite sprite, int x, int y) {
		sprite.positionX = x << 8;
		sprite.positionY = y << 8;
		// Centres the scroll on the sprite so on-screen checks such as activatePower see it.
		World.scrollX = x - 120;
		return sprite;
	}

	private static void tick(Sprite sprite, int count) {
		for (int i = 0; i < count; i++) {
			sprite.update();
		}
	}

	private static int pixel(Image image, int x, int y) {
		int rgb[] = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so colours compare as plain 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	private static void clear(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	@Test
	public void loadPutsThePlayerAtPositionsAndScalesEnemiesWithTheLevel() throws Exception {
		GameCanvas.positions = new int[] { 1, 100, 287 };
		World.load(1);
		Sprite player = World.sprites[0];
		assertEquals(100, player.positionX >> 8);
		assertEquals(287, player.positionY >> 8);
		assertTrue(player.flags[0]);
		Sprite enemy = World.sprites[1];
		assertTrue(enemy.mTrackedData[3] >= 3 && enemy.mTrackedData[3] <= 5);
		// Only the second record, at offset 19, is filled: byte 0 is state 2 and byte 2 is 12.
		byte record[] = new byte[38];
		record[19] = 2;
		record[21] = 12;
		GameCanvas.currentLevel = 12;
		enemy.reset();
		enemy.load(record, 19);
		// The expected ranges, 24-26 at level 12 and 50-52 at level 25, grow with currentLevel.
		assertTrue(enemy.mTrackedData[3] >= 24 && enemy.mTrackedData[3] <= 26);
		GameCanvas.currentLevel = 25;
		enemy.reset();
		enemy.load(record, 19);
		assertTrue(enemy.mTrackedData[3] >= 50 && enemy.mTrackedData[3] <= 52);
	}

	@Test
	public void wallStopsThePlayerAndFloorAndPlatformCatchIt() {
		Sprite player = place(World.sprites[0], 280, 303);
		tick(player, 40);
		// 320 - 1 - 15 = 304, which leaves the player's right side at pixel 319, one short of
		// column 20 at x 320.
		assertEquals(320 - 1 - 15, player.positionX >> 8);
		place(player, 100, 200).setAnimation(2, 1);
		tick(player, 40);
		assertEquals(303, player.positionY >> 8);
		assertEquals(0, player.mAnimation);
		GameCanvas.runSpeed = 0;
		// With runSpeed 0 the player stays at x 440, column 27, over the platform at row 15 (y
		// 240), and lands at y 239.
		place(player, 440, 303).setAnimation(1, 1);
		tick(player, 60);
		assertEquals(239, player.positionY >> 8);
	}

	@Test
	public void slopesCarryThePlayerOverTheHill() {
		Sprite player = place(World.sprites[0], 540, 303);
		int top = 303;
		for (int i = 0; i < 60; i++) {
			player.update();
			top = Math.min(top, player.positionY >> 8);
		}
		// The top of 287 is 303 - 16, one tile up the hill; the player then comes down past x 640
		// to the floor again.
		assertEquals(287, top);
		assertTrue((player.positionX >> 8) > 640);
		assertEquals(303, player.positionY >> 8);
	}

	@Test
	public void enemiesStopAtAWallALedgeAndTheirMaxX() {
		Sprite walker = place(World.sprites[1], 400, 303);
		tick(walker, 100);
		// 21 * 16 + 7 = 343, just right of the wall at column 20.
		assertEquals(21 * 16 + 7, walker.positionX >> 8);
		Sprite guard = place(World.sprites[2], 720, 303);
		tick(guard, 200);
		// The guard ends at 801, just past its range of 680-800.
		assertEquals(801, guard.positionX >> 8);
		place(guard, 480, 239);
		tick(guard, 100);
		assertEquals(520, guard.positionX >> 8);
		assertEquals(239, guard.positionY >> 8);
	}

	@Test
	public void jumpsSpendTheBonusOnlyInTheAir() {
		Sprite player = World.sprites[0];
		tick(player, 10);
		// keyDown 4 is the KEY_NUM2 bit; a jump started on the ground leaves the bonus at 3.
		GameCanvas.keyDown = 4;
		player.update();
		assertEquals(1, player.mAnimation);
		assertEquals(-0x600, player.velocityY);
		assertEquals(3, GameCanvas.bonusCounts[0]);
		GameCanvas.bonusCounts[0] = 1;
		// keyDown is not cleared by update, so this second tick is a jump in the air and spends
		// the last bonus.
		player.update();
		assertEquals(0, GameCanvas.bonusCounts[0]);
		assertEquals(-0x600, player.velocityY);
		player.update();
		// With the bonus at 0 no new jump starts, and the velocity only gains 0x40 from one tick.
		assertEquals(-0x600 + 0x40, player.velocityY);
	}

	@Test
	public void downAndPowerSpendTheirBonus() {
		Sprite player = World.sprites[0];
		tick(player, 10);
		// 0x100 is bit 8, KEY_NUM8: the down move, which takes the count from 3 to 2.
		GameCanvas.keyHeld = 0x100;
		player.update();
		assertEquals(3, player.mAnimation);
		assertEquals(2, GameCanvas.bonusCounts[1]);
		GameCanvas.keyHeld = 0;
		Sprite enemy = World.sprites[1];
		World.scrollX = 300;
		// keyDown 2 is KEY_NUM1, the power; scrollX 300 puts sprite 1 on screen so it can be hit.
		GameCanvas.keyDown = 2;
		player.update();
		assertEquals(1, GameCanvas.bonusCounts[2]);
		assertFalse(enemy.flags[2] || enemy.flags[3]);
		// The second press finds no enemy left to hit, and the count stays at 1.
		player.update();
		assertEquals(1, GameCanvas.bonusCounts[2]);
	}

	@Test
	public void doorSendsThePlayerToItsLevel() {
		// The door must overwrite this whole array with level 2's spawn.
		GameCanvas.positions = new int[] { 1, 0, 0 };
		place(World.sprites[0], 870, 303);
		World.sprites[6].update();
		assertTrue(GameCanvas.showHelp && GameCanvas.scrollLock);
		assertEquals(2, GameCanvas.nextLevel);
		assertArrayEquals(new int[] { 0, 40, 303 }, GameCanvas.positions);
	}

	@Test
	public void stageExitAndDialogTriggerOpenTheirDialog() throws Exception {
		Sprite dialog = World.sprites[3];
		// Preset so the test can see the trigger clear it.
		World.sprites[4].mTrackedData[0] = 5;
		place(World.sprites[0], 130, 303);
		dialog.update();
		assertTrue(GameCanvas.dialogActive);
		assertEquals(1, GameCanvas.dialog);
		assertFalse(dialog.flags[2] || dialog.flags[3]);
		assertEquals(0, World.sprites[4].mTrackedData[0]);
		GameCanvas.dialogActive = false;
		World.load(2);
		Sprite exit = World.sprites[1];
		place(World.sprites[0], 310, 303);
		exit.update();
		assertTrue(GameCanvas.dialogActive && GameCanvas.showHelp);
		assertEquals(0, GameCanvas.dialog);
		assertEquals(1, GameCanvas.nextLevel);
		// Level 2's exit sends the player back to level 1 at (60, 303).
		assertEquals(60, GameCanvas.positions[1]);
		assertEquals(303, GameCanvas.positions[2]);
		assertFalse(exit.flags[2] || exit.flags[3]);
	}

	@Test
	public void markerRunsAtThePlayersHeightAndFollowerTracksItsSprite() {
		place(World.sprites[0], 100, 200);
		Sprite marker = World.sprites[5];
		tick(marker, 2);
		// After two ticks the marker is at x 42 and has taken the player's y of 200.
		assertEquals(42, marker.positionX >> 8);
		assertEquals(200, marker.positionY >> 8);
		place(World.sprites[1], 380, 290);
		Sprite follower = World.sprites[4];
		follower.update();
		assertEquals(380, follower.positionX >> 8);
		assertEquals(290, follower.positionY >> 8);
	}

	@Test
	public void drawMirrorsWhenFacingLeftAndAnimatesOnlyInPlay() {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		GameCanvas.graphics = g;
		Sprite player = place(World.sprites[0], 100, 303);
		clear(g);
		player.draw(0, 0);
		assertEquals(0xFFFFFF, pixel(image, 100, 290));
		assertEquals(0, pixel(image, 99, 290));
		player.setFlipped(true);
		clear(g);
		player.draw(0, 0);
		assertEquals(0xFFFFFF, pixel(image, 99, 290));
		assertEquals(0, pixel(image, 100, 290));
		// Frames advance only while gameState is 7 and no dialog is open, so the six draws below
		// keep the first frame.
		player.setAnimation(0, 1);
		GameCanvas.gameState = 0;
		for (int i = 0; i < 3; i++) {
			player.draw(0, 0);
		}
		GameCanvas.gameState = 7;
		GameCanvas.dialogActive = true;
		for (int i = 0; i < 3; i++) {
			player.draw(0, 0);
		}
		clear(g);
		player.draw(0, 0);
		assertEquals(0xFFFFFF, pixel(image, 99, 303 - 31));
		GameCanvas.dialogActive = false;
		// Two draws in play change the frame, so the pixel that was white turns black.
		player.draw(0, 0);
		player.draw(0, 0);
		clear(g);
		player.draw(0, 0);
		assertEquals(0, pixel(image, 99, 303 - 31));
	}

	@Test
	public void changeStateDropsTheUnusedImageAndReset() {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		GameCanvas.graphics = g;
		Sprite player = place(World.sprites[0], 100, 303);
		// No sprite keeps state 0, so its tile set drops its image.
		player.changeState(2, 0, true);
		assertNull(World.tileSets[0].image);
		clear(g);
		player.draw(0, 0);
		assertEquals(0xFFFFFF, pixel(image, 95, 295));
		assertEquals(0, pixel(image, 95, 285));
		player.changeState(0, 0, true);
		assertNotNull(World.tileSets[0].image);
		assertNotNull(World.tileSets[2].image);
		clear(g);
		player.draw(0, 0);
		assertEquals(0xFFFFFF, pixel(image, 100, 280));
		// reset clears position, animation (to -1) and the draw flag.
		player.reset();
		assertEquals(0, player.positionX);
		assertEquals(-1, player.mAnimation);
		assertFalse(player.flags[2]);
	}
}
