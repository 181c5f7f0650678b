package mhe.mhenv_free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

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
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		c.drawColor(novel_color.back);
		if(draw_mode == 0 && novel.line_max() > 0){
			if(top_title > 0){
				if(title_str == null) title_str = novel.title;
				c.drawText(title_str, text_x, title_h * 2 / 3, novel.title_paint);
			}
			novel.draw_page(c, novel.now_pos, text_x, text_y, text_w, text_h);
			if(scrbar_w > 0){
				//読んだ位置を下端に表示
				int y = getHeight() - scrbar_w;
				c.drawRect(0, y, getWidth() * (novel.now_pos.line + 1) / novel.line_max(), getHeight(), p_scrbar);
			}
		}
		if(menu_f) scbt.draw_button(c);
	}

	//メニューを表示・消去する
	void show_menu(boolean f){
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
		}
	}

	boolean in_rect(float x, float y, int x1, int y1, int x2, int y2){
		return x >= x1 && x < x2 && y >= y1 && y < y2;
	}

	//タップした場所による処理
	void tap(float x, float y){
		if(menu_f){
			int id = scbt.in_check((int)x, (int)y);
			if(id >= 0) sel_menu(id);
			else show_menu(false);
			return;
		}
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
			if(menu_f){
				menu_id = scbt.in_check((int)x, (int)y);
				if(menu_id >= 0){
					scbt.sel_menu(menu_id, 1);
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			float dx = x - down_x, dy = y - down_y;
			long t = ev.getEventTime() - down_time;
			scbt.clear_sel();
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
		show_menu(!menu_f);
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
		}
		return false;
	}
}
