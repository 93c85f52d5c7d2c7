/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves;
 * used only to build and run the game in MicroEmulator.
 */
package com.nokia.mid.ui;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Graphics. Pixel formats: 444 is 0x0RGB (drawn opaque), 4444 is 0xARGB; each
 * 4-bit channel n stands for the 8-bit value n * 17. Coordinates are in the Graphics' translated
 * space, and drawing honours its clip.
 */
public class DirectGraphics {

	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws width x height pixels; row r starts at pixels[offset + r * scanlength]. In format
	 * 4444 with transparency set the alpha is blended (alpha 0 draws nothing); otherwise the
	 * pixels are drawn opaque. manipulation is not supported and is ignored.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		if (width <= 0 || height <= 0)
			return;
		boolean blend = transparency && format == 4444;
		int argb[] = new int[width * height];
		int dst = 0;
		for (int row = 0; row < height; row++) {
			int src = offset + row * scanlength;
			for (int col = 0; col < width; col++) {
				int p = pixels[src + col];
				int a = blend ? (p >> 12) & 0xf : 0xf;
				argb[dst++] = (a * 17) << 24 | ((p >> 8) & 0xf) * 17 << 16 | ((p >> 4) & 0xf) * 17 << 8
						| (p & 0xf) * 17;
			}
		}
		// MicroEmulator 2.0.4's drawRGB writes straight into the target image, ignoring the
		// translation, the clip and alpha blending; an RGB image drawn with drawImage honours all
		// three.
		Image image = Image.createRGBImage(argb, width, height, blend);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads width x height pixels of the image the Graphics draws on into pixels, row r at
	 * pixels[offset + r * scanlength]. Each 8-bit channel keeps its top 4 bits; in format 4444
	 * the alpha of the (opaque) image pixels reads as 0xf.
	 */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
			int format) {
		if (width <= 0 || height <= 0)
			return;
		Image image = targetImage();
		int argb[] = new int[width * height];
		image.getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
		int alphaMask = format == 4444 ? 0xf000 : 0;
		int src = 0;
		for (int row = 0; row < height; row++) {
			int dst = offset + row * scanlength;
			for (int col = 0; col < width; col++) {
				int c = argb[src++];
				int p = (c >>> 16) & 0xf000 | (c >> 12) & 0xf00 | (c >> 8) & 0xf0 | (c >> 4) & 0xf;
				pixels[dst + col] = (short) (p & (0xfff | alphaMask));
			}
		}
	}

	/**
	 * Fills the triangle with the RGB part of argbColor (no blending); the Graphics keeps its
	 * colour.
	 */
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		int saved = graphics.getColor();
		graphics.setColor(argbColor & 0xffffff);
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
		graphics.setColor(saved);
	}

	/**
	 * Fills the polygon, as a fan of triangles from its first point, with the RGB part of
	 * argbColor (no blending); the Graphics keeps its colour.
	 */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int saved = graphics.getColor();
		graphics.setColor(argbColor & 0xffffff);
		int x0 = xPoints[xOffset];
		int y0 = yPoints[yOffset];
		for (int i = 1; i + 1 < nPoints; i++)
			graphics.fillTriangle(x0, y0, xPoints[xOffset + i], yPoints[yOffset + i], xPoints[xOffset + i + 1],
					yPoints[yOffset + i + 1]);
		graphics.setColor(saved);
	}

	/**
	 * The image the Graphics draws on, from MicroEmulator's
	 * org.microemu.device.DisplayGraphics.getImage() (a MutableImage, which is an lcdui Image).
	 * Called by reflection: MicroEmulator's MIDlet class loader defines its own copy of
	 * org.microemu.device.DisplayGraphics for the MIDlet's classes, so a cast to that interface
	 * fails on a Graphics made by the emulator's loader.
	 */
	private Image targetImage() {
		Object image = null;
		try {
			Method getImage = graphics.getClass().getMethod("getImage", new Class[0]);
			image = getImage.invoke(graphics, new Object[0]);
		} catch (Exception e) {
			image = null;
		}
		if (!(image instanceof Image))
			throw new IllegalArgumentException("cannot read the pixels behind this Graphics");
		return (Image) image;
	}
}
