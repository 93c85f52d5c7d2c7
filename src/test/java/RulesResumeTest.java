import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resume counter (saveBytes[8]) through the game's own menu, level and name entry. */
public class RulesResumeTest extends RulesKit {

	@BeforeClass
	public static void start() throws Exception {
		startToMenu();
		s("GameState.fps", 50);
	}

	static void await(String p, int v) throws Exception {
		Emu.await(p + " " + v, () -> gi(p) == v);
	}

	/**
	 * Opens the level's pause menu, which stops the level's steps (paintEnabled false would leave
	 * the loop spinning on a field it may never read again).
	 */
	static void pause() throws Exception {
		await("GameState.screenState", 3);
		Emu.tap(-7);
		assertEquals(true, g("GameState.inputActive"));
	}

	/** Resumes, and the next level frame spends the last life: game over, no table place. */
	static void gameOver() throws Exception {
		s("GameState.score", 0);
		s("GameState.livesLeft", 1);
		s("GameState.stateTimer", 1);
		s("GameState.playerState", 0);
		Emu.tap(-5);
		await("GameState.screenState", 5);
	}

	@Test
	public void resumesArePickedUpToThreeSpentOneAtATimeAndClearedByANewGame() throws Exception {
		byte[] b = (byte[]) g("GameState.saveBytes");
		b[8] = 2;
		b[9] = 0;
		b[10] = 1;
		s("GameState.carouselIndex", 1);
		Emu.tap(-5);
		assertEquals("resumed from the menu", 1, b[8]);
		await("GameState.levelNumber", 1);
		pause();
		Object p = g("GameState.player");
		int px = af(p, "x") >> 16, py = af(p, "y") >> 16;
		for (int n : new int[] {2, 3, 3}) {
			inv(spawn("pickups", 5, px, py), "setAnimation", 2);
			call("GameState.checkPickups", px, py);
			assertEquals("after a resume pickup", n, b[8]);
		}
		gameOver();
		Emu.tap(-5);
		Emu.await("the resumed level", () -> gi("GameState.screenState") != 5);
		assertEquals("resumed from the name entry", 2, b[8]);
		pause();
		gameOver();
		Emu.tap(-4);
		Emu.tap(-5);
		await("GameState.screenState", 2);
		Emu.frames(2);
		assertEquals("declined", 2, b[8]);
		s("GameState.carouselIndex", 0);
		Emu.tap(-5);
		assertEquals("the new-game prompt is open", 7, gi("GameState.subState"));
		assertEquals(2, b[8]);
		Emu.tap(-1);
		Emu.tap(-5);
		assertEquals("a new game clears the resumes", 0, b[8]);
		await("GameState.screenState", 4);
		assertEquals(0, gi("GameState.worldNumber") | gi("GameState.levelNumber"));
	}
}
