/*
 * Connects the device to the game. Key events are folded into press and release bit masks by key
 * index, and pollInput, run once per frame, turns those masks into per-key states. isHeld and
 * wasPressed test those states against index lists such as KEY_UP. paint sets the shared
 * DirectGraphics that Renderer draws through, then forwards to GameState. The class also draws the
 * HUD and overlays, loads and plays numbered sounds, and maps canvas show and hide to game resume
 * and pause.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Platform extends FullCanvas {

	/**
	 * Each list holds key indexes from toKeyIndex; keypad 1-2-3 counts as up, so 1 and 3 also sit
	 * in the left and right lists as diagonals.
	 */
	public static final int KEY_UP[] = {
			1, 2, 3, 15
	};
	public static final int KEY_DOWN[] = {
			7, 8, 9, 16
	};
	public static final int KEY_LEFT[] = {
			1, 4, 7, 17
	};
	public static final int KEY_RIGHT[] = {
			3, 6, 9, 18
	};
	public static final int KEY_FIRE[] = {
			5, 19
	};
	public static final int KEY_SELECT[] = {
		19
	};
	public static final int KEY_SPECIAL[] = {
			11, 12, 10
	};
	public static final int KEY_MENU[] = {
		13
	};
	// Pairs of opposite keys: pressing one releases the other
	public static final int keyPairs[] = {
			1, 9, 2, 8, 3, 7, 4, 6, 17, 18,
			15, 16
		};
	/**
	 * The static block points these at the same array objects as the other lists, so changing one
	 * list changes its alias too.
	 */
	public static final int KEY_ALT_FIRE[];
	public static final int KEY_PREV[];
	public static final int KEY_NEXT[];
	public static final int KEY_MOVE_UP[];
	public static final int KEY_MOVE_DOWN[];
	public static int textSet = 0;
	public static final int keyMatrix[][] = {
		{
		109, 115, 111, 113, 108, 110, 114, 116, 112, 118,
		117, 5, 6, 2
	}
	};
	public static final int noKeysA[] = new int[0];
	public static final int noKeysB[] = new int[0];
	public static final int noKeysC[] = new int[0];
	public static MIDlet midlet;
	private GameState game;
	/**
	 * Bit n is set when key index n goes down between polls; pollInput reads and clears it.
	 */
	private static int pressedMask = 0;
	private static int releasedMask = 0;
	public static int[] keyStates = null;
	public static DirectGraphics directGraphics = null;
	// Empty until initSounds, so a pause while loading has nothing to stop.
	private static Sound sounds[] = new Sound[0];
	private static int lastSoundIndex = 0;
	private static boolean soundEnabled = true;
	private static final byte soundIds[] = {
			0, 1, 1, 1, 1, 1
		};
	private static boolean vibrationEnabled = false;
	static {
		KEY_ALT_FIRE = KEY_FIRE;
		KEY_PREV = KEY_LEFT;
		KEY_NEXT = KEY_RIGHT;
		KEY_MOVE_UP = KEY_UP;
		KEY_MOVE_DOWN = KEY_DOWN;
	}

	/**
	 * Keypad digits map to their own digit, star to 10 and pound to 11, and the listed negative
	 * device codes to 12 through 19; any other code gives -1, which both key callbacks ignore.
	 */
	public static int toKeyIndex(int keyCode) {
		switch (keyCode) {
		
		case KEY_NUM0:
			return 0;

		case KEY_NUM1:
			return 1;

		case KEY_NUM2:
			return 2;

		case KEY_NUM3:
			return 3;

		case KEY_NUM4:
			return 4;

		case KEY_NUM5:
			return 5;

		case KEY_NUM6:
			return 6;

		case KEY_NUM7:
			return 7;

		case KEY_NUM8:
			return 8;

		case KEY_NUM9:
			return 9;

		case KEY_POUND:
			return 11;

		case KEY_STAR:
			return 10;

		case -1:
			return 15;

		case -2:
			return 16;

		case -3:
			return 17;

		case -4:
			return 18;

		case -5:
			return 19;

		case -6:
			return 12;

		case -7:
			return 13;

		case -10:
			return 14;
		}
		return -1;
	}

	public Platform(MIDlet mid, GameState g) {
		game = g;
		midlet = mid;
		// keyStates must exist before resetKeys or pollInput run.
		keyStates = new int[20];
	}

	public void bindDisplay() {
		Display.getDisplay(midlet).setCurrent(this);
	}
	public static void setOffset(int dx, int dy) {
	}

	public static void repaintNow() {
		IonHawk.canvas.repaint();
		IonHawk.canvas.serviceRepaints();
	}

	public void paint(Graphics g) {
		if (GameState.initialized) {
			directGraphics = DirectUtils.getDirectGraphics(g);
			// Horizontal scroll in pixels, using the same 102985-per-pixel scale as Renderer.
			Actor.scrollPixelX = Renderer.scrollX / 102985;
			Actor.drawCount = 0;
			if (game != null)
				game.paint(g);
		}
	}

	/**
	 * Also marks the opposite key from keyPairs as released, e.g. pressing index 4 sets release
	 * bit 6, so the next poll drops the other direction.
	 */
	protected void keyPressed(int keyCode) {
		int index = toKeyIndex(keyCode);
		if (index == -1)
			return;
		pressedMask |= 1 << index;
		for (int i = 0; i < keyPairs.length; i += 2)
			if (keyPairs[i] == index)
				releasedMask |= 1 << keyPairs[i + 1];
			else if (keyPairs[i + 1] == index)
				releasedMask |= 1 << keyPairs[i];

	}

	protected void keyReleased(int keyCode) {
		int index = toKeyIndex(keyCode);
		if (index == -1)
			return;
		releasedMask |= 1 << index;
	}

	public static void resetKeys() {
		pressedMask = 0;
		releasedMask = 0;
		for (int i = 0; i < 20; i++)
			keyStates[i] = 0;

	}

	// Key state bits: 2 = just pressed, 4 = held
	protected static void pollInput() {
		int mask = 1;
		for (int i = 0; i < 20; i++) {
			// A release in the same interval as a press wins, so a key pressed and released
			// between two polls reads as 0.
			if ((releasedMask & mask) != 0)
				keyStates[i] = 0;
			else {
				// A press seen last poll (6) becomes held-only (4), so wasPressed is true for
				// exactly one poll.
				if ((keyStates[i] & 2) != 0)
					keyStates[i] = 4;
				// Only a key not already held becomes 6, so repeated press events while it is held
				// do not trigger again.
				if ((pressedMask & mask) != 0 && (keyStates[i] & 4) == 0)
					keyStates[i] = 6;
			}
			mask <<= 1;
		}

		releasedMask = 0;
		pressedMask = 0;
	}

	/**
	 * Unlike wasPressed, a null list here throws.
	 */
	public static boolean isHeld(int keys[]) {
		// True for states 4 and 6, from the first poll after the press until its release is
		// polled.
		for (int i = 0; i < keys.length; i++)
			if ((keyStates[keys[i]] & 4) != 0)
				return true;

		return false;
	}

	public static boolean wasPressed(int keys[]) {
		if (keys == null)
			return false;
		for (int i = 0; i < keys.length; i++)
			if ((keyStates[keys[i]] & 2) != 0)
				return true;

		return false;
	}

	/**
	 * Fills slot 1 with two stacked frames (the HUD pieces drawn at y 0 and y 120) and slot 2 with
	 * four side-by-side power icons; reports false whatever the loads return.
	 */
	public static boolean loadSprites() {
		Renderer.loadSpriteGrid("sb", 1, 1, 2);
		Renderer.loadStrip("si", 2, 4);
		return false;
	}

	public static void freeSprites() {
		Renderer.freeImage(1);
		Renderer.freeImage(2);
	}

	static void warmUp() {
	}

	static void drawHud(Graphics g) {
		int hudY = 120;
		Renderer.drawSpriteFrame(g, 1, 0, 0, 0, true);
		Renderer.drawSpriteFrame(g, 1, 0, hudY, 1, true);
		int digitX = 68;
		int digitY = 0;
		int score = GameState.score;
		// Seven digits are drawn right to left from x 68 with leading zeros: 1234 draws
		// 4,3,2,1,0,0,0 at x 68 down to 20, and digits past the seventh are dropped.
		for (int i = 0; i < 7; i++) {
			int d = score % 10;
			score /= 10;
			Renderer.drawSpriteFrame(g, 13, digitX, digitY, d, true);
			digitX -= 8;
		}

		if (GameState.comboTimer != 0) {
			// Counted down once per paint, so the combo value stays on screen for that many
			// frames.
			GameState.comboTimer--;
			Renderer.drawSpriteFrame(g, 13, 95, 0, GameState.lastCombo, true);
		}
		Renderer.drawSpriteFrame(g, 13, 118, hudY + 1, GameState.livesLeft, true);
		if ((GameState.powerFlags & 4) != 0)
			Renderer.drawSpriteFrame(g, 2, 68, hudY + 2, 0, true);
		if ((GameState.powerFlags & 1) != 0)
			Renderer.drawSpriteFrame(g, 2, 76, hudY + 2, 1, true);
		if ((GameState.powerFlags & 2) != 0)
			Renderer.drawSpriteFrame(g, 2, 84, hudY + 2, 2, true);
		if ((GameState.powerFlags & 8) != 0)
			Renderer.drawSpriteFrame(g, 2, 93, hudY + 2, 3, true);
		// Full health gives 36 pixels and 50 gives 18; a value such as 2 rounds to 0 and is raised
		// to 1, so the bar only disappears at 0.
		int health = 36 * GameState.health / 100;
		if (health == 0 && GameState.health != 0)
			health = 1;
		g.setColor(255, 255, 255);
		g.fillRect(21, hudY + 4, health, 1);
	}

	/**
	 * Truncates each coordinate to pixels before subtracting, matching Actor.scrollPixelX in
	 * paint; x 205970 with scroll 102984 gives 2 - 0 = 2.
	 */
	static int toScreenX(int x) {
		return x / 102985 - Renderer.scrollX / 102985;
	}

	public static final void initSounds() {
		sounds = new Sound[soundIds.length];
		lastSoundIndex = -1;
		loadAllSounds();
	}

	public static final void loadSound(int index) {
		// Resources are numbered from 1, so slot 0 loads "1"; a filled slot is kept, not reloaded.
		if (sounds[index] == null)
			sounds[index] = new Sound(GameState.loadBytes("" + (index + 1)), 1);
		
	}

	public static final void loadAllSounds() {
		for (int i = 0; i < soundIds.length; i++)
			loadSound(i);

	}

	/**
	 * The index must be below soundIds.length and initSounds must have run, otherwise the array
	 * access throws.
	 */
	public static final void playSound(int index) {
		if (!soundEnabled)
			return;
		if (isSoundBlocked())
			return;
		lastSoundIndex = index;
		sounds[index].play(1);
	}

	static final boolean isSoundBlocked() {
		return false;
	}

	static final void noOpSound(int i) {
	}

	static final void stopSound(int index) {
		sounds[index].stop();
	}

	static final void stopAllSounds() {
		for (int i = 0; i < sounds.length; i++)
			stopSound(i);

	}

	static final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled)
			stopAllSounds();
	}

	public static final void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	/**
	 * Vibration errors are ignored; nothing vibrates while vibrationEnabled is off.
	 */
	public static final void vibrate(int duration) {
		if (!vibrationEnabled)
			return;
		try {
			DeviceControl.startVibra(100, duration);
		} catch (Exception e) {
		}
	}

	public static final void drawTrail(Graphics g, int x, int top, int length) {
		// Opaque only when frameTick & 3 equals 3, one frame in four; the other frames use alpha
		// 0x80.
		int alpha = (GameState.frameTick & 3) > 2 ? 0xff000000 : 0x80000000;
		int c1;
		int c2;
		int c3;
		int c4;
		switch (GameState.worldNumber) {
		default:
			c1 = 0xfeeaff;
			c2 = 0xfd71fd;
			c3 = 0x8d00f0;
			c4 = 0x3309a4;
			break;

		case 1:
			c1 = 0xffffff;
			c2 = 0x74fac2;
			c3 = 0x009eb9;
			c4 = 0x0a2f7c;
			break;

		case 0:
			c1 = 0xffffff;
			c2 = 0xffb355;
			c3 = 0xfe3b00;
			c4 = 0xa70a28;
			break;
		}
		directGraphics = DirectUtils.getDirectGraphics(g);
		// The centre triangle is longest; each pair further out is shorter and takes the next
		// colour of the world's four-colour ramp, giving a tapering streak below top.
		x--;
		directGraphics.fillTriangle(x - 1, top, x + 1, top, x, top + length + 2, alpha | c1);
		directGraphics.fillTriangle(x - 2, top, x - 1, top, x - 1, top + length + 1, alpha | c2);
		directGraphics.fillTriangle(x - 3, top, x - 2, top, x - 2, top + length, alpha | c3);
		directGraphics.fillTriangle(x - 4, top, x - 3, top, x - 3, top + length, alpha | c4);
		directGraphics.fillTriangle(x + 1, top, x + 2, top, x + 2, top + length + 1, alpha | c2);
		directGraphics.fillTriangle(x + 2, top, x + 3, top, x + 3, top + length, alpha | c3);
		directGraphics.fillTriangle(x + 3, top, x + 4, top, x + 4, top + length, alpha | c4);
	}

	/**
	 * Uses none of its position arguments: it sets the clip to the full 128 by 128 screen, leaves
	 * it there, and darkens all of it with black at alpha 0xc0.
	 */
	public static final void drawShade(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, 128, 128);
		directGraphics = DirectUtils.getDirectGraphics(g);
		int color = 0xc0000000;
		int xs[] = {
			0, 128, 128, 0
		};
		int ys[] = {
			0, 0, 128, 128
		};
		directGraphics.fillPolygon(xs, 0, ys, 0, 4, color);
	}

	public static final void resetTextSet() {
		textSet = 0;
	}

	public static final void resetClip(Graphics g) {
	}

	public void showNotify() {
		game.resume();
	}

	public void hideNotify() {
		game.pause();
	}

}
