/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves:
 * colours with alpha, and pixels in format 4444 (ARGB, 4 bits a channel) drawn and read back.
 * It draws through the Graphics2D under MicroEmulator's Graphics, which carries translate and
 * clip and blends alpha.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	private Graphics2D awt() {
		return ((J2SEDisplayGraphics) g).getGraphics();
	}

	/** Colour with alpha for the fills and outlines that follow. */
	public void setARGBColor(int argb) {
		awt().setColor(new Color(argb, true));
	}

	/** Manipulation 8192 flips the pixels horizontally; format 4444 is the only one read. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int argb = from4444(pixels[offset + row * scanlength + col]);
				if (!transparency) {
					argb |= 0xFF000000;
				}
				image.setRGB((manipulation & 8192) != 0 ? width - 1 - col : col, row, argb);
			}
		}
		awt().drawImage(image, x, y, null);
	}

	/** Reads back what was drawn at (x, y), in format 4444. */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
			int height, int format) {
		int[] argb = new int[width * height];
		((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x + g.getTranslateX(),
				y + g.getTranslateY(), width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				pixels[offset + row * scanlength + col] = to4444(argb[row * width + col]);
			}
		}
	}

	private static int from4444(short p) {
		int argb = 0;
		for (int shift = 0; shift < 16; shift += 4) {
			argb |= ((p >> shift) & 0xF) * 0x11 << (shift * 2);
		}
		return argb;
	}

	private static short to4444(int argb) {
		int p = 0;
		for (int shift = 0; shift < 16; shift += 4) {
			p |= ((argb >>> (shift * 2 + 4)) & 0xF) << shift;
		}
		return (short) p;
	}
}
