/*
 * Browses the device file system to pick an image, starting from the file system roots. openDir
 * lists nextPath with a back or CANCEL entry, optional page links, one page of .jpg files with
 * thumbnails, and all subdirectories, then records nextPath as path. commandAction works out
 * nextPath from path and the chosen entry. It then reloads the listing on a new thread, hands the
 * file to app.st, or opens a preview.
 */
package BellaTor;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final class fdir extends List implements CommandListener {
	//=========================================================================================
	private String path;
	private String nextPath = "file:///";

	private Image[] icon = new Image[2];

	private Command[] command = new Command[2];

	/**
	 * Counts .jpg entries only, not all entries: it is the position of the first image shown, and
	 * it moves by m_pageNum per page link.
	 */
	private int m_index = 0;
	private int m_pageNum = 5;

	//-----------------------------------------------------------------------------------------
	public fdir() {
		super("画像選択", List.IMPLICIT);

		try {
			icon[0] = Image.createImage("/res/f.png");
			icon[1] = Image.createImage("/res/i.png");
		} catch (Exception e) { }

		command[0] = new Command("選択", Command.SCREEN, 0);
		super.setSelectCommand(command[0]);
		addCommand(command[0]);
		command[1] = new Command("表示", Command.SCREEN, 1);
		addCommand(command[1]);
		setCommandListener(this);

		openDir();
	}

	//-----------------------------------------------------------------------------------------
	void openDir() {
		Enumeration enm = null;

		int index;
		if (nextPath.equals("file:///")) {
			enm = FileSystemRegistry.listRoots();

		} else {
			FileConnection fc = null;

			try {
				fc = (FileConnection)Connector.open(nextPath, Connector.READ);
				enm = fc.list();
			} catch (Exception e) { return; }
		}

		this.setTitle(nextPath);
		this.deleteAll();

		String name = "..";
		if (nextPath.equals("file:///")) {
			this.append("CANCEL", null);
		} else {
			this.append(name, null);
		}
		
		index = 0;
		if (m_index > 0) {
			this.append("<< 前のページ", null);
		}
		
		// Directories are appended wherever they occur, so they show on every page. The next-page
		// link is added once, at the first image past the page; with m_index 5, images 5 to 9 are
		// shown and the link replaces image 10.
		while (enm.hasMoreElements()) {
			name = (String)enm.nextElement();
			if (name.toLowerCase().endsWith(".jpg")){
				if (index >= m_index && index < m_index + m_pageNum) {
					this.append(name, getIcon(nextPath + name));
				} else {
					if (index == m_index + m_pageNum) {
						this.append("次のページ >>", null);
					}
				}
				index++;
			} else if (name.toLowerCase().endsWith("/")) {
				this.append(name, icon[0]);
			}
		}
		
		path = nextPath;
	}

	//-----------------------------------------------------------------------------------------
	public void commandAction(Command c, Displayable s) {
		int index = getSelectedIndex();
		if(index < 0) { return; }
		String name = getString(index);

		if (name.equals("..")) {
			int pos = path.lastIndexOf('/', path.length() - 2);
			nextPath = path.substring(0, pos+1);
		} else {
			nextPath = path + name;
		}

		if (c == command[0]) {
			if (name.equals("CANCEL")) {
				Display.getDisplay(app.midlet).setCurrent(app.st);
				return;
			}
			
			if (name.equals("<< 前のページ")) {
				m_index -= m_pageNum;
				if (m_index < 0) {
					m_index = 0;
				}
				nextPath = path;
				// openDir does file I/O and decodes thumbnails, and here it runs on its own thread
				// rather than inside the command callback.
				Thread th = new Thread(){
					public void run() {
						openDir();
					}
				};
				th.start();
				return;
			} else if (name.equals("次のページ >>")) {
				m_index += m_pageNum;
				nextPath = path;
				Thread th = new Thread(){
					public void run() {
						openDir();
					}
				};
				th.start();
				return;
			}
			
			//ディレクトリ掘り下げ.
			if (nextPath.endsWith("/")) {
				Thread th = new Thread(){
					public void run() {
						openDir();
					}
				};
				th.start();
			}

			// .png files are accepted here, although openDir lists only .jpg files and
			// directories.
			if (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png")) {
				app.st.SetPath(nextPath);
				Display.getDisplay(app.midlet).setCurrent(app.st);
			}
		}

		if (c == command[1]) {
			if (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png")) {

				Display.getDisplay(app.midlet).setCurrent(new preview(nextPath, this));
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	private Image getIcon(String path) {
		int tw = 32;
		int th = 32;
		FileConnection fc = null;
		InputStream in = null;
		Image imgThumb = Image.createImage(tw, th);
		Image image = null;

		try {
			fc = (FileConnection)Connector.open(path, Connector.READ);
			in = fc.openInputStream();
	
			byte [] w = new byte[(int)fc.fileSize()];	// ファイル全体
			new DataInputStream(in).readFully(w);
			in.close();
			fc.close();
	
			image = Image.createImage(w, 0, w.length);	
		} catch (Exception e) {
			try {
				if (in != null) { in.close(); }
				if (fc != null) { fc.close(); }
			} catch (Exception e2) {}
			// Any read or decode failure gives back a blank 32x32 image.
			return(imgThumb);
		}

		try {
			Graphics g = imgThumb.getGraphics();

			int w = image.getWidth();
			// Samples a square region of the image's width. Each thumbnail pixel copies the source
			// pixel at (x*w/32, y*w/32) through a one-pixel clip; for w 320, pixel (3,0) takes
			// source (30,0).
			int h = w;
			for (int x = 0; x < tw; x++) {
				for (int y = 0; y < th; y++) {
					g.setClip(x, y, 1, 1);
					g.drawImage(image, -(x * w/tw), -(y * h/th), Graphics.LEFT | Graphics.TOP);
				}
			}
		} catch (Exception e) { }
		return(imgThumb);
	}
}
