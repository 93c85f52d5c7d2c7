/*
 * Plays level 0 of world 0 on one game started once for the class: movement, scrolling and a kill,
 * a double-shot pickup, the grab-and-discharge combo, then the map's end into level 1. Each test
 * goes on from the state the one before left, so the fixed name order matters. Its static helpers
 * awaitInt, player, actor and spawn are shared with the death, boss and ending tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 of world 0 as a player meets it, from the menu's new game on; the methods run in name
 * order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	@BeforeClass
	public static void start() throws Exception {
		// Wiping the stores first makes the game read the pack's defaults, not a record left by an
		// earlier test class.
		Emu.wipeStore();
		Emu.start();
		awaitInt("the menu", "screenState", 2);
		// Five times the handset's frame rate, so a level passes in seconds.
		Emu.set("GameState", "fps", 50);
		Emu.tap(-5);
		awaitInt("the story", "screenState", 4);
		Emu.tap(-5);
		awaitInt("the level", "screenState", 3);
	}

	@AfterClass
	public static void stop() throws Exception {
		Emu.stop();
	}

	/**
	 * Polls a GameState int field through Emu.await until it equals value, and fails after
	 * Emu.await's 60-second limit.
	 */
	static void awaitInt(String what, final String field, final int value) throws Exception {
		Emu.await(what, new Emu.Check() {
			public boolean holds() throws Exception {
				return Emu.getInt("GameState", field) == value;
			}
		});
	}

	static Object player() throws Exception {
		return Emu.get("GameState", "player");
	}

	/**
	 * Uses getField, so only a public field of the actor's class or its superclasses is found; any
	 * Number type is read as an int.
	 */
	static int actor(Object actor, String field) throws Exception {
		return ((Number) actor.getClass().getField(field).get(actor)).intValue();
	}

	/** Spawns an actor into a pool through the game's spawnActor, between two frames. */
	static Object spawn(String pool, int type, int x, int y) throws Exception {
		// paintEnabled is false only while spawnActor runs, so the pool is changed between two
		// frames; later checks expect it true again.
		Emu.set("GameState", "paintEnabled", Boolean.FALSE);
		Object actor = Emu.call("GameState", "spawnActor", Emu.get("GameState", pool), type, x, y);
		Emu.set("GameState", "paintEnabled", Boolean.TRUE);
		return actor;
	}

	/** A pickup of this kind spawned on the player, three frames on. */
	static Object touchPickup(int kind) throws Exception {
		Object p = player();
		Object pickup = spawn("pickups", 5, actor(p, "x"), actor(p, "y"));
		// The kind is set as the pickup's animation: 10 is the double shot in test2 and 9 comes
		// before a grab in test3; three frames let the game see the touch.
		pickup.getClass().getMethod("setAnimation", int.class).invoke(pickup, kind);
		Emu.frames(3);
		return pickup;
	}

	@Test
	public void test1FrameLoopScrollsMovesFiresAndScores() throws Exception {
		int scroll = Emu.getInt("Renderer", "scrollY");
		int x = actor(player(), "x");
		// Right is held for three frames rather than tapped, so x grows over several polls;
		// scrollY falls as the map scrolls toward row 0.
		Emu.press(-4);
		Emu.frames(3);
		Emu.release(-4);
		assertTrue("moves right", actor(player(), "x") > x);
		assertTrue("scrolls toward row 0", Emu.getInt("Renderer", "scrollY") < scroll);
		// Key 53 is digit 5, the fire toggle on the help page: this tap turns fire on, the tap at
		// the end turns it off.
		Emu.tap(53);
		Emu.await("a kill", new Emu.Check() {
			public boolean holds() throws Exception {
				return Emu.getInt("GameState", "killCount") > 0;
			}
		});
		assertTrue(Emu.getInt("GameState", "bulletsUsed") > 0);
		assertTrue("the level script spawned a wave", Emu.getInt("GameState", "totalEnemies") > 0);
		assertTrue(Emu.getInt("GameState", "score") >= 100);
		Emu.tap(53);
	}

	@Test
	public void test2PickupTouchedIsApplied() throws Exception {
		Object pickup = touchPickup(10);
		// The mask keeps the two low bits of powerFlags, where 1 is the double shot; the taken
		// pickup's flags drop to 0.
		assertEquals("double shot", 1, Emu.getInt("GameState", "powerFlags") & 3);
		assertEquals(0, actor(pickup, "flags"));
	}

	@Test
	public void test3GrabbedEnemiesDischargeForTheCombo() throws Exception {
		touchPickup(9);
		Object p = player();
		// An enemy 64 units above the player is grabbed.
		spawn("enemies", 10, actor(p, "x"), actor(p, "y") - (64 << 16));
		Emu.await("a grab", new Emu.Check() {
			public boolean holds() throws Exception {
				return Emu.getInt("GameState", "grabbedCount") > 0;
			}
		});
		int score = Emu.getInt("GameState", "score");
		// Key 35 is #, the lightning key; one grabbed enemy makes a combo of 1 worth at least 50
		// points.
		Emu.press(35);
		Emu.frames(2);
		Emu.release(35);
		assertTrue("discharging", Emu.getInt("GameState", "dischargeTimer") > 0);
		assertEquals(1, Emu.getInt("GameState", "lastCombo"));
		assertTrue(Emu.getInt("GameState", "score") >= score + 50);
	}

	@Test
	public void test4MapEndFliesOutToTheSummaryAndTheNextLevel() throws Exception {
		// 2 << 16 puts the map two units from its top, so the level reaches its end within a few
		// frames.
		Emu.set("Renderer", "scrollY", 2 << 16);
		awaitInt("the summary", "pendingAction", 3);
		assertTrue("flew off the top", actor(player(), "y") < 0);
		Emu.tap(-5);
		awaitInt("level 1", "levelNumber", 1);
		awaitInt("level 1 playing", "pendingAction", 0);
		// Level 1 opens near 14 * 22 << 16, which is 308 << 16 since the product binds first; the
		// 20 << 16 delta allows for frames that ran before the read.
		assertEquals(14 * 22 << 16, Emu.getInt("Renderer", "scrollY"), 20 << 16);
	}
}
