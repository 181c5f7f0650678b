/*
 * Tests page turning in the text view under the preferences mheview_page_flip_mode ("1" curl, "2"
 * tap curl, "0" scroll) and mheview_mihiraki_set, which shows two pages side by side. open writes
 * a file whose first page holds nine lines of "あ" and whose later lines are rows of ■, so dark,
 * counting dark pixels in the lower-left corner, tells which page is showing. Touches are sent
 * with explicit timestamps to control drag speed, and settle advances the looper clock so
 * animations finish.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

// ページめくり(めくり・スクロール)と見開き
@RunWith(RobolectricTestRunner.class)
public class flip_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//最初のページは短い9行(1行1列)、その後は■の行
	mhenv_view open(String flip_mode, boolean mihiraki) throws Exception {
		File sd = tmp.getRoot();
		StringBuilder sb = new StringBuilder();
		// Nine one-character lines fill the first page, so a completed turn moves now_pos.line to
		// 9.
		for(int i = 0; i < 9; i++) sb.append("あ\n");
		for(int i = 0; i < 60; i++) sb.append("■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■\n");
		try(FileOutputStream o = new FileOutputStream(new File(sd, "a.txt"))){ o.write(sb.toString().getBytes("UTF-8")); }
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("mheview_page_flip_mode", flip_mode).putBoolean("mheview_mihiraki_set", mihiraki).commit();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		mhenv m = read_text_Test.launch().get();
		m.open_file(new File(sd, "a.txt").getPath(), 0, 0);
		image_view_Test.idle();
		return m.mheview;
	}

	//左下の四角の黒い画素の数
	static int dark(mhenv_view v) {
		Bitmap b = image_view_Test.shot(v);
		int n = 0;
		// Scans x 5 to 59 and the band from 60 to 11 pixels above the bottom, counting pixels
		// whose red is below 80.
		for(int y = v.getHeight() - 60; y < v.getHeight() - 10; y++)
			for(int x = 5; x < 60; x++) if(Color.red(b.getPixel(x, y)) < 80) n++;
		return n;
	}

	static void move(mhenv_view v, int a, long t, float x, float y) {
		// Down time and event time are both t, so the gap between t values sets the drag speed.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0));
	}

	static void settle() {
		// Advances the main looper clock by one second, running delayed animation steps until they
		// end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void curl_from_lower_left_completes_past_the_middle() throws Exception {
		mhenv_view v = open("1", false);
		int w = v.getWidth(), h = v.getHeight();
		assertEquals(0, dark(v));
		long t = SystemClock.uptimeMillis();
		move(v, MotionEvent.ACTION_DOWN, t, 3, h - 3);
		move(v, MotionEvent.ACTION_MOVE, t + 100, w * 0.3f, h * 0.8f);
		move(v, MotionEvent.ACTION_MOVE, t + 200, w * 0.6f, h * 0.6f);
		//めくった下に次のページ(■)が見える 位置はまだそのまま
		assertEquals(1, v.flipping);
		assertTrue(dark(v) > 100);
		assertEquals(0, v.novel.now_pos.line);
		// Saves a screenshot of the half-turned page to target/flip_mid.png.
		Start.write_screen(v, new File("target/flip_mid.png"));
		move(v, MotionEvent.ACTION_UP, t + 900, w * 0.6f, h * 0.6f);
		assertEquals(9, v.novel.now_pos.line);
		assertEquals(2, v.flipping);
		settle();
		assertEquals(0, v.flipping);
		assertTrue(dark(v) > 100);
		//左のタップもめくって次へ 右のタップで戻る
		read_text_Test.tap(v, w / 10, h / 2);
		settle();
		int l = v.novel.now_pos.line;
		assertTrue(l > 9);
		read_text_Test.tap(v, w * 9 / 10, h / 2);
		settle();
		assertEquals(9, v.novel.now_pos.line);
	}

	@Test
	public void curl_released_early_goes_back() throws Exception {
		mhenv_view v = open("1", false);
		int w = v.getWidth(), h = v.getHeight();
		long t = SystemClock.uptimeMillis();
		move(v, MotionEvent.ACTION_DOWN, t, 3, h - 3);
		// A slow drag reaching 0.3 of the width over 1.5 s ends short of the middle, so the page
		// falls back.
		move(v, MotionEvent.ACTION_MOVE, t + 300, w * 0.2f, h * 0.8f);
		move(v, MotionEvent.ACTION_MOVE, t + 900, w * 0.3f, h * 0.8f);
		assertEquals(1, v.flipping);
		move(v, MotionEvent.ACTION_UP, t + 1500, w * 0.3f, h * 0.8f);
		assertEquals(2, v.flipping);
		settle();
		assertEquals(0, v.flipping);
		assertEquals(0, v.novel.now_pos.line);
		assertEquals(0, dark(v));
		//速いフリックは途中でもめくる
		t = SystemClock.uptimeMillis();
		move(v, MotionEvent.ACTION_DOWN, t, 3, h - 3);
		move(v, MotionEvent.ACTION_MOVE, t + 20, w * 0.1f, h * 0.8f);
		move(v, MotionEvent.ACTION_MOVE, t + 40, w * 0.3f, h * 0.8f);
		move(v, MotionEvent.ACTION_UP, t + 50, w * 0.3f, h * 0.8f);
		settle();
		assertEquals(9, v.novel.now_pos.line);
	}

	//タップの半分でめくるモード(2)でもメニューの場所はメニュー 文書でも画像でも
	@Test
	public void menu_area_opens_menu_in_tap_curl_mode() throws Exception {
		mhenv_view v = open("2", false);
		for(int i = 0; i < 2; i++){
			if(i == 1){
				image_view_Test.image(new File(tmp.getRoot(), "p1.png"), Color.RED, Bitmap.CompressFormat.PNG);
				image_view_Test.image(new File(tmp.getRoot(), "p2.png"), Color.GREEN, Bitmap.CompressFormat.PNG);
				v.mhe.open_file(new File(tmp.getRoot(), "p1.png").getPath(), 0, 0);
				image_view_Test.idle();
			}
			// Taps the middle of the menu button area, halfway between scbt_x1 and scbt_x2 and
			// half of scbt_y2 down.
			read_text_Test.tap(v, (v.scbt_x1 + v.scbt_x2) / 2, v.scbt_y2 / 2);
			settle();
			assertTrue(v.menu_f);
			assertEquals(0, v.flipping);
			assertEquals(0, i == 0 ? v.novel.now_pos.line : v.pic_page);
			v.show_menu(false);
		}
	}

	@Test
	public void scroll_mode_slides_and_snaps_to_a_line() throws Exception {
		mhenv_view v = open("0", false);
		int w = v.getWidth(), h = v.getHeight();
		float pitch = v.novel.font_size + v.novel.line_sp();
		//少しのドラッグは行に合わせて止まる
		long t = SystemClock.uptimeMillis();
		move(v, MotionEvent.ACTION_DOWN, t, w * 0.1f, h / 2);
		move(v, MotionEvent.ACTION_MOVE, t + 200, w * 0.1f + pitch * 2.2f, h / 2);
		assertEquals(1, v.flipping);
		assertEquals(2, v.fl_mode);
		//次のページが左から入ってくる
		assertTrue(dark(v) > 50);
		move(v, MotionEvent.ACTION_UP, t + 1000, w * 0.1f + pitch * 2.2f, h / 2);
		assertEquals(2, v.novel.now_pos.line);
		settle();
		assertEquals(0, v.flipping);
		//半分を越えれば1ページ
		t = SystemClock.uptimeMillis();
		move(v, MotionEvent.ACTION_DOWN, t, w * 0.1f, h / 2);
		// A drag of 0.6 of the width passes half the view, so a whole page is turned.
		move(v, MotionEvent.ACTION_MOVE, t + 200, w * 0.4f, h / 2);
		move(v, MotionEvent.ACTION_MOVE, t + 400, w * 0.7f, h / 2);
		move(v, MotionEvent.ACTION_UP, t + 1000, w * 0.7f, h / 2);
		settle();
		assertTrue(v.novel.now_pos.line > 9);
		assertEquals(0, v.flipping);
	}

	@Test
	public void spread_shows_two_pages_side_by_side() throws Exception {
		mhenv_view v = open("0", true);
		// fr_n is 2 in spread mode, and each page's text width is under half the view.
		assertEquals(2, v.fr_n);
		int w = v.getWidth();
		assertTrue(v.text_w < w / 2);
		//左右どちらのページにも字がある
		Bitmap b = image_view_Test.shot(v);
		int[] ink = new int[2];
		// Samples every second pixel; x * 2 / w is 0 on the left half and 1 on the right half.
		for(int y = 0; y < b.getHeight(); y += 2) for(int x = 0; x < w; x += 2) if(Color.red(b.getPixel(x, y)) < 80) ink[x * 2 / w]++;
		assertTrue(ink[0] > 20 && ink[1] > 20);
		int l0 = v.novel.now_pos.line;
		v.next_page();
		int l1 = v.novel.now_pos.line;
		// Two novel.next_page steps from the start give where two pages end; one view turn must
		// land there.
		c_line_pos p = new c_line_pos();
		v.novel.next_page(p, v.text_w, v.text_h);
		v.novel.next_page(p, v.text_w, v.text_h);
		assertEquals(p.line, l1);
		assertTrue(l1 > l0);
		v.before_page();
		assertEquals(0, v.novel.now_pos.line);
	}
}
