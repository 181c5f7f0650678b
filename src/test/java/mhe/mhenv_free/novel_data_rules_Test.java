/*
 * Robolectric tests that build novel_data documents in memory and check its text rules. They cover
 * encoding detection from raw bytes, Aozora-style notes (ruby, emphasis dots, indents, headings,
 * page breaks, warichu, kanbun), forbidden characters at column starts and ends, paging forward
 * and back, and drawing into bitmaps. Most tests build their input with doc(), which feeds lines
 * through load_start, add_line and load_end. They then read parse() for the stripped text and note
 * ranges, or cols() for column starts, advances and kinds. Settings such as houkou, kinsoku or
 * kutouten_size are public fields changed between calls on one instance, and the tests expect the
 * next parse or layout to reflect them.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.Canvas;

// novel_dataの規則(文字コード判定・青空文庫注記・禁則・ページ送り)
@RunWith(RobolectricTestRunner.class)
public class novel_data_rules_Test {
	/**
	 * A fresh directory per test; only the SJIS file test uses it, as the storage root.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//copy_file_encと同じ形で行を渡す(注記だけの行はU+0086で次の行につなぐ)
	static novel_data doc(String text){
		// Built without an activity; only the file-opening test passes one.
		novel_data nd = new novel_data(null);
		nd.load_start("/sd/doc.txt");
		String held = "";
		// One trailing newline is dropped so split does not yield a final empty line, e.g.
		// "a\nb\n" gives {"a","b"}; the -1 limit keeps inner blank lines, which the paging test
		// relies on.
		if(text.endsWith("\n")) text = text.substring(0, text.length() - 1);
		// An empty text gives no lines at all, instead of the single "" that split would return.
		String[] ls = text.length() == 0 ? new String[0] : text.split("\n", -1);
		for(String s : ls){
			// A line is held only if it is longer than 3 chars, starts with ［＃ and
			// check_tyuuki_only finds nothing but notes in it.
			if(s.length() > 3 && s.charAt(0) == '［' && s.charAt(1) == '＃' && novel_data.check_tyuuki_only(s, 0, s.length()) > 0){
				held += s + "\u0086";
				continue;
			}
			nd.add_line(0, 0, held + s, null);
			held = "";
		}
		// If the text ends on held notes, their last U+0086 becomes "\n"; otherwise held is "" and
		// an empty string is added as the last line.
		if(held.endsWith("\u0086")) held = held.substring(0, held.length() - 1) + "\n";
		nd.add_line(0, 0, held, null);
		nd.load_end();
		return nd;
	}

	//列の先頭位置の一覧(縦書き、列の長さlen)
	static novel_data.c_fline cols(novel_data nd, int line, int len){
		// check_fkey with the column length always comes before format(line), which returns the
		// column layout: col_st, dch, adv, off, kind and so on.
		nd.check_fkey(len);
		return nd.format(line);
	}

	// ---------------- 文字コード ----------------

	@Test
	public void get_code_detects_japanese_encodings() throws Exception {
		String s = "吾輩は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。ｱｲｳ abc 123\n";
		// The same Japanese text in three encodings must be told apart from its bytes alone.
		assertEquals("SJIS", novel_data.GetCode(s.getBytes("SJIS")));
		assertEquals("UTF-8", novel_data.GetCode(s.getBytes("UTF-8")));
		assertEquals("EUC-JP", novel_data.GetCode(s.getBytes("EUC-JP")));
		//先頭10000バイトで切れて最後の字が半端でも同じ
		byte[] sj = s.getBytes("SJIS");
		// Five SJIS bytes are 吾 and 輩 (2 bytes each) plus the first byte of は, so the input ends
		// inside a character.
		assertEquals("SJIS", novel_data.GetCode(java.util.Arrays.copyOf(sj, 5)));
		byte[] u8 = s.getBytes("UTF-8");
		// Seven UTF-8 bytes are 吾 and 輩 (3 bytes each) plus one byte of は.
		assertEquals("UTF-8", novel_data.GetCode(java.util.Arrays.copyOf(u8, 7)));
	}

	@Test
	public void get_code_bom_ascii_and_unknown() throws Exception {
		byte[] le = "猫".getBytes("UTF-16LE");
		// The BOMs FF FE, FE FF and EF BB BF decide the encoding before any other check.
		assertEquals("UTF-16LE", novel_data.GetCode(new byte[]{(byte)0xff, (byte)0xfe, le[0], le[1]}));
		byte[] be = "猫".getBytes("UTF-16BE");
		assertEquals("UTF-16BE", novel_data.GetCode(new byte[]{(byte)0xfe, (byte)0xff, be[0], be[1]}));
		assertEquals("UTF-8", novel_data.GetCode(new byte[]{(byte)0xef, (byte)0xbb, (byte)0xbf, 'a'}));
		//ASCIIだけならUTF-8
		assertEquals("UTF-8", novel_data.GetCode("plain ascii text\r\n".getBytes("US-ASCII")));
		//どの符号にも合わないバイト列・バイナリ・空
		byte[] bad = new byte[64];
		// Alternating 0x80 and 0xff bytes fit none of the encodings, so the result is null.
		for(int i = 0; i < bad.length; i++) bad[i] = (byte)((i % 2 == 0) ? 0x80 : 0xff);
		assertNull(novel_data.GetCode(bad));
		// NUL and control bytes count as binary, so this gives null as well.
		assertNull(novel_data.GetCode(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, (byte)0x90, 0}));
		assertNull(novel_data.GetCode(new byte[0]));
	}

	@Test
	public void picture_names_and_annotation_only_lines(){
		// check_pic_name gives 1 for image names with any case of extension, including an image
		// inside a pdf path, 2 for a pdf, and a negative value otherwise.
		assertEquals(1, novel_data.check_pic_name("/a/B.JPG"));
		assertEquals(1, novel_data.check_pic_name("x.pdf/3.png"));
		assertEquals(1, novel_data.check_pic_name("a.giff"));
		assertEquals(2, novel_data.check_pic_name("/a/b.Pdf"));
		assertTrue(novel_data.check_pic_name("a.txt") < 0);
		assertTrue(novel_data.check_pic_name("noext") < 0);
		// A line of notes may end with an ideographic space and still count as notes only.
		String s = "［＃改ページ］［＃ここから２字下げ］　";
		assertTrue(novel_data.check_tyuuki_only(s, 0, s.length()) > 0);
		// Body text after a note, an unclosed note or an empty range each give 0.
		assertEquals(0, novel_data.check_tyuuki_only("［＃改ページ］本文", 0, 9));
		assertEquals(0, novel_data.check_tyuuki_only("［＃閉じない", 0, 6));
		assertEquals(0, novel_data.check_tyuuki_only("", 0, 0));
	}

	// ---------------- 青空文庫注記 ----------------

	@Test
	public void ruby_base_and_reading(){
		novel_data nd = doc("｜吾輩《わがはい》は猫\n一番獰悪《どうあく》な人々《ひとびと》\nかな《かな》と｜《記号》");
		// parse strips the ruby marks; s and e are offsets into the stripped text, so 吾輩 covers 0
		// to 2.
		novel_data.c_pline p = nd.parse(0);
		assertEquals("吾輩は猫", p.text);
		assertEquals(1, p.rubi.size());
		assertEquals(0, p.rubi.get(0).s);
		assertEquals(2, p.rubi.get(0).e);
		assertEquals("わがはい", p.rubi.get(0).t);
		//｜がなければ直前の漢字の並び(々を含む)
		p = nd.parse(1);
		assertEquals("一番獰悪な人々", p.text);
		// Without ｜ the base is the run of kanji before 《, so 一番獰悪 covers 0 to 4, and 人々, after な
		// at 4, starts at 5.
		assertEquals(0, p.rubi.get(0).s);
		assertEquals(4, p.rubi.get(0).e);
		assertEquals(5, p.rubi.get(1).s);
		assertEquals("ひとびと", p.rubi.get(1).t);
		//親文字がなければ《》はそのまま
		p = nd.parse(2);
		// Kana before 《 and an empty ｜ base give no ruby: the ｜ is dropped, 《…》 stays as text, and
		// rubi is null rather than empty.
		assertEquals("かな《かな》と《記号》", p.text);
		assertNull(p.rubi);
	}

	@Test
	public void notes_are_removed_and_applied(){
		novel_data nd = doc("本文［＃「本文」に傍点］です［＃ママ］。\n"
				+ "［＃２字下げ］字下げ\n"
				+ "外字※［＃「てへん＋劣」、第3水準1-84-77］あり\n"
				+ "［＃「12」は縦中横］12月");
		novel_data.c_pline p = nd.parse(0);
		// The emphasis note for 「本文」 marks the earlier 本文 at 0 to 2, and the ［＃ママ］ note is
		// removed.
		assertEquals("本文です。", p.text);
		assertEquals(0, p.bouten.get(0).s);
		assertEquals(2, p.bouten.get(0).e);
		assertEquals("本文です。", nd.get_line_str(0));
		//行頭の字下げは1列目の書き出しを下げる
		novel_data.c_fline f = cols(nd, 1, 400);
		// A ２字下げ at the line start moves the first column's start by two font sizes.
		assertEquals(2 * nd.font_size, f.off[0], 0.01);
		//外字表がなくても落ちない 変換できない外字の注記はそのまま
		assertEquals("外字※［＃「てへん＋劣」、第3水準1-84-77］あり", nd.get_line_str(2));
		p = nd.parse(3);
		assertEquals("12月", p.text);
		// The 縦中横 note for 「12」 marks 12 at 0 to 2, and the layout gives that place the K_TCY
		// kind.
		assertEquals(0, p.tcy.get(0).s);
		assertEquals(2, p.tcy.get(0).e);
		f = cols(nd, 3, 400);
		assertEquals(novel_data.K_TCY, f.kind[0]);
		// No U+0086 joiner from doc() survives in any line's text.
		for(int i = 0; i < nd.line_max(); i++) assertEquals(-1, nd.get_line_str(i).indexOf('\u0086'));
	}

	@Test
	public void block_indent_and_annotation_lines(){
		novel_data nd = doc("前\n［＃ここから３字下げ］\nあ\nい\n［＃ここで字下げ終わり］\nう");
		// Each of the six input lines, the two block-note lines included, counts as a document
		// line.
		assertEquals(6, nd.line_max());
		int cell = nd.font_size;
		assertEquals(0, cols(nd, 0, 400).off[0], 0.01);
		//注記だけの行は表示しない(cut_tyukigyo)
		assertEquals(0, cols(nd, 1, 400).ncol);
		assertEquals(3 * cell, cols(nd, 2, 400).off[0], 0.01);
		assertEquals(3 * cell, cols(nd, 3, 400).off[0], 0.01);
		assertEquals(0, cols(nd, 5, 400).off[0], 0.01);
		//cut_tyukigyoでなければ空の列になる
		nd.cut_tyukigyo = false;
		// With cut_tyukigyo off, the note line lays out as one empty column with empty text.
		assertEquals(1, cols(nd, 1, 400).ncol);
		assertEquals("", nd.get_line_str(1));
	}

	@Test
	public void headings_are_captured(){
		novel_data nd = doc("［＃「第一章」は大見出し］\n第一章\n本文\n［＃中見出し］出会い［＃中見出し終わり］\n二つ目［＃「二つ目」は小見出し］\n第二章　旅\n一");
		// Three headings come from three note forms: 「X」は大見出し on the line before, 中見出し…終わり around
		// the text, and 「X」は小見出し after it; levels 0, 1 and 2 follow 大, 中 and 小.
		assertEquals(3, nd.midasi_list.size());
		c_midasi m = nd.midasi_list.get(0);
		assertEquals(1, m.line);
		assertEquals(0, m.level);
		assertEquals("第一章", m.text);
		assertEquals(0, m.pos);
		assertEquals("出会い", nd.midasi_list.get(1).text);
		assertEquals(1, nd.midasi_list.get(1).level);
		assertEquals(2, nd.midasi_list.get(2).level);
		//見出しの字は大きく描く
		assertTrue(nd.parse(1).scale[0] > 1);
		assertEquals("出会い", nd.get_line_str(3));
		//自動見出し
		nd.midasi_auto = true;
		nd.midasi_ok_f = 0;
		nd.parse(0);
		ArrayList<String> t = new ArrayList<String>();
		for(c_midasi a : nd.midasi_list) t.add(a.text);
		assertTrue(t.contains("第二章　旅"));
		assertTrue(t.contains("一"));
		assertFalse(t.contains("本文"));
	}

	@Test
	public void page_breaks_end_the_page(){
		StringBuilder sb = new StringBuilder("はじめ\n［＃改ページ］\n次の頁\n前半［＃改ページ］後半\n");
		for(int i = 0; i < 30; i++) sb.append("吾輩は猫である。名前はまだ無い。\n");
		novel_data nd = doc(sb.toString());
		c_line_pos pos = new c_line_pos();
		assertEquals(0, nd.next_page(pos, 600, 400));
		assertEquals(2, pos.line);
		assertEquals(0, pos.pos);
		assertEquals(0, nd.next_page(pos, 600, 400));
		assertEquals(3, pos.line);
		assertEquals(2, pos.pos);
		assertEquals("前半後半", nd.get_line_str(3));
		assertEquals(0, nd.before_page(pos, 600, 400));
		assertEquals(2, pos.line);
		assertEquals(0, pos.pos);
		//kai_page_type 0なら改ページしない
		nd.kai_page_type = 0;
		pos = new c_line_pos();
		nd.next_page(pos, 600, 400);
		assertTrue(pos.line > 3);
	}

	// ---------------- 禁則 ----------------

	static final String kinsoku_text = "「そうか。」と彼は言った、「それなら（わたし）が行こう！」――しかし、彼女は『いいえ』と答えた。ちょっと……ぁっ、月。【注】〔補〕《題》ヵ月";

	@Test
	public void line_start_and_end_forbidden_chars(){
		// tops must never start a column and bottoms must never end one.
		String tops = "、。，．）」』】〕〉》！？ーぁぃぅぇぉっゃゅょッャュョァィゥェォ";
		String bottoms = "（「『【〔〈《";
		StringBuilder sb = new StringBuilder();
		// Six copies give enough text for several columns at every tested length.
		for(int i = 0; i < 6; i++) sb.append(kinsoku_text);
		novel_data nd = doc(sb.toString());
		for(int houkou = 0; houkou < 2; houkou++){
			nd.houkou = houkou;
			// Column lengths from 5*24 to 25*24 in steps of 12, 41 lengths in all, for both
			// directions.
			for(int len = 5 * 24; len <= 25 * 24; len += 12){
				novel_data.c_fline f = cols(nd, 0, len);
				assertTrue(f.ncol > 1);
				for(int k = 1; k < f.ncol; k++){
					int s = f.col_st[k];
					// col_st[k] is the dch index of the first character of column k; k starts at
					// 1, so s - 1 is valid.
					char c = f.dch[s], pc = f.dch[s - 1];
					assertTrue("start " + c + " len " + len + " houkou " + houkou, tops.indexOf(c) < 0);
					assertTrue("end " + pc + " len " + len + " houkou " + houkou, bottoms.indexOf(pc) < 0);
					//…と―は分けない
					assertFalse(c == pc && "…―".indexOf(c) >= 0);
				}
				//ぶら下げ以外で列からはみ出さない
				for(int k = 0; k < f.ncol; k++){
					int e = f.col_st[k + 1];
					// Only a hanging 、。，． may push a column past its available length, and only by
					// that character's own advance.
					float over = f.colsum[k] - f.avail[k];
					if(over > 0.01) assertTrue("overflow col " + k, "、。，．".indexOf(f.dch[e - 1]) >= 0 && over <= f.adv[e - 1] + 0.01);
				}
			}
		}
		//kinsoku 0なら字数だけで折り返す
		nd.kinsoku = 0;
		// With kinsoku off and no yakuzume or kutouten narrowing, every column but the last holds
		// exactly five characters at length 5*24.
		nd.yakuzume_f = false;
		nd.kutouten_size = 0;
		nd.houkou = 1;
		novel_data.c_fline f = cols(nd, 0, 5 * 24);
		for(int k = 0; k + 1 < f.ncol; k++) assertEquals(5, f.col_st[k + 1] - f.col_st[k]);
	}

	@Test
	public void user_kinsoku_and_ruby_not_split(){
		novel_data nd = doc("あいうえおかきくけこさしすせそたちつてと");
		//か が列頭に来ないように
		nd.user_kinsoku_top_f = true;
		nd.user_kinsoku_top_str = "か";
		novel_data.c_fline f = cols(nd, 0, 5 * 24);
		for(int k = 1; k < f.ncol; k++) assertTrue(f.dch[f.col_st[k]] != 'か');
		// 吾輩 is text 4 to 6; with rubi_kaigyo_f false the first column ends after あいうえ so the base
		// stays whole, and with it true the break falls at 5, inside the base.
		nd = doc("あいうえ｜吾輩《わがはい》は猫");
		nd.rubi_kaigyo_f = false;
		f = cols(nd, 0, 5 * 24);
		assertEquals(4, f.col_st[1]);
		nd.rubi_kaigyo_f = true;
		f = cols(nd, 0, 5 * 24);
		assertEquals(5, f.col_st[1]);
	}

	// ---------------- ページ送りと描画 ----------------

	@Test
	public void paging_forward_and_back_agree(){
		StringBuilder sb = new StringBuilder("［＃「序」は大見出し］\n序\n");
		// Every 7th line is preceded by a blank line, so paging also crosses empty lines.
		for(int i = 0; i < 60; i++) sb.append(i % 7 == 0 ? "\n" : "").append("吾輩《わがはい》は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。Hello 2015年。\n");
		novel_data nd = doc(sb.toString());
		for(int houkou = 0; houkou < 2; houkou++){
			nd.houkou = houkou;
			ArrayList<int[]> pages = new ArrayList<int[]>();
			c_line_pos pos = new c_line_pos();
			pages.add(new int[]{0, 0});
			// Records each page start until next_page stops returning 0; the size check guards
			// against an endless loop.
			while(nd.next_page(pos, 480, 320) == 0){
				pages.add(new int[]{pos.line, pos.pos});
				assertTrue(pages.size() < 1000);
			}
			assertTrue(pages.size() > 3);
			int[] last = pages.get(pages.size() - 1);
			// A failed next_page leaves pos on the last page start.
			assertEquals(last[0], pos.line);
			assertEquals(last[1], pos.pos);
			assertEquals(nd.line_max() - 1, nd.page_end_line(pos, 480, 320));
			// Walking back with before_page must hit the same starts in reverse order.
			for(int i = pages.size() - 2; i >= 0; i--){
				assertEquals(0, nd.before_page(pos, 480, 320));
				assertEquals(pages.get(i)[0], pos.line);
				assertEquals(pages.get(i)[1], pos.pos);
			}
			// At the document start both before_page and before_line return -1.
			assertEquals(-1, nd.before_page(pos, 480, 320));
			assertEquals(-1, nd.before_line(pos, 480, 320));
			//1列ずつ進めても同じ列の先頭を通る
			assertEquals(0, nd.next_line(pos, 480, 320));
			assertTrue(pos.line > 0 || pos.pos > 0);
			assertEquals(0, nd.before_line(pos, 480, 320));
			assertEquals(0, pos.line);
			assertEquals(0, pos.pos);
		}
	}

	@Test
	public void draw_page_puts_ink_in_the_rect(){
		// Sets novel_color.back, which both the fill and the pixel checks use.
		novel_color.init_novel_color();
		novel_data nd = doc("｜吾輩《わがはい》は猫である。［＃「猫」に傍点］名前はまだ無い。\n「Hello」と12回言った。");
		for(int houkou = 0; houkou < 2; houkou++){
			nd.houkou = houkou;
			Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.drawColor(novel_color.back);
			c_line_pos pos = new c_line_pos();
			// The rect is at 50,40 with size 300 by 220, so ink belongs in [50,350) by [40,260);
			// with 2 pixels of slack that is 48 to 352 and 38 to 262.
			nd.draw_page(c, pos, 50, 40, 300, 220);
			// After draw_page, drawing_f is back to 0 and pos.line_max holds the document's 2
			// lines.
			assertEquals(0, nd.drawing_f);
			assertEquals(2, pos.line_max);
			int in = 0, out = 0;
			for(int y = 0; y < 300; y++){
				for(int x = 0; x < 400; x++){
					if(b.getPixel(x, y) == novel_color.back) continue;
					//字の形が枠から1、2画素出るのは許す
					if(x >= 48 && x < 352 && y >= 38 && y < 262) in++;
					else out++;
				}
			}
			assertTrue("ink " + in, in > 2000);
			assertEquals(0, out);
		}
		//空の文書は描くものがなく、ページも進まない
		nd = doc("");
		// An empty document has no lines; drawing does nothing and next_page returns -1.
		assertEquals(0, nd.line_max());
		c_line_pos pos = new c_line_pos();
		nd.draw_page(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), pos, 0, 0, 100, 100);
		assertEquals(-1, nd.next_page(pos, 100, 100));
	}

	@Test
	public void open_text_reads_a_sjis_file() throws Exception {
		File sd = tmp.getRoot();
		// sd_path ends with a slash, matching the paths the app joins onto it.
		mhenv.sd_path = sd.getPath() + "/";
		File f = new File(sd, "neko.txt");
		try(FileOutputStream o = new FileOutputStream(f)){
			o.write("［＃「第一章」は大見出し］\r\n第一章\r\n｜吾輩《わがはい》は猫である。\r\n［＃改ページ］\r\n次\r\n".getBytes("SJIS"));
		}
		// open_text needs an activity with sd and mheview set, and the view must point back at
		// this novel_data.
		mhenv m = Robolectric.buildActivity(mhenv.class).get();
		m.sd = new sd_access();
		m.mheview = new mhenv_view(m);
		novel_data nd = new novel_data(m);
		m.mheview.novel = nd;
		assertEquals(0, nd.open_text(f.getPath()));
		assertEquals("neko.txt", nd.title);
		assertEquals(5, nd.line_max());
		assertEquals("吾輩は猫である。", nd.get_line_str(2));
		assertEquals("第一章", nd.midasi_list.get(0).text);
		c_line_pos pos = new c_line_pos();
		assertEquals(0, nd.next_page(pos, 480, 320));
		assertEquals(4, pos.line);
		//変換した一時ファイルは残さない
		String[] tl = new File(sd, "mhenv/.tmp").list();
		// The mhenv/.tmp directory must be absent or empty after opening.
		assertTrue(tl == null || tl.length == 0);
		//開けないファイルなら前の文書のまま
		assertTrue(nd.open_text(new File(sd, "none.txt").getPath()) < 0);
		assertEquals(5, nd.line_max());
		assertEquals("neko.txt", nd.title);
	}

	// ---------------- 字形の設定 ----------------

	//描いた画像で背景でない画素の数(矩形の中)
	static int ink(Bitmap b, int x0, int y0, int x1, int y1){
		int n = 0;
		// Counts non-background pixels in the half-open rect [x0,x1) by [y0,y1).
		for(int y = y0; y < y1; y++) for(int x = x0; x < x1; x++) if(b.getPixel(x, y) != novel_color.back) n++;
		return n;
	}

	static Bitmap page(novel_data nd, c_line_pos pos){
		// Draws a 300 by 300 page from pos over the whole bitmap, on the background colour.
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(novel_color.back);
		nd.draw_page(new Canvas(b), pos, 0, 0, 300, 300);
		return b;
	}

	@Test
	public void punctuation_slash_latin_and_special_levels(){
		novel_data nd = doc("あ。い、う\na／b/c\nWiW\n\"Hi\" -- ok!\n「\"あ\"」");
		float fs = nd.font_size;
		for(int houkou = 0; houkou < 2; houkou++){
			nd.houkou = houkou;
			//kutouten_size 2:句読点の送りは半分 0,1:1字
			nd.kutouten_size = 2;
			// For 。 at index 1, kutouten_size 2 gives half a cell and 1 a full cell; with 0, 、 at
			// index 3 also takes a full cell.
			assertEquals(fs / 2, cols(nd, 0, 400).adv[1], 0.01);
			nd.kutouten_size = 1;
			assertEquals(fs, cols(nd, 0, 400).adv[1], 0.01);
			nd.kutouten_size = 0;
			assertEquals(fs, cols(nd, 0, 400).adv[3], 0.01);
		}
		//横書きのスラッシュ hankaku_slash_f:全角も半角の/で半角の送り
		nd.houkou = 0;
		novel_data.c_fline f = cols(nd, 1, 400);
		// In horizontal text the full-width ／ at index 1 is drawn as / with an advance under 0.7
		// of a cell; with hankaku_slash_f off it stays ／ with a full cell.
		assertEquals('/', f.dch[1]);
		assertTrue(f.adv[1] < fs * 0.7f);
		nd.hankaku_slash_f = false;
		f = cols(nd, 1, 400);
		assertEquals('／', f.dch[1]);
		assertEquals(fs, f.adv[1], 0.01);
		//auto_propo:欧文は字の幅で送る 切ると半角の升目
		f = cols(nd, 2, 400);
		// With auto_propo, W advances further than i; without it, both take half a cell.
		assertTrue(f.adv[0] > f.adv[1] + 1);
		nd.auto_propo = false;
		f = cols(nd, 2, 400);
		assertEquals(fs / 2, f.adv[0], 0.01);
		assertEquals(fs / 2, f.adv[1], 0.01);
		//ins_sp_f 0:半角だけの行も変換 1:"と-は変換しない 2:!も
		nd.houkou = 1;
		nd.ins_sp_f = 0;
		// ins_sp_f 0 turns quotes into 〝〟, -- into ―― and ! into ！; 1 converts only !, and 2
		// converts none.
		assertEquals("〝Hi〟 ―― ok！", new String(cols(nd, 3, 600).dch));
		nd.ins_sp_f = 1;
		assertEquals("\"Hi\" -- ok！", new String(cols(nd, 3, 600).dch));
		nd.ins_sp_f = 2;
		assertEquals("\"Hi\" -- ok!", new String(cols(nd, 3, 600).dch));
		//日本語のある行はそのまま変換する
		assertEquals("「〝あ〟」", new String(cols(nd, 4, 600).dch));
	}

	@Test
	public void ruby_position_adjustment(){
		novel_data nd = doc("あ");
		//親文字1字(0..24)に4字(48)のルビ
		nd.rubi = 0;
		// With rubi 0 a 48-wide ruby keeps scale 1 and starts at 12; r[0] is the start and r[1]
		// the scale.
		float[] r = nd.rubi_place(24, 48, 24, 48, 0);
		assertEquals(1, r[1], 0.001);
		assertEquals(12, r[0], 0.01);
		nd.rubi = 1;
		//前後に半字ずつかかり、入らない分は縮める
		r = nd.rubi_place(24, 48, 24, 72, 0);
		// With rubi 1 a 72-wide ruby is scaled by 48/72 and still starts at 12.
		assertEquals(48f / 72, r[1], 0.001);
		assertEquals(12, r[0], 0.01);
		//前のルビには重ねない
		r = nd.rubi_place(24, 48, 24, 36, 30);
		// The last argument is where the previous ruby ends; rubi 1 pushes the start to 30, while
		// rubi 0 keeps 18.
		assertEquals(30, r[0], 0.01);
		nd.rubi = 0;
		assertEquals(18, nd.rubi_place(24, 48, 24, 36, 30)[0], 0.01);
	}

	@Test
	public void warichu_and_kanbun(){
		novel_color.init_novel_color();
		novel_data nd = doc("本［＃割り注］あいう［＃改行］えお［＃割り注終わり］文\n学［＃レ］而［＃（シテ）］時");
		novel_data.c_pline p = nd.parse(0);
		// The warichu notes and the line break inside are removed, so the text is 本あいうえお文.
		assertEquals("本あいうえお文", p.text);
		float fs = nd.font_size;
		//割注は半分の字で2行 列の送りは長い方の行(3字)の分
		novel_data.c_fline f = cols(nd, 0, 400);
		assertEquals(novel_data.K_WARI, f.kind[1]);
		assertEquals(fs / 2, f.sz[4], 0.01);
		// The advance sum is fs for 本, plus the longer warichu row (あいう, three half-size chars,
		// 3*fs/2), plus fs for 文.
		assertEquals(fs + 3 * fs / 2 + fs, nd.adv_sum(f, 0, f.n), 0.01);
		//切ると普通の字で並ぶ
		nd.warityu_f = false;
		f = cols(nd, 0, 400);
		// With warichu off all 7 chars take a full cell and fit one column.
		assertEquals(7 * fs, nd.adv_sum(f, 0, f.n), 0.01);
		assertEquals(1, f.ncol);
		nd.warityu_f = true;
		//割注は列の中で分けない
		f = cols(nd, 0, 3 * nd.font_size);
		// In columns of 3 cells no break falls inside the warichu, whose chars are at 1 to 6.
		for(int k = 1; k < f.ncol; k++) assertTrue(f.col_st[k] <= 1 || f.col_st[k] >= 6);
		//割注の2行は列の中心の左右に描く
		c_line_pos pos = new c_line_pos();
		Bitmap b = page(nd, pos);
		// The test expects the first vertical column centred at 300 - (line_sp + fs/2), with
		// warichu rows from fs to fs + 3*fs/2 lying on both sides of that centre.
		int cx = 300 - (int)(nd.line_sp() + fs / 2);
		int y0 = (int)fs, y1 = (int)(fs + 3 * fs / 2);
		int q = (int)fs / 4 + 1;
		assertTrue(ink(b, cx - 2 * q, y0, cx - q, y1) > 10);
		assertTrue(ink(b, cx + q, y0, cx + 2 * q, y1) > 10);
		//返り点と送り仮名は本文から外し、kanbun_fなら脇に描く
		p = nd.parse(1);
		// The レ and （シテ） notes leave the text and become two side entries in order.
		assertEquals("学而時", p.text);
		assertEquals(2, p.side.size());
		assertEquals("レ", p.side.get(0).t);
		assertEquals("シテ", p.side.get(1).t);
		nd.kanbun_f = true;
		pos = new c_line_pos();
		pos.line = 1;
		// Drawing with kanbun_f must put more ink on the page than drawing without it.
		int on = ink(page(nd, pos), 0, 0, 300, 300);
		nd.kanbun_f = false;
		assertTrue(on > ink(page(nd, pos), 0, 0, 300, 300) + 10);
	}

	@Test
	public void page_break_text_in_scroll_mode(){
		novel_data nd = doc("あ\n［＃改ページ］\nい");
		// One column step is the font size plus the line spacing.
		float cell = nd.font_size + nd.line_sp();
		c_line_pos pos = new c_line_pos();
		//スクロール(flip_mode 0)では改ページの前に3列、後に1列空ける
		nd.str_kaipage = "\n\n\n\f\n";
		nd.make_page(pos, 300, 300);
		assertEquals(1, nd.pg_n);
		// The first page is あ plus three blank columns, 4 cells thick.
		assertEquals(4 * cell, nd.pg_thick[0], 0.01);
		assertEquals(0, nd.next_page(pos, 300, 300));
		assertEquals(2, pos.line);
		nd.make_page(pos, 300, 300);
		// The second page is the one blank column plus い, 2 cells, so the rightmost cell is empty
		// and the next one has ink.
		assertEquals(2 * cell, nd.pg_thick[0], 0.01);
		novel_color.init_novel_color();
		Bitmap b = page(nd, pos);
		assertEquals(0, ink(b, 300 - (int)cell, 0, 300, 300));
		assertTrue(ink(b, 300 - 2 * (int)cell, 0, 300 - (int)cell, 300) > 10);
		assertEquals(0, nd.before_page(pos, 300, 300));
		assertEquals(0, pos.line);
		//ほかのモードは改ページだけ
		nd.str_kaipage = "\f";
		nd.make_page(pos, 300, 300);
		// With only \f the second page is just い, one cell, and the rightmost cell has ink.
		assertEquals(cell, nd.pg_thick[0], 0.01);
		assertTrue(ink(page(nd, new c_line_pos(){{ line = 2; }}), 300 - (int)cell, 0, 300, 300) > 10);
		//read_exe_size_min はキャッシュする行数
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 300; i++) sb.append("行\n");
		nd = doc(sb.toString());
		// read_exe_size_min caps both caches at 100 entries after 300 lines are laid out.
		nd.read_exe_size_min = 100;
		for(int i = 0; i < 300; i++) cols(nd, i, 400);
		assertEquals(100, nd.fcache.size());
		assertEquals(100, nd.pcache.size());
	}
}
