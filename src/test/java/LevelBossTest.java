import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelBossTest {

	@BeforeClass
	public static void start() throws Exception {
		startAt(0);
	}

	/** Starts the game at level 2 of world through page 1, with one resume stored after it. */
	static void startAt(int world) throws Exception {
		RulesKit.startToMenu();
		Emu.set("GameState", "fps", 50);
		// Two stored resumes at the world's level 2: page 1 spends one and resumes there.
		byte[] save = (byte[]) Emu.get("GameState", "saveBytes");
		save[8] = 2;
		save[9] = (byte) world;
		save[10] = 2;
		Emu.tap(-4);
		LevelTest.awaitInt("page 1", "carouselIndex", 1);
		Emu.tap(-5);
		LevelTest.awaitInt("level 2", "screenState", 3);
	}

	@AfterClass
	public static void stop() throws Exception {
		Emu.stop();
	}

	static Object boss() throws Exception {
		return Emu.get("GameState", "boss");
	}

	/** Scrolls to the map's end and waits for the boss. */
	static void reachBoss() throws Exception {
		assertEquals(2, Emu.getInt("GameState", "levelNumber"));
		Emu.set("Renderer", "scrollY", 2 << 16);
		Emu.await("the boss", new Emu.Check() {
			public boolean holds() throws Exception {
				return boss() != null;
			}
		});
	}

	/**
	 * Destroys each part through the game's damage rule, the last one destroying the boss, then
	 * acknowledges the level's summary with select.
	 */
	static void destroyBoss() throws Exception {
		Object[] parts = (Object[]) Emu.get("GameState", "bossParts");
		Object[] enemies = (Object[]) Emu.get("GameState", "enemies");
		Emu.set("GameState", "paintEnabled", Boolean.FALSE);
		for (int i = 0; i < enemies.length; i++)
			for (int j = 0; j < parts.length; j++)
				if (enemies[i] == parts[j])
					Emu.call("GameState", "damageEnemy", i, 1000);
		Emu.set("GameState", "paintEnabled", Boolean.TRUE);
		assertEquals(0, Emu.getInt("GameState", "bossPartsLeft"));
		assertEquals(99, LevelTest.actor(boss(), "state"));
		LevelTest.awaitInt("the fly-out", "playerState", 12);
		LevelTest.awaitInt("the summary", "pendingAction", 3);
		Emu.tap(-5);
	}

	@Test
	public void bossAtTheMapEndChargesAndItsPartsEndTheLevel() throws Exception {
		reachBoss();
		assertEquals(3, Emu.getInt("GameState", "bossPartsLeft"));
		assertEquals(8, Emu.getInt("GameState", "minionCount"));
		Emu.await("a charged beam", new Emu.Check() {
			public boolean holds() throws Exception {
				return Emu.getInt("GameState", "bossCharge") > 100;
			}
		});
		// Under the beam the player loses health.
		Emu.set("GameState", "paintEnabled", Boolean.FALSE);
		Object p = LevelTest.player();
		p.getClass().getField("x").set(p, LevelTest.actor(boss(), "x"));
		Emu.set("GameState", "powerFlags", 0);
		Emu.set("GameState", "paintEnabled", Boolean.TRUE);
		Emu.await("the beam hurts", new Emu.Check() {
			public boolean holds() throws Exception {
				return Emu.getInt("GameState", "health") < 100;
			}
		});
		// Quitting while it charges and spending a resume replays the level, with no beam left over.
		Emu.await("a new charge", new Emu.Check() {
			public boolean holds() throws Exception {
				int charge = Emu.getInt("GameState", "bossCharge");
				return charge > 0 && charge < 60;
			}
		});
		Emu.tap(MenuTest.MENU);
		assertTrue(Emu.getInt("GameState", "bossCharge") != 0);
		Emu.tap(MenuTest.UP);
		Emu.tap(MenuTest.SELECT);
		MenuTest.menu();
		Emu.tap(MenuTest.SELECT);
		MenuTest.inLevel();
		assertEquals(0, Emu.getInt("GameState", "bossCharge"));
		reachBoss();
		destroyBoss();
		LevelTest.awaitInt("world 2's story", "screenState", 4);
		assertEquals(2, Emu.getInt("GameState", "worldNumber"));
		assertTrue(Emu.getInt("GameState", "score") >= 3000);
	}
}
