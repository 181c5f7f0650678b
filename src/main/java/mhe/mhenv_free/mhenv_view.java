package mhe.mhenv_free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

// 文書を表示するビュー
public class mhenv_view extends View {
	//設定から読み込む値
	static int long_press_area_x = 100;
	static int[] next_page_key = new int[0];
	static int[] before_page_key = new int[0];
	static int[] next_line_key = new int[0];
	static int[] before_line_key = new int[0];
	boolean touten_cut_f;
	boolean use_dic_f;
	boolean use_rubi_f;
	boolean full_tap_next_page;
	boolean line_adj_f;
	int line_adj_time;
	boolean tap_scr;
	boolean flick_scr = true;
	int page_scr_time;
	int flick_time = 350;
	int tap_time = 350;
	int move_limit_x = 50;
	int trackball_div;
	boolean key_page_scr = true;
	int suityoku_flick_mode = 1;
	int scrbar_w;
	int moving_dist;
	boolean fps_draw;
	int yohaku_migi_per_tate;
	int yohaku_hidari_per_tate;
	int yohaku_ue_per_tate;
	int yohaku_sita_per_tate;
	int yohaku_migi_per_yoko;
	int yohaku_hidari_per_yoko;
	int yohaku_ue_per_yoko;
	int yohaku_sita_per_yoko;
	int top_title;
	int line_draw_f_text;
	int line_draw_f_pic;
	int yohaku_draw_f;
	int pic_zoom_mode;
	int sel_init_pos;
	int trackball_div_pic;
	int draw_mode;//0:テキスト 1:画像
	int pic_page;
	int pic_ox;
	int pic_oy;
	int pic_zoom = 100;
	int pic_rotate;
	boolean volume_key_f;
	boolean page_flip_filter;
	int flip_mode;
	boolean title_midasi_f;
	boolean ana_inv_f;
	int flip_speed;
	int page_flip_sense_x;
	int page_flip_sense_y;
	int sel_pic_analysys;
	int pic_ana_zoom = 100;
	int pic_line;
	int ana_space_x1_per;
	int ana_space_x2_per;
	int ana_space_y1_per;
	int ana_space_y2_per;
	boolean flick_page_go;
	int kansei_pow;
	int scale_f;
	boolean sel_pic_preload;
	boolean sel_pic_pre_load;
	boolean screen_text_search_f;
	boolean mihiraki_set;
	boolean dangumi_set;
	boolean tap_scr_pic_ana;
	boolean flick_scr_pic_ana;
	int scroll_speed_pic_ana;
	boolean line_adj_f_pic_ana;
	int line_adj_time_pic_ana;
	boolean pic_analysys_info;
	//状態・画面配置
	static int long_press_area = 20;
	int move_limit_y = 50;
	novel_data novel;
	Paint p_scrbar = new Paint();
	int state;
	int ana_space_x1;
	int ana_space_x2;
	int ana_space_y1;
	int ana_space_y2;
	Bitmap back_bmp;
	Bitmap cacsh_bmp;
	String title_str;
	String sub_title_str;
	int flip_first_f;
	button seek_button;
	int seek_bar_w;
	int seek_bar_w2;
	int line_seek_x1;
	int line_seek_x2;
	int line_seek_y1;
	int line_seek_y2;
	button scbt;
	int scbt_x1;
	int scbt_x2;
	int scbt_y1;
	int scbt_y2;
	int talk_in_f;
	button search_button;
	button midasi_button;
	button skip_doc_button;
	int page_flip_left_x1;
	int page_flip_left_x2;
	int page_flip_left_y1;
	int page_flip_left_y2;
	int page_flip_right_x1;
	int page_flip_right_x2;
	int page_flip_right_y1;
	int page_flip_right_y2;
	int kidoku_max;
	int flipping;
	int search_f;
	int seekbar_mode;
	Handler fhandler = new Handler();
	Replace_Word repw = new Replace_Word();
	//APILevel5のマルチタッチ
	int multi_touch;
	int old_multi_touch;
	int multi_x1;
	int multi_y1;
	int multi_x2;
	int multi_y2;
	int pinch_x1;
	int pinch_y1;
	int pinch_x2;
	int pinch_y2;
	boolean pinch_zoom;

