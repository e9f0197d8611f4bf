/*
 * Drives the menus by key code on one game started from the JAD: 56 and 50 move the cursor, 52 and
 * 54 toggle sound and music, 53 confirms and -7 goes back. The tests run in any order, so each one
 * leaves the main menu with its cursor on the first item, which is where choose starts counting.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The menu screens, started with the JAD's properties.
public class MenuTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas=Emulator.start("src/main/jad/trio.jad");
	}

	@Test
	public void menuKeysMoveAndToggleSound() throws Exception {
		Emulator.press(56);
		assertEquals(1,Emulator.get(canvas,"menuIndex"));
		// Going up twice from 1 gives 0 and then 5; one more press down wraps back to 0.
		Emulator.press(50);
		Emulator.press(50);
		// round to the last item
		assertEquals(5,Emulator.get(canvas,"menuIndex"));
		Emulator.press(56);
		assertEquals(0,Emulator.get(canvas,"menuIndex"));
		Emulator.press(52);
		assertFalse(canvas.soundOn);
		Emulator.press(54);
		assertFalse(canvas.musicOn);
		// Both are switched back on for the other tests.
		Emulator.press(52);
		Emulator.press(54);
		assertTrue(canvas.soundOn&&canvas.musicOn);
	}

	@Test
	public void helpShowsTheKeysAndScrolls() throws Exception {
		Emulator.choose(2);
		Emulator.waitFor(8);
		// The key names replace the help text's markers %0 to %4.
		assertTrue(String.join(" ",(String[])Emulator.get(canvas,"items")).startsWith("4 and 6 move left and right, 2 and 8 up and down, 5 confirms"));
		// Held for 300 ms so the page scrolls over several frames.
		Emulator.hold(56,300);
		int scrolled=(Integer)Emulator.get(canvas,"scrollPos");
		assertTrue(scrolled>0);
		Emulator.hold(50,300);
		assertEquals(0,Emulator.get(canvas,"scrollPos"));
		Emulator.press(53);
		Emulator.waitFor(7);
	}

	@Test
	public void aboutShowsAndGoesBack() throws Exception {
		Emulator.choose(4);
		Emulator.waitFor(6);
		assertEquals(App.texts[4],Emulator.get(canvas,"title"));
		Emulator.press(53);
		Emulator.waitFor(7);
	}

	@Test
	public void highscoreMenuShowsTheLocalTable() throws Exception {
		Emulator.choose(3);
		assertArrayEquals(new String[] {App.texts[7],App.texts[8],App.texts[9]},(String[])Emulator.get(canvas,"currentMenu"));
		Emulator.press(53);
		Emulator.waitFor(10);
		// Ten rows, one per table place.
		assertEquals(10,((String[])Emulator.get(canvas,"items")).length);
		// back to the highscore menu, then to the main menu
		Emulator.press(53);
		Emulator.waitFor(7);
		assertEquals(App.texts[7],((String[])Emulator.get(canvas,"currentMenu"))[0]);
		Emulator.press(-7);
		assertEquals(App.texts[0],((String[])Emulator.get(canvas,"currentMenu"))[0]);
	}
}
