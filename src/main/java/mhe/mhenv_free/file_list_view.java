/*
 * Builds and drives the file ListView by filling the adapter's parallel arrays DATA, DATA_DATE,
 * DATA_SIZE, DATA_POS and DATA_POS2 for the list kind held in mode, and sends every tapped row
 * through sel_item to that mode's handler. Folders go through set_list and go_up; history,
 * bookmarks and full-path lists go through set_rows; filename search runs on its own thread;
 * aozora browsing (mode 4) keeps a stack of earlier screens and loads pages on worker threads
 * through fetch. Workers hand results back by posting to mhe_2.fhandler. search_th,
 * stop_download_th and exe_set_list_task_f are the shared flags that make stale work stop or make
 * taps wait. set_data must run before any adapter array is filled, since it replaces all five
 * together.
 */
package mhe.mhenv_free;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

// ファイル一覧 ListViewとfile_list_adapterを持つ
public class file_list_view {
	/**
	 * Placeholder row; sel_item ignores a row with this text, so an empty list never opens
	 * anything.
	 */
	static String nofilename = "ファイルがありません";
	mhenv mhe_2;
	int mode;//0:フォルダ 2:フルパス一覧 3:履歴・しおり 4:青空文庫
	int aozora_st;
	int sel_fav_mode;
	String file_path = "";//表示中のフォルダ("/"で終わる)
	String read_pos_file_name;
	String before_fn = "";//直前に選んだ項目
	boolean search_mode_f;
	boolean file_search_th_f;
	boolean exe_set_list_task_f;
	int thumb_size = 200;//サムネイルの大きさ(アイコンの%) 0:なし ArrayAdapterMidasiと同じ
	ProgressDialog progressDialog;
	/**
	 * Set to 1 whenever a list is left or replaced and to 0 just before a gauge thread starts; the
	 * gauge worker is handed this object, so it can see the flag.
	 */
	int stop_download_th;

	ListView lv;
	file_list_adapter adapter;
	int sort_mode;
	int sort_reverse;
	/**
	 * Search threads compare themselves with this field and stop once it no longer refers to them,
	 * so setting it to null cancels a running search.
	 */
	Thread search_th;//動いているファイル検索
	boolean back_to_reader;//戻るキーで文書に戻る

