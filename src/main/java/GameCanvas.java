/*
 * Runs a small game on a 128-by-128 canvas. One loop thread calls updateState and then repaints,
 * at most about every 60 ms, and both steps switch on the static screen code. The screen code
 * selects the logo, intro, menus, character select, scrollable text pages, or the play session
 * held in a Play object. Each key is mapped to a bit code, queued in a small ring buffer for
 * menus, and ORed into keyState as held-key input for play. Images come from pak bundles through
 * shared static stream state, settings and highscores are kept in a record store, and a score
 * upload builds a POST body that a second run() call sends on its own thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * One instance is the paint target and also the Runnable for two kinds of thread: the game loop
 * and each upload request. run() tells them apart by the running flag.
 */
public class GameCanvas extends Base implements Runnable, CommandListener {

	private Display display;
	private static App midlet;
	/**
	 * Used for all outlined text, and by showText to measure line widths while wrapping.
	 */
	public static final Font font= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Bitmask of keys held down right now. keyPressed sets the bits and keyReleased clears them;
	 * Play.update and scrollPage read it every frame.
	 */
	private int keyState;
	/**
	 * Ring indices into keyBuffer, and equal indices mean empty. pushKey moves the head forward
	 * whenever the tail catches up, so at most two keys stay queued.
	 */
	private static short keyHead,keyTail;
	private static int keyBuffer[] = new int[3];
	private static Random random = new Random();
	public boolean running;
	private Sprite[] pipes1;
	private Sprite pipes2;
	private String title;
	private int scrollMax;
	private int scrollPos;
	private String[] items;
	private Sprite splash;
	private Sprite logo;
	/**
	 * Shared by several effects: the x of the wobbling logo column in menus, the x of the reveal
	 * column in slides, and in intro phase 0 the right logo half's y in 8.8 fixed point.
	 */
	private int slideX;
	private int slideSpeed;
	private Sprite[] characters;
	private Sprite background;
	private Sprite[] arrows;
	private int bgX;
	private int bgY;
	/**
	 * Angle in degrees that steers the background drift. bgX and bgY hold positions with 8
	 * fractional bits.
	 */
	private int bgAngle;
	private int bgAngleStep;
	private int bgSpeed;
	private int characterIndex;
	public int roundCount=1;
	/**
	 * Round picked on character select, from 1 to roundCount. It reaches startPlay through state
	 * and screen 5.
	 */
	private int selectedRound;
	/**
	 * Progress through the key sequence left, right, up, left, right, down on character select.
	 * Completing it sets roundCount to 26, and any wrong key in between drops it back to 0.
	 */
	private int comboStep;
	private int splashVelocity;
	private int splashOffset;
	private TextField nameField;
	private Command okCommand;
	/**
	 * Incremented once per updateState. Its low bits drive the blinking and animation frames.
	 */
	public static int frame;
	/**
	 * Meaning depends on screen: the logo countdown, the intro phase, the sound icon frame in
	 * menus, or the selected round handed to startPlay.
	 */
	private short state;
	private String[] currentMenu;
	/**
	 * Menus are compared by reference to choose behaviour, and entries are compared by identity
	 * with App.texts elements, so these arrays must keep those same String objects.
	 */
	private String[] mainMenu={App.texts[0],App.texts[1],App.texts[2],App.texts[3],App.texts[4],App.texts[5]};
	private String[] highscoreMenu={App.texts[7],App.texts[8],App.texts[9]};
	private String[] pauseMenu={App.texts[2],App.texts[6]};
	private int menuIndex;
	private Sprite[] icons;
	private Sprite[] smallArrows;
	private Sprite[] tooltips;
	/**
	 * Offsets added to 4 to pick the animated music icon, indexed by (frame>>1)&3.
	 */
	private static final byte[] musicFrames={0,1,0,2};
	private Play playScreen;
	/**
	 * Screen codes: 0 logo, 2 intro, 3 play, 4 character select, 5 start play, 6/8/10/13 text
	 * pages, 7 menu, 9 end of game, 11 pause menu, 12 help during play, 14 waiting for upload,
	 * 1000 name form.
	 */
	public static short screen;
	/**
	 * Static so that loadPak and readResource can be called without an instance. The stream only
	 * moves forward, and resourcePos tracks its current byte position.
	 */
	private static DataInputStream resourceStream;
	private static String resourcePath="";
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static short[] resourceSizes;
	private static int resourcePos;
	private int[] highscores;
	private String[] highscoreNames;
	private int topScore;
	private String playerName="Player 1";
	private boolean uploadEnabled;
	private boolean uploadDone;
	/**
	 * Stays true until a name has been entered after a highscore. Uploading your own score needs
	 * it to be false, and every upload request sets it true again.
	 */
	public static boolean nameEntryPending=true;
	private String uploadUrl;
	private String gameCode;
	private String portalCode;
	private String uploadResult;
	/**
	 * Filled by submitScore on the game thread and sent by postScore on the upload thread.
	 * postHeaderSize marks where the masked part of the body begins.
	 */
	private ByteArrayOutputStream postBuffer;
	private DataOutputStream postStream;
	private int postHeaderSize;
	/**
	 * One quadrant of a sine curve, indexed by whole degrees. sine() mirrors it into the other
	 * quadrants.
	 */
	private static final int[] sineTable={0,2,4,7,9,11,13,16,18,20,22,24,27,29,31,
			33,35,37,40,42,44,46,48,50,52,54,56,58,60,62,64,66,68,70,72,73,75,77,79,81,
			82,84,86,87,89,91,92,94,95,97,98,99,101,102,104,105,106,107,109,110,111,
			112,113,114,115,116,117,118,119,119,120,121,122,122,123,124,124,125,125,126,126,
			126,127,127,127,128,128,128,128,128};

	
	/**
	 * loadPak runs before initLogo creates its first Sprite, and the thread starts last. screen is
	 * still 0 at that point, so the loop begins on the logo screen.
	 */
	public GameCanvas(App gameMidlet) {
		midlet=gameMidlet;
		display=Display.getDisplay(midlet);

		init(true);
		
		loadPak("/pak_0.bin");
		initLogo();		
		// show the screen
		display.setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Draws a black copy one pixel down and to the right, then the white text over it. y is moved
	 * down one pixel first.
	 */
	public static void drawOutlinedText(Graphics g,String text,int x,int y,int anchor) {
		y++;
		g.setFont(font);
		g.setColor(0);
		g.drawString(text, x+1, y+1, anchor);
		g.setColor(0xffffff);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * Frees the splash image and loads the logo unless the pause menu is shown. slideX is only
	 * reset when arriving from another screen, so the wobble does not restart while switching
	 * between menus. The pause menu leaves screen unchanged, and pause() sets it to 11.
	 */
	private void setMenu(String[] items) {
		splash=null;
		System.gc();

		if((items!=pauseMenu)&&(logo==null)) {
			logo=new Sprite("logo.png");
		}
		currentMenu=items;
		menuIndex=0;
		if(screen!=7) {
			slideX=-20;
		}
		state=0;
		clearKeys();
		if(currentMenu!=pauseMenu) {
			screen=7;
		}
	}
	
	/**
	 * Outside the pause menu, the logo is drawn three times under different clips. A 12-pixel
	 * column at slideX is drawn 2 pixels higher, which makes a bump travel across the logo. offset
	 * pushes the box down while the intro slides it into place.
	 */
	private void paintMenu(Graphics g,int offset) {
		int boxX=16;
		int boxY=61+offset;
		int boxW=95;
		int boxH=45;
		
		if(currentMenu!=pauseMenu) {
			paintBackground(g);
			g.setClip(0,0,slideX,128);
			logo.drawWrapped(g,(128-logo.width)>>1,0);
		    g.setClip(slideX,0,12,128);
		    logo.drawWrapped(g,(128-logo.width)>>1,-2);
		    g.setClip(slideX+12,0,128,128);
		    logo.drawWrapped(g,(128-logo.width)>>1,0);
		}

		g.setClip(0,0,128,128);
		drawFrame(g,boxX,boxY,boxW,boxH);
		
		drawOutlinedText(g,currentMenu[menuIndex],64,boxY+16,Graphics.HCENTER|Graphics.TOP);
		
		if((currentMenu==mainMenu)||(currentMenu==pauseMenu)) {
			int row2=boxY+boxH+3;
			
			Play.drawKey(g,"4",boxX+10,row2+5);
			Play.drawKey(g,"6",(boxX+boxW-8)-12,row2+5);
			// The sound icon cycles through frames 0 to 2 using state, and frame 3 means sound is
			// off. The music icon uses frames 4 to 6 through musicFrames, and frame 7 means music
			// is off.
			icons[(soundOn)?state:3].draw(g,boxX+8+11,row2);
			icons[(musicOn)?4+musicFrames[(frame>>1)&3]:7].draw(g,(boxX+boxW-8)-10-18,row2);
		}

		int arrowAnim=((frame>>2)&1);
		smallArrows[0].draw(g,59,(boxY-8)+arrowAnim+0);
		smallArrows[1].draw(g,59,((boxY+boxH)-1)-arrowAnim);
		paintArrows(g,true,(currentMenu!=mainMenu));
	}
	
	private void handleMenuKeys() {
		// The sound icon frame advances only on odd frames, so each frame of its animation lasts
		// two ticks.
		if((frame&1)!=0) {
			if(state<2) {
				state++;
			} else {
				state=0;
			}
		}

		if(currentMenu!=pauseMenu) {
			updateBackground();
		}
		// The bump runs from -12 to 168, which takes it fully off both edges before it wraps.
		slideX++;
		if(slideX>168) {
			slideX=-12;
		}

		// In this else-if chain at most one key acts per frame. A successful wasKeyPressed empties
		// the whole queue.
		if(wasKeyPressed(2)) {
			menuIndex--;
			if(menuIndex<0) {
				menuIndex=currentMenu.length-1;
			}
		} else
		if(wasKeyPressed(4)) {
			menuIndex++;
			if(menuIndex==currentMenu.length) {
				menuIndex=0;
			}
		} else
		if(wasKeyPressed(1024)) {
			String item=currentMenu[menuIndex];
			if(currentMenu==mainMenu) {
				// Identity comparison with the App.texts entry that was placed into mainMenu.
				if(item==App.texts[0]) {
					// start new game
					startNewGame();
				} else if(item==App.texts[1]) {
					state=0;
					screen=5;
				} else if(item==App.texts[3]) {
					// highscores
					if(uploadEnabled) {
						setMenu(highscoreMenu);
					} else {
						showText(App.texts[7],buildHighscoreText());
						screen=10;						
					}
				} else if(item==App.texts[4]) {
					showText(App.texts[4],App.texts[28]);
					screen=6;
				} else if(item==App.texts[2]) {
					// help
					showText(App.texts[2],buildHelpText());
					screen=8;
				} else if(item==App.texts[5]) {
					// exit
					quitGame();
				}
			} else if(currentMenu==highscoreMenu) {
				if(item==App.texts[7]) {
					// local highscores
					showText(App.texts[7],buildHighscoreText());
					screen=10;
				} else if(item==App.texts[8]) {
					// global highscores
					if(uploadDone) {
						showText(App.texts[8],uploadResult);
						screen=10;
					} else {
						// Screen 14 shows the waiting text until postScore replaces it with a
						// result or an error page.
						screen=14;
						submitScore(2,gameCode,portalCode,"","");
					}
				} else if(item==App.texts[9]) {
					// upload score
					if(!nameEntryPending) {
						screen=14;
						submitScore(1,gameCode,portalCode,playerName,String.valueOf(topScore));
					} else { 
						showText(App.texts[8],App.texts[14]);
						screen=10;
					}
				}
			} else if(currentMenu==pauseMenu) {
				if(item==App.texts[2]) {
					// help
					showText(App.texts[2],buildHelpText());
					screen=12;
				} else if(item==App.texts[6]) {
					// abort
					screen=9;
				}
			}
		} else if(wasKeyPressed(2048)) {
			if(currentMenu==highscoreMenu) {
				setMenu(mainMenu);
			} else if(currentMenu==pauseMenu) {
				// Back from the pause menu resumes play directly.
				screen=3;
			}
		} else if(wasKeyPressed(8)&&(currentMenu!=highscoreMenu)) {
			soundOn=!soundOn;
			if(!soundOn) {
				stopSound();
			}
		} else if(wasKeyPressed(16)&&(currentMenu!=highscoreMenu)) {
			musicOn=!musicOn;			
		}
	}

	/**
	 * Only acts during play or in-game help, so calling it from hideNotify at other times does
	 * nothing.
	 */
	public void pause() {
		if((screen==3)||(screen==12)) {
			setMenu(pauseMenu);
			screen=11;
		}
	}
	
	public void paintArrows(Graphics g,boolean left,boolean right) {
		if(left) {
			tooltips[0].draw(g,0,117);
		}
		if(right) {
			tooltips[1].draw(g,116,117);
		}
	}
	
	private String buildHelpText() {
		// Builds the key help from format string 29, filled with the five digit keys mapKey
		// handles, followed by two more text entries.
		return App.format(29,new String[] {"4","6","2","8","5"})+"\n\n"+App.texts[26]+".\n\n"+
		App.texts[27]+".";
	}

	private void initBackground() {
		if(background==null) {
			background=new Sprite("bg.png");
		}

		bgX=0;
		bgY=0;
		bgAngle=0;
		bgAngleStep=2;
		// randomAbs(2) returns 0 or 1, so the drift speed is 3 or 4.
		bgSpeed=randomAbs(2)+3;			
	}
	
	private void paintBackground(Graphics g) {
		// Example: bgX=0x1A300 gives 0x1A3 = 419, and 419 & 127 = 35. The 3x3 grid of tiles is
		// placed around that offset.
		int left=(bgX>>8)&127;
		int top=(bgY>>8)&127;		
		background.drawTile(g,left-background.width,top-background.height);
		background.drawTile(g,left-background.width,top);
		background.drawTile(g,left-background.width,top+background.height);
		background.drawTile(g,left,top-background.height);
		background.drawTile(g,left,top);
		background.drawTile(g,left,top+background.height);
		background.drawTile(g,left+background.width,top-background.height);
		background.drawTile(g,left+background.width,top);
		background.drawTile(g,left+background.width,top+background.height);
	} 
	
	/**
	 * Sweeps the angle from 0 to 360 and back in steps of 2. When it overshoots, the step
	 * reverses, the angle is clamped to the end it passed, and a new speed is picked. At 90
	 * degrees with speed 3, bgX grows by 127*2*3 = 762 per frame, just under 3 pixels.
	 */
	private void updateBackground() {
		bgAngle+=bgAngleStep;
		if((bgAngle<0)||(bgAngle>360)) {
			bgSpeed=randomAbs(2)+3;
			// go back and forth within 0..360
			bgAngle=0;
			bgAngleStep=-bgAngleStep;
			if(bgAngleStep>0) {
				bgAngle=0;
			} else {
				bgAngle=360;
			}
		}
		bgX+=(sine(bgAngle)<<1)*bgSpeed;
		bgY-=(cosine(bgAngle)<<1)*bgSpeed;
	}
	
	/**
	 * Drops the logo to make room for the character sheets, which are loaded only once. Round 1 is
	 * the default the first time.
	 */
	private void startNewGame() {		
		logo=null;
		comboStep=0;
		if(characters==null) {
			characters=new Sprite("characters.png").split(44,70);
		}
		if(arrows==null) {
			arrows=new Sprite("bigarrow.png").split(16,16);
		}

		title=App.texts[18];
		if(selectedRound==0) {
			selectedRound=1;
		}
		screen=4;
	}
	
	private void paintCharacterSelect(Graphics g) {
		String name;
		if(characterIndex==0) {
			name=App.texts[15];
		} else if(characterIndex==1) {
			name=App.texts[16];
		} else {
			name=App.texts[17];
		}
		int charX=42;
		int charY=21;
		paintBackground(g);

		drawTitleBar(g,name,0,0,128);
		characters[characterIndex].draw(g,charX,charY);
		// Frames 2 and 3 are the left arrow and frames 0 and 1 the right arrow. Each pair
		// alternates every two frames.
		arrows[2+((frame>>1)&1)].draw(g,charX-16-5,(charY+54)>>1);
		arrows[((frame>>1)&1)^1].draw(g,((charX+44)+5),(charY+54)>>1);

		int titleY=(charY+70)+10;
		int titleW=80;
		drawTitleBar(g,title+selectedRound,(128-titleW)>>1,titleY,titleW);		
		int arrowAnim=((frame>>2)&1);
		// The up and down hints show only while the round can still change in that direction.
		if(selectedRound>1) {
			smallArrows[0].draw(g,59,(titleY-8)+arrowAnim-1);			
		}
		if(selectedRound<roundCount) {
			smallArrows[1].draw(g,59,(titleY+16)-arrowAnim+3);
		}
		
		paintArrows(g,true,true);
	}
	
	/**
	 * Left and right cycle through the three characters, and up and down change the round within 1
	 * to roundCount. Each of these keys also advances or resets comboStep.
	 */
	private void updateCharacterSelect() {
		if(wasKeyPressed(8)) {
			if(comboStep==0) {
				comboStep++;
			} else {
				if(comboStep==3) {
					comboStep++;
				} else {
					comboStep=0;					
				}
			}
			characterIndex--;
			if(characterIndex<0) {
				characterIndex=2;
			}
		} else if(wasKeyPressed(16)) {
			if(comboStep==1) {
				comboStep++;
			} else {
				if(comboStep==4) {
					comboStep++;
				} else {
					comboStep=0;					
				}
			}
			characterIndex++;
			if(characterIndex>2) {
				characterIndex=0;
			}
		} else if(wasKeyPressed(2)) {
			if(comboStep==2) {
				comboStep++;
			} else {
				comboStep=0;
			}
			if(selectedRound>1) {
				selectedRound--;
			}
		} else if(wasKeyPressed(4)) {
			if(comboStep==5) {
				// key sequence completed: unlock all rounds
				roundCount=26;
			} else {
				comboStep=0;
			}
			if(selectedRound<roundCount) {
				selectedRound++;
			}
		} else if(wasKeyPressed(1024)) {
			arrows=null;
			characters=null;
			// The round travels in state; case 5 of updateState passes it to startPlay. The early
			// return skips the background update for this frame.
			state=(short)selectedRound;
			screen=5;
			return;
		} else if(wasKeyPressed(2048)) {
			setMenu(mainMenu);
		}
		updateBackground();
	}
	
	/**
	 * state 30 starts a countdown in updateLogoScreen.
	 */
	private void initLogo() {
		// show logo screen with side scrolling
		logo=new Sprite("cn.png");
		state=30;
	}
	
	/**
	 * Counts state down from 30. At 19 it reads app properties, fills default highscores, loads
	 * saved settings and swaps to the second logo. At 0 it starts the splash slide, and once the
	 * slide ends state becomes -1, which moves on to the intro.
	 */
	private void updateLogoScreen() {
		if(state==-1) {
			logo=null;
			startIntro();
			loadImages();
		} else
		if(state>0) {
			// initialize phase
			if(state==19) {
				reset();
				readAppProperties();
				
				highscores=new int[10];
				highscoreNames=new String[10];
				int index=10;
				while(index-->0) {
					// Defaults run from 1000 at index 0 down to 100 at index 9, and names cycle
					// through the three character names by index % 3.
					highscores[index]=(10-index)*100;
					int m=index%3;
					if(m==0) {
						highscoreNames[index]=App.texts[15];
					} else
					if(m==1) { 
						highscoreNames[index]=App.texts[16];
					} else {
						highscoreNames[index]=App.texts[17];
					}
				}

				// Writes into the arrays filled just above, so they must exist first. With no
				// record saved the defaults stay.
				loadSettings("EdEddEddy");
				logo=new Sprite("ms.png");
			}
			state--;
			if(state==0) {
				if(splash==null) {
					splash=new Sprite("splash.png");
				}
				resetSlide(32);
			}
		} else {
			// scroll along
			boolean complete=wasKeyPressed(1024)||advanceSlide(splash);
			if(complete) {
				state=-1;
			}
		}
	}
	
	private void paintLogoScreen(Graphics g) {
		g.setClip(0,0,128,128);
		g.setColor(0xffffff);
		g.fillRect(0,0,128,128);
		logo.draw(g,(128-logo.width)>>1,(128-logo.height)>>1);
		
		if(state<=0) {
			paintSlide(g,splash);
		}
	}

	private void resetSlide(int spd) {		
		slideX=0;
		splashOffset=0;
		splashVelocity=spd;
		clearKeys();
	}

	/**
	 * Left of slideX the image is drawn in place. Inside the 26-pixel column it is shifted
	 * vertically by splashOffset, which shows the next strip rolling in.
	 */
	private void paintSlide(Graphics g,Sprite image) {
		g.setClip(0,0,(slideX),128);
		image.drawWrapped(g,(128-image.width)>>1,(128-image.height)>>1);
		
		int columnWidth=24+2;
		g.setClip(slideX,0,columnWidth,128);
		// Example: image height 128 and splashOffset 32 give y = 96; splashOffset -32 gives y =
		// -96.
		int columnY=(splashOffset>=0)?((image.height-(splashOffset))):((-image.height-(splashOffset)));
		image.drawWrapped(g,(128-image.width)>>1,columnY);
	}
	
	/**
	 * Moves the column by splashVelocity until it passes plus or minus the image height. Then it
	 * steps 26 pixels right and reverses direction. With velocity 32 and height 128 each column
	 * takes 5 frames (160 > 128); it returns true once slideX reaches the image width.
	 */
	private boolean advanceSlide(Sprite image) {
		splashOffset+=splashVelocity;
		if((splashOffset>image.height)||(splashOffset<-image.height)) {			
			splashOffset=0;			
			slideX+=24+2;
			splashVelocity=-splashVelocity;
			if(slideX>=image.width) {
				splashOffset=64;
				return true;
			}
		}
		return false;
	}

	/**
	 * Reloads pak 0 in case it was switched, and frees the background for the splash. Both halves
	 * of the logo start above the screen in 8.8 fixed point: splashOffset holds the left half and
	 * slideX the right half.
	 */
	private void startIntro() {
		loadPak("/pak_0.bin");
		background=null;
		if(splash==null) {
			splash=new Sprite("splash.png");
		}
		if(logo==null) {
			logo=new Sprite("logo.png");
		}
		state=0;
		splashOffset=-(logo.height<<8);
		splashVelocity=0;
		slideX=-(logo.height+20)<<8;
		slideSpeed=0;
		frame=0;
		keyState=0;
		clearKeys();
		screen=2;
		playTrack(0);
	}

	/**
	 * Phases: 0 drops in the two logo halves with a blinking prompt, 1 draws one still frame, 2
	 * reveals the background with a slide, and 3 slides the menu box in.
	 */
	private void paintIntro(Graphics g) {
		if(state==0) {
			splash.draw(g,(128-splash.width)>>1,(128-splash.height)>>1);
			if((frame&4)!=0) {
				drawOutlinedText(g,App.texts[22],64,96,Graphics.HCENTER|Graphics.TOP);
			}
			
			g.setClip(0,0,64,128);
			logo.drawWrapped(g,(128-logo.width)>>1,splashOffset>>8);
			g.setClip(64,0,64,128);
			logo.drawWrapped(g,(128-logo.width)>>1,slideX>>8);
		} else 
		if(state==1) {
			splash.draw(g,(128-splash.width)>>1,(128-splash.height)>>1);
			logo.draw(g,(128-logo.width)>>1,0);
		} else
		if(state==2) {
			paintSlide(g,background);
			g.setClip(0,0,128,128);
			logo.drawWrapped(g,(128-logo.width)>>1,0);
		} else
		if(state==3) {
			paintMenu(g,splashOffset);
		}
	}
	
	private void updateIntro() {
		if(state==0) {
			// Adds 260 (about one pixel in 8.8) per frame as gravity. On hitting y=0 each half
			// bounces back at half speed.
			splashVelocity+=260;
			slideSpeed+=260;
			splashOffset+=splashVelocity;
			slideX+=slideSpeed;
			if((splashOffset>>8)>0) {
				splashOffset=0;
				splashVelocity>>=1;
				splashVelocity=-splashVelocity;
			}
			if((slideX>>8)>0) {
				slideX=0;
				slideSpeed>>=1;
				slideSpeed=-slideSpeed;
			}
			// With no key for 150 frames, it goes to screen 5 with state 0, so startPlay gets
			// argument 0 and therefore character 0.
			if(frame>150) {
				state=0;
				screen=5;
				return;
			}
			// Any queued key or held key ends the bounce.
			if(hasKeys()||(keyState!=0)) {
				state=1;
			}
		} else if(state==1) {
			splash=null;
			initBackground();
			resetSlide(32);
			state=2;
		} else if(state==2) {
			if(advanceSlide(background)) {
				state=3;
				currentMenu=mainMenu;
				menuIndex=0;
			}
		} else if(state==3) {
			updateBackground();
			// Moves the menu box up 3 pixels per frame from the logo height until the offset drops
			// below 3, then shows the real menu.
			splashOffset-=3;
			if(splashOffset<3) {
				setMenu(mainMenu);
			}
		}
	}

	/**
	 * Each sheet is split into equal frames and loaded only if missing, so calling this again does
	 * not reload them.
	 */
	private void loadImages() {
		Play.reset();
		if(icons==null) {
			icons=new Sprite("icons.png").split(18,18);
		}
		if(pipes1==null) {
			pipes1=new Sprite("pipes1.png").split(23,23);
		}
		if(pipes2==null) {
			pipes2=new Sprite("pipes2.png");
		}
		if(smallArrows==null) {
			smallArrows=new Sprite("smallarrow.png").split(9,8);
		}
		if(tooltips==null) {
			tooltips=new Sprite("tooltips.png").split(12,11);
		}
	}
	
	/**
	 * Replaces the canvas with a form for the name. The game loop keeps running on screen 1000,
	 * which has no case in updateState or paint, until commandAction restores the canvas.
	 */
	private void showNameForm(String title,String playerName,int maxSize) {
		Form form=new Form(title);
		nameField=new TextField(null,playerName,maxSize,TextField.ANY);
		form.append(nameField);
		okCommand=new Command("OK",Command.OK,1);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/**
	 * Inserts the last score under the typed name and raises topScore if it was beaten, then
	 * returns to the canvas on the highscore page (screen 13).
	 */
	public void commandAction(Command cmd,Displayable displayable) {
		if(cmd==okCommand) {
			playerName=nameField.getString().trim();
			nameEntryPending=false;

			insertHighscore(Play.lastScore,playerName);
			if(Play.lastScore>topScore) {
				// remember top score
				topScore=Play.lastScore;
				// remember player name
				playerName=nameField.getString().trim();
			}			
			
			display.setCurrent(this);
			okCommand=null;
			nameField=null;
			clearKeys();
			showText(App.texts[7],buildHighscoreText());
			screen=13;
		}
	}
	
	/**
	 * Frees the menu images and closes the current pak before opening pak 1 for play. An argument
	 * of 0 forces character 0.
	 */
	private void startPlay(int arg) {
		screen=3;
		background=null;
		characters=null;
		splash=null;
		logo=null;
		closeResource(true);
		System.gc();
		loadPak("/pak_1.bin");
		playScreen=new Play(this,((arg==0)?0:characterIndex),arg);
	}

	/**
	 * A score must be strictly greater than the tenth entry to qualify.
	 */
	private boolean isHighscore(int score) {
		return score>highscores[9];
	}

	/**
	 * Shifts the entries below the slot down by one, which drops the old tenth entry.
	 */
	private void insertHighscore(int score,String name) {
		int index=findHighscoreSlot(score);
		for(int i=9;i>index;i--) {
			highscores[i]=highscores[i-1];			
			highscoreNames[i]=highscoreNames[i-1];			
		}
		highscores[index]=score;
		highscoreNames[index]=name;
	}
	
	/**
	 * Finds i where highscores[i] < score <= highscores[i-1]. With the defaults, a score of 450
	 * gives slot 6 (between 500 and 400). A score above the first entry falls through to 0.
	 */
	private int findHighscoreSlot(int score) {
		for(int i=9;i>0;i--) {
			if((score>highscores[i])&&
			   (score<=highscores[i-1])) {
				return i;
			}
		}
		return 0;
	}
	
	private String buildHighscoreText() {
		String result="";
		for(int i=0;i<10;i++) {
			result+=(i+1)+". "+highscoreNames[i]+" "+highscores[i]+"\n";
		}
		return result;
	}

	/**
	 * Upload is enabled only when the property equals "1" after trimming. The URL and codes are
	 * read only in that case.
	 */
	private void readAppProperties() {
		// read whether highscore upload is enabled
		String value=midlet.getAppProperty("ms-highscoreUpload");
	    if(value!=null) {
	    	uploadEnabled=value.trim().equals("1");
	    }
	    if(uploadEnabled) {
	    	// get upload url
			value=midlet.getAppProperty("ProvisionX-Highscore-Url");
			if(value!=null) {
				uploadUrl=value.trim();
			}
	    	// get game code
			value=midlet.getAppProperty("ProvisionX-Highscore-gameCode");
			if(value!=null) {
				gameCode=value.trim();
			}
	    	// get portal code
			value=midlet.getAppProperty("ProvisionX-Highscore-portalCode");
			if(value!=null) {
				portalCode=value.trim();
			}
	    }
	}
	
	/**
	 * Body layout: int request type, UTF portal code, UTF game code, then UTF name/value pairs.
	 * Type 2 asks for the global list with an empty name and score; type 1 submits a score.
	 * Starting a thread on this object runs postScore, because running is already true.
	 */
	private void submitScore(int requestType,String gameCode,String portalCode,String playerName,String score) {
		try {
			postBuffer=new ByteArrayOutputStream();
			postStream=new DataOutputStream(postBuffer);
			postStream.writeInt(requestType);
			postStream.writeUTF(portalCode);
			postStream.writeUTF(gameCode);
			// <-- XOR starts here
			postHeaderSize=postBuffer.size();
			postStream.writeUTF("playerName");
			postStream.writeUTF(playerName);
			postStream.writeUTF("score");
			postStream.writeUTF(score);
			postStream.writeUTF("ep-gameCharacter");
			postStream.writeUTF(String.valueOf(characterIndex));
						
			new Thread(this).start();
			
			if(requestType==1) {
				// require name re-entry before the next upload
				nameEntryPending=true;				
			}
		} catch(Exception e) {
			showText(App.texts[8],App.texts[12]);
			screen=10;			
		}
	}

	/**
	 * Masks every body byte from postHeaderSize on with the key bytes. Each byte uses the key at
	 * its absolute position (i % key length), not its offset within the masked part.
	 */
	private void postScore() {
		HttpConnection conn=null;
		try {
			byte[] postData=postBuffer.toByteArray();
				
			String xorKey="XOR_KEY_PLACEHOLDER";
			if((xorKey!=null)&&(xorKey.length()>0)) {
				// XOR everything after the request header with the key
				byte[] keyBytes=xorKey.getBytes();
				for(int i=postHeaderSize;i<postData.length;i++) {
					postData[i]^=keyBytes[i%keyBytes.length];
				}
			}
			postBuffer.close();
			postStream.close();
				
			conn=(HttpConnection)Connector.open(uploadUrl);
 		    conn.setRequestMethod(HttpConnection.POST);
 		    conn.setRequestProperty("Content-Length",Integer.toString(postData.length));
 		    conn.setRequestProperty("Connection","close");
			
 		    OutputStream os=conn.openOutputStream();
 		    os.write(postData);
 		    os.flush();
 		    os.close();
		    
            DataInputStream dis=conn.openDataInputStream();
            if(conn.getResponseCode()==HttpConnection.HTTP_OK) {		    	
 		    	ByteArrayOutputStream responseBuffer=new ByteArrayOutputStream();
 		    	int nextByte=0;
 		    	while((nextByte=dis.read())!=-1) {
 		    		responseBuffer.write(nextByte);
 		    	}
 		    	byte[] responseData=responseBuffer.toByteArray();
 		    	responseBuffer.close();
		    	ByteArrayInputStream responseStream=new ByteArrayInputStream(responseData);
	            if(responseStream!=null) {
	    			DataInputStream strm=new DataInputStream(responseStream);
	    			
	    			// Response layout: long, int type, and for type 1 an int player rank (-1 when
	    			// absent), one skipped UTF, an int count capped at 10, then count name/score
	    			// UTF pairs.
	    			strm.readLong();	// skip header value
	    			int requestType=strm.readInt();
	    			if(requestType==1) {
	    				int playerScore=strm.readInt();
	    				strm.readUTF(); // skip unused field
	    				int count=strm.readInt();
	    				if(count>10) {
	    					count=10;
	    				}
	    				if(playerScore!=-1) {
	    					uploadResult=App.texts[13]+playerScore+"\n\n";
	    				} else {
	    					uploadResult="";
	    				}
	    				
	    				for(int i=0;i<count;i++) {
	    					uploadResult+=((i+1)+". "+strm.readUTF()+" "+strm.readUTF()+"\n");
	    				}
	    				uploadDone=true;
	    				showText(App.texts[8],uploadResult);
	    				screen=10;
	    			}
				}
            }
            dis.close();
	        if(conn!=null) {
	        	conn.close();
	        }
	        // Still waiting here means the status was not OK or the reply was not type 1, so an
	        // error page is shown.
	        if(screen==14) {
	        	// no list in the answer
	        	showText(App.texts[8],App.texts[12]);
	        	screen=10;
	        }
		} catch(Exception e) {
			try {
				conn.close();
			} catch(Exception x) {}
			showText(App.texts[8],App.texts[12]);
			screen=10;
		}
	}
	
	/**
	 * Pak layout: short header size, short entry count, then per entry a UTF name, an int offset
	 * added to the header size, and a short size. Asking for the already open pak does nothing. A
	 * read failure leaves the tables partly filled.
	 */
	public static void loadPak(String pak) {
		// check whether to switch resource bundle
		if(resourcePath.equals(pak)) {
			// no, do nothing
			return;
		}

		// clear previous resource
		closeResource(true);
		resourcePath=pak;
		
		try {
			resourceStream=new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath));
			short headerSize=resourceStream.readShort();
			resourceNames=new String[resourceStream.readShort()];
			resourceOffsets=new int[resourceNames.length];
			resourceSizes=new short[resourceNames.length];
			for(int i=0;i<resourceNames.length;i++) {
				resourceNames[i]=resourceStream.readUTF();
				// stored offsets are relative to the end of the header
				resourceOffsets[i]=headerSize+resourceStream.readInt();
				resourceSizes[i]=resourceStream.readShort();
			}
			resourcePos=headerSize;
		} catch(Exception e) {
			// load error
		}
	}
	
	/**
	 * Finds the entry by linear name search. The stream only moves forward, so an entry before the
	 * current position reopens the pak and skips from the start. Example: at position 500, an item
	 * at 300 reopens and skips 300, while an item at 800 skips 300 ahead. Returns null if the item
	 * is not found or a read fails.
	 */
	public static byte[] readResource(String itemName) {
		try {
			for(int i=0;i<resourceNames.length;i++) {
				if(itemName.equals(resourceNames[i])) {
					if((resourceStream==null)||(resourcePos>resourceOffsets[i])) {
						closeResource(false);
						resourceStream=new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath));
						resourceStream.skipBytes(resourceOffsets[i]);
					} else if(resourcePos<=resourceOffsets[i]) {
						resourceStream.skip(resourceOffsets[i]-resourcePos);
					}
	
					byte[] result=new byte[resourceSizes[i]];
					resourceStream.readFully(result);
					resourcePos=resourceOffsets[i]+resourceSizes[i];
					return result;
				}
			}
		} catch(Exception exe) {
		}

