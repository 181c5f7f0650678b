package mhe.mhenv_free;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

// メニューから開くダイアログ
public class menu_dialog {
	interface str_cb { void got(String s); }
	interface pick_cb { void picked(String dir, String name); }

	//1行を聞く 空ならcbは呼ばない
	static AlertDialog ask(Context c, String title, String init, boolean num, final str_cb cb){
		final EditText et = new EditText(c);
		et.setSingleLine(true);
		if(num) et.setInputType(InputType.TYPE_CLASS_NUMBER);
		if(init != null) et.setText(init);
		return new AlertDialog.Builder(c).setTitle(title).setView(et)
			.setPositiveButton("OK", (d, w) -> {
				String s = et.getText().toString().trim();
				if(s.length() > 0) cb.got(s);
			})
			.setNegativeButton("中止", null).show();
	}

	//行指定 1行目から数える
	static void line_dialog(final mhenv_view v){
		ask(v.mhe, "行指定 (1〜" + v.novel.line_max() + ")", null, true, s -> {
			try{
				v.go_line(Integer.parseInt(s) - 1);
			}catch(NumberFormatException e){
				Toast.makeText(v.mhe, "数字を入れてください", Toast.LENGTH_SHORT).show();
			}
		});
	}

	static final String[] color_names = {"背景", "文字", "ルビ", "注記", "位置", "背景の外", "シークバー", "シークバーの位置",
		"シークボタン背景", "シークボタン文字", "シークボタン枠", "シークボタン選択", "ボタン背景", "ボタン文字", "ボタン枠", "ボタン選択",
		"検索ボタン背景", "検索ボタン文字", "検索ボタン枠", "検索ボタン選択"};

	//色設定 今の色テーマの色を変える
	static void color_dialog(final mhenv_view v){
		new AlertDialog.Builder(v.mhe).setTitle("色設定").setItems(color_names, (d, i) -> color_edit(v, i)).show();
	}

	static void color_edit(final mhenv_view v, final int i){
		final mhenv m = v.mhe;
		final int[] cur = {novel_color.color_r[i], novel_color.color_g[i], novel_color.color_b[i]};
		final EditText[] et = new EditText[3];
		LinearLayout ll = new LinearLayout(m);
		for(int k = 0; k < 3; k++){
			TextView tv = new TextView(m);
			tv.setText("RGB".substring(k, k + 1));
			et[k] = new EditText(m);
			et[k].setInputType(InputType.TYPE_CLASS_NUMBER);
			et[k].setText("" + cur[k]);
			ll.addView(tv);
			ll.addView(et[k]);
		}
		new AlertDialog.Builder(m).setTitle(color_names[i] + " (0〜255)").setView(ll)
			.setPositiveButton("OK", (d, w) -> {
				int p = m.color_mode;
				int[][][] a = {m.color_r, m.color_g, m.color_b};
				String[] key = {"COLOR_R", "COLOR_G", "COLOR_B"};
				for(int k = 0; k < 3; k++){
					int c = cur[k];
					try{ c = Math.max(0, Math.min(255, Integer.parseInt(et[k].getText().toString().trim()))); }catch(NumberFormatException e){ c = cur[k]; }
					a[k][p][i] = c;
					setting.save_setting_string(m, key[k] + p + ":" + i, "" + c);
				}
				setting.set_color(m);
				recolor(v);
			})
			.setNegativeButton("中止", null).show();
	}

	//色テーマ color_mode 0〜4
	static void theme_dialog(final mhenv_view v){
		new AlertDialog.Builder(v.mhe).setTitle("色テーマ")
			.setSingleChoiceItems(v.mhe.getResources().getStringArray(R.array.color_pal_entries), v.mhe.color_mode, (d, i) -> {
				d.dismiss();
				set_theme(v, i);
			}).show();
	}

