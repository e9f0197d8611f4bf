/*
 * Draws an image either whole or as one frame of it; split cuts a sheet into frames, row by row,
 * that all share the same Image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	public int width;
	public int height;
	private Image image;
	private int frameX;
	private int frameY;

	public Sprite(String name) {
		byte[] data=GameCanvas.readResource(name);
		image=Image.createImage(data,0,data.length);
		width=image.getWidth();
		height=image.getHeight();
	}

	public void draw(Graphics g,int x,int y) {
		g.drawRegion(image,frameX,frameY,width,height,0,x,y,Graphics.TOP|Graphics.LEFT);
	}

	public void drawTile(Graphics g,int x,int y) {
		// skip tiles off the screen
		if((x<128)&&(y<128)&&(x>-width)&&(y>-height)) {
			draw(g,x,y);
		}
	}

	public void drawWrapped(Graphics g,int x,int y) {
		// wrap round vertically within the sprite's own rows at the top
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();
		g.clipRect(x,0,width,height);
		// Java's % keeps the sign: with height 16, a y of -5 stays -5 and then becomes 11, so the
		// two copies land at 11 and -5.
		y%=height;
		if(y<0) {
			y+=height;
		}
		draw(g,x,y);
		draw(g,x,y-height);
		// Restores the caller's clip, which clipRect had narrowed.
		g.setClip(clipX,clipY,clipW,clipH);
	}

	public Sprite[] split(int w,int h) {
		// Leftover pixels are dropped; a 48×32 sheet cut into 16×16 frames gives 6 frames, with
		// frame 4 at (16,16).
		int columns=width/w;
		Sprite[] frames=new Sprite[columns*(height/h)];
		for(int i=0;i<frames.length;i++) {
			Sprite frame=new Sprite(image);
			frame.frameX=(i%columns)*w;
			frame.frameY=(i/columns)*h;
			frame.width=w;
			frame.height=h;
			frames[i]=frame;
		}
		return frames;
	}

	private Sprite(Image image) {
		this.image=image;
	}
}
