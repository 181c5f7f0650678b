/*
 * Tests the static helpers of html_decode (path normalisation, percent decoding, character
 * references, HTML cleanup) and epub_access.format_aozora, which turns XHTML body markup into
 * Aozora-style text with ruby, heading notes and picture notes.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// html_decodeとepubの青空文庫形式への変換(ルビ・見出し・挿絵)
@RunWith(RobolectricTestRunner.class)
public class epub_rules_Test {
	static String conv(String body){
		// The body is wrapped in a minimal HTML document, and "OEBPS/Text/" is given as the folder
		// that relative src paths resolve against.
		return new epub_access().format_aozora("<html><head><title>t</title></head>\n<body>\n" + body + "\n</body></html>", "OEBPS/Text/");
	}

	@Test
	public void html_decode_paths_urls_entities_and_cleaning() {
		//相対パスは相対のまま ..と.と//を畳む
		assertEquals("OEBPS/Images/a.jpg", html_decode.get_abs_path("OEBPS/Text/../Images/a.jpg"));
		assertEquals("/sd/b.epub/META-INF/container.xml", html_decode.get_abs_path("/sd/b.epub/./META-INF//container.xml"));
		// A leading ".." with no folder left to drop is removed.
		assertEquals("a.png", html_decode.get_abs_path("../a.png"));
		//%xxはUTF-8 正しくないものは残す
		assertEquals("a bあ", html_decode.decode_url("a%20b%E3%81%82"));
		// "%/" is not a valid escape and "%E3%81" is an incomplete UTF-8 sequence, so both are
		// left as written.
		assertEquals("100%/%E3%81", html_decode.decode_url("100%/%E3%81"));
		//文字参照は一度だけ 知らない名前は残す
		assertEquals("&lt; 一二…© &foo; & x", html_decode.decode_special_char("&amp;lt; &#x4E00;&#20108;&hellip;&copy; &foo; & x"));
		//ソースの改行と字下げは行にならない 英単語の間は空白1つ pre・script・コメント
		assertEquals("<p a=\"1\">本文です。two words</p><pre>a\n b</pre>",
				html_decode.clean_html("<p\n a=\"1\">\n\t本文\n\tです。two\n   words</p><!-- c --><script>x<y</script><pre>a\r\n b</pre>"));
	}

	@Test
	public void epub_ruby_headings_and_pictures() {
		//ルビ rpは捨てる 地の文の｜《》は注記にしない
		assertEquals("｜吾輩《わがはい》は※［＃縦線、1-1-35］猫※［＃始め二重山括弧、1-1-52］ねこ※［＃終わり二重山括弧、1-1-53］",
				conv("<p><ruby>吾輩<rp>(</rp><rt>わがはい</rt><rp>)</rp></ruby>は｜猫《ねこ》</p>").trim());
		//h1〜h6は大・中・小見出し
		String h = conv("<h1>一</h1><h3>三</h3><h6>六</h6>");
		assertTrue(h, h.indexOf("［＃大見出し］一［＃大見出し終わり］") >= 0);
		assertTrue(h, h.indexOf("［＃中見出し］三［＃中見出し終わり］") >= 0);
		assertTrue(h, h.indexOf("［＃小見出し］六［＃小見出し終わり］") >= 0);
		//挿絵はepubの根からのパス 外字の画像は画像外字
		String p = conv("<p>前<img src=\"../Images/a%20b.png\" alt=\"\"/><img class=\"gaiji\" src=\"../g/1.png\"/></p>");
		// "../Images/a%20b.png" from OEBPS/Text/ becomes OEBPS/Images/a b.png, percent-decoded,
		// and the note begins a new line after the preceding text.
		assertTrue(p, p.indexOf("前\n［＃図（OEBPS/Images/a b.png）入る］") >= 0);
		assertTrue(p, p.indexOf("※［＃画像外字（OEBPS/g/1.png）］") >= 0);
	}
}
