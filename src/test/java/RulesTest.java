/*
 * Holds RulesKit, whose static helpers turn "Class.member" strings into reflective field reads,
 * field writes and method calls through Emu, and RulesTest, which uses them to call the game's
 * resource loading, text, sprite grid, map buffer, script runner, collision, pickup, kill scoring
 * and level summary code directly. RulesTest takes the game to its menu once, switches painting
 * off and resets the game state; before each test it zeroes the flags of every actor in five
 * pools. Tests that replace shared statics (text tables, scripts, font pixels, maps, images) put
 * them back in finally blocks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reflection helpers of the Rules*Test classes, in "Class.member" form over Emu's. */
abstract class RulesKit {
	static ClassLoader L;

	@AfterClass
	public static void stop() throws Exception {
		// Runs once after each test class, so every class that starts with startToMenu gets its
		// own emulator run.
		Emu.stop();
	}

	static void startToMenu() throws Exception {
		// The store is wiped before the start, so saveBytes comes from an empty record store.
		Emu.wipeStore();
		Emu.start();
		Emu.await("the menu", () -> gi("GameState.screenState") == 2);
		// A frame of the menu's loop: it resets its page and prompt before the first.
		Emu.frames(1);
	}

	static Field fd(Class<?> k, String n) throws Exception {
		// Looks only at fields declared by k itself, not inherited ones, and opens private ones to
		// access.
		Field f = k.getDeclaredField(n);
		f.setAccessible(true);
		return f;
	}

	/** A static field by "Class.field". */
	static Field sf(String p) throws Exception {
		// The split is at the last dot, so a package-qualified class keeps its own dots in the
		// class part.
		int d = p.lastIndexOf('.');
		return Emu.field(p.substring(0, d), p.substring(d + 1));
	}

	static Object g(String p) throws Exception {
		// The target is null, so only static fields can be read this way.
		return sf(p).get(null);
	}

	static int gi(String p) throws Exception {
		// Accepts any boxed number, such as a byte, short or int, and widens it to int.
		return ((Number) g(p)).intValue();
	}

	static void s(String p, Object v) throws Exception {
		sf(p).set(null, v);
	}

	/** Calls "Class.method" statically. */
	static Object call(String p, Object... a) throws Exception {
		int d = p.lastIndexOf('.');
		// Splits at the last dot as sf does, so fully qualified classes work too, as in the
		// Image.createImage call below.
		return Emu.call(p.substring(0, d), p.substring(d + 1), a);
	}

	static Object inv(Object o, String n, Object... a) throws Exception {
		return Emu.invoke(o, n, a);
	}

	/** An instance field of a game object. */
	static Object ag(Object o, String n) throws Exception {
		// Looks up the field on the runtime class only, so a field declared in a superclass is not
		// found.
		return fd(o.getClass(), n).get(o);
	}

	static int af(Object o, String n) throws Exception {
		return ((Number) ag(o, n)).intValue();
	}

	static void as(Object o, String n, Object v) throws Exception {
		// Field.set unboxes and only widens, which is why hp is given (short) 10 below; an Integer
		// there would be rejected.
		fd(o.getClass(), n).set(o, v);
	}

	/** An actor of a pool, activated by the game's spawnActor at pixel x, y. */
	static Object spawn(String pool, int type, int x, int y) throws Exception {
		// Positions are 16.16 fixed point: pixel 100 becomes 100 << 16, which is 6553600.
		return call("GameState.spawnActor", g("GameState." + pool), type, x << 16, y << 16);
	}
}

/**
 * Rules the game rests on, called directly on the real classes while the menu loop is paused
 * (paintEnabled false: it only polls keys and sleeps).
 */
public class RulesTest extends RulesKit {

	@BeforeClass
	public static void start() throws Exception {
		startToMenu();
		// With paintEnabled false the menu loop only polls keys and sleeps. The 300 ms pause
		// separates that switch from resetGameState, so a frame the loop had already begun can
		// finish first.
		s("GameState.paintEnabled", false);
		Thread.sleep(300);
		call("GameState.resetGameState");
	}

