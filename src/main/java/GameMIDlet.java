import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the game canvas and runs its frame thread. */
public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// The canvas is made once; after a pause startApp shows the same canvas and calls
		// startThread again.
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
