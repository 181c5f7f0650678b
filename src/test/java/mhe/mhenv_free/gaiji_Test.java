/*
 * Tests how Aozora gaiji notes become characters: aozora_gaiji looks notes up in its tables by
 * description, plane-row-cell or U+ code, and aozora_process.replace_gaiji applies them under the
 * novel_data settings saroge_f and chk_gaiji. It also checks that a character missing from the
 * font is fetched as an image from the URL in mhe_glyph_wiki_url, served here by aozora_site, that
 * image gaiji are drawn in place under gaiji_png_mode, and that ijitai_f decides which variation
 * selectors are kept.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;

// 外字注記を字にする(表・U+・サロゲート・表示する字の範囲)・GlyphWikiの字・画像外字・異体字
@RunWith(RobolectricTestRunner.class)
public class gaiji_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] red_png() {
		// A 16x16 solid red PNG, so drawn copies are found by counting exact Color.RED pixels.
		Bitmap bm = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, b);
		return b.toByteArray();
	}

	static int red(android.view.View v) {
		// Draws the view into a new bitmap and counts pixels equal to Color.RED.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for(int y = 0; y < b.getHeight(); y++) for(int x = 0; x < b.getWidth(); x++) if(b.getPixel(x, y) == Color.RED) n++;
		return n;
	}

	static String conv(novel_data nd, String s) {
		return aozora_process.replace_gaiji(s, nd);
	}

	@Test
	public void gaiji_notes_become_characters() throws Exception {
		File sd = tmp.getRoot();
		// The note with the unknown description "未知＋字" and only 34-12 is expected to stay as
		// written, while the other two become characters.
		archive_Test.write(new File(sd, "gaiji.txt"), ("木※［＃「木＋吶のつくり」、第3水準1-85-54］と※［＃「口＋亞」、U+555E、34-12］と"
				+ "※［＃「未知＋字」、34-12］。\n").getBytes("SJIS"));
		mhenv m = file_list_Test.start(sd);
		archive_Test.click(m.flv.lv, "gaiji.txt");
		assertEquals("木枘と啞と※［＃「未知＋字」、34-12］。", m.mheview.novel.get_line_str(0));
	}

	@Test
	public void table_lookups_and_conversion_rules() {
		mhenv m = file_list_Test.start(tmp.getRoot());
		novel_data nd = m.mheview.novel;
		// Loads the tables before the static lookups below use them.
		nd.get_gaiji_table();
		//第3・第4水準はgaiji_jis 説明はgaiji_table・gaiji_jis0213 面区点はju_table
		assertEquals("枘", aozora_gaiji.get_gaiji("［＃「木＋吶のつくり」、第3水準1-85-54］"));
		assertEquals("丏", aozora_gaiji.get_gaiji("［＃「一＋丐」、第4水準2-1-3］"));
		assertEquals("呭", aozora_gaiji.get_gaiji("［＃「口＋世」、135-12］"));
		assertEquals("①", aozora_gaiji.get_gaiji_JIS0213("［＃丸1、1-13-1］"));
		assertEquals("\u00e6", aozora_gaiji.get_gaiji_JIS0213("［＃「ae」の合字、1-9-60］"));
		assertEquals(new String(Character.toChars(0x20089)), aozora_gaiji.get_gaiji_JIS0213("［＃「某」、第4水準2-1-1］"));
		assertNull(aozora_gaiji.get_gaiji_JIS0213("［＃「某」、2-2-1］"));//2面2区はない
		assertEquals(new String(Character.toChars(0x20b9f)), aozora_gaiji.get_gaiji_unicode("［＃「口＋七」、U+20B9F、1-2］"));
		//サロゲートペアはsaroge_fのときだけ
		String sp = "※［＃「某」、第4水準2-1-1］";
		assertEquals(new String(Character.toChars(0x20089)), conv(nd, sp));
		// With saroge_f 0 a note for a character outside the BMP is left unchanged.
		nd.saroge_f = 0;
		assertEquals(sp, conv(nd, sp));
		nd.saroge_f = 1;
		//chk_gaiji 0:JIS X 0208の字(と注記の記号)だけ 1:JIS X 0213の表も 2:U+も
		String s = "※［＃縦線、1-1-35］※［＃「木＋吶のつくり」、第3水準1-85-54］※［＃「口＋亞」、U+555E、34-12］";
		// The first note is converted at every level; levels 1 and 2 add the 0213 table and then
		// the U+ notes.
		nd.chk_gaiji = 0;
		assertEquals("\u0084※［＃「木＋吶のつくり」、第3水準1-85-54］※［＃「口＋亞」、U+555E、34-12］", conv(nd, s));
		nd.chk_gaiji = 1;
		assertEquals("\u0084枘※［＃「口＋亞」、U+555E、34-12］", conv(nd, s));
		nd.chk_gaiji = 2;
		assertEquals("\u0084枘啞", conv(nd, s));
	}

	@Test
	public void missing_glyph_is_drawn_from_glyphwiki() throws Exception {
		File sd = tmp.getRoot(), site = tmp.newFolder("site");
		// The server file name is "u" plus the lowercase hex code point.
		archive_Test.write(new File(site, "glyph/u2a6d6.png"), red_png());
		aozora_site srv = aozora_site.start(site);
		try{
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("mhe_glyph_wiki_url", srv.base + "glyph/").commit();
			archive_Test.write(new File(sd, "g.txt"), ("字は" + new String(Character.toChars(0x2a6d6)) + "です。\n").getBytes("UTF-8"));
			mhenv m = file_list_Test.start(sd);
			archive_Test.click(m.flv.lv, "g.txt");
			assertFalse(m.mheview.novel.text_paint.hasGlyph(new String(Character.toChars(0x2a6d6))));
			// The first draw only starts the download, so no red is drawn yet.
			assertEquals(0, red(m.mheview));//描くと取りに行く
			File f = new File(sd, "mhenv/.font/.cache/u2a6d6.png");
			// Polls up to 600 times at 50 ms, redrawing each round until the fetched image paints
			// more than 100 red pixels.
			for(int i = 0; i < 600 && red(m.mheview) <= 100; i++){
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(f.isFile());
			assertTrue(red(m.mheview) > 100);
		}finally{
			// The server is stopped even when an assert fails.
			srv.stop();
		}
	}

	@Test
	public void png_gaiji_and_variation_selectors_follow_settings() throws Exception {
		mhenv m = file_list_Test.start(tmp.getRoot());
		novel_data nd = m.mheview.novel;
		// The image lies under b.epub.d/; file_head is set to that folder so the note's relative
		// path g/1.png resolves.
		archive_Test.write(new File(tmp.getRoot(), "b.epub.d/g/1.png"), red_png());
		//画像外字: gaiji_png_modeなら画像をその字の場所に描く
		nd.line_list.add("あ※［＃画像外字（g/1.png）］い");
		nd.load_end();
		nd.file_head = tmp.getRoot().getPath() + "/b.epub.d/";
		// In the line text the picture's place is kept by 〓, and draw_page paints the image there.
		assertEquals("あ〓い", nd.get_line_str(0));
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		nd.draw_page(new Canvas(b), nd.now_pos, 0, 0, 200, 200);
		int n = 0;
		for(int y = 0; y < 200; y++) for(int x = 0; x < 200; x++) if(b.getPixel(x, y) == Color.RED) n++;
		assertTrue(n > 100);
		nd.gaiji_png_mode = false;
		assertEquals("あ※い", nd.get_line_str(0));
		//異体字セレクタ 0:捨てる 1:フォントにある組だけ 2:そのまま
		nd.line_list.set(0, "葛\udb40\udd01一\udb40\udd05");
		int[] mode = {0, 1, 2};
		String[] want = {"葛一", "葛\udb40\udd01一", "葛\udb40\udd01一\udb40\udd05"};
		for(int i = 0; i < 3; i++){
			nd.ijitai_f = mode[i];
			assertEquals(want[i], nd.get_line_str(0));
		}
	}
}
