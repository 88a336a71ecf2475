import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The hero: walking the field tile by tile, the story state the scripts change, his stats, gear,
 * items and skills, and his moves in a battle.
 */
public final class PlayerState extends Actor {
	public static int cameraX, cameraY;
	// Starting max HP, max MP, attack, defence, the three attributes, and the gain per level.
	public static byte[] baseStats;
	// The experience (in tens) each level needs.
	public static byte[] growthTable;
	public static final byte ATTACK_TICKS = 4;
	private static boolean held;
	private static final byte STEP = 4;

	// Field: 4 is idle, any other value the direction of the step under way.
	public byte moveState = 4;
	public byte direction;
	public short tilePos;
	public int fieldPixelX;
	private int stepOffset;
	public boolean eventTriggered;
	// Story state that the scripts read and set.
	public byte progress, frame, prevFrame, savedDirection, prevDirection, animState;

	public byte level = 1;
	public int exp, nextExp, expBonus, gold;
	public short attack, defense, weaponBonus, armorBonus;
	public int[] attributes = new int[3];
	// Base attack, defence, max HP and max MP; gear adds to them.
	public short[] ownStats = new short[4];
	// The gear worn in each category, -1 for none, and the pieces owned ({id, count} rows).
	public short[] wornGear = { -1, -1, -1, -1 };
	public Vector[] gearLists = new Vector[4];
	// Item rows: id, kind (0 HP, 1 MP), amount, count.
	public short[][] items = new short[0][4];
	public byte itemCount;
	private Vector skills = new Vector();
	public byte skillCount;
	public Creature selectedSkill;

	// Battle: 0 ready, 1 moving, 2 attacking, 3 hit, 5 key released.
	public byte battleState;
	public byte actionTicks;
	private byte moveKey;
	public short homeX = 15, homeY = 90;
	private Creature effect;
	private Actor effectTarget;

	/**
	 * baseStats and growthTable must be loaded before a hero is made. baseStats begins max HP, max
	 * MP, attack, defence; ownStats is ordered attack, defence, max HP, max MP.
	 */
	public PlayerState() {
		ownStats[0] = baseStats[2];
		ownStats[1] = baseStats[3];
		ownStats[2] = baseStats[0];
		ownStats[3] = baseStats[1];
		for (int i = 0; i < 3; i++) {
			attributes[i] = baseStats[4 + i];
		}
		nextExp = growthTable[0] * 10;
		for (int i = 0; i < 4; i++) {
			gearLists[i] = new Vector();
		}
		// A starting piece worn in each category, and a better sword that needs level 2.
		short[] start = { 9, 4, 0, 14 };
		// Each starting id's gearStats category equals its slot index: 9 weapon, 4 armour, 0
		// helmet, 14 boots.
		for (int i = 0; i < 4; i++) {
			gearLists[i].addElement(new short[] { start[i], 1 });
			wornGear[i] = start[i];
		}
		gearLists[0].addElement(new short[] { 10, 1 });
		giveItem((short) 0);
		giveItem((short) 0);
		giveItem((short) 1);
		learnSkill((byte) 0);
		updateStats();
		hp = maxHp;
		mp = maxMp;
		setPosition(homeX, homeY);
	}

	// ---- field ----

	private int stepX(int dir) {
		return Resources.directionX[dir];
	}

	private int stepY(int dir) {
		return Resources.directionY[dir];
	}

	private int fieldX() {
		// Tile column times 24, plus the step offset along the moving direction: mapWidth 20,
		// tilePos 45, 8 px into a right step gives 5 * 24 + 8 = 128.
		return tilePos % MainGameScreen.stage.stageData.mapWidth * Resources.tileWidth + (moveState == 4 ? 0 : stepX(moveState) * stepOffset);
	}

	private int fieldY() {
		return tilePos / MainGameScreen.stage.stageData.mapWidth * Resources.tileHeight + (moveState == 4 ? 0 : stepY(moveState) * stepOffset);
	}

	public final void placeAt(short tile, byte dir) {
		tilePos = tile;
		direction = dir;
		halt(dir);
		held = false;
		centerCamera();
	}

	/** Starts a step in the facing direction; the step goes on tile by tile while the key is held. */
	public final void walk() {
		if (moveState == 4) {
			moveState = direction;
			held = true;
		}
	}

	public static void stopWalking() {
		held = false;
	}

	public final void halt(byte dir) {
		direction = dir;
		moveState = 4;
		stepOffset = 0;
		fieldPixelX = fieldX();
	}

	public final void updateMovement() {
		if (moveState == 4) {
			return;
		}
		// With STEP 4 a step takes six updates; vertical steps also end at tileWidth, which equals
		// tileHeight.
		stepOffset += STEP;
		if (stepOffset >= Resources.tileWidth) {
			tilePos += stepX(moveState) + stepY(moveState) * MainGameScreen.stage.stageData.mapWidth;
			stepOffset = 0;
			// Steps on a stage with encounters count towards the next battle.
			if (MainGameScreen.stage.stageData.encounterZone) {
				MainGameScreen.encounterSteps++;
			}
			// held is read only at a tile's end, so a released key still finishes the step.
			if (!held) {
				moveState = 4;
			}
		}
		fieldPixelX = fieldX();
		centerCamera();
	}

