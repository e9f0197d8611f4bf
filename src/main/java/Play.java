/*
 * Runs one game on a 128×128 field, either a real round or the round-0 demo that steers itself.
 * The canvas calls update once per frame with the key bits, then paint. A pending message freezes
 * play until key 1024 closes it, and nextStep then decides what follows. Winning raises
 * canvas.roundCount, setting GameCanvas.screen to 9 ends the game, and finish leaves the score in
 * lastScore.
 */
import javax.microedition.lcdui.Graphics;

public class Play {

	public static int lastScore;
	private GameCanvas canvas;
	private Sprite[] players;
	private Sprite item;
	private int character;
	private int round;
	private int score;
	private int target;
	private int collected;
	private int timeLeft;
	private int playerX;
	private int playerY;
	private int itemX;
	private int itemY;
	private String header;
	private String message;
	/**
	 * Stays false until the message is handed to canvas.showText, so the message is shown once, or
	 * shown again after a pause.
	 */
	private boolean shown;
	// what closing the message does: 0 play on, 1 next round, 2 end the game
	private int nextStep;

	public Play(GameCanvas canvas,int character,int round) {
		this.canvas=canvas;
		this.character=character;
		players=new Sprite("player.png").split(16,16);
		item=new Sprite("item.png");
		startRound(round);
	}

	public static void reset() {
		lastScore=0;
	}

	public static void drawKey(Graphics g,String key,int x,int y) {
		g.setColor(0xffffff);
		g.fillRoundRect(x-1,y-1,10,12,4,4);
		g.setColor(0);
		g.drawRoundRect(x-1,y-1,10,12,4,4);
		g.setFont(GameCanvas.font);
		g.drawString(key,x+4,y,Graphics.HCENTER|Graphics.TOP);
	}

	private void startRound(int number) {
		round=number;
		// more items and less time for each as the rounds go on
		target=2+round;
		// Round 1 asks for 3 items in 310 ticks; round 26 asks for 28 items in 560 ticks.
		timeLeft=300+10*round;
		collected=0;
		playerX=56;
		playerY=56;
		placeItem();
		// The demo starts moving at once, with no round message.
		if(round>0) {
			showMessage(App.texts[18]+round,App.texts[19]+target,0);
		}
	}

	private void placeItem() {
		itemX=GameCanvas.randomAbs(120);
		itemY=GameCanvas.randomAbs(100)+12;
	}

	private void showMessage(String title,String text,int step) {
		header=title;
		message=text;
		nextStep=step;
		shown=false;
	}

	public void update(int keyState) {
		// In the demo, key 2048 ends play instead of pausing.
		if((round>0)&&GameCanvas.wasKeyPressed(2048)) {
			canvas.pause();
			// the pause menu's help may replace the message's page
			shown=false;
			return;
		}
		if(message!=null) {
			if(!shown) {
				canvas.showText(header,message);
				shown=true;
			}
			if(GameCanvas.wasKeyPressed(1024)) {
				message=null;
				if(nextStep==1) {
					startRound(round+1);
				} else if(nextStep==2) {
					GameCanvas.screen=9;
				}
			}
			return;
		}
		if(round==0) {
			// demo: any key ends it
			if(GameCanvas.wasKeyPressed(1024)||GameCanvas.wasKeyPressed(2048)) {
				GameCanvas.screen=9;
				return;
			}
			// steer to the item
			keyState=((itemX<playerX+4)?8:((itemX>playerX+4)?16:0))|
			         ((itemY<playerY+4)?2:((itemY>playerY+4)?4:0));
		}

		if((keyState&2)!=0) {
			playerY=Math.max(playerY-3,0);
		}
		if((keyState&4)!=0) {
			playerY=Math.min(playerY+3,112);
		}
		if((keyState&8)!=0) {
			playerX=Math.max(playerX-3,0);
		}
		if((keyState&16)!=0) {
			playerX=Math.min(playerX+3,112);
		}
		// It is a hit when the player's centre is within 11 pixels of the item's position on both
		// axes; the item then reappears elsewhere.
		if((Math.abs(playerX+4-itemX)<12)&&(Math.abs(playerY+4-itemY)<12)) {
			// item collected
			collected++;
			score+=10*Math.max(round,1);
			placeItem();
		}
		timeLeft--;

		// The win is tested before the timeout, so an item taken on the last tick still wins.
		if((round>0)&&(collected>=target)) {
			// round won: the time left adds to the score, the next round is unlocked
			score+=timeLeft/17;
			// The value only grows and is capped at 26: winning round 3 with 2 rounds unlocked
			// makes it 4.
			canvas.roundCount=Math.max(canvas.roundCount,Math.min(round+1,26));
			// After round 26 the message ends the game instead of starting round 27.
			showMessage(App.texts[20],App.texts[23]+(timeLeft/17),(round<26)?1:2);
		} else if(timeLeft<=0) {
			if(round==0) {
				GameCanvas.screen=9;
			} else {
				showMessage(App.texts[24],App.texts[25]+score,2);
			}
		}
	}

	public void paint(Graphics g) {
		g.setClip(0,0,128,128);
		g.setColor(0x2a6f2a);
		g.fillRect(0,0,128,128);
		item.draw(g,itemX,itemY);
		players[character].draw(g,playerX,playerY);
		GameCanvas.drawOutlinedText(g,String.valueOf(score),2,0,Graphics.LEFT|Graphics.TOP);
		GameCanvas.drawOutlinedText(g,String.valueOf(timeLeft/17),126,0,Graphics.RIGHT|Graphics.TOP);
		GameCanvas.drawOutlinedText(g,(round==0)?App.texts[1]:App.texts[18]+round,64,113,Graphics.HCENTER|Graphics.TOP);
		if((message!=null)&&shown&&(GameCanvas.screen==3)) {
			canvas.paintPage(g);
		}
	}

	public void finish() {
		players=null;
		item=null;
		// the demo scores nothing
		lastScore=(round==0)?0:score;
	}
}
