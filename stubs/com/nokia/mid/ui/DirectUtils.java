/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves. Its
 * images keep an alpha channel: MicroEmulator's own mutable image is opaque and starts white.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

	/** A mutable image of the given size, filled with the given ARGB value. */
	public static Image createImage(int width, int height, int argb) {
		ARGBImage image = new ARGBImage(width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.argb.setRGB(x, y, argb);
			}
		}
		return image;
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	/**
	 * Keeps its pixels in an ARGB image. The emulator draws a mutable image through getImage, and
	 * reads it back through getRGB.
	 */
	static class ARGBImage extends J2SEMutableImage {

		final BufferedImage argb;

		ARGBImage(int width, int height) {
			super(width, height);
			argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}

		public java.awt.Image getImage() {
			return argb;
		}

		public Graphics getGraphics() {
			Graphics2D g = argb.createGraphics();
			g.setClip(0, 0, getWidth(), getHeight());
			J2SEDisplayGraphics graphics = new J2SEDisplayGraphics(g, this);
			graphics.setColor(0);
			return graphics;
		}

		public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
			argb.getRGB(x, y, width, height, rgb, offset, scanlength);
		}
	}
}
