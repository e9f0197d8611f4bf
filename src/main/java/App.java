/*
 * Holds the game's texts, fills numbered markers in them, and ties the MIDlet's lifecycle to a
 * single GameCanvas, which saves its settings and stops its loop on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {

	GameCanvas canvas;
	public static String[] texts={
		"New game","Demo","Help","Highscores","About","Exit","Abort",
		"Local highscores","Global highscores","Upload score","Your name",
		"Connecting...","Connection failed","Your rank: ",
		"Enter your name with a new highscore first",
		"Rosa","Tom","Kai",
		"Round ","Items to collect: ","Round complete",
		"Loading...","Press 5","Time bonus: ","Game over","Score: ",
		"Collect the items before the time runs out",
		"Every round unlocks the next one",
		"Trio 1.0\n\nCollect the items in 26 rounds.",
		"%0 and %1 move left and right, %2 and %3 up and down, %4 confirms"
	};

	/**
	 * Replaces the first %i with args[i] for each i, so every marker up to args.length-1 must be
	 * present. For example, texts[29] with 4,6,2,8,5 gives "4 and 6 move left and right, 2 and 8
	 * up and down, 5 confirms".
	 */
	public static String format(int index,String[] args) {
		String text=texts[index];
		for(int i=0;i<args.length;i++) {
			int pos=text.indexOf("%"+i);
			text=text.substring(0,pos)+args[i]+text.substring(pos+2);
		}
		return text;
	}

	protected void startApp() {
		// startApp runs again after a resume, so the canvas is built only once.
		if(canvas==null) {
			canvas=new GameCanvas(this);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		canvas.saveSettings("EdEddEddy");
		// stop the game loop
		canvas.running=false;
	}
}
