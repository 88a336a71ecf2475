import javax.microedition.lcdui.Image;

/** A foe in a battle, set up from its type's row in the foe tables of /const.bin. */
public final class Enemy extends Actor {
	// The feet of a foe in each formation slot.
	public static final short[][] formationPositions = { { 110, 120 }, { 120, 140 }, { 135, 105 } };
	// The reward of the last foe set up: the skill learned on victory and the item given (-1 none).
	public static byte rewardSkill;
	public static int rewardItem = -1;
	public static boolean retry;
	public byte type;
	public byte formation;
	public short height;
	public Creature weapon;
	// Set while the foe is in the fight and can be chosen as a target.
	public boolean targetable;
	short defense;
	byte dodge;
	private short attack, speed;
	private byte cooldown, ticks, animFrame;
	private PlayerState target;

	public final void init(byte type) {
		this.type = type;
		short[] stats = Resources.foeStats[type];
		byte[] params = Resources.foeParams[type];
		hp = maxHp = stats[0];
		mp = maxMp = stats[1];
		attack = stats[2];
		defense = stats[3];
		speed = stats[4];
		height = stats[5];
		// These rewards are static, so with several foes the last one set up decides them.
		rewardSkill = params[0];
		rewardItem = params[1];
		// A negative weapon entry means no weapon skill.
		if (params[2] >= 0) {
			weapon = new Creature(params[2]);
		}
		retry = params[3] != 0;
		dodge = params[4];
		cooldown = params[5];
		state = 2;
		targetable = true;
	}

	public final void setTarget(PlayerState player) {
		target = player;
		// The foe walks up to the hero's right side and lines up with him.
		int x = posX, y = posY;
		if (x > player.posX + 30) {
			x -= speed;
		}
		// Feet (y + height) aim at the hero's posY + 40 and may rest up to speed below it; with
		// speed 3 the foe stays put while its feet are 0 to 3 px lower.
		if (y + height < player.posY + 40) {
			y += speed;
		} else if (y + height > player.posY + 40 + speed) {
			y -= speed;
		}
		setPosition(x, y);
	}

	/** Counts down to the next blow, and strikes the hero when he is within reach. */
	public final void tickAnimation() {
		// Eight ticks per cycle; drawSprite uses animFrame / 4, so each of the two frames shows
		// for four ticks.
		animFrame = (byte) ((animFrame + 1) % 8);
		if (ticks > 0) {
			ticks--;
			return;
		}
		// In reach: at most 40 px to the hero's right, or anywhere to his left, with feet within
		// 10 px of his posY + 40. The cooldown restarts only when a blow is struck.
		if (target != null && posX - target.posX <= 40 && Math.abs(posY + height - target.posY - 40) <= 10) {
			ticks = cooldown;
			// The hero's first attribute is his dodge chance; a hit puts him in battle state 3.
			if (target.takeHit(attack - target.defense, target.attributes[0])) {
				target.battleState = 3;
			}
		}
	}

	public final void drawSprite(GameCanvas canvas, Image image, byte frameValue) {
		GameCanvas.drawClippedImage(posX, posY, frameValue, height, animFrame / 4 * frameValue, 0, image);
		drawBubble(posX + frameValue / 2, posY);
	}

}
