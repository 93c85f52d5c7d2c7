/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves;
 * used only to build and run the game in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	private DirectUtils() {
	}

	/**
	 * Returns a DirectGraphics that draws through (and reads from) the given Graphics.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
