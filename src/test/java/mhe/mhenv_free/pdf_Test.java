/*
 * Robolectric tests that open a generated PDF through the companion plugin, with its dex loader
 * shadowed, and read it in the image viewer. They check page turns, a restart that keeps the page,
 * word search with its highlight and buttons, and the outline list. Pages are drawn on a worker
 * thread, so the checks poll screenshots with shot_until until a pixel condition holds.
 * fresh_process runs before and after each test, and open() installs the plugin, writes the PDF
 * and taps it in the file list.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import mhe.mhenv_smb.companion;

//連携アプリのプラグインでPDFを画像ビュワーで読む ページ送り・検索・見出し検索
@RunWith(RobolectricTestRunner.class)
@Config(shadows = companion.dex_loader.class)
public class pdf_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resets process-wide state before and after each test through companion_Test.
	 */
	@Before @After
	public void fresh_process() {
		new companion_Test().fresh_process();
	}

	//2ページのPDF(companion_Test.make_pdf: 1ページ目は上、2ページ目は下が黒 見出し2つ)を一覧から開く
	mhenv open() throws Exception {
		// The plugin must be installed before the file is tapped.
		companion.install(tmp.newFolder("share"));
		File sd = tmp.newFolder("sd");
		companion_Test.make_pdf(new File(sd, "book.pdf"));
		mhenv m = file_list_Test.start(sd);
		companion_Test.tap(m, "book.pdf");
		return m;
	}

	interface cond { boolean ok(Bitmap b); }

	//描いた画面 ページを描き終わるまで待つ(別スレッドで描く)
	static Bitmap shot_until(mhenv_view v, cond c) throws Exception {
		Bitmap b = null;
		// Tries up to 600 times with 50 ms sleeps, about 30 seconds, and returns the last shot
		// even if the condition never held, so callers assert again.
		for(int i = 0; i < 600; i++){
			companion_Test.idle();
			b = image_view_Test.shot(v);
			if(c.ok(b)) break;
			Thread.sleep(50);
		}
		return b;
	}

	//画面の中央の縦の線で上からyの割合の点が黒い
	static boolean dark(Bitmap b, float y) {
		// Samples the centre column at fraction y of the height; only red and green are checked,
		// so blue does not affect the result.
		int c = b.getPixel(b.getWidth() / 2, (int)(b.getHeight() * y));
		return Color.red(c) < 60 && Color.green(c) < 60;
	}

	@Test
	public void pdf_opens_in_viewer_and_turns_to_second_page() throws Exception {
		mhenv m = open();
		mhenv_view v = m.mheview;
		assertEquals(View.VISIBLE, v.getVisibility());
		// A PDF opens in draw_mode 1 on page 0, and file_path ends with a slash after book.pdf.
		assertEquals(1, v.draw_mode);
		assertEquals(2, v.pd.get_size());
		assertEquals(0, v.pic_page);
		assertNotEquals(0, v.novel.load_pdf_mode);
		assertEquals(mhenv.sd_path + "book.pdf/", m.file_path);
		Bitmap b = shot_until(v, x -> dark(x, 0.1f));
		assertTrue(dark(b, 0.1f));
		assertFalse(dark(b, 0.9f));
		//左のタップで次のページ
		read_text_Test.tap(v, v.getWidth() / 10, v.getHeight() / 2);
		assertEquals(1, v.pic_page);
		b = shot_until(v, x -> dark(x, 0.9f));
		assertTrue(dark(b, 0.9f));
		assertFalse(dark(b, 0.1f));
		//起動し直しても2ページ目
		m.onPause();
		// After onPause, a new launch must reopen the viewer on page 1.
		mhenv m2 = read_text_Test.launch().get();
		assertEquals(View.VISIBLE, m2.mheview.getVisibility());
		assertEquals(2, m2.mheview.pd.get_size());
		assertEquals(1, m2.mheview.pic_page);
	}

	//3ページのPDFを開く 1ページ目を描き終えた作業スレッドがサムネイルを書いている間に2ページ目の先読みが来ても、1ページ目は描かれる
	@Test
	public void first_page_is_drawn_when_preload_comes_during_thumbnail_write() throws Exception {
		companion.install(tmp.newFolder("share"));
		File sd = tmp.newFolder("sd");
		companion_Test.make_pdf(new File(sd, "book.pdf"), 3);
		mhenv m = file_list_Test.start(sd);
		companion_Test.tap(m, "book.pdf");
		// While the test holds the Thumbnail class lock, it waits up to 250 × 20 ms for the worker
		// to stop in write_thumb, then idles to queue the page 2 preload; after the lock is
		// released page 1 must still be drawn.
		synchronized(Thumbnail.class){//サムネイルの書き込みが遅いつもり
			image_view_Test.shot(m.mheview);//1ページ目を頼む
			for(int i = 0; i < 250 && !writer_waits(); i++) Thread.sleep(20);
			companion_Test.idle();//2ページ目の先読み
		}
		assertTrue(dark(shot_until(m.mheview, x -> dark(x, 0.1f)), 0.1f));
	}

	//PDFの作業スレッドがサムネイルの書き込みを待っている
	static boolean writer_waits() {
		// True when a load_pdf_image_th thread's top stack frame is write_thumb.
		for(Thread t : Thread.getAllStackTraces().keySet()){
			StackTraceElement[] st = t.getStackTrace();
			if(t instanceof ImgCache.load_pdf_image_th && st.length > 0 && st[0].getMethodName().equals("write_thumb")) return true;
		}
		return false;
	}

	@Test
	public void search_goes_to_the_page_with_the_word() throws Exception {
		mhenv m = open();
		mhenv_view v = m.mheview;
		// Menu id 1002 opens the search dialog.
		menu_Test.menu(v, 1002);//検索
		AlertDialog d = menu_Test.dialog();
		((EditText)shadowOf(d).getView()).setText("second");
		menu_Test.ok(d);
		// The match on page 2 moves the viewer there and sets search_f to 1 and seekbar_mode to 3.
		assertEquals(1, v.pic_page);
		assertEquals(1, v.search_f);
		assertEquals(3, v.seekbar_mode);
		//2ページ目(上が白い)の見つけた語は青く塗られる
		Bitmap b = shot_until(v, pdf_Test::blue);
		assertTrue(blue(b));
		assertFalse(dark(b, 0.1f));
		//ない語はそう言い、ページはそのまま
		menu_Test.menu(v, 1002);
		d = menu_Test.dialog();
		((EditText)shadowOf(d).getView()).setText("nothing");
		menu_Test.ok(d);
		// A missing word shows a toast and leaves the page as it was.
		assertEquals("「nothing」は見つかりませんでした", ShadowToast.getTextOfLatestToast());
		assertEquals(1, v.pic_page);
	}

	//青く塗った画素がある
	static boolean blue(Bitmap b) {
		// Samples every second pixel each way and finds one where blue exceeds red by more than
		// 30.
		for(int y = 0; y < b.getHeight(); y += 2)
			for(int x = 0; x < b.getWidth(); x += 2){
				int c = b.getPixel(x, y);
				if(Color.blue(c) > Color.red(c) + 30) return true;
			}
		return false;
	}

	@Test
	public void outline_lists_two_entries_and_tap_goes_to_page() throws Exception {
		mhenv m = open();
		mhenv_view v = m.mheview;
		// Menu id 1001 opens the outline list, which has one entry per heading.
		menu_Test.menu(v, 1001);//見出し検索
		ListView lv = (ListView)shadowOf(menu_Test.dialog()).getView();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("第2章", ((c_midasi)lv.getAdapter().getItem(1)).text);
		lv.performItemClick(null, 1, 1);
		companion_Test.idle();
		assertEquals(1, v.pic_page);
		assertTrue(dark(shot_until(v, x -> dark(x, 0.9f)), 0.9f));
	}

	//検索ボタン: 今のページから、次・前は端で反対の端へ 中止で色が消える 戻ると一覧はページ 開き直すと前のページ
	@Test
	public void search_buttons_wrap_stop_clears_and_reopen_keeps_page() throws Exception {
		mhenv m = open();
		mhenv_view v = m.mheview;
		menu_Test.menu(v, 1002);
		AlertDialog d = menu_Test.dialog();
		((EditText)shadowOf(d).getView()).setText("page");//どちらのページにもある
		menu_Test.ok(d);
		assertEquals(0, v.pic_page);
		// From page 0 of two, backward wraps to page 1, backward again goes to 0, and forward goes
		// to 1.
		int[][] steps = {{0, 1}, {0, 0}, {1, 1}};//{ボタン(0:後方 1:前方), 行き先}
		for(int[] st : steps){
			menu_Test.press(v, v.search_button, st[0]);
			assertEquals(st[1], v.pic_page);
		}
		assertTrue(blue(shot_until(v, pdf_Test::blue)));
		// Button 2 stops the search, clears search_f and seekbar_mode, and removes the highlight.
		menu_Test.press(v, v.search_button, 2);//中止
		assertEquals(0, v.search_f);
		assertEquals(0, v.seekbar_mode);
		assertFalse(blue(shot_until(v, x -> !blue(x) && dark(x, 0.9f))));

		ShadowToast.reset();
		// Back shows no toast, and the list shows the pages as 0.png and 1.png.
		m.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		companion_Test.idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[]{"../", "0.png", "1.png"}, m.flv.adapter.DATA);
		companion_Test.tap(m, "../");
		companion_Test.tap(m, "book.pdf");
		// Going up and opening the file again returns to page 1 in draw_mode 1.
		assertEquals(1, v.pic_page);
		assertEquals(1, v.draw_mode);
	}
}
