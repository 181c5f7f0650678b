/*
 * Tests how archives and remote documents open. Zip files are browsed as folders with Shift_JIS or
 * UTF-8 names, and their content is decoded per file. A zip inside a zip is extracted under
 * mhenv/.arc, and an epub becomes one book with chapters, ruby, headings and a picture. Documents
 * given as http URLs are fetched in the background into a copy under mhenv/.http, and a failure
 * shows a toast and leaves no copy. The helpers build zips and epubs in memory, write them into
 * the temporary storage folder and click rows by their exact listed name.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

// zipの中を一覧して開く・zipの中のzip・SJISの名前・壊れたzip
@RunWith(RobolectricTestRunner.class)
public class archive_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//名前,中身,名前,中身… 名前はcsの文字コードで書く
	static byte[] zip(Charset cs, Object... e) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try(ZipOutputStream z = new ZipOutputStream(b, cs)){
			for(int i = 0; i < e.length; i += 2){
				z.putNextEntry(new ZipEntry((String)e[i]));
				z.write((byte[])e[i + 1]);
				z.closeEntry();
			}
		}
		return b.toByteArray();
	}

	static void write(File f, byte[] b) throws Exception {
		f.getParentFile().mkdirs();
		try(FileOutputStream o = new FileOutputStream(f)){ o.write(b); }
	}

	static byte[] png() throws Exception {
		Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, b);
		return b.toByteArray();
	}

	/**
	 * Returns the first row whose name matches exactly, or -1; folders and zips are listed with a
	 * trailing slash, such as book.zip/.
	 */
	static int row(ListView lv, String name) {
		file_list_adapter a = (file_list_adapter)lv.getAdapter();
		for(int i = 0; i < a.DATA.length; i++) if(name.equals(a.DATA[i])) return i;
		return -1;
	}

	static void click(ListView lv, String name) {
		int i = row(lv, name);
		assertTrue(name + " listed", i >= 0);
		lv.performItemClick(null, i, 0);
		// Idling runs the work the click posted to the main looper before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void zip_is_a_folder_and_its_files_open() throws Exception {
		File sd = tmp.getRoot();
		Charset sj = Charset.forName("SJIS");
		byte[] pic = png();
		byte[] inner = zip(sj, "b.txt", "中のzipの文です。".getBytes("UTF-8"));
		// a.txt holds UTF-8 text and 日本語名.txt Shift_JIS text in the same zip, so the encoding must
		// be detected per file.
		write(new File(sd, "book.zip"), zip(sj, "a.txt", "ゆーてぃーえふの文です。".getBytes("UTF-8"),
				"日本語名.txt", "シフトJISの文です。".getBytes("SJIS"), "pic.png", pic, "in.zip", inner));
		mhenv m = file_list_Test.start(sd);
		ListView lv = m.flv.lv;
		click(lv, "book.zip/");
		for(String n : new String[]{"a.txt", "日本語名.txt", "pic.png", "in.zip/"}) assertTrue(n, row(lv, n) >= 0);
		click(lv, "日本語名.txt");
		assertEquals(View.VISIBLE, m.mheview.getVisibility());
		assertEquals("シフトJISの文です。", m.mheview.novel.get_line_str(0));
		m.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		click(lv, "a.txt");
		assertEquals("ゆーてぃーえふの文です。", m.mheview.novel.get_line_str(0));
		//画像は一覧にあり中身が読める
		assertArrayEquals(pic, m.sd.read_sd_file(sd.getPath() + "/book.zip/pic.png", m));
		//zipの中のzipはmhenv/.arcに出して開く
		m.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		click(lv, "in.zip/");
		click(lv, "b.txt");
		assertEquals("中のzipの文です。", m.mheview.novel.get_line_str(0));
		// The copy keeps the zip's absolute path under mhenv/.arc with book.zip renamed; for
		// example, /sd/book.zip/in.zip becomes mhenv/.arc/sd/book.$archive_zip$/in.zip.
		assertTrue(new File(sd, "mhenv/.arc" + sd.getPath() + "/book.$archive_zip$/in.zip").isFile());
	}

	//別スレッドの仕事が終わって文書が開くまで待つ
	static void wait_open(mhenv m, String name) throws Exception {
		// Polls up to 600 × 50 ms, that is 30 seconds, idling each time; it returns quietly on
		// timeout, so the caller's assertions report it.
		for(int i = 0; i < 600 && !m.file_name.equals(name); i++){
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static byte[] u8(String s) throws Exception { return s.getBytes("UTF-8"); }

	//2章・ルビ・見出し・挿絵のepub
	static byte[] epub(byte[] pic) throws Exception {
		return epub(pic, "");
	}

	//spineの終わりにitemrefを足せる
	static byte[] epub(byte[] pic, String spine) throws Exception {
		String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>\n<body>\n";
		// The entries are mimetype, container.xml pointing at OEBPS/content.opf, the package
		// titled 猫の本, two chapters and the PNG that chapter one references as ../Images/a.png.
		return zip(Charset.forName("UTF-8"), "mimetype", u8("application/epub+zip"),
			"META-INF/container.xml", u8("<?xml version=\"1.0\"?><container><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"),
			"OEBPS/content.opf", u8("<package><metadata><dc:title>猫の本</dc:title></metadata><manifest>"
				+ "<item id=\"c1\" href=\"Text/c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"Text/c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"p\" href=\"Images/a.png\" media-type=\"image/png\"/></manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/>" + spine + "</spine></package>"),
			"OEBPS/Text/c1.xhtml", u8(x + "<h1>第一章</h1>\n<p><ruby>吾輩<rt>わがはい</rt></ruby>は猫である。</p>\n<p><img src=\"../Images/a.png\" alt=\"\"/></p>\n</body></html>"),
			"OEBPS/Text/c2.xhtml", u8(x + "<h2>第二章</h2>\n<p>名前はまだ無い。</p>\n</body></html>"),
			"OEBPS/Images/a.png", pic);
	}

	static int find(novel_data nd, String s) {
		// Returns the first line containing s, or -1.
		for(int l = 0; l < nd.line_max(); l++) if(nd.get_line_str(l).indexOf(s) >= 0) return l;
		return -1;
	}

	@Test
	public void epub_opens_as_a_book() throws Exception {
		File sd = tmp.getRoot();
		byte[] pic = png();
		write(new File(sd, "neko.epub"), epub(pic));
		mhenv m = file_list_Test.start(sd);
		click(m.flv.lv, "neko.epub");
		wait_open(m, "neko.epub");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("progress shown", d instanceof ProgressDialog);
		// The progress dialog was shown during conversion and is closed once the book is open.
		assertFalse(d.isShowing());
		novel_data nd = m.mheview.novel;
		assertEquals("neko.epub", m.file_name);
		assertEquals("猫の本", nd.title);
		int l1 = find(nd, "吾輩は猫である。"), l2 = find(nd, "名前はまだ無い。");
		assertTrue(l1 >= 0 && l2 > l1);
		assertEquals("わがはい", nd.parse(l1).rubi.get(0).t);
		assertEquals(2, nd.midasi_list.size());
		assertEquals("第二章", nd.midasi_list.get(1).text);
		//挿絵の注記はepubの中の画像を指す
		assertEquals("OEBPS/Images/a.png", nd.get_image_pic_name(0));
		assertArrayEquals(pic, m.sd.read_sd_file(nd.file_head + nd.get_image_pic_name(0), m));
	}

	@Test
	public void http_document_is_fetched_and_read() throws Exception {
		File sd = tmp.getRoot(), site = tmp.newFolder("site");
		write(new File(site, "doc.txt"), "ネットの文書です。".getBytes("SJIS"));
		aozora_site srv = aozora_site.start(site);
		try{
			ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
			mhenv m = Robolectric.buildActivity(mhenv.class, new Intent(Intent.ACTION_VIEW, Uri.parse(srv.base + "doc.txt"))).setup().get();
			wait_open(m, "doc.txt");
			assertEquals("ネットの文書です。", m.mheview.novel.get_line_str(0));
			assertTrue(new File(sd, "mhenv/.http/" + srv.base.substring(7) + "doc.txt").isFile());
		}finally{
			srv.stop();
		}
	}

	//httpのリンクから起動する 開けたか、開けずにトーストが出るまで待つ
	static mhenv view(String url) throws Exception {
		ShadowToast.reset();
		mhenv m = Robolectric.buildActivity(mhenv.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		// Stops when the novel has lines, a toast appeared, or after 600 × 50 ms.
		for(int i = 0; i < 600 && m.mheview.novel.line_max() == 0 && ShadowToast.getLatestToast() == null; i++){
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return m;
	}

	@Test
	public void http_failure_shows_the_list_and_leaves_no_copy() throws Exception {
		File sd = tmp.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		// Starting and then stopping a server gives a base URL that nothing answers.
		aozora_site srv = aozora_site.start(tmp.newFolder("site"));
		String dead = srv.base;
		srv.stop();
		//届かないリンク: 何も出ていないので、手元の写しのフォルダの一覧
		mhenv m = view(dead + "nowhere.txt");
		assertEquals("ファイルを開けませんでした", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, m.flv.lv.getVisibility());
		assertEquals(View.GONE, m.mheview.getVisibility());
		String local = sd.getPath() + "/mhenv/.http/" + dead.substring(7);
		assertEquals(local, m.flv.file_path);
		assertFalse(new File(local + "nowhere.txt").exists());
		//ない文書(404)は何度でも取りに行き、毎回開けない
		srv = aozora_site.start(tmp.newFolder("site2"));
		try{
			// Run twice: the second request must fetch again and fail again rather than reuse the
			// first.
			for(int i = 0; i < 2; i++){
				m = view(srv.base + "missing.txt");
				assertEquals("ファイルを開けませんでした", ShadowToast.getTextOfLatestToast());
				assertEquals(0, m.mheview.novel.line_max());
			}
			assertFalse(new File(sd, "mhenv/.http/" + srv.base.substring(7) + "missing.txt").exists());
		}finally{
			srv.stop();
		}
	}

	@Test
	public void http_link_reaches_the_app_and_its_list_goes_up() throws Exception {
		//ブラウザのリンク(型なし)もmhenvに届く
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/a.txt"));
		// The package manager checks the manifest's intent filter: an untyped VIEW intent with an
		// http URI must resolve to mhenv.
		android.content.pm.ResolveInfo ri = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(it, 0);
		assertEquals(mhenv.class.getName(), ri.activityInfo.name);
		File sd = tmp.getRoot(), site = tmp.newFolder("site");
		write(new File(site, "doc.txt"), "ネットの文書です。".getBytes("SJIS"));
		aozora_site srv = aozora_site.start(site);
		try{
			ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
			mhenv m = view(srv.base + "doc.txt");
			assertEquals("doc.txt", m.file_name);
			//文書選択は手元の写しのフォルダ ../と戻るキーで上へ
			m.mheview.sel_menu(0);
			String http = sd.getPath() + "/mhenv/.http/";
			assertEquals(http + srv.base.substring(7), m.flv.file_path);
			assertArrayEquals(new String[]{"../", "doc.txt"}, m.flv.adapter.DATA);
			click(m.flv.lv, "../");
			assertEquals(http, m.flv.file_path);
			m.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
			// Back goes one level further, from mhenv/.http/ to mhenv/.
			assertEquals(sd.getPath() + "/mhenv/", m.flv.file_path);
		}finally{
			srv.stop();
		}
	}

	@Test
	public void archive_errors_show_messages() throws Exception {
		File sd = tmp.getRoot();
		write(new File(sd, "bad.zip"), u8("PK これはzipではない"));
		byte[] z = zip(Charset.forName("UTF-8"), "a.txt", u8("壊れる前の文"));
		// A local header is 30 bytes plus the 5-byte name a.txt, so index 40 lies in the
		// compressed data while the headers still parse.
		z[40] ^= 0x55;//圧縮データを壊す
		write(new File(sd, "bad2.zip"), z);
		mhenv m = file_list_Test.start(sd);
		click(m.flv.lv, "bad.zip/");
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// A file that is not a zip leaves the list at the storage root.
		assertEquals(sd.getPath() + "/", m.flv.file_path);
		ShadowToast.reset();
		click(m.flv.lv, "bad2.zip/");
		click(m.flv.lv, "a.txt");
		// Listing bad2.zip works, and the damage shows only when the entry is read.
		assertEquals("ファイルを開けませんでした", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, m.flv.lv.getVisibility());
		//max_zipzip_sizeを超える中のzipは出さない
		byte[] big = new byte[1500000];
		// Seeded random bytes do not compress, so the inner zip stays around 1.5 million bytes.
		new java.util.Random(1).nextBytes(big);
		write(new File(sd, "big.zip"), zip(Charset.forName("UTF-8"), "in.zip", zip(Charset.forName("UTF-8"), "r.bin", big)));
		m.flv.go_up();
		// Lowering the static limit to 1 makes in.zip too big to extract; finally restores 100 for
		// other tests.
		mhenv.max_zipzip_size = 1;
		try{
			click(m.flv.lv, "big.zip/");
			click(m.flv.lv, "in.zip/");
		}finally{
			mhenv.max_zipzip_size = 100;
		}
		assertTrue(ShadowToast.showedToast("1Mバイトのファイルは設定で開けません"));
		assertFalse(new File(sd, "mhenv/.arc" + sd.getPath() + "/big.$archive_zip$/in.zip").exists());
	}

	//POSTで送ると、答えのページが返る
	@Test
	public void http_post_returns_the_page() throws Exception {
		File site = tmp.newFolder("site");
		write(new File(site, "p.txt"), u8("送った答え"));
		aozora_site srv = aozora_site.start(site);
		try{
			java.util.HashMap<String,String> d = new java.util.HashMap<String,String>();
			d.put("a", "1");
			// Posts one form field to a static file, and the reply must be that file's bytes.
			assertArrayEquals(u8("送った答え"), http_access.get_url_page_post(srv.base + "p.txt", d, "mhenv", false));
		}finally{
			srv.stop();
		}
	}

	//manifestにないidrefがspineにあっても、ある章で本を開く
	@Test
	public void epub_spine_entry_without_item_is_skipped() throws Exception {
		File sd = tmp.getRoot();
		// The extra itemref names id nai, which the manifest lacks; the book must still open with
		// the chapters that exist.
		write(new File(sd, "neko.epub"), epub(png(), "<itemref idref=\"nai\"/>"));
		mhenv m = file_list_Test.start(sd);
		click(m.flv.lv, "neko.epub");
		wait_open(m, "neko.epub");
		assertEquals("neko.epub", m.file_name);
		assertTrue(find(m.mheview.novel, "名前はまだ無い。") >= 0);
	}
}
