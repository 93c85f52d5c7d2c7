/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which no registry serves;
 * used only to build and run the game in MicroEmulator.
 */
package com.nokia.mid.ui;

/**
 * The vibrator is a device: this stand-in has none and does nothing.
 */
public class DeviceControl {

	private DeviceControl() {
	}

	public static void startVibra(int frequency, long duration) {
	}
}
