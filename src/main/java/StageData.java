import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * One stage's map, read from the resource that MainGameScreen.stageNames names: width and height
 * (shorts); per tile its column and row in the tile sheet, a spare byte and the block flag; the
 * encounter flag and foe type (bytes); the scene count and per scene its index in /event.bin,
 * x and y in pixels (shorts) and whether it is shown.
 */
public final class StageData {
	public short mapWidth, mapHeight;
	public byte[][] tiles;
	public boolean encounterZone;
	public byte enemyGroup;
	public byte sceneCount;
	public short[][] sceneData;
	public Scene[] scenes;

	public StageData(String resource, byte stageIndex) {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
		try {
			mapWidth = in.readShort();
			mapHeight = in.readShort();
			// Four bytes per tile, row-major: tile = row * mapWidth + column.
			tiles = new byte[mapWidth * mapHeight][4];
			for (int i = 0; i < tiles.length; i++) {
				in.readFully(tiles[i]);
			}
			encounterZone = in.readByte() != 0;
			enemyGroup = in.readByte();
			sceneCount = in.readByte();
			sceneData = new short[sceneCount][4];
			scenes = new Scene[sceneCount];
			for (int i = 0; i < sceneCount; i++) {
				// Six bytes per scene: byte index, short x, short y, byte shown flag.
				sceneData[i][0] = in.readByte();
				sceneData[i][1] = in.readShort();
				sceneData[i][2] = in.readShort();
				sceneData[i][3] = in.readByte();
				scenes[i] = new Scene();
				scenes[i].index = (byte) sceneData[i][0];
				scenes[i].id = (short) i;
				// x is moved 2 px right; a scene stored at x 22 then counts as column 1 in
				// PlayerState.checkTrigger.
				scenes[i].x = (short) (sceneData[i][1] + 2);
				scenes[i].y = sceneData[i][2];
				// Only the value 1 shows a scene.
				scenes[i].visible = sceneData[i][3] == 1;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void drawTile(GameCanvas canvas, Image image, short tile) {
		GameCanvas.drawClippedImage(tile % mapWidth * Resources.tileWidth - PlayerState.cameraX, tile / mapWidth * Resources.tileHeight - PlayerState.cameraY,
				Resources.tileWidth, Resources.tileHeight, tiles[tile][0] * Resources.tileWidth, tiles[tile][1] * Resources.tileHeight, image);
	}

	public final void drawBelow(GameCanvas canvas) {
		Scene.drawAll(canvas, canvas.images[2], false);
	}

	/** The top rows of the scene sprites again, over the hero. */
	public final void drawAbove(GameCanvas canvas) {
		Scene.drawAll(canvas, canvas.images[2], true);
	}
}
