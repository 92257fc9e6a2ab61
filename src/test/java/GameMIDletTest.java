/*
 * Starts the game under MicroEmulator with no window and drives it through key callbacks from the
 * test thread, while the game thread runs on its own. All tests share one running game, so its
 * state carries over from one test to the next. They run in name order: the first leaves level 1
 * loaded, the second sends the player through the door to level 2, and the third checks that
 * pausing and resuming neither adds a game thread nor replaces the canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Name order is required because each test continues from the state the previous one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {

	private static GameCanvas canvas;

	// Starts GameMIDlet as MicroEmulator does, with no window; the game opens on the help screen.
	static GameCanvas startGame() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		// Polls for up to 100 × 50 ms for the MIDlet and its canvas to appear.
		for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == null
				|| Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null); i++) {
			Thread.sleep(50);
		}
		return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	@BeforeClass
	public static void start() throws Exception {
		canvas = startGame();
	}

	@Test
	public void aKeyOnTheHelpScreenStartsLevelOne() throws Exception {
		assertTrue(GameCanvas.showHelp);
		canvas.keyPressed(Canvas.KEY_NUM0);
		assertEquals(1, GameCanvas.currentLevel);
		Sprite player = World.sprites[0];
		// The player moves without input, so the test waits until it passes x 60.
		for (int i = 0; i < 100 && (player.positionX >> 8) < 60; i++) {
			Thread.sleep(50);
		}
		assertTrue((player.positionX >> 8) >= 60);
		assertFalse(GameCanvas.showHelp);
		// The release clears keyHeld at once, but keyDown keeps bit 4 until the next tick, so the
		// jump still starts, shown by animation 1.
		canvas.keyPressed(Canvas.KEY_NUM2);
		canvas.keyReleased(Canvas.KEY_NUM2);
		assertEquals(0, GameCanvas.keyHeld);
		for (int i = 0; i < 20 && player.mAnimation != 1; i++) {
			Thread.sleep(25);
		}
		assertEquals(1, player.mAnimation);
	}

	@Test
	public void doorShowsTheHelpScreenAndAKeyLoadsItsLevel() throws Exception {
		// An open dialog freezes updates, so the sprite edits below do not race the game thread.
		GameCanvas.startDialog(0);
		Thread.sleep(200);
		// Disables the dialog trigger so it does not reopen a dialog once play resumes.
		World.sprites[3].flags[3] = false;
		World.sprites[0].positionX = 870 << 8;
		World.sprites[0].positionY = 303 << 8;
		canvas.keyPressed(Canvas.KEY_NUM0);
		assertFalse(GameCanvas.dialogActive);
		for (int i = 0; i < 100 && !GameCanvas.showHelp; i++) {
			Thread.sleep(50);
		}
		assertTrue(GameCanvas.showHelp);
		canvas.keyPressed(Canvas.KEY_NUM0);
		assertEquals(2, GameCanvas.currentLevel);
		int x = World.sprites[0].positionX >> 8;
		// Level 2 spawns at x 40, and the player may have moved a little before this check.
		assertTrue(x >= 40 && x < 60);
		assertFalse(GameCanvas.showHelp || GameCanvas.scrollLock);
	}

	@Test
	public void pauseAndResumeKeepOneGameThread() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		for (int i = 0; i < 2; i++) {
			access.pauseApp();
			access.startApp();
		}
		Thread.sleep(200);
		int gameThreads = 0;
		// Counts the threads that are inside GameCanvas.run; two pause and resume cycles must
		// leave exactly one.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					gameThreads++;
				}
			}
		}
		assertEquals(1, gameThreads);
		assertSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
	}
}