		return null;
	}
	
	/**
	 * With false, the index tables and path are kept so that readResource can reopen the same pak.
	 * Nothing is reset when no stream is open.
	 */
	public static void closeResource(boolean resetPointers) {
		if(resourceStream!=null) {
			if(resetPointers) {
				resourcePath="";
				resourceNames=null;
				resourceOffsets=null;
				resourceSizes=null;
			}
			try {
				resourceStream.close();
				resourceStream=null;
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Reads record 1 in exactly the order saveSettings writes it, including highscores from index
	 * 9 down. Returns false when the store is empty or a read fails, and the fields read before
	 * the failure keep their new values.
	 */
	public boolean loadSettings(String storeName) {
		boolean result=false;
		RecordStore store=null;
		try {
			store=RecordStore.openRecordStore(storeName,true);
			int count=store.getNumRecords();
			// check for data presence
			if(count>0) {
				byte[] dst=store.getRecord(1);
				ByteArrayInputStream byteStream=new ByteArrayInputStream(dst);
				DataInputStream strm=new DataInputStream(byteStream);
				soundOn=strm.readBoolean();
				musicOn=strm.readBoolean();
				roundCount=strm.readInt();
				nameEntryPending=strm.readBoolean();
				
				// read highscores
				topScore=strm.readInt();
				playerName=strm.readUTF();
				
				int i=10;
				while(i-->0) {
					highscoreNames[i]=strm.readUTF();
					highscores[i]=strm.readInt();
				}
			
				strm.close();
				byteStream.close();
				result=true;
			}
			store.closeRecordStore();
		} catch(Exception e) {
			try {
				store.closeRecordStore();
			} catch(Exception x) {}
		}
		return result;
	}

	/**
	 * Writes one record, adding it on first save and overwriting record 1 afterwards.
	 */
	public boolean saveSettings(String storeName) {
		try {
			RecordStore store=RecordStore.openRecordStore(storeName,true);
			ByteArrayOutputStream byteStream=new ByteArrayOutputStream(); 
			DataOutputStream strm=new DataOutputStream(byteStream);
			strm.writeBoolean(soundOn);
			strm.writeBoolean(musicOn);
			strm.writeInt(roundCount);
			strm.writeBoolean(nameEntryPending);
			
			// write highscores
			strm.writeInt(topScore);
			strm.writeUTF(playerName);

			int i=10;
			while(i-->0) {
				strm.writeUTF(highscoreNames[i]);
				strm.writeInt(highscores[i]);					
			}
			byte[] src=byteStream.toByteArray();
			strm.close();
			byteStream.close();
			if(store.getNumRecords()<=0) {
				store.addRecord(src,0,src.length);				
			} else {
				store.setRecord(1,src,0,src.length);				
			}
			store.closeRecordStore();
			return true;
		} catch(Exception e) {
		}
		return false;
	}
	
	public void showText(String header,String text) {
		// The wrap width 128 - 34 = 94 matches the text clip width in paintPage.
		setPage(header,wrapText(text,128-(17+17),font));
	}
	
	/**
	 * Restarts the background drift except for pages over play or the pause menu. scrollMax =
	 * lines*10 - 68; for example 12 lines give 52, and 5 lines give 0.
	 */
	private void setPage(String text,String[] description) {
		if((screen!=11)&&(screen!=3)) {
			initBackground();
		}
		title=text;
		items=description;
		scrollPos=0;
		scrollMax=(items.length*10)-97+26+3;
		if(scrollMax<0) {
			scrollMax=0;
		}
		keyState=0;
	}
	
	public void paintPage(Graphics g) {
		g.setClip(0,0,128,128);
		if(screen!=3) {
			drawTitleBar(g,title,0,0,128);
		}
		g.setFont(font);
		
		// Up to 7 lines, the box grows as lines*10 + 28; after that it stays at 97 and scrolls.
		// Example: 3 lines give 58 high at y = 27 + 16 = 43.
		int boxH=((items.length*10)<71)?((items.length*10)+26+2):97;
		int boxX=4;
		int boxY=((112-boxH)>>1)+16;
		drawFrame(g,boxX,boxY,128-8,boxH);
		int arrowAnim=((frame>>2)&1);
		if(screen!=3) {
			if(scrollPos>0) {
				smallArrows[0].draw(g,59,(boxY-8)+1+arrowAnim);
			}
			if(scrollPos<scrollMax) {
				smallArrows[1].draw(g,59,((boxY+boxH)-2)-arrowAnim);
			}
		}

		g.setColor(0xffffff);		
		boxX+=13;
		boxY+=13;
		int clipH=boxH-(13+13);
		g.setClip(boxX,boxY,94,clipH);
		int ypos=boxY-scrollPos;
		for(int i=0;i<items.length;i++) {
			// Only lines within one row of the clip band are drawn.
			if((ypos>=boxY-10)&&(ypos<=boxY+clipH)) {
				g.drawString(items[i],64,ypos,Graphics.HCENTER|Graphics.TOP);
			}
			ypos+=10;
		}
		if(screen!=3) {
			paintArrows(g,true,false);
		}
	}
	
	/**
	 * Uses held keys rather than the queue, so the page scrolls 10 pixels every frame while up or
	 * down is held.
	 */
	private void scrollPage() {
		if((keyState&2)!=0) {
			scrollPos-=10;
			if(scrollPos<0) {
				scrollPos=0;
			}
		} else if((keyState&4)!=0) {
			scrollPos+=10;
			if(scrollPos>scrollMax) {
				scrollPos=scrollMax;
			}
		}		
	}

	/**
	 * Fills the box colour, puts corner images at three corners plus pipes2 at the bottom right,
	 * then draws light stripes with dark edges along the four sides. The sizes assume corners 23
	 * pixels across and stripes 7 wide.
	 */
	private void drawFrame(Graphics g,int px,int py,int w,int h) {
		int radius=23;
		g.setColor(0x6c75ff);
		g.fillRect(px,py+5,w-3,h-11);
		pipes1[0].draw(g,px,py+1);
		pipes1[1].draw(g,(px+w)-radius,py-1);
		pipes1[2].draw(g,px-2,(py+h)-radius);
		pipes2.draw(g,((px+w)-pipes2.width)+1,(py+h)-radius);

		g.setColor(0xd1e3ff);
		int stripeLength=7;
		g.fillRect(px+radius,py+1,w-(radius+radius),stripeLength);
		g.fillRect((px+radius)-2,py+h-stripeLength-2-1,(w-radius)-pipes2.width+3,stripeLength);
		g.fillRect(px+1,py+radius+1,stripeLength,h-(radius+radius)-1);
		int colX=(px+w)-stripeLength-2;
		g.fillRect(colX,py+radius-1,stripeLength,h-(radius+radius)+2);

		// draw dark outlines
		g.setColor(0);
		g.fillRect(px+radius,py+1,w-(radius+radius),2);
		g.fillRect(px+radius,(py+stripeLength)+1,w-(radius+radius),2);
		g.fillRect(px,py+radius+1,2,h-(radius+radius)-1);
		g.fillRect((px+stripeLength)+1,py+radius+1,2,h-(radius+radius)-1);
		g.fillRect(px+w-3,py+radius-1,2,h-(radius+radius)+2);
		g.fillRect((px+w)-10,py+radius-1,2,h-(radius+radius)+2);
		g.fillRect((px+radius)-2,(py+h)-4,(w-radius)-pipes2.width+3,2);
		g.fillRect((px+radius)-2,((py+h)-4)-7,(w-radius)-pipes2.width+3,2);
	}
	
	/**
	 * Draws a black shadow, then the fill and a light outline. The text is always centred at x 64,
	 * whatever px and w are.
	 */
	private void drawTitleBar(Graphics g,String text,int px,int py,int w) {
		g.setColor(0);
		g.fillRoundRect(px+2,py+2,w-2,16,8,8);
		g.setColor(0x6c75ff);
		g.fillRoundRect(px,py,w-2,16,8,8);
		g.setColor(0xd1e3ff);
		g.drawRoundRect(px+1,py+1,w-4,14,8,8);

		drawOutlinedText(g,text,64,py+3,Graphics.HCENTER|Graphics.TOP);
	}

	
	/**
	 * Builds each line by adding one word at a time, as found by findWrapEnd, while the trimmed
	 * text still fits the width. A newline ends a line early. If a single word is too wide, it is
	 * cut to the longest prefix that fits; otherwise the line ends before the word that
	 * overflowed.
	 */
	private static String[] wrapText(String textString,int width,Font font) {
		Vector lineVector=new Vector();
		int startPos=0;
		int lineStart=0;
		String line=null;
		int stringLength=textString.length();
		int searchPos;
		
		while(true) {
			searchPos=startPos;
			int newLinePosition=textString.indexOf('\n',searchPos);
			
			while(true) {
				int breakPoint=searchPos;
				searchPos=findWrapEnd(textString,searchPos);
				if((newLinePosition>-1)&&(newLinePosition<searchPos)) {
					searchPos=newLinePosition;
				}
				
				String subString=textString.substring(lineStart,searchPos).trim();
				if((font.stringWidth(subString))<=width) {
					line=subString;
					
					// Moves past the newline so that the next line starts after it.
					if(searchPos==newLinePosition) {
						searchPos++;
						break;
					}
					
					if((searchPos<stringLength)) {
						continue;
					}
				} else {
					if(breakPoint==lineStart) {
						// break word mid-way
						line=subString;
						int end=line.length()-1;
						while(end>0) {
							String head=line.substring(0,end);
							if((font.stringWidth(head))<=width) {
								line=head;
								searchPos=breakPoint+end;
								break;
							}
							end--;
						}
					} else {
						// keep the last part that fit
						searchPos=breakPoint;
					}
				}
				break;
			}
			
			lineVector.addElement(line);
			lineStart=searchPos;
			if(lineStart>=stringLength) {
				break;
			}
			startPos=searchPos;
		}

		String textLines[]=new String[lineVector.size()];
		lineVector.copyInto(textLines);
		return textLines;
	}

	/**
	 * Returns the end of the next word including its trailing space, or stops before a wide
	 * character so that CJK text can break between any two characters. A wide character at
	 * searchPos counts as a word on its own.
	 */
	private static int findWrapEnd(String textString,int searchPos) {
		if((searchPos<textString.length())&&isWideChar(textString.charAt(searchPos))) {
			return searchPos+1;
		}
		
		int length=textString.length();
		int nextSpacePosition;
		while((nextSpacePosition=textString.indexOf(' ',searchPos))==0) {
			// while space found, skip
			searchPos++;
		}
		if(nextSpacePosition==-1) {
			nextSpacePosition=length;
		} else {
			nextSpacePosition++;
		}
		
		for(int i=searchPos+1;i<nextSpacePosition;i++) {
			if(isWideChar(textString.charAt(i))) {
				return i;
			}
		}
		
		return nextSpacePosition;
	}
	
	/**
	 * Code points in the CJK blocks below the Hangul syllables, the CJK compatibility ideographs
	 * and the full-width forms.
	 */
	private static boolean isWideChar(int c) {
		return ((c>=0x2e80)&&(c<0xac00))||
		       ((c>=0xf900)&&(c<0xfb00))||
		       ((c>=0xff00)&&(c<0xffe0));
	}

	/**
	 * During play only select (1024) and 2048 are queued, so movement keys do not fill the menu
	 * queue; every key is still recorded in keyState.
	 */
	public void keyPressed(int keyCode) {
		int key=mapKey(keyCode);
		// outside the game every key goes to the key buffer
		
		if(screen!=3) {
			pushKey(key);
		} else if((key==2048)||(key==1024)) {
			pushKey(key);
		}
		// always track held keys
		keyState|=key;
	}

	public void keyReleased(int keyCode) {
		keyState&=~mapKey(keyCode);
	}
	
	/**
	 * The digit keys are checked first, then game actions, and 512 marks any other key. Key code
	 * -6 also maps to select, and -7 to 2048.
	 */
	private int mapKey(int keyCode) {
		if((keyCode==KEY_NUM5)||(keyCode==-6)) {
			return 1024;
		}
		if(keyCode==-7) {
			return 2048;
		}
		if(keyCode==KEY_NUM2) {
			return 2;
		}
		if(keyCode==KEY_NUM8) {
			return 4;
		}
		if(keyCode==KEY_NUM4) {
			return 8;
		}
		if(keyCode==KEY_NUM6) {
			return 16;
		}
		
		int gameAction=getGameAction(keyCode);
		switch(gameAction) {
			case UP:{
				return 2;
			}
			case DOWN:{
				return 4;
			}
			case LEFT:{
				return 8;
			}
			case RIGHT:{
				return 16;
			}
			case FIRE:{
				return 1024;
			}
		}
		return 512;
	}
	
	/**
	 * When the buffer is full, the oldest key is dropped.
	 */
	public static void pushKey(int key) {
		// add to key buffer
		keyBuffer[keyTail++]=key;
		if(keyTail>=3) {
			keyTail=0;
		}
		// check if head has to be moved
		if(keyTail==keyHead) {
			keyHead++;
			if(keyHead>=3) {
				keyHead=0;
			}
		}
	}
	
	/**
	 * Scans from oldest to newest. A match empties the whole queue, which also drops the other
	 * keys waiting in it.
	 */
	public static boolean wasKeyPressed(int key) {
		int i=keyHead;
		while(i!=keyTail) {
			if(keyBuffer[i]==key) {
				// clear buffer after match
				keyTail=keyHead=0;
				return true;
			}
			i++;
			if(i==3) {
				i=0;
			}
		}
		return false;
	}
	
	public static boolean hasKeys() {
		return keyTail>keyHead;
	}
	
	public static void clearKeys() {
		keyTail=keyHead=0;
	}
	
	/**
	 * Runs one tick of the current screen, then advances frame even on screens without a case.
	 */
	private void updateState() {
		// let state modules update themselves
		switch(screen) {
			case 2: {
				updateIntro();
				break;
			}
			case 0: {
				updateLogoScreen();
				break;
			}
			case 4: {
				updateCharacterSelect();
				break;
			}
			case 5: {
				// state still holds the round set on character select, or 0 when coming from the
				// intro timeout.
				startPlay(state);
				screen=3;
				break;
			}
			case 3: {
				playScreen.update(keyState);
				break;
			}
			case 7:
			case 11: {
				handleMenuKeys();
				break;
			}
			// Ends the session and goes back to pak 0. It asks for a name only when the last score
			// qualifies; otherwise it returns to the main menu.
			case 9: {
				playScreen.finish();
				playScreen=null;
				System.gc();

				loadPak("/pak_0.bin");
				if(isHighscore(Play.lastScore)) {
					showNameForm(App.texts[10],playerName,12);
					screen=1000;
				} else {
					// do not go to highscore screen
					if(logo==null) {
						logo=new Sprite("logo.png");
					}
					initBackground();
					setMenu(mainMenu);
				}
				break;
			}			
			case 12: {
				scrollPage();
				if(wasKeyPressed(1024)) {
					pause();
				}
				break;
			}
			// Text pages 8, 6, 13 and 10 all run the block below. Closing a page returns to the
			// highscore menu when it came from there (screen 10) and upload is on, otherwise to
			// the main menu.
			case 8: {
				// fall-through
			}
			case 6:
			case 13: {
				// fall-through
			}
			case 10: {
				updateBackground();
				scrollPage();
				if(wasKeyPressed(1024)) {
					if(screen==10) {
						setMenu(uploadEnabled?highscoreMenu:mainMenu);
					} else {
						setMenu(mainMenu);
					}
				}
				break;
			}
		}
		// advance frame counter
		frame++;
	}
	
	public void paint(Graphics g) {
		switch(screen) {
			case 2: {
				paintIntro(g);
				break;
			}
			case 0: {
				paintLogoScreen(g);
				break;
			}
			// Plain status screens shown for one frame while loading or finishing, and while an
			// upload is pending.
			case 5:
			case 9:
			case 14: {
				g.setColor(0x6c75ff);
				g.fillRect(0,0,128,128);
		
				String text;
				if(screen==14) {
					text=App.texts[11];
				} else {
					text=App.texts[21];
				}
				drawOutlinedText(g,text,64,59,Graphics.HCENTER|Graphics.TOP);
				break;
			}
			case 10:
			case 6:
			case 8:
			case 13: {
				paintBackground(g);
				paintPage(g);
				break;
			}
			case 12: {
				playScreen.paint(g);
				paintPage(g);
				break;
			}
			case 4: {
				paintCharacterSelect(g);
				break;
			}
			// The pause menu falls through so that the paused play field is drawn underneath it.
			case 11: {
				// fall-through
			}
			case 3: {
				playScreen.paint(g);
				if(screen!=3) {
					paintMenu(g,0);
				}
				break;
			}
			case 7: {
				paintMenu(g,0);
				break;
			}
		}
	}
	
	/**
	 * Pauses when the canvas is hidden, for example by an incoming call.
	 */
	public void hideNotify() {
		pause();
	}
	
	public void showNotify() {
	}
	
	/**
	 * The first call starts the loop. Later calls come from submitScore and send the upload on
	 * their own thread.
	 */
	public void run() {
		if(running) {
			// the game loop is already running, so this is the upload thread
			postScore();
			return;
		}

		// running is not true, so it's the main game loop
		running=true;		
		// application game loop
		while(running) {
			// remember when game loop was entered
			long startTime=System.currentTimeMillis();

			updateState();

			repaint();			
			serviceRepaints();
			// slow down to 60ms/frame (~17fps)
			long frameTime=System.currentTimeMillis()-startTime;
			// Example: a tick of 25 ms sleeps 35 ms; a tick over 60 ms does not sleep at all.
			if(frameTime<60) {
				try {
					Thread.sleep(60-frameTime);
				} catch(Exception e) {}
			}
		}
	}

	public void quitGame() {
		// let the midlet clean up
		midlet.destroyApp(true);
		// notify framework
		midlet.notifyDestroyed();
	}

	public static int randomInt(int max) {
		// The sign of nextInt is kept, so the result lies from -(max-1) to max-1.
		return random.nextInt()%max;
	}

	public static int randomAbs(int max) {
		return Math.abs(random.nextInt()%max);
	}
	
	/**
	 * Expects 0 to 359 degrees. The exact quarter angles are returned directly.
	 */
	public static int sine(int angle) {
		// the table holds one quadrant, mirrored into the others
		if(angle<90) {
			return sineTable[angle];
		} else if(angle==90) {
			return 127;
		} else if(angle<180) {
			return sineTable[180-angle];
		} else if(angle==180) {
			return 0;
		} else if(angle<270) {
			return -sineTable[angle-180];
		} else if(angle==270) {
			return -127;
		} else if(angle<360) {
			return -sineTable[360-angle];
		}
	
		return 1;
	}
	
	/**
	 * cos(a) = sin(a + 90), with the shifted angle wrapped by one turn into 0..359.
	 */
	public static int cosine(int angle) {
		angle+=90;
		if(angle<0) {
			angle+=360;
		} else if(angle>359) {
			angle-=360;
		}
		return sine(angle);
	}
	
}
