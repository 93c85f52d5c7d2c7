/*
 * Checks that option toggles and a high-score entry land in saveBytes, are written to record 1 of
 * the store, and survive MenuKit.restart, which stops and starts the MIDlet. readRecord reads back
 * what the game stored, compared with the bytes in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the menus write to the record store, and that it is read back after a restart. */
public class MenuSaveTest extends MenuKit {

	static byte[] record() throws Exception {
		return (byte[]) Emu.call("GameState", "readRecord", 1);
	}

	@Test
	public void optionTogglesAreSavedOnLeavingThePage() throws Exception {
		MenuTest.page(2);
		// Bytes 2 and 4 hold sound and vibration as 0 or 1; select on rows 2 and 4 flips each, and
		// the Platform flag is true when the new byte is 1.
		byte sound = MenuTest.save()[2], vibration = MenuTest.save()[4];
		assertEquals(2, i("selectedRow"));
		Emu.tap(MenuTest.SELECT);
		Emu.tap(MenuTest.DOWN);
		assertEquals(4, i("selectedRow"));
		Emu.tap(MenuTest.SELECT);
		assertEquals(1 - sound, MenuTest.save()[2]);
		assertEquals(1 - vibration, MenuTest.save()[4]);
		assertEquals(sound == 0, Emu.get("Platform", "soundEnabled"));
		assertEquals(vibration == 0, Emu.get("Platform", "vibrationEnabled"));
		// Leaving the page with right is what the test relies on to write the record, so the
		// record is read only after it.
		Emu.tap(MenuTest.RIGHT);
		assertEquals(1 - sound, record()[2]);
		assertEquals(1 - vibration, record()[4]);

		MenuTest.restart();
		assertEquals(1 - sound, MenuTest.save()[2]);
		assertEquals(1 - vibration, MenuTest.save()[4]);
		assertEquals(sound == 0, Emu.get("Platform", "soundEnabled"));
		assertEquals(vibration == 0, Emu.get("Platform", "vibrationEnabled"));
	}

	@Test
	public void gameOverNameEntryWritesTheTable() throws Exception {
		MenuTest.newGame();
		// the last life ends: updatePlayerState counts down the dying state
		Emu.set("GameState", "score", 30000);
		Emu.set("GameState", "livesLeft", 1);
		Emu.set("GameState", "stateTimer", 1);
		Emu.set("GameState", "playerState", 0);
		Emu.await("name entry", () -> i("screenState") == 5 && i("loopState") == 6);
		Emu.frames(1);
		assertEquals(0, i("selectedSlot"));
		letter(MenuTest.UP);
		letter(MenuTest.UP);
		Emu.tap(MenuTest.RIGHT);
		letter(MenuTest.DOWN);
		Emu.tap(MenuTest.RIGHT);
		letter(MenuTest.UP);
		Emu.tap(MenuTest.SELECT);
		assertTrue((Boolean) MenuTest.g("selectionDone"));
		String table = table(MenuTest.save());
		assertEquals("C!B30000|ACE20000|SKY15000|JET12000|ZAP10000|FLY7500|AIR5000|WIN4000|", table);
		Emu.tap(MenuTest.SELECT);
		MenuTest.menu();
		assertEquals(table, table(record()));

		MenuTest.restart();
		assertEquals(table, table(MenuTest.save()));
	}

	/** One step of the letter under the cursor: held until the game takes it. */
	static void letter(int key) throws Exception {
		int c = i("charIndex");
		Emu.press(key);
		Emu.await("a letter", () -> i("charIndex") != c);
		Emu.release(key);
		Emu.frames(1);
	}

	static String table(byte[] b) {
		StringBuilder s = new StringBuilder();
		// Eight slots of 7 bytes from offset 11 to 66: three name bytes, then a 24-bit
		// little-endian score, so bytes 0x30 0x75 0x00 read as 30000.
		for (int p = 11; p < 67; p += 7)
			s.append(new String(b, p, 3)).append((b[p + 3] & 0xff) | (b[p + 4] & 0xff) << 8 | (b[p + 5] & 0xff) << 16).append('|');
		return s.toString();
	}
}
