import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator with no window, in this JVM, then stops its frame thread so
 * a test drives the canvas itself: key codes in, frames painted into an off-screen image.
 */
final class Phone {
	static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int STAR = 42, POUND = 35, KEY_7 = 55, KEY_9 = 57;
	static GameCanvas canvas;
	static Graphics g;

	/**
	 * One phone serves every test in this JVM. Its state carries over, which is why each test
	 * opens the title menu or a new game.
	 */
	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			// The daemon thread lets the JVM exit after the tests. The system class loader lets
			// the test read the MIDlet's statics, such as BaseScreen.canvas.
			Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "GameMIDlet" }));
			host.setDaemon(true);
			host.start();
			// Waits up to 200 times 50 ms, ten seconds, for the canvas and its frame thread.
			for (int i = 0; i < 200 && (BaseScreen.canvas == null || BaseScreen.canvas.thread == null); i++) {
				Thread.sleep(50);
			}
			canvas = BaseScreen.canvas;
			// Clearing the thread ends the frame loop. The 300 ms let a frame already under way
			// finish before the test paints.
			canvas.thread = null;
			Thread.sleep(300);
			g = Image.createImage(176, 204).getGraphics();
			// Forty frames get past the 36-frame splash to the title menu.
			frames(40);
		}
		return canvas;
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.paint(g);
		}
	}

	/** Paints frames until the condition holds; false when it never did. */
	static boolean until(BooleanSupplier done, int max) {
		for (int i = 0; i < max; i++) {
			if (done.getAsBoolean()) {
				return true;
			}
			frames(1);
		}
		// A last check, so that a condition met by the final frame still counts.
		return done.getAsBoolean();
	}

	/** A key press and release with a frame after each. */
	static void tap(int keyCode) {
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	/** The title menu, as the program reaches it from the other screens. */
	static GameScreen title() throws Exception {
		start();
		canvas.titleScreen.openMenu((byte) 0);
		canvas.screenManager.switchScreen(canvas.currentState, canvas.titleScreen, (byte) 3);
		frames(1);
		return canvas.titleScreen;
	}

	/** New game from the title menu, intro and story skipped: the hero stands on the town stage. */
	static PlayerState newGame() throws Exception {
		title();
		tap(FIRE);
		// The two soft-key taps skip the intro and the story.
		tap(SOFT_LEFT);
		tap(SOFT_LEFT);
		frames(2);
		return MainGameScreen.player;
	}

	/** Holds the arrow while the hero walks the given number of tiles, or until the field stops. */
	static void walk(int key, int tiles) {
		canvas.keyPressed(key);
		// Six frames per tile, less one, as the wait below finishes the last step. The loop stops
		// early if the field leaves mode 0.
		for (int i = 0; i < tiles * 6 - 1 && onField(); i++) {
			frames(1);
		}
		canvas.keyReleased(key);
		until(() -> !onField() || MainGameScreen.player.moveState == 4, 8);
	}

	static boolean onField() {
		return canvas.currentState == canvas.fieldScreen && canvas.fieldScreen.mode == 0;
	}

	/** Runs a scene's script, turning every dialog page, until the field is back. */
	static void runScript() {
		until(() -> {
			if (canvas.currentState == canvas.fieldScreen && canvas.fieldScreen.mode == 4) {
				canvas.keyPressed(DOWN);
			}
			return onField();
		}, 2000);
	}

	/** Walks the town to the gate and on to the field stage, after the elder's talk. */
	static PlayerState toField() throws Exception {
		PlayerState hero = newGame();
		walk(UP, 3);
		runScript();
		walk(DOWN, 1);
		walk(RIGHT, 16);
		until(() -> MainGameScreen.stage.stageIndex == 1 && onField(), 10);
		return hero;
	}

	static int tile(int col, int row) {
		// Row-major index that uses the current stage's width: (10,16) is 16 * mapWidth + 10.
		return row * MainGameScreen.stage.stageData.mapWidth + col;
	}
}
