import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a phone of its own. */
public class ExitTest {
	@Test
	public void exitStoresTheUnlockFlagsAndEndsTheMidlet() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.title();
		// Up from the first entry wraps to the last one, and Fire there requests the exit.
		Phone.tap(Phone.UP);
		MainGameScreen.unlockFlags[1] = true;
		Phone.tap(Phone.FIRE);
		assertTrue(canvas.exitRequested);
		RecordStore store = RecordStore.openRecordStore(GameStrings.recordStoreSms, false);
		byte[] flags = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(28, flags.length);
		assertEquals(1, flags[1]);
		assertEquals(0, flags[8]);
		// The frame loop ends the MIDlet on its next frame: the host goes back to its launcher.
		canvas.startThread();
		// Polls up to 40 times at 50 ms, two seconds in all, for the host to drop the MIDlet.
		for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet; i++) {
			Thread.sleep(50);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}
