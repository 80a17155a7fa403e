/*
 * Shows an about screen with the program title, the version taken from the MIDlet's
 * "MIDlet-Version" property and several credit lines. paint draws everything into an off-screen
 * image first and then copies that image to the canvas. The OK command, like any command, returns
 * the display to the main frame held in app.f.
 */
package BellaTor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class about extends Canvas implements CommandListener {
	
	private Image imgOff;
	private Graphics graOff;
	
	about() {
		super();
		Command okCommand = new Command("OK", Command.SCREEN, 0);
		addCommand(okCommand);
		setCommandListener(this);
	}
	
	protected void paint(Graphics g) {
		// The buffer is recreated when it is missing or when the canvas height has changed; a
		// change in width alone keeps the old buffer.
		if (imgOff==null || imgOff.getHeight()!=getHeight()) {
			imgOff = Image.createImage(getWidth(), getHeight());
			graOff = imgOff.getGraphics();
		}	
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		graOff.setFont(fnt);
		String str = "BellaTor";
		// Centres the title horizontally: for a 240-pixel width and a 100-pixel string, x is 70.
		int x = (imgOff.getWidth() - fnt.stringWidth(str))/2;
		// Places the text block so that a span of about 100 pixels is vertically centred; on a
		// 300-pixel-high canvas, y starts at 100.
		int y = (imgOff.getHeight() - 100)/2;
		graOff.setColor(0x000000);
		graOff.drawString(str, x, y, Graphics.LEFT|Graphics.TOP);
		y += fnt.getHeight() + 20;
		fnt = Font.getDefaultFont();
		graOff.setFont(fnt);
		x = imgOff.getWidth() / 2;
		graOff.drawString("バージョン " + app.midlet.getAppProperty("MIDlet-Version"), x, y, Graphics.HCENTER | Graphics.TOP);
		y += fnt.getHeight() + 10;
		graOff.drawString("Copyright(c)2005-2006", x, y, Graphics.HCENTER | Graphics.TOP);
		y += fnt.getHeight() + 4;
		graOff.drawString("yamada", x, y, Graphics.HCENTER | Graphics.TOP);
		y += fnt.getHeight() + 4;
		graOff.drawString("yamada@mail.example", x, y, Graphics.HCENTER | Graphics.TOP);
		y += fnt.getHeight() + 10;
		graOff.drawString("フリーウェア", x, y, Graphics.HCENTER | Graphics.TOP);

		g.drawImage(imgOff, 0, 0, Graphics.LEFT|Graphics.TOP);
	}
	public void commandAction(Command c, Displayable d) {
		Display.getDisplay(app.midlet).setCurrent(app.f);
	}
}
