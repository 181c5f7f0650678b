/*
 * Provides a settings-screen preference whose dialog asks for a file name and, on confirmation,
 * saves the current settings through setting.backup_setting into the mhenv folder under
 * mhenv.sd_path, with the .mhenv_setting suffix added. onCreateDialogView creates fn_et, which
 * onDialogClosed reads back, so the view must be built before the dialog closes.
 */
package mhe.mhenv_free;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class save_setting_dialog extends DialogPreference {
	EditText fn_et;
	Context context;
	public save_setting_dialog(Context context, AttributeSet attrs) {
		super(context, attrs);  
		this.context = context;
	}
	@Override
	protected View onCreateDialogView() {
	    // The layout is a scroll view holding a vertical layout: the folder text, then a row with
	    // the name field and the fixed suffix label.
	    ScrollView sv = new ScrollView(getContext());

	    TextView path_tv = new TextView(getContext());
	    TextView extension = new TextView(getContext());
	    fn_et = new EditText(getContext());
	    fn_et.setHint("保存ファイル名");
	    fn_et.setInputType(InputType.TYPE_CLASS_TEXT);
	    LinearLayout ll = new LinearLayout(getContext());
	    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    ll.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout ll2 = new LinearLayout(getContext());
	    ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    ll2.setOrientation(LinearLayout.HORIZONTAL);
	    ll2.addView(fn_et);
	    ll2.addView(extension);
	    // The folder shown is built from mhenv.sd_path in the same way as the save path below.
	    path_tv.setText("下記フォルダに設定を保存します\n" + mhenv.sd_path + "mhenv/\n\nファイル名：");
	    extension.setText(".mhenv_setting");
	    ll.addView(path_tv);
	    ll.addView(ll2);
	    sv.addView(ll);
	    return sv;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
	    if (positiveResult) {
	    	String fn = fn_et.getText().toString();
	    	// An empty name only shows a toast and saves nothing, but the base close handling
	    	// still runs.
	    	if(fn.length() <= 0){
	    		Toast.makeText(getContext(), "ファイル名を入力してください", Toast.LENGTH_SHORT).show();;
	    		super.onDialogClosed(positiveResult);
	    		return;
	    	}
	    	// Names of 25 or more characters are cut to the first 25; for example, 30 characters
	    	// become 25.
	    	if(fn.length() >= 25){
	    		fn = fn.substring(0, 25);
	    	}
	        int ret = setting.backup_setting(mhenv.sd_path + "mhenv/" + fn + ".mhenv_setting" , getContext(), mhenv.mhetmp);
	        // Only a positive result from backup_setting counts as success; zero or a negative
	        // value shows the failure toast.
	        if(ret > 0){
	    		Toast.makeText(getContext(), "設定を保存しました", Toast.LENGTH_SHORT).show();;
	        }else{
	    		Toast.makeText(getContext(), "設定の保存に失敗しました", Toast.LENGTH_SHORT).show();;
	        }
	    }
	    // The base close handling also runs when the dialog is cancelled.
	    super.onDialogClosed(positiveResult);
	}
}
