/*
 * Robolectric tests for text search, headings and bookmarks in the reader. Most tests write a.txt
 * into a temporary folder set as external storage, launch through read_text_Test.launch() and open
 * the file. They then drive mhenv_view with the menu_Test helpers and check now_pos.line,
 * seekbar_mode and toasts. heading_detection_rules instead feeds a file to novel_data.open_text
 * and re-runs detection after changing its flags.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static mhe.mhenv_free.menu_Test.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class search_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File f, String s) throws Exception {
		try(FileOutputStream o = new FileOutputStream(f)){ o.write(s.getBytes("UTF-8")); }
	}

	//n行の文書 linesの行をtextにする
	static String doc(int n, int[] lines, String[] text) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < n; i++){
			String s = i + "行目の文です。吾輩は猫である。";
			// text[k] is read for each matching lines[k], so text needs at least lines.length
			// entries, and a repeated index keeps the later text. Example: doc(2, {1}, {"X"})
			// gives "0行目の文です。吾輩は猫である。\nX\n".
			for(int k = 0; k < lines.length; k++) if(lines[k] == i) s = text[k];
			sb.append(s).append("\n");
		}
		return sb.toString();
	}

	static void search(mhenv_view v, String w) {
		// Menu item 5 must open a dialog whose view is an EditText, or the cast below throws.
		menu(v, 5);
		((EditText)shadowOf(dialog()).getView()).setText(w);
		ok(dialog());
	}

	@Test
	public void search_finds_both_in_turn_and_says_when_missing() throws Exception {
		File sd = tmp.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		write(new File(sd, "a.txt"), doc(300, new int[]{50, 200}, new String[]{"ここに宝物がある。", "また宝物。"}));
		mhenv m = read_text_Test.launch().get();
		m.flv.lv.performItemClick(null, 0, 0);
		idle();
		mhenv_view v = m.mheview;
		int plain = read_text_Test.ink(v);
		search(v, "宝物");
		assertEquals(3, v.seekbar_mode);
		assertEquals("宝物", m.search_str);
		assertEquals(50, v.novel.now_pos.line);
		assertTrue("highlighted", read_text_Test.ink(v) > plain);
		press(v, v.search_button, 0);//後方へ
		assertEquals(200, v.novel.now_pos.line);
		press(v, v.search_button, 0);//末尾から先頭へ回る
		assertEquals(50, v.novel.now_pos.line);
		press(v, v.search_button, 1);//前方へ 先頭から末尾へ回る
		assertEquals(200, v.novel.now_pos.line);
		press(v, v.search_button, 2);//中止
		assertEquals(0, v.seekbar_mode);
		assertEquals(0, v.search_f);

		search(v, "存在しない語");
		assertEquals("「存在しない語」は見つかりませんでした", ShadowToast.getTextOfLatestToast());
		assertEquals(200, v.novel.now_pos.line);
		assertEquals(0, v.seekbar_mode);
	}

	//1行に2つあるときは行の中で進み、1つしかなければそこにとどまる
	@Test
	public void search_rules_within_line_and_single_hit() throws Exception {
		File sd = tmp.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		write(new File(sd, "a.txt"), doc(100, new int[]{10, 60}, new String[]{"猫と犬と犬。", "犬が一匹。"}));
		mhenv m = read_text_Test.launch().get();
		m.flv.lv.performItemClick(null, 0, 0);
		idle();
		mhenv_view v = m.mheview;
		v.go_line(20);
		m.search_str = "犬";
		v.hit_line = -1;
		assertTrue(v.search_next(0));
		assertEquals(60, v.hit_line);
		assertTrue(v.search_next(0));
		assertEquals(10, v.hit_line);
		assertEquals(2, v.hit_pos);
		assertTrue(v.search_next(0));
		assertEquals(10, v.hit_line);
		assertEquals(4, v.hit_pos);
		assertTrue(v.search_next(1));
		assertEquals(2, v.hit_pos);
		m.search_str = "一匹";
		v.hit_line = -1;
		assertTrue(v.search_next(1));
		assertTrue(v.search_next(1));
		assertEquals(60, v.hit_line);
		m.search_str = "";
		assertFalse(v.search_next(0));
	}

	/**
	 * Three heading forms, each followed by 80 generated lines: a 大見出し annotation naming the next
	 * line, a line wrapped in 中見出し tags, and 小見出し tags behind a 3字下げ prefix.
	 */
	static final String midasi_doc = "題名\n［＃「第一章　出発」は大見出し］\n第一章　出発\n"
		+ doc(80, new int[0], new String[0])
		+ "［＃中見出し］二　旅［＃中見出し終わり］\n" + doc(80, new int[0], new String[0])
		+ "［＃３字下げ］［＃小見出し］三　帰還［＃小見出し終わり］\n" + doc(80, new int[0], new String[0]);

	@Test
	public void contents_lists_three_headings_and_steps() throws Exception {
		File sd = tmp.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		write(new File(sd, "a.txt"), midasi_doc);
		setting.save_setting_string(org.robolectric.RuntimeEnvironment.getApplication(), "mheview_top_title", "1");
		mhenv m = read_text_Test.launch().get();
		m.flv.lv.performItemClick(null, 0, 0);
		idle();
		mhenv_view v = m.mheview;
		//シークバーの目で目次
		seek(v);
		press(v, v.seek_button, 4);
		ListView lv = (ListView)shadowOf(dialog()).getView();
		assertEquals(3, lv.getAdapter().getCount());
		lv.performItemClick(null, 1, 1);
		idle();
		c_midasi h2 = v.novel.midasi_list.get(1);
		assertEquals("二　旅", h2.text);
		assertEquals(h2.line, v.novel.now_pos.line);
		assertEquals(0, v.seekbar_mode);
		assertEquals("二　旅", v.title_text());//タイトル行に見出し

		menu(v, 17);//見出し検索
		assertEquals(2, v.seekbar_mode);
		// From the second heading, button 0 reaches the third, and a second press only toasts. The
		// two button 1 presses then step back through the second heading to the first.
		press(v, v.midasi_button, 0);//次の見出し
		assertEquals(v.novel.midasi_list.get(2).line, v.novel.now_pos.line);
		press(v, v.midasi_button, 0);
		assertEquals("次の見出しはありません", ShadowToast.getTextOfLatestToast());
		press(v, v.midasi_button, 1);
		press(v, v.midasi_button, 1);
		assertEquals(v.novel.midasi_list.get(0).line, v.novel.now_pos.line);
	}

	//青空文庫の注記、自動(第N章など)、ピリオド付き番号
	@Test
	public void heading_detection_rules() throws Exception {
		mhenv m = read_text_Test.launch().get();
		novel_data n = m.mheview.novel;
		String t = "［＃「一」は中見出し］\n一\n本文です。\n第二章　嵐\n本文。\nプロローグ\n3. 結び\n第二章は長い本文の中の言葉でありこれは見出しではない文です。\n";
		File f = tmp.newFile("h.txt");
		write(f, t);
		assertEquals(0, n.open_text(f.getPath()));
		assertEquals(1, n.midasi_list.size());
		assertEquals("一", n.midasi_list.get(0).text);
		n.midasi_auto = true;
		// midasi_ok_f = 0 precedes each get_line_str(0) whose midasi_list is checked, and the list
		// is rebuilt from the current flags: 1, then 3, then 4 headings.
		n.midasi_ok_f = 0;
		n.get_line_str(0);
		assertEquals(3, n.midasi_list.size());
		assertEquals("第二章　嵐", n.midasi_list.get(1).text);
		assertEquals("プロローグ", n.midasi_list.get(2).text);
		n.midasi_piriod = true;
		n.midasi_ok_f = 0;
		n.get_line_str(0);
		assertEquals(4, n.midasi_list.size());
		assertEquals("3. 結び", n.midasi_list.get(3).text);
		// midasi_piriod stays true, yet no heading remains once the annotation and automatic rules
		// are both off.
		n.midasi_aozora = false;
		n.midasi_auto = false;
		n.midasi_ok_f = 0;
		n.get_line_str(0);
		assertEquals(0, n.midasi_list.size());
	}

	static void click(mhenv m, String name) {
		// Clicks every position whose DATA entry equals name; the file_name check then fails the
		// test when name is absent.
		for(int i = 0; i < m.flv.adapter.DATA.length; i++) if(name.equals(m.flv.adapter.DATA[i])) m.flv.lv.performItemClick(null, i, i);
		idle();
		assertEquals(name, m.file_name);
	}

	@Test
	public void bookmark_added_listed_and_returns_there() throws Exception {
		File sd = tmp.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		write(new File(sd, "a.txt"), doc(300, new int[0], new String[0]));
		mhenv m = read_text_Test.launch().get();
		click(m, "a.txt");
		mhenv_view v = m.mheview;
		v.next_page();
		v.next_page();//3ページ目
		int line = v.novel.now_pos.line;
		assertTrue(line > 0);
		// Menu item 6 stores the bookmark as "path :N行目" in siori_list[0] and SIORI_FILE0, and as
		// the bare number N in the database.
		menu(v, 6);//しおり＋
		String s = sd.getPath() + "/a.txt :" + line + "行目";
		assertEquals(s, m.siori_list[0]);
		assertEquals(s, setting.get_string("SIORI_FILE0", "", m));
		android.database.sqlite.SQLiteDatabase db = file_db_access.open_db(m);
		assertEquals("" + line, file_db_access.get_siori(db, sd.getPath() + "/a.txt", m));
		file_db_access.close_db(db);

		v.go_line(250);
		seek(v);
		press(v, v.seek_button, 2);//栞
		assertEquals(View.VISIBLE, m.flv.lv.getVisibility());
		assertEquals(3, m.flv.mode);
		assertEquals(1, m.flv.sel_fav_mode);
		assertEquals(1, m.flv.lv.getAdapter().getCount());
		m.flv.lv.performItemClick(null, 0, 0);
		idle();
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals(line, v.novel.now_pos.line);
	}
}
