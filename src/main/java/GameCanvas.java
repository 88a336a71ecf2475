/*
 * Hosts the game on a full-screen MIDP canvas. The constructor loads the static tables from a
 * bundled data resource, builds the screens and has the ScreenManager switch to the title screen.
 * After startThread, run calls updateFrame about every 60 ms, and each repaint and key event is
 * passed to whatever BaseScreen currentState holds. Paint stores its Graphics in the static field
 * g, which every static drawing helper below draws through, so those helpers only have a target
 * once a paint has happened. Setting exitRequested ends the loop after the current frame and
 * destroys the MIDlet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Width and height are fixed in the constructor at 176 by 204, and serve as the repaint area,
   * the full-screen clip that drawClippedImage restores, and the extent of fillProgress.
   */
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Null until the first paint, then replaced by each paint's Graphics; only drawClippedImage
   * checks it for null.
   */
  public static Graphics g = null;
  public GameMIDlet midlet;
  /**
   * 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so helpers that pass it place images by their
   * top-left corner.
   */
  public static int anchor = 20;
  /**
   * Index of the next free slot in images; loadImage advances it even when loading fails, and
   * clearImages resets it to 0.
   */
  public short imageCount = 0;
  public Image[] images;
  public BaseScreen currentState = null;
  public Thread thread = null;
  /**
   * startThread and stopThread convert between these two values, each deriving one from the
   * current time and the other.
   */
  private long startTime;
  private long elapsedTime;
  public MainGameScreen fieldScreen = null;
  public BattleScene battleScreen = null;
  public GameScreen titleScreen = null;
  public ScreenManager screenManager = null;
  /**
   * Set by hideNotify so that showNotify restores sound only after a real hide, using the state
   * saved in soundWasOn.
   */
  public boolean wasHidden = false;
  private static Random random;
  private boolean soundWasOn;
  public boolean exitRequested = false;
  /**
   * Number of 16-pixel bands fillProgress steps through: max(176, 204) / 16 + 1 = 12 + 1 = 13. It
   * stays 0 until the end of the constructor.
   */
  private int bandCount;
  public static TextScreen textScreen;

  // Returns a random value between min and max, both inclusive.
  public static int randomInRange(int min, int max) {
    int value;

    // A negative draw is negated so that the modulus below works on a non-negative value.
    if (0 > (value = random.nextInt())) {
      value = -value;
    }

    // The span is max + 1 - min values wide. For min 1 and max 6, the value % 6 falls in 0..5, and
    // adding 1 gives 1..6.
    return value % ((max + 1) - min) + min;
  }

  public GameCanvas(GameMIDlet midlet) {
    bandCount = 0;

    // The tables are read before any screen is constructed, so each screen is built with the
    // static data already filled in.
    setFullScreenMode(true);
    this.midlet = midlet;
    GameCanvas.screenWidth = 176;
    GameCanvas.screenHeight = 204;
    this.images = new Image[20];
    textScreen = new TextScreen(this);
    this.loadGameData();
    this.fieldScreen = new MainGameScreen();
    this.titleScreen = new GameScreen();
    this.battleScreen = new BattleScene();
    this.screenManager = new ScreenManager();

    // A character width that is zero or negative after loading falls back to 18.
    if (0 >= Resources.charWidth) {
      Resources.charWidth = 18;
    }

    this.screenManager.attach(this);
    // The splash is started before the manager switches to the title screen, so its first frame
    // already has splash state.
    this.titleScreen.startSplash();
    this.screenManager.switchScreen(null, this.titleScreen, false);
    // bandCount is computed only after the title screen is switched in, so a fillProgress call
    // made before this point would draw only band 0.
    this.bandCount = Math.max(GameCanvas.screenWidth, GameCanvas.screenHeight) / 16 + 1;
  }

    public final void clearImages()
    {
        // Each slot is cleared, then the whole array is replaced by a fresh 20-slot one. The next
        // load therefore starts at slot 0, and the collector is asked to reclaim the dropped
        // images.
        int i = images.length - 1;

        while (i >= 0)
        {
            if (images[i] != null)
            {
                images[i] = null;
            }
            i--;
        }
        images = new Image[20];
        imageCount = 0;
        System.gc();
    }

    public final Image loadImage(String s)
    {
        try
        {
            // At most 20 images may be loaded between clearImages calls, because the slot index is
            // not bounded.
            images[imageCount] = Image.createImage(s);
        }
        catch (IOException e) { }
        // The count advances even after an IOException. The returned slot is then null, since
        // slots at or above imageCount are never written until then.
        imageCount++;
        return images[imageCount - 1];
    }

    public final void showNotify()
    {
        // Only a return from hideNotify restores sound; the first show after startup leaves the
        // sound flag untouched.
        if (wasHidden)
        {
            BaseScreen.soundOn = soundWasOn;
            if (soundWasOn)
            {
                BaseScreen.playMusic();
            }
            wasHidden = false;
        }
    }

    /**
     * Saves the sound state and silences it while hidden. If a battle is in its fight (mode 3), it
     * goes to its menu at the end of its next frame, as the soft key sends it there.
     */
    public final void hideNotify()
    {
        wasHidden = true;
        // The current sound flag is saved before it is cleared, so that showNotify can bring back
        // music that was playing.
        soundWasOn = BaseScreen.soundOn;
        if (BaseScreen.soundOn)
        {
            BaseScreen.soundOn = false;
            BaseScreen.stopMusic();
        }
        if (currentState == battleScreen && battleScreen.mode == 3)
        {
            BaseScreen.selectIcon((byte)0);
            battleScreen.cursor = 0;
            battleScreen.previousState = 3;
            battleScreen.openBattleMenu();
        }
    }

    public final void paint(Graphics graphics)
    {
        // The frame's Graphics is stored before delegating, so the static helpers the screen calls
        // draw onto this frame. currentState must be non-null here.
        g = graphics;
        currentState.paint(g);
    }

  public final void startThread() {
    // A new Thread replaces the field, so any older loop still running sees that it is no longer
    // the current thread and exits at its next check.
    this.elapsedTime = System.currentTimeMillis() - this.startTime;
    (this.thread = new Thread(this)).start();
  }

  private void stopThread() {
    this.startTime = System.currentTimeMillis() - this.elapsedTime;
    // Clearing the field makes run leave its loop after the frame in progress; the thread is not
    // interrupted.
    this.thread = null;
  }

  private void updateFrame() {
    if (this.currentState == null) {
      return;
    }
    // serviceRepaints blocks until the paint has finished, so the frame time that run measures
    // includes drawing. The exit check therefore runs only after a full frame has been drawn.
    repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    serviceRepaints();

    if (this.exitRequested) {
      stopThread();
      this.midlet.notifyDestroyed();
    }
  }

  public static void drawClippedImage(int x, int y, int width, int height,
      int sourceX, int sourceY, Image image) {
    if (image == null || g == null) {
      return;
    }
    // The clip limits drawing to the destination rectangle, and offsetting the image places source
    // point (sourceX, sourceY) at (x, y). For example, x 50 with sourceX 15 draws the image at 35,
    // so column 15 lands at 50. The clip is then reset to the full screen, not to the clip that
    // was set before.
    g.setClip(x, y, width, height);
    g.drawImage(image, x - sourceX, y - sourceY, anchor);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void drawRegionImage(int x, int y, int width, int height,
                                    int sourceX, int sourceY, Image image, boolean unmirrored)
  {
    // Only the unmirrored branch checks for a null image or Graphics. The mirrored branch draws
    // through g directly.
    if (unmirrored) {
      drawClippedImage(x, y, width, height, sourceX, sourceY, image);

    } else {
      // transform 2 draws the region mirrored
      g.drawRegion(image, sourceX, sourceY, width, height, 2, x, y,
                   anchor);
    }
  }

  /**
   * Draws the width by height region at (sourceX, sourceY) with its anchor point at (x, y). Unlike
   * drawClippedImage, it puts back the caller's clip afterwards.
   */
  public static void drawImageAligned(int x, int y, Image image, int sourceX,
                                      int sourceY, int width, int height, int anchorFlags) {
    int[] savedClip = {
        g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
    };

    // The cases are Graphics anchor sums: 20 TOP|LEFT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT, 6
    // VCENTER|LEFT, 24 TOP|RIGHT, 10 VCENTER|RIGHT, 17 TOP|HCENTER, 33 BOTTOM|HCENTER and 3
    // VCENTER|HCENTER. Any other value draws nothing.
    switch (anchorFlags) {
      default:
        break;

      case 20: {
          g.setClip(x, y, width, height);
          g.drawImage(image, (x - sourceX), (y - sourceY), anchor);
          break;
        }

      case 36: {
          g.setClip(x, (y - height), width, height);
          g.drawImage(image, (x - sourceX), (y - sourceY - height), anchor);
          break;
        }

      case 40: {
          g.setClip((x - width), (y - height), width, height);
          g.drawImage(image, (x - sourceX - width), (y - sourceY - height),
                      anchor);
          break;
        }

      case 6: {
          g.setClip(x, (y - (height / 2)), width, height);
          g.drawImage(image, (x - sourceX), (y - sourceY - (height / 2)), anchor);
          break;
        }

      case 24: {
          g.setClip((x - width), y, width, height);
          g.drawImage(image, (x - sourceX - width), (y - sourceY), anchor);
          break;
        }

      case 10: {
          g.setClip((x - width), (y - (height / 2)), width, height);
          g.drawImage(image, (x - sourceX - width), (y - sourceY - (height / 2)),
                      anchor);
          break;
        }

      case 17: {
          g.setClip((x - (width / 2)), y, width, height);
          g.drawImage(image, (x - sourceX - (width / 2)), (y - sourceY), anchor);
          break;
        }

      case 33: {
          // For example, x 88 with width 40 gives a clip from x 68 to 108 whose bottom edge lies
          // on y.
          g.setClip((x - (width / 2)), (y - height), width, height);
          g.drawImage(image, (x - sourceX - (width / 2)), (y - sourceY - height),
                      anchor);
          break;
        }

      case 3: {
          g.setClip((x - (width / 2)), (y - (height / 2)), width, height);
          g.drawImage(image, (x - sourceX - (width / 2)),
                      (y - sourceY - (height / 2)), anchor);
        }
    }

    g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
  }

    public final void keyPressed(int keyCode)
    {
        // Every press and release is translated first, so screens only ever see the game's key
        // codes, with 0 for unmapped keys.
        currentState.onKeyPressed(mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode)
    {
        currentState.onKeyReleased(mapKeyCode(keyCode));
    }

    // Translates device key codes and game actions into the game's own key codes.
    private int mapKeyCode(int keyCode)
    {
        // Raw key codes are checked before game actions, so these keys always get their fixed
        // meaning. Here 35 is the pound key, 42 the star key, and 55 and 57 the 7 and 9 keys.
        switch (keyCode)
        {
            case 21:
            case -21:
                return -7;

            case 22:
            case -22:
                return -6;

            case 35:
                return 9;

            case 42:
                return 7;

            case 55:
                return -8;

            case 57:
                return -9;
        }
        // Canvas game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. They map to -1, -3,
        // -4, -2 and -5.
        switch (getGameAction(keyCode))
        {
            case 2:
                return -3;

            case 5:
                return -4;

            case 1:
                return -1;

            case 6:
                return -2;

            case 8:
                return -5;
        }
        return 0;
    }

    public final void run()
    {
        Thread current;

        try
        {
            // The loop runs for as long as the thread field still points at this thread, which
            // stopThread and a later startThread both change.
            for (current = Thread.currentThread(); current == thread; )
            {
                long frameStart = System.currentTimeMillis();

                updateFrame();

                long frameTime;
                // A frame that took 25 ms waits the remaining 35 ms, which holds the rate near one
                // frame per 60 ms. A frame of 60 ms or more only yields before the next frame
                // starts.
                if ((frameTime = System.currentTimeMillis() - frameStart) < 60L)
                {
                    synchronized (this)
                    {
                        wait(60L - frameTime);
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
            return;
        }
        catch (InterruptedException e)
        {
            // An interrupt during the wait ends the loop the same way a cleared thread field does.
            return;
        }
    }

    public static void drawOutlinedText(String text, int x, int y,
                                        int anchor, int textColor, int outlineColor) {
        // The eight neighbour offsets, drawn in the outline colour, form a one-pixel border, and
        // the text drawn last sits on top. The anchor parameter shadows the static field.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Fills one strip per 16-pixel band. Each strip is amount * (16 / divisions) pixels thick. For
     * example, divisions 4 and amount 2 give 8 pixels of each 16. Type 0 fills columns; any other
     * type fills rows. A negative amount draws nothing, and divisions must not be zero.
     */
    public final void fillProgress(int amount, int divisions, byte type)
    {
        if (amount < 0)
        {
            return;
        }
        g.setColor(0);
        // Integer division: divisions 16 gives a step of 1, and any divisions above 16 gives 0, so
        // nothing is filled.
        int step = 16 / divisions;
        switch (type)
        {
            default:
                // Bands run from bandCount down to 0. With bandCount 13 that is 14 strips at 0,
                // 16, …, 208, enough to cover the 204-pixel height.
                for (int band = bandCount; band >= 0; band--)
                {
                    g.fillRect(0, band * 16, screenWidth, amount * step);
                }

                break;

            case 0:
                for (int band = bandCount; band >= 0; band--)
                {
                    g.fillRect(band * 16, 0, amount * step, screenHeight);
                }

                break;
        }
    }

    private static void drawPanelFrame(int x, int y, int width, int height)
    {
        // The body fill starts 2 pixels in and is width - 3 wide. Two vertical lines on each side,
        // at x, x + 1, x + width - 1 and x + width, frame it.
        g.setColor(3677961);
        g.fillRect(x + 2, y, width - 3, height);
        g.setColor(7427355);
        g.drawLine(x + 1, y, x + 1, y + height);
        g.setColor(7427355);
        g.drawLine(x + width - 1, y, x + width - 1, y + height);
        g.setColor(7427355);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + width, y, x + width, y + height);
    }

    public final void drawBorder(int y, int height, Image image)
    {
        // The caps at top and bottom are 20 pixels tall, or half the height if that is less, so
        // the two never overlap. For height 30 each is 15 tall, and no middle frame is drawn
        // because 30 - 40 is negative.
        int headerH = 20;
        if (height / 2 < 20)
        {
            headerH = height / 2;
        }
        // Three pieces are placed side by side at x 20, 50 and 110 with widths 30, 60 and 60,
        // sampling the image from columns 0, 15 and 30.
        drawClippedImage(20, y, 30, headerH, 0, 0, image);
        drawClippedImage(50, y, 60, headerH, 15, 0, image);
        drawClippedImage(110, y, 60, headerH, 30, 0, image);
        if (height - 40 >= 0)
        {
            drawPanelFrame(25, y + headerH, 140, height - 40);
        }
        // The bottom caps sample from row 40 - headerH, so a short cap takes the lower part of a
        // 40-pixel source. For height 100 they start at y + 79, and the middle frame spans y + 20
        // to y + 80.
        drawClippedImage(20, y + height - headerH - 1, 30, headerH, 0, 40 - headerH, image);
        drawClippedImage(50, y + height - headerH - 1, 60, headerH, 15, 40 - headerH, image);
        drawClippedImage(110, y + height - headerH - 1, 60, headerH, 30, 40 - headerH, image);
    }

    // Draws digits, '+' and slashes from a 7x7 glyph strip; any other character uses the blank glyph.
    public final void drawTextSprites(String text, int x, int y, Image fontImage)
    {
        int charCount = text.length();

        char[] chars = text.toCharArray();

        for (int i = 0; i < charCount; i++)
        {
            char ch = chars[i];
            // 3 * 28 = 84, the strip offset of the glyph used for any character not matched below.
            int k = 3 * 28;

            if ((ch == 92) || (ch == 47))
            {
                k = 70;
            }
            else if (ch == 43)
            {
                k = 77;
            }
            else if ((ch >= 48) && (ch <= 57))
            {
                // Each digit's glyph starts at digit * 7. For "12/5", the source columns are 7,
                // 14, 70 and 35, and each character advances 7 pixels to the right.
                k = (ch - "0".charAt(0)) * 7;
            }

            drawClippedImage(x + i * 7, y, 7, 7, k, 0, fontImage);
        }

    }

    public final void drawStatusPanel(PlayerState player, Image portrait, Image statusIcons, Image fontImage)
    {
        g.drawImage(portrait, 12, 25, GameCanvas.anchor);

        // Each label icon is a 36 by 13 cell, stacked in statusIcons at source rows 0, 13, 26, …,
        // 117. Its value is drawn with the sprite font 3 pixels lower, to the right of the icon.
        drawClippedImage(80, 26, 36, 13, 0, 0, statusIcons);

        drawClippedImage(80, 51, 36, 13, 0, 13, statusIcons);

        drawTextSprites(GameStrings.levelPrefix + player.level, 116, 54, fontImage);

        drawClippedImage(20, 72, 36, 13, 0, 26, statusIcons);

        drawTextSprites(GameStrings.hpPrefix + player.hp + GameStrings.hpSeparator + player.maxHp, 56, 75, fontImage);

        drawClippedImage(20, 87, 36, 13, 0, 39, statusIcons);

        drawTextSprites(GameStrings.mpPrefix + player.mp + GameStrings.mpSeparator + player.maxMp, 56, 90, fontImage);

        drawClippedImage(20, 102, 36, 13, 0, 52, statusIcons);

        // The shown target is nextExp plus expBonus, not nextExp alone.
        drawTextSprites(GameStrings.expPrefix + player.exp + GameStrings.expSeparator + (player.nextExp + player.expBonus), 56, 105, fontImage);

        drawClippedImage(5, 125, 36, 13, 0, 65, statusIcons);

        String weapon = GameStrings.weaponPrefix + player.ownStats[0];

        // The bonus is appended only when it is positive, so zero and negative bonuses are not
        // shown.
        if (player.weaponBonus > 0)
        {
            weapon = weapon + GameStrings.weaponBonusSeparator + player.weaponBonus;
        }
        drawTextSprites(weapon, 35, 128, fontImage);

        drawClippedImage(5, 144, 36, 13, 0, 78, statusIcons);

        String armor = GameStrings.armorPrefix + player.ownStats[1];

        if (player.armorBonus > 0)
        {
            armor = armor + GameStrings.armorBonusSeparator + player.armorBonus;
        }
        drawTextSprites(armor, 35, 147, fontImage);

        drawClippedImage(90, 125, 36, 13, 0, 91, statusIcons);

        drawTextSprites(GameStrings.firstAttributePrefix + player.attributes[0], 121, 128, fontImage);

        drawClippedImage(90, 140, 36, 13, 0, 104, statusIcons);

        drawTextSprites(GameStrings.secondAttributePrefix + player.attributes[1], 121, 143, fontImage);

        drawClippedImage(90, 155, 36, 13, 0, 117, statusIcons);

        drawTextSprites(GameStrings.thirdAttributePrefix + player.attributes[2], 121, 158, fontImage);

    }

    public static void drawPanel(int startY, int panelH)
    {
        g.setColor(6697728);
        // Three nested rectangles: an outer fill 170 wide, an inner fill inset by 4 pixels, and a
        // one-pixel outline between them.
        g.fillRect(3, startY, 170, panelH);
        g.setColor(10053171);
        g.fillRect(7, startY + 3, 162, panelH - 7);
        g.setColor(13421772);
        g.drawRect(6, startY + 2, 164, panelH - 5);
    }

    /**
     * While true, which is the initial value, the two labels trade sides before drawing.
     */
    public static boolean textSwapped = true;

    public static void drawSoftKeyLabels(String leftKey, String rightKey, int textColor)
    {
        if (textSwapped)
        {
            String temp = leftKey;
            leftKey = rightKey;
            rightKey = temp;
        }
        g.setColor(textColor);
        g.setFont(Resources.font);

        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. Points (0, 203) and (175, 203) are the
        // bottom corners of the 176 by 204 screen.
        g.drawString(leftKey, 0, 203, 36);

        g.drawString(rightKey, 175, 203, 40);

    }

    public final void drawSoftKeys(String leftKey, String rightKey)
    {
        drawSoftKeyLabels(leftKey, rightKey, 0);
    }

    public static void drawLines(String[] lines, int x, int y, int color, int anchor)
    {
        g.setColor(color);
        g.setFont(Resources.font);

        for (int j = 0; j < lines.length; j++)
        {
            // Each line is placed lineHeight below the previous one, using the same font and
            // colour.
            g.drawString(lines[j], x, y + j * Resources.lineHeight, anchor);
        }
    }

    public static String[] splitIntoChunks(String text, int chunkSize)
    {
        int totalLen;
        // The line count is the length divided by chunkSize, rounded up. For "abcdefg" with chunk
        // size 3, this gives "abc", "def" and "g". An empty string gives an empty array, and
        // chunkSize must be positive.
        int lineCount = (totalLen = text.length()) / chunkSize;

        if (totalLen % chunkSize != 0)
        {
            lineCount++;
        }

        String[] result = new String[lineCount];

        for (int i = 0; i < lineCount; i++)
        {
            int end;

            if ((end = (i + 1) * chunkSize) > totalLen)
            {
                end = totalLen;
            }

            result[i] = text.substring(i * chunkSize, end);
        }

        return result;
    }

    public static String[][] buildGearRows(PlayerState player)
    {
        // One row per worn-gear slot. Column 0 holds the name and column 1 the info text.
        String[][] rows = new String[player.wornGear.length][2];

        for (int i = 0; i < rows.length; i++)
        {
            short gearId;
            // A worn gear value of -1 marks an empty slot. Any other value indexes the gear
            // tables.
            if ((gearId = player.wornGear[i]) == -1)
            {
                rows[i][0] = GameStrings.emptySlotName;
                rows[i][1] = GameStrings.emptySlotInfo;
            }
            else
            {
                rows[i][0] = Resources.gearNames[gearId];
                // Stat column 1 is always shown, and columns 2 to 5 are appended only when
                // non-zero; column 0 of gearStats is not used here.
                rows[i][1] = GameStrings.itemInfoPrefix + Resources.gearStats[gearId][1] + GameStrings.itemInfoSuffix;

                if (Resources.gearStats[gearId][2] != 0)
                {
                    rows[i][1] = rows[i][1] + GameStrings.secondStatLabel + Resources.gearStats[gearId][2];
                }
                if (Resources.gearStats[gearId][3] != 0)
                {
                    rows[i][1] = rows[i][1] + GameStrings.thirdStatLabel + Resources.gearStats[gearId][3];
                }
                if (Resources.gearStats[gearId][4] != 0)
                {
                    rows[i][1] = rows[i][1] + GameStrings.fourthStatLabel + Resources.gearStats[gearId][4];
                }
                if (Resources.gearStats[gearId][5] != 0)
                {
                    rows[i][1] = rows[i][1] + GameStrings.fifthStatLabel + Resources.gearStats[gearId][5];
                }
            }
        }

        return rows;
    }

    // Reads all static game tables from the bundled data resource; read errors are ignored.
    private void loadGameData()
    {
        // The stream must hold the sections in exactly the order read below. Any exception stops
        // the load, leaves the remaining tables as they were, and is swallowed.
        DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(GameStrings.dataFileName));
        try
        {
            // The leading string is read and discarded.
            dataStream.readUTF();
            PlayerState.baseStats = new byte[8];

            for (int i = 0; i < 8; i++)
            {
                PlayerState.baseStats[i] = dataStream.readByte();
            }
            // Section counts are read as signed bytes, so each table holds at most 127 entries. A
            // larger count reads as negative, and the array allocation then throws.
            PlayerState.growthTable = new byte[dataStream.readByte()];

            for (int i = 0; i < PlayerState.growthTable.length; i++)
            {
                PlayerState.growthTable[i] = dataStream.readByte();
            }
            BattleScene.foeImages = new String[dataStream.readByte()];

            for (int i = 0; i < BattleScene.foeImages.length; i++)
            {
                BattleScene.foeImages[i] = dataStream.readUTF();
            }
            byte itemCount = dataStream.readByte();
            Resources.itemTexts = null;
            Resources.itemValues = null;
            // Every record's texts come before any record's values, so each section is stored
            // column by column rather than record by record.
            Resources.itemTexts = new String[itemCount][2];
            Resources.itemValues = new short[itemCount][2];

            for (int i = 0; i < itemCount; i++)
            {
                Resources.itemTexts[i][0] = dataStream.readUTF();
                Resources.itemTexts[i][1] = dataStream.readUTF();
            }

            for (int i = 0; i < itemCount; i++)
            {
                // The first value comes from a single byte widened to short, and the second from a
                // full short.
                Resources.itemValues[i][0] = dataStream.readByte();
                Resources.itemValues[i][1] = dataStream.readShort();
            }
            byte foeTypeCount = dataStream.readByte();
            Resources.foeNames = null;
            Resources.foeSizes = null;
            Resources.foeStats = null;
            Resources.foeParams = null;
            Resources.foeNames = new String[foeTypeCount];
            Resources.foeSizes = new byte[foeTypeCount][2];
            Resources.foeStats = new short[foeTypeCount][6];
            Resources.foeParams = new byte[foeTypeCount][6];
            Resources.foeFlags = new byte[foeTypeCount][8];

            for (int i = 0; i < foeTypeCount; i++)
            {
                Resources.foeNames[i] = dataStream.readUTF();
            }

            for (int i = 0; i < foeTypeCount; i++)
            {
                Resources.foeSizes[i][0] = dataStream.readByte();
                Resources.foeSizes[i][1] = dataStream.readByte();
            }

            for (int i = 0; i < foeTypeCount; i++)
            {
                Resources.foeStats[i][0] = dataStream.readShort();
                Resources.foeStats[i][1] = dataStream.readShort();
                Resources.foeStats[i][2] = dataStream.readShort();
                Resources.foeStats[i][3] = dataStream.readShort();
                Resources.foeStats[i][4] = dataStream.readShort();
                Resources.foeStats[i][5] = dataStream.readShort();
            }

            for (int i = 0; i < foeTypeCount; i++)
            {
                Resources.foeParams[i][0] = dataStream.readByte();
                Resources.foeParams[i][1] = dataStream.readByte();
                Resources.foeParams[i][2] = dataStream.readByte();
                Resources.foeParams[i][3] = dataStream.readByte();
                Resources.foeParams[i][4] = dataStream.readByte();
                Resources.foeParams[i][5] = dataStream.readByte();
            }

            for (int i = 0; i < foeTypeCount; i++)
            {
                Resources.foeFlags[i][0] = dataStream.readByte();
                Resources.foeFlags[i][1] = dataStream.readByte();
                Resources.foeFlags[i][2] = dataStream.readByte();
                Resources.foeFlags[i][3] = dataStream.readByte();
                Resources.foeFlags[i][4] = dataStream.readByte();
                Resources.foeFlags[i][5] = dataStream.readByte();
                Resources.foeFlags[i][6] = dataStream.readByte();
                Resources.foeFlags[i][7] = dataStream.readByte();
            }
            byte shipCount = dataStream.readByte();
            Resources.shipData = null;
            // Each ship record is 4 * 6 = 24 shorts.
            Resources.shipData = new short[shipCount][4 * 6];

            for (int i = 0; i < shipCount; i++)
            {
                for (int j = 0; j < 4 * 6; j++)
                {
                    Resources.shipData[i][j] = dataStream.readShort();
                }
            }
            byte skillCount = dataStream.readByte();
            Resources.skillTexts = null;
            Resources.skillData = null;
            Resources.skillTexts = new String[skillCount][2];
            Resources.skillData = new short[skillCount][3];

            for (int i = 0; i < skillCount; i++)
            {
                Resources.skillTexts[i][0] = dataStream.readUTF();
                Resources.skillTexts[i][1] = dataStream.readUTF();
            }

            for (int i = 0; i < skillCount; i++)
            {
                Resources.skillData[i][0] = dataStream.readShort();
                Resources.skillData[i][1] = dataStream.readShort();
                Resources.skillData[i][2] = dataStream.readShort();
            }
            byte stageCount = dataStream.readByte();
            MainGameScreen.stageNames = null;
            MainGameScreen.stageTable = null;
            MainGameScreen.stageNames = new String[stageCount][2];
            // Each stage row holds 7 bytes, read after all the stage name pairs.
            MainGameScreen.stageTable = new byte[stageCount][7];

            for (int i = 0; i < stageCount; i++)
            {
                MainGameScreen.stageNames[i][0] = dataStream.readUTF();
                MainGameScreen.stageNames[i][1] = dataStream.readUTF();
            }

            for (int i = 0; i < stageCount; i++)
            {
                for (int j = 0; j < 7; j++)
                {
                    MainGameScreen.stageTable[i][j] = dataStream.readByte();
                }
            }
            byte spriteTypeCount = dataStream.readByte();
            Scene.spriteTypes = null;
            Scene.spriteTypes = new byte[spriteTypeCount];

            for (int i = 0; i < spriteTypeCount; i++)
            {
                Scene.spriteTypes[i] = dataStream.readByte();
            }
            byte spriteCount = dataStream.readByte();
            Scene.sprites = null;
            // Each sprite entry is 4 bytes.
            Scene.sprites = new byte[spriteCount][4];

            for (int i = 0; i < spriteCount; i++)
            {
                Scene.sprites[i][0] = dataStream.readByte();
                Scene.sprites[i][1] = dataStream.readByte();
                Scene.sprites[i][2] = dataStream.readByte();
                Scene.sprites[i][3] = dataStream.readByte();
            }
            byte firstBattleCount = dataStream.readByte();
            // Both battle tables use rows of 5 shorts, each preceded by its own byte count.
            Resources.firstBattleTable = new short[firstBattleCount][5];

            for (int i = 0; i < firstBattleCount; i++)
            {
                Resources.firstBattleTable[i][0] = dataStream.readShort();
                Resources.firstBattleTable[i][1] = dataStream.readShort();
                Resources.firstBattleTable[i][2] = dataStream.readShort();
                Resources.firstBattleTable[i][3] = dataStream.readShort();
                Resources.firstBattleTable[i][4] = dataStream.readShort();
            }
            byte secondBattleCount = dataStream.readByte();
            Resources.secondBattleTable = new short[secondBattleCount][5];

            for (int i = 0; i < secondBattleCount; i++)
            {
                Resources.secondBattleTable[i][0] = dataStream.readShort();
                Resources.secondBattleTable[i][1] = dataStream.readShort();
                Resources.secondBattleTable[i][2] = dataStream.readShort();
                Resources.secondBattleTable[i][3] = dataStream.readShort();
                Resources.secondBattleTable[i][4] = dataStream.readShort();
            }

            dataStream.close();
        }
        catch (Exception e) { }
        // The garbage collector is asked to run even if the load failed part way.
        System.gc();
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                       int x2, int y2, int w2, int h2)
    {
        // The comparisons are strict, so rectangles that only share an edge do not count. (0, 0,
        // 10, 10) and (10, 0, 5, 5) fail at 0 + 10 > 10 and return false.
        if ((x1 + w1 > x2) && (x1 < x2 + w2) && (y1 < y2 + h2) && (y1 + h1 > y2))
        {
            return true;
        }
        return false;
    }

  static {
    // The single generator shared by every randomInRange call is created once, when the class
    // loads.
    random = new Random();
  }
}
