/*
 * Settings form that collects a game image path and a piece count, then starts the game screen.
 * Choosing the browse button shows a new fdir screen from a background thread. Choosing OK turns
 * the selected piece count into a square grid size, passes it with the path to app.f.SetParam, and
 * only then shows app.f. SetPath lets other code rewrite the path field.
 */
package BellaTor;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class start extends Form implements ItemCommandListener
{
  private TextField tfPath;
  private StringItem btRef;
  private ChoiceGroup cgPiece;
  private StringItem btOk;

  start(String fname)
  {
    super( "ゲーム設定" );

    // ﾌｧｲﾙ名
    tfPath=new TextField( "ゲーム画像", fname, 120, 0 );
    append(tfPath);

    // ﾌｧｲﾙﾋﾟｯｶｰ
    btRef=new StringItem( "", "参照...", Item.BUTTON );
    btRef.setLayout(Item.LAYOUT_2);
    btRef.setDefaultCommand(new Command("参照...", Command.SCREEN, 0));
    btRef.setItemCommandListener(this);
    append(btRef);

    // ﾋﾟｰｽ数
    cgPiece=new ChoiceGroup("ピース数", Choice.EXCLUSIVE,
      new String[]{"16ピース(4x4)","64ピース(8x8)","144ピース(12x12)"},
      new Image[]{null,null,null});
    // On an EXCLUSIVE group MIDP selects the first true flag, so 64 pieces (index 1) starts
    // selected.
    cgPiece.setSelectedFlags(new boolean[]{false,true,true});
    append(cgPiece);

    // ｽﾀｰﾄ
    btOk=new StringItem("","OK",Item.BUTTON);
    btOk.setLayout(Item.LAYOUT_2);
    btOk.setDefaultCommand(new Command("OK",Command.SCREEN,0));
    btOk.setItemCommandListener(this);
    append(btOk);
  }

  // ﾌｧｲﾙ名を設定する
  public void SetPath(String fname)
  {
    tfPath.setString(fname);
  }

  // 状態を調べて各種ﾊﾟﾗﾒｰﾀを設定する
  private void SetStatus()
  {
    // ﾋﾟｰｽ数を決める
    int rows, cols;
    // Index 0 gives 4x4 and 2 gives 12x12; index 1, or any other value, falls to 8x8.
    switch( cgPiece.getSelectedIndex()){
    case 0:  rows=cols=4;   break;
    case 2:  rows=cols=12;  break;
    default: rows=cols=8;   break;
    }

    app.f.SetParam( tfPath.getString(), rows, cols );
  }

  public void commandAction( Command c, Item s )
  {
    if( s == btRef ){
      // 参照...
      Thread t=new Thread(){
        // fdir is built inside the thread, so commandAction returns before that screen is created.
        public void run(){
          Display.getDisplay(app.midlet).setCurrent(new fdir());
        }
      };
      t.start();
    }else if( s == btOk ){
      // OK
      SetStatus();
      // SetStatus runs first, so app.f already has its path and grid size when it is shown.
      Display.getDisplay(app.midlet).setCurrent(app.f);
    }
  }

}
