/*
 * Robolectric tests for the companion package (mhe.mhenv_smb): each test can install it over a
 * temporary "share" folder with companion.install, then start the mhenv activity on a temporary
 * storage folder and drive it by tapping rows of the file list. They check that the share appears
 * under mhenv/.smb and opens text, that PDF pages render with search highlights and an outline,
 * that hand-built RAR 4 archives list like folders, and that PDFs open on the first tap after row
 * thumbnails were fetched. They also cover a missing or wrongly signed companion and a refused
 * service bind. The plugin's static fields are cleared before and after every test, and make_pdf,
 * rar and block write the fixture files that the tests open.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import mhe.mhenv_smb.companion;

//連携アプリ(mhe.mhenv_smb)のSMB共有・PDF・RAR
@RunWith(RobolectricTestRunner.class)
@Config(shadows = companion.dex_loader.class)
public class companion_Test {
	/**
	 * A new temporary folder per test, removed afterwards, holds the share and the storage root.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//プラグインの状態はプロセスごと テストの前後で新しいプロセスのつもりで戻す
	@Before @After
	public void fresh_process() {
		// These fields are static, so without the reset a library loaded or a load error from one
		// test would carry into the next in the same JVM.
		plugin.lib_load_err = 0;
		plugin.method_pdf_draw_page = null;
		plugin.load_library_f = false;
	}

	static void idle() {
		// Runs every task queued on the main looper, so posted UI work such as a list refresh is
		// done before the asserts read it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	//一覧でnameの行をタップ
	static void tap(mhenv m, String name) {
		file_list_view f = m.flv;
		// Finds the row by exact match in adapter.DATA and passes its index as both position and
		// id; if no row matches, the failure message shows the whole list that was displayed.
		for(int i = 0; i < f.adapter.DATA.length; i++){
			if(name.equals(f.adapter.DATA[i])){
				f.lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail(name + " not in list: " + String.join(",", f.adapter.DATA));
	}

	static String text(mhenv m) {
		StringBuilder sb = new StringBuilder();
		// Every line ends with '\n', including the last, so callers compare with startsWith.
		for(int i = 0; i < m.mheview.novel.line_max(); i++) sb.append(m.mheview.novel.get_line_str(i)).append('\n');
		return sb.toString();
	}

	@Test
	public void share_listed_under_smb_and_text_opens() throws Exception {
		// The share holds a.txt and the empty folder sub, so the listing is expected to be "../",
		// the folder, then the file.
		File share = tmp.newFolder("share");
		file_list_Test.write(new File(share, "a.txt"), "共有の本です。\n二行目\n");
		tmp.newFolder("share", "sub");
		companion.install(share);
		mhenv m = file_list_Test.start(tmp.newFolder("sd"));
		assertTrue(mhenv.mhenv_smb_exsist);
		tap(m, "mhenv/");
		tap(m, ".smb/");
		assertArrayEquals(new String[]{"../", "share/"}, m.flv.adapter.DATA);
		tap(m, "share/");
		assertArrayEquals(new String[]{"../", "sub/", "a.txt"}, m.flv.adapter.DATA);
		// Index 2 is a.txt, because row 0 is "../" and row 1 is "sub/".
		assertEquals(new File(share, "a.txt").length(), m.flv.adapter.DATA_SIZE[2]);
		tap(m, "a.txt");
		assertEquals(View.VISIBLE, m.mheview.getVisibility());
		assertEquals("a.txt", m.file_name);
		// Files on the share are addressed under sd_path + "mhenv/.smb/<share>/".
		assertEquals(mhenv.sd_path + "mhenv/.smb/share/", m.file_path);
		assertTrue(text(m).startsWith("共有の本です。\n二行目"));
	}

	//2ページのPDF 1ページ目は上、2ページ目は下に黒い帯 見出しは2つ
	static void make_pdf(File f) throws Exception {
		make_pdf(f, 2);
	}

	//nページのPDF 3ページ目からは真ん中に黒い帯 見出しはページごと
	static void make_pdf(File f, int n) throws Exception {
		try(PDDocument d = new PDDocument()){
			PDDocumentOutline ol = new PDDocumentOutline();
			d.getDocumentCatalog().setDocumentOutline(ol);
			for(int i = 0; i < n; i++){
				// Each page is 300 by 400 points; the width-to-height ratio of 0.75 is checked on
				// the rendered bitmap.
				PDPage p = new PDPage(new PDRectangle(300, 400));
				d.addPage(p);
				try(PDPageContentStream cs = new PDPageContentStream(d, p)){
					// PDF y runs upward from the bottom, so the 100-point band at y=300 is at the
					// top of page 0, the band at y=0 is at the bottom of page 1, and later pages
					// get it at y=150, in the middle.
					cs.addRect(0, i == 0 ? 300 : i == 1 ? 0 : 150, 300, 100);
					cs.fill();
					cs.beginText();
					cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					cs.newLineAtOffset(40, 200);
					// Only page 0 says "first page"; every later page says "second page", so a
					// search for "second" misses page 0 and hits from index 1 on.
					cs.showText(i == 0 ? "first page" : "second page");
					cs.endText();
				}
				PDOutlineItem it = new PDOutlineItem();
				// One outline item per page at the top level, titled 第1章, 第2章, ... and pointing at
				// its page.
				it.setTitle("第" + (i + 1) + "章");
				it.setDestination(p);
				ol.addLast(it);
			}
			d.save(f);
		}
	}

	static boolean dark(Bitmap b, float x, float y) {
		// Samples the pixel at a fraction of the size, e.g. (0.5, 0.95) on a 300x400 bitmap reads
		// (150, 380); only red and green are tested against 60.
		int c = b.getPixel((int)(b.getWidth() * x), (int)(b.getHeight() * y));
		return Color.red(c) < 60 && Color.green(c) < 60;
	}

	@Test
	public void pdf_page_renders_search_highlights_and_outline() throws Exception {
		companion.install(tmp.newFolder("share"));
		File sd = tmp.newFolder("sd");
		make_pdf(new File(sd, "book.pdf"));
		mhenv m = file_list_Test.start(sd);
		String pdf = mhenv.sd_path + "book.pdf";
		m.mheview.change_pdf_bmp_size();
		// The search word and search_f are set before the page is asked for, so the rendered page
		// includes the highlight.
		m.search_str = "second";
		m.mheview.search_f = 1;
		ImgCache ic = m.mheview.novel.imgcsh;
		// The cache key is the PDF path plus "/<page index>.png"; index 1 is the second page.
		Bitmap b = ic.get_image(pdf + "/1.png", 0);
		assertNotNull(b);
		// Rendering is asynchronous, so this polls up to 600 times at 50 ms (about 30 s), idling
		// the looper and fetching the bitmap again until the bottom band shows.
		for(int i = 0; i < 600 && !dark(b, 0.5f, 0.95f); i++){
			Thread.sleep(50);
			idle();
			b = ic.get_image(pdf + "/1.png", 0);
		}
		//2ページ目: 下が黒く上は白い
		assertTrue(dark(b, 0.5f, 0.95f));
		assertFalse(dark(b, 0.5f, 0.05f));
		// 300 / 400 = 0.75, within 0.01.
		assertEquals(0.75, b.getWidth() / (double) b.getHeight(), 0.01);

		//検索: 2ページ目にだけあり、見つけた語は青く塗られている
		assertEquals("", plugin.pdf_searchPage(pdf, "second", 0, m));
		String hit = plugin.pdf_searchPage(pdf, "second", 1, m);
		// The text before "\n\0" is read as space-separated numbers, the first four being the hit
		// rectangle in page points; its midpoint is scaled by bitmap width / 300 and height / 400,
		// e.g. x0=40, x1=100 gives 70 points, pixel 70 on a 300-wide bitmap.
		String[] v = hit.substring(0, hit.indexOf("\n\0")).split(" ");
		int x = (int)((Float.parseFloat(v[0]) + Float.parseFloat(v[2])) / 2 / 300 * b.getWidth());
		int y = (int)((Float.parseFloat(v[1]) + Float.parseFloat(v[3])) / 2 / 400 * b.getHeight());
		int c = b.getPixel(x, y);
		// The colour is put in the failure message as hex; the hit must be clearly blue, blue
		// exceeding red by more than 30.
		assertTrue(Integer.toHexString(c), Color.blue(c) > Color.red(c) + 30);

		//見出し: 段階 ページ 題
		assertEquals("0\t0\t第1章\n0\t1\t第2章\n", plugin.pdf_getOutlineInternal(pdf, m));
	}

	//手で組んだRAR 4形式(無圧縮) 名前と中身の組、中身がnullならフォルダ
	static byte[] rar(Object... e) throws Exception {
		// Writes the 7-byte RAR 4 signature, then a main header of type 0x73 with a 6-byte zero
		// body.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
		block(o, 0x73, 0, new byte[6]);
		// Arguments come in name/content pairs; an odd count makes e[i + 1] throw.
		for(int i = 0; i < e.length; i += 2){
			byte[] name = ((String) e[i]).getBytes("UTF-8"), data = (byte[]) e[i + 1];
			boolean dir = data == null;
			if(dir) data = new byte[0];
			CRC32 crc = new CRC32();
			crc.update(data);
			// The file header body is 25 bytes plus the name: packed and unpacked size (equal,
			// since data is stored), host byte, CRC32 of the data, DOS time, version 29, method
			// 0x30, name length, attributes (0x10 folder, 0x20 file) and the name.
			ByteBuffer h = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
			h.putInt(data.length).putInt(data.length).put((byte)0).putInt((int)crc.getValue());
			// DOS date and time packed as (year-1980)<<25, month<<21, day<<16, hour<<11,
			// minute<<5, which the list shows as 2024年5月6日 7時8分.
			h.putInt(((2024 - 1980) << 25) | (5 << 21) | (6 << 16) | (7 << 11) | (8 << 5));
			h.put((byte)29).put((byte)0x30).putShort((short)name.length).putInt(dir ? 0x10 : 0x20).put(name);
			// Every file header gets flag 0x8000; folders also get 0xe0, and the entry's data
			// (empty for folders) follows its header.
			block(o, 0x74, 0x8000 | (dir ? 0xe0 : 0), h.array());
			o.write(data);
		}
		// A closing block of type 0x7b with flag 0x4000 and no body ends the archive.
		block(o, 0x7b, 0x4000, new byte[0]);
		return o.toByteArray();
	}

	static void block(ByteArrayOutputStream o, int type, int flags, byte[] body) throws Exception {
		// The header after its CRC is type, flags and total size, where size = 7 + body (2 CRC
		// bytes plus these 5); the CRC32 of these bytes is written low 16 bits first,
		// little-endian.
		ByteBuffer h = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		h.put((byte)type).putShort((short)flags).putShort((short)(7 + body.length)).put(body);
		CRC32 crc = new CRC32();
		crc.update(h.array());
		o.write((int)crc.getValue() & 0xff);
		o.write(((int)crc.getValue() >> 8) & 0xff);
		o.write(h.array());
	}

	@Test
	public void rar_lists_like_a_folder_and_text_opens() throws Exception {
		companion.install(tmp.newFolder("share"));
		File sd = tmp.newFolder("sd");
		try(java.io.FileOutputStream o = new java.io.FileOutputStream(new File(sd, "c.rar"))){
			// Entry names use a backslash separator and contents are Shift_JIS; "書庫の本。\n" is five
			// 2-byte characters plus the newline, 11 bytes, the size asserted below.
			o.write(rar("d", null, "d\\e.txt", "奥\n".getBytes("SJIS"), "b.txt", "書庫の本。\n".getBytes("SJIS")));
		}
		// With mhe_rar_f on, the archive is listed as the folder "c.rar/".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mhe_rar_f", true).commit();
		mhenv m = file_list_Test.start(sd);
		tap(m, "c.rar/");
		assertArrayEquals(new String[]{"../", "d/", "b.txt"}, m.flv.adapter.DATA);
		assertEquals("2024年5月6日 7時8分", m.flv.adapter.DATA_DATE[2]);
		assertEquals(11, m.flv.adapter.DATA_SIZE[2]);
		tap(m, "d/");
		assertArrayEquals(new String[]{"../", "e.txt"}, m.flv.adapter.DATA);
		tap(m, "../");
		tap(m, "b.txt");
		assertEquals(View.VISIBLE, m.mheview.getVisibility());
		assertEquals(mhenv.sd_path + "c.rar/", m.file_path);
		assertTrue(text(m).startsWith("書庫の本。"));
	}

	//共有のPDFとRAR(中にPDF): 一覧が行のサムネイルを先に聞いても、最初のタップで開く
	@Test
	public void pdf_and_rar_on_share_open_on_first_tap_after_thumbnails() throws Exception {
		File share = tmp.newFolder("share");
		File pdf = new File(share, "lan.pdf");
		// Three pages, so the viewer must report a size of 3 for both the bare PDF and the copy
		// inside the archive.
		make_pdf(pdf, 3);
		try(java.io.FileOutputStream o = new java.io.FileOutputStream(new File(share, "c.rar"))){
			// The same PDF bytes are stored uncompressed in the archive as in.pdf.
			o.write(rar("in.pdf", java.nio.file.Files.readAllBytes(pdf.toPath())));
		}
		companion.install(share);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mhe_rar_f", true).commit();
		mhenv m = file_list_Test.start(tmp.newFolder("sd"));
		tap(m, "mhenv/");
		tap(m, ".smb/");
		tap(m, "share/");
		open_after_thumbs(m, "lan.pdf");
		// The back key closes the viewer and returns to the share listing.
		m.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		idle();
		tap(m, "../");
		tap(m, "c.rar/");
		open_after_thumbs(m, "in.pdf");
	}

	static void open_after_thumbs(mhenv m, String name) throws Exception {
		// Joins the adapter's thumbnail thread so every row thumbnail has been requested before
		// the tap.
		m.flv.adapter.thumb_th.join();//一覧の行のサムネイルを聞き終わる
		idle();
		// Toasts are cleared so a null latest toast after the tap shows no error was reported.
		ShadowToast.reset();
		tap(m, name);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, m.mheview.getVisibility());
		assertEquals(3, m.mheview.pd.get_size());
	}

	@Test
	public void without_companion_no_share_and_pdf_says_plugin_missing() throws Exception {
		// companion.install is not called here, so no companion is present.
		File sd = tmp.newFolder("sd");
		make_pdf(new File(sd, "book.pdf"));
		mhenv m = file_list_Test.start(sd);
		assertFalse(mhenv.mhenv_smb_exsist);
		assertFalse(new File(sd, "mhenv/.smb").exists());
		tap(m, "book.pdf");
		assertEquals("PDFを開くにはプラグインが必要です", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, m.mheview.getVisibility());
		assertEquals(View.VISIBLE, m.flv.lv.getVisibility());
		//ほかのアプリから開いたときも同じ 一覧はそのフォルダ
		ShadowToast.reset();
		// A VIEW intent with a file URI simulates opening the PDF from another app in a new
		// activity.
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(sd, "book.pdf")));
		m = Robolectric.buildActivity(mhenv.class, it).setup().get();
		idle();
		assertEquals("PDFを開くにはプラグインが必要です", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, m.flv.lv.getVisibility());
		assertEquals(mhenv.sd_path, m.flv.file_path);
	}

	//同じ名前でも署名がこのアプリと違えば、そのプラグインは読み込まない
	@Test
	public void plugin_signed_by_another_key_is_not_loaded() throws Exception {
		companion.install(tmp.newFolder("share"));
		// The companion keeps its package name but gets a different signature, so the plugin must
		// be refused with the same message as when it is absent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(companion.pkg).signatures = new Signature[]{new Signature("0102")};
		File sd = tmp.newFolder("sd");
		make_pdf(new File(sd, "book.pdf"));
		mhenv m = file_list_Test.start(sd);
		tap(m, "book.pdf");
		assertEquals("PDFを開くにはプラグインが必要です", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, m.mheview.getVisibility());
	}

	//共有への接続を一度断られても、次に開くときにつなぎ直す
	@Test
	public void share_binds_again_after_a_rejected_bind() throws Exception {
		companion.install(tmp.newFolder("share"));
		// Binding for the mhe_aidl service action is declared to fail, so the first attempt to
		// enter .smb is rejected.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(mhe.mhenv_smb.mhe_aidl.class.getName());
		mhenv m = file_list_Test.start(tmp.newFolder("sd"));
		tap(m, "mhenv/");
		tap(m, ".smb/");
		assertEquals(mhenv.sd_path + "mhenv/", m.flv.file_path);//開けず元の一覧のまま
		// Clearing the unbindable actions lets the next tap bind, showing a failed bind is
		// retried.
		shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
		tap(m, ".smb/");
		assertArrayEquals(new String[]{"../", "share/"}, m.flv.adapter.DATA);
	}
}
