/*
 * Drives the reader's tap menu, seek bar, trackball and the settings activity, checking that
 * commands change layout, colours, position or window flags and that the changes survive a
 * restart. open writes a 300-line book and opens it from the file list. menu taps the middle of
 * the top button strip to show the grid, then taps a button by id. start_setting, open_pref and
 * back run the settings activity and hand its result back to the reader; other test classes reuse
 * these helpers.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class menu_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	//300行の文書を開く
	static mhenv open(File sd, String name) throws Exception {
		// External storage must point at sd before launch so the new file is row 0 of the list.
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i <= 300; i++) sb.append(i).append("行目の文です。吾輩は猫である。名前はまだ無い。\n");
		try(FileOutputStream o = new FileOutputStream(new File(sd, name))){ o.write(sb.toString().getBytes("UTF-8")); }
		mhenv m = read_text_Test.launch().get();
		m.flv.lv.performItemClick(null, 0, 0);
		idle();
		assertEquals(name, m.file_name);
		return m;
	}

	//ボタンidの中央をタップ
	static void press(mhenv_view v, button b, int id) {
		// Looks the id up in the grid's bt_id slots and taps the centre of its rectangle; an id
		// not present fails the test.
		for(int i = 0; i < b.button_max; i++) if(b.bt_id[i] == id){
			read_text_Test.tap(v, b.pos[i].centerX(), b.pos[i].centerY());
			idle();
			return;
		}
		fail("no button " + id);
	}

	static void menu(mhenv_view v, int id) {
		// Tapping the middle of the strip opens the grid first, and menu_f must be set before the
		// press.
		read_text_Test.tap(v, (v.scbt_x1 + v.scbt_x2) / 2, v.scbt_y2 / 2);
		assertTrue(v.menu_f);
		press(v, v.scbt, id);
	}

	//長押しでシークバー
	static void seek(mhenv_view v) {
		// An 800 ms hold at the centre is a long press; over a word it first shows a choice
		// dialog, whose item 0 picks the seek bar.
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, t, t + 800, v.getWidth() / 2f, v.getHeight() / 2f);
		if(v.seekbar_mode == 0) shadowOf(dialog()).clickOnItem(0);//語の上なら「シークバー」を選ぶ
		assertEquals(1, v.seekbar_mode);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(Dialog d) {
		((AlertDialog)d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void touch(View v, int act, long t0, long t, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(t0, t, act, x, y, 0));
	}

	@Test
	public void menu_commands_change_font_writing_colours_and_line() throws Exception {
		mhenv m = open(tmp.getRoot(), "a.txt");
		mhenv_view v = m.mheview;
		v.go_line(40);
		int fs = v.novel.font_size;
		// One step adds 2 to the font size, closes the menu and saves the size as a string
		// setting.
		menu(v, 2);//フォント+
		assertFalse(v.menu_f);
		assertEquals(fs + 2, v.novel.font_size);
		assertEquals(40, v.novel.now_pos.line);
		assertEquals("" + (fs + 2), setting.get_string("novel_fontsize", "", m));

		assertEquals(1, v.novel.houkou);
		menu(v, 1);//縦/横組
		assertEquals(0, v.novel.houkou);
		assertEquals(40, v.novel.now_pos.line);
		assertTrue(v.line_seek_x1 > 0);//横書きはシークバーが右端

		// Theme 1 is white text on black; the menu buttons must repaint with the new button
		// colour.
		menu(v, 8);//色テーマ 黒地に白文字
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals(1, m.color_mode);
		assertEquals(0xff000000, novel_color.back);
		assertEquals(novel_color.button_back, v.scbt.col_back);//ボタンも新しい色

		menu(v, 10);//行指定
		((EditText)shadowOf(dialog()).getView()).setText("100");
		ok(dialog());
		assertEquals(99, v.novel.now_pos.line);
		menu(v, 10);//空なら何もしない
		ok(dialog());
		assertEquals(99, v.novel.now_pos.line);

		//再起動しても同じ
		m.onPause();
		mhenv m2 = read_text_Test.launch().get();
		assertEquals(fs + 2, m2.mheview.novel.font_size);
		assertEquals(0, m2.mheview.novel.houkou);
		assertEquals(1, m2.color_mode);
		assertEquals(99, m2.mheview.novel.now_pos.line);
	}

	//フォントは範囲内、色設定は保存されてテーマを行き来しても残る、次の文書
	@Test
	public void font_range_colour_slots_and_next_document() throws Exception {
		mhenv m = open(tmp.getRoot(), "a.txt");
		mhenv_view v = m.mheview;
		// Font steps clamp at maxFontSize and font_size_min.
		v.novel.font_size = m.maxFontSize;
		menu(v, 2);
		assertEquals(m.maxFontSize, v.novel.font_size);
		v.novel.font_size = setting.font_size_min;
		menu(v, 3);
		assertEquals(setting.font_size_min, v.novel.font_size);
		v.novel.font_size = 20;
		v.relayout();

		menu(v, 7);//色設定 文字
		shadowOf(dialog()).clickOnItem(1);
		idle();
		// Children 1 and 3 of the colour dialog are the fields filled here: 200 becomes 0xc8,
		// giving 0xffc80000, and the non-number x leaves its channel as it was.
		ViewGroup ll = (ViewGroup)shadowOf(dialog()).getView();
		((EditText)ll.getChildAt(1)).setText("200");
		((EditText)ll.getChildAt(3)).setText("x");//数字でなければそのまま
		ok(dialog());
		assertEquals(0xffc80000, novel_color.moji);
		// Switching to theme 3 and back to theme 0 brings the edited text colour back, so it was
		// kept with theme 0.
		menu(v, 8);
		shadowOf(dialog()).clickOnItem(3);
		idle();
		assertNotEquals(0xffc80000, novel_color.moji);
		menu(v, 8);
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals(0xffc80000, novel_color.moji);

		//最後のページで次の文書 隠しているときは端を押すと出る
		try(FileOutputStream o = new FileOutputStream(new File(tmp.getRoot(), "b.txt"))){ o.write("次の文書です。".getBytes("UTF-8")); }
		// With skip_doc_open_f 0 the next-document button is hidden and a centre tap does nothing;
		// a tap two pixels inside its left edge turns the flag on and saves it, after which a
		// centre tap opens b.txt.
		v.go_line(299);
		assertTrue(v.at_end());
		assertEquals(0, m.skip_doc_open_f);
		android.graphics.Rect r = v.skip_doc_button.pos[0];
		read_text_Test.tap(v, r.centerX(), r.centerY());
		assertEquals("a.txt", m.file_name);
		read_text_Test.tap(v, r.left + 2, r.centerY());
		assertEquals(1, m.skip_doc_open_f);
		assertEquals(1, setting.get_int("skip_doc_open_f", 0, m));
		read_text_Test.tap(v, r.centerX(), r.centerY());
		assertEquals("b.txt", m.file_name);
		v.go_line(0);
		read_text_Test.tap(v, r.centerX(), r.centerY());
		assertEquals("次の文書がありません", ShadowToast.getTextOfLatestToast());
	}

	//メニューの格子は少しずつ出て、少しずつ消える
	@Test
	public void menu_fades_in_and_out() throws Exception {
		mhenv_view v = open(tmp.getRoot(), "a.txt").mheview;
		// The grid starts at alpha 0, is fully opaque after 250 ms and a redraw, and after hiding
		// fades back to 0 over the same span; each step happens when the view draws.
		read_text_Test.tap(v, v.getWidth() / 2f, v.scbt_y2 / 2f);
		assertTrue(v.menu_f);
		assertEquals(0, v.scbt.alpha);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
		image_view_Test.shot(v);
		assertEquals(255, v.scbt.alpha);
		v.show_menu(false);
		image_view_Test.shot(v);
		assertTrue(v.scbt.alpha > 0);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
		image_view_Test.shot(v);
		assertEquals(0, v.scbt.alpha);
	}

	@Test
	public void seek_bar_drag_keep_and_return() throws Exception {
		mhenv m = open(tmp.getRoot(), "a.txt");
		mhenv_view v = m.mheview;
		long t = SystemClock.uptimeMillis();
		float cx = v.getWidth() / 2f;
		seek(v);//長押し
		//縦書きは下端を右から左へ 真ん中へドラッグ
		float y = (v.line_seek_y1 + v.line_seek_y2) / 2f;
		touch(v, MotionEvent.ACTION_DOWN, t, t, v.getWidth() - 2, y);
		assertTrue(v.novel.now_pos.line <= 2);
		touch(v, MotionEvent.ACTION_MOVE, t, t + 100, v.getWidth() * 3 / 4f, y);
		touch(v, MotionEvent.ACTION_MOVE, t, t + 200, v.getWidth() / 2f, y);
		touch(v, MotionEvent.ACTION_UP, t, t + 300, v.getWidth() / 2f, y);
		assertEquals(150, v.novel.now_pos.line, 2);
		// Button 0 confirms the jump, closes the bar and marks the new line read.
		press(v, v.seek_button, 0);//決定
		assertEquals(0, v.seekbar_mode);
		int line = v.novel.now_pos.line;
		assertTrue(v.kidoku_max >= line);

		//メニューからも出る 動かして戻る
		read_text_Test.tap(v, cx, v.scbt_y2 / 2);
		assertEquals(1, v.seekbar_mode);
		touch(v, MotionEvent.ACTION_DOWN, t, t, 0, y);
		touch(v, MotionEvent.ACTION_UP, t, t + 100, 0, y);
		assertEquals(v.novel.line_max() - 1, v.novel.now_pos.line);
		press(v, v.seek_button, 1);//戻る
		assertEquals(line, v.novel.now_pos.line);
		assertEquals(0, v.seekbar_mode);

		//次・前はページ、戻るキーも戻る
		read_text_Test.tap(v, cx, v.scbt_y2 / 2);
		press(v, v.seek_button, 7);
		assertTrue(v.novel.now_pos.line > line);
		press(v, v.seek_button, 6);
		assertEquals(line, v.novel.now_pos.line);
		press(v, v.seek_button, 7);
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(line, v.novel.now_pos.line);
		assertEquals(View.VISIBLE, v.getVisibility());
	}

	/**
	 * Sends one trackball move of dx, dy to the activity.
	 */
	static void ball(mhenv m, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		m.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, dx, dy, 0));
	}

	//trackball: 文書はtrackball_div px動くとページ送り(縦書きは左が次、上は前) 画像はtrackball_div_pic %で動かす
	@Test
	public void trackball_turns_pages_and_moves_the_picture() throws Exception {
		mhenv m = open(tmp.getRoot(), "a.txt");
		mhenv_view v = m.mheview;
		// Menu 4 starts the settings activity; the preferences are written directly, and the
		// cancelled result makes the reader reload them.
		menu(v, 4);
		setting.save_setting_string(m, "mheview_trackball_div", "50");
		setting.save_setting_string(m, "mheview_trackball_div_pic", "200");
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// With trackball_div 50, one -30 move does not turn; a second one reaches 60 and turns
		// forward, since left is next; -60 upward turns back.
		int l0 = v.novel.now_pos.line;
		ball(m, -30, 0);
		assertEquals(l0, v.novel.now_pos.line);
		ball(m, -30, 0);
		assertTrue(v.novel.now_pos.line > l0);
		ball(m, 0, -60);
		assertEquals(l0, v.novel.now_pos.line);
		image_view_Test.image(new File(tmp.getRoot(), "p.png"), android.graphics.Color.RED, android.graphics.Bitmap.CompressFormat.PNG);
		m.open_file(new File(tmp.getRoot(), "p.png").getPath(), 0, 0);
		// shot lays out and draws at zoom 300 so the offsets are set; with trackball_div_pic 200 a
		// move of (10, 5) shifts the picture by 10*200/100 = 20 and 10.
		v.set_pic_zoom(300);
		image_view_Test.shot(v);
		int ox = v.pic_ox, oy = v.pic_oy;
		ball(m, 10, 5);
		assertEquals(ox + 20, v.pic_ox);
		assertEquals(oy + 10, v.pic_oy);
	}

	//設定画面の項目を押してダイアログを出す
	static Dialog open_pref(Activity s, String key) {
		// Finds the preference's row in the root adapter and clicks that index, which opens its
		// dialog.
		PreferenceScreen ps = ((setting)s).getPreferenceScreen();
		DialogPreference p = (DialogPreference)((setting)s).findPreference(key);
		for(int i = 0; i < ps.getRootAdapter().getCount(); i++){
			if(ps.getRootAdapter().getItem(i) == p) ps.onItemClick(null, null, i, 0);
		}
		idle();
		return p.getDialog();
	}

	static Activity start_setting(mhenv m) {
		// The activity started for result must be the setting class, and it is built from that
		// same intent.
		Intent it = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(setting.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(setting.class, it).setup().get();
	}

	static void back(mhenv m, Activity s) {
		// Back key-up finishes the settings; the cancelled result is then delivered so the reader
		// applies the new values.
		s.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(s.isFinishing());
		shadowOf(m).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
		idle();
	}

	static void font_size(Activity s, String n) {
		Dialog d = open_pref(s, "novel_fontsize");
		((EditTextPreference)((setting)s).findPreference("novel_fontsize")).getEditText().setText(n);
		ok(d);
	}

	@Test
	public void settings_round_trip_font_size_and_page_key() throws Exception {
		mhenv m = open(tmp.getRoot(), "a.txt");
		mhenv_view v = m.mheview;
		menu(v, 4);
		Activity s = start_setting(m);
		font_size(s, "30");
		//次ページキーにNを足す
		Dialog d = open_pref(s, "mhenv_next_page_setting");
		// The 追加 button opens a key-capture dialog; pressing N there stores key code 42, saved
		// with a trailing space.
		for(View x : d.getWindow().getDecorView().getTouchables()) if(x instanceof Button && "追加".equals(((Button)x).getText().toString())) x.performClick();
		idle();
		Dialog k = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N));
		ok(d);
		assertEquals("42 ", setting.get_string("mhenv_next_page_setting", "", m));
		back(m, s);

		// The reader has applied size 30, and N now turns a page, so onKeyDown reports the key as
		// handled.
		assertEquals(30, v.novel.font_size);
		int line = v.novel.now_pos.line;
		assertTrue(m.onKeyDown(KeyEvent.KEYCODE_N, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N)));
		assertTrue(v.novel.now_pos.line > line);
	}

	//設定画面から戻ると向き・画面を消さない・読み上げの有無も反映する
	@Test
	public void settings_return_applies_window_settings() throws Exception {
		mhenv m = open(tmp.getRoot(), "a.txt");
		menu(m.mheview, 4);
		// Orientation 1 requests portrait, screen saver on sets keep-screen-on, and with reading
		// aloud off the grid has no button id 50.
		setting.save_setting_string(m, "orientation_falg", "1");
		setting.save_setting_boolean(m, "mhe_screen_saver_f", true);
		setting.save_setting_boolean(m, "mhe_talk_on", false);
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, m.getRequestedOrientation());
		assertTrue((m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		for(int i = 0; i < m.mheview.scbt.button_max; i++) assertNotEquals(50, m.mheview.scbt.bt_id[i]);
	}

	@Test
	public void profile_save_change_and_load() throws Exception {
		mhenv m = open(tmp.getRoot(), "a.txt");
		menu(m.mheview, 4);
		Activity s = start_setting(m);
		font_size(s, "30");
		// The profile is saved as p1.mhenv_setting under mhenv in storage; loading after the size
		// is changed to 40 brings back 30.
		Dialog d = open_pref(s, "save_setting");
		((save_setting_dialog)((setting)s).findPreference("save_setting")).fn_et.setText("p1");
		ok(d);
		assertTrue(new File(tmp.getRoot(), "mhenv/p1.mhenv_setting").isFile());
		font_size(s, "40");
		ok(open_pref(s, "load_setting"));
		assertEquals("設定の復元をしました", ShadowToast.getTextOfLatestToast());
		back(m, s);
		assertEquals(30, m.mheview.novel.font_size);
	}
}

