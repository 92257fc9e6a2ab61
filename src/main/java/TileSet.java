import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class TileSet {

	public Image image;
	// x, y, w, h per region.
	public byte[] regions;
	// Per frame, 4 bytes a part: region, flip bits (1 x, 2 y, 4 rotate), dx, dy.
	public byte[][] frames;
	// 8 bytes a frame: left, top, right, bottom, 4 unused.
	public byte[] hitboxes;
	public byte[] animLengths;
	// (frame, delay) pairs per animation.
	public byte[][] animations;
	// vx, vy, ax, ay per animation, in 1/256 pixel.
	public int[] speeds;

	/**
	 * Reads /t<state>.bin in this order: regions, frames, one hitbox per frame, then each
	 * animation with its speeds. A short read throws.
	 */
	public TileSet(int state) throws IOException {
		DataInputStream in = new DataInputStream(TileSet.class.getResourceAsStream("/t" + state + ".bin"));
		// Counts are one unsigned byte each, so 10 regions take 40 bytes.
		regions = new byte[in.readUnsignedByte() << 2];
		in.readFully(regions);
		frames = new byte[in.readUnsignedByte()][];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new byte[in.readUnsignedByte() << 2];
			in.readFully(frames[i]);
		}
		hitboxes = new byte[frames.length << 3];
		in.readFully(hitboxes);
		animLengths = new byte[in.readUnsignedByte()];
		animations = new byte[animLengths.length][];
		// Four speeds per animation: animation 2 uses speeds[8] to speeds[11].
		speeds = new int[animLengths.length << 2];
		for (int i = 0; i < animLengths.length; i++) {
			animLengths[i] = in.readByte();
			animations[i] = new byte[animLengths[i] << 1];
			in.readFully(animations[i]);
			for (int j = 0; j < 4; j++) {
				// Signed 16-bit, so 0xFA00 reads as -0x600, which is 6 px.
				speeds[(i << 2) + j] = in.readShort();
			}
		}
		in.close();
		loadImage();
	}

	public final byte animFrame(int anim, int step) {
		// Step n reads byte 2n, the frame of the n-th (frame, delay) pair.
		return animations[anim][step << 1];
	}

	// Readies the tile set for drawing: the art is missing, so every tile set shows the blank placeholder.
	public final void loadImage() {
		// Loads only while image is null, so a tile set whose image was dropped gets it back here.
		if (image == null) {
			try {
				image = Image.createImage("/blank.png");
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
		}
	}
}
