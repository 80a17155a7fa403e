/*
 * Entry MIDlet: its constructor stores itself, the shared frame and the start screen in static
 * fields, then shows the frame.
 */
package BellaTor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class app extends MIDlet {
	public void startApp() {}
	public void pauseApp() {}
	public void destroyApp(boolean b) {}

	static MIDlet midlet;
	static frame f;
	static start st;

	public app() {
		midlet = this;
		f = new frame();
		st = new start(f.m_path);
		Display.getDisplay(this).setCurrent(f);
	}
}
