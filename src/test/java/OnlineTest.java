/*
 * Checks the global highscores in name order, each test relying on the state the one before it
 * leaves: no server, then a server answering 204, then the stub server in its own process, an
 * upload, and a restart that reads the list again. The JAD points the game at a free local port.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

// The online highscores against the server stand-in in stubs/, on a free port.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

	static GameCanvas canvas;
	static String port;
	static String jad;
	static Process server;

	@BeforeClass
	public static void startGame() throws Exception {
		// Port 0 picks a free port; the socket is then closed so the servers can bind to it.
		ServerSocket socket=new ServerSocket(0);
		port=String.valueOf(socket.getLocalPort());
		socket.close();
		File file=File.createTempFile("trio",".jad");
		FileWriter writer=new FileWriter(file);
		writer.write("ms-highscoreUpload: 1\nProvisionX-Highscore-Url: http://localhost:"+port+"/highscore\n"+
			"ProvisionX-Highscore-gameCode: trio\nProvisionX-Highscore-portalCode: local\n");
		writer.close();
		jad=file.getPath();
		canvas=Emulator.start(jad);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	// the chosen item of the highscore menu, and the page it ends at
	static String[] pick(int index) throws Exception {
		Emulator.choose(index);
		Emulator.waitFor(10);
		return (String[])Emulator.get(canvas,"items");
	}

	@Test
	public void a_serverNotRunningSaysSo() throws Exception {
		Emulator.choose(3);
		// Opens Highscores, then its second item; with no server the page starts with the failure
		// text.
		assertEquals(App.texts[12],pick(1)[0]);
		Emulator.press(53);
		Emulator.waitFor(7);
		assertEquals(App.texts[7],((String[])Emulator.get(canvas,"currentMenu"))[0]);

		// a server that answers with no list fails too
		HttpServer other=HttpServer.create(new InetSocketAddress("localhost",Integer.parseInt(port)),0);
		other.createContext("/",exchange -> {
			// A length of -1 sends no body at all.
			exchange.sendResponseHeaders(204,-1);
			exchange.close();
		});
		other.start();
		assertEquals(App.texts[12],pick(1)[0]);
		Emulator.press(53);
		Emulator.waitFor(7);
		other.stop(0);

		server=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/HighscoreServer.java",port,"XOR_KEY_PLACEHOLDER").inheritIO().start();
		// Polls up to 100 times, 200 ms apart, until the port accepts a connection; otherwise the
		// assert fails.
		for(int i=0;;i++) {
			try {
				new Socket("localhost",Integer.parseInt(port)).close();
				break;
			} catch(Exception e) {
				assertTrue(i<100);
				Thread.sleep(200);
			}
		}
		// an empty list is no failure
		assertArrayEquals(new String[] {""},pick(1));
		Emulator.press(53);
		Emulator.waitFor(7);
	}

	@Test
	public void b_uploadAfterANameWasEntered() throws Exception {
		// no name yet: nothing is sent
		assertEquals(App.texts[14],String.join(" ",pick(2)));
		Emulator.press(53);
		Emulator.waitFor(7);
		Emulator.press(-7);

		Emulator.startRound(1);
		// A score of 700 with only 2 ticks left ends round 1 almost at once with Game over.
		Emulator.set(Emulator.play(),"score",700);
		Emulator.set(Emulator.play(),"timeLeft",2);
		Thread.sleep(300);
		// Closing the message opens the name form that enterName fills in.
		Emulator.press(53);
		Emulator.enterName("Ann");
		Emulator.press(53);
		Emulator.waitFor(7);
		Emulator.choose(3);
		String[] page=pick(2);
		// The rank line comes first, and the table starts on the third line.
		assertEquals(App.texts[13]+"1",page[0]);
		assertEquals("1. Ann 700",page[2]);
	}

	@Test
	public void c_globalListFromTheServerThenFromMemory() throws Exception {
		// a new start has not asked the server yet
		canvas=Emulator.start(jad);
		Emulator.choose(3);
		assertArrayEquals(new String[] {"1. Ann 700"},pick(1));
		Emulator.press(53);
		Emulator.waitFor(7);
		// With the server gone, the list comes from what the game kept.
		server.destroy();
		server.waitFor();
		assertArrayEquals(new String[] {"1. Ann 700"},pick(1));
	}
}
