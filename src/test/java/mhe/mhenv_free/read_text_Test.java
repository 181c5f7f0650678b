/*
 * An end-to-end Robolectric test that writes an SJIS novel to fake external storage, launches the
 * activity and opens the file from the list. It then turns pages by taps and a flick, and checks
 * the reading position survives a restart. The launch and tap helpers are also used by pdf_Test.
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class read_text_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Launches through a MAIN/LAUNCHER intent and idles the main looper so work posted during
	 * setup runs.
	 */
	static ActivityController<mhenv> launch() {
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<mhenv> c = Robolectric.buildActivity(mhenv.class, it).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/**
	 * Sends a down and, 50 ms later, an up at the same point.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	//背景色でない画素の数
	static int ink(View v) {
		// Draws the view into a bitmap and counts every second pixel each way, so the count is
		// about a quarter of the non-background pixels.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0, back = novel_color.back;
		for(int y = 0; y < b.getHeight(); y += 2)
			for(int x = 0; x < b.getWidth(); x += 2) if(b.getPixel(x, y) != back) n++;
		return n;
	}

	@Test
	public void open_from_list_turn_page_and_restart() throws Exception {
		File sd = tmp.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		StringBuilder sb = new StringBuilder("［＃「第一章」は大見出し］\n第一章\n｜吾輩《わがはい》は猫である。\n［＃２字下げ］名前はまだ無い。\n［＃改ページ］\n");
		for(int i = 0; i < 200; i++) sb.append("どこで生れたかとんと見当がつかぬ。何でも薄暗いじめじめした所でニャーニャー泣いていた事だけは記憶している。\n");
		try(FileOutputStream o = new FileOutputStream(new File(sd, "neko.txt"))){ o.write(sb.toString().getBytes("SJIS")); }

		ActivityController<mhenv> c = launch();
		mhenv m = c.get();
		// Clicks the first entry in the file list and idles so the file opens.
		m.flv.lv.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		mhenv_view v = m.mheview;
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals("neko.txt", m.file_name);
		assertTrue(v.novel.line_max() >= 200);
		assertTrue("page drawn", ink(v) > 100);
		assertEquals(0, v.novel.now_pos.line);

		//縦書きでは左が次のページ 改ページで2ページ目は5行目から
		tap(v, v.getWidth() / 10, v.getHeight() / 2);
		// In vertical writing a tap on the left tenth goes to the next page.
		assertEquals(5, v.novel.now_pos.line);
		tap(v, v.getWidth() / 10, v.getHeight() / 2);
		int line = v.novel.now_pos.line, pos = v.novel.now_pos.pos;
		assertTrue(line > 5 || pos > 0);
		tap(v, v.getWidth() * 9 / 10, v.getHeight() / 2);
		assertEquals(5, v.novel.now_pos.line);
		assertEquals(0, v.novel.now_pos.pos);
		//右へのフリックも次のページ
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 4f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() * 3 / 4f, v.getHeight() / 2f, 0));
		assertEquals(line, v.novel.now_pos.line);
		assertEquals(pos, v.novel.now_pos.pos);

		//終了して起動し直すと同じページ
		c.pause().stop().destroy();
		mhenv m2 = launch().get();
		assertEquals(View.VISIBLE, m2.mheview.getVisibility());
		assertEquals(line, m2.mheview.novel.now_pos.line);
		assertEquals(pos, m2.mheview.novel.now_pos.pos);
	}
}
