/*
 * Drives the field through the Phone harness: a new game's intro, walking and blocking, scene
 * scripts, the gate between stages and the credits. Phone.start launches the MIDlet once per JVM,
 * so each test starts over from the title menu through Phone.newGame or Phone.toField, paints
 * frames and reads the game's public and static fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FieldTest {
	@Test
	public void newGamePlaysIntroAndStoryThenPutsANewHeroOnTheTown() throws Exception {
		GameScreen title = Phone.title();
		GameCanvas canvas = Phone.canvas;
		Phone.tap(Phone.FIRE);
		assertEquals(2, title.mode);
		assertEquals(5, canvas.imageCount);
		// With nothing skipped, mode 7 comes within 3000 frames while the title is still current,
		// and the field takes over within 20000 more.
		assertTrue(Phone.until(() -> title.mode == 7, 3000));
		assertSame(title, canvas.currentState);
		assertTrue(Phone.until(() -> canvas.currentState == canvas.fieldScreen, 20000));
		PlayerState hero = MainGameScreen.player;
		assertEquals(0, canvas.fieldScreen.mode);
		assertEquals(0, MainGameScreen.stage.stageIndex);
		assertEquals(493, hero.tilePos);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(1, hero.level);
		assertEquals(17, canvas.imageCount);
	}

	@Test
	public void heroWalksTileByTileWhileHeldAndTheCameraFollows() throws Exception {
		PlayerState hero = Phone.newGame();
		int camera = PlayerState.cameraX;
		// walk holds the key 3 * 6 - 1 = 17 frames, then waits for moveState 4; the camera moves
		// 72 pixels, 24 per tile.
		Phone.walk(Phone.LEFT, 3);
		assertEquals(Phone.tile(10, 16), hero.tilePos);
		assertEquals(4, hero.moveState);
		assertEquals(camera - 72, PlayerState.cameraX);
		// A tap walks one whole tile.
		Phone.tap(Phone.DOWN);
		// until checks before painting, so the hero gets at most ten frames after the tap's two to
		// finish the step onto row 17.
		assertTrue(Phone.until(() -> hero.moveState == 4, 10));
		assertEquals(Phone.tile(10, 17), hero.tilePos);
	}

	@Test
	public void blockedTilesAndMapEdgesStopTheHero() throws Exception {
		PlayerState hero = Phone.newGame();
		// Each placement puts the hero against a tile or edge it cannot pass; from (3, 19) down is
		// refused yet right is taken.
		hero.placeAt((short) Phone.tile(10, 6), (byte) 0);
		Phone.walk(Phone.UP, 2);
		assertEquals(Phone.tile(10, 6), hero.tilePos);
		hero.placeAt((short) Phone.tile(0, 16), (byte) 3);
		Phone.walk(Phone.LEFT, 2);
		assertEquals(Phone.tile(0, 16), hero.tilePos);
		hero.placeAt((short) Phone.tile(3, 19), (byte) 2);
		Phone.walk(Phone.DOWN, 2);
		assertEquals(Phone.tile(3, 19), hero.tilePos);
		Phone.walk(Phone.RIGHT, 1);
		assertEquals(Phone.tile(4, 19), hero.tilePos);
	}

	@Test
	public void walkingIntoASceneRunsItsScriptStepByStep() throws Exception {
		PlayerState hero = Phone.newGame();
		MainGameScreen field = Phone.canvas.fieldScreen;
		Phone.walk(Phone.UP, 4);
		assertTrue(hero.eventTriggered);
		assertEquals(0, MainGameScreen.currentScene);
		Phone.frames(1);
		// Step 0: the dialog for progress 0, a page longer than the three-line view.
		assertEquals(4, field.mode);
		assertEquals(2, MainGameScreen.dialogPages.length);
		assertTrue(MainGameScreen.dialogPages[0].length > 4);
		Phone.frames(10);
		Phone.canvas.keyPressed(Phone.FIRE);
		assertEquals(0, MainGameScreen.pageIndex);
		// runScript presses DOWN on each dialog frame, up to 2000 frames, until the field is back
		// in mode 0.
		Phone.runScript();
		// Steps 6, 9, 2, 5, 5, 7, 1 and 10 ran in order.
		assertEquals(1, hero.progress);
		assertEquals(2, hero.skillCount);
		assertTrue(MainGameScreen.stage.stageData.scenes[1].visible);
		assertEquals(Phone.tile(13, 15), hero.tilePos);
		assertFalse(hero.eventTriggered);
		assertNull(MainGameScreen.stage.stageData.scenes[0].events);
		// It triggers again, and now the fallback dialog is chosen.
		Phone.walk(Phone.UP, 2);
		Phone.frames(1);
		assertEquals(4, field.mode);
		assertEquals(1, MainGameScreen.dialogPages.length);
	}

	@Test
	public void scriptStepsFinishOnlyWhenDone() throws Exception {
		PlayerState hero = Phone.newGame();
		// Run by execute alone, outside any scene: params[5] turns 1 only when the step is done,
		// so this pan needs three calls to move cameraX by params[4] = 10.
		EventScript pan = new EventScript();
		pan.params[1] = 5;
		pan.params[2] = 1;
		pan.params[3] = 4;
		pan.params[4] = 10;
		int x = PlayerState.cameraX;
		pan.execute();
		pan.execute();
		assertEquals(0, pan.params[5]);
		pan.execute();
		assertEquals(1, pan.params[5]);
		assertEquals(x + 10, PlayerState.cameraX);
		// Progress moves on only from the exact value given.
		EventScript progress = new EventScript();
		progress.params[1] = 6;
		progress.params[2] = 3;
		progress.params[3] = 4;
		progress.execute();
		// With progress 0 and params[2] = 3, progress stays 0, yet the step still reports done.
		assertEquals(0, hero.progress);
		assertEquals(1, progress.params[5]);
	}

	@Test
	public void gateChangesStageOnlyAfterTheElderAndPlacesTheHero() throws Exception {
		PlayerState hero = Phone.newGame();
		MainGameScreen field = Phone.canvas.fieldScreen;
		Phone.walk(Phone.RIGHT, 16);
		Phone.frames(1);
		// Progress 0 is among the step's ids: its text shows and the stage stays.
		assertEquals(4, field.mode);
		Phone.runScript();
		assertEquals(0, MainGameScreen.stage.stageIndex);
		// toField talks to the elder first, so the gate now leads to stage 1.
		hero = Phone.toField();
		assertEquals(1, MainGameScreen.stage.stageIndex);
		assertEquals(Phone.tile(1, 10), hero.tilePos);
		assertEquals(2, hero.direction);
		assertTrue(MainGameScreen.stage.stageData.encounterZone);
		Phone.walk(Phone.LEFT, 1);
		Phone.runScript();
		assertEquals(0, MainGameScreen.stage.stageIndex);
		assertEquals(Phone.tile(28, 16), hero.tilePos);
	}

	@Test
	public void creditsRiseThenAKeyReturnsToTheTitle() throws Exception {
		PlayerState hero = Phone.toField();
		GameCanvas canvas = Phone.canvas;
		hero.placeAt((short) Phone.tile(18, 10), (byte) 1);
		Phone.walk(Phone.RIGHT, 2);
		assertTrue(Phone.until(() -> {
			if (canvas.fieldScreen.mode == 4) {
				canvas.keyPressed(Phone.DOWN);
			}
			return canvas.currentState == canvas.battleScreen;
		}, 500));
		assertTrue(Phone.until(() -> canvas.battleScreen.mode == 3, 20));
		// With the first party member at 0 hp in battle mode 3, the dialogs that follow are turned
		// until the field shows mode 11.
		BattleScene.party[0].hp = 0;
		assertTrue(Phone.until(() -> {
			if (canvas.currentState == canvas.fieldScreen && canvas.fieldScreen.mode == 4) {
				canvas.keyPressed(Phone.DOWN);
			}
			return canvas.fieldScreen.mode == 11;
		}, 500));
		assertEquals(2, hero.progress);
		assertFalse(MainGameScreen.stage.stageData.scenes[1].visible);
		Phone.frames(20);
		// Fire before creditsDone leaves mode 11; after it, Fire returns to the title menu.
		Phone.tap(Phone.FIRE);
		assertEquals(11, canvas.fieldScreen.mode);
		assertTrue(Phone.until(() -> MainGameScreen.creditsDone, 300));
		Phone.tap(Phone.FIRE);
		assertSame(canvas.titleScreen, canvas.currentState);
		assertEquals(3, canvas.titleScreen.mode);
	}
}