	/** Centres the camera on the hero, kept inside the map. */
	public static void centerCamera() {
		PlayerState p = MainGameScreen.player;
		StageData map = MainGameScreen.stage.stageData;
		// The 176 by 181 view keeps the hero 76 px from its left and 80 px from its top. A 240 px
		// wide map stops cameraX at 64; a map narrower than the view gives 0.
		cameraX = Math.max(0, Math.min(map.mapWidth * Resources.tileWidth - 176, p.fieldX() - 76));
		cameraY = Math.max(0, Math.min(map.mapHeight * Resources.tileHeight - 181, p.fieldY() - 80));
	}

	/** Walking into a shown scene triggers it. */
	public final void checkTrigger() {
		if (eventTriggered || moveState == 4) {
			return;
		}
		StageData map = MainGameScreen.stage.stageData;
		// The tile ahead in the facing direction; a scene matches when its pixel x and y divide
		// down to that tile.
		int col = tilePos % map.mapWidth + stepX(direction), row = tilePos / map.mapWidth + stepY(direction);
		for (int i = 0; i < map.sceneCount; i++) {
			Scene scene = map.scenes[i];
			if (scene.visible && scene.x / Resources.tileWidth == col && scene.y / Resources.tileHeight == row) {
				eventTriggered = true;
				MainGameScreen.currentScene = (byte) i;
				halt(direction);
				return;
			}
		}
	}

	public final void draw(GameCanvas canvas, Image image) {
		// Walk frame 0 for offsets 0-11, 1 for 12-23. The 38 px sprite starts 14 px above the tile
		// so its feet meet the tile's bottom.
		int step = moveState == 4 ? 0 : stepOffset / 12 % 2;
		GameCanvas.drawClippedImage(fieldX() - cameraX, fieldY() - cameraY - 14, 24, 38, (direction * 2 + step) * 24, 0, image);
	}

	public final void setMode(byte mode) {
		frame = mode;
	}

	// ---- stats and gear ----

	public final void updateStats() {
		weaponBonus = armorBonus = 0;
		int life = 0, magic = 0;
		for (int i = 0; i < 4; i++) {
			if (wornGear[i] >= 0) {
				short[] stats = Resources.gearStats[wornGear[i]];
				weaponBonus += stats[2];
				armorBonus += stats[3];
				life += stats[4];
				magic += stats[5];
			}
		}
		attack = (short) (ownStats[0] + weaponBonus);
		defense = (short) (ownStats[1] + armorBonus);
		maxHp = (short) (ownStats[2] + life);
		maxMp = (short) (ownStats[3] + magic);
	}

	public final void gainExp(int points) {
		exp += points;
		BattleScene.messages.addElement(GameStrings.labelExperience + GameStrings.spacer8 + points);
		// exp is the running total and expBonus the sum of thresholds passed. With table entries
		// 3, 6, 10, 99 exp passes 30 and 90: level 3, expBonus 90, next level at 190.
		while (exp >= nextExp + expBonus) {
			expBonus += nextExp;
			nextExp = growthTable[Math.min(level, growthTable.length - 1)] * 10;
			BattleScene.messages.addElement(GameStrings.labelUpLevel + level + GameStrings.arrow + (level + 1));
			level++;
			// Each level: +2 attack, +1 defence, +baseStats[7] max HP, half that rounded down as
			// max MP, +1 per attribute.
			ownStats[0] += 2;
			ownStats[1] += 1;
			ownStats[2] += baseStats[7];
			ownStats[3] += baseStats[7] / 2;
			for (int i = 0; i < 3; i++) {
				attributes[i]++;
			}
			updateStats();
			hp = maxHp;
			mp = maxMp;
		}
	}

	/** The owned pieces of one gear category, with what each needs and adds. */
	public final String[][] gearRows(int category) {
		String[] labels = { GameStrings.labelAttacksIncrease2, GameStrings.labelDefendsIncrease2, GameStrings.labelLifeIncrease2, GameStrings.labelMagicIncrease2 };
		String[][] rows = new String[gearLists[category].size()][2];
		for (int i = 0; i < rows.length; i++) {
			short id = ((short[]) gearLists[category].elementAt(i))[0];
			short[] stats = Resources.gearStats[id];
			rows[i][0] = Resources.gearNames[id];
			rows[i][1] = GameStrings.labelNeedLevel2 + GameStrings.spacer8 + stats[1];
			for (int k = 2; k < 6; k++) {
				if (stats[k] != 0) {
					rows[i][1] += GameStrings.spacer8 + labels[k - 2] + GameStrings.plus4 + stats[k];
				}
			}
		}
		return rows;
	}

	/** Wears the owned piece at index of the category. */
	public final void equip(int category, int index) {
		wornGear[category] = ((short[]) gearLists[category].elementAt(index))[0];
		updateStats();
	}