	@Before
	public void clearPools() throws Exception {
		// Zeroing flags empties the pools, so each test's spawns fill slots from index 0, which
		// tests such as enemy(0) and pu[0] rely on.
		for (String p : new String[] {"enemies", "bullets", "pickups", "particles", "backgroundSprites"})
			for (Object a : (Object[]) g("GameState." + p))
				as(a, "flags", 0);
	}

	@Test
	public void entrySpanningTwoPartsReadsAsStoredAndUnknownIsNull() throws Exception {
		// midlet.classes names the directory holding the reshd index and the part files res0, res1
		// and so on.
		String dir = System.getProperty("midlet.classes");
		List<String> hd = Files.readAllLines(Paths.get(dir, "reshd"));
		int part = Integer.parseInt(hd.get(1));
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// Joining the parts places an entry at part * partSize + offset; with 1000-byte parts,
		// part 2 offset 900 starts at byte 2900.
		for (int p = 0; Files.exists(Paths.get(dir, "res" + p)); p++)
			all.write(Files.readAllBytes(Paths.get(dir, "res" + p)));
		String name = null;
		byte[] want = null;
		for (int i = 2; i < hd.size(); i += 4) {
			int size = Integer.parseInt(hd.get(i + 1)), off = Integer.parseInt(hd.get(i + 3));
			// An offset plus size beyond the part size means the entry runs past the end of its
			// part. The last such entry wins.
			if (off + size > part) {
				name = hd.get(i);
				int at = Integer.parseInt(hd.get(i + 2)) * part + off;
				want = Arrays.copyOfRange(all.toByteArray(), at, at + size);
			}
		}
		assertNotNull("an entry runs on into the next part", name);
		assertArrayEquals(name, want, (byte[]) call("GameState.loadBytes", name));
		short[] sh = (short[]) call("GameState.loadShorts", name);
		char[] ch = (char[]) call("GameState.loadChars", name);
		assertEquals(want.length / 2, sh.length);
		for (int i = 0; i < sh.length; i++) {
			// Pairs of bytes are read lowest first, so 0x34, 0x12 gives 0x1234. A trailing odd
			// byte is left out, as want.length / 2 expects.
			int v = want[2 * i] & 0xff | (want[2 * i + 1] & 0xff) << 8;
			assertEquals((short) v, sh[i]);
			assertEquals((char) v, ch[i]);
		}
		// An unknown name gives null from all three loaders.
		assertNull(call("GameState.loadBytes", "nosuch"));
		assertNull(call("GameState.loadShorts", "nosuch"));
		assertNull(call("GameState.loadChars", "nosuch"));
	}

	@Test
	public void stringsLinesAndTextWidths() throws Exception {
		Object data = g("GameState.textData"), chars = g("GameState.textChars");
		int count = gi("GameState.textCount");
		try {
			// Ids 1..3 over characters A, \n, B: "A\n", "\nB", "AB"; the offsets sit past 255.
			byte[] t = new byte[300];
			int[] body = {0, 1, 1, 2, 0, 2};
			t[0] = 3;
			// Offset k sits at bytes 2k and 2k+1, lowest first, with a high byte of 1: k = 1 gives
			// (258 & 255) + 256 = 258. String k runs from offset k to offset k + 1, so four
			// offsets bound three two-character strings.
			for (int k = 1, at = 0; k <= 4; k++, at += 2) {
				t[2 * k] = (byte) (258 + at);
				t[2 * k + 1] = 1;
			}
			// Body bytes are indices into textChars, not characters.
			for (int i = 0; i < body.length; i++)
				t[258 + i] = (byte) body[i];
			s("GameState.textData", t);
			s("GameState.textChars", new char[] {'A', '\n', 'B'});
			s("GameState.textCount", 3);
			assertEquals("AB", call("GameState.getString", 3));
			// Ids outside 1..textCount give the empty string, while getLines answers id 4 with
			// null.
			assertEquals("", call("GameState.getString", 0));
			assertEquals("", call("GameState.getString", 4));
			// getLines splits at '\n' and keeps empty pieces.
			assertEquals(new Vector<>(Arrays.asList("A", "")), call("GameState.getLines", 1));
			assertEquals(new Vector<>(Arrays.asList("", "B")), call("GameState.getLines", 2));
			assertNull(call("GameState.getLines", 4));
		} finally {
			s("GameState.textData", data);
			s("GameState.textChars", chars);
			s("GameState.textCount", count);
		}
		// "SCORE" measures five times getCharWidth(0), so each of its letters advances by that one
		// width.
		assertEquals(5 * (int) call("GameState.getCharWidth", 0), call("GameState.measureText", 0, "SCORE"));
		// Below the screen nothing is drawn, but every line advances y.
		assertEquals(218, call("GameState.drawWrappedText", null, 0, 200, 9, "AB\nCD"));
		assertEquals(209, call("GameState.drawWrappedText", null, 0, 200, 9, "ABC"));
	}

