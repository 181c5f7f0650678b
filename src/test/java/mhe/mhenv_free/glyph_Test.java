/*
 * Checks that the GlyphWiki glyph address defaults to the https URL, and that it stays the same
 * after the settings screen is opened from menu button 4 and closed again, using menu_Test's
 * helpers.
 */
package mhe.mhenv_free;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// GlyphWikiの字を取りに行くアドレス
@RunWith(RobolectricTestRunner.class)
public class glyph_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//既定のアドレスはhttps 設定画面を開いて(既定値が書かれて)戻っても同じ
	@Test
	public void glyphwiki_default_address_is_https() throws Exception {
		mhenv m = menu_Test.open(tmp.getRoot(), "a.txt");
		assertEquals("https://glyphwiki.org/glyph/", m.glyphwiki_url);
		// Menu button 4 starts the settings activity for result; start_setting builds it from that
		// intent and back hands a cancelled result to the reader.
		menu_Test.menu(m.mheview, 4);
		menu_Test.back(m, menu_Test.start_setting(m));
		assertEquals("https://glyphwiki.org/glyph/", m.glyphwiki_url);
	}
}
