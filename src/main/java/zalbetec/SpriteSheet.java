package zalbetec;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet loader and renderer. Loads ARGB4444 pixel data from .bin files
 * and provides frame-based drawing, freeing, and resizing capabilities.
 */
public class SpriteSheet {

	/** Pixel data per frame ([frameCount][width*height]). */
	short[][] framePixels = null;
	/** Frame width in pixels. */
	short frameWidth;
	/** Frame height in pixels. */
	short frameHeight;
	/** Number of frames in the sheet. */
	short frameCount;
	/** Mutable frame images (created by the size constructor). */
	public Image[] frameImages = null;

	/**
	 * Creates a sprite sheet from mutable images.
	 */
	public SpriteSheet(final int frameCount, final int frameWidth, final int frameHeight) {
		// Sizes are truncated to short. Each frame starts as a fully transparent white image,
		// ready to be drawn into before storePixels.
		this.frameCount = (short) frameCount;
		this.frameWidth = (short) frameWidth;
		this.frameHeight = (short) frameHeight;
		// These arrays stay empty until storePixels fills them.
		framePixels = new short[this.frameCount][this.frameWidth * this.frameHeight];
		frameImages = new Image[this.frameCount];
		for (int i = 0; i < this.frameCount; i++) {
			frameImages[i] = DirectUtils.createImage(this.frameWidth, this.frameHeight, 0x00FFFFFF);
		}
	}

	/**
	 * Captures pixel data from the frame images and releases them.
	 */
	public final void storePixels() {
		// Afterwards every frameImages entry is null, so this must run once, after all drawing
		// into the images.
		for (int i = 0; i < frameCount; i++) {
			DirectUtils.getDirectGraphics(frameImages[i].getGraphics())
					.getPixels(framePixels[i], 0, frameWidth, 0, 0, frameWidth, frameHeight, 4444);
			frameImages[i] = null;
		}
	}

	/**
	 * Loads a sprite sheet from a .bin resource file in ARGB4444 format.
	 *
	 * @param fileName   Path to the .png file (will be replaced with .bin).
	 * @param frameCount Number of frames in the sheet.
	 */
	public SpriteSheet(final String fileName, final int frameCount) {
		// Replaces the last three characters, so "/bg.png" becomes "/bg.bin". The name must end in
		// a three-letter extension.
		final String binFile = fileName.substring(0, fileName.length() - 3).concat("bin");
		this.frameCount = (short) frameCount;
		// If reading fails, whatever has been read is kept. framePixels stays null if the header
		// could not be read.
		try {
			final InputStream in = this.getClass().getResourceAsStream(binFile);
			final DataInputStream dis = new DataInputStream(in);
			// Each size is two bytes, high byte first; bytes 0x01 0x2C give 300.
			final int sheetWidth = Master.toUnsigned(dis.readByte()) * 256 + Master.toUnsigned(dis.readByte());
			final int sheetHeight = Master.toUnsigned(dis.readByte()) * 256 + Master.toUnsigned(dis.readByte());
			// The remainder is dropped: a sheet 515 wide with 51 frames gives frames 10 wide.
			frameWidth = (short) (sheetWidth / this.frameCount);
			frameHeight = (short) sheetHeight;
			framePixels = new short[this.frameCount][this.frameWidth * this.frameHeight];
			// Rows are stored across the whole sheet: each row holds that row of every frame in turn.
			for (int y = 0; y < frameHeight; y++) {
				for (int f = 0; f < this.frameCount; f++) {
					for (int x = 0; x < frameWidth; x++) {
						framePixels[f][y * frameWidth + x] = dis.readShort();
					}
				}
			}
			dis.close();
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Frees pixel data for frames not listed in the array.
	 *
	 * @param frames     Array of frame indices to keep.
	 * @param framesSize Number of frames to keep.
	 */
	public final void freeFrames(final int[] frames, final int framesSize) {
		// Every index in frames must be below frameCount; duplicates are harmless. Freed entries
		// become null and must not be drawn afterwards.
		final boolean[] keep = new boolean[frameCount];
		int i;
		for (i = 0; i < frameCount; i++) {
			keep[i] = false;
		}
		for (i = 0; i < framesSize; i++) {
			keep[frames[i]] = true;
		}
		int x = 0;
		while (x < frameCount) {
			if (!keep[x]) {
				framePixels[x] = null;
			}
			x++;
		}
		// Asks the VM to reclaim the dropped pixel arrays right away.
		System.gc();
	}

	/**
	 * Doubles the frame height by interleaving opaque black rows.
	 */
	public final void stretchHeight() {
		// Doubled before the new arrays are allocated so they fit. A 100-row frame becomes 200
		// rows: even rows copy source row y/2, and odd rows are opaque black (0xF000). Null frames
		// stay null. Each call doubles the height again.
		frameHeight *= 2;
		final short[][] oldPixels = framePixels;
		framePixels = new short[frameCount][];
		for (int i = 0; i < frameCount; i++) {
			if (oldPixels[i] == null) {
				framePixels[i] = null;
			} else {
				framePixels[i] = new short[frameWidth * frameHeight];
				for (int y = 0; y < frameHeight; y++) {
					for (int x = 0; x < frameWidth; x++) {
						if (y % 2 == 0) {
							framePixels[i][y * frameWidth + x] = oldPixels[i][(y / 2) * frameWidth + x];
						} else {
							framePixels[i][y * frameWidth + x] = (short) 0xF000;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a frame at the origin.
	 */
	final void drawFrame(final Graphics g, final int frame) {
		// Pixels are read as ARGB4444 with transparency honoured.
		DirectUtils.getDirectGraphics(g).drawPixels(framePixels[frame],
				true, 0, frameWidth, 0, 0, frameWidth, frameHeight,
				0, 4444);
	}

	/**
	 * Draws a frame at the specified absolute position.
	 */
	final void drawFrameAt(final Graphics g, final int frame, final int x, final int y) {
		DirectUtils.getDirectGraphics(g).drawPixels(framePixels[frame],
				true, 0, frameWidth, x, y, frameWidth, frameHeight,
				0, 4444);
	}

	/**
	 * Draws a frame at the specified position with optional horizontal flip.
	 */
	final void drawFrameFlipped(final Graphics g, final int frame, final int x, final int y, final boolean flip) {
		// 8192 requests the horizontal flip; 0 draws the frame unchanged.
		DirectUtils.getDirectGraphics(g).drawPixels(framePixels[frame],
				true, 0, frameWidth, x, y, frameWidth, frameHeight,
				(flip ? 8192 : 0), 4444);
	}
}
