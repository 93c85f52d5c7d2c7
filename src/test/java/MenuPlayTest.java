/*
 * Covers leaving the menu for a level and coming back, each test starting at the idle menu through
 * MenuKit's @Before and ending with MenuTest.quit. It checks the story before level 0, the prompt
 * when a new game would drop a stored resume, resuming the saved level and spending one resume,
 * and that the pause rows and hiding the canvas stop frameTick and scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving the menu for a level: new game, the story, resumes, and pausing inside a level. */
public class MenuPlayTest extends MenuKit {

	/**
	 * Unboxes a GameState Boolean field, so a null field would throw.
	 */
	static boolean b(String name) throws Exception {
		return (Boolean) MenuTest.g(name);
	}

	@Test
	public void newGameShowsTheStoryThenLevelZero() throws Exception {
		MenuTest.page(0);
		Emu.tap(MenuTest.SELECT);
		Emu.await("the story", () -> i("screenState") == 4);
		Emu.frames(1);
		assertEquals(0, i("worldNumber"));
		Vector<?> lines = (Vector<?>) MenuTest.g("lines");
		assertEquals(Emu.call("GameState", "getLines", 48), lines);
		// the text scrolls, down to its last line, only if it is taller than the band
		int lh = (Integer) Emu.call("GameState", "getLineHeight", 0);
		// max is the text's height less the band, 128 less one line and five pixels: with 20 lines
		// of 10 pixels it is 200 - 113 = 87, and 0 when the text fits.
		int max = Math.max(0, lines.size() * lh - (128 - lh - 3 - 2));
		Emu.press(MenuTest.DOWN);
		Emu.frames(3);
		Emu.await("the scroll", () -> i("scrollOffset") == max);
		Emu.release(MenuTest.DOWN);
		assertEquals(max > 0, b("scrollable"));
		Emu.tap(MenuTest.SELECT);
		MenuTest.inLevel();
		assertEquals(0, i("levelNumber"));
		assertEquals(3, i("livesLeft"));
		MenuTest.quit();
	}

	@Test
	public void newGameWithAResumeStoredAsksFirst() throws Exception {
		MenuTest.page(0);
		// saveBytes[8] holds the stored resume count; with 2 stored, select asks first, with
		// subSelection 1, no, preselected.
		MenuTest.save()[8] = 2;
		Emu.tap(MenuTest.SELECT);
		assertEquals(7, i("subState"));
		assertEquals(1, i("subSelection"));
		Emu.tap(MenuTest.SELECT);
		assertEquals("no closes the prompt", 0, i("subState"));
		assertEquals(2, i("loopState"));
		Emu.tap(MenuTest.SELECT);
		Emu.tap(MenuTest.UP);
		assertEquals(0, i("subSelection"));
		Emu.tap(MenuTest.SELECT);
		Emu.await("the story", () -> i("screenState") == 4);
		// Accepting clears the count in memory and in record 1 of the store alike.
		assertEquals(0, MenuTest.save()[8]);
		assertEquals(0, ((byte[]) Emu.call("GameState", "readRecord", 1))[8]);
		Emu.tap(MenuTest.SELECT);
		MenuTest.inLevel();
		MenuTest.quit();
	}

	@Test
	public void resumeRestartsTheSavedLevel() throws Exception {
		MenuTest.newGame();
		// end level 0 early: the map reaches its top, the player flies out, select goes on
		Emu.await("level complete", () -> {
			// scrollY is held at 1 << 16 or less on each poll so the map reaches its top soon;
			// pendingAction 3 marks the summary.
			if (Emu.getInt("Renderer", "scrollY") > 1 << 16)
				Emu.set("Renderer", "scrollY", 1 << 16);
			return i("pendingAction") == 3;
		});
		Emu.tap(MenuTest.SELECT);
		MenuTest.inLevel();
		assertEquals(1, i("levelNumber"));
		// Two resumes with level 1 saved: quitting opens the menu on page 1, and select spends
		// one, leaving 1 in memory and in the record.
		MenuTest.save()[8] = 2;
		MenuTest.quit();
		assertEquals("the menu opens on the resume page", 1, i("carouselIndex"));
		assertEquals("YOU HAVE 2 RESUMES", MenuTest.g("statusText"));
		Emu.tap(MenuTest.SELECT);
		MenuTest.inLevel();
		assertEquals(0, i("worldNumber"));
		assertEquals(1, i("levelNumber"));
		assertEquals(1, MenuTest.save()[8]);
		assertEquals(1, ((byte[]) Emu.call("GameState", "readRecord", 1))[8]);
		MenuTest.quit();
	}

	@Test
	public void pauseMenuAndHidingPauseTheLevel() throws Exception {
		MenuTest.newGame();
		Emu.tap(MenuTest.MENU);
		assertTrue(b("inputActive"));
		assertEquals(0, i("selectedRow"));
		int y = Emu.getInt("Renderer", "scrollY");
		Emu.frames(3);
		assertEquals("paused", y, Emu.getInt("Renderer", "scrollY"));
		Emu.tap(MenuTest.SELECT);
		MenuTest.inLevel();

		Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Displayable canvas = d.getCurrent();
		// An empty canvas made current hides the game's; paintEnabled then turns false, and
		// frameTick and scrollY must hold still for 400 ms.
		d.setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		Emu.await("hideNotify", () -> !b("paintEnabled"));
		int tick = i("frameTick");
		y = Emu.getInt("Renderer", "scrollY");
		Thread.sleep(400);
		assertEquals(tick, i("frameTick"));
		assertEquals(y, Emu.getInt("Renderer", "scrollY"));
		d.setCurrent(canvas);
		Emu.await("showNotify", () -> b("paintEnabled"));
		// Shown again, the level still has its pause rows open, so select is needed before the
		// level runs.
		assertTrue("back in a level, the pause rows are open", b("inputActive"));
		int t = i("frameTick");
		Thread.sleep(1000);
		assertTrue("the level loop runs again", i("frameTick") > t);
		Emu.tap(MenuTest.SELECT);
		MenuTest.inLevel();
		MenuTest.quit();
	}
}
