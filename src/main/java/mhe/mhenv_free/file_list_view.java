package mhe.mhenv_free;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

// ファイル一覧 ListViewとfile_list_adapterを持つ
public class file_list_view {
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
	int stop_download_th;

	ListView lv;
	file_list_adapter adapter;
	int sort_mode;
	int sort_reverse;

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
		if(!path.endsWith("/")) path += "/";
		mode = 0;
		search_mode_f = false;
		file_data[] fls = mhe_2.sd.get_sd_file_list2(path, sort_mode, sort_reverse, mhe_2);
		if(fls == null){
			if(file_path.length() > 0 && !path.equals(file_path)) return;
			fls = new file_data[0];
		}
		file_path = path;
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
			SQLiteDatabase db = file_db_access.open_db(mhe_2);
			for(int i = 0; i < fls.length; i++){
				adapter.DATA[i + top] = fls[i].name;
				adapter.DATA_DATE[i + top] = fls[i].date;
				adapter.DATA_SIZE[i + top] = fls[i].size;
				if(!fls[i].name.endsWith("/")) set_gauge(db, i + top, path + fls[i].name);
			}
			file_db_access.close_db(db);
		}
		read_pos_file_name = null;
		String now = mhe_2.file_path + mhe_2.file_name;
		if(now.startsWith(path) && now.length() > path.length()){
			String rest = now.substring(path.length());
			int p = rest.indexOf('/');
			read_pos_file_name = (p >= 0) ? rest.substring(0, p + 1) : rest;
		}
		adapter.clear_thumb_list();
		adapter.notifyDataSetChanged();
		lv.setSelection(0);
	}

	//配列をn件で作り直す
	void set_data(int n){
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
		if(fd == null || fd.name == null || fd.linemax <= 0) return;
		adapter.DATA_POS[i] = gauge(fd.pos, fd.linemax);
		adapter.DATA_POS2[i] = gauge(fd.kidokumax, fd.linemax);
	}

	static int gauge(int v, int max){
		int g = (v * 10) / max + 1;
		if(g < 0) g = 0;
		if(g > 11) g = 11;
		return g;
	}

	boolean has_parent(){
		return file_path.length() > 1 && !file_path.equals(mhenv.sd_path);
	}

	//一つ上のフォルダへ 一番上ならfalse
	boolean go_up(){
		if(!has_parent()) return false;
		String p = file_path.substring(0, file_path.length() - 1);
		int i = p.lastIndexOf('/');
		before_fn = p.substring(i + 1) + "/";
		set_list(p.substring(0, i + 1));
		return true;
	}

	void sel_item(int position){
		if(adapter.DATA == null || position >= adapter.DATA.length) return;
		String name = adapter.DATA[position];
		if(mode != 0 || name == null || name.equals(nofilename)) return;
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
		mhe_2.fhandler.post(new Runnable(){
			@Override
			public void run(){
				adapter.notifyDataSetChanged();
				if(a != -10000) lv.setSelection(a);
			}
		});
	}
}
