/*
 * Drives the BellaTor MIDlet inside a headless MicroEmulator and checks it through the key
 * presses, menu commands and form actions a player would use. One-time setup builds a file tree
 * under a temporary user.home and boots the emulator. Before each test the record store is wiped
 * and the MIDlet is restarted. Every action is posted to the display's event thread through run,
 * which waits for that work to drain. Private state such as m_stat, m_cursor and m_data is read by
 * reflection, and the statics folder and form carry setup results into later assertions.
 */
package BellaTor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// BellaTor を MicroEmulator (Headless) で動かし、プレイヤーと同じ操作で各ジョブを試す
public class GameTest {
	/**
	 * Passed to the emulator as JAD properties, and read again by the version test to compare
	 * MIDlet-Version.
	 */
	static final String MANIFEST = "src/main/jad/MANIFEST.MF";
	static File folder;	// file:///c/
	static start form;	// 新規ゲームで開いたフォーム

	@BeforeClass
	public static void phone() throws Exception {
		// file:/// のルート "c" に 7 枚の .jpg
		File home = Files.createTempDirectory("bellator").toFile();
		System.setProperty("user.home", home.getPath());
		folder = new File(home, ".microemulator/filesystem/c");
		folder.mkdirs();
		for (int n = 1; n <= 7; n++) {
			// Widths run from 41 to 47, one per file, so the preview test can match a shown image
			// to its file by width alone.
			ImageIO.write(new BufferedImage(40 + n, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "p" + n + ".jpg"));
		}
		// file:///d/big.jpg: 200KB を超えるノイズ、左下だけ青
		File big = new File(home, ".microemulator/filesystem/d/big.jpg");
		big.getParentFile().mkdirs();
		// Random noise compresses poorly as JPEG, which keeps the file over 200 KB; seed 1 makes
		// it the same on every run. The blue block covers x 0..199 and y 100..175, so probes such
		// as (10, 170) land inside it.
		BufferedImage b = new BufferedImage(2700, 176, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int y = 0; y < 176; y++) {
			for (int x = 0; x < 2700; x++) b.setRGB(x, y, x < 200 && y >= 100 ? 0x0000ff : r.nextInt());
		}
		ImageIO.write(b, "jpg", big);
		assertTrue(big.length() > 200 * 1024);
		Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
				"--propertiesjad", MANIFEST, "BellaTor.app" });
	}

	// 保存データなしで MIDlet を起動し直す
	@Before
	public void freshStart() throws Exception {
		// Deleting throws when no store exists yet; the exception is ignored so the first test
		// still starts.
		try { RecordStore.deleteRecordStore("BellaTor"); } catch (Exception e) {}
		restart();
	}

	static void restart() {
		// assertNotSame below proves initMIDlet(true) made a new instance before waiting for a
		// frame to be shown.
		Object old = app.midlet;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		assertNotSame(old, app.midlet);
		shown(frame.class);
	}

	// ---- ヘルパー ----
	static Display display() { return Display.getDisplay(app.midlet); }

	/**
	 * Polls up to 500 times at 10 ms, about 5 seconds, then asserts once more so a timeout fails
	 * instead of passing silently.
	 */
	static void await(BooleanSupplier cond) {
		for (int n = 0; n < 500 && !cond.getAsBoolean(); n++) {
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
		assertTrue(cond.getAsBoolean());
	}

	static <T> T shown(Class<T> type) {
		await(() -> type.isInstance(display().getCurrent()));
		return type.cast(display().getCurrent());
	}

	// イベントスレッドで実行し、それまでのイベント(描画を含む)が終わるのを待つ
	static void run(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		Display d = display();
		// The latch is counted down by a second callSerially queued from inside the first, so it
		// fires only after events that r itself queued, such as repaints.
		d.callSerially(() -> { try { r.run(); } finally { d.callSerially(done::countDown); } });
		// A 5 second limit makes a stuck event thread fail the test rather than hang it.
		try { assertTrue(done.await(5, TimeUnit.SECONDS)); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	static void key(int... codes) {
		// Each code gets its own run, so one press is fully handled before the next.
		for (int code : codes) run(() -> app.f.keyPressed(code));
	}

	static Command command(Displayable d, String label) throws Exception {
		// Commands are read through reflection; if no label matches, an AssertionError names the
		// missing label.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) return (Command) c;
		}
		throw new AssertionError(label);
	}

	static void menu(String label) throws Exception {
		Command c = command(app.f, label);
		run(() -> app.f.commandAction(c, app.f));
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		try {
			// getDeclaredField only searches the object's own class, so the field must be declared
			// there and not in a superclass.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
	}

	static int field(String name) { return (Integer) get(app.f, name); }

	static int stat() { return field("m_stat"); }

	static data board() { return get(app.f, "m_data"); }

	static int cells() { return field("m_rows") * field("m_cols"); }

	// メニューの新規ゲームでフォームを開く
	static start openForm() throws Exception {
		menu("新規ゲーム");
		return form = shown(start.class);
	}

	// 新規ゲーム: 画像とピース数 (0=4x4) を入れて OK
	static void newGame(String path, int piece) throws Exception {
		start st = openForm();
		((TextField) st.get(0)).setString(path);
		((ChoiceGroup) st.get(2)).setSelectedIndex(piece, true);
		// Item 0 is the path field, item 2 the size choice and item 3 the item whose action starts
		// the game, passed with a null command.
		run(() -> st.commandAction(null, st.get(3)));
		shown(frame.class);
	}

	// ピース piece を作業画面から探し、メイン画面の正しいセルへ正しい向きで置く
	static void place(int piece) {
		// Values are piece*4 + rotation and -1 for empty; indexes from cells upward are the work
		// half. Example: with 16 cells, value 22 at index 19 is piece 5, rotation 2, so the cursor
		// goes to cell 3 and NUM6 is pressed twice.
		int cells = cells(), from = cells;
		while (board().getValue(from) < 0 || board().getValue(from) / 4 != piece) from++;
		int rot = board().getValue(from) % 4;
		// Key order: switch screen, move to the piece, 5, switch back, move to its home cell, 5,
		// turn with 6 until upright, 5.
		key(Canvas.KEY_POUND);
		moveTo(from - cells);
		key(Canvas.KEY_NUM5, Canvas.KEY_POUND);
		moveTo(piece);
		key(Canvas.KEY_NUM5);
		for (; rot % 4 != 0; rot++) key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM5);
	}

	/**
	 * NUM6 steps the column and NUM8 the row; with 4 columns and cursor 0, target 6 takes two NUM6
	 * presses (0, 1, 2) and one NUM8 (2 to 6).
	 */
	static void moveTo(int cell) {
		while (field("m_cursor") % field("m_cols") != cell % field("m_cols")) key(Canvas.KEY_NUM6);
		while (field("m_cursor") != cell) key(Canvas.KEY_NUM8);
	}

	static fdir browse() throws Exception {
		start st = openForm();
		run(() -> st.commandAction(null, st.get(1)));
		fdir f = shown(fdir.class);
		assertEquals("file:///", f.getTitle());
		pick(f, "選択", "c/");
		assertEquals("file:///c/", f.getTitle());
		return f;
	}

	// 一覧の name を選んで command。一覧を作るスレッドの終わりを待つ
	static void pick(fdir f, String command, String name) throws Exception {
		Command c = command(f, command);
		// Threads alive before the command are recorded, so each thread started by it can be
		// joined for up to 5 seconds.
		Set<Thread> old = Thread.getAllStackTraces().keySet();
		run(() -> {
			for (int i = 0; i < f.size(); i++) {
				if (f.getString(i).equals(name)) f.setSelectedIndex(i, true);
			}
			f.commandAction(c, f);
		});
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!old.contains(t)) t.join(5000);
		}
	}

	// 画像 img の (x, y) の色
	static int pixel(Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		// Alpha is masked off so comparisons use plain RGB.
		return px[0] & 0xffffff;
	}

	// 画像 img の (x, y) が青か
	static boolean blue(Image img, int x, int y) {
		int c = pixel(img, x, y);
		// Loose bounds on each channel allow for JPEG colour drift.
		return (c >> 16) < 60 && (c >> 8 & 0xff) < 60 && (c & 0xff) > 200;
	}

	// 開いたままのファイル (フォルダ以外) への接続の数
	static int openFiles() throws Exception {
		FileConnection c = (FileConnection) Connector.open("file:///c/");
		// A fresh connection exposes the emulator's list of open connections; it is closed before
		// counting and directories are skipped, so only files still open are counted.
		List<?> open = get(get(c, "notifyClosed"), "openConnection");
		c.close();
		int n = 0;
		for (Object o : open) if (!((FileConnection) o).isDirectory()) n++;
		return n;
	}

	static Set<String> pictures(fdir f) {
		Set<String> s = new HashSet<String>();
		for (int i = 0; i < f.size(); i++) {
			if (f.getString(i).endsWith(".jpg")) s.add(f.getString(i));
		}
		return s;
	}

	// ---- ジョブ ----
	@Test
	public void startShowsTheNoticeAnd5StartsOnTheSample() {
		// m_stat is 2 at launch, and NUM5 turns it to 0 with the built-in sample at 42 cells.
		assertEquals(2, stat());
		key(Canvas.KEY_NUM5);
		assertEquals(0, stat());
		assertEquals("/res/sample.jpg", app.f.m_path);
		assertNotNull(get(app.f, "m_imgSrc"));
		assertEquals(42, cells());
	}

	@Test
	public void newGameShufflesTheChosenSize() throws Exception {
		newGame("/res/sample.jpg", 0);
		assertEquals(0, stat());
		assertEquals(16, cells());
		assertNotNull(get(app.f, "m_imgSrc"));
		assertFalse(board().iscomplete());
		newGame("file:///d/big.jpg", 0);
		assertEquals(0, stat());
		// The blue bottom-left block must appear at (10, 170) in the loaded source, and no file
		// connection may be left open.
		assertTrue(blue(get(app.f, "m_imgSrc"), 10, 170));
		assertEquals(0, openFiles());
	}

	@Test
	public void playingEveryPieceHomeClearsTheGame() throws Exception {
		newGame("/res/sample.jpg", 0);
		for (int p = 0; p < 16; p++) {
			// State 3 must not appear before the last piece is placed.
			assertNotEquals(3, stat());
			place(p);
		}
		assertEquals(3, stat());
		key(Canvas.KEY_NUM5);
		assertEquals(0, stat());
	}

	@Test
	public void pieceCheckCrossesOnlyTheWrongCells() throws Exception {
		key(Canvas.KEY_NUM5);
		place(0);
		key(Canvas.KEY_POUND);
		menu("ピース確認");
		assertEquals(0, field("m_view"));
		// Cell width is screen width over columns; the centres of cells 0 and 1 are sampled in the
		// off-screen buffer, where red marks a crossed cell.
		int w = app.f.getWidth() / field("m_cols");
		Image off = get(app.f, "imgOff");
		assertNotEquals(0xff0000, pixel(off, w / 2, w / 2));	// セル0: 正しい
		assertEquals(0xff0000, pixel(off, w + w / 2, w / 2));	// セル1: 空き
	}

	@Test
	public void hintShowsThePictureAndOkGoesBack() throws Exception {
		key(Canvas.KEY_NUM5);
		menu("ヒント");
		hint h = shown(hint.class);
		assertSame(get(app.f, "m_imgSrc"), get(h, "m_imgSrc"));
		run(() -> h.commandAction(null, h));
		shown(frame.class);
	}

	@Test
	public void suspendSavesAndTheNextStartResumes() throws Exception {
		newGame("/res/sample.jpg", 0);
		// On 4 columns NUM6 then NUM8 moves the cursor 0, 1, 5, and POUND sets m_view to 1; these
		// and the 32 board values must survive the restart.
		key(Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_POUND);
		int[] before = new int[32];
		for (int i = 0; i < 32; i++) before[i] = board().getValue(i);
		// Called directly, not through run, and the MIDlet is then expected to be replaced.
		app.f.commandAction(command(app.f, "中断"), app.f);
		await(() -> MIDletBridge.getCurrentMIDlet() != app.midlet);
		restart();
		assertEquals(0, stat());
		assertTrue(app.f.m_bContinue);
		assertEquals(5, field("m_cursor"));
		assertEquals(1, field("m_view"));
		assertEquals(16, cells());
		for (int i = 0; i < 32; i++) assertEquals(before[i], board().getValue(i));
		assertNotNull(get(app.f, "m_imgSrc"));
	}

	@Test
	public void browsePagesFivePicturesAndPutsThePickIntoTheForm() throws Exception {
		key(Canvas.KEY_NUM5);
		fdir f = browse();
		Set<String> first = pictures(f);
		// Page one holds 5 pictures with the next-page entry last; page two holds 2, and a union
		// of 7 proves the pages share none.
		assertEquals(5, first.size());
		assertEquals("次のページ >>", f.getString(f.size() - 1));
		pick(f, "選択", "次のページ >>");
		assertEquals("<< 前のページ", f.getString(1));
		Set<String> second = pictures(f);
		assertEquals(2, second.size());
		second.addAll(first);
		assertEquals(7, second.size());
		pick(f, "選択", "<< 前のページ");
		assertEquals(first, pictures(f));
		pick(f, "選択", "..");
		assertEquals("file:///", f.getTitle());
		pick(f, "選択", "c/");
		String name = first.iterator().next();
		pick(f, "選択", name);
		// The browser must return to the very form instance that openForm stored.
		assertSame(form, shown(start.class));
		assertEquals("file:///c/" + name, ((TextField) form.get(0)).getString());
	}

	@Test
	public void previewShowsThePictureAndGoesBack() throws Exception {
		key(Canvas.KEY_NUM5);
		fdir f = browse();
		String name = pictures(f).iterator().next();
		pick(f, "表示", name);
		preview p = shown(preview.class);
		assertEquals("file:///c/" + name, p.getTitle());
		// Widths are unique per file, so an equal width shows the right file was loaded.
		assertEquals(ImageIO.read(new File(folder, name)).getWidth(), ((ImageItem) p.get(0)).getImage().getWidth());
		run(() -> p.commandAction(null, p.get(0)));
		assertSame(f, shown(fdir.class));
		pick(f, "選択", "..");
		pick(f, "選択", "d/");
		// getImage(1) is the icon of the second entry in the d/ listing.
		assertTrue(blue(f.getImage(1), 0, 2));	// サムネイルの (0, 2) は画像の 170 行目
		pick(f, "表示", "big.jpg");
		assertTrue(blue(((ImageItem) shown(preview.class).get(0)).getImage(), 10, 170));
		assertEquals(0, openFiles());
	}

	@Test
	public void aboutShowsTheSuiteVersion() throws Exception {
		key(Canvas.KEY_NUM5);
		menu("バージョン情報");
		about a = shown(about.class);
		// Read from the same MANIFEST file passed to the emulator at startup.
		String version = new Manifest(new FileInputStream(MANIFEST)).getMainAttributes().getValue("MIDlet-Version");
		assertEquals(version, app.midlet.getAppProperty("MIDlet-Version"));
		run(() -> a.commandAction(null, a));
		shown(frame.class);
	}

	// ---- 規則 ----
	@Test
	public void shuffleDealsEveryPieceOnceIntoTheWorkHalfAndCompleteNeedsAllUpright() {
		// The first 16 slots must start empty and the next 16 must hold each piece exactly once.
		data d = new data(16, 4);
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 16; i++) {
			assertEquals(-1, d.getValue(i));
			assertTrue(seen.add(d.getValue(16 + i) / 4));
		}
		assertEquals(16, seen.size());
		for (int i = 0; i < 16; i++) d.setValue(i, i * 4);
		assertTrue(d.iscomplete());
		// 21 is piece 5 at rotation 1, so one turned piece is enough to make the board incomplete.
		d.setValue(5, 5 * 4 + 1);
		assertFalse(d.iscomplete());
	}

	@Test
	public void aPictureThatCantBeReadGivesTheNoticeAnd5FallsBackToTheSample() throws Exception {
		key(Canvas.KEY_NUM5);
		// An empty path and a missing file must both give state 2, NUM5 must restore the sample,
		// and openFiles must stay 0.
		for (String path : new String[] { "", "file:///c/nothere.jpg" }) {
			newGame(path, 0);
			assertEquals(path, 2, stat());
			key(Canvas.KEY_NUM5);
			assertEquals(0, stat());
			assertEquals("/res/sample.jpg", app.f.m_path);
			assertNotNull(get(app.f, "m_imgSrc"));
		}
		assertEquals(0, openFiles());
	}
}
