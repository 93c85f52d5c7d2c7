import javax.microedition.lcdui.Graphics;

/**
 * One pooled object of a level: the player, shots, explosions, pickups, wrecks, enemies and the
 * boss. Positions are 16.16 fixed point and a screen pixel is 102985 units; flags 0 marks a free
 * pool slot. The type table gives five bytes a type: image slot, hit points, score / 25, speed in
 * units a frame and contact damage.
 */
public class Actor {

	public static byte typeTable[] = null;
	// Set by computeScreenPos, in screen pixels.
	public static int screenX = 0;
	public static int screenY = 0;
	// The screen position of the last actor drawn.
	public static int lastScreenX = 0;
	public static int lastScreenY = 0;
	// Horizontal scroll in screen pixels, set by Platform.paint.
	public static int scrollPixelX = 0;
	public static int drawCount = 0;

	public int type;
	public int flags;
	public int x;
	public int y;
	public int dx;
	public int speed;
	public int radius;
	public short hp;
	public int behavior;
	public int animFrame;
	/**
	 * The spawning wave's flags byte (ScriptRunner opcode 16, 4 by default): 1 fires at the
	 * player, 2 leaves a wreck (flag 0x800), 4 is freed once off screen (flag 0x40).
	 */
	public int effects;
	// Pickup kind + 1 dropped when killed, 0 for none.
	public int dropItem;
	public int counter;
	public short phase;
	public int state;
	public int animDelay;
	private int image;

	public static void loadTypes() {
		typeTable = GameState.loadBytes("types");
	}

	public void reset() {
		flags = 0;
	}

	/**
	 * Takes image, hit points and speed from the type table. Enemies spawned by a wave also take
	 * its paramA as sideways speed, paramB as drop and flags as effects.
	 */
	public void activate(int t, int px, int py) {
		int base = t * 5;
		type = t;
		x = px;
		y = py;
		image = typeTable[base];
		hp = typeTable[base + 1];
		speed = typeTable[base + 3] << 16;
		flags = 1;
		dx = 0;
		behavior = 0;
		animFrame = 0;
		effects = 0;
		dropItem = 0;
		counter = 0;
		phase = 0;
		state = 0;
		animDelay = 0;
		// Half the mean frame size, in the units that collisions use (x >> 16).
		radius = (getWidth() + getHeight()) * 102985 >> 18;
		if (t == 22) {
			// The boss is hit through its parts only.
			flags |= 0xe000;
		} else if (t == 27) {
			// A boss part keeps the offset from the boss it was spawned at.
			behavior = 67;
			dx = px - GameState.boss.x;
			counter = py - GameState.boss.y;
		} else if (t >= 9 && ScriptRunner.activeScript != null) {
			ScriptRunner s = ScriptRunner.activeScript;
			dx = s.paramA;
			dropItem = s.paramB;
			effects = s.flags;
			if ((effects & 2) != 0)
				flags |= 0x800;
			if ((effects & 4) != 0)
				flags |= 0x40;
		}
	}

	/**
	 * Moves the actor one frame; false frees its slot.
	 */
	public boolean update() {
		switch (type) {
		case 2:
			// Player shots fly up; side shots also move sideways by dx.
			x -= dx;
			y -= speed;
			return y > -16 << 16;

		case 3:
			if (animDelay > 0) {
				animDelay--;
				return true;
			}
			animFrame++;
			return animFrame < Renderer.getFrameCount(image);

		case 4:
			x += dx;
			y += speed;
			return onScreen();

		case 22:
			return updateBoss();

		case 5:
		case 6:
		case 7:
		case 8:
			// Pickups and wrecks drift down with the map, one unit a frame.
			y += 65536;
			return onScreen();
		}
		Actor boss = GameState.boss;
		if (behavior == 67) {
			x = boss.x + dx;
			y = boss.y + counter;
			return true;
		}
		if (behavior == 68) {
			// Minions circle the boss, phase a quarter turn per 64.
			phase = (short) (phase + 4 & 0xff);
			x = boss.x + (GameState.sineTable[phase + 64 & 0xff] * 56 << 1);
			y = boss.y + (GameState.sineTable[phase] * 36 << 1);
			return true;
		}
		counter++;
		y += speed;
		x += dx;
		Actor player = GameState.player;
		switch (behavior) {
		case 1:
			// Weaves from side to side.
			phase = (short) (phase + 8 & 0xff);
			x += GameState.sineTable[phase] * 3 << 1;
			break;

		case 2:
			// Steers toward the player's x.
			if (x < player.x - speed)
				x += speed >> 1;
			else if (x > player.x + speed)
				x -= speed >> 1;
			break;

		case 3:
			// Stops at 40 units down for 40 frames, then goes on.
			if (y > 40 << 16 && state < 40) {
				y -= speed;
				state++;
			}
			break;
		}
		if ((effects & 1) != 0 && counter % 24 == 12 && y > 0 && y < player.y)
			fire();
		return (flags & 0x40) == 0 || onScreen();
	}

	private boolean onScreen() {
		return y > -24 << 16 && y < 184 << 16 && x > -24 << 16 && x < 244 << 16;
	}

	// Spawns an enemy shot aimed at the player.
	private void fire() {
		Actor shot = GameState.spawnActor(GameState.enemyBullets, 4, x, y);
		if (shot != null) {
			int frames = (GameState.player.y - y) / shot.speed;
			if (frames > 0)
				shot.dx = (GameState.player.x - x) / frames;
		}
	}

	/**
	 * The boss enters, sways, and charges its beam for 60 frames of every 120. Destroyed (state
	 * 99), it explodes for phase frames and then the level ends as at the map's end.
	 */
	private boolean updateBoss() {
		if (state == 99) {
			GameState.bossCharge = 0;
			GameState.spawnBossExplosion();
			phase--;
			if (phase > 0)
				return true;
			GameState.playerState = 12;
			GameState.hitFlashTimer = 0;
			return false;
		}
		if (y < 30 << 16) {
			y += speed;
			return true;
		}
		counter++;
		phase = (short) (phase + 2 & 0xff);
		x = (110 << 16) + (GameState.sineTable[phase] * 50 << 1);
		int charge = counter % 120 - 60;
		GameState.bossCharge = charge > 0 ? charge * 2 : 0;
		return true;
	}

	public void draw(Graphics g) {
		computeScreenPos();
		lastScreenX = screenX;
		lastScreenY = screenY;
		// An explosion waits out its delay unseen.
		if (animDelay > 0)
			return;
		drawCount++;
		Renderer.drawSpriteFrame(g, image, screenX - (getWidth() >> 1), screenY - (getHeight() >> 1), animFrame, false);
	}

	public void computeScreenPos() {
		screenX = x / 102985 - scrollPixelX;
		screenY = y / 102985;
	}

	public void setAnimation(int frame) {
		animFrame = frame;
	}

	public int getWidth() {
		return Renderer.getFrameWidth(image);
	}

	public int getHeight() {
		return Renderer.getFrameHeight(image);
	}

	public int getPickupType() {
		return animFrame;
	}

	/**
	 * Leaves a dead boss part (type 28) that nothing hits any more.
	 */
	public void markDestroyed() {
		type = 28;
		image = typeTable[140];
		flags |= 0x7000;
	}

}