	@Test
	public void spriteGridFramesTruncateAndRunRowMajor() throws Exception {
		// "si" is 32 x 6: 3 columns of 10 (not 11) and 2 rows of 3.
		assertEquals(false, call("Renderer.loadSpriteGrid", "si", 40, 3, 2));
		try {
			assertEquals(10, call("Renderer.getFrameWidth", 40));
			assertEquals(3, call("Renderer.getFrameHeight", 40));
			assertEquals(6, call("Renderer.getFrameCount", 40));
			// Offsets run row by row through the 32-pixel-wide image: frame 3 starts on pixel row
			// 3, at 3 * 32 = 96, and frame 4 at 96 + 10.
			assertArrayEquals(new short[] {0, 10, 20, 96, 106, 116}, ((short[][]) g("Renderer.frameOffsets"))[40]);
		} finally {
			// Slot 40 is freed even when an assertion fails.
			call("Renderer.freeImage", 40);
		}
	}

	/** Map rows of 10 tiles; the first two columns spell the row number in base 4. */
	static int tile(int r, int c) {
		// Columns 0 and 1 hold the row's base-4 digits, low digit first (row 6 gives 2, 1). The
		// other columns hold (row + column) & 3.
		return c < 2 ? r >> 2 * c & 3 : r + c & 3;
	}

	/** Tile row `row` is in buffer slot `slot`, tile t showing palette colour t. */
	static void assertSlot(int slot, int row) throws Exception {
		// The buffer is 140 pixels wide (10 tiles of 14) and each slot is 14 pixel rows, so pixel
		// x, y of slot s is at (s * 14 + y) * 140 + x.
		short[] buf = (short[]) g("Renderer.tileBuffer"), pal = (short[]) g("Renderer.paletteTable");
		for (int y = 0; y < 14; y++)
			for (int x = 0; x < 140; x++)
				assertEquals("slot " + slot + " at " + x + "," + y, pal[tile(row, x / 14)], buf[(slot * 14 + y) * 140 + x]);
	}

	@Test
	public void mapBufferPrefillsEightRowsAndLoadsOneScrollingUp() throws Exception {
		// Bytes 0 and 1 are the width 10 and height 12, followed by 120 tile numbers row by row.
		byte[] map = new byte[2 + 12 * 10];
		map[0] = 10;
		map[1] = 12;
		for (int i = 0; i < 120; i++)
			map[2 + i] = (byte) tile(i / 10, i % 10);
		call("Renderer.loadMap", 5, 14, 14, map, 2, 10, 12, 8);
		try {
			call("Renderer.prefillMap");
			assertEquals(0, gi("Renderer.bufferTopRow"));
			// Prefilling puts rows 4..11, the bottom eight of twelve, in slots 0..7.
			for (int i = 0; i < 8; i++)
				assertSlot(i, 4 + i);
			int px = 102985;
			// Rows 4..11 are held: pixel rows inside tile row 4 load nothing.
			call("Renderer.setCamera", 0, (4 * 14 + 13) * px);
			call("Renderer.drawMap", null, true);
			assertEquals(0, gi("Renderer.bufferTopRow"));
			// Up into row 3: it goes to slot 8, where drawing starts; row 2 then replaces row 11.
			call("Renderer.setCamera", 0, 3 * 14 * px);
			call("Renderer.drawMap", null, true);
			// bufferTopRow is in pixel rows: 8 * 14 = 112. Stepping up from slot 0 wrapped round
			// to slot 8, so the ring has nine slots, and slot 0 still holds row 4.
			assertEquals(8 * 14, gi("Renderer.bufferTopRow"));
			assertSlot(8, 3);
			assertSlot(0, 4);
			call("Renderer.setCamera", 0, (2 * 14 + 1) * px);
			call("Renderer.drawMap", null, true);
			// The top moves up one slot to 7 (98), and row 3 stays in slot 8.
			assertEquals(7 * 14, gi("Renderer.bufferTopRow"));
			assertSlot(7, 2);
			assertSlot(8, 3);
			// Moving back down refills nothing.
			call("Renderer.setCamera", 0, 6 * 14 * px);
			call("Renderer.drawMap", null, true);
			assertEquals(7 * 14, gi("Renderer.bufferTopRow"));
			assertSlot(7, 2);
		} finally {
			// The map is released even when an assertion fails.
			call("Renderer.releaseMap");
		}
	}

