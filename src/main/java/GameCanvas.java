/*
 * Runs the game's screen, input and main loop, and keeps the shared game state in static fields
 * that World fills on each level load. A thread runs run(). Every 50 ms, unless a dialog or the
 * help screen is up, it updates every sprite and recentres the scroll window on the player. It
 * then asks for a repaint. A key press first closes a dialog, then on the help screen loads level
 * nextLevel, and only otherwise sets bits in keyHeld and keyDown. paint shows either the help text
 * alone, or the tiles, visible sprites, status line and any dialog box.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static final int screenWidth = 240;
	public static final int screenHeight = 320;
	public static final int tileWidth = 16;
	public static final int tileHeight = 16;
	public static final int maxLives = 3;
	/**
	 * Map size in tiles, set by World.load; tiles holds mapWidth[0] * mapHeight entries, row by
	 * row.
	 */
	public static int[] mapWidth = new int[1];
	public static int mapHeight;
	// Tile types, row by row: 0-2 empty, 3 solid, 4 platform, 5 slope rising right, 6 slope rising left.
	public static byte[] tiles;
	public static Graphics graphics;
	public static int gameState;
	public static int currentLevel;
	public static Random random = new Random();
	// Bit n is KEY_NUMn; then UP, DOWN, LEFT, RIGHT, FIRE from bit 10.
	public static int keyHeld;
	/**
	 * Keys pressed since the last game tick, in the keyHeld bit layout; run clears it after each
	 * update pass, so a single press reaches one pass only.
	 */
	public static int keyDown;
	public static int runSpeed = 2;
	// Jumps in the air, down-key moves, powers.
	public static int[] bonusCounts = { 3, 3, 2 };
	public static boolean dialogActive;
	/**
	 * Index into dialogs, drawn while dialogActive is true.
	 */
	public static int dialog;
	/**
	 * While true, run skips updates and paint shows the help text; it starts true so the first key
	 * press loads the first level.
	 */
	public static boolean showHelp = true;
	public static boolean scrollLock;
	public static boolean noSound;
	// Facing, x, y in pixels of the player in level nextLevel.
	public static int[] positions = { 0, 40, 303 };
	public static int nextLevel = 1;
	private static final String[] dialogs = { "Stage clear!", "A wall ahead: jump it!" };
	private static final String[] help = { "2, 5, UP, FIRE: jump", "2 again in the air: bonus jump",
			"8, DOWN: down move", "4, 6: shift left, right", "1: power", "Press a key" };

	public GameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Big-endian: bytes 0x01, 0x2C at offset give (1 << 8) | 44 = 300.
	 */
	public static int readUnsignedShortAt(byte data[], int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	/**
	 * Coordinates outside the map read as type 0, empty, so edges never index past tiles; with
	 * width 60, (3, 2) reads tiles[123].
	 */
	public static int tileTypeAt(int tx, int ty) {
		if (tx < 0 || ty < 0 || tx >= mapWidth[0] || ty >= mapHeight) {
			return 0;
		}
		return tiles[ty * mapWidth[0] + tx];
	}

	// Knocks out every active enemy on screen; true when one was hit.
	public static boolean activatePower() {
		boolean hit = false;
		for (int i = 0; i < World.sprites.length; i++) {
			Sprite s = World.sprites[i];
			// Positions are kept in 1/256 pixel, so >> 8 gives pixels and subtracting the scroll
			// gives screen coordinates.
			int x = (s.positionX >> 8) - World.scrollX;
			int y = (s.positionY >> 8) - World.scrollY;
			// Only sprites in states 2 to 8 with flags[3] set and on screen count; clearing
			// flags[2] also stops paint from drawing them.
			if (s.mSpriteState >= 2 && s.mSpriteState <= 8 && s.flags[3]
					&& x >= 0 && x < screenWidth && y >= 0 && y < screenHeight) {
				s.flags[2] = false;
				s.flags[3] = false;
				hit = true;
			}
		}
		return hit;
	}

	public static void startDialog(int id) {
		dialog = id;
		dialogActive = true;
	}

	public static void setStage(int stage, int index) {
		nextLevel = stage;
		// The spawn point comes from the sprite's mTrackedData[2] and [3]; positions[0] keeps its
		// old value.
		positions[1] = World.sprites[index].mTrackedData[2];
		positions[2] = World.sprites[index].mTrackedData[3];
		// The loop freezes here, and the next key press loads nextLevel through keyPressed.
		showHelp = true;
	}

	public static void resetAnim(int state) {
		for (int i = 0; i < World.sprites.length; i++) {
			if (World.sprites[i].mSpriteState == state) {
				// Restarts the sprite's current animation rather than switching to another one.
				World.sprites[i].setAnimation(World.sprites[i].mAnimation, 1);
			}
		}
	}

	public static void idle() {
		System.gc();
	}

	public final void run() {
		while (true) {
			if (!dialogActive && !showHelp) {
				for (int i = 0; i < World.sprites.length; i++) {
					World.sprites[i].update();
				}
				Sprite player = World.sprites[0];
				// Keeps the player 80 px from the left edge: at x 300 this gives 220, clamped to
				// minScrollX..maxScrollX.
				World.scrollX = Math.max(World.minScrollX, Math.min(World.maxScrollX, (player.positionX >> 8) - 80));
				// The outer max is applied last, so a map shorter than the screen scrolls to 0
				// rather than a negative value.
				World.scrollY = Math.max(0, Math.min(mapHeight * tileHeight - screenHeight, (player.positionY >> 8) - 160));
				// Cleared only after all sprites have updated, so each of them sees the same
				// presses in this pass.
				keyDown = 0;
			}
			repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		// When a dialog and the help flag are both set, the dialog is drawn over the game first;
		// the help text appears after a key closes it.
		if (showHelp && !dialogActive) {
			for (int i = 0; i < help.length; i++) {
				g.drawString(help[i], 10, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		// Published for sprite drawing, which receives only the scroll offsets.
		graphics = g;
		// Inclusive bounds draw one extra row and column so partly visible tiles at the edges are
		// covered.
		for (int ty = World.scrollY / tileHeight; ty <= (World.scrollY + screenHeight) / tileHeight; ty++) {
			for (int tx = World.scrollX / tileWidth; tx <= (World.scrollX + screenWidth) / tileWidth; tx++) {
				int x = tx * tileWidth - World.scrollX;
				int y = ty * tileHeight - World.scrollY;
				int type = tileTypeAt(tx, ty);
				g.setColor(type == 4 ? 0x40A040 : 0x8B5A2B);
				if (type == 3) {
					g.fillRect(x, y, tileWidth, tileHeight);
				} else if (type == 4) {
					g.fillRect(x, y, tileWidth, 4);
				} else if (type == 5) {
					g.fillTriangle(x, y + tileHeight, x + tileWidth, y + tileHeight, x + tileWidth, y);
				} else if (type == 6) {
					g.fillTriangle(x, y, x, y + tileHeight, x + tileWidth, y + tileHeight);
				}
			}
		}
		for (int i = 0; i < World.sprites.length; i++) {
			if (World.sprites[i].flags[2]) {
				World.sprites[i].draw(World.scrollX, World.scrollY);
			}
		}
		// Resets the full-screen clip for the status line, whatever clip sprite drawing left
		// behind.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFF00);
		g.drawString("Level " + currentLevel + "  Jumps " + bonusCounts[0] + "  Down " + bonusCounts[1]
				+ "  Power " + bonusCounts[2], 2, 2, Graphics.TOP | Graphics.LEFT);
		if (dialogActive) {
			g.setColor(0x202080);
			g.fillRect(10, 120, screenWidth - 20, 60);
			g.setColor(0xFFFFFF);
			g.drawString(dialogs[dialog], 20, 130, Graphics.TOP | Graphics.LEFT);
			g.drawString("Press a key", 20, 155, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void keyPressed(int keyCode) {
		if (dialogActive) {
			// A key that closes a dialog is consumed and sets no bits.
			dialogActive = false;
		} else if (showHelp) {
			try {
				World.load(nextLevel);
			} catch (IOException e) {
				// The unchecked exception lets the failure escape keyPressed, which cannot declare
				// IOException.
				throw new RuntimeException(e.toString());
			}
			scrollLock = false;
			noSound = false;
			showHelp = false;
		} else {
			int bit = keyBit(keyCode);
			keyHeld |= bit;
			keyDown |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		// Clears the bits even for a key whose press was consumed, which has no effect because
		// those bits were never set.
		keyHeld &= ~keyBit(keyCode);
	}

	private int keyBit(int keyCode) {
		// KEY_NUM2 gives bit 2, value 4; a key that is also a game action sets both bits.
		int bit = (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) ? 1 << (keyCode - KEY_NUM0) : 0;
		int action = getGameAction(keyCode);
		if (action == UP) {
			bit |= 1 << 10;
		} else if (action == DOWN) {
			bit |= 1 << 11;
		} else if (action == LEFT) {
			bit |= 1 << 12;
		} else if (action == RIGHT) {
			bit |= 1 << 13;
		} else if (action == FIRE) {
			bit |= 1 << 14;
		}
		return bit;
	}
}
