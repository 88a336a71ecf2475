/*
 * Runs the main field screen as a mode-driven state machine: each paint call draws and advances
 * the current mode, covering walking, scripted scene events, dialog text, encounters, the battle
 * wipe, the pause menu, gear lists, saving, options, help, credits and a loading dialog. Key
 * presses are either handled at once or stored in pendingInput for paint to take with takeInput,
 * so menu keys act at frame time. Most state is static and shared among the handlers, so mode,
 * selectedIndex, scrollOffset, slot and menuEntries must be set together whenever a mode or tab
 * changes. Saving serialises the player and stage into a RecordStore.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MainGameScreen extends BaseScreen {
   /**
    * Clearing stageData first is what forces setStage to build a new StageData for stageId,
    * because setStage builds one only when the field is null.
    */
   public static void loadStage(byte stageId) {
      stage.stageData = null;
      stage.setStage(stageId);
      player.animState = 0;
   }

   /**
    * The stage controller must exist before buildFieldImages runs, since that method reads
    * stage.stageIndex. A new controller has index 0, so the first path chosen is pathCj.
    */
   public MainGameScreen() {
      items = new Vector();
      stage = new MainGameScreen.StageController();
      this.buildFieldImages();
      messageText = new StringBuffer();
      mode = 0;
   }

   /**
    * Replaces the shared items vector with the field-mode path list. The first entry is a tile
    * sheet chosen by stage index, and the rest follow in a fixed order. For example, index 3 gives
    * pathCj1, while 1, 5 or 10 give pathCj.
    */
   private void buildFieldImages() {
      items.removeAllElements();
      // Stage indices above 1, other than 5 and 10, use the alternate tile sheet for the first
      // image.
      if (stage.stageIndex > 1 && stage.stageIndex != 5 && stage.stageIndex != 10) {
         items.addElement(GameStrings.pathCj1);
      } else {
         items.addElement(GameStrings.pathCj);
      }

      items.addElement(GameStrings.pathHero);
      items.addElement(GameStrings.pathNpc);
      items.addElement(GameStrings.pathJm1);
      items.addElement(GameStrings.pathJm2);
      items.addElement(GameStrings.pathJm4Field);
      items.addElement(GameStrings.pathLf0);
      items.addElement(GameStrings.pathLf1);
      items.addElement(GameStrings.pathLf2);
      items.addElement(GameStrings.pathLf3);
      items.addElement(GameStrings.pathLf4);
      items.addElement(GameStrings.pathLf5);
      items.addElement(GameStrings.pathLf6);
      items.addElement(GameStrings.pathLf7);
      items.addElement(GameStrings.pathLf8);
      items.addElement(GameStrings.pathLf9);
      items.addElement(GameStrings.pathLf10);
   }

   /**
    * Undoes openPauseMenu: it returns to the mode saved when the menu opened and rebuilds the
    * field path list that the menu replaced.
    */
   public final void restoreState() {
      mode = savedState;
      this.buildFieldImages();
   }

   /**
    * Only marks a transition here. The next mode-0 paint performs the screen switch after its
    * frame is drawn. The current mode is saved so that restoreState can return to it.
    */
   private void openPauseMenu() {
      transitionPending = true;
      savedState = mode;
      items.removeAllElements();
      items.addElement(GameStrings.pathNumber3);
      items.addElement(GameStrings.pathUiTitle2);
      items.addElement(GameStrings.pathUiBg2);
      items.addElement(GameStrings.pathHeroTitle2);
      items.addElement(GameStrings.pathHeroIcon2);
      items.addElement(GameStrings.pathArrow4);
      items.addElement(GameStrings.pathEquip2);
   }

   /**
    * Keys map to directions through handleFieldKey: -1 to direction 0 (the tile above), -2 to 2
    * (below), -3 to 3 (left) and -4 to 1 (right). -5 and -6 act as select, and -7 acts as back in
    * the menus. Modes not listed here ignore key presses.
    */
   public final void onKeyPressed(int key) {
      switch(mode) {
      case 0:
         this.handleFieldKey(key);
         break;
      case 2:
      case 8:
      case 12:
      case 13:
         // These modes read the key later in paint through takeInput, which returns 0 when no key
         // is waiting.
         pendingInput = key;
         break;
      case 3:
         pendingInput = key;
         break;
      case 4:
         this.handleTextKey(key);
         break;
      case 7:
         this.handleSaveKey(key);
         break;
      case 11:
         this.handleCreditsKey(key);
      }

   }

   public final void paint(Graphics g) {
      switch(mode) {
      case 0:
         // Walking mode. While messageTimer is positive, the stage and message are still drawn,
         // but movement, triggers and encounters are frozen.
         drawStage();
         drawMessage(centerX, screenHeight / 5);
         if (messageTimer <= 0) {
            player.updateMovement();
            movePlayer();
            // Drawing order gives the layering: tiles and the lower layer first, then the player,
            // then drawAbove over the player, then the HUD.
            player.draw(canvas, canvas.images[1]);
            stage.stageData.drawAbove(canvas);
            player.checkTrigger();
            drawHud();
            if (player.eventTriggered) {
               this.processEvent(stage.stageData.scenes[currentScene]);
            }

            this.checkEncounter();
         }

         // transitionPending is set by openPauseMenu after the -6 key. It is cleared after the
         // switch so the switch happens only once.
         if (transitionPending) {
            canvas.screenManager.switchScreen(this, canvas.fieldScreen, (byte)2, false);
            transitionPending = false;
            return;
         }
         break;
      // Scene-event mode runs the same frame drawing as walking, then processes at most one event
      // step per frame once any message has timed out.
      case 1:
         drawMessage(centerX, screenHeight / 5);
         drawStage();
         player.updateMovement();
         movePlayer();
         player.draw(canvas, canvas.images[1]);
         stage.stageData.drawAbove(canvas);
         player.checkTrigger();
         drawHud();
         if (messageTimer > 0) {
            return;
         }

         slot = 0;
         Scene scene;
         // A finished scene hands control back to walking, and resetEventState drops its loaded
         // events and dialogs.
         if ((scene = stage.stageData.scenes[currentScene]).done) {
            mode = 0;
            resetEventState();
            return;
         }

         try {
            scene.update();
            // The event kind is read from params[1]. Kind 0 switches to the text view only when
            // dialogPages is set, then falls through to the shared break.
            switch(scene.events[stage.stageData.scenes[currentScene].currentEvent].params[1]) {
            case 0:
               if (dialogPages != null) {
                  mode = 4;
               }
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            default:
               break;
            case 4:
               // A scripted battle goes through the same eight-frame wipe as a random encounter,
               // but with startState 1 instead of the 0 that spawnEnemies sets.
               BattleScene.startState = 1;
               player.animState = 5;
               mode = 6;
               break;
            case 7:
               showMessage(GameStrings.eventNotice, 10, 16776960, 16777215);
               break;
            case 8:
               // An active stage-change event first shows dialog text in mode 4. handleTextKey
               // then returns to mode 1 so the event can be dispatched again.
               if (stage.stageData.scenes[currentScene].events[stage.stageData.scenes[currentScene].currentEvent].active) {
                  mode = 4;
                  break;
               }

               short target = stage.stageData.scenes[currentScene].events[stage.stageData.scenes[currentScene].currentEvent].params[4];
               byte stageId = (byte)stage.stageData.scenes[currentScene].events[stage.stageData.scenes[currentScene].currentEvent].params[3];
               // resetPendingResult sets pendingResult to -1 and returns false, so the stage load
               // below runs in this same frame.
               if (this.resetPendingResult()) {
                  mode = 13;
                  return;
               }

               loadStage(stageId);
               // restoreState is needed after loadStage because the first tile-sheet path depends
               // on the new stageIndex.
               this.restoreState();
               // Places the player on the target tile with direction 2, and clears the trigger so
               // the arrival tile does not fire the event again at once.
               player.placeAt(target, (byte)2);
               player.eventTriggered = false;
               canvas.screenManager.switchScreen(this, canvas.fieldScreen, (byte)0);
               break;
            case 9:
               // The learned-skill message appears only when learnSkill returns true. Its text is
               // column 0 of the skillTexts row for params[2].
               if (player.learnSkill((byte)scene.events[stage.stageData.scenes[currentScene].currentEvent].params[2])) {
                  showMessage(GameStrings.learnedPrefix + Resources.skillTexts[scene.events[stage.stageData.scenes[currentScene].currentEvent].params[2]][0], 10, 16776960, 16777215);
               }
               break;
            case 10:
               break;
            case 11:
               // slot is reused as the credits scroll counter. The return skips the event-advance
               // step below, since the scene is left at this event.
               creditLines = loadMenu(2)[0];
               slot = 0;
               mode = 11;
               return;
            }

            // An event advances only when params[5] is 1. Otherwise this code leaves currentEvent
            // unchanged, so the same event is dispatched again on the next frame.
            if (scene.events[scene.currentEvent].params[5] == 1) {
               ++scene.currentEvent;
            }

            // Once the index passes the last event, the scene is marked done. The next frame's
            // done check then returns to walking.
            if (scene.currentEvent >= scene.events.length) {
               scene.done = true;
            }
         } catch (Exception e) {
            // An exception ends only this frame's event step, and the mode stays 1.
            e.printStackTrace();
         }
         break;
      case 2:
         drawIconBar(canvas, canvas.images[2], canvas.images[1]);
         // The panel drawn depends on the frame code stored for the selected icon in iconStates,
         // which setScreen copies from frameOrder.
         switch(iconStates[menuIndex][0]) {
         case 0:
            canvas.drawStatusPanel(player, canvas.images[4], canvas.images[3], canvas.images[0]);
            canvas.drawSoftKeys(GameStrings.statusLeftKey, GameStrings.statusRightKey);
            break;
         case 1:
            drawOptionList(canvas.images[6], selectedIndex, menuEntries);
            canvas.drawSoftKeys(GameStrings.equipLeftKey, GameStrings.equipRightKey);
            break;
         case 2:
            // With no items, a fixed message panel replaces the list, and handleMenuKey passes no
            // keys to handleItemKey.
            if (player.itemCount > 0) {
               drawMenu(24, canvas.images[5], menuEntries);
               canvas.drawSoftKeys(GameStrings.itemsLeftKey, GameStrings.itemsRightKey);
            } else {
               GameCanvas.drawPanel(82, 40);
               GameCanvas.g.setColor(16777215);
               GameCanvas.g.setFont(Resources.font);
               GameCanvas.g.drawString(GameStrings.noItemsText, 88, 92, 17);
               canvas.drawSoftKeys(GameStrings.noItemsLeftKey, GameStrings.noItemsRightKey);
            }
            break;
         case 3:
            this.drawSystemMenu();
            canvas.drawSoftKeys(GameStrings.systemLeftKey, GameStrings.systemRightKey);
            break;
         case 4:
            drawMenu(24, canvas.images[5], menuEntries);
            canvas.drawSoftKeys(GameStrings.skillsLeftKey, GameStrings.skillsRightKey);
         }

         drawMessage(centerX, screenHeight / 5);
         int menuKey;
         if ((menuKey = takeInput()) != 0) {
            this.handleMenuKey(menuKey);
         }
         break;
      case 3:
         drawIconBar(canvas, canvas.images[2], canvas.images[1]);
         // A category with no rows shows the empty panel. handleShopKey returns early on select in
         // that case.
         if (menuEntries != null && menuEntries.length > 0) {
            drawMenu(24, canvas.images[5], menuEntries);
            canvas.drawSoftKeys(GameStrings.shopLeftKey, GameStrings.shopRightKey);
         } else {
            GameCanvas.drawPanel(82, 40);
            GameCanvas.g.setColor(16777215);
            GameCanvas.g.setFont(Resources.font);
            GameCanvas.g.drawString(GameStrings.shopEmptyText, 88, 92, 17);
            canvas.drawSoftKeys(GameStrings.shopEmptyLeftKey, GameStrings.shopEmptyRightKey);
         }

         drawMessage(centerX, screenHeight / 5);
         int shopKey;
         if ((shopKey = takeInput()) != 0) {
            this.handleShopKey(shopKey);
         }
         break;
      case 4:
         // The dialog view freezes the field without moving the player. Progress between pages
         // comes only from handleTextKey.
         drawStage();
         player.draw(canvas, canvas.images[1]);
         stage.stageData.drawAbove(canvas);
         drawHud();
         this.drawScrollingText(g);
         break;
      case 5:
         drawMessage(centerX, screenHeight / 5);
         // The encounter message from spawnEnemies is shown until its timer runs out. Then the
         // wipe starts with slot at 0.
         if (messageTimer > 0) {
            return;
         }

         mode = 6;
         slot = 0;
         break;
      case 6:
         drawStage();
         player.draw(canvas, canvas.images[1]);
         stage.stageData.drawAbove(canvas);
         drawHud();
         // slot counts the wipe frames. The frames drawn for slot values 0 to 7 are followed by
         // the battle switch when the increment reaches 8.
         canvas.fillProgress(slot, 8, (byte)1);
         if (++slot == 8) {
            canvas.battleScreen.enter();
            canvas.screenManager.switchScreen(this, canvas.battleScreen, (byte)0, true);
            return;
         }
         break;
      case 7:
         GameScreen.drawSlotList(GameStrings.saveTitle, saveSlot, GameStrings.saveLeftKey, GameStrings.saveRightKey, g);
         GameCanvas.g.setColor(16776845);
         break;
      case 8:
         int optionsKey = takeInput();
         // drawOptionsMenu returns true when the options menu is closed, which sends control back
         // to the pause menu.
         if (drawOptionsMenu(GameCanvas.g, canvas.images[5], optionsKey)) {
            mode = 2;
            return;
         }
         break;
      case 11:
         // After the credits have scrolled off, the prompt alternates white and black on even and
         // odd values of slot, so it blinks every frame.
         if (!creditsDone) {
            this.drawCredits();
         } else {
            if (slot % 2 == 0) {
               GameCanvas.g.setColor(16777215);
            } else {
               GameCanvas.g.setColor(0);
            }

            GameCanvas.g.setFont(Resources.font);
            GameCanvas.g.drawString(GameStrings.pressKeyText, centerX, 190, 17);
         }

         ++slot;
         break;
      case 12:
         switch(GameCanvas.textScreen.paint(g, GameStrings.helpText, "Help", takeInput(), GameStrings.textLeftKey, GameStrings.labelReturn6)) {
         case 0:
         default:
            break;
         case 1:
            mode = 2;
         }
         break;
      case 13:
         // -1 resumes the scene events, 1 returns to walking and discards the scene, and 0 keeps
         // the dialog open.
         switch(this.updateLoadingDialog()) {
         case -1:
            mode = 1;
            return;
         case 0:
            break;
         case 1:
            mode = 0;
            resetEventState();
         default:
            return;
         }
      }

   }

   private boolean resetPendingResult() {
      pendingResult = -1;
      return false;
   }

   private void clearLoadingTask() {
      loadingTask = null;
   }

   /**
    * Runs in steps kept in subState. Step 0 asks a question, and the -1 answer starts an Assets
    * task. Step 1 shows a waiting text and polls Assets.getStatus: 0 means success, 2 means
    * failure, and 1 keeps waiting. Steps 2 and 3 show the result text for a while, then report 1
    * or -1.
    */
   private byte updateLoadingDialog() {
      Graphics g = GameCanvas.g;
      switch(subState) {
      case 0:
         switch(GameCanvas.textScreen.paint(g, GameStrings.dialogTitle, GameStrings.dialogMessage, takeInput(), GameStrings.dialogLeftKey, GameStrings.dialogRightKey)) {
         case -1:
            this.clearLoadingTask();
            loadingTask = new Assets();
            loadingTask.start();
            subState = 1;
            tickCount = 0;
            break;
         case 0:
            return 0;
         case 1:
            this.clearLoadingTask();
            return 1;
         }
         break;
      case 1:
         ++tickCount;
         // The counter wraps at 20, so the waiting text gains 0 to 19 dots and then starts again.
         tickCount %= 20;
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         g.setColor(16777215);
         String text = GameStrings.waitingText;

         for(int i = 0; i < tickCount; ++i) {
            text = String.valueOf(text) + GameStrings.dotText;
         }

         g.drawString(text, 88, 102, 33);
         switch(Assets.getStatus()) {
         case 0:
            tickCount = 0;
            this.message = GameStrings.successText;
            subState = 2;
            break;
         case 2:
            tickCount = 0;
            this.message = GameStrings.failureText;
            subState = 3;
         case 1:
         }
         break;
      case 2:
      case 3:
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         g.setColor(16777215);
         g.drawString(this.message, 88, 102, 33);
         // The post-increment compares the old value. Starting from 0, the result text therefore
         // stays for 22 frames before the dialog reports.
         if (this.tickCount++ > 20) {
            switch(subState) {
            case 2:
               this.clearLoadingTask();
               return 1;
            case 3:
               this.clearLoadingTask();
               markVisited(pendingResult);
               return -1;
            }
         }
      }

      return 0;
   }

   private static void markVisited(int index) {
      unlockFlags[index] = true;
   }

   public final void onKeyReleased(int key) {
      // Only walking mode reacts to releases, so holding a direction key in other modes leaves
      // walking state alone.
      if (mode == 0) {
         this.stopOnRelease(key);
      }

   }

   /**
    * stage must already hold this stage's encounter bounds, set by setStage. The threshold is then
    * drawn between them. Each iconStates row holds a frame code and a selected flag, and only icon
    * 0 starts flagged.
    */
   public final void setScreen(GameCanvas newCanvas) {
      canvas = newCanvas;
      // The encounter threshold is drawn at random between the current stage's encounter bounds.
      encounterThreshold = (byte)GameCanvas.randomInRange(stage.minEncounter, stage.maxEncounter);
      iconStates = new byte[frameOrder.length][2];

      for(int i = 0; i < iconStates.length; ++i) {
         iconStates[i][0] = frameOrder[i];
      }

      iconStates[0][1] = 1;
   }

   public final void update() {
      canvas.clearImages();
   }

   /**
    * A direction key starts a walk only when moveState is 4. Presses during any other move state
    * are ignored. -6 opens the pause menu on the first icon.
    */
   private void handleFieldKey(int key) {
      switch(key) {
      case -7:
      default:
         break;
      case -6:
         this.menuIndex = 0;
         selectIcon((byte)0);
         this.openPauseMenu();
         break;
      case -4:
         if (player.moveState == 4) {
            player.direction = 1;
            player.walk();
         }
         break;
      case -3:
         if (player.moveState == 4) {
            player.direction = 3;
            player.walk();
         }
         break;
      case -2:
         if (player.moveState == 4) {
            player.direction = 2;
            player.walk();
         }
         break;
      case -1:
         if (player.moveState == 4) {
            player.direction = 0;
            player.walk();
         }
      }

   }

   private void stopOnRelease(int key) {
      // Only the four direction keys stop walking. Select and soft-key releases are ignored.
      switch(mode) {
      case 0:
         switch(key) {
         case -4:
         case -3:
         case -2:
         case -1:
            PlayerState.stopWalking();
         }
      default:
      }
   }

   // Stops the player at the map edge or in front of a blocked tile.
   private static void movePlayer() {
      // Tiles are stored row-major, so tilePos is row * mapWidth + col, and a tile with 1 in
      // column 3 blocks movement. For example, with mapWidth 20, tile 39 is in column 19, so
      // moving right halts. Tile 5 is in row 0, so moving up halts.
      switch(player.direction) {
      case 0:
         if (player.tilePos >= stage.stageData.mapWidth && stage.stageData.tiles[player.tilePos - stage.stageData.mapWidth][3] != 1) {
            break;
         }

         player.halt((byte)0);
         return;
      case 1:
         if (player.tilePos % stage.stageData.mapWidth != stage.stageData.mapWidth - 1 && stage.stageData.tiles[player.tilePos + 1][3] != 1) {
            return;
         }

         player.halt((byte)1);
         return;
      case 2:
         if (player.tilePos < (stage.stageData.mapHeight - 1) * stage.stageData.mapWidth && stage.stageData.tiles[player.tilePos + stage.stageData.mapWidth][3] != 1) {
            return;
         }

         player.halt((byte)2);
         return;
      case 3:
         if (player.tilePos % stage.stageData.mapWidth != 0 && stage.stageData.tiles[player.tilePos - 1][3] != 1) {
            break;
         }

         player.halt((byte)3);
         break;
      default:
         break;
      }

   }

   private static void drawStage() {
      stage.drawTiles();
      stage.stageData.drawBelow(canvas);
   }

   private static void drawHud() {
      // Bars are 16 pixels at full value. For example, hp 30 of 120 gives 16 * 30 / 120 = 4
      // pixels, drawn from source row 12 so that the bottom of the bar graphic shows. Multiplying
      // before dividing keeps small values from truncating to zero too early.
      GameCanvas.drawClippedImage(0, 181, 176, 23, 0, 0, canvas.images[3]);
      GameCanvas.g.setColor(255, 255, 255);
      GameCanvas.g.setFont(Resources.font);
      GameCanvas.g.drawString(stageNames[stage.stageIndex][0], centerX, 203, 33);
      int hpBar = 16 * player.hp / player.maxHp;
      int mpBar = 16 * player.mp / player.maxMp;
      GameCanvas.drawClippedImage(16, 202 - hpBar, 18, hpBar, 0, 16 - hpBar, canvas.images[4]);
      GameCanvas.drawClippedImage(141, 203 - mpBar, 18, mpBar, 0, 32 - mpBar, canvas.images[4]);
   }

   /**
    * Loads the scene's events only when none are loaded yet. A successful load enters event mode.
    * A failed load, or a scene that already holds events, resets the event state instead.
    */
   private void processEvent(Scene scene) {
      player.animState = 0;
      boolean loaded = false;
      if (scene.events == null) {
         loaded = scene.load();
      }

      if (loaded) {
         mode = 1;
      } else {
         this.resetEventState();
      }

   }

   /**
    * Clears the scene's progress and loaded data so the same scene starts from its first event the
    * next time it triggers.
    */
   private static void resetEventState() {
      player.eventTriggered = false;
      stage.stageData.scenes[currentScene].currentEvent = 0;
      stage.stageData.scenes[currentScene].done = false;
      stage.stageData.scenes[currentScene].dialogs = null;
      stage.stageData.scenes[currentScene].events = null;
   }

   /**
    * textOffset grows by one pixel each frame. For example, with a line spacing of 12 and an
    * offset of 40, textLine is 40 / 12 - 2 = 1 and textY is 148 - 4 = 144. Row 0 of a page is the
    * speaker name, which selects the colour, so only rows from 1 upward are drawn.
    */
   private boolean drawScrollingText(Graphics g) {
      if (dialogPages == null) {
         return false;
      } else {
         ++textOffset;
         if (pageIndex == -1) {
            pageIndex = 0;
         }

         g.setFont(Resources.font);
         GameCanvas.g.drawImage(canvas.images[5], 88, 204, 33);
         g.setClip(22, 150, 136, textAreaHeight);
         if (dialogPages[pageIndex][0].equals(GameStrings.primarySpeaker)) {
            g.setColor(16777175);
         } else if (dialogPages[pageIndex][0].equals(GameStrings.secondarySpeaker)) {
            g.setColor(16711687);
         } else {
            g.setColor(16759815);
         }

         for(int i = 0; i <= 3; ++i) {
            // Once the page end is reached, textLine and textY stay fixed so the last lines hold
            // still until a key is pressed.
            if (!scrollAtEnd) {
               textLine = textOffset / lineSpacing - 3 + 1;
               textY = 148 - textOffset % lineSpacing;
            }

            if (textLine + i > 0) {
               if (textLine + i > dialogPages[pageIndex].length - 1) {
                  break;
               }

               g.drawString(dialogPages[pageIndex][textLine + i], 28, textY + i * Resources.lineHeight, GameCanvas.anchor);
            }
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         // The end is reached when the window starts at row 1 or later and its three-line span
         // covers the last row of the page.
         if (textLine >= 1 && textLine + 3 - 1 >= dialogPages[pageIndex].length) {
            scrollAtEnd = true;
         } else {
            scrollAtEnd = false;
         }

         return false;
      }
   }

   /**
    * At the end of a page, any key turns the page. After the last page, dialogPages is cleared and
    * event mode resumes. Otherwise, the down key snaps to the next line boundary (with spacing 12,
    * an offset of 40 becomes 48), and any other key adds one pixel.
    */
   private void handleTextKey(int key) {
      if (scrollAtEnd) {
         if (key != 0) {
            ++pageIndex;
            if (pageIndex >= dialogPages.length) {
               textOffset = 0;
               pageIndex = 0;
               dialogPages = null;
               mode = 1;
            } else {
               textOffset = 0;
            }

            scrollAtEnd = false;
            return;
         }
      } else {
         if (key == -2) {
            textOffset += lineSpacing - textOffset % lineSpacing;
            return;
         }

         ++textOffset;
      }

   }

   private void checkEncounter() {
      // An encounter needs the stage to be an encounter zone and encounterSteps to have reached the
      // threshold. The counter restarts at 0 afterwards.
      if (stage.stageData.encounterZone && encounterSteps >= encounterThreshold) {
         this.spawnEnemies();
         // Mode 5 waits for the encounter message set in spawnEnemies to time out before the
         // battle wipe starts.
         mode = 5;
         encounterSteps = 0;
      }

   }

   private void spawnEnemies() {
      BattleScene.startState = 0;
      slot = 0;
      showMessage(GameStrings.encounterPrefix + Resources.foeNames[stage.stageData.enemyGroup], 10, 16777215, 0);
      GameCanvas.randomInRange(0, 99);
      // The count is fixed at 1, so the single enemy is always placed at formation 1.
      stage.enemyCount = 1;
      BattleScene.party = new Enemy[stage.enemyCount];

      for(int i = 0; i < BattleScene.party.length; ++i) {
         BattleScene.party[i] = new Enemy();
         BattleScene.party[i].init(stage.stageData.enemyGroup);
         BattleScene.party[i].formation = (byte)i;
         if (stage.enemyCount == 1) {
            BattleScene.party[i].formation = 1;
         }

         BattleScene.party[i].posX = Enemy.formationPositions[BattleScene.party[i].formation][0];
         // Subtracting the enemy height makes the formation y its bottom edge, so enemies of
         // different heights stand on the same line.
         BattleScene.party[i].posY = (short)(Enemy.formationPositions[BattleScene.party[i].formation][1] - BattleScene.party[i].height);
      }

      player.animState = 5;
      // The player's position is set to battle coordinates here, before the battle screen is
      // entered.
      player.posX = 15;
      player.posY = 90;
      BattleScene.retry = Enemy.retry;
   }

   /**
    * Left and right cycle the five icons with wrap-around. Select, soft and up/down keys go to the
    * handler of the current tab. -7 closes the menu back to the saved mode.
    */
   private void handleMenuKey(int key) {
      byte previous = this.menuIndex;
      switch(key) {
      case -7:
         slot = 0;
         this.restoreState();
         canvas.screenManager.switchScreen(this, canvas.fieldScreen, savedState, false);
         break;
      case -6:
      case -5:
      case -2:
      case -1:
         switch(iconStates[this.menuIndex][0]) {
         case 0:
            dirty = true;
            counter = 0;
            break;
         case 1:
            this.handleGearKey(key);
            break;
         case 2:
            if (player.itemCount > 0) {
               this.handleItemKey(key);
            }
            break;
         case 3:
            this.handleSystemKey(key);
            break;
         case 4:
            this.handleSkillKey(key);
         }
         break;
      case -4:
         this.menuIndex = (byte)(++this.menuIndex % 5);
         selectIcon(this.menuIndex);
         break;
      case -3:
         // Java's remainder keeps the sign, so going left from 0 gives -1, which the check below
         // turns into 4. Going right from 4 gives 5 % 5 = 0.
         this.menuIndex = (byte)(--this.menuIndex % 5);
         if (this.menuIndex < 0) {
            this.menuIndex = 4;
         }

         selectIcon(this.menuIndex);
      }

      // menuEntries is rebuilt only when the tab changes. For this reason, each handler that
      // changes a list rebuilds it too.
      if (this.menuIndex != previous) {
         textScroll = clipTop;
         scrollDir = -1;
         switch(iconStates[this.menuIndex][0]) {
         case 0:
            dirty = true;
            counter = 0;
            break;
         case 1:
            dirty = true;
            scrollOffset = 0;
            selectedIndex = 0;
            menuEntries = GameCanvas.buildGearRows(player);
            break;
         case 2:
            dirty = true;
            selectedIndex = 0;
            scrollOffset = 0;
            counter = 0;
            menuEntries = new String[player.itemCount][2];

            for(int i = 0; i < player.itemCount; ++i) {
               // Each item row holds the item id in column 0, its kind in column 1 (checked in
               // handleItemKey) and its count in column 3, which is shown after the name.
               menuEntries[i][0] = Resources.itemTexts[player.items[i][0]][0] + GameStrings.quantitySeparator + player.items[i][3];
               menuEntries[i][1] = Resources.itemTexts[player.items[i][0]][1];
            }
            break;
         case 3:
            selectedIndex = 0;
            menuEntries = new String[5][2];

            // These five rows match the indexes that handleSystemKey acts on: save, title,
            // options, help and back.
            for(int i = 0; i < 5; ++i) {
               menuEntries[i][1] = GameStrings.systemItemDesc;
            }

            menuEntries[0][0] = GameStrings.saveEntry;
            menuEntries[1][0] = GameStrings.titleEntry;
            menuEntries[2][0] = GameStrings.optionsEntry;
            menuEntries[3][0] = GameStrings.helpEntry;
            menuEntries[4][0] = GameStrings.backEntry;
            break;
         case 4:
            selectedIndex = 0;
            scrollOffset = 0;
            dirty = true;
            counter = 0;
            menuEntries = new String[player.skillCount][2];

            for(int i = 0; i < player.skillCount; ++i) {
               menuEntries[i][0] = player.getSkill(i).name + GameStrings.skillSeparator + player.getSkill(i).damage;
               menuEntries[i][1] = player.getSkill(i).description;
            }
         }
      }

   }

   /**
    * Up and down cycle the three slots 0 to 2 with wrap-around. -7 returns to the pause menu
    * without saving.
    */
   private void handleSaveKey(int key) {
      switch(key) {
      case -7:
         mode = 2;
         break;
      case -6:
      case -5:
         // Saving writes the chosen slot, shows a confirmation once it is stored, and returns to the
         // menu.
         if (saveGame(this.saveSlot)) {
            showMessage(GameStrings.savedText, 10, 16777215, 0);
         }
         mode = 2;
      case -4:
      case -3:
      default:
         break;
      case -2:
         ++this.saveSlot;
         if (this.saveSlot > 2) {
            this.saveSlot = 0;
         }
         break;
      case -1:
         --this.saveSlot;
         if (this.saveSlot < 0) {
            this.saveSlot = 2;
         }
      }

   }

   private void handleItemKey(int key) {
      switch(key) {
      case -6:
      case -5:
         // An item is used only if it would help: kind 0 needs hp below max, and kind 1 needs mp
         // below max. Other kinds are never used from this menu.
         if (player.itemCount > 0 && (player.items[selectedIndex][1] == 0 && player.hp < player.maxHp || player.items[selectedIndex][1] == 1 && player.mp < player.maxMp)) {
            // If using the item removed the last row of the list, the selection moves up to the
            // new last row.
            if (player.useItem(selectedIndex) && selectedIndex >= player.itemCount) {
               selectedIndex = (byte)(player.itemCount - 1);
            }

            menuEntries = new String[player.itemCount][2];

            for(int i = 0; i < player.itemCount; ++i) {
               menuEntries[i][0] = Resources.itemTexts[player.items[i][0]][0] + GameStrings.quantityMark + player.items[i][3];
               menuEntries[i][1] = Resources.itemTexts[player.items[i][0]][1];
            }
         }
         break;
      case -4:
      case -3:
      default:
         break;
      case -2:
         textScroll = clipTop;
         scrollDir = -1;
         ++selectedIndex;
         if (selectedIndex > menuEntries.length - 1) {
            scrollOffset = 0;
            selectedIndex = 0;
         }

         // The window shows 3 rows. Here it scrolls once the selection reaches the window's third
         // row. For example, selecting row 3 with offset 0 makes the offset 1.
         if (selectedIndex >= scrollOffset + 3 - 1) {
            scrollOffset = (byte)(selectedIndex - 3 + 1);
         }
         break;
      case -1:
         --selectedIndex;
         textScroll = clipTop;
         scrollDir = -1;
         if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
         }

         // Wrapping from the top selects the last row and scrolls so that it shows as the window's
         // bottom row. For example, with 5 rows the offset becomes 2.
         if (selectedIndex < 0) {
            scrollOffset = 0;
            selectedIndex = (byte)(menuEntries.length - 1);
            if (3 < menuEntries.length) {
               scrollOffset = (byte)(menuEntries.length - 3);
            }
         }
      }

   }

   /**
    * Select opens the list of the chosen gear category in mode 3 and remembers the category in
    * gearCategory. Up and down wrap over the category rows.
    */
   private void handleGearKey(int key) {
      switch(key) {
      case -6:
      case -5:
         this.gearCategory = selectedIndex;
         menuEntries = player.gearRows(selectedIndex);
         selectedIndex = 0;
         mode = 3;
         break;
      case -4:
      case -3:
      default:
         break;
      case -2:
         textScroll = clipTop;
         scrollDir = -1;
         ++selectedIndex;
         if (selectedIndex > menuEntries.length - 1) {
            selectedIndex = 0;
         }
         break;
      case -1:
         textScroll = clipTop;
         scrollDir = -1;
         --selectedIndex;
         if (selectedIndex < 0) {
            selectedIndex = (byte)(menuEntries.length - 1);
         }
      }

   }

   private void drawSystemMenu() {
      // The panel height grows with the number of entries. The selected entry is drawn in black
      // and the others in a light colour.
      GameCanvas.drawPanel(50, menuEntries.length * Resources.lineHeight + 10);
      GameCanvas.g.setFont(Resources.font);

      for(int i = 0; i < menuEntries.length; ++i) {
         if (i == selectedIndex) {
            GameCanvas.g.setColor(0);
         } else {
            GameCanvas.g.setColor(16777177);
         }

         GameCanvas.g.drawString(menuEntries[i][0], 88, 55 + i * Resources.lineHeight, 17);
      }

   }

   private void handleSystemKey(int key) {
      switch(key) {
      case -6:
      case -5:
         switch(selectedIndex) {
         case 0:
            // loadSaveSlots fills the slot data that mode 7 draws with drawSlotList.
            GameScreen.loadSaveSlots();
            this.saveSlot = 0;
            mode = 7;
            return;
         case 1:
            // The screen is blacked out before switching so no menu remains drawn during the
            // switch to the title screen.
            GameCanvas.g.setColor(0);
            GameCanvas.g.fillRect(0, 0, screenWidth, screenHeight);
            canvas.titleScreen.openMenu((byte)0);
            canvas.screenManager.switchScreen(this, canvas.titleScreen, (byte)3);
            return;
         case 2:
            mode = 8;
            BaseScreen.optionIndex = 0;
            return;
         case 3:
            mode = 12;
            return;
         case 4:
            slot = 0;
            this.restoreState();
            canvas.screenManager.switchScreen(this, canvas.fieldScreen, savedState, false);
            return;
         default:
            return;
         }
      case -4:
      case -3:
      default:
         break;
      case -2:
         ++selectedIndex;
         if (selectedIndex > menuEntries.length - 1) {
            selectedIndex = 0;
         }
         break;
      case -1:
         --selectedIndex;
         if (selectedIndex < 0) {
            selectedIndex = (byte)(menuEntries.length - 1);
         }
      }

   }

   /**
    * -7 rebuilds the category rows and reselects the category that was opened. Select equips the
    * chosen entry only if the player's level meets its requirement, then rebuilds the list and
    * resets the selection.
    */
   private void handleShopKey(int key) {
      switch(key) {
      case -7:
         selectedIndex = this.gearCategory;
         menuEntries = GameCanvas.buildGearRows(player);
         mode = 2;
         return;
      case -6:
      case -5:
         // An empty category shows "No equipment", and select does nothing there.
         if (menuEntries.length == 0) {
            return;
         }
         short[] entry = (short[]) player.gearLists[this.gearCategory].elementAt(selectedIndex);
         // Gear is refused when the player's level is below the level in column 1 of
         // gearStats.
         if (player.level < Resources.gearStats[entry[0]][1]) {
            showMessage(GameStrings.levelTooLowText, 10, 16777215, 0);
            return;
         }

         player.equip(this.gearCategory, selectedIndex);
         menuEntries = player.gearRows(this.gearCategory);
         scrollOffset = 0;
         selectedIndex = 0;
         showMessage(GameStrings.boughtText, 10, 16777215, 0);
         return;
      }

      switch(key) {
      case -2:
         textScroll = clipTop;
         scrollDir = -1;
         ++selectedIndex;
         if (selectedIndex > menuEntries.length - 1) {
            scrollOffset = 0;
            selectedIndex = 0;
         }

         // Unlike the item list, this window scrolls only when the selection moves past the third
         // visible row. For example, row 3 with offset 0 gives offset 1.
         if (selectedIndex >= scrollOffset + 3) {
            scrollOffset = (byte)(selectedIndex - 3 + 1);
         }
         break;
      case -1:
         textScroll = clipTop;
         scrollDir = -1;
         --selectedIndex;
         if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
         }

         if (selectedIndex < 0) {
            scrollOffset = 0;
            selectedIndex = (byte)(menuEntries.length - 1);
            if (3 < menuEntries.length) {
               scrollOffset = (byte)(menuEntries.length - 3);
            }
         }
      }

   }

   /**
    * Select makes the chosen skill the battle skill through BattleScene.skillIndex. Up and down
    * move through the skill rows with the same three-row window as the gear list.
    */
   private void handleSkillKey(int key) {
      switch(key) {
      case -6:
      case -5:
         BattleScene.skillIndex = selectedIndex;
         showMessage(GameStrings.skillSetText, 10, 16777215, 0);
         return;
      case -4:
      case -3:
      default:
         switch(key) {
         case -2:
            textScroll = clipTop;
            scrollDir = -1;
            ++selectedIndex;
            if (selectedIndex > menuEntries.length - 1) {
               scrollOffset = 0;
               selectedIndex = 0;
            }

            if (selectedIndex >= scrollOffset + 3) {
               scrollOffset = (byte)(selectedIndex - 3 + 1);
            }
            break;
         case -1:
            textScroll = clipTop;
            scrollDir = -1;
            --selectedIndex;
            if (selectedIndex < scrollOffset) {
               scrollOffset = selectedIndex;
            }

            if (selectedIndex < 0) {
               scrollOffset = 0;
               selectedIndex = (byte)(menuEntries.length - 1);
               if (3 < menuEntries.length) {
                  scrollOffset = (byte)(menuEntries.length - 3);
               }
            }
         }
      }

   }

   private void drawCredits() {
      GameCanvas.g.setColor(0);
      GameCanvas.g.fillRect(0, 0, screenWidth, screenHeight);
      GameCanvas.g.setColor(16777215);
      GameCanvas.g.setFont(Resources.font);

      for(int i = 0; i < creditLines.length; ++i) {
         // Lines rise 2 pixels per frame. Line i is drawn at 204 - 2 * slot + i * lineHeight, so
         // the text starts just below the screen.
         GameCanvas.g.drawString(creditLines[i], 20, 204 - slot * 2 + i * Resources.lineHeight, GameCanvas.anchor);
      }

      // The flag is recomputed each frame. It first becomes true at slot 191, where 204 - 382 =
      // -178.
      if (204 - slot * 2 < -177) {
         creditsDone = true;
      } else {
         creditsDone = false;
      }

   }

   private void handleCreditsKey(int key) {
      if (key != 0 && creditsDone) {
         canvas.titleScreen.openMenu((byte)0);
         canvas.screenManager.switchScreen(this, canvas.titleScreen, (byte)3);
      }

   }

   /**
    * Serialises one slot in a fixed field order, then writes it to record slotIndex + 1 and a
    * version header to record 4. setRecord overwrites only existing records, so records 1 to 4
    * must already exist. Otherwise the exception path returns false.
    */
   private static boolean saveGame(int slotIndex) {
      byte[] data = null;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);

      try {
         out.writeByte(stage.stageIndex);
         // For example, with storeVersion 5, slotProgress for this slot becomes 5, while the
         // record and the header both store 6.
         GameScreen.slotProgress[slotIndex] = GameScreen.storeVersion;
         out.writeInt(++GameScreen.storeVersion);
         out.writeShort(player.tilePos);
         out.writeByte(player.direction);
         out.writeByte(player.progress);
         out.writeShort(player.hp);
         out.writeShort(player.mp);
         out.writeShort(player.maxHp);
         out.writeShort(player.maxMp);

         for(int i = 0; i < 3; ++i) {
            out.writeInt(player.attributes[i]);
         }

         out.writeShort(player.attack);
         out.writeShort(player.defense);
         out.writeByte(player.level);
         out.writeInt(player.exp);
         out.writeInt(player.nextExp);
         out.writeInt(player.gold);
         out.writeInt(player.expBonus);
         out.writeShort(player.wornGear[0]);
         out.writeShort(player.wornGear[1]);
         out.writeShort(player.wornGear[2]);
         out.writeShort(player.wornGear[3]);

         for(int i = 0; i < 4; ++i) {
            out.writeShort(player.ownStats[i]);
         }

         out.writeByte(player.skillCount);

         for(int i = 0; i < player.skillCount; ++i) {
            out.writeByte(player.getSkill(i).type);
         }

         out.writeByte(player.itemCount);

         for(int i = 0; i < player.itemCount; ++i) {
            out.writeByte(player.items[i][0]);
            out.writeByte(player.items[i][3]);
         }

         System.out.println(GameStrings.saveDebugText);

         // Each of the four gear lists is written as a count followed by two shorts for each
         // entry.
         for(int i = 0; i < 4; ++i) {
            Vector list;
            if ((list = player.gearLists[i]) == null) {
               System.out.println(GameStrings.missingListText);
            }

            short count = (short)list.size();
            out.writeShort(count);

            for(int j = 0; j < count; ++j) {
               short[] entry = (short[])list.elementAt(j);
               out.writeShort(entry[0]);
               out.writeShort(entry[1]);
            }
         }

         // If serialising throws, data stays null, so the write below fails and the method returns
         // false.
         data = stream.toByteArray();
         out.close();
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
      DataOutputStream headerOut = new DataOutputStream(headerStream);
      RecordStore store = null;

      try {
         headerOut.writeInt(GameScreen.storeVersion);
         byte[] header = headerStream.toByteArray();
         headerStream.close();
         headerOut.close();
         (store = RecordStore.openRecordStore(Resources.saveStore, true)).setRecord(slotIndex + 1, data, 0, data.length);
         store.setRecord(4, header, 0, header.length);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         // A failed write still closes the store it opened, and the caller shows no confirmation.
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e2) {
            }
         }
         return false;
      }

   }

   /**
    * Column 0 of each row is the name shown in the HUD, and column 1 is passed to the StageData
    * constructor.
    */
   public static String[][] stageNames;
   /**
    * Column 0 of each row is the minimum encounter threshold for that stage, and column 1 is the
    * maximum.
    */
   public static byte[][] stageTable;
   public static final byte lineSpacing = Resources.lineHeight;
   /**
    * The clip height for the dialog text: three lines plus 4 pixels.
    */
   public static final int textAreaHeight = 3 * Resources.lineHeight + 4;
   public static byte encounterSteps = 0;
   /**
    * Stays -1 until setScreen draws a threshold from the stage bounds.
    */
   public static byte encounterThreshold = -1;
   /**
    * Index into dialogPages of the page being shown.
    */
   public static byte pageIndex = 0;
   /**
    * Scroll position of the dialog text in pixels, reset to 0 on each page turn.
    */
   public static short textOffset = 0;
   public static boolean scrollAtEnd;
   public static String[][] dialogPages = null;
   /**
    * Index into stageData.scenes of the scene that the event code runs and resets.
    */
   public static byte currentScene;
   public byte gearCategory = 0;
   private String[] creditLines;
   public static boolean creditsDone = false;
   public static StageController stage;
   public static PlayerState player = new PlayerState();
   public static boolean sceneReady = false;
   public byte menuIndex = 0;
   public byte saveSlot = 0;
   private int textY;
   private int textLine;
   /**
    * Mode to return to when the pause menu closes. It is set in openPauseMenu.
    */
   private byte savedState = -1;
   private boolean transitionPending = false;
   /**
    * Index passed to markVisited when the loading dialog ends in failure.
    */
   public int pendingResult;
   public static boolean[] unlockFlags;
   /**
    * Step of the loading dialog, 0 to 3, advanced in updateLoadingDialog.
    */
   public int subState = 0;
   public Assets loadingTask;
   public int tickCount = 0;
   public String message;

   static {
      // 28 flags. Every entry starts true except indexes 1, 8, 10 and 27.
      boolean[] flags = new boolean[28];
      flags[0] = true;
      flags[2] = true;
      flags[3] = true;
      flags[4] = true;
      flags[5] = true;
      flags[6] = true;
      flags[7] = true;
      flags[9] = true;
      flags[11] = true;
      flags[12] = true;
      flags[13] = true;
      flags[14] = true;
      flags[15] = true;
      flags[16] = true;
      flags[17] = true;
      flags[18] = true;
      flags[19] = true;
      flags[20] = true;
      flags[21] = true;
      flags[22] = true;
      flags[23] = true;
      flags[24] = true;
      flags[25] = true;
      flags[26] = true;
      unlockFlags = flags;
   }

   /**
    * Holds the current stage index, its StageData and its encounter bounds. setStage builds
    * StageData only when the field is null, so loadStage clears it first to force a new load. A
    * player still on tile 0 is placed on tile 493 facing direction 3. The encounter bounds are
    * refreshed from stageTable on every call.
    */
   public static class StageController {
      public byte stageIndex;
      public StageData stageData;
      public byte minEncounter;
      public byte maxEncounter;
      public byte enemyCount;

      public final void setStage(byte index) {
         stageIndex = index;
         if (stageData == null) {
            stageData = new StageData(MainGameScreen.stageNames[index][1], stageIndex);
            if (MainGameScreen.player.tilePos == 0) {
               MainGameScreen.player.placeAt((short)493, (byte)3);
            }
         }

         minEncounter = MainGameScreen.stageTable[stageIndex][0];
         maxEncounter = MainGameScreen.stageTable[stageIndex][1];
      }

      public final void drawTiles() {
         // The first visible column and row come from the camera position. Two extra columns are
         // drawn to cover tiles that are only partly visible.
         int startCol = PlayerState.cameraX / Resources.tileWidth;
         int startRow = PlayerState.cameraY / Resources.tileHeight;

         for(int col = startCol; col < startCol + 176 / Resources.tileWidth + 2; ++col) {
            // Columns past the right edge of the map end the whole draw, since every later column
            // would also be off the map.
            if (col >= stageData.mapWidth) {
               return;
            }

            for(int row = startRow; row < startRow + startCol + 204 / Resources.tileHeight + 1 && row < stageData.mapHeight; ++row) {
               stageData.drawTile(canvas, canvas.images[0], (short)(col + row * stageData.mapWidth));
            }
         }

      }
   }
}