	mhenv mhe;
	boolean menu_f;//メニュー表示中
	int menu_id = -1;
	float down_x, down_y;
	long down_time;
	boolean long_press_f;
	//文字を書く範囲
	int text_x, text_y, text_w, text_h;
	int title_h;
	final static int long_press_time = 600;
	c_line_pos seek_back;//シークを始めた位置(戻る)
	boolean seek_drag;
	Paint p_seek = new Paint();
	long fade_t;
	String kabe_err = "";//読めなかった壁紙
	talk_access talk = new talk_access(this);

	mhenv_view(mhenv env){
		super(env);
		mhe = env;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	//ボタンを作る 色はnovel_colorの現在の値
	void init_buttons(){
		seek_button = new button(novel_color.seek_button_back, novel_color.seek_button_moji, novel_color.seek_button_waku, novel_color.seek_button_sel, mhe);
		scbt = new button(novel_color.button_back, novel_color.button_moji, novel_color.button_waku, novel_color.button_sel, mhe);
		search_button = new button(novel_color.search_button_back, novel_color.search_button_moji, novel_color.search_button_waku, novel_color.search_button_sel, mhe);
		midasi_button = new button(novel_color.search_button_back, novel_color.search_button_moji, novel_color.search_button_waku, novel_color.search_button_sel, mhe);
		skip_doc_button = new button(novel_color.button_back, novel_color.button_moji, novel_color.button_waku, novel_color.button_sel, mhe);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(w <= 0 || h <= 0) return;
		mhe.screen_wx = w;
		mhe.screen_wy = h;
		setting.effect_setting(mhe);
	}

	//画面サイズが変わったら文字の範囲を計算し直す
	void change_scr_size(int wx, int wy){
		int fs = novel.font_size;
		title_h = 0;
		if(top_title > 0){
			novel.title_paint.setTextSize(Math.max(fs * 2 / 3, 8));
			novel.title_paint.setAntiAlias(true);
			title_h = (int)(novel.title_paint.getTextSize() * 3 / 2);
		}
		mhe.title_adj_y = title_h;
		int l, r, u, s;
		if(novel.houkou == 1){
			l = yohaku_hidari_per_tate; r = yohaku_migi_per_tate; u = yohaku_ue_per_tate; s = yohaku_sita_per_tate;
		}else{
			l = yohaku_hidari_per_yoko; r = yohaku_migi_per_yoko; u = yohaku_ue_per_yoko; s = yohaku_sita_per_yoko;
		}
		int pad = fs / 2;
		text_x = wx * l / 100 + pad;
		text_y = title_h + wy * u / 100 + pad;
		text_w = wx - wx * r / 100 - pad - text_x;
		text_h = wy - wy * s / 100 - pad - text_y;
		if(text_w < fs) text_w = fs;
		if(text_h < fs) text_h = fs;
		cacsh_bmp = null;
	}

	void change_pdf_bmp_size(){
		novel.imgcsh.pdf_bmp_wx = mhe.screen_wx;
		novel.imgcsh.pdf_bmp_wy = mhe.screen_wy;
	}

	void clear_flip_cacsh(){
		cacsh_bmp = null;
	}

	void clear_pic_layout_cacsh(){
		layout.clear_layout_cacsh();
	}

	void redraw_page_flip_bmp(){
		cacsh_bmp = null;
		invalidate();
	}

	void repaint(){
		invalidate();
	}

	//文書を開いた直後の位置
	void open_text(int line, int pos){
		if(line < 0) line = 0;
		if(line >= novel.line_max()) line = Math.max(novel.line_max() - 1, 0);
		novel.now_pos = new c_line_pos();
		novel.now_pos.line = line;
		novel.now_pos.pos = pos;
		kidoku_max = 0;
		menu_f = false;
		title_str = null;
		update_kidoku();
		invalidate();
	}

	void update_kidoku(){
		if(novel.line_max() <= 0) return;
		int l = novel.page_end_line(novel.now_pos, text_w, text_h);
		if(l > kidoku_max) kidoku_max = l;
	}

	int next_page(){
		int r = novel.next_page(novel.now_pos, text_w, text_h);
		if(r >= 0) page_changed();
		return r;
	}

	int before_page(){
		int r = novel.before_page(novel.now_pos, text_w, text_h);
		if(r >= 0) page_changed();
		return r;
	}

	int next_line(){
		int r = novel.next_line(novel.now_pos, text_w, text_h);
		if(r >= 0) page_changed();
		return r;
	}

	int before_line(){
		int r = novel.before_line(novel.now_pos, text_w, text_h);
		if(r >= 0) page_changed();
		return r;
	}

	void page_changed(){
		update_kidoku();
		title_str = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		draw_back(c);
		if(draw_mode == 0 && novel.line_max() > 0){
			if(top_title > 0){
				if(title_str == null) title_str = title_text();
				c.drawText(title_str, text_x, title_h * 2 / 3, novel.title_paint);
			}
			novel.draw_page(c, novel.now_pos, text_x, text_y, text_w, text_h);
			if(scrbar_w > 0){
				//読んだ位置を下端に表示
				int y = getHeight() - scrbar_w;
				c.drawRect(0, y, getWidth() * (novel.now_pos.line + 1) / novel.line_max(), getHeight(), p_scrbar);
			}
		}
		draw_over(c);
		if(menu_f) scbt.draw_button(c);
	}

	//メニューを表示・消去する
	void show_menu(boolean f){
		if(f && !menu_f) fade_in(scbt);
		if(f && seekbar_mode == 0 && draw_mode == 0) show_seek(1);//シークバーも出す
		if(!f && seekbar_mode == 1) seek_close(true);
		menu_f = f;
		scbt.clear_sel();
		invalidate();
	}

	//メニューのボタンが押された
	void sel_menu(int id){
		show_menu(false);
		switch(id){
		case 0://文書選択
			mhe.show_list(mhe.file_path);
			break;
		case 4://詳細設定
			mhe.startActivityForResult(new android.content.Intent(mhe, setting.class), 1);
			break;
		case 3://フォント-
		case 2://フォント+
			int fs = Math.max(setting.font_size_min, Math.min(mhe.maxFontSize, novel.font_size + (id == 2 ? 2 : -2)));
			if(fs == novel.font_size) break;
			novel.font_size = fs;
			setting.save_setting_string(mhe, "novel_fontsize", "" + fs);
			relayout();
			break;
		case 1000://近くの文書
			setting.save_setting_string_pause(mhe, mhe);
			mhe.show_list(mhe.file_path);
			mhe.flv.before_fn = mhe.file_name;
			break;
		case 1://縦/横組
			novel.houkou = (novel.houkou == 1) ? 0 : 1;
			setting.save_setting_string(mhe, "novel_houkou", "" + novel.houkou);
			relayout();
			break;
		case 10://行指定
			menu_dialog.line_dialog(this);
			break;
		case 7://色設定
			menu_dialog.color_dialog(this);
			break;
		case 8://色テーマ
			menu_dialog.theme_dialog(this);
			break;
		case 9://壁紙設定
			menu_dialog.kabe_dialog(this);
			break;
		case 30://バックライト
			menu_dialog.light_dialog(this);
			break;
		case 12://外部フォント
			menu_dialog.font_dialog(this);
			break;
		case 31://操作モード
			menu_dialog.op_dialog(this);
			break;
		case 11://画像モード
			set_draw_mode(1);
			break;
		case 13://テキストモード
			set_draw_mode(0);
			break;
		case 5://検索
			menu_dialog.search_dialog(this);
			break;
		case 17://見出し検索
			if(novel.midasi_list.size() == 0) Toast.makeText(mhe, "見出しがありません", Toast.LENGTH_SHORT).show();
			else show_seek(2);
			break;
		case 6://しおり＋
			add_siori();
			break;
		case 50://読み上げ
			talk.start();
			break;
		case 51://停止
			talk.stop();
			break;
		case 52://読み上げ設定
			repw.setting_diag(mhe);
			break;
		}
	}

	//今のページの読み上げる文字 ルビを読むならルビを親文字の代わりに、辞書を使うなら置き換えて
	String page_text(){
		novel.make_page(novel.now_pos, text_w, text_h);
		StringBuilder sb = new StringBuilder();
		int n = novel.pg_n, pl = -1;
		int[] ln = java.util.Arrays.copyOf(novel.pg_line, n), cl = java.util.Arrays.copyOf(novel.pg_col, n);
		for(int i = 0; i < n; i++){
			novel_data.c_pline p = novel.parse(ln[i]);
			novel_data.c_fline f = novel.format(ln[i]);
			if(pl >= 0 && ln[i] != pl) sb.append('\n');
			pl = ln[i];
			int e = f.col_st[cl[i] + 1];
			for(int j = f.col_st[cl[i]]; j < e; j++){
				novel_data.c_range r = null;
				if(use_rubi_f && p.rubi != null) for(novel_data.c_range x : p.rubi) if(x.t != null && j >= x.s && j < x.e) r = x;
				if(r == null){
					sb.append(p.text.charAt(j));
					continue;
				}
				if(j == r.s) sb.append(r.t);
				j = Math.min(r.e, e) - 1;
			}
		}
		String t = sb.toString();
		if(use_dic_f){
			repw.load_item();
			t = repw.replace(t);
		}
		return t;
	}

	//(x,y)にある字を含む語 同じ種類の字の続き なければnull
	String word_at(float x, float y){
		if(draw_mode != 0 || novel.line_max() <= 0) return null;
		novel.make_page(novel.now_pos, text_w, text_h);
		boolean tate = novel.houkou == 1;
		float edge = tate ? text_x + text_w : text_y;
		for(int i = 0; i < novel.pg_n; i++){
			novel_data.c_fline f = novel.format(novel.pg_line[i]);
			int k = novel.pg_col[i];
			for(int j = f.col_st[k]; j < f.col_st[k + 1]; j++){
				if(char_box(f, k, edge, j, j + 1).contains(x, y)) return word(novel.get_line_str(novel.pg_line[i]), j);
			}
			edge += tate ? -novel.pg_thick[i] : novel.pg_thick[i];
		}
		return null;
	}

	//字の種類 0:記号など 1:漢字 2:ひらがな 3:カタカナ 4:英数字
	static int char_kind(char c){
		if(novel_data.is_kanji(c)) return 1;
		if(c >= 'ぁ' && c <= 'ゖ') return 2;
		if((c >= 'ァ' && c <= 'ヺ') || c == 'ー') return 3;
		return Character.isLetterOrDigit(c) ? 4 : 0;
	}

	static String word(String s, int j){
		int k = char_kind(s.charAt(j)), a = j, b = j + 1;
		if(k == 0) return null;
		while(a > 0 && j - a < 15 && char_kind(s.charAt(a - 1)) == k) a--;
		while(b < s.length() && b - j < 15 && char_kind(s.charAt(b)) == k) b++;
		return s.substring(a, b);
	}

	//しおりを先頭に加える "フルパス :行行目"
	void add_siori(){
		if(mhe.file_name.length() == 0 || novel.line_max() <= 0) return;
		String fp = mhe.file_path + mhe.file_name;
		int line = novel.get_save_line(novel.now_pos.line);
		String s = fp + " :" + line + "行目";
		int j = mhe.siori_max - 1;
		for(int i = 0; i < mhe.siori_max; i++){
			if(s.equals(mhe.siori_list[i])){ j = i; break; }
		}
		for(; j > 0; j--) mhe.siori_list[j] = mhe.siori_list[j - 1];
		mhe.siori_list[0] = s;
		setting.save_setting_string_fav(mhe, mhe);
		file_db_access.save_siori(fp, "" + line, mhe);
		Toast.makeText(mhe, "しおりを追加しました", Toast.LENGTH_SHORT).show();
	}

	//一覧を出す 1:しおり 0:履歴
	void open_fav(int m){
		setting.save_setting_string_pause(mhe, mhe);
		if(m == 1) mhe.flv.show_siori();
		else mhe.flv.show_history();
	}

	//検索を始める 見つからなければそのまま
	void search_start(String w){
		mhe.search_str = w;
		hit_line = -1;
		if(!search_next(0)){
			Toast.makeText(mhe, "「" + w + "」は見つかりませんでした", Toast.LENGTH_SHORT).show();
			return;
		}
		search_f = 1;
		show_seek(3);
	}

	int hit_line = -1, hit_pos;//見つけた位置

	//次を探す dir 0:後方(末尾へ) 1:前方(先頭へ) 端まで行ったら反対の端から
	boolean search_next(int dir){
		String w = mhe.search_str;
		int n = novel.line_max();
		if(w == null || w.length() == 0 || n == 0) return false;
		int l = (hit_line < 0) ? novel.now_pos.line : hit_line;
		int p = (hit_line < 0) ? novel.now_pos.pos - dir : hit_pos + (dir == 0 ? 1 : -1);
		for(int i = 0; i <= n; i++){
			String s = novel.get_line_str(l);
			int k = (dir == 0) ? s.indexOf(w, p) : (p < 0 ? -1 : s.lastIndexOf(w, p));
			if(k >= 0){
				hit_line = l;
				hit_pos = k;
				go_pos(l, k);
				return true;
			}
			l = (dir == 0) ? (l + 1) % n : (l + n - 1) % n;
			p = (dir == 0) ? 0 : Integer.MAX_VALUE;
		}
		return false;
	}

	//ページにある検索語に色を付ける
	void draw_hits(Canvas c){
		String w = mhe.search_str;
		if(w == null || w.length() == 0) return;
		novel.make_page(novel.now_pos, text_w, text_h);
		boolean tate = novel.houkou == 1;
		float edge = tate ? text_x + text_w : text_y;
		p_seek.setColor(novel_color.pos);
		for(int i = 0; i < novel.pg_n; i++){
			novel_data.c_fline f = novel.format(novel.pg_line[i]);
			String s = novel.get_line_str(novel.pg_line[i]);
			int k = novel.pg_col[i];
			for(int h = s.indexOf(w); h >= 0; h = s.indexOf(w, h + 1)){
				int a = Math.max(h, f.col_st[k]), b = Math.min(h + w.length(), f.col_st[k + 1]);
				if(a < b) c.drawRect(char_box(f, k, edge, a, b), p_seek);
			}
			edge += tate ? -novel.pg_thick[i] : novel.pg_thick[i];
		}
	}

	//列kの文字a〜bの箱 edgeは縦書きなら列の右端、横書きなら上端(novel_data.draw_colと同じ計算)
	RectF char_box(novel_data.c_fline f, int k, float edge, int a, int b){
		boolean tate = novel.houkou == 1;
		float ls = novel.line_sp(), csz = f.csz[k], t = f.off[k], t0 = t;
		float q = (f.colsum[k] > f.avail[k] && f.colsum[k] > 0) ? f.avail[k] / f.colsum[k] : 1;
		for(int i = f.col_st[k]; i < b; i++){
			if(i == f.jt_pos && k == f.jt_col) t += f.jt_gap;
			if(i == a) t0 = t;
			t += f.adv[i] * q;
		}
		float org = tate ? text_y : text_x, c0 = tate ? edge - ls - csz : edge + ls;
		return tate ? new RectF(c0, org + t0, c0 + csz, org + t) : new RectF(org + t0, c0, org + t, c0 + csz);
	}

	//今の位置の見出し(番号) なければ-1
	int cur_midasi(){
		int r = -1;
		for(int i = 0; i < novel.midasi_list.size(); i++){
			if(novel.midasi_list.get(i).line <= novel.now_pos.line) r = i;
		}
		return r;
	}

	//次(dir=0)・前(dir=1)の見出しへ
	void go_midasi(int dir){
		int i = cur_midasi();
		java.util.List<c_midasi> l = novel.midasi_list;
		if(dir == 0) i++;
		else if(i >= 0 && l.get(i).line == novel.now_pos.line && novel.now_pos.pos == 0) i--;
		if(i < 0 || i >= l.size()){
			Toast.makeText(mhe, (dir == 0) ? "次の見出しはありません" : "前の見出しはありません", Toast.LENGTH_SHORT).show();
			return;
		}
		go_pos(l.get(i).line, l.get(i).pos);
	}

	//文字の大きさや向きを変えたら同じ位置で組み直す
	void relayout(){
		novel.set_font();
		change_scr_size(mhe.screen_wx, mhe.screen_wy);
		novel.clear_format_cacsh();
		setting.set_screen_item(mhe);
		title_str = null;
		invalidate();
	}

	//表示の種類を切り替える 0:テキスト 1:画像
	void set_draw_mode(int m){
		draw_mode = m;
		state = (m == 0) ? 0 : 3;
		setting.set_screen_item(mhe);
		invalidate();
	}

	//行へ移動(0から)
	void go_line(int l){
		go_pos(Math.max(0, Math.min(l, novel.line_max() - 1)), 0);
	}

	void go_pos(int l, int p){
		novel.now_pos = new c_line_pos();
		novel.now_pos.line = l;
		novel.now_pos.pos = p;
		page_changed();
	}

	//背景 壁紙があれば画面に合わせて描く
	void draw_back(Canvas c){
		c.drawColor(novel_color.back);
		if(mhe.kabegami_f == 0 || getWidth() <= 0) return;
		String fn = mhe.kabegami_path + mhe.kabegami_name;
		if(back_bmp == null && !fn.equals(kabe_err)){
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fn, o);
			o.inJustDecodeBounds = false;
			o.inSampleSize = Math.max(1, Math.min(o.outWidth / getWidth(), o.outHeight / getHeight()));
			back_bmp = BitmapFactory.decodeFile(fn, o);
			if(back_bmp == null) kabe_err = fn;
		}
		if(back_bmp != null) c.drawBitmap(back_bmp, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}

	//タイトル行の文字
	String title_text(){
		int i = cur_midasi();
		if(title_midasi_f && i >= 0) return novel.midasi_list.get(i).text;
		return novel.title;
	}

	//ボタンを少しずつ出す
	void fade_in(button b){
		b.alpha = 0;
		b.visible_f = 1;
		fade_t = SystemClock.uptimeMillis();
	}

	void fade(button b){
		if(b.alpha >= 255) return;
		long t = SystemClock.uptimeMillis();
		b.alpha_change(200, t, fade_t, this);
		fade_t = t;
	}

	//今のシークバーのモードで使うボタン 1:シーク 2:見出し 3:検索
	button mode_button(){
		switch(seekbar_mode){
		case 1: return seek_button;
		case 2: return midasi_button;
		case 3: return search_button;
		}
		return null;
	}

	void show_seek(int mode){
		seekbar_mode = mode;
		seek_back = new c_line_pos();
		seek_back.line = novel.now_pos.line;
		seek_back.pos = novel.now_pos.pos;
		fade_in(mode_button());
		invalidate();
	}

	//シークを終える keepでなければ始めた位置へ
	void seek_close(boolean keep){
		if(seekbar_mode == 1 && !keep && seek_back != null) novel.now_pos = seek_back;
		seekbar_mode = 0;
		menu_f = false;
		seek_drag = false;
		page_changed();
	}

	//シークバーの向き 0:上から下 1:左から右 2:右から左
	int seek_dir(){
		if(line_seek_y2 - line_seek_y1 > line_seek_x2 - line_seek_x1) return 0;
		return (novel.houkou == 1 && draw_mode == 0) ? 2 : 1;
	}

	float seek_frac(float x, float y){
		int d = seek_dir();
		float f = (d == 0) ? (y - line_seek_y1) / Math.max(line_seek_y2 - line_seek_y1, 1) : (x - line_seek_x1) / Math.max(line_seek_x2 - line_seek_x1, 1);
		if(d == 2) f = 1 - f;
		return Math.max(0, Math.min(1, f));
	}

	//シークバーの位置へ移動 既読は決定したときに
	void seek_to(float x, float y){
		novel.now_pos = new c_line_pos();
		novel.now_pos.line = Math.round(seek_frac(x, y) * Math.max(novel.line_max() - 1, 0));
		title_str = null;
		invalidate();
	}

	void draw_seek(Canvas c){
		p_seek.setColor(novel_color.seek_bar);
		c.drawRect(line_seek_x1, line_seek_y1, line_seek_x2, line_seek_y2, p_seek);
		int max = Math.max(novel.line_max() - 1, 1), d = seek_dir();
		float f = (float)novel.now_pos.line / max, k = seek_bar_w2 / 4f;
		if(d == 2) f = 1 - f;
		p_seek.setColor(novel_color.seek_bar_pos);
		if(d == 0){
			float y = line_seek_y1 + (line_seek_y2 - line_seek_y1) * f;
			c.drawRect(line_seek_x1, y - k, line_seek_x2, y + k, p_seek);
		}else{
			float x = line_seek_x1 + (line_seek_x2 - line_seek_x1) * f;
			c.drawRect(x - k, line_seek_y1, x + k, line_seek_y2, p_seek);
		}
		//位置を画面の中央に
		String s = (novel.now_pos.line + 1) + " / " + novel.line_max() + "行 (" + (novel.now_pos.line * 100 / max) + "%)";
		Paint p = seek_button.moji_paint;
		float w = p.measureText(s), fs = seek_button.font_size;
		RectF r = new RectF((getWidth() - w) / 2 - fs / 2, getHeight() / 2 - fs * 3 / 2, (getWidth() + w) / 2 + fs / 2, getHeight() / 2 + fs / 2);
		c.drawRoundRect(r, seek_button.kado, seek_button.kado, seek_button.back_paint_fill);
		c.drawText(s, (getWidth() - w) / 2, getHeight() / 2, p);
	}

	//ページの上に描くもの
	void draw_over(Canvas c){
		if(draw_mode != 0 || novel.line_max() <= 0) return;
		if(search_f != 0) draw_hits(c);
		if(at_end()) draw_skip(c);
		if(seekbar_mode == 1) draw_seek(c);
		button b = mode_button();
		if(b != null){
			fade(b);
			b.draw_button(c);
		}
		if(menu_f) fade(scbt);
	}

	//最後のページを表示している
	boolean at_end(){
		if(novel.line_max() <= 0) return false;
		novel.make_page(novel.now_pos, text_w, text_h);
		return novel.pg_next < 0;
	}

	//次の文書ボタン 隠しているときは端だけ出す
	void draw_skip(Canvas c){
		if(skip_doc_button.button_max <= 0) return;
		if(mhe.skip_doc_open_f != 0){
			skip_doc_button.draw_button(c);
			return;
		}
		c.save();
		c.translate(-skip_doc_button.pos[0].width() + skip_doc_button.font_size, 0);
		skip_doc_button.draw_button(c);
		c.restore();
	}

	boolean skip_tap(float x, float y){
		if(draw_mode != 0 || skip_doc_button.button_max <= 0 || !at_end()) return false;
		Rect r = skip_doc_button.pos[0];
		if(mhe.skip_doc_open_f == 0){
			if(x > r.left + skip_doc_button.font_size || y < r.top || y > r.bottom) return false;
			mhe.skip_doc_open_f = 1;
			setting.save_int("skip_doc_open_f", 1, mhe);
			invalidate();
			return true;
		}
		if(skip_doc_button.in_check((int)x, (int)y) != 0) return false;
		String n = mhe.sd.next_doc(mhe.file_path + mhe.file_name, 0, mhe, 0);
		if(n == null || !n.startsWith(mhenv.sd_path)){//外部ストレージの外へは出ない
			Toast.makeText(mhe, "次の文書がありません", Toast.LENGTH_SHORT).show();
		}else{
			setting.save_setting_string_pause(mhe, mhe);
			mhe.open_file(n, -1, 0);
		}
		return true;
	}

	//シークバーなどのボタンを押した 処理したらtrue
	boolean seek_tap(float x, float y){
		button b = mode_button();
		if(b == null) return false;
		int id = b.in_check((int)x, (int)y);
		if(id >= 0){
			if(seekbar_mode == 1) seek_cmd(id);
			else if(id == 2){//中止
				if(seekbar_mode == 3) search_f = 0;
				seek_close(true);
			}else if(seekbar_mode == 2){
				if(id == 3) menu_dialog.midasi_dialog(this);
				else go_midasi(id);
			}else{
				search_next(id);
			}
			return true;
		}
		if(seekbar_mode != 1) return false;
		if(!in_rect(x, y, line_seek_x1, line_seek_y1, line_seek_x2, line_seek_y2)) seek_close(true);
		return true;
	}

	void seek_cmd(int id){
		switch(id){
		case 0://決定
			seek_close(true);
			break;
		case 1://戻る
			seek_close(false);
			break;
		case 2://栞
			seek_close(true);
			open_fav(1);
			break;
		case 3://検
			menu_dialog.search_dialog(this);
			break;
		case 4://目
			menu_dialog.midasi_dialog(this);
			break;
		case 5://設定
			seek_close(true);
			sel_menu(4);
			break;
		case 6://前
			before_page();
			break;
		case 7://次
			next_page();
			break;
		case 8://メニュー
			menu_f = !menu_f;
			if(menu_f) fade_in(scbt);
			invalidate();
			break;
		case 9://飛
			menu_dialog.line_dialog(this);
			break;
		}
	}

	boolean in_rect(float x, float y, int x1, int y1, int x2, int y2){
		return x >= x1 && x < x2 && y >= y1 && y < y2;
	}

	//タップした場所による処理
	void tap(float x, float y){
		if(menu_f){
			int id = scbt.in_check((int)x, (int)y);
			if(id >= 0){
				sel_menu(id);
				return;
			}
			menu_f = false;
			if(!seek_tap(x, y)) show_menu(false);
			return;
		}
		if(seek_tap(x, y) || skip_tap(x, y)) return;
		if(in_rect(x, y, scbt_x1, scbt_y1, scbt_x2, scbt_y2)){
			show_menu(true);
			return;
		}
		if(full_tap_next_page){
			next_page();
			return;
		}
		boolean left = in_rect(x, y, page_flip_left_x1, page_flip_left_y1, page_flip_left_x2, page_flip_left_y2);
		boolean right = in_rect(x, y, page_flip_right_x1, page_flip_right_y1, page_flip_right_x2, page_flip_right_y2);
		//縦書きは左が次のページ
		if((left && novel.houkou == 1) || (right && novel.houkou != 1)) next_page();
		else if(left || right) before_page();
	}

	//フリック dx,dyは移動量
	void flick(float dx, float dy){
		if(Math.abs(dx) >= Math.abs(dy)){
			if((dx > 0) == (novel.houkou == 1)) next_page();
			else before_page();
		}else if(suityoku_flick_mode != 0){
			if(dy < 0) next_page();
			else before_page();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		new APILevel5().multi_touch(this, ev);
		old_multi_touch = multi_touch;
		if(draw_mode != 0) return true;
		float x = ev.getX(), y = ev.getY();
		switch(ev.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			down_x = x;
			down_y = y;
			down_time = ev.getEventTime();
			menu_id = -1;
			if(menu_f){
				menu_id = scbt.in_check((int)x, (int)y);
				if(menu_id >= 0){
					scbt.sel_menu(menu_id, 1);
					invalidate();
				}
			}
			if(menu_id < 0 && mode_button() != null){
				int id = mode_button().in_check((int)x, (int)y);
				if(id >= 0) mode_button().sel_menu(id, 1);
				else if(seekbar_mode == 1 && in_rect(x, y, line_seek_x1, line_seek_y1, line_seek_x2, line_seek_y2)){
					seek_drag = true;
					menu_f = false;
					seek_to(x, y);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(seek_drag) seek_to(x, y);
			break;
		case MotionEvent.ACTION_UP:
			float dx = x - down_x, dy = y - down_y;
			long t = ev.getEventTime() - down_time;
			scbt.clear_sel();
			if(mode_button() != null) mode_button().clear_sel();
			if(seek_drag){
				seek_drag = false;
				invalidate();
				break;
			}
			if(Math.abs(dx) < move_limit_x && Math.abs(dy) < move_limit_y){
				if(t >= long_press_time && Math.abs(dx) < long_press_area && Math.abs(dy) < long_press_area){
					long_press(x, y);
				}else if(t < tap_time || !flick_scr){
					tap(x, y);
				}
			}else if(flick_scr && t < flick_time * 3 && !menu_f){
				flick(dx, dy);
			}
			invalidate();
			break;
		}
		return true;
	}

	//長押し
	void long_press(float x, float y){
		long_press_f = true;
		if(menu_f) show_menu(false);
		else if(seekbar_mode != 1 && draw_mode == 0){
			//語の上なら調べ方を選ぶ
			String w = word_at(x, y);
			if(w == null || !menu_dialog.lookup_dialog(this, w)) show_seek(1);
		}
	}

	static boolean in_list(int[] l, int k){
		if(l == null) return false;
		for(int v : l) if(v == k) return true;
		return false;
	}

	//キー操作 処理したらtrue
	boolean key_down(int k){
		if(in_list(next_page_key, k)) { next_page(); return true; }
		if(in_list(before_page_key, k)) { before_page(); return true; }
		if(in_list(next_line_key, k)) { next_line(); return true; }
		if(in_list(before_line_key, k)) { before_line(); return true; }
		boolean tate = novel.houkou == 1;
		switch(k){
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(!volume_key_f) return false;
			next_page();
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if(!volume_key_f) return false;
			before_page();
			return true;
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_PAGE_DOWN:
			next_page();
			return true;
		case KeyEvent.KEYCODE_PAGE_UP:
			before_page();
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if(tate) next_page(); else before_page();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if(tate) before_page(); else next_page();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(key_page_scr) next_page(); else next_line();
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			if(key_page_scr) before_page(); else before_line();
			return true;
		case KeyEvent.KEYCODE_MENU:
			show_menu(!menu_f);
			return true;
		case KeyEvent.KEYCODE_BACK:
			if(!menu_f && seekbar_mode == 0) return false;
			if(seekbar_mode == 3) search_f = 0;
			seek_close(seekbar_mode != 1);
			return true;
		}
		return false;
	}
}
