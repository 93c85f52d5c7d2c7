/*
 * Drives the game out through its exit page, waits until no thread runs runGameLoop, and then
 * calls the key-state and score-table code directly through the RulesKit reflection helpers. The
 * key test sends canvas key events and polls keyStates to check press, hold, release and the
 * clearing of the opposite direction. The table test seeds saveBytes with eight named slots, lets
 * runNameEntry place a score, and reads the slots back. Both tests work on the static game state
 * left by that one exit.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key states and the score table, called directly once the game has left through its exit page,
 * so no game loop polls the keys any more; the classes and their statics stay reachable.
 */
public class RulesAfterExitTest extends RulesKit {

	@BeforeClass
	public static void exitTheGame() throws Exception {
		// The three fields choose the menu entry that the press of -5 confirms. The wait then
		// scans every live thread's stack for runGameLoop, so the tests only begin once no loop
		// remains to poll the keys they send.
		startToMenu();
		s("GameState.subState", 42);
		s("GameState.subSelection", 0);
		s("GameState.carouselIndex", 6);
		Emu.press(-5);
		Emu.await("the game loop to end", () -> !Thread.getAllStackTraces().values().stream()
				.anyMatch(st -> Arrays.toString(st).contains("runGameLoop")));
	}

	/**
	 * Calls keyPressed or keyReleased on the game's canvas object with the key code, the way the
	 * platform would deliver the event.
	 */
	static void key(String event, int code) throws Exception {
		inv(g("IonHawk.canvas"), event, code);
	}

	/**
	 * Each call is one pollInput, which turns the events sent since the last poll into key states.
	 * Calling it twice therefore moves a key from just pressed to held.
	 */
	static int poll(int index) throws Exception {
		call("Platform.pollInput");
		return ((int[]) g("Platform.keyStates"))[index];
	}

	@Test
	public void keyStatesPressHoldReleaseAndOpposites() throws Exception {
		call("Platform.resetKeys");
		key("keyPressed", -1);
		// The state is 6 on the poll right after the press and 4 on the next one. wasPressed holds
		// only at 6, so the extra 2 lasts a single poll.
		assertEquals("just pressed", 6, poll(15));
		assertEquals(true, call("Platform.wasPressed", g("Platform.KEY_UP")));
		assertEquals("held", 4, poll(15));
		assertEquals(false, call("Platform.wasPressed", g("Platform.KEY_UP")));
		assertEquals(true, call("Platform.isHeld", g("Platform.KEY_UP")));
		// A second press while the key is still held leaves 4, so the just-pressed value needs a
		// release in between.
		key("keyPressed", -1);
		assertEquals("not pressed again", 4, poll(15));
		// Pressing -2 sets index 16 and clears 15 in the same poll; keys -3 and -4, at 17 and 18,
		// clear each other the same way.
		key("keyPressed", -2);
		assertEquals("down releases up", 0, poll(15));
		assertEquals(4, poll(16));
		key("keyPressed", -3);
		key("keyPressed", -4);
		assertEquals("right releases left", 0, poll(17));
		key("keyPressed", -3);
		assertEquals("left releases right", 0, poll(18));
		key("keyReleased", -2);
		assertEquals(0, poll(16));
		// A press and release of 53 before a single poll leaves 0 at index 5, so that press is
		// never seen.
		key("keyPressed", 53);
		key("keyReleased", 53);
		assertEquals("a release in the same poll wins", 0, poll(5));
		assertEquals(false, call("Platform.wasPressed", new Object[] {null}));
	}

	/**
	 * Scores of the eight seeded slots, best first, with a tie at 500 and the lowest at 10.
	 */
	static final int[] TABLE = {900, 500, 500, 300, 200, 100, 50, 10};

	/**
	 * Lets runNameEntry enter the score into the table above, then stops it at its first repaint
	 * (no canvas; the exit paused it), and returns the table's scores.
	 */
	static int[] enter(int score) throws Exception {
		// Each slot takes 7 bytes from offset 11: three letters ('AAA' for slot 0 up to 'HHH' for
		// slot 7), then the score in four bytes, lowest first. Slot 1, for example, is 'BBB'
		// followed by 0xf4, 0x01, 0, 0.
		byte[] b = (byte[]) g("GameState.saveBytes");
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 7; j++)
				b[11 + 7 * i + j] = (byte) (j < 3 ? 'A' + i : TABLE[i] >> 8 * (j - 3));
		s("GameState.score", score);
		Object canvas = g("IonHawk.canvas");
		s("IonHawk.canvas", null);
		s("GameState.paintEnabled", true);
		try {
			call("GameState.runNameEntry");
		} catch (NullPointerException e) {
		} finally {
			// The canvas goes back in place whatever ends the call.
			s("IonHawk.canvas", canvas);
		}
		int[] r = new int[8];
		for (int i = 0; i < 8; i++)
			r[i] = (int) call("GameState.getSlotScore", i);
		return r;
	}

	@Test(timeout = 20000)
	public void scoreTableInsertsBelowTiesShiftsDownAndDropsTheLast() throws Exception {
		// 500 ties slots 1 and 2 and goes in below them, at slot 3. The old entries from slot 3
		// down shift one place and 10 drops off, so 'DDD' moves to slot 4 and 'GGG' becomes last.
		assertArrayEquals(new int[] {900, 500, 500, 500, 300, 200, 100, 50}, enter(500));
		assertEquals(3, gi("GameState.selectedSlot"));
		assertEquals("DDD", call("GameState.getSlotName", 4));
		assertEquals("GGG", call("GameState.getSlotName", 7));
		// Each call reseeds the table, so every case starts from TABLE. A score equal to the
		// lowest, 10, gets no place and selectedSlot is -1.
		assertArrayEquals(TABLE, enter(10));
		assertEquals(-1, gi("GameState.selectedSlot"));
		// 11 beats only the last entry and replaces slot 7 with nothing shifted. The slot still
		// reads 'HHH' at this point.
		assertArrayEquals(new int[] {900, 500, 500, 300, 200, 100, 50, 11}, enter(11));
		assertEquals("HHH", call("GameState.getSlotName", 7));
		assertEquals(0xc0ffee, enter(0xc0ffee)[0]);
		byte[] b = (byte[]) g("GameState.saveBytes");
		// Slot 0's score sits in bytes 14..17, lowest byte first.
		assertArrayEquals("little-endian", new byte[] {(byte) 0xee, (byte) 0xff, (byte) 0xc0, 0}, Arrays.copyOfRange(b, 14, 18));
		assertEquals(900, call("GameState.getSlotScore", 1));
	}
}
