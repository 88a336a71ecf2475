/*
 * Checks saving from the field menu and loading from the title menu's slot list, the save store's
 * record layout, and that a new game reads unlock flags from a second store. saveInSlot needs the
 * field in mode 0 and closes the menu after.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
	static void saveInSlot(int slot) {
		Phone.tap(Phone.SOFT_RIGHT);
		MenuTest.page(3);
		Phone.tap(Phone.FIRE);
		assertEquals(7, Phone.canvas.fieldScreen.mode);
		// Mode 7 is the slot list, slot 0 at the top; a save that succeeds shows savedText and
		// returns to mode 2.
		for (int i = 0; i < slot; i++) {
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.FIRE);
		assertEquals(GameStrings.savedText, BaseScreen.messageText.toString());
		assertEquals(2, Phone.canvas.fieldScreen.mode);
		Phone.tap(Phone.SOFT_LEFT);
	}

	@Test
	public void aSavedGameLoadsBackAsItWas() throws Exception {
		PlayerState hero = Phone.toField();
		GameCanvas canvas = Phone.canvas;
		hero.gainExp(45);
		hero.hp = 33;
		hero.mp = 7;
		hero.gold = 12;
		hero.giveItem((short) 1);
		hero.equip(1, 0);
		// gearLists[3] gains piece 15 so a list other than the swords is saved too.
		hero.gearLists[3].addElement(new short[] { 15, 1 });
		saveInSlot(2);
		byte[] saved = snapshot(hero);
		Phone.title();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(5, canvas.titleScreen.mode);
		// Title entry 1 opens the load list (mode 5): slot 2 records stage 1, and -1 marks empty
		// slot 0.
		assertEquals(1, GameScreen.slotStages[2]);
		assertEquals(-1, GameScreen.slotStages[0]);
		// An empty slot does nothing.
		Phone.tap(Phone.FIRE);
		assertEquals(5, canvas.titleScreen.mode);
		// UP from slot 0 wraps to slot 2; loading makes a new PlayerState whose snapshot equals
		// the saved one, and one step right shows the field takes input.
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		assertSame(canvas.fieldScreen, canvas.currentState);
		assertEquals(0, canvas.fieldScreen.mode);
		assertNotSame(hero, MainGameScreen.player);
		assertEquals(1, MainGameScreen.stage.stageIndex);
		assertArrayEquals(saved, snapshot(MainGameScreen.player));
		Phone.walk(Phone.RIGHT, 1);
		assertEquals(hero.tilePos + 1, MainGameScreen.player.tilePos);
	}

	/** Every field a saved game keeps, written out for comparison. */
	static byte[] snapshot(PlayerState p) {
		StringBuilder s = new StringBuilder();
		s.append(p.tilePos).append(p.direction).append(p.progress).append(',').append(p.hp).append(',').append(p.mp).append(',')
				.append(p.maxHp).append(',').append(p.maxMp).append(Arrays.toString(p.attributes)).append(p.attack).append(',')
				.append(p.defense).append(',').append(p.level).append(',').append(p.exp).append(',').append(p.nextExp).append(',')
				.append(p.expBonus).append(',').append(p.gold).append(Arrays.toString(p.wornGear)).append(Arrays.toString(p.ownStats));
		// Skills are compared by type, and '|' closes each gear list so a piece cannot seem to
		// move from one list to the next.
		for (int i = 0; i < p.skillCount; i++) {
			s.append('s').append(p.getSkill(i).type);
		}
		for (int i = 0; i < p.itemCount; i++) {
			s.append(Arrays.toString(p.items[i]));
		}
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < p.gearLists[i].size(); j++) {
				s.append(Arrays.toString((short[]) p.gearLists[i].elementAt(j)));
			}
			s.append('|');
		}
		return s.toString().getBytes();
	}

	@Test
	public void anEmptyStoreGetsThreeEmptySlotsAndEachSaveCountsInTheHeader() throws Exception {
		Phone.newGame();
		RecordStore.deleteRecordStore(Resources.saveStore);
		// loadSaveSlots rebuilds a deleted store as four records: slot record 1 holds only -1, and
		// record 4 starts with the int 1.
		GameScreen.loadSaveSlots();
		RecordStore store = RecordStore.openRecordStore(Resources.saveStore, false);
		assertEquals(4, store.getNumRecords());
		assertArrayEquals(new byte[] { -1 }, store.getRecord(1));
		assertEquals(1, new DataInputStream(new ByteArrayInputStream(store.getRecord(4))).readInt());
		store.closeRecordStore();
		saveInSlot(0);
		saveInSlot(1);
		store = RecordStore.openRecordStore(Resources.saveStore, false);
		// Each save adds one to that int, 1 + 2 = 3; slotProgress reads back 1 and 2, its value at
		// each save.
		assertEquals(3, new DataInputStream(new ByteArrayInputStream(store.getRecord(4))).readInt());
		store.closeRecordStore();
		GameScreen.loadSaveSlots();
		assertEquals(1, GameScreen.slotProgress[0]);
		assertEquals(2, GameScreen.slotProgress[1]);
		assertEquals(3, GameScreen.storeVersion);
		// A write that fails (its slot record gone) shows no confirmation.
		Phone.tap(Phone.SOFT_RIGHT);
		MenuTest.page(3);
		Phone.tap(Phone.FIRE);
		assertEquals(7, Phone.canvas.fieldScreen.mode);
		store = RecordStore.openRecordStore(Resources.saveStore, false);
		// Deleting record 1 after the slot list opens makes the slot 0 save fail; messageText was
		// cleared, so an empty text shows no confirmation was written.
		store.deleteRecord(1);
		store.closeRecordStore();
		BaseScreen.messageText.setLength(0);
		Phone.tap(Phone.FIRE);
		assertEquals(2, Phone.canvas.fieldScreen.mode);
		assertEquals("", BaseScreen.messageText.toString());
		// The other tests start from a whole store.
		RecordStore.deleteRecordStore(Resources.saveStore);
	}

	@Test
	public void aNewGameReadsTheStoredUnlockFlags() throws Exception {
		Phone.start();
		ByteArrayOutputStream flags = new ByteArrayOutputStream();
		for (int i = 0; i < MainGameScreen.unlockFlags.length; i++) {
			// One byte per flag, only index 8 set, stored before newGame reads them.
			flags.write(i == 8 ? 1 : 0);
		}
		RecordStore store = RecordStore.openRecordStore(GameStrings.recordStoreSms, true);
		store.addRecord(flags.toByteArray(), 0, flags.size());
		store.closeRecordStore();
		Phone.newGame();
		assertTrue(MainGameScreen.unlockFlags[8]);
		assertFalse(MainGameScreen.unlockFlags[0]);
	}
}
