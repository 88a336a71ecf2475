/*
 * Tests the field menu opened by the right soft key: status, gear, items, system and skills pages.
 * page is shared with SaveTest and finds a page by the kind in iconStates[menuIndex][0], not by
 * its position.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	/** A new hero, with the field menu opened by the soft key on its status page. */
	static PlayerState openMenu() throws Exception {
		PlayerState hero = Phone.newGame();
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.canvas.fieldScreen.mode);
		return hero;
	}

	static void page(int kind) {
		while (BaseScreen.iconStates[Phone.canvas.fieldScreen.menuIndex][0] != kind) {
			Phone.tap(Phone.RIGHT);
		}
	}

	@Test
	public void statusPageShowsAndBackReturnsToTheField() throws Exception {
		PlayerState hero = openMenu();
		GameCanvas canvas = Phone.canvas;
		int tile = hero.tilePos;
		// The open menu leaves 7 images loaded; closing it brings back the field's 17 and leaves
		// the hero's tile as it was.
		assertEquals(7, canvas.imageCount);
		assertEquals(0, BaseScreen.iconStates[canvas.fieldScreen.menuIndex][0]);
		Phone.frames(3);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(0, canvas.fieldScreen.mode);
		assertEquals(17, canvas.imageCount);
		assertEquals(tile, hero.tilePos);
		// Left from the status page wraps to the last page.
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.tap(Phone.LEFT);
		assertEquals(4, canvas.fieldScreen.menuIndex);
	}

	@Test
	public void gearIsEquippedOnlyAtItsLevelAndTheStatsFollow() throws Exception {
		PlayerState hero = openMenu();
		MainGameScreen menu = Phone.canvas.fieldScreen;
		page(1);
		assertEquals(GameStrings.itemPeachwoodSword, menu.menuEntries[0][0]);
		// The sword list (mode 3) holds two pieces; the second is above the hero's level, so
		// wornGear[0] stays 9 until gainExp(30) lets the same Fire equip piece 10 for 3 more
		// attack.
		Phone.tap(Phone.FIRE);
		assertEquals(3, menu.mode);
		assertEquals(2, menu.menuEntries.length);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(GameStrings.levelTooLowText, BaseScreen.messageText.toString());
		assertEquals(9, hero.wornGear[0]);
		hero.gainExp(30);
		int attack = hero.attack;
		Phone.tap(Phone.FIRE);
		assertEquals(GameStrings.boughtText, BaseScreen.messageText.toString());
		assertEquals(10, hero.wornGear[0]);
		assertEquals(attack + 3, hero.attack);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(2, menu.mode);
		assertEquals(GameStrings.itemQixingSword, menu.menuEntries[0][0]);
		// Select in a category with no pieces does nothing.
		hero.gearLists[0].removeAllElements();
		// The first Fire rebuilds the entries from the emptied list; the second still enters mode
		// 3.
		Phone.tap(Phone.FIRE);
		assertEquals(0, menu.menuEntries.length);
		Phone.tap(Phone.FIRE);
		assertEquals(3, menu.mode);
	}

	@Test
	public void gearListWrapsAndScrollsItsThreeRowWindow() throws Exception {
		PlayerState hero = openMenu();
		MainGameScreen menu = Phone.canvas.fieldScreen;
		// Five pieces in a three-row window: DOWN three times gives index 3 with offset 1, two
		// more wrap to 0 with offset 0, and UP from 0 wraps to 4 with offset 2, so rows 2 to 4
		// show.
		for (short id = 11; id <= 13; id++) {
			hero.gearLists[0].addElement(new short[] { id, 1 });
		}
		page(1);
		Phone.tap(Phone.FIRE);
		assertEquals(5, menu.menuEntries.length);
		for (int i = 0; i < 3; i++) {
			Phone.tap(Phone.DOWN);
		}
		assertEquals(3, menu.selectedIndex);
		assertEquals(1, menu.scrollOffset);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		assertEquals(0, menu.selectedIndex);
		assertEquals(0, menu.scrollOffset);
		Phone.tap(Phone.UP);
		assertEquals(4, menu.selectedIndex);
		assertEquals(2, menu.scrollOffset);
	}

	@Test
	public void itemsAreUsedOnlyBelowTheMaximumAndLeaveWhenUsedUp() throws Exception {
		PlayerState hero = openMenu();
		MainGameScreen menu = Phone.canvas.fieldScreen;
		page(2);
		assertEquals(2, menu.menuEntries.length);
		// At full hp the first item is refused and its count items[0][3] stays 2; at hp 1 it
		// restores 30 hp.
		Phone.tap(Phone.FIRE);
		assertEquals(2, hero.items[0][3]);
		hero.hp = 1;
		Phone.tap(Phone.FIRE);
		assertEquals(31, hero.hp);
		assertEquals(1, hero.items[0][3]);
		// The second item restores 20 mp; that was its last, so its entry goes and the cursor
		// falls back to 0. Two frames then paint an empty item list.
		hero.mp = 0;
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(20, hero.mp);
		assertEquals(1, hero.itemCount);
		assertEquals(1, menu.menuEntries.length);
		assertEquals(0, menu.selectedIndex);
		hero.hp = 1;
		Phone.tap(Phone.FIRE);
		assertEquals(0, hero.itemCount);
		Phone.frames(2);
	}

	@Test
	public void systemPageSavesSetsHelpsReturnsAndGoesBackToTheTitle() throws Exception {
		openMenu();
		GameCanvas canvas = Phone.canvas;
		MainGameScreen menu = canvas.fieldScreen;
		page(3);
		// Traced: entry 0 opens mode 7, entry 2 mode 8, entry 3 mode 12 and entry 4 closes the
		// menu; after reopening, one DOWN reaches entry 1, which leaves for the title menu.
		assertEquals(5, menu.menuEntries.length);
		Phone.tap(Phone.FIRE);
		assertEquals(7, menu.mode);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(2, menu.mode);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(8, menu.mode);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(2, menu.mode);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(12, menu.mode);
		Phone.frames(3);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(2, menu.mode);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(0, menu.mode);
		Phone.tap(Phone.SOFT_RIGHT);
		page(3);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertSame(canvas.titleScreen, canvas.currentState);
		assertEquals(3, canvas.titleScreen.mode);
	}

	@Test
	public void skillsPageChoosesTheBattleSkill() throws Exception {
		PlayerState hero = openMenu();
		MainGameScreen menu = Phone.canvas.fieldScreen;
		hero.learnSkill((byte) 2);
		page(4);
		assertEquals(2, menu.menuEntries.length);
		// learnSkill(2) adds a second skill; its entry joins the name, skillSeparator and 6, and
		// choosing it sets the battle skill index to 1.
		assertEquals("Heal" + GameStrings.skillSeparator + 6, menu.menuEntries[1][0]);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(1, BattleScene.skillIndex);
		assertEquals(GameStrings.skillSetText, BaseScreen.messageText.toString());
	}
}