	/**
	 * Every tap is passed to sel_item with the row index, so that each mode decides what a row
	 * means.
	 */
	file_list_view(mhenv mhe){
		mhe_2 = mhe;
		lv = new ListView(mhe);
		adapter = new file_list_adapter(mhe, this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				sel_item(position);
			}
		});
	}

	//フォルダの一覧を作る
	void set_list(String path){
		// Adds the trailing "/" that file_path must have, since has_parent, go_up and the prefix
		// test for read_pos_file_name all rely on it.
		if(!path.endsWith("/")) path += "/";
		mode = 0;
		search_mode_f = false;
		file_data[] fls = mhe_2.sd.get_sd_file_list2(path, sort_mode, sort_reverse, mhe_2);
		// When a folder other than the one shown cannot be listed, the current list stays as it
		// is; failing on the current folder, or before any folder was shown, gives an empty list
		// instead.
		if(fls == null){
			if(file_path.length() > 0 && !path.equals(file_path)){
				Toast.makeText(mhe_2, "開けませんでした", Toast.LENGTH_SHORT).show();//壊れたzipなど
				return;
			}
			fls = new file_data[0];
		}
		file_path = path;
		// Only a non-top folder gets a "../" row, so entries are shifted by top. Example: 3
		// entries below a subfolder give n = 4, with "../" at row 0 and the entries at 1 to 3.
		int top = has_parent() ? 1 : 0;
		int n = fls.length + top;
		if(n == 0){
			set_data(1);
			adapter.DATA[0] = nofilename;
		}else{
			set_data(n);
			if(top == 1){
				adapter.DATA[0] = "../";
				adapter.DATA_DATE[0] = "";
			}
			// One database handle serves every gauge lookup in the loop; names ending in "/" are
			// folders and get no gauge.
			SQLiteDatabase db = file_db_access.open_db(mhe_2);
			for(int i = 0; i < fls.length; i++){
				adapter.DATA[i + top] = fls[i].name;
				adapter.DATA_DATE[i + top] = fls[i].date;
				adapter.DATA_SIZE[i + top] = fls[i].size;
				if(!fls[i].name.endsWith("/")) set_gauge(db, i + top, path + fls[i].name);
			}
			file_db_access.close_db(db);
		}
		// Marks the row of the open document, or of the child folder that holds it. Example: open
		// file /sd/a/b/c.txt while listing /sd/a/ gives rest "b/c.txt" and the mark "b/"; listing
		// /sd/a/b/ gives "c.txt".
		read_pos_file_name = null;
		String now = mhe_2.file_path + mhe_2.file_name;
		if(now.startsWith(path) && now.length() > path.length()){
			String rest = now.substring(path.length());
			int p = rest.indexOf('/');
			read_pos_file_name = (p >= 0) ? rest.substring(0, p + 1) : rest;
		}
		// Row indexes now refer to other files, so the earlier thumbnails are dropped.
		adapter.clear_thumb_list();
		adapter.notifyDataSetChanged();
		lv.setSelection(0);
	}

	//配列をn件で作り直す
	void set_data(int n){
		// The arrays are replaced together so they always share one length; -1 in size and in both
		// gauges means unknown and stays unless a record with a line count is found.
		adapter.DATA = new String[n];
		adapter.DATA_DATE = new String[n];
		adapter.DATA_SIZE = new long[n];
		adapter.DATA_POS = new int[n];
		adapter.DATA_POS2 = new int[n];
		for(int i = 0; i < n; i++){
			adapter.DATA_SIZE[i] = -1;
			adapter.DATA_POS[i] = -1;
			adapter.DATA_POS2[i] = -1;
		}
	}

	//読んだ位置と既読のゲージ 0〜11
	void set_gauge(SQLiteDatabase db, int i, String full_path){
		file_data fd = file_db_access.get_key_file_data(db, full_path, mhe_2);
		// A record without a positive line count keeps -1, which also keeps gauge from dividing by
		// zero.
		if(fd == null || fd.name == null || fd.linemax <= 0) return;
		adapter.DATA_POS[i] = gauge(fd.pos, fd.linemax);
		adapter.DATA_POS2[i] = gauge(fd.kidokumax, fd.linemax);
	}

	/**
	 * Maps v out of max to 1..11 and clamps to 0..11. Example: v 45 and max 100 give 450 / 100 =
	 * 4, plus 1 = 5; v = max gives 11; v -20 gives -2 + 1 = -1, clamped to 0.
	 */
	static int gauge(int v, int max){
		int g = (v * 10) / max + 1;
		if(g < 0) g = 0;
		if(g > 11) g = 11;
		return g;
	}

	boolean has_parent(){
		// Paths of length 0 or 1 and the storage root count as the top, so go_up returns false
		// there.
		return file_path.length() > 1 && !file_path.equals(mhenv.sd_path);
	}

	//一つ上のフォルダへ 一番上ならfalse
	boolean go_up(){
		// The aozora stack is unwound first; only once it is empty does go_up leave mode 4.
		if(mode == 4 && aozora_back()) return true;
		// Leaving search results or a non-folder list cancels the search and the gauge worker. It
		// returns to the document only if the list was opened over it and a document is loaded;
		// otherwise it relists file_path.
		if(mode != 0 || search_mode_f){
			search_th = null;
			stop_download_th = 1;
			if(back_to_reader && mhe_2.file_name.length() > 0){
				lv.setVisibility(View.GONE);
				mhe_2.mheview.setVisibility(View.VISIBLE);
				mhe_2.mheview.requestFocus();
			}else set_list(file_path);
			return true;
		}
		if(!has_parent()) return false;
		// Example: file_path "/sd/a/b/" gives p "/sd/a/b", before_fn "b/", and the list "/sd/a/".
		String p = file_path.substring(0, file_path.length() - 1);
		int i = p.lastIndexOf('/');
		before_fn = p.substring(i + 1) + "/";
		set_list(p.substring(0, i + 1));
		return true;
	}

	void sel_item(int position){
		if(adapter.DATA == null || position >= adapter.DATA.length) return;
		String name = adapter.DATA[position];
		if(name == null || name.equals(nofilename)) return;
		if(mode == 3){
			sel_mark(name);
			return;
		}
		if(mode == 4){
			sel_aozora(position);
			return;
		}
		if(mode == 2 || search_mode_f){
			// While the search is running, the last row is the in-progress marker, so tapping it
			// does nothing.
			if(search_mode_f && file_search_th_f && position == adapter.DATA.length - 1) return;//検索中の行
			search_th = null;
			// In mode 2 and in search results DATA holds full paths, so they are used as they are
			// instead of being joined to file_path.
			if(name.endsWith("/")) set_list(name);
			else{
				before_fn = name.substring(name.lastIndexOf('/') + 1);
				mhe_2.open_file(name, -1, 0);
			}
			return;
		}
		if(mode != 0) return;
		if(name.equals("../")){
			go_up();
		}else if(name.endsWith("/")){
			before_fn = name;
			set_list(file_path + name);
		}else{
			before_fn = name;
			mhe_2.open_file(file_path + name, -1, 0);
		}
	}

	//一覧を作り直す a,bが-10000なら位置はそのまま
	void change_list_view(final int a, final int b){
		// Goes through fhandler so worker threads can call it; an a of -10000 keeps the scroll
		// position, and any other value jumps to row a.
		mhe_2.fhandler.post(new Runnable(){
			@Override
			public void run(){
				adapter.notifyDataSetChanged();
				if(a != -10000) lv.setSelection(a);
			}
		});
	}

	//一覧を出す(文書を表示中なら隠す)
	void show_lv(){
		// Records whether the document was visible before it is hidden, so go_up knows whether to
		// return to it.
		back_to_reader = mhe_2.mheview.getVisibility() == View.VISIBLE;
		mhe_2.mheview.setVisibility(View.GONE);
		lv.setVisibility(View.VISIBLE);
		search_th = null;
		search_mode_f = false;
		adapter.clear_thumb_list();
	}

	//mode 3の行 "<path> :<line>行目"(画像は後ろに" <line>")
	static String mark_row(String path, int line){
		String s = path + " :" + line + "行目";
		if(novel_data.check_pic_name(path) == 1) s += " " + line;
		return s;
	}

	//mode 2,3の行の大きさ・日付・ゲージ 3はDATA_POS2の上位に栞の位置
	void set_info(SQLiteDatabase db, int i, String path, int fav_line){
		// Size and date are copied only when the record has a size of zero or more; gauges need a
		// positive line count.
		file_data fd = file_db_access.get_key_file_data(db, path, mhe_2);
		if(fd == null || fd.name == null) return;
		if(fd.size >= 0){
			adapter.DATA_SIZE[i] = fd.size;
			adapter.DATA_DATE[i] = fd.date;
		}
		if(fd.linemax <= 0) return;
		adapter.DATA_POS[i] = gauge(fd.pos, fd.linemax);
		adapter.DATA_POS2[i] = gauge(fd.kidokumax, fd.linemax);
		// DATA_POS2 packs the read gauge in its low 16 bits and the bookmark gauge above them.
		// Example: read gauge 5 and bookmark gauge 3 give 5 | 3 << 16 = 196613.
		if(fav_line >= 0) adapter.DATA_POS2[i] |= gauge(fav_line, fd.linemax) << 16;
	}

	//mode 2,3の一覧を作る
	void set_rows(int m, int fav, ArrayList<String> rows){
		// Mode 2 rows are plain paths that key the database directly. Mode 3 rows come from
		// mark_row or from bookmark entries checked for " :", so the path before the last " :" is
		// the key.
		show_lv();
		mode = m;
		sel_fav_mode = fav;
		set_data(rows.size());
		SQLiteDatabase db = file_db_access.open_db(mhe_2);
		for(int i = 0; i < rows.size(); i++){
			String s = rows.get(i);
			adapter.DATA[i] = s;
			int p = s.lastIndexOf(" :");
			if(m == 2) set_info(db, i, s, -1);
			else set_info(db, i, s.substring(0, p), fav == 1 ? mark_line(s) : -1);
		}
		file_db_access.close_db(db);
		adapter.notifyDataSetChanged();
		lv.setSelection(0);
	}

	/**
	 * Returns 0 when the text between the markers is not a number or the markers are missing.
	 */
	static int mark_line(String row){
		int p = row.lastIndexOf(" :");
		int q = row.lastIndexOf("行目");
		try{
			return Integer.parseInt(row.substring(p + 2, q));
		}catch(Exception e){
			return 0;
		}
	}

	//履歴 0行目は閲覧中の文書
	void show_history(){
		// Row 0 is the open document, and later copies of its path are dropped; each row shows its
		// stored line, or 0 when no record exists.
		mhe_2.save_ymo();
		ArrayList<String> rows = new ArrayList<String>();
		String now = mhe_2.file_path + mhe_2.file_name;
		if(mhe_2.file_name.length() > 0) rows.add(now);
		for(String s : mhe_2.latest_file_list) if(s != null && s.length() > 0 && !s.equals(now)) rows.add(s);
		if(rows.size() == 0){
			Toast.makeText(mhe_2, "履歴がありません", Toast.LENGTH_SHORT).show();
			return;
		}
		SQLiteDatabase db = file_db_access.open_db(mhe_2);
		for(int i = 0; i < rows.size(); i++){
			file_data fd = file_db_access.get_key_pos(db, rows.get(i));
			rows.set(i, mark_row(rows.get(i), fd == null ? 0 : fd.pos));
		}
		file_db_access.close_db(db);
		set_rows(3, 0, rows);
	}

	//開いている文書のしおり一覧
	void show_siori(){
		mhe_2.save_ymo();
		ArrayList<String> rows = new ArrayList<String>();
		String now = mhe_2.file_path + mhe_2.file_name;
		for(String s : mhe_2.siori_list){
			if(s == null || s.lastIndexOf(" :") <= 0) continue;
			String p = s.substring(0, s.lastIndexOf(" :"));
			// For a picture entry the folder is compared instead, so a bookmark on any image in
			// the open document's folder matches; with no document open, every entry is listed.
			if(novel_data.check_pic_name(p) == 1) p = p.substring(0, p.lastIndexOf('/') + 1);
			if(mhe_2.file_name.length() == 0 || p.equals(now) || p.equals(mhe_2.file_path)) rows.add(s);
		}
		if(rows.size() == 0){
			Toast.makeText(mhe_2, "しおりがありません", Toast.LENGTH_SHORT).show();
			return;
		}
		set_rows(3, 1, rows);
	}

	//履歴・しおりの行を開く
	void sel_mark(String row){
		// For history (sel_fav_mode 0) the stored line_pos is passed only if the stored line still
		// equals the row's line; bookmarks always open at 0.
		int p = row.lastIndexOf(" :");
		if(p <= 0) return;
		String path = row.substring(0, p);
		int line = mark_line(row);
		int pos = 0;
		if(sel_fav_mode == 0){
			SQLiteDatabase db = file_db_access.open_db(mhe_2);
			file_data fd = file_db_access.get_key_pos(db, path);
			file_db_access.close_db(db);
			if(fd != null && fd.pos == line) pos = fd.line_pos;
		}
		before_fn = path.substring(path.lastIndexOf('/') + 1);
		mhe_2.open_file(path, line, pos);
	}

	//フルパスの一覧(mode 2)
	void show_full_list(String[] paths){
		// An empty array shows the no-files toast and leaves the current list on screen.
		if(paths.length == 0){
			Toast.makeText(mhe_2, nofilename, Toast.LENGTH_SHORT).show();
			return;
		}
		set_rows(2, 0, new ArrayList<String>(Arrays.asList(paths)));
	}

	//ダウンロードした本の一覧
	void show_download(){
		// Books are listed newest first by id; if the database cannot be opened the list is empty
		// and the no-files toast appears.
		download_db_access dda = new download_db_access();
		SQLiteDatabase db = dda.open_db(mhe_2);
		ArrayList<String> l = new ArrayList<String>();
		if(db != null){
			Cursor c = db.rawQuery("select full_path from book order by id desc", null);
			while(c.moveToNext()) l.add(c.getString(0));
			c.close();
			dda.close_db(db);
		}
		show_full_list(l.toArray(new String[0]));
	}

	//検索語を聞く 0:ファイル検索 1:青空文庫の目録
	void ask_word(String title, final int what){
		// what chooses the handler: 0 runs file_search, anything else runs aozora_search.
		final EditText et = new EditText(mhe_2);
		et.setSingleLine();
		new AlertDialog.Builder(mhe_2).setTitle(title).setView(et)
			.setPositiveButton("検索", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface d, int w){
					if(what == 0) file_search(et.getText().toString());
					else aozora_search(et.getText().toString());
				}
			}).setNegativeButton("キャンセル", null).show();
	}

	//file_path以下で名前にwordを含むファイルを見つけた順にフルパスで並べる
	void file_search(String word){
		// Matching ignores case because both the word and each name are lowercased.
		// file_search_th_f adds the in-progress row, and show_hits is called once at once so that
		// row appears before the thread starts.
		if(word == null || word.length() == 0) return;
		final String w = word.toLowerCase();
		final File base = new File(file_path);
		final ArrayList<String> hits = new ArrayList<String>();
		boolean from_reader = mhe_2.mheview.getVisibility() == View.VISIBLE;
		show_lv();
		back_to_reader = from_reader;
		mode = 0;
		search_mode_f = true;
		file_search_th_f = true;
		exe_set_list_task_f = true;
		show_hits(hits);
		search_th = new Thread(){
			@Override
			public void run(){
				search_dir(base, w, hits, this);
				final Thread th = this;
				mhe_2.fhandler.post(new Runnable(){
					@Override
					public void run(){
						// A search that was cancelled or replaced finds search_th changed and
						// leaves the list alone.
						if(search_th != th) return;
						file_search_th_f = false;
						exe_set_list_task_f = false;
						show_hits(hits);
					}
				});
			}
		};
		search_th.start();
	}

	/**
	 * Walks depth-first in sorted name order, skips names starting with ".", and returns as soon
	 * as search_th no longer refers to th. hits is shared with the UI thread, so adds and copies
	 * are synchronized and each hit posts a redraw.
	 */
	void search_dir(File d, String w, final ArrayList<String> hits, final Thread th){
		File[] fs = d.listFiles();
		if(fs == null) return;
		Arrays.sort(fs);
		for(File f : fs){
			if(search_th != th) return;
			if(f.getName().startsWith(".")) continue;
			if(f.isDirectory()) search_dir(f, w, hits, th);
			else if(f.getName().toLowerCase().indexOf(w) >= 0){
				synchronized(hits){ hits.add(f.getPath()); }
				mhe_2.fhandler.post(new Runnable(){
					@Override
					public void run(){
						if(search_th == th && file_search_th_f) show_hits(hits);
					}
				});
			}
		}
	}

	//検索結果を表示 検索中は最後の行が"検索中..."
	void show_hits(ArrayList<String> hits){
		// Copies the hits under the lock and then looks up date, size and gauges for each path.
		// Example: two hits during a search give n = 3, with the marker in row 2.
		String[] h;
		synchronized(hits){ h = hits.toArray(new String[0]); }
		int n = h.length + (file_search_th_f ? 1 : 0);
		if(n == 0){
			set_data(1);
			adapter.DATA[0] = nofilename;
		}else{
			set_data(n);
			SQLiteDatabase db = file_db_access.open_db(mhe_2);
			for(int i = 0; i < h.length; i++){
				adapter.DATA[i] = h[i];
				adapter.DATA_DATE[i] = mhe_2.sd.get_file_date(h[i], mhe_2);
				adapter.DATA_SIZE[i] = mhe_2.sd.get_file_size(h[i], mhe_2);
				set_gauge(db, i, h[i]);
			}
			file_db_access.close_db(db);
			if(file_search_th_f){
				adapter.DATA[n - 1] = "検索中...";
				adapter.DATA_DATE[n - 1] = "";
			}
		}
		// Rows hold full paths here, so the marker for the open document is a full path too.
		read_pos_file_name = mhe_2.file_path + mhe_2.file_name;//DATAはフルパス
		change_list_view(-10000, -10000);
	}

	//並べ替え 0:名前 1:日付 2:サイズ 3:拡張子 4:逆順の切り替え
	void ask_sort(){
		// Choice 4 flips sort_reverse between 0 and 1 and keeps sort_mode; every choice relists
		// the current folder.
		new AlertDialog.Builder(mhe_2).setTitle("並べ替え")
			.setItems(new String[]{"名前順", "日付順", "サイズ順", "拡張子順", "逆順"}, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface d, int w){
					if(w == 4) sort_reverse = 1 - sort_reverse;
					else sort_mode = w;
					set_list(file_path);
				}
			}).show();
	}

	//青空文庫(mode 4) aozora_st 0:トップ 3:目録 4:目録の検索結果 7:行 100+行:かな 200:作家 300:ランキングの月
	//本の一覧 8:作家の作品 9:ランキング 1201+行:作品名 11101:新着
	static final String[] gyou = {"あ行", "か行", "さ行", "た行", "な行", "は行", "ま行", "や行", "ら行", "わ行", "その他"};
	/**
	 * The three tables are indexed by the same row 0..10. kana_code gives each row's
	 * space-separated codes, used in page URLs; row 10 has the single code "zz".
	 */
	static final String[] gyou_kana = {"あいうえお", "かきくけこ", "さしすせそ", "たちつてと", "なにぬねの", "はひふへほ", "まみむめも", "やゆよ", "らりるれろ", "わをん", "他"};
	static final String[] kana_code = {"a i u e o", "ka ki ku ke ko", "sa si su se so", "ta ti tu te to", "na ni nu ne no",
		"ha hi hu he ho", "ma mi mu me mo", "ya yu yo", "ra ri ru re ro", "wa wo n", "zz"};
	/**
	 * Parallel to DATA; null when the rows have no URLs.
	 */
	String[] aozora_url;//DATAの各行のURL
	int aozora_type;//get_aozora_path2の形式 0:取り込みの印なし
	String aozora_writter = "";//形式1の作家
	int aozora_kind;//0:作家別 1:作品別
	/**
	 * Each entry holds aozora_st, DATA, aozora_url, aozora_type, aozora_writter and the first
	 * visible row, in the order aozora_back reads them.
	 */
	ArrayList<Object[]> aozora_stack = new ArrayList<Object[]>();//戻る先
	db_access aozora_db = new db_access();
	Thread aozora_th, gauge_th;

	void show_aozora(){
		show_lv();
		// A blank setting falls back to the default, and a "/" is added at the end because later
		// URLs are appended to it.
		String u = setting.get_string("aozora_url", http_access.aozora_def, mhe_2).trim();
		if(u.length() == 0) u = http_access.aozora_def;
		http_access.aozora_url = u.endsWith("/") ? u : u + "/";
		aozora_stack.clear();
		set_aozora(0, new String[]{"作家別一覧", "作品別一覧", "目録の検索・更新", "新着作品", "アクセスランキング"}, null, 0, "");
	}

	//mode 4の一覧 typeが正なら落とした本の印を別スレッドで調べる
	void set_aozora(int st, String[] names, String[] urls, int type, String w){
		// When type is positive, each row's DATA_POS is set to -50 until the gauge worker fills
		// it. The placeholder row for empty names is ignored by sel_item, so aozora_url is never
		// indexed for it.
		stop_download_th = 1;
		mode = 4;
		aozora_st = st;
		aozora_url = urls;
		aozora_type = type;
		aozora_writter = w;
		if(names.length == 0) names = new String[]{nofilename};
		set_data(names.length);
		for(int i = 0; i < names.length; i++){
			adapter.DATA[i] = names[i];
			adapter.DATA_DATE[i] = null;
			if(type > 0) adapter.DATA_POS[i] = -50;
		}
		adapter.notifyDataSetChanged();
		lv.setSelection(0);
		if(type > 0) start_gauge();
	}

	void go_aozora(int st, String[] names, String[] urls, int type, String w){
		// Saves the current screen before it is replaced so aozora_back can restore it.
		aozora_stack.add(new Object[]{aozora_st, adapter.DATA, aozora_url, aozora_type, aozora_writter, lv.getFirstVisiblePosition()});
		set_aozora(st, names, urls, type, w);
	}

	boolean aozora_back(){
		if(aozora_stack.size() == 0) return false;
		Object[] o = aozora_stack.remove(aozora_stack.size() - 1);
		// Screen 3 is rebuilt rather than restored so the catalogue count reflects any update made
		// meanwhile.
		set_aozora((Integer)o[0], (Integer)o[0] == 3 ? aozora_menu() : (String[])o[1], (String[])o[2], (Integer)o[3], (String)o[4]);
		lv.setSelection((Integer)o[5]);
		return true;
	}

	void start_gauge(){
		stop_download_th = 0;
		// The worker gets the current arrays; if set_data later replaces them, its writes go to
		// the old arrays and never reach the new list.
		final String[] d = adapter.DATA, dt = adapter.DATA_DATE;
		final int[] p = adapter.DATA_POS, p2 = adapter.DATA_POS2;
		final long[] sz = adapter.DATA_SIZE;
		final int type = aozora_type;
		final String w = aozora_writter;
		gauge_th = new Thread(){
			@Override
			public void run(){
				new download_db_access().get_aozora_path2(1, file_list_view.this, mhe_2, type, w, d, p, p2, dt, sz);
				change_list_view(-10000, -10000);
			}
		};
		gauge_th.start();
	}

	//文書から戻る先が青空文庫・フルパスの一覧ならそこへ
	boolean back_to_list(){
		// Mode 2 is rebuilt from its own rows so gauges reflect the reading just done; mode 4
		// restarts the gauge worker; the scroll row is restored afterwards.
		if(mode != 2 && mode != 4) return false;
		int top = lv.getFirstVisiblePosition();
		mhe_2.mheview.setVisibility(View.GONE);
		if(mode == 2) set_rows(2, 0, new ArrayList<String>(Arrays.asList(adapter.DATA)));
		lv.setVisibility(View.VISIBLE);
		if(mode == 4 && aozora_type > 0) start_gauge();
		lv.setSelection(top);
		return true;
	}

	//ページは別スレッドで読み、UIスレッドで一覧にする
	abstract class aozora_get {
		/**
		 * get runs on the worker and fills o, with a negative result meaning failure; show runs on
		 * the posted task and only when get returned zero or more.
		 */
		name_url o = new name_url();
		abstract int get();
		abstract void show();
	}

	void fetch(final aozora_get g){
		// The flag is set before the thread starts and cleared on the posted task, and sel_aozora
		// ignores taps while it is set.
		exe_set_list_task_f = true;
		aozora_th = new Thread(){
			@Override
			public void run(){
				final int r = g.get();
				mhe_2.fhandler.post(new Runnable(){
					@Override
					public void run(){
						exe_set_list_task_f = false;
						if(r < 0) Toast.makeText(mhe_2, "青空文庫から読み込めませんでした", Toast.LENGTH_SHORT).show();
						else g.show();
					}
				});
			}
		};
		aozora_th.start();
	}

	void sel_aozora(final int position){
		if(exe_set_list_task_f) return;//読み込み中
		final String name = adapter.DATA[position];
		final String url = aozora_url == null ? null : aozora_url[position];
		final String base = http_access.aozora_url;
		// g is 0..10 only on the kana screens 100..110; states not handled by the switch fall
		// through to the test below.
		final int g = aozora_st - 100;
		switch(aozora_st){
		case 0:
			// Rows 0 and 1 pick by writer or by title, then show the row screen.
			if(position < 2){
				aozora_kind = position;
				go_aozora(7, gyou, null, 0, "");
			}else if(position == 2) go_aozora(3, aozora_menu(), null, 0, "");
			else if(position == 3) fetch(new aozora_get(){
				int get(){ return http_access.get_sintyaku(o); }
				void show(){ go_aozora(11101, o.name, o.url, 4, ""); }
			});
			else fetch(new aozora_get(){
				int get(){ return http_access.get_ranking_list(base + "access_ranking/index.html", o); }
				void show(){ go_aozora(300, o.name, o.url, 0, ""); }
			});
			return;
		case 3:
			if(position == 1) update_aozora_db();
			else if(position == 2) ask_word("作品名・作家名で検索", 1);
			return;
		case 4:
			// Only type 3 rows are search results; the part after the last "/" is the
			// "writer,book" pair. The no-match row has type 0 and does nothing.
			if(aozora_type == 3) open_card(null, name.substring(name.lastIndexOf('/') + 1));
			return;
		case 7:
			String[] k = kana_code[position].split(" ");
			String[] kn = new String[k.length];
			// Example: row 1 splits into five codes, giving five single-kana rows and screen 101.
			// Row 10 has one code, labelled with gyou[10].
			for(int i = 0; i < k.length; i++) kn[i] = position == 10 ? gyou[10] : gyou_kana[position].substring(i, i + 1);
			go_aozora(100 + position, kn, k, 0, "");
			return;
		case 200:
			fetch(new aozora_get(){
				int get(){ return http_access.get_writter_obj(base + "index_pages/" + url, o); }
				void show(){ go_aozora(8, o.name, o.url, 1, name); }
			});
			return;
		case 300:
			fetch(new aozora_get(){
				int get(){ return http_access.get_ranking(base + "access_ranking/" + url, o); }
				void show(){ go_aozora(9, o.name, o.url, 9, ""); }
			});
			return;
		}
		// aozora_kind 0 fetches the writer page for the row's group and passes the tapped row plus
		// 1; otherwise the title page named by the tapped code is fetched.
		if(g >= 0 && g <= 10){
			if(aozora_kind == 0) fetch(new aozora_get(){
				int get(){ return http_access.get_writter(base + "index_pages/person_" + kana_code[g].split(" ")[0] + ".html", o, position + 1); }
				void show(){ go_aozora(200, o.name, o.url, 0, ""); }
			});
			else fetch(new aozora_get(){
				int get(){ return http_access.get_sakuhin(base + "index_pages/sakuhin_" + url, o); }
				void show(){ go_aozora(1201 + g, o.name, o.url, 2, ""); }
			});
		}else if(url != null) open_card(url.startsWith("http") ? url : base + url.substring(1), null);
	}

	//目録の件数・更新・検索
	String[] aozora_menu(){
		// The count is 0 when the database cannot be opened, and that selects the no-catalogue
		// text for row 0.
		int n = 0;
		SQLiteDatabase db = aozora_db.open_db(mhe_2);
		if(db != null){
			Cursor c = db.rawQuery("select count(distinct book_id) from book", null);
			if(c.moveToFirst()) n = c.getInt(0);
			c.close();
			aozora_db.close_db(db);
		}
		return new String[]{n > 0 ? "青空文庫の目録：" + n + "作品" : "目録がありません(目録の更新で取り込みます)", "目録の更新", "作品名・作家名で検索"};
	}

	//目録のzipを取り込む 前回の更新日以降の作品だけ
	void update_aozora_db(){
		progressDialog = new ProgressDialog(mhe_2);
		progressDialog.setTitle("目録の更新");
		progressDialog.setMessage("青空文庫の目録を取り込んでいます");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The last update is stored as year * 10000 + month * 100 + day and split back into those
		// three numbers; 0 when never updated gives 0, 0, 0.
		final int last = setting.get_int("aozora_db_date", 0, mhe_2);
		aozora_db.db_initing_f = 1;
		aozora_th = new Thread(){
			@Override
			public void run(){
				final int r = aozora_db.make_db_aozora(mhe_2, last / 10000, last / 100 % 100, last % 100, file_list_view.this);
				mhe_2.fhandler.post(new Runnable(){
					@Override
					public void run(){
						aozora_db.db_initing_f = 0;
						progressDialog.dismiss();
						progressDialog = null;
						Calendar c = Calendar.getInstance();
						// Calendar months start at 0, hence the + 1; the date is saved only after
						// a positive result.
						if(r > 0) setting.save_int("aozora_db_date", c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH), mhe_2);
						else Toast.makeText(mhe_2, "目録を取り込めませんでした", Toast.LENGTH_SHORT).show();
						// The menu is refreshed only if the user is still on screen 3.
						if(mode == 4 && aozora_st == 3) set_aozora(3, aozora_menu(), null, 0, "");
					}
				});
			}
		};
		aozora_th.start();
	}

	void aozora_search(String word){
		if(word.length() == 0) return;
		// Type 3 marks real results so that sel_aozora opens them; the no-match row gets type 0.
		String[] r = aozora_db.search_str(word, mhe_2);
		if(r == null || r.length == 0) go_aozora(4, new String[]{"「" + word + "」に一致する文書がありません"}, null, 0, "");
		else go_aozora(4, r, null, 3, "");
	}

	//図書カードからzipを落として開く idsは目録の"作家ID,作品ID"
	void open_card(final String card, final String ids){
		// Card candidates are the given card, or one built from the ids followed by other writers'
		// folders. Example: ids "123,00456" give "/card456.html" under cards/123/. The first card
		// that yields a zip URL is downloaded, and later cards are not tried even if that download
		// fails.
		final String base = http_access.aozora_url;
		fetch(new aozora_get(){
			String zip;
			int get(){
				ArrayList<String> cards = new ArrayList<String>();
				if(card != null) cards.add(card);
				else{
					String[] id = ids.split(",");
					String b = "/card" + Integer.parseInt(id[1]) + ".html";
					cards.add(base + "cards/" + id[0] + b);
					String[] w = aozora_db.search_first_writter(id[0], id[1], mhe_2);
					if(w != null) for(String s : w) cards.add(base + "cards/" + s + b);
				}
				for(String c : cards){
					String z = http_access.get_writter_zip_url(c, o);
					if(z == null) continue;
					if(!z.startsWith("http")) z = c.substring(0, c.lastIndexOf('/')) + z;
					// Any "/" in the writer or book name becomes a full-width slash, so each name
					// stays a single path component.
					zip = mhenv.sd_path + "mhenv/.aozora/" + o.writter.replace('/', '／') + "/" + o.book.replace('/', '／') + ".zip";
					return http_access.get_url_page_to_sd(z, zip, mhe_2);
				}
				return -1;
			}
			void show(){
				// The zip is listed as a folder; the first .txt entry is recorded in the download
				// database and opened.
				file_data[] fl = mhe_2.sd.get_sd_file_list2(zip + "/", 0, 0, mhe_2);
				if(fl != null) for(file_data f : fl){
					if(!f.name.toLowerCase().endsWith(".txt")) continue;
					String p = zip + "/" + f.name;
					download_db_access dda = new download_db_access();
					SQLiteDatabase db = dda.open_db(mhe_2);
					if(db != null){
						dda.add_data(db, o.writter, o.book, p);
						dda.close_db(db);
					}
					mhe_2.open_file(p, -1, 0);
					return;
				}
				Toast.makeText(mhe_2, "文書が見つかりません", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
