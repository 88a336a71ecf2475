import javax.microedition.lcdui.Font;

/**
 * The shared font and sizes, the gear table and the static tables that GameCanvas.loadGameData
 * fills from /const.bin.
 */
public final class Resources {
	/**
	 * Made when the class loads; charWidth below is measured with it, so the two must stay in this
	 * order.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final byte lineHeight = 15;
	// Measured on a CJK glyph; GameCanvas falls back to 18 when the font gives no width.
	public static int charWidth = font.charWidth(GameStrings.textGuo.charAt(0));
	/**
	 * Width and height are equal; PlayerState ends vertical steps on tileWidth too.
	 */
	public static final int tileWidth = 24;
	public static final int tileHeight = 24;
	public static String saveStore = GameStrings.saveStore;
	// Walking and camera pan steps per direction (0 up, 1 right, 2 down, 3 left).
	public static final byte[] directionY = { -1, 0, 1, 0 };
	public static final byte[] directionX = { 0, 1, 0, -1 };

	// The gear: names by id, and per id its category (0 weapon, 1 armour, 2 helmet, 3 boots), the
	// level it needs, and the attack, defence, life and magic it adds.
	public static final String[] gearNames = { GameStrings.itemHat, GameStrings.itemHsuantianCap, GameStrings.itemCupolaCrown,
			GameStrings.itemTsingLungCrown, GameStrings.itemBrazzavilleGown, GameStrings.itemSoftVine, GameStrings.itemPonchos,
			GameStrings.itemCovering, GameStrings.itemTsingArmor, GameStrings.itemPeachwoodSword, GameStrings.itemQixingSword,
			GameStrings.itemTaiChiSword, GameStrings.itemFengyunSword, GameStrings.itemTsingSword, GameStrings.itemShoes,
			GameStrings.itemRailShoes, GameStrings.itemTigerBoots, GameStrings.itemGhostBoots, GameStrings.itemTsingBoots };
	/**
	 * Rows by id: category, level, attack, defence, life, magic. Ids 0-3 are helmets, 4-8 armour,
	 * 9-13 weapons and 14-18 boots; row 9 is a level-1 weapon adding 3 attack.
	 */
	public static final short[][] gearStats = { { 2, 1, 0, 1, 5, 0 }, { 2, 3, 0, 2, 10, 0 }, { 2, 5, 0, 3, 15, 5 }, { 2, 8, 0, 5, 20, 10 },
			{ 1, 1, 0, 2, 0, 0 }, { 1, 2, 0, 4, 0, 0 }, { 1, 4, 0, 6, 10, 0 }, { 1, 6, 0, 9, 15, 0 }, { 1, 9, 0, 12, 20, 10 },
			{ 0, 1, 3, 0, 0, 0 }, { 0, 2, 6, 0, 0, 0 }, { 0, 4, 9, 0, 0, 5 }, { 0, 6, 13, 0, 0, 0 }, { 0, 9, 18, 0, 0, 10 },
			{ 3, 1, 0, 1, 0, 0 }, { 3, 2, 0, 2, 0, 5 }, { 3, 4, 1, 2, 5, 0 }, { 3, 6, 2, 3, 0, 10 }, { 3, 9, 3, 4, 10, 10 } };
	// Skill effect frames by skill type: x offset and width in /m<type>.png.
	public static final short[][][] skillFrames = { { { 0, 30 }, { 30, 30 }, { 60, 30 } }, { { 0, 30 }, { 30, 30 }, { 60, 30 } },
			{ { 0, 30 }, { 30, 30 }, { 60, 30 } } };

	// Consumable items: name and description, then kind (0 HP, 1 MP) and amount.
	public static String[][] itemTexts;
	public static short[][] itemValues;
	// Foe types: name; image slot and frame width; hp, mp, attack, defence, speed, height; reward
	// skill, reward item, weapon skill, retry, dodge, attack cooldown; eight unused flags.
	public static String[] foeNames;
	public static byte[][] foeSizes;
	public static short[][] foeStats;
	public static byte[][] foeParams;
	public static byte[][] foeFlags;
	public static short[][] shipData;
	// Skills: name and description; category, cooldown and MP cost (also the damage).
	public static String[][] skillTexts;
	public static short[][] skillData;
	public static short[][] firstBattleTable;
	public static short[][] secondBattleTable;
}