	//保存してある色を読む なければテーマの色を作る(setting.load_settingと同じ)
	static void set_theme(mhenv_view v, int p){
		mhenv m = v.mhe;
		m.color_mode = p;
		setting.save_setting_string(m, "color_pal_set", "" + p);
		int[][][] a = {m.color_r, m.color_g, m.color_b};
		String[] key = {"COLOR_R", "COLOR_G", "COLOR_B"};
		setting.color_load_f = 0;
		for(int i = 0; i < novel_color.color_rgb.length; i++){
			for(int k = 0; k < 3; k++){
				try{ a[k][p][i] = Integer.parseInt(setting.get_string(key[k] + p + ":" + i, "-1", m)); }catch(NumberFormatException e){ a[k][p][i] = -1; }
				if(a[k][p][i] < 0) setting.color_load_f = 1;
			}
			m.color_a[p][i] = 255;
		}
		setting.init_color(m);
		recolor(v);
	}

	//ボタンは作ったときの色を持つので作り直す
	static void recolor(mhenv_view v){
		v.novel.title_paint.setColor(novel_color.moji);
		v.p_scrbar.setColor(novel_color.moji);
		v.init_buttons();
		setting.set_screen_item(v.mhe);
		v.invalidate();
	}

	//ファイルを選ぶ フォルダとextsで終わるファイルを出す offがあれば先頭に置き、選ぶとcbにnull
	static void pick_file(final Context c, String dir, final String[] exts, final String title, final String off, final pick_cb cb){
		if(dir == null || !new File(dir).isDirectory()) dir = mhenv.sd_path;
		if(!dir.endsWith("/")) dir += "/";
		final String d0 = dir;
		ArrayList<String> ds = new ArrayList<String>(), fs = new ArrayList<String>();
		File[] fl = new File(dir).listFiles();
		if(fl != null) for(File f : fl){
			String n = f.getName();
			if(n.startsWith(".")) continue;
			if(f.isDirectory()) ds.add(n + "/");
			else for(String e : exts) if(n.toLowerCase().endsWith(e)) fs.add(n);
		}
		Collections.sort(ds);
		Collections.sort(fs);
		if(!dir.equals("/")) ds.add(0, "../");
		if(off != null) ds.add(0, off);
		ds.addAll(fs);
		final String[] items = ds.toArray(new String[0]);
		new AlertDialog.Builder(c).setTitle(title + " " + dir).setItems(items, (d, i) -> {
			String n = items[i];
			if(off != null && i == 0){
				cb.picked(null, null);
			}else if(n.equals("../")){
				String p = d0.substring(0, d0.length() - 1);
				pick_file(c, p.substring(0, p.lastIndexOf('/') + 1), exts, title, off, cb);
			}else if(n.endsWith("/")){
				pick_file(c, d0 + n, exts, title, off, cb);
			}else{
				cb.picked(d0, n);
			}
		}).show();
	}

	//壁紙設定
	static void kabe_dialog(final mhenv_view v){
		final mhenv m = v.mhe;
		pick_file(m, m.kabegami_path, new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp"}, "壁紙設定",
				m.kabegami_f != 0 ? "壁紙を使わない" : null, (d, n) -> {
			m.kabegami_f = (n == null) ? 0 : 1;
			if(n != null){
				m.kabegami_path = d;
				m.kabegami_name = n;
				setting.save_setting_string(m, "KABE_PATH", d);
				setting.save_setting_string(m, "KABE_NAME", n);
			}
			setting.save_setting_string(m, "mhe_kabegami_f", "" + m.kabegami_f);
			v.back_bmp = null;
			v.invalidate();
		});
	}

	//外部フォント
	static void font_dialog(final mhenv_view v){
		final mhenv m = v.mhe;
		pick_file(m, m.ext_font_path, new String[]{".ttf", ".otf", ".ttc"}, "外部フォント",
				m.ext_font_f != 0 ? "標準のフォントに戻す" : null, (d, n) -> {
			m.ext_font_f = (n == null) ? 0 : 1;
			if(n != null){
				m.ext_font_path = d;
				m.ext_font_name = n;
				m.ext_font_fullpath = d + n;
				setting.save_setting_string(m, "EXT_FONT_PATH", d);
				setting.save_setting_string(m, "EXT_FONT_NAME", n);
			}
			setting.save_setting_string(m, "mhe_ext_font_f", "" + m.ext_font_f);
			v.relayout();
		});
	}

