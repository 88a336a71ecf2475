/*
 * Runs a frame-driven battle screen in which paint both draws and advances the state, switching on
 * the inherited mode: a wipe-in (0), the live fight (3), a pause menu (2) with an options page
 * (14), target selection (6), victory (5) and defeat (13). onKeyPressed routes keys for the fight
 * and for target selection at once. Keys for the menu and the defeat panel are only stored and are
 * read in paint through takeInput. The foe party, the victory messages, the selected skill and
 * item, and the cooldowns are static, so they are shared with the code that sets up the encounter.
 * party and foeImages must be assigned before setScreen and enter run. Victory returns to the
 * field through restart, and defeat ends at the title screen unless retry is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends BaseScreen
{
    /**
     * Wipe style passed to fillProgress during mode 0. setScreen picks it with randomInRange(0, 1)
     * for each battle.
     */
    public static byte wipeType = 1;
    /**
     * Foes still in the fight. Beaten entries are removed from it in mode 3, and restart and the
     * defeat close set it to null.
     */
    public static Enemy[] party;
    public byte cursor = 0;
    public static boolean retry;
    /**
     * Reward lines shown under the victory text in mode 5. They are added when the battle is won
     * and cleared after restart, or on a retry.
     */
    public static Vector messages = new Vector();
    /**
     * Index in items, and so in canvas.images for the draw code, where the foe image rows start.
     * With the 13 fixed entries that buildBattleImages adds first, this is 13.
     */
    public static int foeImageOffset = 1;
    /**
     * Experience paid on victory. computeRewardExp sets it, and it is zeroed after payment and on
     * defeat.
     */
    public static int rewardExp;
    /**
     * Index into party of the foe under the target cursor in mode 6.
     */
    public static int targetIndex = 0;
    public static Actor skillTarget;
    public static String[] foeImages;
    /**
     * Mode that the menu's -7 key returns to through switchScreen.
     */
    public byte previousState = -1;
    /**
     * Set by openBattleMenu and acted on at the end of a mode 3 frame, so the screen switch never
     * happens inside key handling.
     */
    private boolean transitionPending = false;
    /**
     * Frame counter for how long the victory screen stays up.
     */
    public int timer = 0;
    /**
     * Set by handleDefeatKey and acted on in the mode 13 paint.
     */
    private boolean closePending = false;
    /**
     * Passed to restart as the action the field screen resumes with.
     */
    public static byte startState;
    /**
     * Skill and item shown in the top bar and used by keys 7 and 9. A value of -1 means nothing is
     * selected.
     */
    public static short skillIndex = 0;
    public static short itemIndex = 0;
    /**
     * Frames left before another skill or item can be used. tickCooldowns counts them down only
     * while mode 3 is painted, so they do not run while the menu is open.
     */
    public static short skillCooldown = 0;
    public static short itemCooldown = 0;

    public BattleScene()
    {
        // items holds the image paths for this screen. It is refilled by buildBattleImages for the
        // fight and by openBattleMenu for the menu.
        items = new Vector();
    }

    /**
     * Builds the image list for the fight in a fixed order. The fixed entries come first, then one
     * placeholder row per foe image, then the real image for the first foe's type.
     */
    private void buildBattleImages()
    {
        items.removeAllElements();
        // Stages 0, 1, 5 and 10 use the plain first image and every other stage uses the Alt one.
        // For example, stage 3 gets Alt and stage 5 gets the plain one.
        if((MainGameScreen.stage.stageIndex > 1)    &&
            (MainGameScreen.stage.stageIndex !=5)   &&
            (MainGameScreen.stage.stageIndex !=10))
            items.addElement(GameStrings.emptyBattleImageAlt);
        else
            items.addElement(GameStrings.emptyBattleImage);
        items.addElement(GameStrings.pathFight1);
        items.addElement(GameStrings.pathArrow);
        items.addElement(GameStrings.pathHeroAtt);
        items.addElement(GameStrings.emptyBattleImage4);
        items.addElement(GameStrings.pathMagic);
        items.addElement(GameStrings.pathJm3);
        items.addElement(GameStrings.pathBloodBar);
        items.addElement(GameStrings.pathBloodBarBg);
        items.addElement(GameStrings.pathNumber);
        items.addElement(GameStrings.pathM0);
        items.addElement(GameStrings.pathM1);
        items.addElement(GameStrings.pathM2);
        // The offset is taken after the 13 fixed entries. Adding or removing an entry above moves
        // every foe row, and the draw code follows that shift through foeImageOffset.
        foeImageOffset = items.size();
        for(int idx = 0; idx < foeImages.length; idx++)
            items.addElement(GameStrings.emptyFoeImage);
        // Only party[0]'s type gets its image put in. The other rows stay as placeholders.
        if(party != null)
            showFoeImage(party[0].type);
    }

    /**
     * Called before the fight is shown and again when the menu closes, because openBattleMenu
     * replaces the fight's image list.
     */
    public final void enter()
    {
        buildBattleImages();
    }

    /**
     * Saves the current mode for the way back and swaps items to the menu images. The actual
     * switch to mode 2 happens later in paint, when transitionPending is seen.
     */
    public final void openBattleMenu()
    {
        previousState = mode;
        transitionPending = true;
        items.removeAllElements();
        items.addElement(GameStrings.pathNumber2);
        items.addElement(GameStrings.pathUiTitle);
        items.addElement(GameStrings.pathArrow2);
        items.addElement(GameStrings.pathUiBg);
        items.addElement(GameStrings.pathHeroTitle);
        items.addElement(GameStrings.pathHeroIcon);
        items.addElement(GameStrings.pathEquip);
    }

    public final void onKeyPressed(int key)
    {
        // The key is stored for every mode, and modes 2, 13 and 14 read it later with takeInput.
        pendingInput = key;
        switch(mode)
        {
            default:
                break;

            case 2:
                break;

            case 14:
                pendingInput = key;
				break;

            // Keys -9, -8, 7 and 9 select or use skills and items. Every other key goes to the
            // player unless battleState is 3. Key -6 also reaches the player before it opens the
            // menu.
            case 3:
                switch(key)
                {
                default:
                    if(MainGameScreen.player.battleState != 3)
                        MainGameScreen.player.handleKey(key);
                    break;

                case -9: 
                case -8: 
                case 7:
                case 9:
                    handleUseKey(key);
                    break;
                }
                // openBattleMenu then copies mode into previousState. In mode 3 that value is also
                // 3, so the assignment above it has no different effect.
                if(key == -6)
                {
                    BaseScreen.selectIcon((byte)0);
                    cursor = 0;
                    previousState = 3;
                    openBattleMenu();
                }
                break;

            // During target selection, keys go only to handleTargetKey and never to the player.
            case 6:
                handleTargetKey(key);
				break;
        }
    }

    public final void paint(Graphics g)
    {
        switch(mode)
        {
			default:
				break;

            case 2:
                // iconStates[cursor][0] is the kind of the selected icon. Kind 0 is status, 2 is
                // items, 3 is settings and 4 is skills. Kinds 2 and 4 draw the list that
                // handleMenuKey built in menuEntries.
                BaseScreen.drawIconBar(canvas, canvas.images[3], canvas.images[1]);
                switch(iconStates[cursor][0])
                {
                case 0:
                    canvas.drawStatusPanel(MainGameScreen.player, canvas.images[5], canvas.images[4], canvas.images[0]);
                    canvas.drawSoftKeys(GameStrings.battleStatusLeftKey, GameStrings.labelReturn);
                    break;

                case 2:
                    if(MainGameScreen.player.itemCount > 0)
                    {
                        drawMenu(24, canvas.images[2], menuEntries);
                        canvas.drawSoftKeys(GameStrings.labelSetup, GameStrings.labelReturn2);
                    } else
                    {
                        GameCanvas.drawPanel(82, 40);
                        GameCanvas.g.setColor(0xffffff);
                        GameCanvas.g.setFont(Resources.font);
                        GameCanvas.g.drawString(GameStrings.labelNoItems, 88, 92, 17);
                        canvas.drawSoftKeys(GameStrings.battleNoItemsLeftKey, GameStrings.labelReturn4);
                    }
                    break;

                case 3:
                    GameCanvas.drawPanel(82, 40);
                    GameCanvas.g.setColor(0xffffff);
                    GameCanvas.g.setFont(Resources.font);
                    GameCanvas.g.drawString(GameStrings.labelSetting, 88, 92, 17);
                    canvas.drawSoftKeys(GameStrings.labelOk, GameStrings.labelReturn5);
                    break;

                case 4:
                    drawMenu(24, canvas.images[2], menuEntries);
                    canvas.drawSoftKeys(GameStrings.labelSetup2, GameStrings.labelReturn3);
                    break;
                }
                // Input is handled after drawing, so a key changes what the next frame shows.
                int choice = takeInput();
                if(choice != 0)
                    handleMenuKey(choice);
				break;

            case 14:
				int opt = takeInput();
				// drawOptionsMenu returns true when the options page is closed, and the menu comes
				// back.
				if(BaseScreen.drawOptionsMenu(GameCanvas.g, canvas.images[2], opt))
					mode = 2;
				break;

            case 3:
                drawBackground();
                tickCooldowns();
                // Drop beaten enemies from the party
                for(int idx = 0; idx < party.length; idx++)
                    if(party[idx].hp <= 0)
                    {
                        MainGameScreen.stage.enemyCount--;
                        // When the last enemy falls, enemyCount reaches 0 and party keeps its old
                        // contents, so drawStatus and drawUnits still see the beaten entry until
                        // mode 5 ends the battle.
                        if(MainGameScreen.stage.enemyCount > 0)
                        {
                            // The new array is sized from enemyCount rather than party.length -
                            // 1, so the copy below relies on enemyCount matching the live party
                            // count; if it is smaller, the copy overruns survivors.
                            Enemy survivors[] = new Enemy[MainGameScreen.stage.enemyCount];
                            int survivorCount = 0;
                            for(int other = 0; other < party.length; other++)
                                if(other != idx)
                                {
                                    survivors[survivorCount] = party[other];
                                    survivorCount++;
                                }

                            party = null;
                            party = survivors;
                        }
                    }
                // Victory is decided by the stage counter, not by party being empty. Rewards are
                // granted and experience is added once, and rewardExp is cleared so that it cannot
                // be paid out a second time.
                if(MainGameScreen.stage.enemyCount <= 0)
                {
                    timer = 0;
                    counter = 0;
                    // learnSkill's result decides whether a message is shown, so only skills the
                    // player actually gained are reported. A negative rewardItem means there is no
                    // item drop.
                    if(MainGameScreen.player.learnSkill(Enemy.rewardSkill))
                        messages.addElement(GameStrings.labelAccess + Resources.skillTexts[Enemy.rewardSkill][0]);
                    if(Enemy.rewardItem >= 0)
                    {
                        MainGameScreen.player.giveItem((short)Enemy.rewardItem);
                        messages.addElement(GameStrings.labelAccess2 + Resources.itemTexts[Enemy.rewardItem][0]);
                    }
                    MainGameScreen.player.gainExp(rewardExp);
                    rewardExp = 0;
                    // counter and timer were zeroed above, so the victory screen starts its count
                    // from 0.
                    mode = 5;
                } else
                if(MainGameScreen.player.hp > 0)
                {
                    for(int idx = 0; idx < party.length; idx++)
                    {
                        byte foeType = party[idx].type;
                        // Every foe is pointed at the player again each frame before it is drawn
                        // and animated.
                        party[idx].setTarget(MainGameScreen.player);
                        party[idx].drawSprite(canvas, canvas.images[foeImageOffset + Resources.foeSizes[foeType][0]], Resources.foeSizes[foeType][1]);
                        party[idx].tickAnimation();
                    }

                    MainGameScreen.player.updateStats();
                    MainGameScreen.player.drawInBattle(canvas, canvas.images[3]);
                    // For any actor with bubble text, setPosition is called with its position
                    // moved 15 pixels right and 1 up. This is done after the sprites are drawn in
                    // this frame.
                    for(int idx = 0; idx < party.length; idx++)
                        if(party[idx].bubbleText.length() > 0)
                            party[idx].setPosition(party[idx].posX + 15, party[idx].posY - 1);

                    if(MainGameScreen.player.bubbleText.length() > 0)
                        MainGameScreen.player.setPosition(MainGameScreen.player.posX + 15, MainGameScreen.player.posY - 1);
                } else
                {
                    dirty = true;
                    rewardExp = 0;
                    // With retry set, a defeat skips the defeat panel, goes straight back to the
                    // field and returns before the status bar is drawn.
                    if(retry)
                    {
                        messages.removeAllElements();
                        restart(startState);
                        return;
                    } else
                    {
                        // dirty, set above, is what lets the mode 13 panel grow and accept keys.
                        mode = 13;
                    }
                }
                drawStatus();
                BaseScreen.drawMessage(88, 30);
                // Opening the menu only sets transitionPending. The screen switch is made here after
                // the frame is drawn, so this key handling never changes screens in the middle of
                // a paint.
                if(transitionPending)
                {
                    canvas.screenManager.switchScreen(this, this, (byte)2, false);
                    transitionPending = false;
                }
				break;

            case 13:
                drawBackground();
                drawUnits();
                if(dirty)
                {
                    // counter is not reset on the defeat path, so the panel grows from whatever
                    // value counter held when mode 13 began.
                    canvas.drawBorder(82, counter, canvas.images[6]);
                    // counter serves here as the height of the growing defeat panel. It grows by 3
                    // each frame and is then clamped to 40, so starting from 0 the text appears on
                    // the 14th frame (after 42 is clamped to 40).
                    if(counter < 40)
                    {
                        counter++;
                        counter++;
                        counter++;
                    } else
                    {
                        counter = 40;
                        GameCanvas.g.setColor(0xffffff);
                        GameCanvas.g.drawString(GameStrings.textDefeat, centerX, 90, 17);
                        handleDefeatKey(takeInput());
                    }
                }
                // closePending is set by handleDefeatKey while the panel is open. Clearing party
                // and skillTarget after switchScreen leaves no stale battle references for the
                // next encounter.
                if(closePending)
                {
                    canvas.titleScreen.openMenu((byte)0);
                    canvas.screenManager.switchScreen(this, canvas.titleScreen, false);
                    party = null;
                    BattleScene.skillTarget = null;
                    dirty = false;
                    closePending = false;
                }
				break;

			case 5:
                drawBackground();
                drawStatus();
                // The status bar and units still draw from party, which keeps the last beaten foe
                // because the removal loop stops shrinking the array at zero.
                drawUnits();
                canvas.drawBorder(47, 120, canvas.images[6]);
                GameCanvas.g.setColor(0xffffd9);
                GameCanvas.g.setFont(Resources.font);
                GameCanvas.g.drawString(GameStrings.textVictory, centerX, 60, 17);
                for(int idx = 0; idx < messages.size(); idx++)
                    GameCanvas.g.drawString((String)messages.elementAt(idx), centerX, 80 + MainGameScreen.lineSpacing * idx, 17);

                // The victory messages stay on screen for about 31 frames before the game returns
                // to the field. The messages are cleared only after restart, so they are
                // still present during that call.
                if(timer++ > 30)
                {
                    timer = 0;
                    restart(startState);
                    messages.removeAllElements();
                }
				break;

            case 6:
                drawBackground();
                drawStatus();
                // The cursor is drawn 5 pixels right of and 5 pixels above the chosen foe, and
                // drawCursor makes it bob.
                drawCursor(canvas, party[targetIndex].posX + 5, party[targetIndex].posY - 5);
                drawUnits();
				break;

            case 0:
                drawBackground();
                // slot counts down from 8, which setScreen sets, one step per frame. When it drops
                // below 0 the fight starts, so the wipe lasts 9 frames.
                canvas.fillProgress(slot, 8, wipeType);
                drawUnits();
				if(--slot < 0)
				{
					mode = 3;
					break;
				}
				break;
        }
    }

    public final void onKeyReleased(int key)
    {
        switch(mode)
        {
        default:
            break;

        case 3:
            // Releasing any key during the fight turns player state 1 into state 5.
            if(MainGameScreen.player.battleState == 1)
                MainGameScreen.player.battleState = 5;
            break;
        }
    }

    /**
     * Prepares the screen for a new encounter. It copies frameIndexes into column 0 of iconStates,
     * marks the first icon in column 1 and computes the reward. It also resets the wipe counter
     * and chooses a wipe style.
     */
    public final void setScreen(GameCanvas manager)
    {
        canvas = manager;
        iconStates = new byte[frameIndexes.length][2];
        for(int idx = 0; idx < iconStates.length; idx++)
        {
            iconStates[idx][0] = frameIndexes[idx];
        }

        iconStates[0][1] = 1;
        // computeRewardExp reads party, so party must be assigned before setScreen runs.
        computeRewardExp();
        // slot is shared with drawCursor. By the time mode 6 can be reached the wipe has finished,
        // so that reuse does not clash.
        slot = 8;
        wipeType = (byte)GameCanvas.randomInRange(0, 1);
    }

    public final void update()
    {
        // Clears the canvas images when the screen is left, so the next screen loads its own list.
        canvas.clearImages();
    }

    /**
     * Resets the player and the encounter counter, and then picks a new encounterThreshold
     * between the stage's minEncounter and maxEncounter before the field takes over.
     */
    private void restart(byte nextAction)
    {
        MainGameScreen.player.battleState = 0;
        MainGameScreen.encounterSteps = 0;
        MainGameScreen.encounterThreshold = (byte)GameCanvas.randomInRange(MainGameScreen.stage.minEncounter, MainGameScreen.stage.maxEncounter);
        // party and skillTarget are cleared before the switch so the field, and the next
        // encounter, hold no foes from this battle.
        party = null;
        BattleScene.skillTarget = null;
        // The player is moved back to homeX and homeY before the field screen restores its state.
        MainGameScreen.player.setPosition(MainGameScreen.player.homeX, MainGameScreen.player.homeY);
        canvas.fieldScreen.restoreState();
        canvas.screenManager.switchScreen(this, canvas.fieldScreen, nextAction);
    }

    private static void drawBackground()
    {
        // The whole 176 by 208 screen is filled with black before the backdrop image is drawn 37
        // pixels down, because later draws only cover part of the screen.
        GameCanvas.g.setColor(0);
        GameCanvas.g.setClip(0, 0, 176, 208);
        GameCanvas.g.fillRect(0, 0, 176, 208);
        GameCanvas.g.drawImage(canvas.images[1], 0, 37, GameCanvas.anchor);
    }

    /**
     * Handles one menu key. -4 and -3 move between the 4 icons, -7 closes the menu, and the select
     * and arrow keys act on the current icon. If the icon changed, it then rebuilds menuEntries
     * for the new one.
     */
    private void handleMenuKey(int key)
    {
        byte oldCursor = cursor;
        switch(key)
        {
        case -4:
            cursor++;
            cursor = (byte)(cursor % 4);
            BaseScreen.selectIcon(cursor);
            break;

        case -3:
            // Java's % keeps the sign, so -1 % 4 is -1 and the check below wraps it to 3. Going
            // the other way, 4 % 4 gives 0.
            cursor--;
            cursor = (byte)(cursor % 4);
            if(cursor < 0)
                cursor = (byte)3;
            BaseScreen.selectIcon(cursor);
            break;

        case -7:
            // enter rebuilds the fight's image list before switching back, because openBattleMenu
            // replaced it.
            enter();
            canvas.screenManager.switchScreen(this, canvas.battleScreen, previousState, false);
            break;

        case -6:
        case -5:
        // -2 and -1 also come here, so inside the item and skill lists they move the selection
        // rather than confirm it.
        case -2:
        case -1:
            switch(iconStates[cursor][0])
            {
			default:
				break;

            case 0:
                dirty = true;
				break;

            case 2:
                if(MainGameScreen.player.itemCount > 0)
                    handleItemListKey(key);
				break;

            case 4:
                handleSkillListKey(key);
				break;

            case 3:
                if(key == -5 || key == -6)
                {
                    mode = 14;
                    optionIndex = 0;
                }
				break;
            }
            break;
        }
        // Changing icons rebuilds menuEntries from the player's current stock, so the lists show
        // counts as they are at the moment of the switch.
        if(cursor != oldCursor)
        {
            textScroll = clipTop;
            scrollDir = -1;
            switch(iconStates[cursor][0])
            {
			default:
				break;

            case 0:
                dirty = true;
                counter = 0;
                break;

            case 2:
                dirty = true;
                selectedIndex = 0;
                scrollOffset = 0;
                counter = 0;
                // The list is sized to itemCount. With itemCount 0 it is empty, and paint then
                // shows the no-items panel instead.
                menuEntries = new String[MainGameScreen.player.itemCount][2];
                for(int idx = 0; idx < MainGameScreen.player.itemCount; idx++)
                {
                    // The item label is the item's name followed by the count kept in column 3
                    // of its row.
                    menuEntries[idx][0] = Resources.itemTexts[MainGameScreen.player.items[idx][0]][0] + GameStrings.spacer + MainGameScreen.player.items[idx][3];
                    menuEntries[idx][1] = Resources.itemTexts[MainGameScreen.player.items[idx][0]][1];
                }
                break;

            case 3:
                selectedIndex = 0;
                menuEntries = new String[1][2];
                menuEntries[0][0] = GameStrings.labelSetting2;
				break;

            case 4:
                selectedIndex = 0;
                scrollOffset = 0;
                dirty = true;
                counter = 0;
                // Each skill row shows the skill's name and its damage value. The same value is
                // the mp cost that key 7 checks.
                menuEntries = new String[MainGameScreen.player.skillCount][2];
                for(int idx = 0; idx < MainGameScreen.player.skillCount; idx++)
                {
                    menuEntries[idx][0] = MainGameScreen.player.getSkill(idx).name + GameStrings.spacer2 + MainGameScreen.player.getSkill(idx).damage;
                    menuEntries[idx][1] = MainGameScreen.player.getSkill(idx).description;
                }
				break;
            }
        }
    }

    /**
     * Confirm casts the selected skill on the foe under the cursor, and -7 cancels. Both return to
     * the fight.
     */
    private void handleTargetKey(int key)
    {
        switch(key)
        {
			default:
				break;

            case -5: 
            case -6: 
                MainGameScreen.player.castSkill(party[targetIndex]);
                mode = 3;
				break;

            case -7: 
                mode = 3;
				break;

            case -1:
                // The scan skips entries whose targetable flag is false and recurses in the same
                // direction. If no entry in party has targetable set, the recursion never stops.
                targetIndex--;
                // Example: with 3 foes and targetIndex 0, key -1 moves to 2. With targetIndex 2,
                // key -2 wraps to 0.
                if(targetIndex < 0)
                    targetIndex = party.length - 1;
                if(!party[targetIndex].targetable)
                    handleTargetKey(-1);
				break;

            case -2:
                targetIndex++;
                if(targetIndex > party.length - 1)
                    targetIndex = 0;
                if(!party[targetIndex].targetable)
                    handleTargetKey(-2);
				break;
        }
    }

    /**
     * Sums maxHp for every foe whose state is 2. When the foe has a weapon it also adds maxMp and
     * weapon.speed. Example: maxHp 30, maxMp 10 and weapon speed 4 give 44.
     */
    private static void computeRewardExp()
    {
        rewardExp = 0;
        for(int idx = 0; idx < party.length; idx++)
            if(party[idx].state == 2)
            {
                rewardExp += party[idx].maxHp;
                if(party[idx].weapon != null)
                {
                    rewardExp += party[idx].maxMp;
                    rewardExp += party[idx].weapon.speed;
                }
            }

    }

    /**
     * Draws every foe in party, whether beaten or not, and then the player, with no animation
     * step. The end screens use it to show a still scene.
     */
    private static void drawUnits()
    {
        for(int idx = 0; idx < party.length; idx++)
        {
            byte foeType = party[idx].type;
            party[idx].drawSprite(canvas, canvas.images[foeImageOffset + Resources.foeSizes[foeType][0]], Resources.foeSizes[foeType][1]);
        }

        MainGameScreen.player.drawInBattle(canvas, canvas.images[3]);
    }

    private void drawStatus()
    {
        GameCanvas.drawClippedImage(0, 0, 176, 49, 0, 0, canvas.images[8]);
        drawSelectedNames();
        String playerHp = MainGameScreen.player.hp + GameStrings.slash + MainGameScreen.player.maxHp;
        String playerMp = MainGameScreen.player.mp + GameStrings.slash2 + MainGameScreen.player.maxMp;
        canvas.drawTextSprites(playerHp, 110, 8, canvas.images[9]);
        canvas.drawTextSprites(playerMp, 110, 25, canvas.images[9]);
        // Bar width is 54 times current over max, using integer division. For example, hp 30 of
        // 120 gives 1620 / 120 = 13 pixels. maxHp and maxMp must be nonzero here.
        int hpWidth = (54 * MainGameScreen.player.hp) / MainGameScreen.player.maxHp;
        int mpWidth = (54 * MainGameScreen.player.mp) / MainGameScreen.player.maxMp;
        GameCanvas.g.setColor(0x663300);
        GameCanvas.g.drawRect(112, 16, 54, 6);
        GameCanvas.g.drawRect(112, 33, 54, 6);
        GameCanvas.drawClippedImage(112, 16, hpWidth, 6, 0, 0, canvas.images[7]);
        GameCanvas.drawClippedImage(112, 33, mpWidth, 6, 0, 6, canvas.images[7]);
        GameCanvas.drawPanel(164, 40);
        for(int idx = 0; idx < party.length; idx++)
            if(party[idx].hp > 0)
            {
                // Foe slots are 54 pixels apart starting at x 8, so indices 0, 1 and 2 sit at 8,
                // 62 and 116. Beaten foes leave their slot empty.
                int slotX = idx * 54 + 8;
                String enemyHp = party[idx].hp + GameStrings.slash3 + party[idx].maxHp;
                String enemyMp = party[idx].mp + GameStrings.slash4 + party[idx].maxMp;
                canvas.drawTextSprites(enemyHp, slotX, 168, canvas.images[9]);
                canvas.drawTextSprites(enemyMp, slotX, 184, canvas.images[9]);
                int enemyHpWidth = (54 * party[idx].hp) / party[idx].maxHp;
                int enemyMpWidth = (54 * party[idx].mp) / party[idx].maxMp;
                GameCanvas.g.setColor(0x663300);
                GameCanvas.g.drawRect(slotX, 176, 54, 6);
                GameCanvas.g.drawRect(slotX, 192, 54, 6);
                GameCanvas.drawClippedImage(slotX, 176, enemyHpWidth, 6, 0, 0, canvas.images[7]);
                GameCanvas.drawClippedImage(slotX, 192, enemyMpWidth, 6, 0, 6, canvas.images[7]);
            }

    }

    /**
     * Confirm makes the highlighted row the skill that key 7 uses. Up and down move through a
     * window of 3 visible rows that starts at scrollOffset.
     */
    private void handleSkillListKey(int key)
    {
        switch(key)
        {
        case -5: 
        case -6: 
            skillIndex = selectedIndex;
            break;

        case -2:
            textScroll = clipTop;
            scrollDir = -1;
            selectedIndex++;
            if(selectedIndex > menuEntries.length - 1)
            {
                scrollOffset = 0;
                selectedIndex = 0;
            }
            // Moving down keeps the selection on the bottom visible row. For example, from 2 to 3
            // with offset 0 gives 3 >= 2, so the offset becomes 1 and rows 1 to 3 show.
            if(selectedIndex >= (scrollOffset + 3) - 1)
                scrollOffset = (byte)((selectedIndex - 3) + 1);
            break;

        case -1:
            textScroll = clipTop;
            scrollDir = -1;
            selectedIndex--;
            if(selectedIndex < scrollOffset)
                scrollOffset = selectedIndex;
            // Wrapping up from the top selects the last row and scrolls so the last 3 rows show.
            // With 5 entries, that is selection 4 and offset 2.
            if(selectedIndex < 0)
            {
                scrollOffset = 0;
                selectedIndex = (byte)(menuEntries.length - 1);
                if(3 < menuEntries.length)
                    scrollOffset = (byte)(menuEntries.length - 3);
            }
            break;
        }
    }

    /**
     * Works like handleSkillListKey for movement, but the chosen row becomes itemIndex. -7, and a
     * confirm with no items, clear dirty.
     */
    private void handleItemListKey(int key)
    {
        switch(key)
        {
        case -5: 
        case -6: 
            if(MainGameScreen.player.itemCount > 0)
                itemIndex = selectedIndex;
            else
                dirty = false;
            break;

        case -7: 
            dirty = false;
            break;

        case -2:
            textScroll = clipTop;
            scrollDir = -1;
            selectedIndex++;
            if(selectedIndex > menuEntries.length - 1)
            {
                scrollOffset = 0;
                selectedIndex = 0;
            }
            if(selectedIndex >= (scrollOffset + 3) - 1)
                scrollOffset = (byte)((selectedIndex - 3) + 1);
            break;

        case -1:
            textScroll = clipTop;
            scrollDir = -1;
            selectedIndex--;
            if(selectedIndex < scrollOffset)
                scrollOffset = selectedIndex;
            if(selectedIndex < 0)
            {
                scrollOffset = 0;
                selectedIndex = (byte)(menuEntries.length - 1);
                if(3 < menuEntries.length)
                    scrollOffset = (byte)(menuEntries.length - 3);
            }
            break;
        }
    }

    /**
     * Only confirm and back keys close the defeat panel, and paint checks this only once the panel
     * is fully open.
     */
    private void handleDefeatKey(int key)
    {
        switch(key)
        {
        case -5: 
        case -6: 
        case -7: 
            closePending = true;
            break;
        }
    }

    private void drawCursor(GameCanvas canvas, int x, int y)
    {
        // slot flips between 0 and 1 each frame, so the cursor is drawn alternately at y and 3
        // pixels higher.
        slot = (slot + 1) % 2;
        GameCanvas.drawClippedImage(x, y - 3 * slot, 10, 5, 0, 0, canvas.images[2]);
    }
    

    private void showFoeImage(int foeType)
    {
        // Every foe image row after foeImageOffset is blanked, and then only the row that the foe
        // tables give this type shows its image.
        for(int idx = 0; idx < foeImages.length; idx++)
            items.setElementAt(GameStrings.emptyFoeImage2, idx + foeImageOffset);
        // foeSizes[type][0] picks the row, which is the same column the draw code adds to
        // foeImageOffset.
        byte slot = Resources.foeSizes[foeType][0];
        items.setElementAt(foeImages[slot], slot + foeImageOffset);
    }

    private static void drawSelectedNames()
    {
        GameCanvas.g.setFont(Resources.font);
        GameCanvas.g.setColor(0xffffff);
        String skillLabel;
        // Indices outside the skill or item range show placeholder names instead, so a stale
        // index left after an item is used cannot throw here.
        if(skillIndex >= 0 && skillIndex < MainGameScreen.player.skillCount)
            skillLabel = MainGameScreen.player.getSkill(skillIndex).name;
        else
            skillLabel = GameStrings.textNoMagic;
        String itemLabel;
        if(itemIndex >= 0 && itemIndex < MainGameScreen.player.itemCount)
        {
            short idx = MainGameScreen.player.items[itemIndex][0];
            itemLabel = Resources.itemTexts[idx][0] + GameStrings.spacer3 + MainGameScreen.player.items[itemIndex][3];
        } else
        {
            itemLabel = GameStrings.textNoItems;
        }
        // The skill name goes on the top line of the status bar and the item name on the second,
        // both in white with a red outline.
        GameCanvas.drawOutlinedText(skillLabel, 8, 6, GameCanvas.anchor, 0xffffff, 0xff0000);
        GameCanvas.drawOutlinedText(itemLabel, 8, 27, GameCanvas.anchor, 0xffffff, 0xff0000);
    }

    /**
     * Called once per painted fight frame, so cooldowns count in frames of mode 3.
     */
    private static void tickCooldowns()
    {
        if(skillCooldown > 0)
            skillCooldown--;
        if(itemCooldown > 0)
            itemCooldown--;
    }

    private void handleUseKey(int key)
    {
        switch(key)
        {
            // An item use is refused while its cooldown runs, and then starts a cooldown of 50
            // frames.
            case 9:
                if(itemCooldown > 0)
                {
                    BaseScreen.showMessage(GameStrings.textLessThan, 10, 16777215, 0);
                    return;
                }

                if(itemIndex < 0)
					 return;

				MainGameScreen.player.useItem(itemIndex);

				// Using an item can reduce itemCount, so itemIndex is pulled back to the last
				// remaining entry. When the stock is empty it becomes -1, and further uses are
				// then refused.
				if(itemIndex >= MainGameScreen.player.itemCount)
					itemIndex = (short)(MainGameScreen.player.itemCount - 1);
		
				itemCooldown = 50;
				break;
            default:
            break;

            case 7:
            if(skillCooldown > 0)
            {
                BaseScreen.showMessage(GameStrings.textMagicNotResumed, 10, 0xffffff, 0);
                return;
            }
            if(skillIndex < 0)
                return;
            // A skill's damage value is also its mp cost. Example: a skill with damage 8 is
            // refused when the player has 7 mp.
            if(MainGameScreen.player.mp < MainGameScreen.player.getSkill(skillIndex).damage)
            {
                BaseScreen.showMessage(GameStrings.textValuesLessThanMagic, 10, 0xffffff, 0);
                return;
            }
            MainGameScreen.player.selectedSkill = MainGameScreen.player.getSkill(skillIndex);
            // Categories 2 and 6 target the player right away and start the cooldown from the
            // skill's speed.
            if(MainGameScreen.player.selectedSkill.category == 2 || MainGameScreen.player.selectedSkill.category == 6)
            {
                skillTarget = MainGameScreen.player;
                MainGameScreen.player.castSkill(skillTarget);
                skillCooldown = MainGameScreen.player.selectedSkill.speed;
                return;
            }
            // Category 1 hits every party member whose targetable flag is set, and its cost is paid
            // once rather than once per target.
            if(MainGameScreen.player.selectedSkill.category == 1)
            {
                for(int idx = 0; idx < party.length; idx++)
                    if(party[idx].targetable)
                        MainGameScreen.player.castSkill(party[idx]);

                MainGameScreen.player.mp -= MainGameScreen.player.selectedSkill.damage;
                skillCooldown = MainGameScreen.player.selectedSkill.speed;
                return;
            }
            // Categories 0 and 4 preselect the first entry whose targetable flag is set and move to
            // target selection (mode 6). The item is used in handleTargetKey.
            if(MainGameScreen.player.selectedSkill.category == 0 || MainGameScreen.player.selectedSkill.category == 4)
            {
                for(int idx = 0; idx < party.length; idx++)
                    if(party[idx].targetable)
                    {
                        targetIndex = idx;
                        break;
                    }
                // The cooldown is not set on this path. Any category other than 0, 1, 2, 4 or 6
                // does nothing here.
                mode = 6;
            }
            break;

            case -9:
            case -8:
            // Key -9 cycles through the items and -8 through the skills. A negative index is
            // first reset to 0, and stepping past the end wraps back to 0.
            if(key == -9)
            {
                if(MainGameScreen.player.items == null || MainGameScreen.player.itemCount <= 0)
                    return;
                if(itemIndex < 0)
                {
                    itemIndex = 0;
                    return;
                }
                // Example: with itemCount 3, itemIndex 2 steps to 3 and wraps to 0.
                itemIndex++;
                if(itemIndex >= MainGameScreen.player.itemCount)
                {
                    itemIndex = 0;
                    return;
                }
            } else
            {
                if(MainGameScreen.player.skillCount <= 0)
                    return;
                if(skillIndex < 0)
                {
                    skillIndex = 0;
                    return;
                }
                skillIndex++;
                if(skillIndex >= MainGameScreen.player.skillCount)
                {
                    skillIndex = 0;
                    return;
                }
            }
            break;
        }
    }
}
