/*
 * Plays world 2's boss from LevelBossTest.startAt(2) to the ending: worldNumber becomes 3, the
 * ending text matches getLines(51), select opens name entry with saveBytes[8], the stored resume
 * count, cleared, and select goes back to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelEndingTest {

	@BeforeClass
	public static void start() throws Exception {
		LevelBossTest.startAt(2);
	}

	@AfterClass
	public static void stop() throws Exception {
		Emu.stop();
	}

	@Test
	public void worldTwosBossLeadsToTheEndingThenNameEntryWithoutAResume() throws Exception {
		LevelBossTest.reachBoss();
		LevelBossTest.destroyBoss();
		LevelTest.awaitInt("the ending", "screenState", 4);
		assertEquals(3, Emu.getInt("GameState", "worldNumber"));
		// One frame passes so lines holds the ending's text when it is compared.
		Emu.frames(1);
		assertEquals(Emu.call("GameState", "getLines", 51), Emu.get("GameState", "lines"));
		Emu.tap(-5);
		LevelTest.awaitInt("name entry", "screenState", 5);
		Emu.frames(1);
		assertEquals("the stored resume is cleared", 0, ((byte[]) Emu.get("GameState", "saveBytes"))[8]);
		// Select sets the name's three letters, then answers the resume prompt.
		while (Emu.getInt("GameState", "screenState") == 5)
			Emu.tap(-5);
		LevelTest.awaitInt("the menu", "screenState", 2);
	}
}
