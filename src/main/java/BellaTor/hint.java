/*
 * Shows the prepared source picture as a hint, drawn from the top-left of an offscreen buffer, and
 * its single OK command returns to the game canvas held in app.f.
 */
package BellaTor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//ヒント画面
final class hint extends Canvas implements CommandListener {
	private Image imgOff;//描画用
	private Graphics graOff;
	private Image m_imgSrc=null;//ソース画像
	//コンストラクタ
	public hint(Image imgSrc){
		m_imgSrc=imgSrc;
		Command c=new Command("OK",Command.SCREEN,0);
		addCommand(c);
		setCommandListener(this);
	}
	//描画いろいろ
	protected void paint(Graphics g){
		//オフスクリーンバッファが用意されていない場合
		if(imgOff==null || imgOff.getHeight()!=getHeight()){
			imgOff=Image.createImage(getWidth(), getHeight());
			graOff=imgOff.getGraphics();
		}
		// The buffer is not cleared between paints; only the picture area is redrawn each time.
		graOff.drawImage(m_imgSrc,0,0,Graphics.TOP|Graphics.LEFT);
		g.drawImage(imgOff,0,0,Graphics.TOP|Graphics.LEFT);
	}
	//OKコマンド
	public void commandAction(Command c, Displayable d) {
		Display.getDisplay(app.midlet).setCurrent(app.f);
	}
}