	// ---- items and skills ----

	public final void giveItem(short id) {
		// Only the first itemCount rows count; useItem can leave a stale row past them, which
		// growing drops.
		for (int i = 0; i < itemCount; i++) {
			if (items[i][0] == id) {
				items[i][3]++;
				return;
			}
		}
		short[][] grown = new short[itemCount + 1][];
		System.arraycopy(items, 0, grown, 0, itemCount);
		grown[itemCount] = new short[] { id, Resources.itemValues[id][0], Resources.itemValues[id][1], 1 };
		items = grown;
		itemCount++;
	}

	/** Uses one of the item row; returns true when that was the last one and the row is gone. */
	public final boolean useItem(int index) {
		short[] item = items[index];
		if (item[1] == 0) {
			hp = (short) Math.min(maxHp, hp + item[2]);
		} else {
			mp = (short) Math.min(maxMp, mp + item[2]);
		}
		if (--item[3] > 0) {
			return false;
		}
		itemCount--;
		System.arraycopy(items, index + 1, items, index, itemCount - index);
		return true;
	}

	public final boolean learnSkill(byte id) {
		for (int i = 0; i < skillCount; i++) {
			if (getSkill(i).type == id) {
				return false;
			}
		}
		skills.addElement(new Creature(id));
		skillCount++;
		return true;
	}

	public final Creature getSkill(int index) {
		return (Creature) skills.elementAt(index);
	}

	/**
	 * Casts the chosen skill on the actor: the hero himself (categories 2 and 6) is healed, a foe
	 * is struck. The cost of an all-foes skill (category 1) is paid once by the battle.
	 */
	public final void castSkill(Actor target) {
		Creature skill = selectedSkill;
		if (skill.category != 1) {
			mp -= skill.damage;
		}
		if (target == this) {
			// Healing is three times the skill's damage: damage 6 lifts hp 10 to 28, capped at
			// maxHp.
			hp = (short) Math.min(maxHp, hp + skill.damage * 3);
			say(GameStrings.plus5 + skill.damage * 3);
		} else {
			int before = target.hp;
			skill.attack(target, target);
			// Creature.attack only marks the foes of an all-foes skill; the blow lands here.
			if (skill.category == 1) {
				target.hp -= skill.damage;
			}
			target.say(GameStrings.minus2 + (before - target.hp));
		}
		// effect is the skill object itself, so this resets the selected skill's frame;
		// drawInBattle drops it once attacking turns true.
		effect = skill;
		effect.frame = 0;
		effect.attacking = false;
		effectTarget = target;
	}

	/** Called by GameScreen once a saved game is read: item kinds and amounts, and the stats. */
	public final void finishLoad() {
		// Kind and amount are taken again from itemValues by id, so after a load only each row's
		// id and count matter.
		for (int i = 0; i < itemCount; i++) {
			items[i][1] = Resources.itemValues[items[i][0]][0];
			items[i][2] = Resources.itemValues[items[i][0]][1];
		}
		updateStats();
	}

	// ---- battle ----

	public final void handleKey(int key) {
		// -1 up, -2 down, -3 left, -4 right, as drawInBattle moves; -5 starts a blow of
		// ATTACK_TICKS frames.
		switch (key) {
		case -1:
		case -2:
		case -3:
		case -4:
			moveKey = (byte) key;
			battleState = 1;
			break;
		case -5:
			battleState = 2;
			actionTicks = ATTACK_TICKS;
			break;
		default:
			break;
		}
	}

	/** Moves and draws the hero in a battle; his blow lands on the first frame of an attack. */
	public final void drawInBattle(GameCanvas canvas, Image image) {
		switch (battleState) {
		case 1:
			setPosition(posX + (moveKey == -4 ? 4 : moveKey == -3 ? -4 : 0), posY + (moveKey == -2 ? 4 : moveKey == -1 ? -4 : 0));
			break;
		case 2:
			// The blow strikes once per attack, on its first frame, every living foe whose box
			// overlaps the hero's 40 by 40 box.
			if (actionTicks == ATTACK_TICKS && BattleScene.party != null) {
				for (int i = 0; i < BattleScene.party.length; i++) {
					Enemy foe = BattleScene.party[i];
					if (foe.hp > 0 && GameCanvas.rectsOverlap(posX, posY, 40, 40, foe.posX, foe.posY, 40, foe.height)) {
						foe.takeHit(attack - foe.defense, foe.dodge);
					}
				}
			}
			if (--actionTicks <= 0) {
				battleState = 0;
			}
			break;
		case 3:
			if (bubbleText.length() == 0) {
				battleState = 0;
			}
			break;
		case 5:
			battleState = 0;
			break;
		default:
			break;
		}
		GameCanvas.drawClippedImage(posX, posY, 30, 40, battleState == 2 ? 30 : 0, 0, image);
		drawBubble(posX + 15, posY);
		if (effect != null) {
			effect.drawFrame(canvas, effectTarget.posX, effectTarget.posY);
			if (effect.attacking) {
				effect = null;
			}
		}
	}
}
