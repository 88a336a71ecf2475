import javax.microedition.lcdui.Graphics;

/**
 * What the hero and every foe share in a battle: life and magic, the state a skill leaves on them,
 * their place on the battle screen and the bubble text shown over them.
 */
public abstract class Actor {
	public short hp, maxHp, mp, maxMp;
	// Creature.attack sets state 2 and kind, the type of the creature that struck.
	public byte state, kind;
	public short posX, posY;
	public String bubbleText = GameStrings.noBubbleText;
	private byte bubbleTicks;

	/**
	 * x is held to 0..146 and y to 45..130; for example (200, 10) becomes (146, 45).
	 */
	public final void setPosition(int x, int y) {
		// The battle field keeps every fighter on screen.
		posX = (short) Math.max(0, Math.min(146, x));
		posY = (short) Math.max(45, Math.min(130, y));
	}

	/** Takes damage points, or shows "Ducking" on a dodge; returns true when it was a hit. */
	public final boolean takeHit(int damage, int dodge) {
		if (GameCanvas.randomInRange(0, 99) < dodge) {
			say(GameStrings.labelDucking);
			return false;
		}
		// Every hit costs at least 1 point, so a defence above the attack still wounds: damage -3
		// takes 1.
		damage = Math.max(1, damage);
		hp -= damage;
		say(GameStrings.minus + damage);
		return true;
	}

	public final void say(String text) {
		bubbleText = text;
		bubbleTicks = 2;
	}

	/** Draws the bubble text over (x, y) and counts down the frames it stays. */
	protected final void drawBubble(int x, int y) {
		if (bubbleText.length() == 0) {
			return;
		}
		GameCanvas.g.setFont(Resources.font);
		GameCanvas.drawOutlinedText(bubbleText, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0xff0000);
		// Counted down after drawing, so the text from say() stays for two draws.
		if (--bubbleTicks <= 0) {
			bubbleText = GameStrings.noBubbleText;
		}
	}
}
