/*
 * Base class for game screens: subclasses supply update, paint and key handling, and this class
 * holds shared static state and drawing helpers. showMessage sets a status line that drawMessage
 * paints and counts down once per call. drawMenu draws a three-row list and a bouncing description
 * panel, keeping its scroll position in per-instance fields. loadMenu reads menu text from a
 * packed resource. One static Player serves all screens: loadSound creates it, then playMusic,
 * stopMusic and releaseMusic act on it, and the volume keys in drawOptionsMenu use it directly, so
 * loadSound must run first.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class BaseScreen {
	public static GameCanvas canvas;
	
    public byte mode;
    public int slot;
    public Vector items;
    /**
     * The 176 by 204 size gives centerX 88 and centerY 102 in the static block below.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    public static int centerX;
    public static int centerY;
    /**
     * Counts remaining drawMessage calls; showMessage casts the duration to byte, so values above
     * 127 wrap negative and the message is never shown.
     */
    public static byte messageTimer;
    /**
     * showMessage clears and refills this buffer in place, so it must hold a StringBuffer before
     * the first call; the static block leaves it null.
     */
    public static StringBuffer messageText;
    public static int messageColor;
    public static int messageAltColor;
    public int pendingInput;
    public short counter;
    public boolean dirty;
    public String[][] menuEntries;
    static {
		centerX = BaseScreen.screenWidth / 2;
		centerY = BaseScreen.screenHeight / 2;
		BaseScreen.messageTimer = 0;
		BaseScreen.messageText = null;
		BaseScreen.messageColor = 16777215;
		BaseScreen.messageAltColor = 0;
	}
    
    /**
     * clipTop and textScroll start at -1 to mean "not yet placed"; drawMenu sets both on its first
     * call. The description panel shows two lines.
     */
    public BaseScreen() {
    	this.pendingInput = 0;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.clipTop = -1;
		this.textScroll = -1;
		this.scrollDir = -1;
		this.visibleRows = 2;
    }
    
    public abstract void update();
    
    public abstract void setScreen(GameCanvas gameCanvas);
    
    public abstract void paint(Graphics graphics);
    
    public abstract void onKeyPressed(int keyCode);
    
    public abstract void onKeyReleased(int key);
    
    /**
     * Returns the stored input and clears it, so each input is consumed once; gives 0 when nothing
     * is pending.
     */
    public final int takeInput() {
        final int input = this.pendingInput;
        this.pendingInput = 0;
        return input;
    }
    
    public static void showMessage(final String text, final int duration, final int messageColor, final int messageAltColor) {
        BaseScreen.messageTimer = (byte)duration;
        BaseScreen.messageText.setLength(0);
        BaseScreen.messageText.append(text);
        BaseScreen.messageColor = messageColor;
        BaseScreen.messageAltColor = messageAltColor;
    }
    
    /**
     * Picks a region of the sprite sheet: style 1 and the default are 10x5 pieces at source rows 5
     * and 0; styles 2 and 3 are 5x10 pieces at source x 10 and 15. Any other style value draws the
     * default piece.
     */
    public static void drawButton(final int x, final int y, final byte style, final Image image) {
        int sourceX = 0;
        int sourceY = 0;
        int width = 0;
        int height = 0;
        switch (style) {
            case 1: {
                sourceX = 0;
                sourceY = 5;
                width = 10;
                height = 5;
                break;
            }
            case 2: {
                sourceX = 10;
                sourceY = 0;
                width = 5;
                height = 10;
                break;
            }
            case 3: {
                sourceX = 15;
                sourceY = 0;
                width = 5;
                height = 10;
                break;
            }
            default: {
                sourceX = 0;
                sourceY = 0;
                width = 10;
                height = 5;
                break;
            }
        }
        GameCanvas.drawClippedImage(x, y, width, height, sourceX, sourceY, image);
    }
    
    /**
     * While more than 6 frames remain, the colour alternates each call: even counts use the
     * alternate colour, odd counts the main one. For a duration of 10, counts 10 and 8 blink
     * alternate and 9 and 7 main, then 6 down to 1 stay steady. Anchor 17 centres the text
     * horizontally on x with its top at y.
     */
    public static void drawMessage(final int x, final int y) {
        if (BaseScreen.messageTimer > 0) {
            if (BaseScreen.messageTimer > 6) {
                if (BaseScreen.messageTimer % 2 == 0) {
                    GameCanvas.g.setColor(BaseScreen.messageAltColor);
                }
                else {
                    GameCanvas.g.setColor(BaseScreen.messageColor);
                }
            }
            else {
                GameCanvas.g.setColor(BaseScreen.messageColor);
            }
            GameCanvas.g.setFont(Resources.font);
            GameCanvas.g.drawString(BaseScreen.messageText.toString(), x, y, 17);
            --BaseScreen.messageTimer;
            if (BaseScreen.messageTimer <= 0) {
                BaseScreen.messageTimer = 0;
            }
        }
    }
    
    /**
     * selectedIndex indexes entries, scrollOffset is the first visible row, textScroll is the
     * current y of the description text and scrollDir its per-frame step of -1 or +1.
     */
    public byte selectedIndex;
    public byte scrollOffset;
    public short clipTop;
    public short textScroll;
    public byte scrollDir;
    public byte visibleRows;
    
    /**
     * Each entry is a label at index 0 and a description at index 1. selectedIndex must be below
     * entries.length, because the description lookup is not checked. With a lineHeight of 15,
     * listHeight is 55, and the highlight image lands at y+5+15*(row+1)-15, the same y as that
     * row's text.
     */
    public final void drawMenu(final int y, final Image image, final String[][] entries) {
        final short listHeight = (short)(3 * Resources.lineHeight + 10);
        GameCanvas.drawPanel(y, listHeight);
        GameCanvas.g.setFont(Resources.font);
        for (int i = this.scrollOffset; i < entries.length && i < 3 + this.scrollOffset; ++i) {
            if (this.selectedIndex == i) {
                GameCanvas.drawClippedImage(9, y + 5 + Resources.lineHeight * (i - this.scrollOffset + 1) - 15, 20, 10, 20, 0, image);
                GameCanvas.g.setColor(0);
            }
            else {
                GameCanvas.g.setColor(16777177);
            }
            GameCanvas.g.drawString(entries[i][0], 30, y + 5 + Resources.lineHeight * (i - this.scrollOffset), GameCanvas.anchor);
        }
        // Scroll arrows appear at 3 or more entries, including exactly 3, when the list does not
        // actually scroll.
        if (entries.length >= 3) {
            drawButton(156, y + 5, (byte)1, image);
            drawButton(156, y + listHeight - 15, (byte)0, image);
        }
        // The description panel sits 3 pixels below the list; clipTop is 5 pixels inside it.
        GameCanvas.drawPanel(y + (listHeight + 3), (short)(10 + Resources.lineHeight * this.visibleRows));
        this.clipTop = (short)(y + (listHeight + 3) + 5);
        // textScroll is set only on the first draw, so later frames keep the current bounce
        // position.
        if (this.textScroll < 0) {
            this.textScroll = this.clipTop;
        }
        // Clipping to visibleRows lines hides text scrolled outside the panel; full-screen
        // clipping is restored after drawing.
        GameCanvas.g.setClip(0, (int)this.clipTop, 176, this.visibleRows * Resources.lineHeight);
        final String[] lines;
        // Description text bounces up and down when it has more lines than fit
        if ((lines = GameCanvas.splitIntoChunks(entries[this.selectedIndex][1], 9)).length > this.visibleRows) {
            // Upward pass: it stops when the text's last line reaches the panel bottom. For 4
            // lines, 2 visible and lineHeight 15, the text rises 1 pixel per frame to clipTop-30,
            // reverses, then descends until it passes clipTop. The frame that reverses does not
            // move. Text that fits is left where it is.
            if (this.scrollDir < 0) {
                if (this.textScroll + (lines.length - this.visibleRows) * Resources.lineHeight <= this.clipTop) {
                    this.scrollDir = (byte)(-(int)this.scrollDir);
                }
                else {
                    this.textScroll += this.scrollDir;
                }
            }
            else if (this.textScroll > this.clipTop) {
                this.scrollDir = (byte)(-(int)this.scrollDir);
            }
            else {
                this.textScroll += this.scrollDir;
            }
        }
        GameCanvas.drawLines(lines, 10, this.textScroll, 16777177, GameCanvas.anchor);
        GameCanvas.g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }
    
    /**
     * Draws exactly 4 rows, so entries needs at least 4. Icons come from source column 0, or 15
     * when selected, at source row i*15. Icons are spaced 22 pixels apart while labels are spaced
     * lineHeight apart, both starting at y 21.
     */
    public static void drawOptionList(final Image image, final byte selected, final String[][] entries) {
        for (int i = 0; i < 4; ++i) {
            int sourceX = 0;
            if (i == selected) {
                sourceX = 15;
                GameCanvas.g.setColor(0);
            }
            else {
                GameCanvas.g.setColor(16777177);
            }
            GameCanvas.g.setFont(Resources.font);
            GameCanvas.drawClippedImage(7, 21 + i * 22, 15, 15, sourceX, i * 15, image);
            GameCanvas.g.drawString(entries[i][0], 25, 21 + i * Resources.lineHeight, GameCanvas.anchor);
        }
    }
    
    public static final byte[] frameIndexes;
    public static final byte[] frameOrder;
    /**
     * Five icons, each holding a frame number at index 0 and a selected flag at index 1.
     */
    public static byte[][] iconStates;
    
    static {
        frameIndexes = new byte[] { 0, 4, 2, 3 };
        frameOrder = new byte[] { 0, 4, 2, 1, 3 };
        iconStates = new byte[5][2];
    }
    
    /**
     * Clears every flag before setting one, so at most one icon is selected; index must be 0 to 4.
     */
    public static void selectIcon(final byte index) {
        for (int i = 0; i < BaseScreen.iconStates.length; ++i) {
            BaseScreen.iconStates[i][1] = 0;
        }
        BaseScreen.iconStates[index][1] = 1;
    }
    
    /**
     * Icon i is drawn at x 6+30*i from source x frame*26, using source row 13 when selected and
     * row 0 otherwise.
     */
    public static void drawIconBar(final GameCanvas canvas, final Image background, final Image icons) {
        GameCanvas.g.drawImage(background, 0, 0, 0);
        for (int i = 0; i < BaseScreen.iconStates.length; ++i) {
            if (BaseScreen.iconStates[i][1] == 1) {
                GameCanvas.drawClippedImage(6 + i * 30, 3, 26, 13, BaseScreen.iconStates[i][0] * 26, 13, icons);
            }
            else {
                GameCanvas.drawClippedImage(6 + i * 30, 3, 26, 13, BaseScreen.iconStates[i][0] * 26, 0, icons);
            }
        }
    }
    
    // Reads groups of string records: group count, then per group a skipped byte,
    // an entry count and per entry a field count followed by UTF strings.
    public final String[][] loadMenu(final int group) {
        // If the first count read fails, this default of three null groups is returned. A failure
        // midway leaves later groups null. Counts are signed bytes, so a negative count throws
        // NegativeArraySizeException, which the catch below absorbs.
        String[][][] groups = new String[3][][];
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(GameStrings.menuDataPath));
        try {
            groups = new String[dataInputStream.readByte()][][];
            for (int i = 0; i < groups.length; ++i) {
                dataInputStream.readByte();
                String[][] entries = groups[i] = new String[dataInputStream.readByte()][];
                for (int j = 0; j < entries.length; ++j) {
                    entries[j] = new String[dataInputStream.readByte()];
                    for (int k = 0; k < entries[j].length; ++k) {
                        entries[j][k] = dataInputStream.readUTF();
                    }
                }
            }
            // The stream is closed only when reading succeeds.
            dataInputStream.close();
        }
        catch (Exception ex) {}
        // Outside the try, so a group past the array length throws ArrayIndexOutOfBoundsException
        // to the caller.
        return groups[group];
    }
    
    public static boolean soundOn;
    private static Player musicPlayer;
    /**
     * Kept between 0 and 99 by the volume keys in drawOptionsMenu; starts at 50.
     */
    private static short volume;
    
    static {
        BaseScreen.soundOn = true;
        BaseScreen.volume = 50;
    }
    
    /**
     * Realize and prefetch prepare the player so start can begin at once; a loop count of -1
     * repeats indefinitely. Any failure is swallowed, leaving whatever was last assigned.
     */
    public final void loadSound(final String path) {
        try {
            BaseScreen.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), GameStrings.musicContentType);
            BaseScreen.musicPlayer.realize();
            BaseScreen.musicPlayer.prefetch();
            BaseScreen.musicPlayer.setLoopCount(-1);
            final VolumeControl volumeControl = (VolumeControl) BaseScreen.musicPlayer.getControl(GameStrings.volumeControlType);
            volumeControl.setLevel(BaseScreen.volume);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Honours soundOn, unlike stopMusic, so turning sound off only needs stopMusic.
     */
    public static void playMusic() {
        if (BaseScreen.soundOn) {
            try {
                BaseScreen.musicPlayer.start();
            }
            catch (Exception ex) {}
        }
    }
    
    public static void stopMusic() {
        try {
            BaseScreen.musicPlayer.stop();
        }
        catch (Exception ex) {}
    }
    
    /**
     * deallocate frees the prefetched media resources, then System.gc requests a collection.
     */
    public static void releaseMusic() {
        try {
            BaseScreen.musicPlayer.deallocate();
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * 0 selects the sound row and 1 the volume row.
     */
    public static byte optionIndex;
    
    static {
        BaseScreen.optionIndex = 0;
    }
    
    /**
     * Paints the whole options screen on every call, then applies at most one key code. The result
     * is true only for -7, which signals leaving the menu. Because the key is handled after
     * painting, its effect shows on the next call.
     */
    public static boolean drawOptionsMenu(final Graphics graphics, final Image image, final int key) {
        graphics.setColor(9718828);
        graphics.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        graphics.fillRect(6, 6, BaseScreen.screenWidth - 12, BaseScreen.screenHeight - 10);
        graphics.setColor(15854079);
        graphics.drawRect(5, 5, BaseScreen.screenWidth - 11, BaseScreen.screenHeight - 9);
        graphics.setFont(Resources.font);
        graphics.setColor(1783903);
        graphics.drawString(GameStrings.optionsTitle, BaseScreen.centerX, 30, 33);
        graphics.drawLine(BaseScreen.centerX - 40, 33, BaseScreen.centerX + 40, 33);
        // Addition binds before the shift: with a lineHeight of 15 this is (38+157-60-10)>>1 = 62.
        final int rowTop = 38 + (157 - Resources.lineHeight * 4 - 10) >> 1;
        graphics.setColor(1783903);
        graphics.drawString(GameStrings.soundLabel, 88, rowTop, 17);
        graphics.drawString(GameStrings.volumeLabel, 88, rowTop + Resources.lineHeight * 2 + 10, 17);
        if (BaseScreen.optionIndex == 0) {
            graphics.setColor(16711680);
        }
        else {
            graphics.setColor(1783903);
        }
        graphics.drawString(BaseScreen.soundOn ? GameStrings.soundOnText : GameStrings.soundOffText, 88, rowTop + Resources.lineHeight, 17);
        if (BaseScreen.optionIndex == 1) {
            graphics.setColor(16711680);
        }
        else {
            graphics.setColor(1783903);
        }
        graphics.drawString(BaseScreen.volume + GameStrings.volumeSuffix, 88, rowTop + Resources.lineHeight * 3 + 10, 17);
        GameCanvas.drawClippedImage(73, rowTop + Resources.lineHeight * 3 + 10 + 2, 5, 10, 10, 0, image);
        GameCanvas.drawClippedImage(98, rowTop + Resources.lineHeight * 3 + 10 + 2, 5, 10, 15, 0, image);
        if (BaseScreen.optionIndex == 0) {
            // The pointer image marks whichever row optionIndex selects.
            GameCanvas.drawImageAligned(88 - Resources.charWidth * 2, rowTop + 2, image, 20, 0, 19, 10, 24);
        }
        else {
            GameCanvas.drawImageAligned(88 - Resources.charWidth * 2, rowTop + Resources.lineHeight * 2 + 10 + 2, image, 20, 0, 19, 10, 24);
        }
        graphics.setColor(16776845);
        // textSwapped puts the back label on the left and the toggle label on the right; the
        // toggle label shows only on the sound row.
        if (GameCanvas.textSwapped) {
            graphics.drawString(GameStrings.backTextLeft, 14, BaseScreen.screenHeight - 8, 36);
            if (BaseScreen.optionIndex == 0) {
                graphics.drawString(GameStrings.toggleTextRight, BaseScreen.screenWidth - 14, BaseScreen.screenHeight - 8, 40);
            }
        }
        else {
            if (BaseScreen.optionIndex == 0) {
                graphics.drawString(GameStrings.toggleTextLeft, 14, BaseScreen.screenHeight - 8, 36);
            }
            graphics.drawString(GameStrings.backTextRight, BaseScreen.screenWidth - 14, BaseScreen.screenHeight - 8, 40);
        }
        switch (key) {
            case -6: {
                if (BaseScreen.optionIndex == 0) {
                    // Toggling also starts or stops the music immediately.
                    BaseScreen.soundOn = !BaseScreen.soundOn;
                    if (BaseScreen.soundOn) {
                        playMusic();
                        break;
                    }
                    stopMusic();
                    break;
                }
                break;
            }
            case -7: {
                return true;
            }
            case -3: {
                // Volume changes only on row 1 and stops at 0 and 99.
                if (BaseScreen.optionIndex == 1 && BaseScreen.volume > 0) {
                    --BaseScreen.volume;
                    final VolumeControl volumeControl = (VolumeControl) BaseScreen.musicPlayer.getControl(GameStrings.volumeDownControlType);
                    volumeControl.setLevel(BaseScreen.volume);
                    break;
                }
                break;
            }
            case -4: {
                if (BaseScreen.optionIndex == 1 && BaseScreen.volume < 99) {
                    ++BaseScreen.volume;
                    final VolumeControl volumeControl2 = (VolumeControl) BaseScreen.musicPlayer.getControl(GameStrings.volumeUpControlType);
                    volumeControl2.setLevel(BaseScreen.volume);
                    break;
                }
                break;
            }
            // With only two rows, moving past either end wraps to the other.
            case -2: {
                ++BaseScreen.optionIndex;
                if (BaseScreen.optionIndex > 1) {
                    BaseScreen.optionIndex = 0;
                    break;
                }
                break;
            }
            case -1: {
                --BaseScreen.optionIndex;
                if (BaseScreen.optionIndex < 0) {
                    BaseScreen.optionIndex = 1;
                    break;
                }
                break;
            }
        }
        return false;
    }
}
