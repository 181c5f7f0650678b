/*
 * Preference dialog that lists the .mhenv_setting files in the mhenv folder under sd_path in a
 * spinner. On a positive close it passes the chosen file to setting.restore_setting and reports
 * the outcome in a toast. An empty folder shows a placeholder entry, which the close handler
 * recognises by its text and doesn't restore.
 */
package mhe.mhenv_free;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/////////////////////////
//load setting
//////////////////////////
public class load_setting_dialog extends DialogPreference {

	Context context;
	Spinner spn;

	public load_setting_dialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Returns names, not paths, of regular files ending in .mhenv_setting; a missing or unreadable
	 * folder (listFiles gives null) yields an empty array. Matches fill a full-size array that is
	 * then copied down to its count.
	 */
	String[] get_list() {

		File dir = new File(mhenv.sd_path + "mhenv");
		File[] files = dir.listFiles();

		if (files == null) {
			return new String[0];
		}

		String[] file_list = new String[files.length];
		int cn = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if (files[i].getName().endsWith(".mhenv_setting")) {
					file_list[cn] = files[i].getName();
					cn++;
				}
			}
		}

		String[] cfile = new String[cn];
		for (int i = 0; i < cn; i++) {
			cfile[i] = file_list[i];
		}

		return cfile;
	}

	@Override
	protected View onCreateDialogView() {

		String[] file_list = get_list();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this
				.getContext(), android.R.layout.simple_spinner_item);

		for (int i = 0; i < file_list.length; i++) {
			adapter.add(file_list[i]);
		}

		// Placeholder so the spinner is never empty; its text must match the check in
		// onDialogClosed.
		if (file_list.length == 0) {
			adapter.add("設定ファイルがありません");
		}

		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spn = new Spinner(getContext());
		spn.setAdapter(adapter);

		ScrollView sv = new ScrollView(getContext());
		TextView c_tv = new TextView(getContext());

		LinearLayout ll = new LinearLayout(getContext());
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView s_tv = new TextView(getContext());
		s_tv.setText("設定を復元します");
		ll.addView(s_tv);
		ll.addView(spn);
		sv.addView(ll);

		return sv;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if ((positiveResult)) {
			try {
				// A null selection throws here and is reported by the catch as a failed restore.
				String file_name = spn.getSelectedItem().toString();
				if (file_name.startsWith("設定ファイルがありません")) {
					Toast.makeText(getContext(), "設定ファイルがありません",
							Toast.LENGTH_SHORT).show();

				} else {
					int result = setting.restore_setting(mhenv.sd_path
							+ "mhenv/" + file_name, this.getContext(),
							mhenv.mhetmp);
					// A result above 0 counts as success; zero or less is failure.
					if (result > 0) {
						Toast.makeText(getContext(), "設定の復元をしました",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), "設定の復元ができませんでした",
								Toast.LENGTH_SHORT).show();
					}
				}

			} catch (Exception e) {
				Toast.makeText(getContext(), "設定の復元ができませんでした",
						Toast.LENGTH_SHORT).show();
			}

		}

		super.onDialogClosed(positiveResult);
	}
}
