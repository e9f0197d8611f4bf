import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts App in MicroEmulator's headless device and plays it through GameCanvas's keys.
public class Emulator {

	static GameCanvas canvas;

	static {
		// the record store in files below a home of this VM's own, kept over a restart
		System.setProperty("user.home","target/home"+System.nanoTime());
	}

	// starts the game, with a JAD's properties when given, and waits for its main menu
	static GameCanvas start(String jad) throws Exception {
		launch(jad);
		press(53);
		waitFor(7);
		return canvas;
	}

	// starts the game and waits for its intro
	static GameCanvas launch(String jad) throws Exception {
		// the statics of a fresh VM
		GameCanvas.screen=0;
		Headless.main((jad==null)?new String[] {"--appclassloader","system","--rms","file","App"}:
			new String[] {"--appclassloader","system","--rms","file","--propertiesjad",jad,"App"});
		canvas=((App)MIDletBridge.getCurrentMIDlet()).canvas;
		waitFor(2);
		return canvas;
	}

	// moves down a menu from its first item to the chosen one and picks it
	static void choose(int index) throws Exception {
		for(int i=0;i<index;i++) {
			press(56);
		}
		press(53);
	}

	static void press(int keyCode) throws Exception {
		hold(keyCode,0);
	}

	static void hold(int keyCode,int millis) throws Exception {
		canvas.keyPressed(keyCode);
		Thread.sleep(millis);
		canvas.keyReleased(keyCode);
		// a frame or two for the game to take it
		Thread.sleep(150);
	}

	static void waitFor(int screen) throws Exception {
		long end=System.currentTimeMillis()+20000;
		while(GameCanvas.screen!=screen) {
			if(System.currentTimeMillis()>end) {
				throw new AssertionError("screen "+GameCanvas.screen+", not "+screen);
			}
			Thread.sleep(20);
		}
	}

	static Object play() throws Exception {
		return get(canvas,"playScreen");
	}

	// from the main menu to the chosen round, its message closed
	static void startRound(int round) throws Exception {
		press(53);
		waitFor(4);
		set(canvas,"selectedRound",round);
		press(53);
		waitFor(3);
		Thread.sleep(200);
		press(53);
		Assert.assertNull(get(play(),"message"));
	}

	// enters a name in the highscore form and presses its OK
	static void enterName(String name) throws Exception {
		waitFor(1000);
		((TextField)get(canvas,"nameField")).setString(name);
		canvas.commandAction((Command)get(canvas,"okCommand"),null);
		waitFor(13);
	}

	static Object get(Object owner,String name) throws Exception {
		return field(owner,name).get(owner);
	}

	static void set(Object owner,String name,Object value) throws Exception {
		field(owner,name).set(owner,value);
	}

	private static Field field(Object owner,String name) throws Exception {
		Field field=((owner instanceof Class)?(Class<?>)owner:owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
