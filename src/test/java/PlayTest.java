import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game itself, each test from the main menu back to it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas=Emulator.start(null);
	}

	static int value(String name) throws Exception {
		return (Integer)Emulator.get(Emulator.play(),name);
	}

	// steers the character with the held keys until it has collected goal items
	static void collect(int goal) throws Exception {
		long end=System.currentTimeMillis()+30000;
		while((value("collected")<goal)&&(System.currentTimeMillis()<end)) {
			int dx=value("itemX")-value("playerX")-4;
			int dy=value("itemY")-value("playerY")-4;
			int key=(Math.abs(dx)>Math.abs(dy))?((dx<0)?52:54):((dy<0)?50:56);
			canvas.keyPressed(key);
			Thread.sleep(100);
			canvas.keyReleased(key);
		}
		// a new item may come up under the character
		assertTrue(value("collected")>=goal);
	}

	@Test
	public void a_roundWonUnlocksAndPlaysTheNext() throws Exception {
		Emulator.startRound(1);
		collect(3);
		// the time left adds to the score
		assertTrue(value("score")>30);
		assertEquals(App.texts[20],Emulator.get(Emulator.play(),"header"));
		assertEquals(2,canvas.roundCount);
		Emulator.press(53);
		assertEquals(2,value("round"));
		assertEquals(4,value("target"));
		assertEquals(0,value("collected"));
		Emulator.press(53);
		collect(1);
	}

	@Test
	public void b_pauseHelpResumeAbort() throws Exception {
		int score=value("score");
		Emulator.press(-7);
		Emulator.waitFor(11);
		Emulator.press(53);
		Emulator.waitFor(12);
		assertEquals(App.texts[2],Emulator.get(canvas,"title"));
		Emulator.press(53);
		Emulator.waitFor(11);
		Emulator.press(-7);
		Emulator.waitFor(3);
		Emulator.press(-7);
		Emulator.waitFor(11);
		Emulator.choose(1);
		// an aborted game keeps its score, below the table: straight to the menu
		Emulator.waitFor(7);
		assertEquals(score,Play.lastScore);
	}

	@Test
	public void c_characterSelectAndTheUnlockSequence() throws Exception {
		Emulator.press(53);
		Emulator.waitFor(4);
		Emulator.press(54);
		assertEquals(1,Emulator.get(canvas,"characterIndex"));
		Emulator.press(56);
		Emulator.press(56);
		// no further than the unlocked round
		assertEquals(2,Emulator.get(canvas,"selectedRound"));
		int[] keys={52,54,50,52,54,56};
		for(int key:keys) {
			Emulator.press(key);
		}
		assertEquals(26,canvas.roundCount);
		assertEquals(2,Emulator.get(canvas,"selectedRound"));
		Emulator.press(-7);
		Emulator.waitFor(7);
	}

	@Test
	public void d_lastRoundWonEndsTheGameAtRound26() throws Exception {
		Emulator.startRound(26);
		assertEquals(1,value("character"));
		Emulator.set(Emulator.play(),"collected",value("target")-1);
		collect(value("target"));
		assertEquals(26,canvas.roundCount);
		Emulator.press(53);
		Emulator.enterName("Kim");
		String[] table=(String[])Emulator.get(canvas,"items");
		// about 290 points: between 300 and 200
		assertTrue(table[8].startsWith("9. Kim "));
		Emulator.press(53);
		Emulator.waitFor(7);
	}

	@Test
	public void e_gameOverAsksForTheNameOfAHighscore() throws Exception {
		Emulator.startRound(1);
		Emulator.set(Emulator.play(),"score",500);
		Emulator.set(Emulator.play(),"timeLeft",2);
		Thread.sleep(300);
		assertEquals(App.texts[24],Emulator.get(Emulator.play(),"header"));
		Emulator.press(53);
		Emulator.enterName("Ann");
		// an equal score goes below the one in the table
		String[] table=(String[])Emulator.get(canvas,"items");
		assertEquals("6. Kai 500",table[5]);
		assertEquals("7. Ann 500",table[6]);
		assertEquals(500,Emulator.get(canvas,"topScore"));
		Emulator.press(53);
		Emulator.waitFor(7);

		// below the table: no name, the menu
		Emulator.startRound(1);
		Emulator.set(Emulator.play(),"timeLeft",2);
		Thread.sleep(300);
		Emulator.press(53);
		Emulator.waitFor(7);
	}

	@Test
	public void f_demoFromTheMenuEndsWithAKey() throws Exception {
		Emulator.choose(1);
		Emulator.waitFor(3);
		assertEquals(0,value("round"));
		int x=value("playerX");
		int y=value("playerY");
		Thread.sleep(500);
		// the computer steers
		assertTrue((x!=value("playerX"))||(y!=value("playerY")));
		Emulator.press(53);
		Emulator.waitFor(7);
		assertEquals(0,Play.lastScore);
	}

	@Test
	public void g_demoFromTheIntro() throws Exception {
		canvas=Emulator.launch(null);
		Emulator.waitFor(3);
		Thread.sleep(200);
		assertEquals(0,value("round"));
		Emulator.press(-7);
		Emulator.waitFor(7);
	}
}
