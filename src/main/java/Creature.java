/*
 * Holds one skill effect whose type index pulls its category, name, description, speed and damage
 * from the Resources tables. drawFrame advances one animation frame per call and sets attacking
 * after the last frame. attack clears attacking again and applies the effect to two actors.
 */
import javax.microedition.lcdui.Image;

public final class Creature {
	public byte type, category;
	public String name, description;
	public short speed, damage;
	public byte frame = 0;
	public boolean attacking = false;

	public Creature() {
	}

	public Creature(byte id) {
		setType(id);
	}

	private void setType(byte id) {
		type = id;
		category = ((byte) Resources.skillData[type][0]);
		name = Resources.skillTexts[type][0];
		description = Resources.skillTexts[type][1];
		speed = Resources.skillData[type][1];
		damage = Resources.skillData[type][2];
	}

	/**
	 * Every category marks the target with state 2 and this type, but category 1 takes no hit
	 * points from the struck actor.
	 */
	public final void attack(Actor struck, Actor marked) {
		attacking = false;
		marked.state = 2;
		marked.kind = type;
		if (category != 1) {
			struck.hp -= damage;
		}
	}

	/**
	 * The x shift of 20 applies to every type. Types 1 and 2 anchor below the point and type 0
	 * above it, while other types draw nothing but still advance frames.
	 */
	public final void drawFrame(GameCanvas canvas, int x,
			int y) {
		x += 20;
		Image image = BaseScreen.canvas.images[10 + type];
		int frameCount = Resources.skillFrames[type].length;
		int sourceX = Resources.skillFrames[type][frame][0];
		int frameWidth = Resources.skillFrames[type][frame][1];
		switch (type) {
		default:
			break;
		case 1:
		case 2:
			GameCanvas.drawImageAligned(
					x, y + 40, image, sourceX, 0, frameWidth,
					image.getHeight(), 33);
			break;
		case 0:
			GameCanvas.drawImageAligned(
					x, y - 5, image, sourceX, 0, frameWidth,
					image.getHeight(), 17);
		}
		frame = ((byte) (frame + 1));
		if (frame >= frameCount) {
			frame = 0;
			attacking = true;
		}
	}
}
