/*
 * Tests the title screen's splash, menu, help, about and options pages by tapping keys and reading
 * the modes and fields they set.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class TitleTest {
	@Test
	public void splashLeadsToTheTitleMenuWithItsImages() throws Exception {
		GameCanvas canvas = Phone.start();
		// Phone.start paints 40 frames; the splash (mode 0) lasts 36, then the title menu.
		assertSame(canvas.titleScreen, canvas.currentState);
		assertEquals(3, canvas.titleScreen.mode);
		// After those 40 frames the title holds three images, the first of them loaded.
		assertEquals(3, canvas.imageCount);
		assertNotNull(canvas.images[0]);
	}

	@Test
	public void menuCursorWrapsBothWays() throws Exception {
		GameScreen title = Phone.title();
		Phone.tap(Phone.UP);
		// UP from entry 0 wraps to 5, so the menu has six entries.
		assertEquals(5, title.menuIndex);
		Phone.tap(Phone.DOWN);
		assertEquals(0, title.menuIndex);
	}

	@Test
	public void helpScrollsAndBackReturns() throws Exception {
		GameScreen title = Phone.title();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(4, title.mode);
		TextScreen text = GameCanvas.textScreen;
		// One DOWN scrolls help at least 20; leaving resets the offset to 0.
		int before = text.scrollOffset;
		Phone.tap(Phone.DOWN);
		assertTrue(text.scrollOffset >= before + 20);
		int down = text.scrollOffset;
		Phone.tap(Phone.UP);
		assertTrue(text.scrollOffset < down);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(3, title.mode);
		assertEquals(0, text.scrollOffset);
	}

	@Test
	public void aboutShowsAndBackReturns() throws Exception {
		GameScreen title = Phone.title();
		for (int i = 0; i < 3; i++) {
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.FIRE);
		assertEquals(6, title.mode);
		Phone.frames(5);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(3, title.mode);
	}

	@Test
	public void optionsToggleSoundAndHoldVolumeWithinBounds() throws Exception {
		GameScreen title = Phone.title();
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		// Two UPs from entry 0 wrap through 5 to 4, the options page in mode 8.
		Phone.tap(Phone.FIRE);
		assertEquals(8, title.mode);
		boolean sound = BaseScreen.soundOn;
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(!sound, BaseScreen.soundOn);
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(sound, BaseScreen.soundOn);
		// Left and right only act on the volume row, which wraps with up and down.
		Phone.tap(Phone.RIGHT);
		// RIGHT on the first row leaves volume at 50; UP wraps to the volume row, where 51 plus 60
		// taps stops at 99 and 120 LEFT taps stop at 0.
		assertEquals(50, volume());
		Phone.tap(Phone.UP);
		Phone.tap(Phone.RIGHT);
		assertEquals(51, volume());
		for (int i = 0; i < 60; i++) {
			Phone.tap(Phone.RIGHT);
		}
		assertEquals(99, volume());
		for (int i = 0; i < 120; i++) {
			Phone.tap(Phone.LEFT);
		}
		assertEquals(0, volume());
		// The sound toggle is refused on the volume row.
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(sound, BaseScreen.soundOn);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(3, title.mode);
	}

	private static int volume() throws Exception {
		// The field is private, so it is opened with setAccessible; getShort reads it as a short
		// before widening to int.
		Field f = BaseScreen.class.getDeclaredField("volume");
		f.setAccessible(true);
		return f.getShort(null);
	}
}