	/** Runs scripts of a hand-made "act" table on a new ScriptRunner with the real enemy pool. */
	static Object runner(int script, int type, int loops, int delay, int specialSpawn, int specialBehavior, int[]... code) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The table is a count byte, a zero byte, one 16-bit offset per script (lowest byte
		// first), then the scripts' bytes. With four scripts the first starts at 2 + 2 * 4 = 10.
		// write keeps only the low 8 bits of each value.
		b.write(code.length);
		b.write(0);
		for (int i = 0, at = 2 + 2 * code.length; i < code.length; at += code[i++].length) {
			b.write(at);
			b.write(at >> 8);
		}
		for (int[] k : code)
			for (int v : k)
				b.write(v);
		s("ScriptRunner.actBuffer", b.toByteArray());
		s("ScriptRunner.scriptCount", code.length);
		// Each call builds a fresh runner, so no state carries over between traces.
		Object r = Emu.cls("ScriptRunner").newInstance();
		inv(r, "startScript", 0, 0, script, type, loops, delay, specialSpawn, specialBehavior);
		return r;
	}

	/** Per runScript call until it ends: t (waits) or f (ended) and the enemies in the pool. */
	static String trace(Object r) throws Exception {
		String t = "";
		Object[] pool = (Object[]) g("GameState.enemies");
		for (Object a : pool)
			as(a, "flags", 0);
		// At most 20 calls run, and the loop stops after the first f. "t1f2", for example, means
		// one waiting call leaving one enemy, then an ending call leaving two.
		for (int i = 0; i < 20 && !t.contains("f"); i++) {
			t += inv(r, "runScript").equals(true) ? "t" : "f";
			int n = 0;
			for (Object a : pool)
				n += af(a, "flags") != 0 ? 1 : 0;
			t += n;
		}
		return t;
	}

	static void restoreScripts() throws Exception {
		// Clearing the table and the active script leaves no hand-made script for later code to
		// run.
		s("ScriptRunner.actBuffer", null);
		s("ScriptRunner.scriptCount", 0);
		s("ScriptRunner.activeScript", null);
	}

	static Object enemy(int i) throws Exception {
		return ((Object[]) g("GameState.enemies"))[i];
	}

	@Test
	public void scriptLoopsAndWaits() throws Exception {
		try {
			int[] count2 = {9, 17, 10, 1, 2, 12}, noWait = {9, 17, 10, 0, 3, 12}, op20 = {9, 17, 20, 12}, wait = {17, 11, 3, 17, 12};
			// Script 1 finishes within its first call and leaves four enemies, while script 0
			// spreads three spawns over five calls.
			assertEquals("t1t1t2t2f3", trace(runner(0, 1, 0, 0, 0, 0, count2, noWait, op20, wait)));
			assertEquals("f4", trace(runner(1, 1, 0, 0, 0, 0, count2, noWait, op20, wait)));
			assertEquals("t1t1t1t2t2t2f3", trace(runner(2, 1, 3, 2, 0, 0, count2, noWait, op20, wait)));
			assertEquals("t1t1t1t1f2", trace(runner(3, 1, 0, 0, 0, 0, count2, noWait, op20, wait)));
		} finally {
			restoreScripts();
		}
	}

