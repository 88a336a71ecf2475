import javax.microedition.lcdui.Image;

public final class Creature {
	public byte type, category;
	public String name, description;
	public short speed, damage;
	public byte frame = 0;
	public boolean attacking = false;

	public Creature() {
	}

	public Creature(byte paramByte) {
		setType(paramByte);
	}

	private void setType(byte paramByte) {
		type = paramByte;
		// Column 0 of the stats row is the category, column 1 the speed and column 2 the damage,
		// all indexed by type.
		category = ((byte) Resources.skillData[type][0]);
		name = Resources.skillTexts[type][0];
		description = Resources.skillTexts[type][1];
		speed = Resources.skillData[type][1];
		damage = Resources.skillData[type][2];
	}

	public final void attack(Actor paramActor1, Actor paramActor2) {
		attacking = false;
		paramActor2.state = 2;
		paramActor2.kind = type;
		// A category 1 creature marks the target actor but deals no damage.
		if (category != 1) {
			paramActor1.hp -= damage;
		}
	}

	public final void drawFrame(GameCanvas paramGameCanvas, int paramInt1,
			int paramInt2) {
		paramInt1 += 20;
		Image localImage = BaseScreen.canvas.images[10 + type];
		int i = Resources.frames[type].length;
		int j = Resources.frames[type][frame][0];
		int k = Resources.frames[type][frame][1];
		switch (type) {
		default:
			break;
		case 1:
		case 2:
			GameCanvas.drawImageAligned(
					paramInt1, paramInt2 + 40, localImage, j, 0, k,
					localImage.getHeight(), 33);
			break;
		case 0:
			GameCanvas.drawImageAligned(
					paramInt1, paramInt2 - 5, localImage, j, 0, k,
					localImage.getHeight(), 17);
		}
		// Once the frame cycle completes, it starts again from 0 and attacking is set so the
		// caller can apply attack.
		frame = ((byte) (frame + 1));
		if (frame >= i) {
			frame = 0;
			attacking = true;
		}
	}
}
