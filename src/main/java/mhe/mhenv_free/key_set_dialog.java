/*
 * Preference whose value is a space-separated list of key codes, e.g. "24 25 ". Its dialog shows
 * the list in a read-only EditText with an add button and a clear button; add opens a second
 * dialog that records the next key pressed. The text is stored only when the main dialog closes
 * with a positive result and the change listener accepts it.
 */
package mhe.mhenv_free;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/////////////////////////
//key setting
//////////////////////////
public class key_set_dialog extends DialogPreference {

	/**
	 * Last persisted value; empty until onSetInitialValue runs, and the fallback when restoring.
	 */
	private String preferenceValue = "";
	Dialog key_dialog;
	EditText edit;
	public key_set_dialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// On restore the stored string is read; otherwise the default is cast to String and stored
		// at once, so the default must be a string.
		if (restoreValue) {
			preferenceValue = this.getPersistedString(preferenceValue);
		} else {
			preferenceValue = (String) defaultValue;
			this.persistString(preferenceValue);
		}

	}

	/**
	 * Builds a one-shot capture dialog; it relies on edit, which onCreateDialogView creates.
	 */
	void show_key_input() {
		key_dialog = new Dialog(getContext());
		key_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				String s = edit.getText().toString();
				// A leading space makes this a whole-token match: with "24 25 ", code 5 searches "
				// 5 " in " 24 25 ", isn't found and is appended as "5 ", while 25 is skipped as a
				// duplicate.
				if ((" " + s).indexOf(" " + keyCode + " ") < 0) {
					edit.setText(s + keyCode + " ");
				}
				// Dismisses on the first key event, so one press adds one code; returning false
				// leaves the event unconsumed.
				key_dialog.dismiss();
				return false;
			}

		});

		TextView tv = new TextView(getContext());
		tv.setText("割り当てるキーを押してください");

		Button b = new Button(getContext());
		b.setText("中止");

		b.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				key_dialog.dismiss();
			}
		});

		LinearLayout ll = new LinearLayout(getContext());
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(tv);
		ll.addView(b);
		key_dialog.setContentView(ll);
		key_dialog.show();

	}

	@Override
	protected View onCreateDialogView() {
		Button addButton = new Button(getContext());
		addButton.setText("追加");
		addButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				show_key_input();
			}
		});
		Button deleteButton = new Button(getContext());
		deleteButton.setText("クリア");
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edit.setText("");
			}
		});

		LinearLayout buttonLayout = new LinearLayout(getContext());
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.RIGHT);
		buttonLayout.addView(addButton);
		buttonLayout.addView(deleteButton);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		edit = new EditText(getContext());
		edit.setText(preferenceValue);

		edit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Replaces the whole text with one code, unlike the capture dialog, which appends.
				edit.setText("" + keyCode);

				return false;
			}
		});

		// Not focusable and disabled, so the list changes through the add and clear buttons.
		edit.setFocusable(false);
		edit.setEnabled(false);

		TextView te = new TextView(getContext());
		te.setText("割り当てキーコード");
		layout.addView(te);
		layout.addView(edit);
		layout.addView(buttonLayout);

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A negative close discards changes made in the dialog.
		if ((positiveResult)) {
			String value = edit.getText().toString();
			if (this.callChangeListener(value)) {
				preferenceValue = value;
				persistString(value);
			}
		}

		super.onDialogClosed(positiveResult);
	}
}