	@Test
	public void scriptSpawnsCarryPositionBehaviourAndParameters() throws Exception {
		try {
			int n0 = gi("GameState.totalEnemies");
			int[] wave = {1, 10, 2, 0xfd, 3, 5, 4, 0xfc, 13, 2, 19, 3, 14, 0xff, 0xff, 0xfe, 15, 0, 0, 4, 16, 3, 17, 17, 17, 12};
			Object r = runner(0, 2, 0, 0, 2, 3, wave, new int[] {17, 12});
			// effectBits is ORed into the spawned enemy's effects, giving the 3 | 8 checked below.
			as(r, "effectBits", 8);
			assertEquals("f3", trace(r));
			// totalEnemies grows by one for each spawn, three here.
			assertEquals(n0 + 3, gi("GameState.totalEnemies"));
			Object a = enemy(0);
			assertEquals(10, af(a, "type"));
			// Pixel positions come out in 16.16: x 15, and y -7, which keeps its sign through the
			// shift.
			assertEquals(15 << 16, af(a, "x"));
			assertEquals(-7 << 16, af(a, "y"));
			assertEquals(3, af(a, "animFrame"));
			assertEquals(-2, af(a, "dx"));
			assertEquals(4, af(a, "dropItem"));
			assertEquals(3 | 8, af(a, "effects"));
			assertEquals(0x801, af(a, "flags"));
			// The first spawn takes the behavior, the specialSpawn-th (2nd) the special one, then 0 again.
			assertEquals(2, af(a, "behavior"));
			assertEquals(3, af(enemy(1), "behavior"));
			assertEquals(0, af(enemy(2), "behavior"));
			// Defaults: flags 4, freed off screen; actor type 0 spawns nothing.
			assertEquals("f1", trace(runner(1, 1, 0, 0, 0, 0, wave, new int[] {17, 12})));
			assertEquals(9, af(enemy(0), "type"));
			assertEquals(4, af(enemy(0), "effects"));
			assertEquals(0x41, af(enemy(0), "flags"));
			assertEquals("f0", trace(runner(1, 0, 0, 0, 0, 0, wave, new int[] {17, 12})));
			// startScript leaves running true for script 1 of a two-script table and false for
			// index 3, past its end.
			assertEquals(true, ag(runner(1, 1, 0, 0, 0, 0, wave, wave), "running"));
			assertEquals(false, ag(runner(3, 1, 0, 0, 0, 0, wave, wave), "running"));
		} finally {
			restoreScripts();
		}
	}

	@Test
	public void bulletsHitByCircleOnceForTwoOrSideShotOneAndSkipFlag4000() throws Exception {
		// Three enemies share the point 100,100 and one sits at 150,100. e[1] has the 0x4000 bit
		// set as well as 1.
		Object[] e = {spawn("enemies", 11, 100, 100), spawn("enemies", 11, 100, 100), spawn("enemies", 11, 100, 100),
				spawn("enemies", 11, 150, 100)};
		for (Object a : e) {
			as(a, "hp", (short) 10);
			as(a, "radius", 4);
		}
		as(e[1], "flags", 0x4001);
		Object[] b = {spawn("bullets", 2, 100, 100), spawn("bullets", 2, 150, 100), spawn("bullets", 2, 30, 30)};
		for (Object a : b)
			as(a, "radius", 2);
		as(b[1], "flags", 0x20001);
		int hits = gi("GameState.collisionCount");
		call("GameState.checkBulletHits");
		// The bullet at 100,100 takes 2 hp from e[0] and e[2] and skips e[1], while the 0x20000
		// bullet takes 1 hp from e[3]. Three enemies are damaged, yet collisionCount grows by only
		// 2.
		assertEquals(8, af(e[0], "hp"));
		assertEquals(10, af(e[1], "hp"));
		assertEquals(8, af(e[2], "hp"));
		assertEquals(9, af(e[3], "hp"));
		assertEquals(hits + 2, gi("GameState.collisionCount"));
		assertEquals(0, af(b[0], "flags") | af(b[1], "flags"));
		// The bullet at 30,30 hits nothing and keeps flags 1.
		assertEquals(1, af(b[2], "flags"));
		// Squared distance against the squared sum of radii: 3,4 is 25, reach 6 overlaps, 5 not.
		as(e[3], "x", 3 << 16);
		as(e[3], "y", 4 << 16);
		// Radius 4 plus reach 2 is 6, and 25 < 36 overlaps. Reach 1 gives 5, and 25 is not below
		// 25, so circles that only touch do not overlap.
		assertEquals(true, call("GameState.overlaps", 0, 0, 2, e[3]));
		assertEquals(false, call("GameState.overlaps", 0, 0, 1, e[3]));
		as(e[3], "x", 5 << 16);
		as(e[3], "y", -5 << 16);
		// 5, -5 squares to 50, which is above 36.
		assertEquals(false, call("GameState.overlaps", 0, 0, 2, e[3]));
	}

