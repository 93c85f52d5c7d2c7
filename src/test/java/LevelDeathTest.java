/*
 * Checks dying in level 0 of the game that LevelTest.start opens: an enemy bullet spawned on a
 * player with ten health costs a life, the player comes back with full health and its powers
 * dropped, and a death on the last life leads to score entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelDeathTest {

	@BeforeClass
	public static void start() throws Exception {
		LevelTest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Emu.stop();
	}

	/** An enemy shot on the player with the health it costs left: the player dies. */
	static void shootPlayer() throws Exception {
		Emu.set("GameState", "health", 10);
		Object p = LevelTest.player();
		LevelTest.spawn("enemyBullets", 4, LevelTest.actor(p, "x"), LevelTest.actor(p, "y"));
	}

	@Test
	public void healthAtZeroCostsALifeThenTheGameEnds() throws Exception {
		// Power flag 2 is set before the death so the test can see powerFlags fall to 0 and the
		// triple shot come back as a pickup.
		Emu.set("GameState", "powerFlags", 2);
		shootPlayer();
		LevelTest.awaitInt("dying", "playerState", 0);
		assertTrue("explosions", Emu.getInt("GameState", "activeCount") > 0);
		LevelTest.awaitInt("the respawn", "playerState", 5);
		assertEquals(2, Emu.getInt("GameState", "livesLeft"));
		assertEquals(100, Emu.getInt("GameState", "health"));
		assertEquals("the powers are dropped", 0, Emu.getInt("GameState", "powerFlags"));
		Object[] pickups = (Object[]) Emu.get("GameState", "pickups");
		boolean tripleDropped = false;
		// Only pickups with nonzero flags count, and the OR keeps tripleDropped true once any one
		// matches animFrame 11.
		for (int i = 0; i < pickups.length; i++)
			tripleDropped |= LevelTest.actor(pickups[i], "flags") != 0 && LevelTest.actor(pickups[i], "animFrame") == 11;
		assertTrue("the triple shot is dropped again", tripleDropped);
		LevelTest.awaitInt("playing again", "playerState", 7);

		// With one life left, the next death leaves livesLeft at 0 and goes to screenState 5,
		// score entry, instead of a respawn.
		Emu.set("GameState", "livesLeft", 1);
		shootPlayer();
		LevelTest.awaitInt("score entry", "screenState", 5);
		assertEquals(0, Emu.getInt("GameState", "livesLeft"));
	}
}
