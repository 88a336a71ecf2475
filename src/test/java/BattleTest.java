/*
 * Drives the battle through the phone's key and frame calls, from the field encounter to victory,
 * defeat and the battle menu, and checks what is left in the hero, the foes and the static fields
 * of BattleScene and MainGameScreen. Most tests start with fight(), which waits for the fight mode
 * before the test sets up its own case. Many asserted numbers follow from the foe, skill, item and
 * growth tables, so a change to those tables shows up here.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
	/** Walks the field stage until a random battle opens and the fight (mode 3) is on. */
	static PlayerState fight() throws Exception {
		PlayerState hero = Phone.toField();
		GameCanvas canvas = Phone.canvas;
		Phone.walk(Phone.RIGHT, 9);
		assertTrue(Phone.until(() -> canvas.currentState == canvas.battleScreen && canvas.battleScreen.mode == 3, 60));
		return hero;
	}

	@Test
	public void stepsOnTheFieldLeadToARandomEncounter() throws Exception {
		PlayerState hero = Phone.toField();
		GameCanvas canvas = Phone.canvas;
		int threshold = MainGameScreen.encounterThreshold;
		assertTrue(threshold >= 4 && threshold <= 8);
		Phone.walk(Phone.RIGHT, 9);
		// The walk stops on the step that reaches the threshold, so the hero ends threshold
		// columns right of column 1 on row 10, short of the nine steps asked.
		assertEquals(Phone.tile(1 + threshold, 10), hero.tilePos);
		assertEquals(5, canvas.fieldScreen.mode);
		assertEquals(GameStrings.encounterPrefix + "Bandit", BaseScreen.messageText.toString());
		assertTrue(Phone.until(() -> canvas.currentState == canvas.battleScreen, 30));
		assertEquals(0, canvas.battleScreen.mode);
		assertEquals(1, BattleScene.party[0].formation);
		// Formation slot 1 puts the foe's x at 120, the first value of that slot's row.
		assertEquals(Enemy.formationPositions[1][0], BattleScene.party[0].posX);
		assertNotNull(canvas.images[13]);
		assertTrue(Phone.until(() -> canvas.battleScreen.mode == 3, 10));
		assertEquals(0, MainGameScreen.encounterSteps);
	}

	@Test
	public void heroAndFoeTradeBlows() throws Exception {
		PlayerState hero = fight();
		Enemy foe = BattleScene.party[0];
		// The foe walks up to the hero and strikes on its own.
		assertTrue(Phone.until(() -> hero.hp < hero.maxHp || hero.bubbleText.equals(GameStrings.labelDucking), 200));
		assertTrue(Phone.until(() -> hero.battleState == 0, 20));
		// Placed 30 pixels left of the foe with their bottoms level, the hero's 40 by 40 box
		// overlaps the foe's box by 10 pixels, so the blow on the first attack frame can land.
		hero.setPosition(foe.posX - 30, foe.posY + foe.height - 40);
		Phone.canvas.keyPressed(Phone.FIRE);
		assertEquals(2, hero.battleState);
		Phone.frames(1);
		// The expected loss takes 2 as the foe's defence: takeHit gets attack minus defence,
		// raised to at least 1, unless the dodge roll wins and the bubble shows Ducking.
		assertTrue(foe.hp == foe.maxHp - (hero.attack - 2) || foe.bubbleText.equals(GameStrings.labelDucking));
		Phone.canvas.keyReleased(Phone.FIRE);
		// Moving lasts while the key is held.
		Phone.canvas.keyPressed(Phone.LEFT);
		Phone.frames(1);
		assertEquals(1, hero.battleState);
		Phone.canvas.keyReleased(Phone.LEFT);
		Phone.frames(1);
		// Releasing sets state 5, and the next drawInBattle turns it back to 0.
		assertEquals(0, hero.battleState);
	}

	@Test
	public void skillsPayMpKeepACooldownAndPickTheirTargets() throws Exception {
		PlayerState hero = fight();
		GameCanvas canvas = Phone.canvas;
		Enemy foe = BattleScene.party[0];
		hero.learnSkill((byte) 1);
		// The targeted skill asks for its target first.
		BattleScene.skillIndex = 0;
		Phone.tap(Phone.STAR);
		assertEquals(6, canvas.battleScreen.mode);
		int hp = foe.hp, mp = hero.mp;
		Phone.tap(Phone.FIRE);
		assertEquals(3, canvas.battleScreen.mode);
		// Skill 0 costs 8 MP, and that cost is also its damage on the chosen foe.
		assertEquals(hp - 8, foe.hp);
		assertEquals(mp - 8, hero.mp);
		// 7 cycles the chosen skill: the one on the hero heals him at once.
		Phone.tap(Phone.KEY_7);
		assertEquals(1, BattleScene.skillIndex);
		hero.hp = 10;
		canvas.keyPressed(Phone.STAR);
		// Healing is three times the skill's cost: 10 + 6 * 3 = 28, capped at maxHp.
		assertEquals(28, hero.hp);
		assertSame(hero, BattleScene.skillTarget);
		canvas.keyReleased(Phone.STAR);
		// The all-foes skill is paid once, then its cooldown refuses another cast.
		Phone.tap(Phone.KEY_7);
		BattleScene.skillCooldown = 0;
		hp = foe.hp;
		mp = hero.mp = hero.maxMp;
		Phone.tap(Phone.STAR);
		// The category 1 skill strikes the foe for its cost of 10; castSkill takes no MP for it,
		// and the battle takes the 10 once.
		assertEquals(hp - 10, foe.hp);
		assertEquals(mp - 10, hero.mp);
		Phone.tap(Phone.STAR);
		assertEquals(GameStrings.textMagicNotResumed, BaseScreen.messageText.toString());
		// A refused cast leaves MP as it was.
		assertEquals(mp - 10, hero.mp);
		BattleScene.skillCooldown = 0;
		hero.mp = 2;
		Phone.tap(Phone.STAR);
		assertEquals(GameStrings.textValuesLessThanMagic, BaseScreen.messageText.toString());
		// With 2 MP against a cost of 10 the cast is refused before anything is paid.
		assertEquals(2, hero.mp);
	}

	@Test
	public void targetSelectionSkipsFoesOutOfTheFight() throws Exception {
		fight();
		Enemy[] party = new Enemy[3];
		for (int i = 0; i < 3; i++) {
			party[i] = new Enemy();
			party[i].init((byte) 0);
		}
		party[1].targetable = false;
		BattleScene.party = party;
		BattleScene.skillIndex = 0;
		BattleScene.skillCooldown = 0;
		Phone.tap(Phone.STAR);
		assertEquals(6, Phone.canvas.battleScreen.mode);
		assertEquals(0, BattleScene.targetIndex);
		Phone.tap(Phone.DOWN);
		// Down skips the foe whose targetable flag is off and lands on index 2; up goes back over
		// it to 0.
		assertEquals(2, BattleScene.targetIndex);
		Phone.tap(Phone.UP);
		assertEquals(0, BattleScene.targetIndex);
		Phone.tap(Phone.SOFT_LEFT);
		// The left soft key drops the target choice and returns to the fight.
		assertEquals(3, Phone.canvas.battleScreen.mode);
	}

	@Test
	public void itemsHaveACooldownAndAUsedUpItemLeavesTheList() throws Exception {
		PlayerState hero = fight();
		BattleScene.itemIndex = 0;
		hero.hp = 1;
		Phone.canvas.keyPressed(Phone.POUND);
		// Item 0 restores 30 HP: 1 + 30 = 31, still under maxHp.
		assertEquals(31, hero.hp);
		Phone.canvas.keyReleased(Phone.POUND);
		// The hero starts with two of item 0, so one is left.
		assertEquals(1, hero.items[0][3]);
		Phone.tap(Phone.POUND);
		// Used again at once, the item cooldown refuses it.
		assertEquals(GameStrings.textLessThan, BaseScreen.messageText.toString());
		Phone.tap(Phone.KEY_9);
		assertEquals(1, BattleScene.itemIndex);
		BattleScene.itemCooldown = 0;
		Phone.tap(Phone.POUND);
		assertEquals(1, hero.itemCount);
		// Item 1 was held once, so useItem removes its row, leaving one row, and the index goes
		// back to 0 because row 1 no longer exists.
		assertEquals(0, BattleScene.itemIndex);
	}

	@Test
	public void victoryGivesExperienceTheRewardSkillAndItemThenTheField() throws Exception {
		PlayerState hero = fight();
		GameCanvas canvas = Phone.canvas;
		int herbs = hero.items[0][3];
		BattleScene.party[0].hp = 0;
		Phone.frames(1);
		assertEquals(5, canvas.battleScreen.mode);
		// The foe's 30 experience meets the first level's 30 (growth entry 3 times 10), so exactly
		// one level is gained.
		assertEquals(30, hero.exp);
		assertEquals(2, hero.level);
		// The reward item adds to the existing row of item 0 instead of adding a row, and the
		// reward skill is the third one held.
		assertEquals(herbs + 1, hero.items[0][3]);
		assertEquals(3, hero.skillCount);
		assertEquals(GameStrings.labelAccess + "Thunder", BattleScene.messages.elementAt(0));
		// The reward skill line comes first and the level-up line is the fourth message.
		assertEquals(GameStrings.labelUpLevel + "1" + GameStrings.arrow + "2", BattleScene.messages.elementAt(3));
		assertTrue(Phone.until(() -> canvas.currentState == canvas.fieldScreen, 40));
		assertEquals(0, canvas.fieldScreen.mode);
		assertEquals(hero.homeX, hero.posX);
	}

	@Test
	public void levelsFollowTheGrowthTable() throws Exception {
		PlayerState hero = Phone.newGame();
		int maxHp = hero.maxHp;
		hero.gainExp(29);
		assertEquals(1, hero.level);
		// 29 is under the first level's 30; with 70 more, exp is 99: the first pass sets expBonus
		// 30 and nextExp 60 for level 2, the second sets expBonus 90 and nextExp 100 for level 3,
		// and 99 < 100 + 90 ends the loop.
		hero.gainExp(70);
		assertEquals(3, hero.level);
		assertEquals(90, hero.expBonus);
		assertEquals(100, hero.nextExp);
		// Each level adds baseStats[7] to the own max HP, here 10 per level, and refills HP to the
		// new maximum.
		assertEquals(maxHp + 20, hero.maxHp);
		assertEquals(hero.maxHp, hero.hp);
	}

	@Test
	public void theBattleIsWonOnlyWhenTheLastOfTheCountedFoesFalls() throws Exception {
		fight();
		Enemy second = new Enemy();
		second.init((byte) 0);
		BattleScene.party = new Enemy[] { BattleScene.party[0], second };
		MainGameScreen.stage.enemyCount = 2;
		second.hp = 0;
		Phone.frames(1);
		assertEquals(3, Phone.canvas.battleScreen.mode);
		// The fallen foe is dropped from the party while one counted foe still stands.
		assertEquals(1, BattleScene.party.length);
		// Negative HP counts as fallen too.
		BattleScene.party[0].hp = -5;
		Phone.frames(1);
		assertEquals(5, Phone.canvas.battleScreen.mode);
	}

	@Test
	public void defeatShowsItsPanelThenTheTitleOrWithRetryTheField() throws Exception {
		PlayerState hero = fight();
		GameCanvas canvas = Phone.canvas;
		hero.hp = 0;
		Phone.frames(1);
		assertEquals(13, canvas.battleScreen.mode);
		Phone.frames(16);
		Phone.tap(Phone.FIRE);
		// Without retry, fire on the defeat panel leads to the title screen in mode 3.
		assertSame(canvas.titleScreen, canvas.currentState);
		assertEquals(3, canvas.titleScreen.mode);
		hero = fight();
		BattleScene.retry = true;
		hero.hp = 0;
		Phone.frames(1);
		// With retry set, defeat skips the panel and goes straight back to the field.
		assertSame(canvas.fieldScreen, canvas.currentState);
	}

	@Test
	public void battleMenuPagesAndBackToTheFight() throws Exception {
		fight();
		GameCanvas canvas = Phone.canvas;
		BattleScene battle = canvas.battleScreen;
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(2, battle.mode);
		// The open menu leaves seven images loaded in the canvas.
		assertEquals(7, canvas.imageCount);
		// Items page: select chooses the battle item.
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.RIGHT);
		// Two steps right from the opening page reach the items page, icon state 2.
		assertEquals(2, BaseScreen.iconStates[battle.cursor][0]);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(1, BattleScene.itemIndex);
		// System page opens the options.
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.FIRE);
		// Fire on the system page opens the options, mode 14, and the left soft key goes back to
		// the menu.
		assertEquals(14, battle.mode);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(2, battle.mode);
		// Skills page, one step left of the status page.
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.RIGHT);
		assertEquals(4, BaseScreen.iconStates[battle.cursor][0]);
		Phone.tap(Phone.FIRE);
		assertEquals(0, BattleScene.skillIndex);
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(3, battle.mode);
		assertSame(battle, canvas.currentState);
	}

	@Test
	public void hidingTheCanvasStopsTheMusicAndOpensTheBattleMenu() throws Exception {
		fight();
		GameCanvas canvas = Phone.canvas;
		BaseScreen.soundOn = true;
		canvas.hideNotify();
		// hideNotify turns the sound off and showNotify turns it back on; the frame after showing
		// opens the battle menu.
		assertFalse(BaseScreen.soundOn);
		canvas.showNotify();
		assertTrue(BaseScreen.soundOn);
		Phone.frames(1);
		assertEquals(2, canvas.battleScreen.mode);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.frames(2);
		assertEquals(3, canvas.battleScreen.mode);
		// Hidden with the menu already open, the menu stays and still leads back to the fight.
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.frames(1);
		assertEquals(2, canvas.battleScreen.mode);
		canvas.hideNotify();
		canvas.showNotify();
		Phone.frames(2);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.frames(2);
		assertEquals(3, canvas.battleScreen.mode);
	}
}
