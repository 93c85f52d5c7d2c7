/*
 * Stand-in for the Nokia sound API class com.nokia.mid.sound.Sound, which no registry serves;
 * used only to build and run the game in MicroEmulator.
 */
package com.nokia.mid.sound;

/**
 * The speaker is a device: this stand-in keeps the sound data but plays nothing.
 */
public class Sound {

	private byte[] data;
	private int type;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
