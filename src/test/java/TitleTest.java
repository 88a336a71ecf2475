import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
	@Test
	public void splashLeadsToTheTitleMenu() throws Exception {
		GameCanvas canvas = Phone.start();
		// The host started the game: the splash (mode 0) runs 36 frames, then the title menu.
		Phone.frames(40);
		assertSame(canvas.loadingState, canvas.currentState);
		assertEquals(3, canvas.loadingState.mode);
		assertNotNull(canvas.images[0]);
	}
}
