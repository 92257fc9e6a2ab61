/*
 * Loads a level from /l<level>.bin into the map fields of GameCanvas and into a fresh array of
 * sprites, one for each 19-byte record. It keeps each sprite's starting state in states, which
 * isStateUnused scans. Tile sets are created on the first load only and kept for later levels.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class World {

	public static TileSet[] tileSets;
	public static Sprite[] sprites;
	public static int[] states;
	public static int scrollX;
	public static int scrollY;
	public static int minScrollX;
	public static int maxScrollX;

	public static boolean isStateUnused(int state) {
		for (int i = 0; i < states.length; i++) {
			if (states[i] == state) {
				return false;
			}
		}
		return true;
	}

	// Reads /l<level>.bin: map width and height, tile types, sprite count, the 19-byte sprite records.
	public static void load(int level) throws IOException {
		// Four tile sets, for states 0 to 3, are read once and reused by every later level.
		if (tileSets == null) {
			tileSets = new TileSet[4];
			for (int i = 0; i < tileSets.length; i++) {
				tileSets[i] = new TileSet(i);
			}
		}
		DataInputStream in = new DataInputStream(World.class.getResourceAsStream("/l" + level + ".bin"));
		GameCanvas.mapWidth[0] = in.readUnsignedShort();
		GameCanvas.mapHeight = in.readUnsignedShort();
		GameCanvas.tiles = new byte[GameCanvas.mapWidth[0] * GameCanvas.mapHeight];
		in.readFully(GameCanvas.tiles);
		// The 16-bit record count times 19 bytes gives the size of the whole sprite block.
		byte records[] = new byte[in.readUnsignedShort() * 19];
		in.readFully(records);
		in.close();
		GameCanvas.currentLevel = level;
		// Rightmost scroll that still fills the screen: a 60-tile map gives 960 - 240 = 720.
		maxScrollX = GameCanvas.mapWidth[0] * GameCanvas.tileWidth - GameCanvas.screenWidth;
		sprites = new Sprite[records.length / 19];
		states = new int[sprites.length];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite();
			sprites[i].reset();
			sprites[i].load(records, i * 19);
			// Taken right after each record loads, so it holds starting states only.
			states[i] = sprites[i].mSpriteState;
		}
		GameCanvas.gameState = 7;
	}
}
