/*
 * MenuKit holds the key codes and helpers that the menu and save tests share, and their lifecycle:
 * the stores are wiped once per class, each test first reaches the idle menu, restarting the
 * MIDlet if a test left it elsewhere, and the MIDlet is stopped after the class. MenuTest drives
 * the main menu's seven pages: startup through loading, the carousel's wrap-around, help, the
 * high-score table, credits and the exit prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The Menu tests' helpers and lifecycle: each test starts at the idle menu. */
abstract class MenuKit {

	/**
	 * Codes as Emu.tap lists them; MENU, -7, is a soft key and opens the pause rows in a level.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, MENU = -7;

	static int i(String name) throws Exception {
		return Emu.getInt("GameState", name);
	}

	static Object g(String name) throws Exception {
		return Emu.get("GameState", name);
	}

	static byte[] save() throws Exception {
		return (byte[]) g("saveBytes");
	}

	/** Waits for the menu loop; starts the MIDlet if it ended, restarts it if a test left it elsewhere. */
	static MIDlet running() throws Exception {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// Idle means screenState 2, loopState 2 and subState 0; a running IonHawk in any other
		// state is stopped and started fresh, so no test inherits an open prompt or level.
		if (m != null && m.getClass().getName().equals("IonHawk") && (i("screenState") != 2 || i("loopState") != 2 || i("subState") != 0)) {
			Emu.stop();
			m = null;
		}
		// No current MIDlet, or one of another class once the game has ended, means a new game is
		// started.
		if (m == null || !m.getClass().getName().equals("IonHawk"))
			m = Emu.start();
		menu();
		return m;
	}

	static void restart() throws Exception {
		Emu.stop();
		running();
	}

	static void menu() throws Exception {
		Emu.await("the menu", () -> i("screenState") == 2 && i("loopState") == 2);
		Emu.frames(2);
	}

	/** Slides the carousel by the shorter way to a page. */
	static void page(int p) throws Exception {
		while (i("carouselIndex") != p) {
			int from = i("carouselIndex");
			// Offsets are taken mod 7, the page count: 1 to 3 slides right, 4 to 6 left, so from
			// page 0 to page 6 it is 6 and one slide left; the await waits for that slide to
			// finish.
			Emu.tap((p - from + 7) % 7 <= 3 ? RIGHT : LEFT);
			Emu.await("a slide from " + from, () -> i("slideDirection") == 0 && i("carouselIndex") != from);
		}
	}

	/** A level is running: its map scrolls down. */
	static void inLevel() throws Exception {
		// inputActive false means no pause rows are open; the map's scrollY must then fall over
		// three frames.
		Emu.await("a level", () -> i("loopState") == 1 && i("screenState") == 3 && !(Boolean) g("inputActive"));
		int y = Emu.getInt("Renderer", "scrollY");
		Emu.frames(3);
		assertTrue("the map scrolls", Emu.getInt("Renderer", "scrollY") < y);
	}

	/** From the menu: page 0, select, past the story, into world 0 level 0. */
	static void newGame() throws Exception {
		page(0);
		Emu.tap(SELECT);
		Emu.await("the story", () -> i("screenState") == 4);
		Emu.tap(SELECT);
		inLevel();
	}

	/** From a level: the menu key, up to the quit row (7), select. */
	static void quit() throws Exception {
		Emu.tap(MENU);
		// The pause rows open on row 0, and up wraps to the quit row 7.
		Emu.tap(UP);
		assertEquals(7, i("selectedRow"));
		Emu.tap(SELECT);
		menu();
	}

	@BeforeClass
	public static void wipe() throws Exception {
		Emu.wipeStore();
	}

	@Before
	public void atMenu() throws Exception {
		running();
	}

	@AfterClass
	public static void stop() throws Exception {
		Emu.stop();
	}
}

/** The main menu's pages, driven by keys. */
public class MenuTest extends MenuKit {

	@Test
	public void startsThroughLoadingToTheMenu() throws Exception {
		Emu.stop();
		Emu.start();
		List<Integer> seen = new ArrayList<Integer>();
		Emu.await("the menu", () -> {
			int s = i("screenState");
			// Each distinct screenState is kept in the order seen, so the loop below proves the
			// screens only rose on the way to the menu.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != s)
				seen.add(s);
			return s == 2 && i("loopState") == 2;
		});
		for (int k = 1; k < seen.size(); k++)
			assertTrue("screens " + seen, seen.get(k) > seen.get(k - 1));
		Emu.frames(2);
		assertEquals("NIMBUS RAID", g("titleText"));
		assertEquals(0, i("carouselIndex"));
		// 67 bytes is the length MenuSaveTest.table reads up to.
		assertEquals(67, save().length);
	}