	static void pick(int kind) throws Exception {
		// The pickup is spawned as type 5, its kind is set through setAnimation, and it is taken
		// at its own point.
		Object k = spawn("pickups", 5, 60, 60);
		inv(k, "setAnimation", kind);
		call("GameState.checkPickups", 60, 60);
		assertEquals("taken", 0, af(k, "flags"));
	}

	@Test
	public void pickupsApplyWithTheirCapsAndShieldStopsContactDamage() throws Exception {
		// A bare Actor with radius 5 stands in as the player the checks read.
		Object p = Emu.cls("Actor").newInstance();
		as(p, "radius", 5);
		s("GameState.player", p);
		s("GameState.livesLeft", 8);
		pick(0);
		pick(0);
		// Kind 0 adds a life up to 9: 8 becomes 9 and stays there.
		assertEquals(9, gi("GameState.livesLeft"));
		s("GameState.health", 50);
		pick(8);
		// Kind 8 adds 40 health, capped at 100: 50, then 90, then 100.
		assertEquals(90, gi("GameState.health"));
		pick(8);
		assertEquals(100, gi("GameState.health"));
		s("GameState.powerFlags", 6);
		pick(10);
		assertEquals(5, gi("GameState.powerFlags"));
		pick(11);
		assertEquals(6, gi("GameState.powerFlags"));
		s("GameState.powerFlags", 0);
		s("GameState.effectTimer", 5);
		pick(12);
		// Kind 12 sets powerFlags 8 and resets effectTimer to 90, replacing the old 5.
		assertEquals(8, gi("GameState.powerFlags"));
		assertEquals(90, gi("GameState.effectTimer"));
		Object e = spawn("enemies", 11, 62, 60);
		as(e, "radius", 4);
		as(e, "hp", (short) 100);
		// With powerFlags 8, contact leaves health at 100 and costs the enemy 8 hp. Once it is
		// cleared, health drops by byte 4 of type 11's five-byte row.
		call("GameState.checkEnemyCollisions", 60, 60);
		assertEquals(100, gi("GameState.health"));
		assertEquals(92, af(e, "hp"));
		s("GameState.powerFlags", 0);
		call("GameState.checkEnemyCollisions", 60, 60);
		assertEquals(100 - ((byte[]) g("Actor.typeTable"))[11 * 5 + 4], gi("GameState.health"));
		s("GameState.player", null);
	}

	@Test
	public void killScoresTheTypeValueAndDropsItsItem() throws Exception {
		Object e = spawn("enemies", 10, 40, 50), f = spawn("enemies", 10, 80, 50);
		as(e, "hp", (short) 2);
		as(e, "dropItem", 3);
		as(f, "hp", (short) 1);
		s("GameState.score", 1000);
		// A kill scores byte 2 of type 10's five-byte row in Actor.typeTable, times 25.
		int kills = gi("GameState.killCount"), value = ((byte[]) g("Actor.typeTable"))[10 * 5 + 2] * 25;
		// damageEnemy(index, amount) returns true only for the hit that kills: with hp 2, the
		// first point leaves the enemy alive.
		assertEquals(false, call("GameState.damageEnemy", 0, 1));
		assertEquals(1000, gi("GameState.score"));
		assertEquals(true, call("GameState.damageEnemy", 0, 1));
		assertEquals(1000 + value, gi("GameState.score"));
		assertEquals(kills + 1, gi("GameState.killCount"));
		assertEquals(0, af(e, "flags"));
		Object[] pu = (Object[]) g("GameState.pickups");
		// dropItem 3 appears as a type-5 pickup with animFrame 2 at the enemy's x.
		assertEquals(5, af(pu[0], "type"));
		assertEquals(2, af(pu[0], "animFrame"));
		assertEquals(40 << 16, af(pu[0], "x"));
		assertEquals(true, call("GameState.damageEnemy", 1, 1));
		assertEquals(1000 + 2 * value, gi("GameState.score"));
		// f had no dropItem, so pickup slot 1 stays unused.
		assertEquals("no drop", 0, af(pu[1], "flags"));
	}

