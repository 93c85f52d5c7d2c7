/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves;
 * used only to build and run the game in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen: the MIDP 2.0 full-screen mode does the work.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		super();
		setFullScreenMode(true);
	}
}
