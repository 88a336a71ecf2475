/*
 * Runs the game's front end as a mode-driven screen. paint() is called each frame and dispatches
 * on mode to one of these views: a splash, the main menu, help and about text, the save-slot list,
 * the options menu, a scripted intro, or a typed story dialogue. Each mode-setting method
 * (startSplash, openMenu, resetIntro, resetStory) refills items with image paths and resets the
 * counters that the matching draw method steps through. The intro and the story each advance
 * through their own phase field. Keys arrive through onKeyPressed into pendingInput, are read
 * through takeInput, and are cleared at the end of paint. Save data lives in two record stores:
 * one holds the unlock flags, and Resources.saveStore holds three slot records plus a version
 * record, which loadSaveSlots summarizes into static arrays and loadSlot turns into a new
 * MainGameScreen.player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends BaseScreen {
    /**
     * Selected main-menu entry, 0 to 5. handleInput wraps it at both ends and maps each value to a
     * mode when it is confirmed.
     */
    public byte menuIndex = 0;
    /**
     * Highlighted save slot in mode 5, kept in 0 to 2 by wrap-around. It indexes slotStages and is
     * passed to loadSlot.
     */
    public byte slotIndex;
    /**
     * Frame counter shared by the intro and story phases. In story phase 2 it holds the portrait's
     * current y instead of a count.
     */
    public int counter;
    /**
     * Overwritten by loadSaveSlots with the int stored in record 4 of the save store; a newly
     * created store writes 1 there.
     */
    public static int storeVersion = 1;
    /**
     * Per-slot value decoded from bytes 1 to 4 of each slot record, minus one. A one-byte (empty)
     * record leaves its entry as it was.
     */
    public static int[] slotProgress = new int[3];
    /**
     * Sub-step of the intro (0 to 4) or the story (0 to 6). The reset methods set it to 0.
     */
    public byte phase = 0;
    public short backgroundX = 0;
    public byte animFrame = 0;
    /**
     * Left edge of the lead flying sprite. Intro phase 0 sets it to -142 before phase 1 starts
     * moving it.
     */
    public short flockX = -140;
    /**
     * x of the scrolling caption. resetIntro starts it at 176, and drawIntro moves it 2 pixels
     * left every frame.
     */
    public short tickerX = 0;
    /**
     * Record store for the unlock flags, kept separate from Resources.saveStore, which holds the
     * slots.
     */
    public String flagsStoreName = GameStrings.recordStoreSms;
    /**
     * Stage index per slot, taken from byte 0 of its record, with -1 marking an empty slot. Mode 5
     * loads only slots above -1.
     */
    public static byte[] slotStages = new byte[3];
    /**
     * Caption scrolled across the top of the intro at y 2.
     */
    public String tickerText = GameStrings.textIntro1;
    /**
     * Index of the page that typeText is currently revealing. It must be 0 before a new string is
     * typed.
     */
    private int textPage = 0;
    /**
     * Frames spent on the current page. typeText divides it by 3 to get the number of characters
     * to show.
     */
    private int typeCounter = 0;
    /**
     * Next entry of storyLines to type in the story dialogue.
     */
    private int storyIndex = 0;
    /**
     * Seven dialogue lines typed after textStory1. Even indexes use the speaker icon in
     * canvas.images[4], odd indexes the one in canvas.images[3].
     */
    public String[] storyLines = new String[]{GameStrings.textStory2, GameStrings.textStory3, GameStrings.textStory4, GameStrings.textStory5, GameStrings.textStory6, GameStrings.textStory7, GameStrings.textStory8};
    /**
     * Portrait's starting y for the slide-up in story phase 2. It moves one pixel per frame to
     * portraitY, so going from 135 to 97 takes 38 frames.
     */
    public static int portraitStartY = 135;
    public static int portraitY = 97;

    /**
     * Mode -1 falls to paint's default case, so nothing is drawn until startSplash, openMenu or a
     * reset method sets a mode. The static slot summaries are filled at construction.
     */
    public GameScreen() {
        this.mode = -1;
        this.items = new Vector();
        loadSaveSlots();
    }

    /**
     * Only the last key before the next paint is kept, because each press overwrites pendingInput.
     */
    public final void onKeyPressed(int key) {
        this.pendingInput = key;
    }

    /**
     * Exactly one mode branch runs per call, and several branches change mode so that the next
     * frame draws a different view.
     */
    public final void paint(Graphics graphics) {
        switch (this.mode) {
            case 0:
                // Mode 0 is the splash: it fills the screen, centers canvas.images[0] and counts
                // frames in slot.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                GameCanvas.drawClippedImage(BaseScreen.centerX - (canvas.images[0].getWidth() / 2), BaseScreen.centerY - (canvas.images[0].getHeight() / 2), canvas.images[0].getWidth(), canvas.images[0].getHeight(), 0, 0, canvas.images[0]);
                graphics.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                // slot goes from 0 to 36 in 36 frames. It is then set to -16, and mode 1 takes
                // over on the next paint.
                if (++this.slot == 36) {
                    this.slot = -16;
                    this.mode = 1;
                }
                break;
            case 1:
                // Mode 1 runs after the splash: it starts the music, opens the title screen's main
                // menu at entry 0 and hands control to switchScreen.
                loadSound(GameStrings.pathSceneMid);
                BaseScreen.playMusic();
                canvas.titleScreen.openMenu((byte) 0);
                canvas.screenManager.switchScreen(this, this, false);
                break;
            case 2:
                drawIntro();
                break;
            case 3:
                drawMenu();
                // The menu is drawn before input is handled, so a selection change shows on the
                // next frame.
                handleInput(takeInput());
                break;
            case 4:
                // When textScreen.paint returns 1, the menu reopens on the entry that was
                // selected.
                switch (GameCanvas.textScreen.paint(graphics, GameStrings.helpText, "Help", takeInput(), GameStrings.textLeftKey, GameStrings.labelReturn6)) {
                    case 1:
                        openMenu(this.menuIndex);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                drawSlotList(GameStrings.labelReadRecord, this.slotIndex, GameStrings.labelRead, GameStrings.labelReturn7, graphics);
                GameCanvas.g.setColor(16776845);
                // Navigation wraps around over the three slots. Confirming an empty slot (stage
                // -1) does nothing.
                switch (takeInput()) {
                    case -7:
                        this.slotIndex = 0;
                        openMenu(this.menuIndex);
                        break;
                    case -6:
                    case -5:
                        if (slotStages[this.slotIndex] > -1) {
                            // loadSlot's result is not checked. fieldScreen.restoreState runs
                            // after the player is rebuilt.
                            loadSlot(this.slotIndex);
                            canvas.fieldScreen.restoreState();
                            canvas.screenManager.switchScreen(this, canvas.fieldScreen, (byte) 0);
                        }
                        break;
                    case -2:
                        this.slotIndex++;
                        if (this.slotIndex > 2) {
                            this.slotIndex = 0;
                        }
                        break;
                    case -1:
                        this.slotIndex--;
                        if (this.slotIndex < 0) {
                            this.slotIndex = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (GameCanvas.textScreen.paint(graphics, GameStrings.textAbout, GameStrings.labelAbout, takeInput(), GameStrings.textLeftKey, GameStrings.labelReturn6)) {
                    case 1:
                        openMenu(this.menuIndex);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                drawStory();
                break;
            case 8:
                // A true result returns straight to mode 3 without calling openMenu, so items and
                // the counters are left as they were.
                if (BaseScreen.drawOptionsMenu(GameCanvas.g, canvas.images[2], takeInput())) {
                    this.mode = 3;
                }
                break;
            default:
                break;
        }
        // Because pendingInput is cleared here, a key stored by onKeyPressed is seen by at most
        // one paint.
        this.pendingInput = 0;
    }

    /**
     * Serializes MainGameScreen.unlockFlags, one boolean per flag, into record 1 of the flags
     * store. It adds the record when the store is empty and overwrites it otherwise. Called from
     * exitGame.
     */
    private void saveFlags() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < MainGameScreen.unlockFlags.length; i++) {
                dataOutputStream.writeBoolean(MainGameScreen.unlockFlags[i]);
            }
            // The bytes are taken before the streams are closed; closing them does not change the
            // array already returned.
            byte[] data = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            store = RecordStore.openRecordStore(this.flagsStoreName, true);
            // setRecord(1) relies on the first record having ID 1, which holds for the first
            // record added to a new record store.
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write still closes the store it opened.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Reads the flags back in the same order. An empty store leaves MainGameScreen.unlockFlags unchanged.
     */
    private void loadFlags() {
        try {
            // The store is created if it is missing, so a first run finds zero records and keeps
            // the current flags.
            RecordStore store = RecordStore.openRecordStore(this.flagsStoreName, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // A record shorter than the flag array throws EOFException partway through. Flags
                // read so far keep their new values, the rest keep their old ones, and the
                // exception is printed.
                for (int i = 0; i < MainGameScreen.unlockFlags.length; i++) {
                    MainGameScreen.unlockFlags[i] = dataInputStream.readBoolean();
                }
                dataInputStream.close();
                byteArrayInputStream.close();
                System.gc();
            } else {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the unlock flags, shuts down the music and sets canvas.exitRequested; nothing here
     * ends the application directly. Reached from menu entry 5.
     */
    private void exitGame() {
        saveFlags();
        BaseScreen.stopMusic();
        BaseScreen.releaseMusic();
        canvas.exitRequested = true;
    }

    public final void onKeyReleased(int key) {
    }

    public final void setScreen(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    public final void update() {
        canvas.clearImages();
    }

    /**
     * Queues the menu images and enters mode 3 with the given entry preselected. counter and slot
     * are reset so that later modes start from zero.
     */
    public final void openMenu(byte entry) {
        this.items.removeAllElements();
        this.items.addElement(GameStrings.pathCover);
        this.items.addElement(GameStrings.pathTitle);
        this.items.addElement(GameStrings.pathArrow3);
        this.counter = 0;
        this.slot = 0;
        this.menuIndex = entry;
        this.mode = 3;
    }

    /**
     * Queues the five intro images and resets every field that drawIntro steps through. tickerX
     * starts at 176, so the caption enters from the right.
     */
    private void resetIntro() {
        this.items.removeAllElements();
        this.items.addElement(GameStrings.pathFlashBg);
        this.items.addElement(GameStrings.pathFlashCloud);
        this.items.addElement(GameStrings.pathFlashFire1);
        this.items.addElement(GameStrings.pathFlashFire2);
        this.items.addElement(GameStrings.pathFlashThief);
        this.mode = 2;
        this.counter = 0;
        this.slot = 0;
        this.phase = 0;
        this.backgroundX = 0;
        this.animFrame = 0;
        this.flockX = -140;
        this.tickerX = 176;
    }

    /**
     * Queues the two splash images and enters mode 0 with slot at 0, the counter that mode 0 runs
     * up to 36.
     */
    public final void startSplash() {
        this.items.removeAllElements();
        this.items.addElement(GameStrings.pathMonternet);
        this.items.addElement(GameStrings.pathSp);
        this.slot = 0;
        this.mode = 0;
    }

    /**
     * Handles one main-menu key. -6 and -5 both confirm the current entry, -2 increments menuIndex
     * and -1 decrements it, wrapping between 0 and 5.
     */
    private void handleInput(int key) {
        switch (key) {
            case -6:
            case -5:
                // The slot cursor and the slot counter restart from zero whichever entry is
                // confirmed.
                this.slotIndex = 0;
                this.slot = 0;
                switch (this.menuIndex) {
                    case 0:
                        // Flags are loaded before the intro starts, so the new game
                        // starts from the saved flags.
                        loadFlags();
                        // resetIntro is private, so titleScreen must be a GameScreen; the intro
                        // runs on that instance.
                        canvas.titleScreen.resetIntro();
                        canvas.screenManager.switchScreen(this, this, false);
                        return;
                    case 1:
                        // The slot summaries are reread each time the load list opens, so the list
                        // reflects saves made since construction.
                        loadSaveSlots();
                        this.mode = 5;
                        return;
                    case 2:
                        this.mode = 4;
                        return;
                    case 3:
                        this.mode = 6;
                        return;
                    case 4:
                        this.mode = 8;
                        // The options menu starts with its first entry highlighted.
                        BaseScreen.optionIndex = 0;
                        return;
                    case 5:
                        exitGame();
                        return;
                    default:
                        return;
                }
            case -2:
                if (++this.menuIndex >= 6) {
                    this.menuIndex = 0;
                }
                break;
            case -1:
                if (--this.menuIndex < 0) {
                    this.menuIndex = 5;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the slot list's summary from the save store: slotStages and slotProgress come from
     * records 1 to 3, and storeVersion from record 4. Every stage is set to -1 first, so a failure
     * to open the store leaves each slot shown as empty.
     */
    public static void loadSaveSlots() {
        for (int i = 0; i < slotStages.length; i++) {
            slotStages[i] = -1;
        }
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore(Resources.saveStore, true);
            // A new store is initialized and the method returns early. slotStages stays all -1,
            // which matches the empty records just written.
            if (recordStore.getNumRecords() == 0) {
                // three empty slots followed by the version record
                for (int i = 0; i < 3; i++) {
                    byte[] emptySlot = new byte[1];
                    emptySlot[0] = -1;
                    recordStore.addRecord(emptySlot, 0, emptySlot.length);
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // The version record is written as a big-endian int, the layout that is decoded
                // below.
                dataOutputStream.writeInt(1);
                byte[] data = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                dataOutputStream.close();
                recordStore.addRecord(data, 0, data.length);
                recordStore.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            // Errors while opening or initializing the store end the method silently, with no
            // stack trace.
            return;
        }
        try {
            for (int i = 0; i < 3; i++) {
                // Slot records have IDs 1 to 3, so slot i reads record i + 1.
                byte[] record = recordStore.getRecord(i + 1);
                // Byte 0 is the stage index, or -1 for an empty slot. drawSlotList uses it to
                // index MainGameScreen.stageNames.
                slotStages[i] = record[0];
                if (record.length != 1) {
                    // Bytes 1 to 4 are rebuilt as a big-endian int in the layout
                    // DataOutputStream.writeInt uses, then 1 is subtracted, so bytes 0,0,0,5 give
                    // 4. Byte 1 needs no mask because its sign-extension bits are shifted out of
                    // the top.
                    slotProgress[i] = ((((record[1] << 24) | ((record[2] & 255) << 16)) | ((record[3] & 255) << 8)) | (record[4] & 255)) - 1;
                }
            }
            byte[] record = recordStore.getRecord(4);
            // The 4-byte version record is decoded the same big-endian way, with no offset
            // subtracted.
            storeVersion = (((record[0] << 24) | ((record[1] & 255) << 16)) | ((record[2] & 255) << 8)) | (record[3] & 255);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the three-slot picker used by mode 5: a framed background, the title, one row per slot
     * and a marker beside the selected row. It is static, so it depends only on its arguments and
     * the static slot arrays.
     */
    public static void drawSlotList(String title, byte selected, String leftKey, String rightKey, Graphics graphics) {
        graphics.setColor(9718828);
        graphics.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        graphics.fillRect(6, 6, BaseScreen.screenWidth - 12, BaseScreen.screenHeight - 10);
        graphics.setColor(15854079);
        graphics.drawRect(5, 5, BaseScreen.screenWidth - 11, BaseScreen.screenHeight - 9);
        GameCanvas.g.setColor(1783903);
        GameCanvas.g.setFont(Resources.font);
        // Anchor 33 is HCENTER | BOTTOM, so the title is centered with its bottom edge at y 28.
        // The rows use anchor 24, TOP | RIGHT, right-aligned at centerX + 20.
        GameCanvas.g.drawString(title, BaseScreen.centerX, 28, 33);
        GameCanvas.g.drawLine(BaseScreen.centerX - 40, 32, BaseScreen.centerX + 40, 32);
        for (int i = 0; i < 3; i++) {
            if (slotStages[i] == -1) {
                // An empty slot (stage -1) shows GameStrings.separator, with rows spaced 20 pixels
                // apart.
                GameCanvas.g.drawString(GameStrings.separator, BaseScreen.centerX + 20, (i * 20) + 44, 24);
            } else {
                // A filled slot shows its progress value, the separator, and the first entry of
                // its stage's data.
                GameCanvas.g.drawString(slotProgress[i] + GameStrings.spacer4 + MainGameScreen.stageNames[slotStages[i]][0], BaseScreen.centerX + 20, (i * Resources.lineHeight) + 44, 24);
            }
        }
        GameCanvas.g.setColor(16711680);
        // The 6 x 6 marker sits 74 pixels left of center and 3 pixels below the selected row's
        // top, so slot 1 puts it at y 67.
        GameCanvas.g.fillRect(BaseScreen.centerX - 74, ((selected * 20) + 44) + 3, 6, 6);
        GameCanvas.g.setColor(16776845);
        graphics.setFont(Resources.font);
        // When GameCanvas.textSwapped is set, the two soft-key labels trade sides. Only the local
        // parameters are swapped, so callers see no change.
        if (GameCanvas.textSwapped) {
            String temp = leftKey;
            leftKey = rightKey;
            rightKey = temp;
        }
        if (leftKey != null) {
            // Anchor 36 is LEFT | BOTTOM and anchor 40 is RIGHT | BOTTOM, which places each label
            // in its bottom corner 14 pixels in. A null label is skipped.
            graphics.drawString(leftKey, 14, BaseScreen.screenHeight - 8, 36);
        }
        if (rightKey != null) {
            graphics.drawString(rightKey, BaseScreen.screenWidth - 14, BaseScreen.screenHeight - 8, 40);
        }
    }

    /**
     * Rebuilds MainGameScreen.player from slot index. The fields are read in a fixed order that
     * must match the order they were written; adding or moving a field shifts everything after it.
     * Returns false only if the store cannot be opened or has no records.
     */
    private static boolean loadSlot(int index) {
        byte[] record;
        try {
            // The store is opened without create, so a missing store throws RecordStoreException
            // and the method returns false.
            RecordStore store = RecordStore.openRecordStore(Resources.saveStore, false);
            if (store.getNumRecords() == 0) {
                return false;
            }
            // As in loadSaveSlots, slot index reads record index + 1.
            record = store.getRecord(index + 1);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            return false;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        // The player is replaced before any field is read, so a failure below leaves a new
        // PlayerState holding only the fields read before it.
        MainGameScreen.player = new PlayerState();
        try {
            // Byte 0 is the stage index, and bytes 1 to 4 are the progress field, as in
            // loadSaveSlots.
            byte stageIndex = dataInputStream.readByte();
            // slotProgress is refreshed here as well, with the same minus-one offset as in
            // loadSaveSlots.
            slotProgress[index] = dataInputStream.readInt() - 1;
            MainGameScreen.player.tilePos = dataInputStream.readShort();
            MainGameScreen.player.direction = dataInputStream.readByte();
            MainGameScreen.player.progress = dataInputStream.readByte();
            MainGameScreen.player.hp = dataInputStream.readShort();
            MainGameScreen.player.mp = dataInputStream.readShort();
            MainGameScreen.player.maxHp = dataInputStream.readShort();
            MainGameScreen.player.maxMp = dataInputStream.readShort();
            // The level is loaded and placeAt() runs before the saved stats are read, so the stored
            // values overwrite the defaults that placeAt() produces.
            MainGameScreen.loadStage(stageIndex);
            MainGameScreen.player.placeAt(MainGameScreen.player.tilePos, MainGameScreen.player.direction);
            for (int i = 0; i < 3; i++) {
                // Three int attributes follow the position and resource values, and updateStats
                // then runs on them.
                MainGameScreen.player.attributes[i] = dataInputStream.readInt();
            }
            MainGameScreen.player.updateStats();
            // Attack and defense are read after updateStats, so the stored values replace anything
            // updateStats put in these fields.
            MainGameScreen.player.attack = dataInputStream.readShort();
            MainGameScreen.player.defense = dataInputStream.readShort();
            MainGameScreen.player.level = dataInputStream.readByte();
            MainGameScreen.player.exp = dataInputStream.readInt();
            MainGameScreen.player.nextExp = dataInputStream.readInt();
            MainGameScreen.player.gold = dataInputStream.readInt();
            MainGameScreen.player.expBonus = dataInputStream.readInt();
            MainGameScreen.player.wornGear[0] = dataInputStream.readShort();
            MainGameScreen.player.wornGear[1] = dataInputStream.readShort();
            MainGameScreen.player.wornGear[2] = dataInputStream.readShort();
            MainGameScreen.player.wornGear[3] = dataInputStream.readShort();
            for (int i = 0; i < 4; i++) {
                MainGameScreen.player.ownStats[i] = dataInputStream.readShort();
            }
            // The skill count is a signed byte. A stored value above 127 reads as negative, and
            // then no skills are learned.
            byte skillCount = dataInputStream.readByte();
            for (int i = 0; i < skillCount; i++) {
                // Each skill is a single byte passed to learnSkill in stored order.
                MainGameScreen.player.learnSkill(dataInputStream.readByte());
            }
            // itemCount is a signed byte. A negative value makes the array allocation below throw
            // NegativeArraySizeException, which the catch absorbs.
            MainGameScreen.player.itemCount = dataInputStream.readByte();
            // Each item row has four shorts, but only columns 0 and 3 are stored.
            MainGameScreen.player.items = new short[MainGameScreen.player.itemCount][4];
            for (int i = 0; i < MainGameScreen.player.itemCount; i++) {
                // Bytes are widened into the short columns, so the stored values lie in -128 to
                // 127.
                MainGameScreen.player.items[i][0] = dataInputStream.readByte();
                MainGameScreen.player.items[i][3] = dataInputStream.readByte();
            }
            // Four gear lists follow. Each is a short count and then that many pairs of shorts.
            for (int category = 0; category < 4; category++) {
                Vector list = new Vector();
                // A count of zero leaves an empty Vector for that category rather than null.
                short count = dataInputStream.readShort();
                for (int j = 0; j < count; j++) {
                    short[] entry = new short[2];
                    entry[0] = dataInputStream.readShort();
                    entry[1] = dataInputStream.readShort();
                    list.addElement(entry);
                }
                MainGameScreen.player.gearLists[category] = list;
            }
        } catch (Exception e) {
            // a short record keeps whatever was read so far
        }
        try {
            // finishLoad has its own try, so it still runs after a short or broken record, and the
            // method returns true in either case.
            MainGameScreen.player.finishLoad();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * Draws the menu background from canvas.images[0], then six 72 x 22 entries from
     * canvas.images[1]. Row i comes from source y i * 22, taken from column 0 normally and from
     * column 72 when it is selected.
     */
    private void drawMenu() {
        GameCanvas.drawClippedImage(0, 0, canvas.images[0].getWidth(), canvas.images[0].getHeight(), 0, 0, canvas.images[0]);
        for (int i = 0; i < 6; i++) {
            int sourceX = 0;
            if (this.menuIndex == i) {
                sourceX = 72;
            }
            // Entry i lands at y 73 + i * 22. When entry 2 is selected, for example, it is drawn
            // at y 117 from source (72, 44).
            GameCanvas.drawClippedImage(6, ((i * 22) + 72) + 1, 72, 22, sourceX, i * 22, canvas.images[1]);
        }
    }

    /**
     * Draws one frame of the intro: a background scrolling left, phase-driven sprites, and a
     * caption ticker that moves on every frame in all phases.
     */
    private void drawIntro() {
        GameCanvas.drawClippedImage(0, 0, canvas.images[0].getWidth(), canvas.images[0].getHeight(), 0, 0, canvas.images[0]);
        GameCanvas.drawClippedImage(this.backgroundX, 0, canvas.images[1].getWidth(), canvas.images[1].getHeight(), 0, 0, canvas.images[1]);
        // The background moves 10 pixels per frame. Once the image's right edge passes x 0, it
        // restarts at x 176.
        this.backgroundX -= 10;
        if (this.backgroundX + canvas.images[1].getWidth() < 0) {
            this.backgroundX = 176;
        }
        // From phase 2 on, the looping sprites run. animFrame cycles from 0 to 7, and animFrame /
        // 2 picks one of four frames, each held for two paints.
        if (this.phase >= 2) {
            GameCanvas.drawClippedImage(25, 104, 32, 44, (this.animFrame / 2) * 32, 0, canvas.images[2]);
            GameCanvas.drawClippedImage(70, 94, 32, 44, (this.animFrame / 2) * 32, 0, canvas.images[2]);
            GameCanvas.drawClippedImage(84, 116, 40, 92, (this.animFrame / 2) * 40, 0, canvas.images[3]);
            this.animFrame++;
            if (this.animFrame >= 8) {
                this.animFrame = 0;
            }
        }
        switch (this.phase) {
            case 0:
                this.counter++;
                // Phase 0 waits 36 frames before the flock appears.
                if (this.counter > 35) {
                    this.counter = 0;
                    this.phase = 1;
                    this.flockX = -142;
                }
                break;
            case 1:
                // Five copies of the same 142 x 46 frame are drawn at staggered offsets and
                // heights. counter cycles from 0 to 3, so counter / 2 alternates between two
                // frames every two paints.
                GameCanvas.drawClippedImage(this.flockX - 90, 65, 142, 46, (this.counter / 2) * 142, 0, canvas.images[4]);
                GameCanvas.drawClippedImage(this.flockX - 30, 70, 142, 46, (this.counter / 2) * 142, 0, canvas.images[4]);
                GameCanvas.drawClippedImage(this.flockX, 75, 142, 46, (this.counter / 2) * 142, 0, canvas.images[4]);
                GameCanvas.drawClippedImage(this.flockX - 60, 80, 142, 46, (this.counter / 2) * 142, 0, canvas.images[4]);
                GameCanvas.drawClippedImage(this.flockX - 115, 85, 142, 46, (this.counter / 2) * 142, 0, canvas.images[4]);
                this.counter++;
                if (this.counter >= 4) {
                    this.counter = 0;
                }
                this.flockX += 10;
                // flockX rises from -142 by 10 per frame and passes 418 after 57 frames, at 428,
                // which ends phase 1.
                if (this.flockX > 418) {
                    this.counter = 0;
                    this.phase = 2;
                }
                break;
            case 2:
                this.counter++;
                // Phase 2 holds for 101 frames.
                if (this.counter > 100) {
                    this.counter = 0;
                    this.phase = 3;
                }
                break;
            case 3:
                // Phase 3 waits until the caption has fully left the screen, using the font's
                // width of tickerText. The ticker has been moving since resetIntro, so this may
                // already be true when phase 3 begins.
                if (this.tickerX + Resources.font.stringWidth(this.tickerText) < 0) {
                    this.phase = 4;
                }
                break;
            case 4:
                // Phase 4 hands over to the story sequence on the title screen's instance.
                canvas.titleScreen.resetStory();
                canvas.screenManager.switchScreen(this, canvas.titleScreen, false);
                break;
            default:
                break;
        }
        this.tickerX -= 2;
        // The caption is drawn only while part of it is still on screen; tickerX keeps decreasing
        // after that.
        if (this.tickerX + Resources.font.stringWidth(this.tickerText) >= 0) {
            GameCanvas.g.setColor(0);
            GameCanvas.g.setFont(Resources.font);
            GameCanvas.g.drawString(this.tickerText, this.tickerX, 2, GameCanvas.anchor);
        }
        GameCanvas.g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        GameCanvas.drawSoftKeyLabels(GameStrings.introLeftKey, GameStrings.labelSkip, 16777215);
        switch (takeInput()) {
            // -7 skips the rest of the intro and goes straight to the story.
            case -7:
                canvas.titleScreen.resetStory();
                canvas.screenManager.switchScreen(this, canvas.titleScreen, false);
                break;
            default:
                break;
        }
    }

    /**
     * Queues the five story images and enters mode 7 at phase 0.
     */
    private void resetStory() {
        this.items.removeAllElements();
        this.items.addElement(GameStrings.pathFlashBg1);
        this.items.addElement(GameStrings.pathFlashWoman);
        this.items.addElement(GameStrings.pathJm4);
        this.items.addElement(GameStrings.pathFlashHead0);
        this.items.addElement(GameStrings.pathFlashHead1);
        this.counter = 0;
        this.mode = 7;
        this.counter = 0;
        this.slot = 0;
        this.phase = 0;
    }

    /**
     * Draws one frame of the story: a wait, the first typed line, a portrait slide, then
     * storyLines typed one by one with phase 3 choosing the speaker, and finally a new game on
     * stage 0.
     */
    private void drawStory() {
        GameCanvas.drawClippedImage(0, 0, canvas.images[0].getWidth(), canvas.images[0].getHeight(), 0, 0, canvas.images[0]);
        // Phases 3 to 6 draw the portrait at rest; phase 2 draws it itself while it moves.
        if (this.phase >= 3 && this.phase <= 6) {
            GameCanvas.drawClippedImage((176 - canvas.images[1].getWidth()) >> 1, portraitY, canvas.images[1].getWidth(), canvas.images[1].getHeight(), 0, 0, canvas.images[1]);
        }
        // Centers the text box on a 176-pixel width. The speaker icon goes 15 pixels in and the
        // text 66 pixels in.
        int boxX = (176 - canvas.images[2].getWidth()) >> 1;
        switch (this.phase) {
            case 0:
                this.counter++;
                // Phase 0 waits 21 frames.
                if (this.counter > 20) {
                    this.counter = 0;
                    this.phase = 1;
                    this.textPage = 0;
                    this.typeCounter = 0;
                }
                break;
            case 1:
                GameCanvas.drawClippedImage(boxX, 148, canvas.images[2].getWidth(), canvas.images[2].getHeight(), 0, 0, canvas.images[2]);
                GameCanvas.drawClippedImage(boxX + 15, 153, canvas.images[4].getWidth(), canvas.images[4].getHeight(), 0, 0, canvas.images[4]);
                boolean done = typeText(GameStrings.textStory1, boxX + 66, 153, 94, 2, 10011633);
                this.counter++;
                // Phase 1 needs both the fully typed textStory1 and more than 30 frames before the
                // portrait starts to slide.
                if (done && this.counter > 30) {
                    this.counter = portraitStartY;
                    this.phase = 2;
                }
                break;
            case 2:
                // the portrait slides up until it reaches its resting place
                GameCanvas.drawClippedImage((176 - canvas.images[1].getWidth()) >> 1, this.counter, canvas.images[1].getWidth(), canvas.images[1].getHeight(), 0, 0, canvas.images[1]);
                this.counter--;
                if (this.counter <= portraitY) {
                    this.counter = 0;
                    this.phase = 3;
                    this.storyIndex = 0;
                }
                break;
            case 3:
                GameCanvas.drawClippedImage(boxX, 148, canvas.images[2].getWidth(), canvas.images[2].getHeight(), 0, 0, canvas.images[2]);
                // Phase 3 resets the typing state that typeText needs for each new string. It
                // draws only the box and a speaker icon this frame, and typing starts in phase 4
                // or 5 on the next frame.
                this.textPage = 0;
                this.typeCounter = 0;
                // Once all seven lines are typed, phase 6 starts the game.
                if (this.storyIndex >= this.storyLines.length) {
                    this.phase = 6;
                    break;
                }
                // odd lines are spoken by the second speaker
                if (this.storyIndex % 2 == 1) {
                    GameCanvas.drawClippedImage(boxX + 15, 153, canvas.images[3].getWidth(), canvas.images[3].getHeight(), 0, 0, canvas.images[3]);
                    this.phase = 4;
                    break;
                }
                GameCanvas.drawClippedImage(boxX + 15, 153, canvas.images[4].getWidth(), canvas.images[4].getHeight(), 0, 0, canvas.images[4]);
                this.phase = 5;
                break;
            case 4:
                GameCanvas.drawClippedImage(boxX, 148, canvas.images[2].getWidth(), canvas.images[2].getHeight(), 0, 0, canvas.images[2]);
                GameCanvas.drawClippedImage(boxX + 15, 153, canvas.images[3].getWidth(), canvas.images[3].getHeight(), 0, 0, canvas.images[3]);
                // When typing finishes, the index advances and phase 3 picks the next speaker.
                if (typeText(this.storyLines[this.storyIndex], boxX + 66, 153, 94, 2, 14382736)) {
                    this.storyIndex++;
                    this.phase = 3;
                }
                break;
            case 5:
                GameCanvas.drawClippedImage(boxX, 148, canvas.images[2].getWidth(), canvas.images[2].getHeight(), 0, 0, canvas.images[2]);
                GameCanvas.drawClippedImage(boxX + 15, 153, canvas.images[4].getWidth(), canvas.images[4].getHeight(), 0, 0, canvas.images[4]);
                if (typeText(this.storyLines[this.storyIndex], boxX + 66, 153, 94, 2, 10011633)) {
                    this.storyIndex++;
                    this.phase = 3;
                }
                break;
            case 6:
                // Phase 6 starts a new game with a fresh player, stage 0 and the field screen. The
                // -7 key below does the same from any phase.
                MainGameScreen.player = new PlayerState();
                MainGameScreen.loadStage((byte) 0);
                canvas.fieldScreen.restoreState();
                canvas.screenManager.switchScreen(this, canvas.fieldScreen, (byte) 0);
                break;
            default:
                break;
        }
        GameCanvas.g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        GameCanvas.drawSoftKeyLabels(GameStrings.storyLeftKey, GameStrings.labelSkip2, 0);
        switch (takeInput()) {
            case -7:
                MainGameScreen.player = new PlayerState();
                MainGameScreen.loadStage((byte) 0);
                canvas.fieldScreen.restoreState();
                canvas.screenManager.switchScreen(this, canvas.fieldScreen, (byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Types text into a box width pixels wide at (x, y), lines lines high, in colour color. It
     * reveals one character every three frames, one page at a time, and returns true once the last
     * page is fully shown. textPage and typeCounter must be reset to 0 before a new string is
     * typed.
     */
    private boolean typeText(String text, int x, int y, int width, int lines, int color) {
        // pageCount is the ceiling of the length over the page size. With width 94 and the
        // fallback character width of 18, charsPerLine is 5, so 2 lines give a 10-character page
        // and a 23-character string has 3 pages.
        int charsPerLine = charsPerLine(width);
        int pageSize = charsPerLine * lines;
        int pageCount = text.length() / pageSize;
        if (text.length() % pageSize != 0) {
            pageCount++;
        }
        boolean done = false;
        if (this.textPage >= pageCount) {
            done = true;
            // After all pages are done, the last page is redrawn in full on every call;
            // drawTextPage clamps the 100 to the page size.
            drawTextPage(x, y, width, lines, text, (pageCount - 1) * pageSize, 100, color);
        } else {
            this.typeCounter++;
            // When a page finishes, typeCounter is reset and textPage advances, so the next page
            // starts on the following call.
            if (drawTextPage(x, y, width, lines, text, this.textPage * pageSize, this.typeCounter / 3, color)) {
                this.typeCounter = 0;
                this.textPage++;
            }
        }
        return done;
    }

    /**
     * Draws up to shown characters of the page that starts at offset start in text. It returns
     * true when shown covers the whole page, which for the last page may be shorter than a full
     * one.
     */
    private boolean drawTextPage(int x, int y, int width, int lines, String text, int start, int shown, int color) {
        // The clip confines drawing to the box, which is lines * Resources.lineHeight tall.
        GameCanvas.g.setClip(x, y, width, lines * Resources.lineHeight);
        int charsPerLine = charsPerLine(width);
        if (charsPerLine * lines < shown) {
            shown = charsPerLine * lines;
        }
        String page;
        // The last page may be shorter, and shown is then capped at the characters left. With 23
        // characters and start 20, the page has 3 characters, and a shown of 4 becomes 3, which
        // completes the page.
        if (start + (lines * charsPerLine) > text.length()) {
            page = text.substring(start);
            if (start + shown > text.length()) {
                shown = text.length() - start;
            }
        } else {
            page = text.substring(start, start + (lines * charsPerLine));
        }
        GameCanvas.g.setFont(Resources.font);
        GameCanvas.g.setColor(color);
        // Whole lines are drawn: line k appears once shown reaches k * charsPerLine. The first
        // line of a page therefore shows from the start, when shown is 0.
        for (int line = 0; line < lines && line <= shown / charsPerLine; line++) {
            int end = (line + 1) * charsPerLine;
            if (end > page.length()) {
                end = page.length();
            }
            GameCanvas.g.drawString(page.substring(line * charsPerLine, end), x, (Resources.lineHeight * line) + y, GameCanvas.anchor);
        }
        // The full-screen clip is restored so that later drawing is not confined to the box.
        GameCanvas.g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        if (shown >= page.length()) {
            return true;
        }
        return false;
    }

    /**
     * Gives the characters per line for a pixel width, using the shared Resources.charWidth. A
     * zero or negative value is replaced by 18 and written back, which also avoids dividing by
     * zero; for example, 94 / 18 = 5.
     */
    private static int charsPerLine(int width) {
        if (Resources.charWidth <= 0) {
            Resources.charWidth = 18;
        }
        return width / Resources.charWidth;
    }
}
