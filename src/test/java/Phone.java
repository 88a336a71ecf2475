import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator with no window, in this JVM, then stops its frame thread so
 * a test drives the canvas itself: key codes in, frames painted into an off-screen image.
 */
final class Phone {
	static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static GameCanvas canvas;
	static Graphics g;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "GameMIDlet" }));
			host.setDaemon(true);
			host.start();
			for (int i = 0; i < 200 && (BaseScreen.canvas == null || BaseScreen.canvas.thread == null); i++) {
				Thread.sleep(50);
			}
			canvas = BaseScreen.canvas;
			g = Image.createImage(176, 204).getGraphics();
			canvas.thread = null;
			Thread.sleep(300);
		}
		return canvas;
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.paint(g);
		}
	}

	/** A key press and release with one frame between, as a tap. */
	static void tap(int keyCode) {
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	/** The title menu, as the program reaches it from the other screens. */
	static GameScreen title() throws Exception {
		start();
		canvas.loadingState.openMenu((byte) 0);
		canvas.screenManager.switchScreen(canvas.currentState, canvas.loadingState, (byte) 3);
		frames(1);
		return canvas.loadingState;
	}
}
