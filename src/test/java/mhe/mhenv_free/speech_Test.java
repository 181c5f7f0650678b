/*
 * Robolectric tests of reading aloud through TextToSpeech, of the replacement dictionary used for
 * speech, and of looking up words by long press. open() sets up storage and opens a.txt. Menu item
 * 50 starts reading and 51 stops it, and tts() then reports the engine ready so the text recorded
 * by ShadowTextToSpeech can be checked.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static mhe.mhenv_free.menu_Test.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class speech_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static mhenv open(File sd, String text) throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		search_Test.write(new File(sd, "a.txt"), text);
		mhenv m = read_text_Test.launch().get();
		m.flv.lv.performItemClick(null, 0, 0);
		idle();
		return m;
	}

	//エンジンの準備ができたと知らせる 読み終えた知らせはidle()で来る
	static ShadowTextToSpeech tts() {
		// Takes the most recently created engine, so it must follow the menu(v, 50) call that
		// created it; each new reading run needs its own call.
		ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		t.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return t;
	}

	//読み上げ設定で単語を足す
	static void add_word(mhenv_view v, String src, String dst) {
		menu(v, 52);
		ViewGroup ll = (ViewGroup)shadowOf(dialog()).getView();
		// CheckBox is itself a Button subclass, so it is excluded explicitly and only plain
		// buttons are clicked.
		for(int i = 0; i < ll.getChildCount(); i++){
			View b = ll.getChildAt(i);
			if(b instanceof android.widget.Button && !(b instanceof android.widget.CheckBox)) b.performClick();
		}
		idle();
		ViewGroup ll2 = (ViewGroup)shadowOf(dialog()).getView();
		((EditText)ll2.getChildAt(1)).setText(src);
		((EditText)ll2.getChildAt(3)).setText(dst);
		ok(dialog());
	}

	@Test
	public void read_aloud_with_dictionary_page_by_page_and_stop() throws Exception {
		// The first line mixes a ruby group ｜吾輩《わがはい》 with a 、, and the 100 short lines after it
		// make the text span several pages.
		StringBuilder sb = new StringBuilder("漢字の本、｜吾輩《わがはい》は猫。\n");
		for(int i = 0; i < 100; i++) sb.append("次の文です。\n");
		mhenv m = open(tmp.getRoot(), sb.toString());
		mhenv_view v = m.mheview;
		menu(v, 50);//読み上げ エンジンの準備ができる前に辞書を足す
		assertEquals(1, v.talk_in_f);
		add_word(v, "漢字", "かんじ");
		// The entry with source "" is saved but not applied, as the missing "X" in the spoken text
		// shows.
		add_word(v, "", "X");//置換元が空の単語は使わない
		assertTrue(new File(tmp.getRoot(), "mhenv/speech.dic").isFile());
		ShadowTextToSpeech t = tts();
		String s = String.join("|", t.getSpokenTextList());//読点で切って読む
		// Traced on the first line: 漢字 becomes かんじ, the ruby reading replaces its base, and the
		// only cut is at 、. The second utterance therefore runs on past the line break into
		// "次の文です。".
		assertTrue(s, s.startsWith("かんじの本、|わがはいは猫。\n次の文です。"));
		assertFalse(s.contains("X"));
		menu(v, 51);//停止 読み終えた知らせが来ても進まない
		assertEquals(0, v.talk_in_f);
		assertTrue(t.isShutdown());
		assertEquals(0, v.novel.now_pos.line);

		//ページを読み終えるたびに次のページへ進んで読み、最後で止まる
		menu(v, 50);
		t = tts();
		// idle() delivers the finished notices. Each one turns a page and reads on until at_end(),
		// where reading stops and the engine is shut down.
		idle();
		assertTrue(t.getSpokenTextList().size() > 2);
		assertTrue(v.at_end());
		assertEquals(0, v.talk_in_f);
		assertTrue(t.isShutdown());
		assertTrue(t.getLastSpokenText().endsWith("次の文です。"));
	}

	//ルビを読まない・読点で切る・辞書を使わない
	@Test
	public void reading_options() throws Exception {
		mhenv m = open(tmp.getRoot(), "漢字の本、｜吾輩《わがはい》は猫。\n");
		mhenv_view v = m.mheview;
		// Adds a 猫 → ねこ entry straight to repw; replace_item is an inner class, hence v.repw.new.
		v.repw.load_item();
		v.repw.item_list.add(v.repw.new replace_item());
		v.repw.item_list.get(0).src = "猫";
		v.repw.item_list.get(0).dst = "ねこ";
		v.use_rubi_f = false;
		// With use_rubi_f false, the ruby markup and reading are dropped and the base 吾輩 stays.
		// page_text() carries no trailing newline.
		assertEquals("漢字の本、吾輩はねこ。", v.page_text());
		v.use_dic_f = false;
		assertEquals("漢字の本、吾輩は猫。", v.page_text());
		v.touten_cut_f = true;
		menu(v, 50);
		ShadowTextToSpeech t = tts();
		assertEquals(java.util.Arrays.asList("漢字の本、", "吾輩は猫。"), t.getSpokenTextList());
		// An onDone with the id "part" does not end reading; talk_in_f drops to 0 only after
		// idle().
		t.getUtteranceProgressListener().onDone("part");//途中の知らせでは進まない
		assertEquals(1, v.talk_in_f);
		idle();
		assertEquals(0, v.talk_in_f);
	}

	static void long_press_word(mhenv_view v, String w) {
		for(int y = 0; y < v.getHeight(); y += 4) for(int x = 0; x < v.getWidth(); x += 4){
			// Scans a 4-pixel grid and presses at the first point whose word_at equals w. DOWN at
			// t and UP at t + 800 ms on the same spot make the long press, and a word that misses
			// every grid point fails the test.
			if(!w.equals(v.word_at(x, y))) continue;
			long t = SystemClock.uptimeMillis();
			touch(v, MotionEvent.ACTION_DOWN, t, t, x, y);
			touch(v, MotionEvent.ACTION_UP, t, t + 800, x, y);
			idle();
			return;
		}
		fail("no word " + w);
	}

	@Test
	public void long_press_word_looks_it_up() throws Exception {
		mhenv m = open(tmp.getRoot(), "吾輩は猫である。名前はまだ無い。\n");
		mhenv_view v = m.mheview;
		long_press_word(v, "吾輩");
		AlertDialog d = dialog();
		assertEquals("吾輩", shadowOf(d).getTitle().toString());
		assertEquals(4, shadowOf(d).getItems().length);//シークバー google goo wiki
		shadowOf(d).clickOnItem(1);
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("https://www.google.com/search?q=" + android.net.Uri.encode("吾輩"), it.getDataString());
	}

	//辞書アプリはIntentのEXTRA_QUERY、調べ方がなければすぐシークバー
	@Test
	public void lookup_rules() throws Exception {
		mhenv m = open(tmp.getRoot(), "吾輩はネコである。\n");
		mhenv_view v = m.mheview;
		// word(text, i) returns the word holding char index i. Index 4 is コ inside ネコ, index 6 is
		// あ inside である, and index 8 is the final 。, which gives null.
		assertEquals("ネコ", mhenv_view.word("吾輩はネコである。", 4));
		assertEquals("である", mhenv_view.word("吾輩はネコである。", 6));
		assertNull(mhenv_view.word("吾輩はネコである。", 8));
		setting.save_setting_boolean(m, "novel_kensaku_coldic", true);
		setting.save_setting_boolean(m, "novel_kensaku_wiki", false);
		// apply_setting() makes the saved lookup flags take effect. With the dictionary app on and
		// wiki off the dialog still has four items, and item 3 sends the word as EXTRA_QUERY.
		m.apply_setting();
		long_press_word(v, "吾輩");
		assertEquals(4, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(3);
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals("colordict.intent.action.SEARCH", it.getAction());
		assertEquals("吾輩", it.getStringExtra("EXTRA_QUERY"));
		// With wiki already off, turning off the other three leaves no lookup, so the long press
		// opens the seek bar in mode 1 straight away.
		for(String k : new String[]{"novel_kensaku_google", "novel_kensaku_goo", "novel_kensaku_coldic"}) setting.save_setting_boolean(m, k, false);
		m.apply_setting();
		long_press_word(v, "吾輩");
		assertEquals(1, v.seekbar_mode);
	}

	//詳細設定でkeyをvにして戻る
	static void set(mhenv m, String key, boolean val) {
		menu(m.mheview, 4);
		setting.save_setting_boolean(m, key, val);
		// The setting is written while the settings activity is pending, then a RESULT_CANCELED
		// result is delivered back to m. reset() forgets earlier dialogs, so the
		// assertNull(dialog()) checks see only new ones.
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
		org.robolectric.shadows.ShadowAlertDialog.reset();
	}

	//シーク中の長押しはmhe_longpress_search_seek_fのときだけ調べる 画面上の文字列検索OFFなら語の上でも何もない所と同じ
	@Test
	public void long_press_lookup_follows_its_two_settings() throws Exception {
		mhenv m = open(tmp.getRoot(), "吾輩は猫である。名前はまだ無い。\n");
		mhenv_view v = m.mheview;
		v.show_seek(1);
		long_press_word(v, "吾輩");
		assertEquals("吾輩", shadowOf(dialog()).getTitle().toString());
		v.seek_close(true);
		set(m, "mhe_longpress_search_seek_f", false);
		v.show_seek(1);
		long_press_word(v, "吾輩");
		assertNull(dialog());
		assertEquals(1, v.seekbar_mode);
		v.seek_close(true);
		set(m, "mheview_screen_text_search", false);
		long_press_word(v, "吾輩");
		assertNull(dialog());
		assertEquals(1, v.seekbar_mode);
	}
}
