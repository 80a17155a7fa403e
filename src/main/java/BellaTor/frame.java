/*
 * Runs the picture puzzle canvas. A source image is cut into square cells of width
 * getWidth()/m_cols, and m_data records which piece and rotation sits in each cell of a main grid
 * and of a same-sized work grid. paint draws into an offscreen buffer and uses m_stat to choose
 * between the board (gamePaint plus DrawCursor) and an error or clear box drawn over it.
 * keyPressed moves the cursor, picks and swaps cells through OnSelected, rotates the piece in
 * rotation mode and checks for completion. LoadData in the constructor and SaveData on the suspend
 * command pass the fields through one record-store record, whose layout CreateSaveData and
 * LoadData must keep identical.
 */
package BellaTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class frame extends Canvas implements CommandListener {
	private Command command[] = new Command[5];
	private Image imgOff;		//描画用
	private Image m_imgSrc=null;//全体画像
	private Graphics graOff;//描画用
	/**
	 * Indices below m_rows*m_cols are the main grid and the next m_rows*m_cols are the work grid.
	 * Each value is pieceIndex*m_rot+rotation, and a negative value marks an empty cell.
	 */
	private data m_data;	//配列データ
	private int m_cursor=0;	//選択中のセル(カーソル)
	/**
	 * Holds a full m_data index, so a value of m_rows*m_cols or more means the selection is in the
	 * work grid.
	 */
	private int m_sel=-1;	//選択中のセル(選択)
	private int m_view=0;	//全体画像・作業画像 (0or1)
	private int m_mode=0;	//セル選択(0)・角度選択(1)
	private int m_rows=7,m_cols=6,m_rot=4;//縦・横セル数,回転角度数
	/**
	 * State 4 lasts for one paint only: paint draws the check view and then resets it to 0.
	 */
	private int m_stat=0; //0-通常,2-エラー(画像読み込み失敗),3-クリア,4-ピース確認
	//キーコード
	private static final int SA_KEY_CAMERA=9;
	private static final int SA_KEY_MY=10;
	private static final int SA_KEY_CLR=11;

	public String m_path="/res/sample.jpg";//ソース画像
	public boolean m_bContinue=false;//続きから再開で使用
	public String m_LastError="";//エラーメッセージ

	//コンストラクタ
	frame(){
		command[0] = new Command("ヒント", Command.ITEM, 1);
		command[1] = new Command("中断", Command.ITEM, 1);
		command[2] = new Command("ピース確認", Command.ITEM, 1);
		command[3] = new Command("新規ゲーム", Command.ITEM, 1);	
		command[4] = new Command("バージョン情報", Command.ITEM, 1);	
		addCommand(command[0]);
		addCommand(command[1]);
		addCommand(command[2]);
		addCommand(command[3]);
		addCommand(command[4]);
		setCommandListener(this);
		
		LoadData(); //セーブデータを読み込む
	}
	//描画
	protected void paint(Graphics g){
		//オフスクリーンバッファが用意されていない場合
		if(imgOff==null || imgOff.getHeight()!=getHeight()){
			imgOff=Image.createImage(getWidth(), getHeight());
			graOff=imgOff.getGraphics();
		}
		// States 2 and 3 do not clear the buffer, so their message box is drawn over whatever
		// board image is already in it.
		switch(m_stat){
		//===================
		case 0:
		case 4://エラーチェック
			gamePaint(m_stat==4);
			m_stat=0;
			break;
		//===================
		case 2://エラーあり
			{//テキスト描画
				Font f=Font.getDefaultFont();
				int w=f.stringWidth("エラー発生。初期化します。")+20;
				int h=f.getHeight()+6,y=(getHeight()-10)/2,x=(getWidth()-w)/2;
				graOff.setColor(0x00ffffff);
				graOff.fillRoundRect(x,y,w,h,10,10);
				graOff.setColor(0x00000000);
				graOff.drawRoundRect(x,y,w,h,10,10);
				graOff.drawString("エラー発生。初期化します。",
						x+10,y+4,Graphics.TOP|Graphics.LEFT);						
			}
			break;
		//===================
		case 3://ゲームクリア
			{//テキスト描画
				Font f=Font.getDefaultFont();
				int w=f.stringWidth("ゲームクリア!")+20;
				int h=f.getHeight()+6,y=(getHeight()-10)/2,x=(getWidth()-w)/2;
				graOff.setColor(0x00ffffff);
				graOff.fillRoundRect(x,y,w,h,10,10);
				graOff.setColor(0x00000000);
				graOff.drawRoundRect(x,y,w,h,10,10);
				graOff.drawString("ゲームクリア!",
						x+10,y+4,Graphics.TOP|Graphics.LEFT);						
			}
			break;
		//===================
		}
		g.drawImage(imgOff,0,0,Graphics.TOP|Graphics.LEFT);
	}
	//ゲーム画面描画
	private void gamePaint(boolean bError){
		Font f=Font.getDefaultFont();
		int x,y,r,c,w,h;

		if(m_view==0){
			//ステータス
			graOff.setColor(0x6464ff64);
			graOff.fillRect(0,0,getWidth(),getHeight());
			graOff.setColor(0x00646464);
			graOff.drawString("ここにピースを揃えます",getWidth()/2,2,
					Graphics.TOP|Graphics.HCENTER);						
			graOff.drawString("#キーで作業画面に切り替え",getWidth()/2,
					f.getHeight()+4,
					Graphics.TOP|Graphics.HCENTER);						
		}else{
			//ステータス
			graOff.setColor(0x00649664);
			graOff.fillRect(0,0,getWidth(),getHeight());
			graOff.setColor(0x00646464);
			graOff.drawString("ここは作業画面です",getWidth()/2,2,
					Graphics.TOP|Graphics.HCENTER);						
			graOff.drawString("#キーでメイン画面に戻る",getWidth()/2,
					f.getHeight()+4,
					Graphics.TOP|Graphics.HCENTER);						
		}
		//作業エリア
		graOff.setColor(0xff0000);
		// Cells are square and sized from the width: for example, a 240-pixel-wide canvas with 6
		// columns gives 40x40 cells.
		w=getWidth()/m_cols;h=w;
		for(r=0;r<m_rows;r++){
			// The work view reads the second half of m_data, starting at row m_rows.
			int start=(m_view==0?r*m_cols:(m_rows+r)*m_cols);
			for(c=0;c<m_cols;c++){
				int value=m_data.getValue(start+c);
				if(value>=0){
					// Example with 6 columns and 4 rotations: value 53 gives rotation 53%4=1 (90
					// degrees) and piece 13, which is source column 13%6=1, row 13/6=2.
					int val=value%(m_rows*m_cols*m_rot);
					int rot;
					switch(val%m_rot){
					case 1:rot=Sprite.TRANS_ROT90;break;
					case 2:rot=Sprite.TRANS_ROT180;break; 
					case 3:rot=Sprite.TRANS_ROT270;break;
					default:rot=Sprite.TRANS_NONE;break;
					}
					x=val/m_rot%m_cols;
					y=val/m_rot/m_cols;
					graOff.drawRegion(m_imgSrc,x*w,y*h,w,h,rot,c*w,r*h,Graphics.TOP|Graphics.LEFT);
				}
				// A cell counts as correct only when it holds its own piece index r*m_cols+c at
				// rotation 0; any other cell gets an X.
				if(bError && value!=(r*m_cols+c)*m_rot){//エラー表示
					graOff.drawLine(c*w,r*h,(c+1)*w-1,(r+1)*h-1);
					graOff.drawLine((c+1)*w-1,r*h,c*w,(r+1)*h-1);
				}
			}
		}
		// The cursor is left out in check mode so only the X marks show.
		if(!bError) DrawCursor();
	}
	//パラメータ（ソース画像ファイル名、縦・横セル数）
	public void SetParam(String path,int rows,int cols){
		m_path=path;
		m_rows=rows;m_cols=cols;
		// InitData reloads the image using the new grid size, so rows and cols must be set before
		// it runs.
		InitData();
		repaint();
	}
	//データ初期化
	private void InitData(){
		// Cursor, selection, view, mode and state are all reset before the new board and image are
		// built.
		m_cursor=0;m_sel=-1;m_view=0;m_mode=0;m_stat=0;
		m_data=new data(m_rows*m_cols,m_rot);
		LoadSrcImage(m_path);
	}
	//ソース画像
	private void LoadSrcImage(String path){
		m_imgSrc=null;
		Image imgTmp=null;
		// The whole file is read into a byte array of fileSize() bytes before it is decoded.
		if(path.toLowerCase().startsWith("file:///")){
			FileConnection fc=null;
			InputStream in=null;
			try{
				fc=(FileConnection)Connector.open(path,Connector.READ);
				in=fc.openInputStream();
				byte[] buf=new byte[(int)fc.fileSize()];
				new DataInputStream(in).readFully(buf);
				in.close();
				fc.close();
				imgTmp=Image.createImage(buf, 0, buf.length);
				buf=null;
			}catch(Exception ex){
				// On failure m_imgSrc stays null, and m_stat 2 makes paint show the error box
				// instead of the board.
				m_LastError=path+"の読み込みに失敗";
				try{
					if(in!=null) in.close();
					if(fc!=null) fc.close();
				}catch(Exception ex2){}
				m_stat=2;//初期化
				return;
			}
		}else{
			try{
				imgTmp=Image.createImage(path);	
			}catch(Exception e){
				m_LastError=path+"の読み込みに失敗";
				m_stat=2;//初期化
				return;
			}
		}
		// The source is drawn from the top-left onto a mutable image exactly m_cols by m_rows
		// cells in size. A larger picture is therefore cropped, and the cell grid used in
		// gamePaint lines up with it.
		int w=getWidth()/m_cols;
		m_imgSrc=Image.createImage(w*m_cols, w*m_rows);
		Graphics gSrc=m_imgSrc.getGraphics();
		gSrc.drawImage(imgTmp,0,0,Graphics.TOP|Graphics.LEFT);
		// Two one-pixel rectangles give the picture a two-pixel outline along its outer edge.
		gSrc.setColor(0xffff00);
		gSrc.drawRect(0,0,m_imgSrc.getWidth()-1,m_imgSrc.getHeight()-1);
		gSrc.drawRect(1,1,m_imgSrc.getWidth()-2,m_imgSrc.getHeight()-2);
		imgTmp=null;
		gSrc=null;
	}	
	//セーブデータの読み込み
	private void LoadData(){
		RecordStore rs = null;
		RecordEnumeration re = null;
		byte[] record=null;
		try{
			// The store is opened without create, so a missing store throws and the outer handler
			// sets m_stat to 2.
			rs=RecordStore.openRecordStore("BellaTor", false);
			int num=rs.getNumRecords();
			if(num==0) return;
			re=rs.enumerateRecords(null,null,true);
			if(!re.hasNextElement()) return;
			record = re.nextRecord();
			ByteArrayInputStream bais=new ByteArrayInputStream(record);
			DataInputStream in=new DataInputStream(bais);
			try{
				// Field order must match CreateSaveData exactly: seven ints, then both grids as
				// ints, then the UTF path.
				m_cursor=in.readInt();//カーソル
				m_sel=in.readInt();//選択セル
				m_view=in.readInt();//作業画面
				m_mode=in.readInt();//０位置、１角度
				m_rot=in.readInt();//４（角度）
				m_cols=in.readInt();//ヨコのセル数
				m_rows=in.readInt();//タテのセル数
				// The board is rebuilt from the saved sizes before any values are read into it.
				m_data=new data(m_rows*m_cols,m_rot);
				
				for(int n=0;n<m_rows*m_cols*2;n++){
					int val=in.readInt();
					// Out-of-range values become -1 (empty): with 42 cells and 4 rotations, any
					// value of 168 or more is dropped.
					if(val<m_rows*m_cols*m_rot) m_data.setValue(n,val);
					else m_data.setValue(n,-1);
				}
				m_path=in.readUTF();
			}catch(Exception ex2){
				// A decoding failure only records m_LastError. The method still closes the store,
				// loads the image and sets m_bContinue using whatever fields were read.
				m_LastError="保存データの読み込みに失敗";
			}
			in.close();
			bais.close();
			record=null;
			rs.closeRecordStore(); //セーブデータ読み込み完了
	
			LoadSrcImage(m_path);
			m_bContinue=true;
		}catch(Exception e1){
			m_stat=2; //初期化する
			try{
				if(rs!=null) rs.closeRecordStore();
			}catch(Exception e2){}
		}
	}
	//データを保存
	private boolean SaveData(){
		RecordStore rs = null;
		boolean bSuccess=true;
		try{
			// Deleting first leaves the store holding just the new record, which LoadData reads as
			// the first one enumerated. If no store exists the delete throws, and that is ignored.
			try{RecordStore.deleteRecordStore("BellaTor");}catch(Exception e){}
			rs=RecordStore.openRecordStore("BellaTor", true);
			// If CreateSaveData failed it returns null; reading w.length then throws and the
			// method returns false.
			byte[] w=CreateSaveData(); //保存データを作成
			rs.addRecord(w, 0, w.length); //保存データを登録
			rs.closeRecordStore();
		}catch(Exception e){
			bSuccess=false;
			try{if(rs!=null) rs.closeRecordStore();}catch(Exception ex){}
		}
		return bSuccess;
	}
	//保存データを作成
	private byte[] CreateSaveData(){
		byte[] result=null;
		try{
			ByteArrayOutputStream baos=new ByteArrayOutputStream(); 
			DataOutputStream out=new DataOutputStream(baos);
			
			out.writeInt(m_cursor);//カーソル
			out.writeInt(m_sel);//選択セル
			out.writeInt(m_view);//作業画面
			out.writeInt(m_mode);//０位置、１角度
			out.writeInt(m_rot);//４（角度）
			out.writeInt(m_cols);//ヨコのセル数
			out.writeInt(m_rows);//タテのセル数
	
			// Writes both grids, main then work, and maps out-of-range values to -1 the same way
			// LoadData does on reading.
			for(int n=0;n<m_rows*m_cols*2;n++){
				int val=m_data.getValue(n);
				if(val<m_rows*m_cols*m_rot) out.writeInt(val);
				else out.writeInt(-1);
			}
			out.writeUTF(m_path);

			result=baos.toByteArray();
			baos.close();
			out.close();
		}catch (Exception e1) {
			
		}
		return result;
	}
	//カーソル描画
	private void DrawCursor(){
		int w=getWidth()/m_cols;//一つのセルのサイズ
		int h=w;
		// m_cursor is a position within one grid, from 0 to m_rows*m_cols-1, and is shown at the
		// same cell whichever view is active.
		int x=m_cursor % m_cols;
		int y=m_cursor / m_cols;
		if(m_mode==0){//セル選択モード時
			graOff.setColor(0xff);
			graOff.drawRect(x*w,y*h,w,h);
			graOff.drawRect(x*w+1,y*h+1,w-2,h-2);
		}else{//角度選択モード時
			graOff.setColor(0xff00);
			// Rotation mode marks the cell with a circle one third of the cell size, centred in
			// the cell.
			graOff.drawArc(x*w+w/3,y*h+h/3,w/3,h/3,0,360);
		}
		//選択されたセル
		boolean sv=(m_sel>=m_rows*m_cols);
		// The selection is highlighted only on the grid it belongs to: with 42 cells, m_sel 45 is
		// shown on the work view at column 3, row 0.
		if(m_sel>=0 && (sv==(m_view==1))){
			x=(m_sel %(m_rows*m_cols))%m_cols;
			y=(m_sel %(m_rows*m_cols))/m_cols;
			graOff.setColor(0xff0000);
			graOff.drawRect(x*w,y*h,w,h);
			graOff.drawRect(x*w+1,y*h+1,w-2,h-2);
		}
	}
	//=====================================
	public void commandAction(Command c, Displayable d) {
		if(c==command[0]){
			ShowHint();//ヒント
		}else if(c==command[1]){//中断ボタン
			// The app exits only after a successful save; otherwise an alert is shown and play
			// continues.
			if(SaveData())
				app.midlet.notifyDestroyed();//中断ボタン→プログラム終了
			else ShowAlert("データ保存に失敗");
		}else if(c==command[2]){//ピース確認
			m_stat=4;
			// Check mode switches to the main grid, because the X marks compare cells against
			// main-grid positions.
			m_view=0;//メイン画面
			repaint();
		}else if(c==command[3]){//新規ゲーム
			Display.getDisplay(app.midlet).setCurrent(app.st=new start(m_path));
		}else if(c==command[4]){//バージョン情報
			Display.getDisplay(app.midlet).setCurrent(new about());
		}
	}
	//=====================================
	//key入力(キーを押した時)
	protected void keyPressed(int keyCode){
		// Key code 0 is passed straight to the superclass with no game handling.
		if(keyCode==0){ //システムキー
			super.keyPressed(keyCode);
			return;
		}
		int kc=keyCode;
		// Game actions are mapped onto number keys so that directional keys and the keypad drive
		// the same cases below.
		switch(getGameAction(keyCode)){
		case FIRE: kc=KEY_NUM5;break;
		case UP: kc=KEY_NUM2;break;
		case DOWN: kc=KEY_NUM8;break;
		case LEFT: kc=KEY_NUM4;break;
		case RIGHT: kc=KEY_NUM6;break;
		default:break;
		}
		// In the error and clear states only the 5 or fire key acts. In the error state it reloads
		// the bundled sample at the current grid size; in the clear state it returns to play.
		switch(m_stat){
		case 2://===エラーあり
			if(kc==KEY_NUM5) SetParam("/res/sample.jpg",m_rows,m_cols);
			return;
		case 3://===クリア
			if(kc==KEY_NUM5){
				m_stat=0;
				repaint();
			}
			return;
		default:break;
		}
		if(m_mode==0){	//(セル選択)
			switch(kc){
			case KEY_NUM2:	//上
				// Movement wraps around: with 6 columns and 7 rows, up from cursor 2 goes to
				// 2+36=38, and left from 12 goes to 17.
				if(m_cursor>m_cols-1) m_cursor-=m_cols;
				else m_cursor+=m_cols*(m_rows-1);
				break;
			case KEY_NUM4:	//左
				if(m_cursor%m_cols>0) m_cursor--;
				else m_cursor+=m_cols-1;
				break;
			case KEY_NUM6:	//右
				if(m_cursor%m_cols<(m_cols-1)) m_cursor++;
				else m_cursor-=(m_cols-1);
				break;
			case KEY_NUM8:	//下
				if(m_cursor<m_cols*(m_rows-1)) m_cursor+=m_cols;
				else m_cursor-=(m_cols*(m_rows-1));
				break;
			case KEY_NUM5:	//選択
				OnSelected();
				break;
			case SA_KEY_MY:
			case KEY_POUND:	//#キー
				m_view=1-m_view;
				break;
			default: break;
			}
		}else{ //(角度選択)
			// Rotation applies to the piece under the cursor in the grid being viewed; b keeps the
			// piece part of the value and r the rotation.
			int index=(m_view==0?m_cursor:m_rows*m_cols+m_cursor);
			int val=m_data.getValue(index);
			int b=(val/m_rot)*m_rot,r=val%m_rot;
			
			switch(kc){
			case KEY_NUM2:
			case KEY_NUM4:	//左
				// Adding m_rot keeps the result non-negative: with 4 rotations, r 0 steps back to
				// 3.
				r=(m_rot+r-1)%m_rot;
				m_data.setValue(index,b+r);
				break;
			case KEY_NUM8:
			case KEY_NUM6:	//右
				r=(r+1)%m_rot;
				m_data.setValue(index,b+r);
				break;
			case KEY_NUM5:	//選択
				m_mode=0;
				break;
			case SA_KEY_MY:
			case KEY_POUND:	//#キー
				m_mode=0;
				m_view=1-m_view;
				break;
			default:break;
				
			}
		}
		repaint();
		// Completion is checked only outside rotation mode. serviceRepaints first flushes the
		// board so the clear box is painted over the finished picture.
		if(m_mode==0 && m_data.iscomplete()){//ピースが揃ったらクリア
			serviceRepaints();
			m_stat=3;repaint();
		}else super.keyPressed(keyCode);//システムキー
	}
	protected void keyRepeated(int keyCode){
		keyPressed(keyCode);//キー長押しに対応
	}
	//選択（セル選択時）
	private void OnSelected(){
		// Indices include the work-grid offset, so the selected cell and the target cell can be in
		// different grids.
		int index=(m_view==0?m_cursor:m_rows*m_cols+m_cursor);
		// The first press only remembers the cell; the second press swaps it with the cursor cell.
		if(m_sel<0) m_sel=index;
		else {
			m_data.swap(m_sel,index);
			// Rotation mode starts only when a piece (a non-negative value) has arrived at the
			// cursor cell.
			if(m_data.getValue(index)>=0) m_mode=1;//角度選択モード
			m_sel=-1;
		}
	}
	//=====================================
	//ヒント表示
	private void ShowHint(){
		// The hint screen receives the prepared source image, already cropped and outlined by
		// LoadSrcImage.
		hint h=new hint(m_imgSrc);
		Display.getDisplay(app.midlet).setCurrent(h);
	}
	//=====================================
	//アラート
	private void ShowAlert(String message){
		Alert alert=new Alert("Finish!",message,null,AlertType.INFO);
		// A FOREVER timeout keeps the alert on screen until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(app.midlet).setCurrent(alert);
	}
	//=====================================
}
