/*
 * Keeps the sound and music switches and at most one MIDI player; playTrack closes the current
 * player before loading the numbered track resource.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class Base extends Canvas {

	public boolean soundOn;
	public boolean musicOn;
	private Player player;

	public void init(boolean fullScreen) {
		setFullScreenMode(fullScreen);
	}

	public void reset() {
		// the defaults
		soundOn=true;
		musicOn=true;
	}

	public void playTrack(int track) {
		if(soundOn&&musicOn) {
			stopSound();
			try {
				// If creating or starting the player fails, nothing plays and the game goes on.
				player=Manager.createPlayer(new ByteArrayInputStream(GameCanvas.readResource("track"+track+".mid")),"audio/midi");
				player.start();
			} catch(Exception e) {
				// no sound on this device
			}
		}
	}

	public void stopSound() {
		if(player!=null) {
			player.close();
			player=null;
		}
	}
}
