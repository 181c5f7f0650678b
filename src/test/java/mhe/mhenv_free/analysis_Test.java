/*
 * Tests image analysis of scanned pages built from black squares in vertical columns. The pages
 * are opened from the file list, and the view is followed as analysis writes a .pag file under
 * mhenv/.ana_data and reflows the columns to the screen height. Screen checks measure the longest
 * dark run on one row, so character size tells a scaled image from reflowed columns.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

// 画像の解析(.pag)と解析ONの列の並べ直し
@RunWith(RobolectricTestRunner.class)
public class analysis_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//縦書きの6列 字は40x40の黒い四角で8の隙間 lenは列の字数
	static Bitmap page(int[] len, int[] top) {
		Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		for(int i = 0; i < len.length; i++){
			int x = 520 - i * 80;
			for(int k = 0; k < len[i]; k++) c.drawRect(x, top[i] + k * 48, x + 40, top[i] + k * 48 + 40, p);
		}
		return b;
	}

	static void save(Bitmap b, File f) throws Exception {
		try(FileOutputStream o = new FileOutputStream(f)){ b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}

	//画面のy=20の行で一番長い黒の並び
	static int run(mhenv_view v) {
		Bitmap s = image_view_Test.shot(v);
		int best = 0, n = 0;
		for(int x = 0; x < s.getWidth(); x++){
			n = Color.red(s.getPixel(x, 20)) < 80 ? n + 1 : 0;
			best = Math.max(best, n);
		}
		return best;
	}

	static void wait_for(File f) throws Exception {
		// Waits up to 600 × 50 ms, that is 30 seconds, for the analysis thread to write the file,
		// then idles ten more times so the redraw after the write is applied.
		for(int i = 0; i < 600 && !f.exists(); i++) Thread.sleep(50);
		//書いたあとの描き直しが届くまで
		for(int i = 0; i < 10; i++){
			Thread.sleep(50);
			image_view_Test.idle();
		}
	}

	//p1.pngは字の列、p2.pngは白紙 一覧のrow行目を開く
	static mhenv_view scans(File sd, Bitmap p1, int row) throws Exception {
		save(p1, new File(sd, "p1.png"));
		Bitmap white = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		save(white, new File(sd, "p2.png"));
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		mhenv m = read_text_Test.launch().get();
		m.flv.lv.performItemClick(null, row, 0);
		image_view_Test.idle();
		return m.mheview;
	}

	@Test
	public void analysis_reflows_columns_and_steps_through_them() throws Exception {
		File sd = tmp.getRoot();
		mhenv_view v = scans(sd, page(new int[]{14, 14, 9, 14, 4, 12}, new int[]{10, 10, 100, 10, 100, 10}), 0);
		assertEquals(1, v.draw_mode);
		// Without analysis the page is shown scaled down, so the 40-pixel squares measure between
		// 10 and 30 pixels.
		int plain = run(v);
		assertTrue(plain > 10 && plain < 30);

		//解析ON 解析ができるまでは画像のまま、できたら列を画面の高さで並べ直す(等倍なので字が大きい)
		v.pic_analysys_onoff();
		assertEquals(1, v.sel_pic_analysys);
		image_view_Test.shot(v);
		wait_for(new File(sd, "mhenv/.ana_data/p1.png.pag"));
		// At least 38 dark pixels means characters are drawn near their 40-pixel size.
		assertTrue(run(v) >= 38);
		assertEquals(0, v.lay.is_sasie);
		//最初の列は上から字が並ぶ 下の端は画面の高さまで
		assertTrue(v.lay.page_line_max > 6);
		int l0 = v.pic_line;
		v.next_page();
		assertEquals(0, v.pic_page);
		assertTrue(v.pic_line > l0 + 2);
		//右へのドラッグで列が送られ、離すと列に合わせて止まる
		int l1 = v.pic_line;
		float p = v.ana_pitch(v.ana_start);
		long t = android.os.SystemClock.uptimeMillis();
		flip_Test.move(v, android.view.MotionEvent.ACTION_DOWN, t, 100, 200);
		// The drag moves right by 0.8 and then 1.7 column pitches; on release the view snaps to
		// whole columns, two on from where it was, with no leftover offset.
		flip_Test.move(v, android.view.MotionEvent.ACTION_MOVE, t + 300, 100 + p * 0.8f, 200);
		flip_Test.move(v, android.view.MotionEvent.ACTION_MOVE, t + 600, 100 + p * 1.7f, 200);
		flip_Test.move(v, android.view.MotionEvent.ACTION_UP, t + 1200, 100 + p * 1.7f, 200);
		flip_Test.settle();
		assertEquals(l1 + 2, v.pic_line);
		assertEquals(0, v.ana_off, 0.01);
		//前に戻ると元の列
		v.before_page();
		v.before_page();
		assertEquals(l0, v.pic_line);
		//列を全部送ると次の画像
		while(v.pic_page == 0) assertEquals(0, v.next_page());
		assertEquals(1, v.pic_page);
		//真っ白の画像は解析できないので1枚の絵のまま
		image_view_Test.shot(v);
		Thread.sleep(500);
		image_view_Test.idle();
		image_view_Test.shot(v);
		assertEquals(1, v.lay.is_sasie);
		assertFalse(new File(sd, "mhenv/.ana_data/p2.png.pag").exists());
		// Steps at most 20 times while next_page still moves, then expects -1 because nothing
		// follows the last image.
		for(int i = 0; i < 20 && v.next_page() == 0; i++);
		assertEquals(-1, v.next_page());
		assertEquals(1, v.pic_page);

		//解析OFFで元の画像
		v.pic_goto(0);
		v.pic_analysys_onoff();
		assertEquals(0, v.sel_pic_analysys);
		assertEquals(plain, run(v));
	}

	//最後の画像が白紙(字がなく絵のまま)なら、そこでの「次」は何もしない
	@Test
	public void next_on_a_blank_last_scan_does_nothing() throws Exception {
		mhenv_view v = scans(tmp.getRoot(), page(new int[]{14, 14}, new int[]{10, 10}), 1);
		assertEquals(1, v.pic_page);
		v.pic_analysys_onoff();
		image_view_Test.shot(v);
		Thread.sleep(500);
		image_view_Test.idle();
		image_view_Test.shot(v);
		assertEquals(1, v.lay.is_sasie);
		read_text_Test.tap(v, v.getWidth() / 10, v.getHeight() / 2);
		assertEquals(1, v.pic_page);
		assertEquals(-1, v.next_page());
	}

	// ---------------- 規則 ----------------

	static int u16(byte[] d, int p) {
		// Little-endian unsigned 16-bit read; for example, bytes 0x58 0x02 give 600.
		return (d[p] & 0xff) | ((d[p + 1] & 0xff) << 8);
	}

	@Test
	public void columns_are_found_right_to_left_with_gaps_between_characters() throws Exception {
		//2列目は下の方から 右の列と1ピクセルの隙間の細い線(ルビ)はつなぐ 小さな点は捨てる
		Bitmap b = page(new int[]{3, 2}, new int[]{10, 200});
		// The squares of the first column fill x 520 to 559, so the line at 561 is one blank pixel
		// away; it is joined and widens the box to 562, while the lone dot at (100,700) is
		// dropped.
		for(int y = 10; y < 30; y++) b.setPixel(561, y, Color.BLACK);
		b.setPixel(100, 700, Color.BLACK);
		ArrayList<int[]> brk = new ArrayList<int[]>();
		int[] back = new int[3];
		ArrayList<int[]> cols = mhenv.find_columns(b, brk, back);
		assertEquals(2, cols.size());
		assertArrayEquals(new int[]{520, 562, 10, 146}, cols.get(0));
		assertArrayEquals(new int[]{440, 480, 200, 288}, cols.get(1));
		//字の間の真ん中
		assertArrayEquals(new int[]{54, 102}, brk.get(0));
		assertArrayEquals(new int[]{244}, brk.get(1));
		assertArrayEquals(new int[]{255, 255, 255}, back);

		//灰色の地でも地より暗いところが字
		Bitmap g = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		g.eraseColor(Color.rgb(200, 190, 180));
		for(int y = 20; y < 60; y++) for(int x = 40; x < 60; x++) g.setPixel(x, y, Color.rgb(90, 90, 90));
		cols = mhenv.find_columns(g, brk, back);
		assertEquals(1, cols.size());
		assertArrayEquals(new int[]{40, 60, 20, 60}, cols.get(0));
		assertArrayEquals(new int[]{200, 190, 180}, back);
	}

	@Test
	public void pag_file_has_the_fields_layout_reads() throws Exception {
		//1列目は下まで届くので2列目に続く(字下げなし) 3列目は新しい段落で字下げ
		Bitmap b = page(new int[]{16, 3, 2}, new int[]{10, 10, 106});
		byte[] d = mhenv.make_pag(b);
		assertEquals(0x3b, d[0] & 0xff);
		assertEquals(0x65, d[1] & 0xff);
		assertEquals(1, d[2]);
		assertEquals(3, u16(d, 19));
		assertEquals(255, d[21] & 0xff);
		assertEquals(600, u16(d, 28));
		assertEquals(800, u16(d, 30));
		assertEquals(0, u16(d, 32));
		int[] kai = {0, 1, 1}, ind = {0, 0, 96}, wr = {80, 80, 60};
		int nb = 0;
		// Column records are 48 bytes each after a 48-byte header, so column i starts at 48(i+1),
		// and with three columns the break tables begin at 48×4 = 192.
		for(int i = 0; i < 3; i++){
			int p = 48 * (i + 1);
			assertEquals(520 - i * 80, u16(d, p));
			assertEquals(kai[i], d[p + 8]);
			assertEquals(wr[i], u16(d, p + 9));
			assertEquals(ind[i], u16(d, p + 19));
			//字の切れ目の表はファイルの中を指す
			int n = u16(d, p + 13), off = (d[p + 15] & 0xff) | ((d[p + 16] & 0xff) << 8);
			// Tables follow in column order at 2 bytes per entry, so each offset is 192 plus twice
			// the earlier entries; the first entry lies 44 past the u16 at p+2, the gap midpoint
			// after a 40-pixel character.
			assertEquals(48 * 4 + nb * 2, off);
			assertEquals(u16(d, p + 2) + 44, u16(d, off));
			nb += n;
		}
		assertEquals(48 * 4 + nb * 2, d.length);
		//字のない画像は解析しない
		Bitmap w = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		w.eraseColor(Color.WHITE);
		assertNull(mhenv.make_pag(w));
	}
}
