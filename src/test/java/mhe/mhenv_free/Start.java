/*
 * Launches the app under Robolectric from the host side. It first points external storage, the
 * companion share and the launch intent at the given properties, and points the library and glyph
 * URLs at a local stub site. Then it keeps the main looper moving while background work finishes,
 * saving the window to target/screen.png on each pass.
 */
package mhe.mhenv_free;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import mhe.mhenv_smb.companion;

import static org.robolectric.Shadows.shadowOf;

// アプリの起動(ホスト側の役目だけ): mvn -q test -Dtest=Start -Dsd=DIR [-Dopen=FILE|http://…] [-Dcompanion=SHARE]
// 外部ストレージをDIRにしてmhenvを起動し、画面をtarget/screen.pngに書き出す
// -Dcompanionなら連携アプリmhe.mhenv_smbを入れ、フォルダSHAREを共有として出す(stubs/)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = companion.dex_loader.class)
public class Start {
	@Test
	public void start() throws Exception {
		String sd = System.getProperty("sd", "");
		// An empty sd property keeps Robolectric's default external storage, and a relative DIR is
		// made absolute first.
		if(sd.length() > 0) ShadowEnvironment.setExternalStorageDirectory(new File(sd).getAbsoluteFile().toPath());
		String share = System.getProperty("companion", "");
		if(share.length() > 0) companion.install(new File(share));
		String open = System.getProperty("open", "");
		Intent it;
		if(open.length() > 0){
			it = new Intent(Intent.ACTION_VIEW, open.startsWith("http://") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile()));
		}else{
			it = new Intent(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		//青空文庫とGlyphWikiは stubs/ の代わりのサイトを見る
		aozora_site site = aozora_site.start(new File("stubs/aozora"));
		// commit() writes synchronously, so the activity built next already reads the stub URLs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("aozora_url", site.base)
				.putString("mhe_glyph_wiki_url", site.base + "glyph/").commit();
		mhenv m = Robolectric.buildActivity(mhenv.class, it).setup().get();
		//別スレッドの仕事(httpの取得・epubの変換・PDFの描画)を少し待つ 端末のように画面は描き続ける(描くと読み込みが始まる)
		for(int i = 0; i < 20; i++){
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			// The file is rewritten on every pass, so it shows the last of 20 frames, about two
			// seconds after launch.
			write_screen(m.getWindow().getDecorView(), new File("target/screen.png"));
		}
		site.stop();
	}

	static void write_screen(View v, File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try(FileOutputStream o = new FileOutputStream(f)){
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
