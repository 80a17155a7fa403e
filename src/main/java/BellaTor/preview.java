/*
 * Displays the picture at a file-system path as a form item titled with that path, and returns to
 * the given fdir screen on its back command. ShowPreview reads the whole file into memory and
 * decodes it; on any failure the item is still appended, with a null image.
 */
package BellaTor;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

//  =========================================================
//　プレビュー表示
//  =========================================================
final class preview extends Form implements ItemCommandListener{
	private fdir m_f=null;
	//コンストラクタ
	public preview(String path,fdir f) {
		super("");
		m_f=f;
		ShowPreview(path);			
	}
	//プレビュー表示
	private void ShowPreview(String path){
		FileConnection fc = null;
		InputStream in = null;
		Image image=null;
        try {
        	fc=(FileConnection)Connector.open(path,Connector.READ);
			in=fc.openInputStream();
			// The buffer is sized from fileSize(), so the entire file is held in memory before
			// decoding.
			byte[] buf=new byte[(int)fc.fileSize()];
			new DataInputStream(in).readFully(buf);
			in.close();
			fc.close();
			image=Image.createImage(buf, 0, buf.length);
			buf=null;
        }catch(Exception ex){
        	try{if(in!=null) in.close();if(fc!=null) fc.close();}catch(Exception e){}
        }
        //表示
        setTitle(path);
        // deleteAll clears the form before the single image item is added.
        deleteAll();
		// When loading failed, image is null and the item falls back to its alternate text.
		ImageItem imageItem=new ImageItem("",image,ImageItem.LAYOUT_2|ImageItem.LAYOUT_CENTER,"なし",ImageItem.PLAIN);
		imageItem.addCommand(new Command("戻る",Command.SCREEN,0));
		imageItem.setItemCommandListener(this);
		append(imageItem);
	}
	//戻るボタン
	public void commandAction(Command command, Item item) {
		// Returns to the fdir screen passed to the constructor.
		Display.getDisplay(app.midlet).setCurrent(m_f);
	}
}
