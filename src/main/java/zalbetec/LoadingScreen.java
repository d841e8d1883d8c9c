/*
 * Draws a black screen with "loading..." in the centre, in a grey that pulses with Master.pulse;
 * it ignores keys and updates and never leaves by itself.
 */
package zalbetec;

import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends BaseScreen {
	
	public final void paintScreen(Graphics g){
		resetGraphics(g);
		g.setColor(0xff000000);
		g.fillRect(0,0,screenWidth,screenHeight);
		int grey = 170 + (Master.pulse/3);
		g.setColor(0xff000000 + (grey * 0x00010000) + (grey * 0x00000100) + grey);
		g.setFont(Master.font);
		g.drawString("loading...",centerX,centerY,Graphics.BOTTOM|Graphics.HCENTER);
	}
	public final void updateScreen(){

	}
	public final void handleKey(int keyCode){

	}
	public final void nextScreen(){
	}
}
