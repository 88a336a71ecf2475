/**
 * Swaps the canvas's screen: it drops the old screen's images, loads the new screen's image list
 * in order, puts the new screen in the mode given and, where asked, sets it up.
 */
public final class ScreenManager {
	private GameCanvas canvas;

	public final void attach(GameCanvas canvas) {
		this.canvas = canvas;
		BaseScreen.canvas = canvas;
	}

	/** Keeps the mode the new screen is already in. */
	public final void switchScreen(BaseScreen from, BaseScreen to, boolean setUp) {
		switchScreen(from, to, to.mode, setUp);
	}

	public final void switchScreen(BaseScreen from, BaseScreen to, byte mode) {
		switchScreen(from, to, mode, true);
	}

	public final void switchScreen(BaseScreen from, BaseScreen to, byte mode, boolean setUp) {
		if (from != null) {
			// The old screen's update runs before the new images load, and currentState changes
			// last, once the new screen is loaded, in its mode and set up.
			from.update();
		}
		for (int i = 0; i < to.items.size(); i++) {
			canvas.loadImage((String) to.items.elementAt(i));
		}
		to.mode = mode;
		if (setUp) {
			to.setScreen(canvas);
		}
		canvas.currentState = to;
	}
}
