/*
 * Drives the picture viewer and picture-note support under Robolectric. Tests write PNG, JPEG and
 * hand-built GIF files into a temporary folder set as external storage, launch the activity and
 * open files through the file list. They then check rendered pixels, viewer fields and state that
 * survives a restart. Helpers build test images, snapshot a view, compare colours with a
 * tolerance, drain the main looper and send drags. The later tests call the GIF decoder and the
 * zoom matrix directly, and menu_Test reuses image and shot.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

// 画像ビュワー(draw_mode 1)・本文の挿絵・GIFアニメ・サムネイル
@RunWith(RobolectricTestRunner.class)
public class image_view_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//上半分がcolの画像
	static void image(File f, int col, Bitmap.CompressFormat fmt) throws Exception {
		// The 60x80 size makes the picture taller than wide, which the full-height check relies
		// on; rows 40 to 79 turn black, so the colour boundary sits at mid height.
		Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		new Canvas(b).drawColor(col);
		for(int y = 40; y < 80; y++) for(int x = 0; x < 60; x++) b.setPixel(x, y, Color.BLACK);
		// Quality 100 keeps JPEG colours close enough for near's tolerance.
		try(FileOutputStream o = new FileOutputStream(f)){ b.compress(fmt, 100, o); }
	}

	/**
	 * Renders the view at its current size into a fresh bitmap; menu_Test also calls it just to
	 * make the view draw once.
	 */
	static Bitmap shot(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * True when each RGB channel differs by less than 40, ignoring alpha; pure red matches a JPEG
	 * pixel of (230, 20, 15), since 25, 20 and 15 are all below 40.
	 */
	static boolean near(int c, int col) {
		return Math.abs(Color.red(c) - Color.red(col)) < 40 && Math.abs(Color.green(c) - Color.green(col)) < 40 && Math.abs(Color.blue(c) - Color.blue(col)) < 40;
	}

	/**
	 * Runs everything queued on the main looper, so posted list updates, decode results and dialog
	 * actions take effect before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One gesture: down at the start, a move to the midpoint 200 ms later, a move to the end at
	 * 400 ms and up at 600 ms, all sharing down time t.
	 */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void open_folder_step_zoom_drag_rotate_and_restart() throws Exception {
		File sd = tmp.getRoot(), dir = new File(sd, "pics");
		dir.mkdir();
		image(new File(dir, "a1.png"), Color.RED, Bitmap.CompressFormat.PNG);
		image(new File(dir, "a2.png"), Color.GREEN, Bitmap.CompressFormat.PNG);
		// a3.png holds text rather than image data, so decoding it fails and the viewer must show
		// its error picture on that page.
		try(FileOutputStream o = new FileOutputStream(new File(dir, "a3.png"))){ o.write("broken".getBytes()); }
		image(new File(dir, "a4.png"), Color.BLUE, Bitmap.CompressFormat.PNG);
		image(new File(dir, "a5.jpg"), Color.YELLOW, Bitmap.CompressFormat.JPEG);
		// Points external storage at the temporary root so the launched activity lists the pics
		// folder.
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ActivityController<mhenv> c = read_text_Test.launch();
		mhenv m = c.get();
		// The root holds only the pics folder, so row 0 opens it.
		m.flv.lv.performItemClick(null, 0, 0);
		idle();
		//サムネイル: 画像の行のアイコンが縮小した画像になる
		View row = m.flv.lv.getAdapter().getView(1, null, m.flv.lv);
		ImageView icon = row.findViewById(R.id.ex_list_icon);
		Bitmap th = null;
		// Thumbnails arrive asynchronously, so poll up to 500 times at 20 ms, about 10 s, sampling
		// the icon at half width and a quarter height, inside the red half.
		for(int i = 0; i < 500 && th == null; i++){
			Thread.sleep(20);
			idle();
			Bitmap ib = ((BitmapDrawable)icon.getDrawable()).getBitmap();
			if(near(ib.getPixel(ib.getWidth() / 2, ib.getHeight() / 4), Color.RED)) th = ib;
		}
		assertNotNull("thumbnail", th);
		assertTrue(icon.getLayoutParams().width > 0);

		// Opening row 1 starts the viewer on a1.png; all five files count as pages, the broken one
		// included.
		m.flv.lv.performItemClick(null, 1, 0);
		idle();
		mhenv_view v = m.mheview;
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals(1, v.draw_mode);
		assertEquals(5, v.pd.get_size());
		// cy - h/8 lies in the upper half of a fitted picture, so it samples the top colour.
		int w = v.getWidth(), h = v.getHeight(), cx = w / 2, cy = h / 2;
		assertTrue(near(shot(v).getPixel(cx, cy - h / 8), Color.RED));
		//全体表示: 縦長の画像は上下いっぱい
		Bitmap s = shot(v);
		// The test expects the portrait picture to span the full height: red two pixels from the
		// top, black three from the bottom.
		assertTrue(near(s.getPixel(cx, 2), Color.RED) && near(s.getPixel(cx, h - 3), Color.BLACK));

		//左が次 a3は壊れているのでエラーの画像 その次も開く
		read_text_Test.tap(v, w / 10, cy);
		assertTrue(near(shot(v).getPixel(cx, cy - h / 8), Color.GREEN));
		read_text_Test.tap(v, w / 10, cy);
		assertEquals(2, v.pic_page);
		assertFalse(near(shot(v).getPixel(cx, cy - h / 8), Color.GREEN));
		read_text_Test.tap(v, w / 10, cy);
		assertTrue(near(shot(v).getPixel(cx, cy - h / 8), Color.BLUE));
		read_text_Test.tap(v, w / 10, cy);
		assertTrue(near(shot(v).getPixel(cx, cy - h / 8), Color.YELLOW));
		assertEquals("a5.jpg", m.file_name);
		//最後の次はない 右のタップで戻る
		read_text_Test.tap(v, w / 10, cy);
		assertEquals(4, v.pic_page);
		read_text_Test.tap(v, w * 9 / 10, cy);
		assertEquals(3, v.pic_page);

		//拡大2回で中央は画像の境目 ドラッグで下にずらすと中央は上半分の色
		v.pic_zoom_in();
		v.pic_zoom_in();
		assertTrue(v.pic_zoom > 150);
		assertTrue(near(shot(v).getPixel(cx, cy + 4), Color.BLACK));
		// Dragging a quarter of the height downward moves the picture, not the page: pic_oy turns
		// positive and the centre now shows blue.
		drag(v, cx, cy, cx, cy + h / 4);
		assertEquals(3, v.pic_page);
		assertTrue(v.pic_oy > 0);
		assertTrue(near(shot(v).getPixel(cx, cy + 4), Color.BLUE));
		//画像回転: 上半分の青が右に来る
		v.pic_rotate_next();
		v.pic_zoom_out();
		v.pic_zoom_out();
		s = shot(v);
		assertEquals(1, v.pic_rotate);
		assertTrue(near(s.getPixel(cx + w / 8, cy), Color.BLUE) && near(s.getPixel(cx - w / 8, cy), Color.BLACK));

		//ピンチで拡大
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[0].id = 0;
		pp[1].id = 1;
		MotionEvent.PointerCoords[] a = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		a[0].x = cx - 20; a[0].y = cy; a[1].x = cx + 20; a[1].y = cy;
		int z = v.pic_zoom;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, a, 0, 0, 1, 1, 0, 0, 0, 0));
		// The index of the pointer going down or up is packed into the action with
		// ACTION_POINTER_INDEX_SHIFT.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, a, 0, 0, 1, 1, 0, 0, 0, 0));
		a[0].x = cx - 40; a[1].x = cx + 40;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 2, pp, a, 0, 0, 1, 1, 0, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, a, 0, 0, 1, 1, 0, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 1, pp, a, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(z * 2, v.pic_zoom, 2);
		assertEquals(3, v.pic_page);
		// Page 1, this zoom and the earlier rotation are what must come back after the activity is
		// destroyed.
		v.pic_goto(1);
		v.pic_zoom_in();
		int zoom = v.pic_zoom;

		//終了して起動し直すと同じ画像・拡大・回転
		c.pause().stop().destroy();
		// A fresh launch reads the saved state, so viewer mode, page, zoom and rotation all match.
		mhenv m2 = read_text_Test.launch().get();
		v = m2.mheview;
		assertEquals(1, v.draw_mode);
		assertEquals(1, v.pic_page);
		assertEquals(zoom, v.pic_zoom);
		assertEquals(1, v.pic_rotate);
		assertEquals(View.VISIBLE, v.getVisibility());
	}

	//ﾍﾟｰｼﾞ指定: 数字のページへ 大きすぎる数は行指定と同じく言うだけ
	@Test
	public void page_dialog_goes_to_page_and_refuses_a_long_number() throws Exception {
		File sd = tmp.getRoot();
		image(new File(sd, "a1.png"), Color.RED, Bitmap.CompressFormat.PNG);
		image(new File(sd, "a2.png"), Color.GREEN, Bitmap.CompressFormat.PNG);
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		mhenv m = read_text_Test.launch().get();
		m.flv.lv.performItemClick(null, 0, 0);
		idle();
		mhenv_view v = m.mheview;
		// Menu button 10 opens the number dialog; "2" is 1-based and gives pic_page 1, while the
		// 11-digit value exceeds int range, so the page stays 1 and a toast asks for a number.
		String[] in = {"2", "99999999999"};
		for(String n : in){
			menu_Test.menu(v, 10);
			((android.widget.EditText)shadowOf(menu_Test.dialog()).getView()).setText(n);
			menu_Test.ok(menu_Test.dialog());
			assertEquals(1, v.pic_page);
		}
		assertEquals("数字を入れてください", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	//2x2の画面に色0..3の表(赤・緑・青・白)
	static byte[] gif(int[][] frames) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// GIF89a header with a 2x2 logical screen and a four-entry global colour table; each frame
		// follows with an optional Graphic Control Extension and an image descriptor.
		o.writeBytes(new byte[]{'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte)0x81, 0, 0, (byte)255, 0, 0, 0, (byte)255, 0, 0, 0, (byte)255, (byte)255, (byte)255, (byte)255});
		//{色, x, y, w, h, 遅れ(1/100秒 -1:GCEなし), 後始末, 透明色}
		for(int[] f : frames){
			// Graphic Control Extension: disposal method in bits 2 to 4, transparency flag in bit
			// 0, a one-byte delay in hundredths (so at most 255) and the transparent index, 0 when
			// unused.
			if(f[5] >= 0) o.writeBytes(new byte[]{0x21, (byte)0xf9, 4, (byte)((f[6] << 2) | (f[7] >= 0 ? 1 : 0)), (byte)f[5], 0, (byte)Math.max(f[7], 0), 0});
			// Image descriptor with left, top, width and height as little-endian 16-bit values, no
			// local colour table, then LZW minimum code size 2.
			o.writeBytes(new byte[]{0x2c, (byte)f[1], 0, (byte)f[2], 0, (byte)f[3], 0, (byte)f[4], 0, 0, 2});
			//3ビットの符号: 2画素ごとにクリア(4) 終わりは5
			long bits = 0;
			// A 2x2 frame costs 9 bits per pair, 18 bits, plus 3 for the end code: 21 bits, sent
			// as 3 bytes low bit first; the 64-bit long holds at most 13 pixels this way.
			int nb = 0, n = f[3] * f[4];
			for(int i = 0; i < n; i++){
				if(i % 2 == 0){ bits |= 4L << nb; nb += 3; }
				bits |= (long)f[0] << nb;
				nb += 3;
			}
			bits |= 5L << nb;
			nb += 3;
			int len = (nb + 7) / 8;
			// One data sub-block of len bytes, then the zero-length block that ends the frame
			// data; len stays far below 255 for these sizes.
			o.write(len);
			for(int i = 0; i < len; i++) o.write((int)(bits >> (8 * i)) & 0xff);
			o.write(0);
		}
		// 0x3b is the GIF trailer.
		o.write(0x3b);
		return o.toByteArray();
	}

	@Test
	public void gif_plays_in_the_viewer() throws Exception {
		File sd = tmp.getRoot();
		try(FileOutputStream o = new FileOutputStream(new File(sd, "anim.gif"))){
			// Three full-screen frames in red, green and blue, each with a 5/100 s delay and
			// disposal 1.
			o.write(gif(new int[][]{{0, 0, 0, 2, 2, 5, 1, -1}, {1, 0, 0, 2, 2, 5, 1, -1}, {2, 0, 0, 2, 2, 5, 1, -1}}));
		}
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		mhenv m = read_text_Test.launch().get();
		m.flv.lv.performItemClick(null, 0, 0);
		idle();
		mhenv_view v = m.mheview;
		HashSet<Integer> seen = new HashSet<Integer>();
		// Playback runs on real time, so sample the centre every 20 ms, up to about 10 s, until
		// all three colours have appeared; the table colours are exact, so plain equality works.
		for(int i = 0; i < 500 && seen.size() < 3; i++){
			Thread.sleep(20);
			idle();
			seen.add(shot(v).getPixel(v.getWidth() / 2, v.getHeight() / 2));
		}
		assertTrue(seen.contains(Color.RED) && seen.contains(Color.GREEN) && seen.contains(Color.BLUE));
		m.finish();
	}

	// ---------------- 規則 ----------------

	@Test
	public void gif_decoder_composes_frames_and_delays() throws Exception {
		gif_access.gif_decoder d = new gif_access.gif_decoder();
		//赤の全面 → 緑の1画素(後始末2:背景に戻す) → 青の1画素(透明色2なので描かない)と白の1画素 GCEなし
		assertEquals(1, d.open(gif(new int[][]{{0, 0, 0, 2, 2, 10, 0, -1}, {1, 1, 1, 1, 1, 0, 2, -1}, {2, 0, 1, 1, 1, 3, 0, 2}, {3, 1, 0, 1, 1, -1, 0, -1}})));
		assertEquals(4, d.frame_count);
		// Delays come back in milliseconds: 10 hundredths give 100; the test expects -10 for a
		// zero delay and -1 for a frame without a control extension.
		assertEquals(100, d.get_delay(0));
		assertEquals(-10, d.get_delay(1));
		assertEquals(-1, d.get_delay(3));
		int R = Color.RED, G = Color.GREEN;
		// Pixels are row-major, so index 3 is (1,1): green after frame 1, then 0 after frame 2
		// because disposal 2 cleared it, while the transparent pixel left index 2 red; frame 3
		// turns index 1, (1,0), white.
		assertArrayEquals(new int[]{R, R, R, R}, d.get_frame(0).clone());
		assertArrayEquals(new int[]{R, R, R, G}, d.get_frame(1).clone());
		assertArrayEquals(new int[]{R, R, R, 0}, d.get_frame(2).clone());
		assertArrayEquals(new int[]{R, Color.WHITE, R, 0}, d.get_frame(3).clone());
		//前に戻ると最初から重ね直す
		assertArrayEquals(new int[]{R, R, R, G}, d.get_frame(1).clone());
		//壊れたデータは開けない
		assertEquals(-1, new gif_access.gif_decoder().open("GIF89a".getBytes()));
		// A gif_access closed without ever being opened yields a null bitmap.
		gif_access ga = new gif_access();
		ga.gif_close();
		assertNull(ga.gif_get_bitmap(0, 0));
	}

	//伸縮モード 0:全体 1:余白最小 2:原寸 回転は縦横を入れ替える 位置は画面の外に出ない
	@Test
	public void zoom_modes_fit_and_clamp() throws Exception {
		mhenv m = read_text_Test.launch().get();
		mhenv_view v = m.mheview;
		Bitmap b = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		// Each row: left, top, right, bottom of the 100x200 bitmap mapped into a 400x100 view,
		// then pic_oy after the huge offsets are clamped. Fit scales by 0.5 to 50x100 centred at
		// 175; minimal margin scales to 400x800 and pic_oy clamps to (800-100)/2 = 350; original
		// size centres at 150 with pic_oy (200-100)/2 = 50.
		int[][] want = {{175, 0, 225, 100, 0}, {0, 0, 400, 800, 350}, {150, 0, 250, 200, 50}};
		for(int mode = 0; mode < 3; mode++){
			v.pic_zoom_mode = mode;
			v.pic_zoom = 100;
			v.pic_rotate = 0;
			v.pic_ox = v.pic_oy = 100000;
			RectF r = new RectF(0, 0, 100, 200);
			// pic_matrix both returns the drawing matrix and clamps pic_ox and pic_oy, which is
			// why the offsets are checked after the call.
			v.pic_matrix(b, 400, 100).mapRect(r);
			int[] e = want[mode];
			assertEquals("mode " + mode, new RectF(e[0], e[1], e[2], e[3]), r);
			assertEquals(0, v.pic_ox);
			assertEquals(e[4], v.pic_oy);
		}
		//90度回すと200x100として合わせる
		v.pic_zoom_mode = 0;
		v.pic_rotate = 1;
		v.pic_oy = 0;
		RectF r = new RectF(0, 0, 100, 200);
		v.pic_matrix(b, 400, 200).mapRect(r);
		assertEquals(new RectF(0, 0, 400, 200), r);
		//拡大すると動ける範囲ができる
		v.pic_zoom = 200;
		v.pic_ox = -100000;
		v.pic_matrix(b, 400, 200);
		assertEquals(-200, v.pic_ox);
		assertEquals(100, v.pic_lim_y);
	}

	//本文の挿絵は前後で改ページしてページに描く 読めない画像はerr_img
	@Test
	public void picture_note_gets_its_own_page() throws Exception {
		File sd = tmp.getRoot();
		image(new File(sd, "fig.png"), Color.RED, Bitmap.CompressFormat.PNG);
		try(FileOutputStream o = new FileOutputStream(new File(sd, "doc.txt"))){
			o.write("本文の始め\n［＃挿絵（fig.png）入る］\n次の文\n［＃挿絵（none.png、横10×縦10）入る］\n終わり\n".getBytes("UTF-8"));
		}
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ActivityController<mhenv> c = read_text_Test.launch();
		mhenv m = c.get();
		m.open_file(new File(sd, "doc.txt").getPath(), 0, 0);
		idle();
		mhenv_view v = m.mheview;
		assertEquals(0, v.draw_mode);
		int cx = v.text_x + v.text_w / 2, cy = v.text_y + v.text_h / 2, side = Math.min(v.text_w, v.text_h);
		// The first page holds only the opening text; the next page shows fig.png alone, red at
		// the centre.
		assertFalse(near(shot(v).getPixel(cx, cy - 10), Color.RED));
		v.next_page();
		assertTrue(near(shot(v).getPixel(cx, cy - 10), Color.RED));
		v.next_page();
		assertEquals(2, v.novel.now_pos.line);
		assertEquals(1, v.novel.now_pos.pos);
		// none.png cannot be read, so the page draws err_img, 48 px wide; the sample below the
		// centre is compared with its pixel (24, 38).
		v.next_page();
		Bitmap e = v.novel.err_img;
		assertEquals(48, e.getWidth());
		assertTrue(near(shot(v).getPixel(cx, cy + side * 3 / 10), e.getPixel(24, 38)));
		// The next page starts at the last line; the test drops the stored line's first character
		// before comparing.
		v.next_page();
		assertEquals("終わり", v.novel.get_line_str(v.novel.now_pos.line).substring(1));
		//名前だけの設定では改ページしない
		v.novel.picture_f = 2;
		v.novel.now_pos = new c_line_pos();
		assertEquals(-1, v.next_page());
		assertEquals("［挿絵：fig.png］次の文", v.novel.get_line_str(2));

		//画像ﾓｰﾄﾞは文書のフォルダの画像 起動し直しても画像ﾓｰﾄﾞ ﾃｷｽﾄﾓｰﾄﾞで文書に戻る
		v.set_draw_mode(1);
		assertEquals(1, v.draw_mode);
		assertEquals(1, v.pd.get_size());
		assertEquals("doc.txt", m.file_name);
		// A restart keeps viewer mode; get_image_pic_name indexes the document's picture notes in
		// order, and text mode reopens doc.txt.
		c.pause().stop().destroy();
		v = read_text_Test.launch().get().mheview;
		assertEquals(1, v.draw_mode);
		assertEquals("fig.png", v.novel.get_image_pic_name(0));
		v.set_draw_mode(0);
		assertEquals(0, v.draw_mode);
		assertEquals("doc.txt", v.novel.title);
		assertEquals("none.png", v.novel.get_image_pic_name(1));
	}
}