	/**
	 * The last text segment on the lowest text row of the image, read back through a font whose
	 * pixels code their frame and column (red 8..10 marks a glyph).
	 */
	static String lastText(Object img) throws Exception {
		int[] rgb = new int[128 * 128];
		inv(img, "getRGB", rgb, 0, 128, 0, 0, 128, 128);
		short[] map = ((short[][]) g("GameState.glyphMaps"))[0];
		int first = ((byte[]) g("GameState.glyphFirstChar"))[0], y = 128, last = -99;
		String t = "";
		// Scans upward from the bottom row and stops at the first row that holds a glyph start.
		while (t.isEmpty() && --y > 0)
			for (int x = 0; x < 128; x++) {
				// Each channel is divided by 17 to get back its 4-bit value; red less 8 gives the
				// high digit, so v = frame * 8 + column within the glyph.
				int p = rgb[y * 128 + x], v = ((p >> 16 & 255) / 17 - 8) << 8 | (p >> 8 & 255) / 17 << 4 | (p & 255) / 17;
				if (v >= 0 && v % 8 == 0) {
					// A glyph start 6 pixels after the previous one continues the segment. Any
					// other gap starts a new one, so the row's last segment is returned.
					t = x - last == 6 ? t : "";
					last = x;
					// A frame found at index k of glyphMaps[0] gives the character first + k.
					for (int k = 0; k < map.length; k++)
						if (map[k] == v / 8)
							t += (char) (k + first);
				}
			}
		return t;
	}

	@Test
	public void summaryRankFollowsKillPercentAndBestCombo() throws Exception {
		short[][] px = (short[][]) g("Renderer.spritePixels");
		short[] font = px[4];
		int w = (int) call("Renderer.getImageWidth", 4), fw = (int) call("Renderer.getFrameWidth", 4),
				fh = (int) call("Renderer.getFrameHeight", 4);
		px[4] = new short[font.length];
		for (int i = 0; i < font.length; i++)
			px[4][i] = (short) (0xf800 | ((i / w / fh * (w / fw) + i % w / fw) * 8 + i % w % fw));
		Object img = call("javax.microedition.lcdui.Image.createImage", 128, 128), gr = inv(img, "getGraphics");
		s("GameState.worldNumber", 0);
		s("GameState.levelNumber", 0);
		// Odd frames with bit 1 set leave out the blinking title and prompt.
		s("GameState.frameTick", 3);
		// Each case is kills, total enemies, best combo and the rank, which selects text id 83 +
		// rank. Kills of 25, 50 and 75 per cent give 1, 2 and 3, and 89.9 per cent stays at 3 even
		// with combo 5. 90 per cent gives 4 with combo 4 and 5 with combo 5; no enemies or 24 per
		// cent give 0 even with combo 5.
		int[][] cases = {{0, 0, 5, 0}, {24, 100, 5, 0}, {1, 4, 0, 1}, {1, 2, 0, 2}, {3, 4, 0, 3}, {899, 1000, 5, 3},
				{9, 10, 4, 4}, {9, 10, 5, 5}};
		try {
			for (int[] k : cases) {
				s("GameState.killCount", k[0]);
				s("GameState.totalEnemies", k[1]);
				s("GameState.maxCombo", k[2]);
				call("GameState.paintLevelSummary", gr);
				assertEquals(Arrays.toString(k), call("GameState.getString", 83 + k[3]), lastText(img));
			}
		} finally {
			// The font pixels go back in place even when an assertion fails.
			px[4] = font;
		}
	}
}
