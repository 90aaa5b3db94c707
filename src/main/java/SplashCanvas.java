/*
 * Splash screen that makes itself the current display as soon as it is built. On any key or
 * pointer press it cancels its timer, requests garbage collection and switches the display to the
 * screen given as next. Painting fills a solid background, then draws the logo image if it loaded,
 * or a title and three text lines if it did not.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * User interface canvas shown before application 
 * main menu does appear.
 */

public final class SplashCanvas extends Canvas {
  
	private Display display;
	private Displayable next;
	private Timer timer = new Timer();
	
	public static Image logo = null;
	
  	/**
 	   * Constructs SplashCanvas.
 	   */
  	public SplashCanvas(Display display, Displayable next) {
   		this.display = display;
   		this.next = next;
      logo = j2midlet.loadImage("/s7210.png");
   	  display.setCurrent(this);
  	}
    
    public void keyPressed(int keyCode) { close(); }
  	
    /**
     * Paints screen.
     *
     * @param g graphics instance
     */	
    public void paint(Graphics g) {
        // Background color.
        g.setColor(0xf9A941);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Text color.
        g.setColor(0x000000);
	
				if (logo == null) {
	        // Draw centered title text.
					g.drawString("j2 - контакт", this.getWidth()/2, 0, Graphics.TOP | Graphics.HCENTER);
			
			    Font createFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			    // Line spacing comes from the font in effect before the small font is set, plus 3
			    // pixels, so rows are spaced by that earlier font's height.
			    int textHeight = g.getFont().getHeight()+3;
			    g.setFont(createFont);            
			    String textPart1 = "Система мгновенного";
			    String textPart2 = "обмена сообщениями";
			    String textPart4 = "Нажмите кнопку...";
			    g.drawString(textPart1, this.getWidth()/2, 3+textHeight, Graphics.TOP | Graphics.HCENTER);
			    g.drawString(textPart2, this.getWidth()/2, 3+2*textHeight, Graphics.TOP | Graphics.HCENTER);
			    g.drawString(textPart4, this.getWidth()/2, 3+3*textHeight, Graphics.TOP | Graphics.HCENTER);
			  }
			  else {
			  	// With a top, horizontally centered anchor and y = (height - logo height) / 2, the
			  	// logo is centered vertically: a 320-pixel screen and a 100-pixel logo give y =
			  	// 110.
			  	g.drawImage(logo, this.getWidth()/2, (this.getHeight()-logo.getHeight())/2, Graphics.TOP|Graphics.HCENTER );
			  }
    }

    public void showNotify() {
    }

	public void pointerPressed(int x, int y) {
		close();
	}
  	
    private void close() {
    	timer.cancel();
		System.gc();
 		display.setCurrent(next);    
    }

}
