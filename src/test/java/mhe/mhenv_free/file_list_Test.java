/*
 * Tests the file list of the mhenv activity: folders listed before files, tapping a folder to
 * enter it, and the back key climbing to the parent and finishing the activity at the top. The
 * start and write helpers are also used by the other test classes to launch the activity on a
 * given storage folder.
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
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class file_list_Test {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File f, String s) throws Exception {
		try(FileOutputStream o = new FileOutputStream(f)){ o.write(s.getBytes("UTF-8")); }
	}

	static mhenv start(File sd) {
		// The storage folder is set before the activity is built, so the first listing comes from
		// it.
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs the activity through create, start and resume; draining the main looper
		// afterwards completes the listing it posts.
		mhenv m = Robolectric.buildActivity(mhenv.class, it).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	static String row_text(ListView lv, int i) {
		View v = lv.getAdapter().getView(i, null, lv);
		// Builds the row view for position i and reads its label, which carries the 【n】 row
		// number.
		return ((TextView) v.findViewById(R.id.ex_list_text)).getText().toString();
	}

	@Test
	public void launcher_lists_folder_and_tap_enters_subfolder() throws Exception {
		File sd = tmp.getRoot();
		File sub = new File(sd, "sub");
		sub.mkdir();
		write(new File(sd, "a.txt"), "あいう");
		write(new File(sd, "b.txt"), "かきく");
		write(new File(sub, "c.txt"), "さしす");
		mhenv m = start(sd);
		ListView lv = m.flv.lv;
		assertEquals(View.VISIBLE, lv.getVisibility());
		// Three rows and no "../" row, since this is the top folder.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("【1】sub/", row_text(lv, 0));//フォルダが先
		assertEquals("【2】a.txt", row_text(lv, 1));
		assertEquals("【3】b.txt", row_text(lv, 2));

		lv.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("【1】../", row_text(lv, 0));
		assertEquals("【2】c.txt", row_text(lv, 1));

		//戻るキーで上のフォルダへ、一番上ならアクティビティを終える
		m.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(3, lv.getAdapter().getCount());
		// Back at the top folder, a further back finishes the activity.
		m.onBackPressed();
		assertTrue(m.isFinishing());
	}
}