	//バックライト 画面の明るさ(このウィンドウだけ)
	static void light_dialog(final mhenv_view v){
		final Window w = v.mhe.getWindow();
		final SeekBar sb = new SeekBar(v.mhe);
		sb.setMax(100);
		float b = w.getAttributes().screenBrightness;
		sb.setProgress(b < 0 ? 50 : (int)(b * 100));
		new AlertDialog.Builder(v.mhe).setTitle("バックライト").setView(sb)
			.setPositiveButton("OK", (d, i) -> set_light(w, sb.getProgress()))
			.setNeutralButton("端末の設定", (d, i) -> set_light(w, -1)).show();
	}

	static void set_light(Window w, int p){
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.screenBrightness = (p < 0) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.max(p, 1) / 100f;
		w.setAttributes(lp);
	}

	//操作モード タップとフリックでのページ送り
	static void op_dialog(final mhenv_view v){
		String[] it = {"左右のタップとフリックでページ送り", "画面全体のタップで次のページ", "タップだけでページ送り(フリックなし)"};
		int now = v.full_tap_next_page ? 1 : (v.flick_scr ? 0 : 2);
		new AlertDialog.Builder(v.mhe).setTitle("操作モード").setSingleChoiceItems(it, now, (d, i) -> {
			d.dismiss();
			v.full_tap_next_page = (i == 1);
			v.flick_scr = (i != 2);
			setting.save_setting_boolean(v.mhe, "mhe_full_next_page", v.full_tap_next_page);
			setting.save_setting_boolean(v.mhe, "mheview_flick_scr", v.flick_scr);
		}).show();
	}

	//検索する語を聞く
	static void search_dialog(final mhenv_view v){
		ask(v.mhe, "検索", v.mhe.search_str, false, s -> v.search_start(s));
	}

	//目次 今の見出しに色を付け、押した見出しへ
	static void midasi_dialog(final mhenv_view v){
		if(v.novel.midasi_list.size() == 0){
			Toast.makeText(v.mhe, "見出しがありません", Toast.LENGTH_SHORT).show();
			return;
		}
		ListView lv = new ListView(v.mhe);
		int cur = v.cur_midasi();
		lv.setAdapter(new ArrayAdapterMidasi(v.mhe, v.novel.midasi_list, cur));
		lv.setSelection(Math.max(cur, 0));
		final AlertDialog d = new AlertDialog.Builder(v.mhe).setTitle("目次").setView(lv).setNegativeButton("閉じる", null).show();
		lv.setOnItemClickListener((a, view, i, id) -> {
			d.dismiss();
			if(v.seekbar_mode == 1) v.seek_close(true);
			c_midasi m = v.novel.midasi_list.get(i);
			v.go_pos(m.line, m.pos);
		});
	}

	static final String[] look_name = {"Google", "goo辞書", "Wikipedia", "ColorDict"};
	static final String[] look_url = {"https://www.google.com/search?q=", "https://dictionary.goo.ne.jp/srch/all/", "https://ja.wikipedia.org/wiki/"};

	//長押しした語 シークバーか調べ方を選ぶ 調べ方がなければfalse
	static boolean lookup_dialog(final mhenv_view v, final String w){
		final ArrayList<Integer> ks = new ArrayList<Integer>();
		ArrayList<String> it = new ArrayList<String>();
		it.add("シークバー");
		for(int i = 0; i < 4; i++) if(v.mhe.kensaku_f[i]){
			ks.add(i);
			it.add(look_name[i] + "で「" + w + "」を調べる");
		}
		if(ks.size() == 0) return false;
		new AlertDialog.Builder(v.mhe).setTitle(w).setItems(it.toArray(new String[0]), (d, i) -> {
			if(i == 0) v.show_seek(1);
			else lookup(v.mhe, ks.get(i - 1), w);
		}).show();
		return true;
	}

	//ブラウザか辞書アプリに語を渡す
	static void lookup(Context c, int k, String w){
		Intent it = (k == 3) ? new Intent("colordict.intent.action.SEARCH").putExtra("EXTRA_QUERY", w)
			: new Intent(Intent.ACTION_VIEW, Uri.parse(look_url[k] + Uri.encode(w) + (k == 1 ? "/m0u/" : "")));
		try{
			c.startActivity(it);
		}catch(ActivityNotFoundException e){
			Toast.makeText(c, "開けるアプリがありません", Toast.LENGTH_SHORT).show();
		}
	}
}
