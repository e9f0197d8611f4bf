import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game from the jar alone: no JAD, so no upload.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		// the logo screens, the splash slide and the intro, skipped with 5
		canvas=Emulator.start(null);
	}

	@Test
	public void a_startShowsTheMainMenu() throws Exception {
		assertArrayEquals(new String[] {"New game","Demo","Help","Highscores","About","Exit"},(String[])Emulator.get(canvas,"currentMenu"));
		assertTrue(canvas.soundOn&&canvas.musicOn);
	}

	@Test
	public void b_packReading() throws Exception {
		// forward, then back to an earlier item, then an item that is not there
		byte[] icons=GameCanvas.readResource("icons.png");
		byte[] tooltips=GameCanvas.readResource("tooltips.png");
		assertArrayEquals(icons,GameCanvas.readResource("icons.png"));
		assertEquals((byte)0x89,tooltips[0]);
		assertEquals('P',tooltips[1]);
		assertNull(GameCanvas.readResource("missing.png"));
	}

	@Test
	public void c_highscoresShowTheTableAtOnce() throws Exception {
		Emulator.choose(3);
		Emulator.waitFor(10);
		String[] lines=(String[])Emulator.get(canvas,"items");
		assertEquals(10,lines.length);
		assertTrue(lines[0].startsWith("1. ")&&lines[0].endsWith(" 1000"));
		assertTrue(lines[9].startsWith("10. ")&&lines[9].endsWith(" 100"));
		Emulator.press(53);
		Emulator.waitFor(7);
		assertEquals(App.texts[0],((String[])Emulator.get(canvas,"currentMenu"))[0]);
	}

	@Test
	public void d_exitKeepsTheSettings() throws Exception {
		// sound and music off, all rounds unlocked, a highscore, then Exit
		Emulator.press(52);
		Emulator.press(54);
		canvas.roundCount=26;
		((int[])Emulator.get(canvas,"highscores"))[0]=5000;
		Emulator.press(50);
		Emulator.press(53);
		Thread.sleep(300);
		assertFalse(canvas.running);

		GameCanvas next=Emulator.start(null);
		assertNotSame(canvas,next);
		assertFalse(next.soundOn);
		assertFalse(next.musicOn);
		assertEquals(26,next.roundCount);
		assertEquals(5000,((int[])Emulator.get(next,"highscores"))[0]);
	}
}
