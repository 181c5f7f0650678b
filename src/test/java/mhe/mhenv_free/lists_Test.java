/*
 * Exercises the file list's other views: reading history, bookmarks of the open book, file-name
 * search, the downloaded-books list, the read-progress gauge and sorting. Tests write text files
 * into a temporary storage root, start the app through file_list_Test and open books by tapping
 * adapter rows. They move between list and reader with the back key and menu items, then check row
 * texts, the open file and the reading position.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

//ファイル一覧の履歴・しおり・ファイル検索・フルパス一覧・ゲージ
@RunWith(RobolectricTestRunner.class)
public class lists_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static String long_text(String w) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 300; i++) sb.append(w).append(i).append("行目の文です。\n");
		return sb.toString();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void back(mhenv m) {
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * Finds the row whose name matches in the adapter's DATA array.
	 */
	static void tap(ListView lv, String name) {
		file_list_adapter a = (file_list_adapter) lv.getAdapter();
		tap(lv, java.util.Arrays.asList(a.DATA).indexOf(name));
	}

	static void tap(ListView lv, int i) {
		lv.performItemClick(null, i, i);
		idle();
	}

	//a.txtとb.txtを置いて、一覧からa.txtを開く
	static mhenv open_a(File sd) throws Exception {
		file_list_Test.write(new File(sd, "a.txt"), long_text("あ"));
		file_list_Test.write(new File(sd, "b.txt"), long_text("い"));
		mhenv m = file_list_Test.start(sd);
		tap(m.flv.lv, "a.txt");
		return m;
	}

	@Test
	public void history_lists_open_book_first_and_reopens_other_at_its_line() throws Exception {
		File sd = tmp.getRoot();
		mhenv m = open_a(sd);
		ListView lv = m.flv.lv;
		m.mheview.next_page();
		m.mheview.next_page();
		// Two page turns give a nonzero line and a read mark to compare after reopening.
		int line = m.mheview.novel.now_pos.line, kidoku = m.mheview.kidoku_max;
		assertTrue(line > 0);
		back(m);
		tap(lv, "b.txt");
		back(m);

		// Menu item 1 shows history: the open book first, marked as being read, then the others
		// numbered from 1 with full paths.
		shadowOf(m).clickMenuItem(1);//履歴
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("【閲覧中】" + sd.getPath() + "/b.txt", file_list_Test.row_text(lv, 0));
		assertEquals("【1】" + sd.getPath() + "/a.txt", file_list_Test.row_text(lv, 1));

		// Reopening from history restores the saved line and never lowers kidoku_max.
		tap(lv, 1);
		assertEquals(View.VISIBLE, m.mheview.getVisibility());
		assertEquals("a.txt", m.file_name);
		assertEquals(line, m.mheview.novel.now_pos.line);
		assertTrue("既読は残る", m.mheview.kidoku_max >= kidoku);

		//文書から開いた履歴は戻るキーで文書へ
		m.flv.show_history();
		assertEquals(View.VISIBLE, lv.getVisibility());
		back(m);
		assertEquals(View.VISIBLE, m.mheview.getVisibility());
		assertEquals("a.txt", m.file_name);
	}

	@Test
	public void bookmarks_of_the_open_book_and_tap_returns_to_line() throws Exception {
		File sd = tmp.getRoot();
		mhenv m = open_a(sd);
		ListView lv = m.flv.lv;
		// Bookmarks store a path and a 0-based line; only those of the open a.txt are listed,
		// numbered from 1 and shown 1-based, so 40 displays as 41.
		m.siori_list[0] = sd.getPath() + "/a.txt :40行目";
		m.siori_list[1] = sd.getPath() + "/b.txt :7行目";
		m.siori_list[2] = sd.getPath() + "/a.txt :120行目";
		m.flv.show_siori();
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("【1】41行目", file_list_Test.row_text(lv, 0));
		assertEquals("【2】121行目", file_list_Test.row_text(lv, 1));
		tap(lv, 1);
		assertEquals(View.VISIBLE, m.mheview.getVisibility());
		assertEquals(120, m.mheview.novel.now_pos.line);
		//前のしおりへ戻っても既読の位置は下がらない
		m.flv.show_siori();
		tap(lv, 0);
		assertEquals(40, m.mheview.novel.now_pos.line);
		assertTrue(m.mheview.kidoku_max >= 120);
	}

	@Test
	public void file_search_lists_matches_with_full_paths() throws Exception {
		File sd = tmp.getRoot();
		new File(sd, "sub").mkdir();
		file_list_Test.write(new File(sd, "a.txt"), "あ");
		file_list_Test.write(new File(sd, "abc.txt"), "いい");
		file_list_Test.write(new File(sd, "sub/xabc.txt"), "ううう");
		mhenv m = file_list_Test.start(sd);
		ListView lv = m.flv.lv;

		// Menu item 3 asks for a word; the search runs on a thread while file_search_th_f is set,
		// so poll up to about 10 s, draining the looper each time.
		shadowOf(m).clickMenuItem(3);//ファイル検索
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("abc");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for(int i = 0; i < 1000 && m.flv.file_search_th_f; i++){ Thread.sleep(10); idle(); }
		idle();
		assertFalse(m.flv.file_search_th_f);
		// Both names containing abc are found, the one in sub as well, and a.txt is left out.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("【1】" + sd.getPath() + "/abc.txt", file_list_Test.row_text(lv, 0));
		assertEquals("【2】" + sd.getPath() + "/sub/xabc.txt", file_list_Test.row_text(lv, 1));

		// The earlier results and search mode remain.
		m.flv.file_search("");//空の語では何もしない
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(m.flv.search_mode_f);

		tap(lv, 1);
		// file_path keeps its trailing slash.
		assertEquals("xabc.txt", m.file_name);
		assertEquals(sd.getPath() + "/sub/", m.file_path);
	}

	@Test
	public void downloaded_books_list_full_paths_by_display_name() throws Exception {
		File sd = tmp.getRoot();
		new File(sd, "dl").mkdir();
		file_list_Test.write(new File(sd, "dl/book.txt"), long_text("う"));
		mhenv m = file_list_Test.start(sd);
		// Two download records: a plain file, and an entry under the .aozora folder that the list
		// shows by its book name rather than its path.
		download_db_access dda = new download_db_access();
		SQLiteDatabase db = dda.open_db(m);
		dda.add_data(db, "作者", "本", sd.getPath() + "/dl/book.txt");
		dda.add_data(db, "作者", "青空", sd.getPath() + "/mhenv/.aozora/1/aozora_book.zip/aozora_book.txt");
		dda.close_db(db);
		ListView lv = m.flv.lv;
		shadowOf(m).clickMenuItem(4);//ダウンロード済み
		// Menu item 4 switches the list to mode 2.
		assertEquals(2, m.flv.mode);
		assertEquals("【1】aozora_book", file_list_Test.row_text(lv, 0));
		assertEquals("【2】" + sd.getPath() + "/dl/book.txt", file_list_Test.row_text(lv, 1));
		tap(lv, 1);
		assertEquals("book.txt", m.file_name);
	}

	//ゲージ: 位置と既読 (値*10)/行数+1 を0〜11に収め、記録の無い文書は出さない
	@Test
	public void gauge_rules() throws Exception {
		File sd = tmp.getRoot();
		for(String n : new String[]{"half.txt", "end.txt", "over.txt", "none.txt"}) file_list_Test.write(new File(sd, n), "あ");
		mhenv m = file_list_Test.start(sd);
		String p = sd.getPath() + "/";
		// Gauge = (value*10)/lines + 1, clamped to 0..11: half.txt gives 50*10/100 + 1 = 6,
		// end.txt 11, over.txt 51 and 91 both clamp to 11, and none.txt has no record, so -1.
		file_db_access.add_key(p + "half.txt", 50, 0, 1, "", 100, 50, m);
		file_db_access.add_key(p + "end.txt", 100, 0, 1, "", 100, 100, m);
		file_db_access.add_key(p + "over.txt", 500, 0, 1, "", 100, 900, m);
		m.show_list(p);
		file_list_adapter a = m.flv.adapter;
		//並びは end half none over
		assertArrayEquals(new int[]{11, 6, -1, 11}, a.DATA_POS);
		assertArrayEquals(new int[]{11, 6, -1, 11}, a.DATA_POS2);
		// Rows with a record draw a gauge bitmap; the none.txt row, index 2, has none.
		for(int i = 0; i < 4; i++){
			View v = a.getView(i, null, m.flv.lv);
			BitmapDrawable g = (BitmapDrawable) ((ImageView) v.findViewById(R.id.ex_list_kidoku)).getDrawable();
			assertEquals(i != 2, g != null && g.getBitmap() != null);
		}
		// -100 over 100 lines gives -9, clamped to 0; 0 gives 1.
		assertEquals(0, file_list_view.gauge(-100, 100));
		assertEquals(1, file_list_view.gauge(0, 100));
	}

	@Test
	public void sort_menu_orders_by_size_then_reverses() throws Exception {
		File sd = tmp.getRoot();
		file_list_Test.write(new File(sd, "a.txt"), long_text("あ"));
		file_list_Test.write(new File(sd, "b.txt"), "い");
		mhenv m = file_list_Test.start(sd);
		// Menu item 5 opens the sort choices; item 2 orders by size, so the one-line b.txt comes
		// first, and item 4 reverses that.
		shadowOf(m).clickMenuItem(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);//サイズ順
		assertEquals("b.txt", m.flv.adapter.DATA[0]);
		shadowOf(m).clickMenuItem(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);//逆順
		assertEquals("a.txt", m.flv.adapter.DATA[0]);
	}
}