	@Test
	public void carouselSlidesBothWaysWithWrapAround() throws Exception {
		page(0);
		Emu.tap(LEFT);
		Emu.await("page 6", () -> i("carouselIndex") == 6 && i("slideDirection") == 0);
		Emu.tap(RIGHT);
		Emu.await("page 0", () -> i("carouselIndex") == 0 && i("slideDirection") == 0);
		Emu.tap(RIGHT);
		Emu.await("page 1", () -> i("carouselIndex") == 1 && i("slideDirection") == 0);
	}

	@Test
	public void helpListsTheControlsAndScrolls() throws Exception {
		page(3);
		Vector<?> items = (Vector<?>) g("menuItems");
		StringBuilder s = new StringBuilder();
		for (Object o : items)
			s.append(o).append('|');
		assertEquals("FLY NORTH THROUGH|TWO WORLDS AND SHOOT|DOWN THE RAIDERS.|GRAB THE POWER-UPS|"
				+ "THAT THEY DROP.||CONTROLS||PAUSE|RIGHT SOFT KEY||UP|2 OR u||UP-LEFT|1||UP-RIGHT|3||"
				+ "LEFT|4 OR l||DOWN-RIGHT|9||DOWN|8 OR d||DOWN-LEFT|7||RIGHT|6 OR r||FIRE ON/OFF|"
				+ "5 OR CENTRE KEY||LIGHTNING|#|*|LEFT SOFT KEY||SELECT|CENTRE KEY|||", s.toString());
		// Rows are 8 pixels and 117 show, so the list ends at size * 8 - 117; the first down step
		// moves by a whole row.
		int max = items.size() * 8 - 117;
		Emu.tap(DOWN);
		assertTrue(i("menuScroll") > 0 && i("menuScroll") % 8 == 0);
		Emu.press(DOWN);
		Emu.await("the end of the list", () -> i("menuScroll") == max);
		Emu.frames(2);
		Emu.release(DOWN);
		assertEquals(max, i("menuScroll"));
		Emu.press(UP);
		Emu.await("the top of the list", () -> i("menuScroll") == 0);
		Emu.release(UP);
	}

	@Test
	public void highScoreTableShowsTheStoredSlots() throws Exception {
		page(4);
		Emu.frames(2);
		StringBuilder s = new StringBuilder();
		for (int slot = 0; slot < 8; slot++)
			s.append(Emu.call("GameState", "getSlotName", slot)).append(' ')
					.append(Emu.call("GameState", "getSlotScore", slot)).append('|');
		// The wiped store gives the pack's eight default slots; a new 30000 entry in MenuSaveTest
		// pushes out the last, GO! 2500.
		assertEquals("ACE 20000|SKY 15000|JET 12000|ZAP 10000|FLY 7500|AIR 5000|WIN 4000|GO! 2500|", s.toString());
	}

	@Test
	public void creditsEndWithTheVersion() throws Exception {
		page(5);
		Vector<?> items = (Vector<?>) g("creditItems");
		assertEquals("GAME DESIGN", items.firstElement());
		assertEquals("VERSION 1.0.0", items.elementAt(items.size() - 2));
		assertEquals("", items.lastElement());
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		MIDlet m = running();
		page(6);
		Emu.tap(SELECT);
		// subState 42 is the exit prompt, with 1, no, preselected; no closes it and the same
		// MIDlet stays current.
		assertEquals(42, i("subState"));
		assertEquals(1, i("subSelection"));
		Emu.tap(SELECT);
		assertEquals("no closes the prompt", 0, i("subState"));
		Emu.frames(2);
		assertSame(m, MIDletBridge.getCurrentMIDlet());
		Emu.tap(SELECT);
		Emu.tap(UP);
		assertEquals(0, i("subSelection"));
		// The class is fetched while the game runs; Emu's loader stays usable, so gameRunning can
		// be read after the MIDlet ends.
		Class<?> game = Emu.cls("GameState");
		// Only a press: tap would then wait for frames, which a game that has ended may not run.
		Emu.press(SELECT);
		Emu.await("the end", () -> MIDletBridge.getCurrentMIDlet() != m);
		java.lang.reflect.Field f = game.getDeclaredField("gameRunning");
		f.setAccessible(true);
		assertFalse(f.getBoolean(null));
		assertNotSame(m, MIDletBridge.getCurrentMIDlet());
	}
}
