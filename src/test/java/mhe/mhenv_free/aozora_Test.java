/*
 * Drives the Aozora Bunko browser mode against a local stub site. start() points the aozora_url
 * preference at the site, starts the app on an empty storage folder and picks the library from the
 * menu. The helpers tap a row and then wait for both the fetch thread and the marking thread, so
 * assertions see the finished list. The parsers are also called directly on the stub pages.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

//青空文庫(mode 4)を stubs/aozora の代わりのサイトで
@RunWith(RobolectricTestRunner.class)
public class aozora_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by start() and shared by the helpers, so start must run before tap, row or search.
	 */
	aozora_site site;
	mhenv m;
	ListView lv;

	@After
	public void stop() { if(site != null) site.stop(); }

	void start(File pages) throws Exception {
		site = aozora_site.start(pages);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("aozora_url", site.base).commit();
		m = file_list_Test.start(tmp.newFolder("sd"));
		lv = m.flv.lv;
		shadowOf(m).clickMenuItem(6);//青空文庫
	}

	//タップして読み込みと印付けが終わるまで待つ
	void tap(int i) throws Exception {
		lv.performItemClick(null, i, i);
		wait_done();
	}

	void wait_done() throws Exception {
		// Idles after each join so results a thread posted to the main looper are applied; either
		// thread field can be null when that work never started.
		lists_Test.idle();
		if(m.flv.aozora_th != null) m.flv.aozora_th.join();
		lists_Test.idle();
		if(m.flv.gauge_th != null) m.flv.gauge_th.join();
		lists_Test.idle();
	}

	String row(int i) { return file_list_Test.row_text(lv, i); }

	void search(String w) throws Exception {
		// Opens the search dialog through row 2, types the word into its EditText and confirms.
		tap(2);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(w);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		wait_done();
	}

	@Test
	public void catalogue_update_then_search() throws Exception {
		start(new File("stubs/aozora"));
		assertEquals(5, lv.getAdapter().getCount());
		tap(2);//目録の検索・更新
		assertEquals(3, m.flv.aozora_st);
		assertTrue(row(0).startsWith("目録がありません"));
		lv.performItemClick(null, 1, 1);//目録の更新
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		wait_done();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("青空文庫の目録：3作品", row(0));//見出しの行は作品にしない

		search("雨");
		assertEquals(4, m.flv.aozora_st);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("【1】【青空 太郎】雨の日", row(0));
		assertEquals("【2】【青空 太郎】雨上がり", row(1));
		// Returns to the catalogue list before the second search.
		m.flv.go_up();
		search("雪");
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("「雪」に一致する文書がありません", row(0));
		tap(0);//何もしない
		assertEquals(4, m.flv.aozora_st);
	}

	@Test
	public void author_work_downloads_and_opens_with_ruby() throws Exception {
		start(new File("stubs/aozora"));
		tap(0);//作家別一覧
		assertEquals("あ行", row(0));
		tap(0);
		assertEquals("あ", row(0));
		tap(0);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("青空 太郎", row(0));
		tap(0);
		assertEquals(8, m.flv.aozora_st);
		assertEquals("雨の日", row(0));
		assertEquals("雨上がり", row(1));
		assertEquals(-100, m.flv.adapter.DATA_POS[0]);//まだ落としていない

		tap(0);
		assertEquals(View.VISIBLE, m.mheview.getVisibility());
		assertEquals("amenohi.txt", m.file_name);
		// The download lands under mhenv/.aozora/<author>/<title>.zip/ and the text inside is
		// opened, so file_path points into the zip.
		assertEquals(mhenv.sd_path + "mhenv/.aozora/青空 太郎/雨の日.zip/", m.file_path);
		novel_data n = m.mheview.novel;
		assertEquals("雨が降っていた。", n.get_line_str(3));
		assertEquals("あめ", n.parse(3).rubi.get(0).t);

		lists_Test.back(m);
		// The marking thread running after the return is joined before DATA_POS is read.
		m.flv.gauge_th.join();
		lists_Test.idle();
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(8, m.flv.aozora_st);
		assertTrue(m.flv.adapter.DATA_POS[0] >= 1);//落とした印
		assertNotNull(m.flv.adapter.DATA_DATE[0]);
		assertEquals(-100, m.flv.adapter.DATA_POS[1]);
		m.flv.go_up();
		assertEquals(200, m.flv.aozora_st);
	}

	@Test
	public void ranking_and_new_arrivals_open_works() throws Exception {
		start(new File("stubs/aozora"));
		tap(4);//アクセスランキング
		assertEquals("2024年01月ランキング", row(0));
		tap(0);
		assertEquals("1位：【青空 太郎】雨上がり", row(0));
		tap(0);
		assertEquals("ameagari.txt", m.file_name);
		lists_Test.back(m);
		m.flv.go_up();
		m.flv.go_up();
		assertEquals(0, m.flv.aozora_st);
		tap(3);//新着作品
		// 雨上がり was downloaded through the ranking a moment earlier, so its new-arrivals row is
		// already marked.
		assertEquals(11101, m.flv.aozora_st);
		assertEquals("公開日：2024-01-12\n【青空 太郎】\n雨上がり", row(0));
		assertTrue(m.flv.adapter.DATA_POS[0] >= 1);
		tap(0);
		assertEquals(View.VISIBLE, m.mheview.getVisibility());
		assertEquals("ameagari.txt", m.file_name);
	}

	//保存したページの解析
	@Test
	public void parsers_on_saved_pages() throws Exception {
		site = aozora_site.start(new File("stubs/aozora"));
		String b = site.base;
		// The parsers read the static aozora_url, so it points at the stub site and is set back to
		// aozora_def at the end.
		http_access.aozora_url = b;
		name_url o = new name_url();
		// Each parser fills the shared name_url and returns 1 on success; the missing person9 page
		// gives -1.
		assertEquals(1, http_access.get_writter(b + "index_pages/person_a.html", o, 2));
		assertArrayEquals(new String[]{"井上 一郎"}, o.name);
		assertArrayEquals(new String[]{"person2.html"}, o.url);
		assertEquals(1, http_access.get_writter_obj(b + "index_pages/person1.html", o));
		assertArrayEquals(new String[]{"雨の日", "雨上がり"}, o.name);
		assertEquals("/cards/000001/card2.html", o.url[1]);
		assertEquals("/files/1_ruby_1.zip", http_access.get_writter_zip_url(b + "cards/000001/card1.html", o));
		assertEquals("雨の日", o.book);
		assertEquals("青空 太郎", o.writter);
		assertEquals(20240111, o.sel);
		assertEquals(1, http_access.get_sakuhin(b + "index_pages/sakuhin_a", o));
		assertEquals("雨上がり　【青空 太郎】", o.name[0]);
		assertEquals(1, http_access.get_ranking(b + "access_ranking/2024_01_txt.html", o));
		assertEquals("2位：【青空 太郎】雨の日", o.name[1]);
		assertEquals(b + "cards/000001/card1.html", o.url[1]);
		assertEquals(1, http_access.get_sintyaku(o));
		assertEquals(1, o.name.length);
		assertEquals(-1, http_access.get_writter_obj(b + "index_pages/person9.html", o));//無いページ
		http_access.aozora_url = http_access.aozora_def;
	}

	//落とし直したzipは新しい中身で読む 開いたことのない本は読み終えた印にしない
	@Test
	public void redownload_reads_new_zip_and_unopened_book_is_not_read() throws Exception {
		File pages = tmp.newFolder("site");
		// Copies the stub site so a file can be rewritten; Files.walk lists each directory before
		// its contents, so mkdirs runs before the files inside are copied.
		for(File f : Files.walk(new File("stubs/aozora").toPath()).map(p -> p.toFile()).toArray(File[]::new)){
			File t = new File(pages, new File("stubs/aozora").toPath().relativize(f.toPath()).toString());
			if(f.isDirectory()) t.mkdirs();
			else Files.copy(f.toPath(), t.toPath());
		}
		start(pages);
		String card = site.base + "cards/000001/card1.html";
		m.flv.open_card(card, null);
		wait_done();
		assertEquals("雨が降っていた。", m.mheview.novel.get_line_str(3));
		Files.write(new File(pages, "cards/000001/files/1_ruby_1.zip/amenohi.txt").toPath(), "雨の日\r\n青空太郎\r\n\r\n雪に変わった。夜になった。\r\n".getBytes("SJIS"));
		lists_Test.back(m);
		m.flv.open_card(card, null);
		wait_done();
		assertEquals("雪に変わった。夜になった。", m.mheview.novel.get_line_str(3));

		download_db_access dda = new download_db_access();
		SQLiteDatabase db = dda.open_db(m);
		// A download record for a book never opened, listed through go_aozora in state 8, must
		// keep a negative DATA_POS, with no read mark.
		dda.add_data(db, "井上 一郎", "風の歌", mhenv.sd_path + "mhenv/.aozora/井上 一郎/風の歌.zip/kaze.txt");
		dda.close_db(db);
		lists_Test.back(m);
		m.flv.go_aozora(8, new String[]{"風の歌"}, new String[]{"/cards/000002/card3.html"}, 1, "井上 一郎");
		m.flv.gauge_th.join();
		assertTrue(m.flv.adapter.DATA_POS[0] < 0);
	}
}
