import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	private GameCanvas canvas;

	// Runs again on resume: the canvas and its thread start only once.
	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
		// Set on every start, so the same canvas shows again after a resume.
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
