/*
 * Shows a document page by page on an Android View and turns touches, trackball moves and keys
 * into page, line, seek and menu actions. In text mode novel lays out pages inside a box computed
 * from margin percentages, which set_frames may split into two or four frames. Picture mode shows
 * images from picture_data with fit, zoom, rotation and panning, or reflows analysed columns
 * through layout. Paging goes through next_page/before_page, which may first render the current
 * and next screens into bitmaps and animate a page curl or slide from a Handler runnable.
 * novel.now_pos holds the reading position, while draw_mode, flipping, menu_f and seekbar_mode
 * decide which drawing and input branch acts.
 */
package mhe.mhenv_free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.io.File;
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
import java.util.Locale;
import android.speech.tts.TextToSpeech;

// 文書を表示するビュー
public class mhenv_view extends View {
	//設定から読み込む値
	static int long_press_area_x = 100;
	/**
	 * Extra key codes checked in key_down before its built-in keys; an empty array adds no keys,
	 * and in_list also accepts null.
	 */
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
	/**
	 * When false, a touch that stays still is a tap whatever its length (unless it is a long
	 * press), and a moving touch turns no page in onTouchEvent.
	 */
	boolean flick_scr = true;
	int page_scr_time;
	/**
	 * In milliseconds: gestures shorter than three times this count as flicks in onTouchEvent and
	 * pic_touch, while a drag released under this time commits a slide or analysis fling.
	 */
	int flick_time = 350;
	int tap_time = 350;
	int move_limit_x = 50;
	int trackball_div;
	boolean key_page_scr = true;
	/**
	 * Nonzero lets mostly vertical flicks turn pages, upward meaning next.
	 */
	int suityoku_flick_mode = 1;
	int scrbar_w;
	int moving_dist;
	boolean fps_draw;
	/**
	 * Margins as percentages of screen width or height, used by change_scr_size; the _tate set
	 * applies when novel.houkou is 1.
	 */
	int yohaku_migi_per_tate;
	int yohaku_hidari_per_tate;
	int yohaku_ue_per_tate;
	int yohaku_sita_per_tate;
	int yohaku_migi_per_yoko;
	int yohaku_hidari_per_yoko;
	int yohaku_ue_per_yoko;
	int yohaku_sita_per_yoko;
	/**
	 * Greater than zero reserves a band above the text for the title line.
	 */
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
	/**
	 * Percentage applied on top of the fit scale from pic_fit; set_pic_zoom keeps it between 20
	 * and 1000.
	 */
	int pic_zoom = 100;
	/**
	 * Number of quarter turns, 0 to 3.
	 */
	int pic_rotate;
	boolean volume_key_f;
	boolean page_flip_filter;
	/**
	 * 0 slides pages, any other value uses the pageflip curl.
	 */
	int flip_mode;
	boolean title_midasi_f;
	boolean ana_inv_f;
	/**
	 * Curl animation time in milliseconds; 0 turns curl animation off when flip_mode is nonzero.
	 */
	int flip_speed;
	/**
	 * Horizontal finger speed in px per second, measured in flip_touch, that commits a curl when
	 * flick_page_go is set.
	 */
	int page_flip_sense_x;
	int page_flip_sense_y;
	/**
	 * 1 reflows analysed columns to fit the screen, 2 outlines them on the image, other values
	 * show the plain image.
	 */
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
	/**
	 * Set to 3 when a picture set opens and to 0 on return to text.
	 */
	int state;
	int ana_space_x1;
	int ana_space_x2;
	int ana_space_y1;
	int ana_space_y2;
	Bitmap back_bmp;
	/**
	 * Picture of the current screen during a flip; set to null whenever the layout changes so
	 * flip_bmps allocates it again.
	 */
	Bitmap cacsh_bmp;
	String title_str;
	String sub_title_str;
	/**
	 * Nonzero forces flip_bmps to allocate fresh bitmaps on the next flip.
	 */
	int flip_first_f;
	button seek_button;
	int seek_bar_w;
	int seek_bar_w2;
	/**
	 * Seek bar rectangle; whether it is taller than wide decides seek_dir.
	 */
	int line_seek_x1;
	int line_seek_x2;
	int line_seek_y1;
	int line_seek_y2;
	button scbt;
	/**
	 * Tap area that opens the menu grid scbt.
	 */
	int scbt_x1;
	int scbt_x2;
	int scbt_y1;
	int scbt_y2;
	/**
	 * 1 while reading aloud is on.
	 */
	int talk_in_f;
	button search_button;
	button midasi_button;
	button skip_doc_button;
	/**
	 * Tap zones for page turning; which zone means next depends on writing direction and
	 * draw_mode.
	 */
	int page_flip_left_x1;
	int page_flip_left_x2;
	int page_flip_left_y1;
	int page_flip_left_y2;
	int page_flip_right_x1;
	int page_flip_right_x2;
	int page_flip_right_y1;
	int page_flip_right_y2;
	/**
	 * Highest last line of a displayed page since the document was opened.
	 */
	int kidoku_max;
	/**
	 * 0 idle, 1 a finger is dragging a flip, 2 fl_run is animating.
	 */
	int flipping;
	int search_f;
	/**
	 * 0 none, 1 seek bar, 2 heading buttons, 3 search buttons; mode_button picks the button set
	 * from it.
	 */
	int seekbar_mode;
	/**
	 * Runs the flip animation frames and the picture preload on the UI thread.
	 */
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
	/**
	 * Menu button under the finger at touch down, -1 if none.
	 */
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
	long fade_t, frame_t;//ボタンを薄くし始めた(前に描いた)時刻, 今描いている時刻
	String kabe_err = "";//読めなかった壁紙

	/**
	 * Focusable so key events can reach this view.
	 */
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
		set_frames();
	}

	void change_pdf_bmp_size(){
		novel.imgcsh.pdf_bmp_wx = mhe.screen_wx;
		novel.imgcsh.pdf_bmp_wy = mhe.screen_wy;
	}

	/**
	 * Ends a running animation before dropping the snapshot so the next flip renders the screen
	 * again.
	 */
	void clear_flip_cacsh(){
		if(flipping != 0) flip_end();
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

	/**
	 * Raises kidoku_max to the last line of the page now shown; it never lowers it.
	 */
	void update_kidoku(){
		if(novel.line_max() <= 0) return;
		int l = novel.page_end_line(novel.now_pos, text_w, text_h);
		if(l > kidoku_max) kidoku_max = l;
	}

	/**
	 * Order matters: an allowed animation is tried first, then picture paging, then multi-frame
	 * paging, then one text page. flip_step calls back here through flip_go with fl_lock set,
	 * which makes flip_anim_ok false so the second call really moves. Returns negative when there
	 * is no next page.
	 */
	int next_page(){
		if(flip_anim_ok()) return flip_step(1);
		if(draw_mode != 0) return pic_step(1);
		if(fr_n > 1) return frames_step(1);
		int r = novel.next_page(novel.now_pos, text_w, text_h);
		if(r >= 0) page_changed();
		return r;
	}

	int before_page(){
		if(flip_anim_ok()) return flip_step(-1);
		if(draw_mode != 0) return pic_step(-1);
		if(fr_n > 1) return frames_step(-1);
		int r = novel.before_page(novel.now_pos, text_w, text_h);
		if(r >= 0) page_changed();
		return r;
	}

	/**
	 * Line steps skip animation and frames; in picture mode they become page steps.
	 */
	int next_line(){
		if(draw_mode != 0) return pic_step(1);
		int r = novel.next_line(novel.now_pos, text_w, text_h);
		if(r >= 0) page_changed();
		return r;
	}

	int before_line(){
		if(draw_mode != 0) return pic_step(-1);
		int r = novel.before_line(novel.now_pos, text_w, text_h);
		if(r >= 0) page_changed();
		return r;
	}

	/**
	 * Every position change comes here to update progress, rebuild the title and redraw.
	 */
	void page_changed(){
		update_kidoku();
		title_str = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		//どのボタンも同じ時間だけ濃く(薄く)する
		if(frame_t > fade_t) fade_t = frame_t;
		frame_t = SystemClock.uptimeMillis();
		// While flipping, flip_draw paints the snapshots and only the menu goes on top; if it
		// returns false (no bitmaps, or analysis animation), normal drawing follows.
		if(flipping != 0 && flip_draw(c)){
			draw_menu(c);
			return;
		}
		draw_back(c);
		if(draw_mode != 0){
			draw_pic(c);
			if(mode_button() != null) mode_button().draw_button(c);//PDFの検索
			draw_menu(c);
			return;
		}
		if(draw_mode == 0 && novel.line_max() > 0){
			if(top_title > 0){
				if(title_str == null) title_str = title_text();
				c.drawText(title_str, text_x, title_h * 2 / 3, novel.title_paint);
			}
			draw_frames(c, novel.now_pos);
			if(scrbar_w > 0){
				//読んだ位置を下端に表示
				int y = getHeight() - scrbar_w;
				c.drawRect(0, y, getWidth() * (novel.now_pos.line + 1) / novel.line_max(), getHeight(), p_scrbar);
			}
		}
		draw_over(c);
		draw_menu(c);
	}

	//メニューを表示・消去する
	void show_menu(boolean f){
		if(f && !menu_f) fade_in(scbt);
		if(!f && menu_f){//少しずつ消す
			scbt.visible_f = 0;
			fade_t = SystemClock.uptimeMillis();
		}
		if(f && seekbar_mode == 0 && draw_mode == 0) show_seek(1);//シークバーも出す
		if(!f && seekbar_mode == 1) seek_close(true);
		menu_f = f;
		scbt.clear_sel();
		invalidate();
	}

	//メニューのボタンが押された
	void sel_menu(int id){
		// The menu is hidden first so dialogs and mode changes start from a plain page.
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
			// Font steps by 2 within setting.font_size_min and mhe.maxFontSize: 30 becomes 32; at
			// the limit the size is unchanged and nothing is saved or laid out again.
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
		case 10://行指定 画像はﾍﾟｰｼﾞ指定
			line_dialog(this);
			break;
		case 21://拡大
			pic_zoom_in();
			break;
		case 22://縮小
			pic_zoom_out();
			break;
		case 16://画像回転
			pic_rotate_next();
			break;
		case 14://伸縮ﾓｰﾄﾞ
			pic_zoom_mode_next();
			break;
		case 15://表示位置
			pic_pos_next();
			break;
		case 20://解析ON/OFF
			pic_analysys_onoff();
			break;
		case 7://色設定
			color_dialog(this);
			break;
		case 8://色テーマ
			theme_dialog(this);
			break;
		case 9://壁紙設定
			kabe_dialog(this);
			break;
		case 30://バックライト
			light_dialog(this);
			break;
		case 12://外部フォント
			font_dialog(this);
			break;
		case 31://操作モード
			op_dialog(this);
			break;
		case 11://画像モード
			set_draw_mode(1);
			break;
		case 13://テキストモード
			set_draw_mode(0);
			break;
		case 5://検索
			search_dialog(this);
			break;
		case 17://見出し検索
			if(novel.midasi_list.size() == 0) Toast.makeText(mhe, "見出しがありません", Toast.LENGTH_SHORT).show();
			else show_seek(2);
			break;
		case 6://しおり＋
			add_siori();
			break;
		case 1002://検索(PDF)
			pdf_search_dialog();
			break;
		case 1001://見出し検索(PDF)
			pdf_midasi_dialog();
			break;
		case 50://読み上げ
			talk_start();
			break;
		case 51://停止
			talk_stop();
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
		// Copies the first pg_n entries so the loop works from a fixed list of this page's lines
		// and columns.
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
				// The reading is appended once at the ruby start, then j jumps to the range end or
				// column end: ruby 3..5 at j=3 appends the reading, sets j to 4, and the loop
				// continues at 5. A range cut by the column end is not read again in the next
				// column because j is past r.s there.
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

	/**
	 * Extends over neighbours of the same kind, up to 15 before j and 15 including j. In "今日は晴れ"
	 * with j=0, the kanji run stops before は and the result is "今日". Symbols give null.
	 */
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
		// The saved line comes from get_save_line rather than the raw display line.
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
			// lastIndexOf is skipped for negative start so a backward search at position 0 moves
			// on to the previous line.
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
		// Across the column the box sits one line spacing inside the edge: left of it in vertical
		// writing, below it in horizontal.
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
		// Shows the current heading instead of the document title when title_midasi_f is set and a
		// heading precedes the position.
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

	/**
	 * Stops changing alpha once it reached 255 for a shown button or 0 for a hidden one.
	 */
	void fade(button b){
		if(b.visible_f == 1 ? b.alpha >= 255 : b.alpha <= 0) return;
		b.alpha_change(200, frame_t, fade_t, this);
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

	/**
	 * Saves the position so "back" in seek mode can return to it.
	 */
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

	/**
	 * Fraction along the bar clamped to 0..1; for direction 2 it is reversed, so a touch 75%
	 * across gives 0.25.
	 */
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
		// max is at least 1 so a one-line document divides safely.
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
		// The box around the position text is centred on the screen with half a font size of
		// padding at each side.
		RectF r = new RectF((getWidth() - w) / 2 - fs / 2, getHeight() / 2 - fs * 3 / 2, (getWidth() + w) / 2 + fs / 2, getHeight() / 2 + fs / 2);
		c.drawRoundRect(r, seek_button.kado, seek_button.kado, seek_button.back_paint_fill);
		c.drawText(s, (getWidth() - w) / 2, getHeight() / 2, p);
	}

	//メニューの格子 消すときは薄くしながら
	void draw_menu(Canvas c){
		// Skips drawing only when the menu is closed and the grid is either still marked visible
		// or faded out completely.
		if(!menu_f && (scbt.visible_f == 1 || scbt.alpha <= 0)) return;
		fade(scbt);
		scbt.draw_button(c);
	}

	//ページの上に描くもの
	void draw_over(Canvas c){
		// Order of layers: search hits, then the next-document button at the end, then the seek
		// bar, then the mode buttons.
		if(draw_mode != 0 || novel.line_max() <= 0) return;
		if(search_f != 0) draw_hits(c);
		if(at_end()) draw_skip(c);
		if(seekbar_mode == 1) draw_seek(c);
		button b = mode_button();
		if(b != null){
			fade(b);
			b.draw_button(c);
		}
	}

	//最後のページを表示している
	boolean at_end(){
		if(novel.line_max() <= 0) return false;
		novel.make_page(novel.now_pos, text_w, text_h);
		// The page after the current one would start at pg_next; negative means none.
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
		// While closed, the button is shifted left so only a font_size-wide part reaching to its
		// left edge plus font_size shows, the same strip skip_tap accepts.
		c.translate(-skip_doc_button.pos[0].width() + skip_doc_button.font_size, 0);
		skip_doc_button.draw_button(c);
		c.restore();
	}

	/**
	 * The first tap on the strip opens the button and saves that state; once open, only button 0
	 * opens the next document. Paths outside mhenv.sd_path are refused.
	 */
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
				if(draw_mode != 0) novel.imgcsh.clear_img_cacsh();//PDFの色を消す
				seek_close(true);
			}else if(seekbar_mode == 2){
				if(id == 3) midasi_dialog(this);
				else go_midasi(id);
			}else if(draw_mode != 0){
				// In picture mode the search starts one page away from the current one so it moves
				// on to a new hit page.
				pdf_search(pic_page + (id == 0 ? 1 : -1), id == 0 ? 1 : -1);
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
			search_dialog(this);
			break;
		case 4://目
			midasi_dialog(this);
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
			line_dialog(this);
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
		if(flip_touch(ev)) return true;
		if(draw_mode != 0 && pic_touch(ev)) return true;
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
				// A long press must stay within long_press_area as well as the wider tap limits.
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
		else if(draw_mode == 0 && (seekbar_mode != 1 || mhenv.longpress_search_seek_f)){
			//語の上なら調べ方を選ぶ(画面上の文字列検索) シーク中はlongpress_search_seek_fのときだけ
			String w = screen_text_search_f ? word_at(x, y) : null;
			if((w == null || !lookup_dialog(this, w)) && seekbar_mode != 1) show_seek(1);
		}
	}

	//trackball 文書はtrackball_div px動いたらキーと同じ向きにページ送り 画像はドラッグと同じに動かす(trackball_div_pic %)
	float tb_x, tb_y;
	@Override
	public boolean onTrackballEvent(MotionEvent ev){
		if(ev.getAction() != MotionEvent.ACTION_MOVE) return super.onTrackballEvent(ev);
		if(draw_mode != 0){
			pic_ox += (int)(ev.getX() * trackball_div_pic / 100);
			pic_oy += (int)(ev.getY() * trackball_div_pic / 100);
			invalidate();
			return true;
		}
		tb_x += ev.getX();
		tb_y += ev.getY();
		if(Math.abs(tb_x) >= trackball_div){
			if((tb_x < 0) == (novel.houkou == 1)) next_page(); else before_page();
			tb_x = tb_y = 0;
		}else if(Math.abs(tb_y) >= trackball_div){
			if(tb_y > 0) next_page(); else before_page();
			tb_x = tb_y = 0;
		}
		return true;
	}

	static boolean in_list(int[] l, int k){
		if(l == null) return false;
		for(int v : l) if(v == k) return true;
		return false;
	}

	//キー操作 処理したらtrue
	boolean key_down(int k){
		fl_how = 2;
		if(draw_mode != 0 && (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT)){
			if(k == KeyEvent.KEYCODE_DPAD_LEFT) next_page(); else before_page();
			return true;
		}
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
			// Returns false when nothing is open so the key can go on to the activity; otherwise
			// the open bar closes, and only seek mode returns to its start position.
			if(!menu_f && seekbar_mode == 0) return false;
			if(seekbar_mode == 3) search_f = 0;
			seek_close(seekbar_mode != 1);
			return true;
		}
		return false;
	}

	// ******************** 画像ビュワー(draw_mode 1) ********************
	picture_data pd;//フォルダ(書庫)の画像の一覧
	String txt_head;//画像ビュワーの間 テキストのfile_headとpic_listを預かる
	List<String> txt_pics;
	int pic_pos_no;//表示位置 0:中央 1:右上 2:左上 3:右下 4:左下
	int pic_lim_x, pic_lim_y;//pic_ox,pic_oyの動ける範囲
	int drag_ox, drag_oy, pinch_base;
	boolean pic_moved;
	Paint pic_paint = new Paint();

	//画像ビュワーを開く page<0ならpathの画像から keepなら拡大・位置をそのまま
	int open_pic(String path, int page, boolean keep){
		if(path == null) return -1;
		picture_data p = new picture_data();
		p.mhenv = mhe;
		p.initial_data(path);
		if(p.get_size() <= 0) return -1;
		if(page >= 0) p.now_page = Math.min(page, p.get_size() - 1);
		if(draw_mode == 0){
			txt_head = novel.file_head;
			txt_pics = novel.pic_list;
		}
		//layoutなどはnovelのfile_head+get_image_pic_name(n)で画像を読む
		List<String> names = new ArrayList<String>();
		for(picture_data.pic_data d : p.list) names.add(d.fn);
		novel.file_head = p.data_path;
		novel.pic_list = names;
		pd = p;
		draw_mode = 1;
		state = 3;
		//PDFのページならメニューに検索・見出し検索
		novel.load_pdf_mode = p.data_path.toLowerCase().endsWith(".pdf/") ? 1 : 0;
		if(novel.load_pdf_mode != 0) change_pdf_bmp_size();
		setting.set_screen_item(mhe);
		menu_f = false;
		pic_page = p.now_page;
		if(!keep){
			pic_zoom = 100;
			pic_pos_no = init_pos_no();
			set_pic_pos();
		}
		invalidate();
		return 0;
	}

	// ******************** PDF ********************
	//開いているPDF(ページのフォルダx.pdf/の/を除く)
	String pdf_name(){
		return pd.data_path.substring(0, pd.data_path.length() - 1);
	}

	//検索する語を聞き、今のページから探す
	void pdf_search_dialog(){
		final android.widget.EditText et = new android.widget.EditText(mhe);
		et.setSingleLine(true);
		if(mhe.search_str != null) et.setText(mhe.search_str);
		new android.app.AlertDialog.Builder(mhe).setTitle("検索").setView(et)
			.setPositiveButton("OK", (d, w) -> {
				String s = et.getText().toString().trim();
				if(s.length() == 0) return;
				mhe.search_str = s;
				if(pdf_search(pic_page, 1)) show_seek(3);
				else Toast.makeText(mhe, "「" + s + "」は見つかりませんでした", Toast.LENGTH_SHORT).show();
			})
			.setNegativeButton("中止", null).show();
	}

	//fromのページからdir(1:後へ -1:前へ)の向きに探し、見つかったページへ 端まで行ったら反対の端から
	boolean pdf_search(int from, int dir){
		int n = pd.get_size();
		for(int i = 0; i < n; i++){
			int pg = ((from + dir * i) % n + n) % n;
			String r = plugin.pdf_searchPage(pdf_name(), mhe.search_str, pg, mhe);
			if(r == null || r.length() == 0) continue;
			search_f = 1;
			novel.imgcsh.clear_img_cacsh();//見つけた語に色を付けて描き直す
			pic_goto(pg);
			return true;
		}
		return false;
	}

	//見出し(PDFのしおり)の一覧 押したページへ
	void pdf_midasi_dialog(){
		String s = plugin.pdf_getOutlineInternal(pdf_name(), mhe);
		final List<c_midasi> l = new ArrayList<c_midasi>();
		int cur = -1;
		if(s != null) for(String r : s.split("\n")){
			String[] v = r.split("\t", 3);//段階 ページ(0から) 題
			if(v.length < 3) continue;
			c_midasi m = new c_midasi();
			m.level = Math.min(Integer.parseInt(v[0]), c_midasi.indent.length - 1);
			int pg = Integer.parseInt(v[1]);
			m.line = (pg < 0) ? -1 : pg + 1;//ページ(1から)を出す
			m.text = v[2];
			if(m.line > 0 && pg <= pic_page) cur = l.size();
			l.add(m);
		}
		if(l.size() == 0){
			Toast.makeText(mhe, "見出しがありません", Toast.LENGTH_SHORT).show();
			return;
		}
		android.widget.ListView lv = new android.widget.ListView(mhe);
		lv.setAdapter(new ArrayAdapterMidasi(mhe, l, cur));
		lv.setSelection(Math.max(cur, 0));
		final android.app.AlertDialog d = new android.app.AlertDialog.Builder(mhe).setTitle("目次").setView(lv).setNegativeButton("閉じる", null).show();
		lv.setOnItemClickListener((a, view, i, id) -> {
			d.dismiss();
			if(l.get(i).line > 0) pic_goto(l.get(i).line - 1);
		});
	}

	//0:テキスト 1:画像 (メニューの画像ﾓｰﾄﾞ/ﾃｷｽﾄﾓｰﾄﾞ)
	void set_draw_mode(int m){
		if(m == draw_mode) return;
		if(m != 0){
			//テキストの文書のフォルダの画像
			if(open_pic(mhe.sd.search_file_pic(mhe.file_path + mhe.file_name, mhe), -1, false) < 0){
				Toast.makeText(mhe, "画像がありません", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		if(txt_pics == null || novel.line_max() <= 0) return;
		novel.file_head = txt_head;
		novel.pic_list = txt_pics;
		txt_pics = null;
		draw_mode = 0;
		state = 0;
		menu_f = false;
		// When a picture file was opened, the file name and path point back to the loaded text.
		if(novel_data.check_pic_name(mhe.file_name) == 1){
			//画像から入ったときは読み込んであるテキストへ
			mhe.file_path = novel.file_head;
			mhe.file_name = novel.title;
		}
		invalidate();
	}

	/**
	 * sel_init_pos 1 gives top-left, 2 gives centre, other values top-right.
	 */
	int init_pos_no(){
		return sel_init_pos == 1 ? 2 : sel_init_pos == 2 ? 0 : 1;
	}

	//表示位置の番号から位置を決める(端はpic_matrixで合わせる)
	void set_pic_pos(){
		final int[] sx = {0, -1, 1, -1, 1}, sy = {0, 1, 1, -1, -1};
		pic_ox = sx[pic_pos_no % 5] * 100000;
		pic_oy = sy[pic_pos_no % 5] * 100000;
		if(getWidth() > 0) pic_matrix(pic_bmp(), getWidth(), getHeight());
	}

	//表示している画像 読めなければエラーの画像
	Bitmap pic_bmp(){
		// Falls back to the error image when there is no picture data or no bitmap.
		flip_page_bitmap f = (pd == null) ? null : pd.get_flip_bmp();
		return (f == null) ? novel.err_img : f.bmp;
	}

	//伸縮モードの倍率 0:全体を表示 1:余白最小(画面を埋める) 2:原寸 rw,rhは回した後の大きさ
	float pic_fit(int rw, int rh, int w, int h){
		float sx = w / (float)rw, sy = h / (float)rh;
		if(pic_zoom_mode == 1) return Math.max(sx, sy);
		if(pic_zoom_mode == 2) return 1;
		return Math.min(sx, sy);
	}

	//画像を画面に置く行列 pic_ox/pic_oy(画像の中心の画面の中心からのずれ)は動ける範囲に直す
	Matrix pic_matrix(Bitmap b, int w, int h){
		int bw = b.getWidth(), bh = b.getHeight();
		boolean r90 = (pic_rotate & 1) != 0;
		int rw = r90 ? bh : bw, rh = r90 ? bw : bh;
		float s = pic_fit(rw, rh, w, h) * pic_zoom / 100f;
		pic_lim_x = Math.max(0, (int)(rw * s - w) / 2);
		pic_lim_y = Math.max(0, (int)(rh * s - h) / 2);
		pic_ox = Math.max(-pic_lim_x, Math.min(pic_lim_x, pic_ox));
		pic_oy = Math.max(-pic_lim_y, Math.min(pic_lim_y, pic_oy));
		Matrix m = new Matrix();
		m.setTranslate(-bw / 2f, -bh / 2f);
		m.postRotate(pic_rotate * 90);
		m.postScale(s, s);
		m.postTranslate(w / 2f + pic_ox, h / 2f + pic_oy);
		return m;
	}

	void draw_pic(Canvas c){
		if(sel_pic_analysys == 1 && ana_format()){
			draw_ana(c);
			return;
		}
		Bitmap b = pic_bmp();
		// scale_f above 0 filters scaled bitmaps; above 1 also adds anti-aliasing and dithering.
		pic_paint.setFilterBitmap(scale_f > 0);
		pic_paint.setAntiAlias(scale_f > 1);
		pic_paint.setDither(scale_f > 1);
		Matrix m = pic_matrix(b, getWidth(), getHeight());
		c.drawBitmap(b, m, pic_paint);
		if(sel_pic_analysys == 2 && b != novel.err_img) draw_ana_info(c, b, m);
		if(sel_pic_preload) pic_preload();
	}

	//次の画像を先に読んでおく
	void pic_preload(){
		final picture_data p = pd;
		if(p == null || p.now_page + 1 >= p.get_size()) return;
		final String fn = p.data_path + p.list.get(p.now_page + 1).fn;
		fhandler.post(new Runnable(){
			public void run(){
				if(p == pd && novel.imgcsh.get_img_cacsh(fn) < 0) novel.imgcsh.get_image(fn, 1);
			}
		});
	}

	//画像のページを進める(d=1)・戻す(d=-1)
	int pic_step(int d){
		if(pd == null) return -1;
		if(sel_pic_analysys == 1 && ana_format()) return ana_step(d);
		int r = (d > 0) ? pd.next_page() : pd.before_page();
		if(r < 0) return -1;
		pic_changed();
		return 0;
	}

	//n番目(0から)の画像へ
	void pic_goto(int n){
		if(pd == null || pd.get_size() <= 0) return;
		pd.now_page = Math.max(0, Math.min(n, pd.get_size() - 1));
		pic_changed();
	}

	/**
	 * Every page change restarts at the first analysed column and the initial display position.
	 */
	void pic_changed(){
		pic_page = pd.now_page;
		pic_line = 0;
		ana_key = null;
		pic_pos_no = init_pos_no();
		set_pic_pos();
		//画像から開いたときは今の画像を文書として覚える
		if(novel_data.check_pic_name(mhe.file_name) == 1) mhe.file_name = pd.list.get(pic_page).fn;
		invalidate();
	}

	/**
	 * Offsets scale with the zoom so the same image point stays at screen centre: 100 to 125 turns
	 * an offset of 80 into 100.
	 */
	void set_pic_zoom(int z){
		z = Math.max(20, Math.min(1000, z));
		pic_ox = pic_ox * z / pic_zoom;
		pic_oy = pic_oy * z / pic_zoom;
		pic_zoom = z;
		invalidate();
	}

	void pic_zoom_in(){
		// 100 becomes 125; zoom_out turns 125 back into 100, and 20 stays 20 because 16 is clamped
		// up.
		set_pic_zoom(Math.max(pic_zoom * 5 / 4, pic_zoom + 1));
	}

	void pic_zoom_out(){
		set_pic_zoom(pic_zoom * 4 / 5);
	}

	//90度ずつ回す
	void pic_rotate_next(){
		pic_rotate = (pic_rotate + 1) & 3;
		pic_ox = pic_oy = 0;
		invalidate();
	}

	void pic_zoom_mode_next(){
		pic_zoom_mode = (pic_zoom_mode + 1) % 3;
		pic_zoom = 100;
		pic_ox = pic_oy = 0;
		invalidate();
	}

	void pic_pos_next(){
		pic_pos_no = (pic_pos_no + 1) % 5;
		set_pic_pos();
		invalidate();
	}

	//画像ビュワーのタッチ ドラッグで移動 ピンチで拡大縮小 ページの場所のタップとフリックでページ送り
	//処理しなかったものはテキストと同じ処理(メニュー・長押し)へ
	boolean pic_touch(MotionEvent ev){
		float x = ev.getX(), y = ev.getY();
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			drag_ox = pic_ox;
			drag_oy = pic_oy;
			pic_moved = false;
			return false;
		case MotionEvent.ACTION_POINTER_DOWN:
			pinch_base = pic_zoom;
			pic_moved = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			if(menu_f) return true;
			if(multi_touch >= 2 && pinch_zoom){
				double d0 = Math.hypot(pinch_x2 - pinch_x1, pinch_y2 - pinch_y1);
				double d1 = Math.hypot(multi_x2 - multi_x1, multi_y2 - multi_y1);
				// Scale follows the finger distance: base 100, start distance 200, now 300 gives
				// 150. Start distances of 10 px or less are ignored.
				if(d0 > 10) set_pic_zoom((int)(pinch_base * d1 / d0));
				return true;
			}
			if(ana_key != null && sel_pic_analysys == 1 && multi_touch < 2){
				// An analysis drag starts only after move_limit_x horizontally; ana_px starts at
				// down_x so the first move counts the whole distance.
				if(!pic_moved && Math.abs(x - down_x) < move_limit_x) return true;
				if(!pic_moved) ana_px = down_x;
				pic_moved = true;
				ana_off += (x - ana_px) * scroll_speed_pic_ana / 100f;
				ana_px = x;
				ana_norm();
				invalidate();
				return true;
			}
			if((pic_lim_x > 0 || pic_lim_y > 0) && multi_touch < 2
					&& (pic_moved || Math.abs(x - down_x) >= move_limit_x || Math.abs(y - down_y) >= move_limit_y)){
				pic_moved = true;
				pic_ox = drag_ox + (int)(x - down_x);
				pic_oy = drag_oy + (int)(y - down_y);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if(pic_moved && ana_key != null && sel_pic_analysys == 1 && multi_touch < 2){
				ana_release(x - down_x, ev.getEventTime() - down_time);
				pic_moved = false;
				return true;
			}
			if(pic_moved || menu_f) return pic_moved;
			float dx = x - down_x, dy = y - down_y;
			long t = ev.getEventTime() - down_time;
			if(Math.abs(dx) < move_limit_x && Math.abs(dy) < move_limit_y){
				if(t >= long_press_time || in_rect(x, y, scbt_x1, scbt_y1, scbt_x2, scbt_y2)) return false;
				if(mode_button() != null && mode_button().in_check((int)x, (int)y) >= 0) return false;
				//右から左へ読むので左が次
				if(full_tap_next_page || in_rect(x, y, page_flip_left_x1, page_flip_left_y1, page_flip_left_x2, page_flip_left_y2)) next_page();
				else if(in_rect(x, y, page_flip_right_x1, page_flip_right_y1, page_flip_right_x2, page_flip_right_y2)) before_page();
				else return false;
				return true;
			}
			if(flick_scr && t < flick_time * 3){
				if(Math.abs(dx) >= Math.abs(dy)){ if(dx > 0) next_page(); else before_page(); }
				else if(suityoku_flick_mode != 0){ if(dy < 0) next_page(); else before_page(); }
			}
			return true;
		}
		return false;
	}

	// ******************** 見開き・段組 ********************
	int fr_n = 1;//1画面のページ(枠)の数
	/**
	 * Up to four frames: two pages times two columns.
	 */
	int[] fr_x = new int[4], fr_y = new int[4];
	Paint fr_paint = new Paint();

	//見開き(左右2ページ)と段組(縦書きは上下、横書きは左右に2段)の枠 text_w,text_hは1枠の大きさになる
	void set_frames(){
		boolean tate = novel.houkou == 1;
		int g = novel.font_size, pn = mihiraki_set ? 2 : 1, dn = dangumi_set ? 2 : 1;
		int pw = (text_w - (pn - 1) * g) / pn;
		int bw = tate ? pw : (pw - (dn - 1) * g) / dn;
		int bh = tate ? (text_h - (dn - 1) * g) / dn : text_h;
		if(bw < g || bh < g) pn = dn = 1;
		fr_n = pn * dn;
		if(fr_n == 1){
			fr_x[0] = text_x;
			fr_y[0] = text_y;
			return;
		}
		for(int p = 0; p < pn; p++){
			//縦書きは右のページが先
			int px = text_x + (tate ? pn - 1 - p : p) * (pw + g);
			for(int d = 0; d < dn; d++){
				fr_x[p * dn + d] = tate ? px : px + d * (bw + g);
				fr_y[p * dn + d] = tate ? text_y + d * (bh + g) : text_y;
			}
		}
		text_w = bw;
		text_h = bh;
	}

	//1画面分(fr_n枠)進める・戻す
	int frames_step(int d){
		c_line_pos p = new c_line_pos();
		p.copy(novel.now_pos);
		for(int i = 0; i < fr_n; i++){
			int r = (d > 0) ? novel.next_page(p, text_w, text_h) : novel.before_page(p, text_w, text_h);
			if(r < 0){
				if(d > 0 || i == 0) return -1;
				break;
			}
		}
		novel.now_pos.copy(p);
		page_changed();
		return 0;
	}

	//枠ごとにページを描く 余白・罫線・見開きの影も
	void draw_frames(Canvas c, c_line_pos pos){
		if(yohaku_draw_f == 0){
			//余白を描かない(黒)
			c.save();
			// Clipping out every frame leaves only the margins to be filled black.
			for(int i = 0; i < fr_n; i++) c.clipOutRect(fr_x[i], fr_y[i], fr_x[i] + text_w, fr_y[i] + text_h);
			c.drawColor(Color.BLACK);
			c.restore();
		}
		c_line_pos p = pos;
		for(int i = 0; i < fr_n; i++){
			// Each later frame starts where the previous one ends; drawing stops at the last page.
			if(i > 0){
				c_line_pos q = new c_line_pos();
				q.copy(p);
				if(novel.next_page(q, text_w, text_h) < 0) break;
				p = q;
			}
			novel.draw_page(c, p, fr_x[i], fr_y[i], text_w, text_h);
			if(line_draw_f_text != 0) draw_rules(c, fr_x[i], fr_y[i]);
		}
		// start_pos is saved and restored because flip_setup relies on the same pf between flips.
		if(mihiraki_set && flip_pf()){
			int sp = pf.start_pos;
			pf.wx = getWidth() / 2;
			pf.wy = getHeight();
			pf.oy = pf.zoom_x = pf.zoom_y = 0;
			pf.zoom = 1;
			pf.draw_sep_shadow(c, 0);
			pf.start_pos = sp;
		}
	}

	//行の間の罫線(直前のdraw_pageの列)
	void draw_rules(Canvas c, int x, int y){
		fr_paint.setColor(novel_color.moji);
		fr_paint.setAlpha(60);
		boolean tate = novel.houkou == 1;
		float e = tate ? x + text_w : y;
		for(int i = 0; i < novel.pg_n; i++){
			e += tate ? -novel.pg_thick[i] : novel.pg_thick[i];
			if(tate) c.drawLine(e, y, e, y + text_h, fr_paint);
			else c.drawLine(x, e, x + text_w, e, fr_paint);
		}
	}

	// ******************** ページめくり ********************
	// flip_mode 0:スクロール(ドラッグで動き、フリックとtap_scrのタップはpage_scr_timeで滑る) 1,2:pageflipのめくり
	// めくりは前後のページを画像にしてから動かす 文書の位置はめくりが決まったときに進める
	pageflip pf;
	Bitmap fl_bmp;//めくった先のページ(今のページはcacsh_bmp)
	int fl_how = 2;//最後の操作 0:タップ 1:フリック 2:キーなど
	int fl_mode;//1:めくり 2:スクロール
	int fl_dir, fl_sgn, fl_ox;
	boolean fl_lock, fl_try, fl_commit;
	float fl_off, fl_a0, fl_a1, fl_b0, fl_b1, fl_vx, fl_px;
	long fl_t0, fl_pt, fl_ft;
	int fl_ms, fl_frames, fl_fps;
	c_line_pos fl_sp = new c_line_pos();
	int[] fl_si = new int[6];
	String fl_fn;
	Paint fl_paint = new Paint();

	/**
	 * Pictures and vertical text read right to left, which fixes slide and curl directions.
	 */
	boolean rtl(){
		return draw_mode != 0 || novel.houkou == 1;
	}

	/**
	 * Creates pf on first use; if construction throws, flip bitmaps cannot be made and flip_step
	 * pages without animation.
	 */
	boolean flip_pf(){
		if(pf == null){
			try{
				pf = new pageflip(mhe);
			}catch(Exception e){
				return false;
			}
		}
		return true;
	}

	//ページ送りを動かして見せるか
	boolean flip_anim_ok(){
		if(fl_lock || getWidth() <= 0 || getVisibility() != VISIBLE) return false;
		if(flipping != 0) flip_end();
		if(flip_mode != 0) return flip_speed > 0;
		return page_scr_time > 0 && (fl_how == 1 || (fl_how == 0 && (ana_on() ? tap_scr_pic_ana : tap_scr)));
	}

	//今の画面を画像にする
	void render(Bitmap b){
		int f = flipping;
		boolean m = menu_f;
		flipping = 0;
		menu_f = false;
		b.eraseColor(novel_color.back);
		onDraw(new Canvas(b));
		flipping = f;
		menu_f = m;
	}

	boolean flip_bmps(){
		int w = getWidth(), h = getHeight();
		if(w <= 0 || h <= 0 || !flip_pf()) return false;
		if(flip_first_f != 0 || cacsh_bmp == null || cacsh_bmp.getWidth() != w || cacsh_bmp.getHeight() != h){
			cacsh_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			fl_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			flip_first_f = 0;
		}
		return true;
	}

	//今の位置を覚える・戻す
	void flip_snap(boolean save){
		if(save){
			fl_sp.copy(novel.now_pos);
			fl_si = new int[]{kidoku_max, pd == null ? 0 : pd.now_page, pic_page, pic_ox, pic_oy, pic_pos_no, pic_line};
			fl_fn = mhe.file_name;
			return;
		}
		novel.now_pos.copy(fl_sp);
		kidoku_max = fl_si[0];
		if(pd != null) pd.now_page = fl_si[1];
		pic_page = fl_si[2];
		pic_ox = fl_si[3];
		pic_oy = fl_si[4];
		pic_pos_no = fl_si[5];
		pic_line = fl_si[6];
		ana_key = null;
		ana_off = 0;
		mhe.file_name = fl_fn;
	}

	//d方向の1ページ
	int flip_go(int d){
		fl_lock = true;
		int r = (d > 0) ? next_page() : before_page();
		fl_lock = false;
		return r;
	}

	//今のページと次のページの画像を作る(位置はそのまま) できなければfalse
	boolean flip_prepare(int d){
		if(!flip_bmps()) return false;
		render(cacsh_bmp);
		flip_snap(true);
		if(flip_go(d) < 0) return false;
		render(fl_bmp);
		flip_snap(false);
		fl_dir = d;
		return true;
	}

	static flip_page_bitmap fpb(Bitmap b, int x1, int x2){
		flip_page_bitmap f = new flip_page_bitmap();
		f.bmp = b;
		f.x1 = x1;
		f.x2 = x2;
		f.y2 = b.getHeight();
		return f;
	}

	//めくりの形 左の角(縦書き・画像の次)か右の角か、下の角か
	void flip_setup(boolean bottom){
		int w = getWidth(), h = getHeight();
		boolean left = (fl_dir > 0) == rtl(), sp = mihiraki_set && draw_mode == 0;
		pf.wx = sp ? w / 2 : w;
		pf.wy = h;
		pf.oy = pf.zoom_x = pf.zoom_y = 0;
		pf.zoom = 1;
		pf.hw_acr = new APILevel11().is_hw_accel(this) ? 1 : 0;
		pf.filter_on = page_flip_filter ? 1 : 0;
		pf.page_color = novel_color.back;
		pf.shadow_draw_f = 1;
		fl_ox = (!left && sp) ? w / 2 : 0;
		pf.set_back_bmp1(fpb(cacsh_bmp, 0, pf.wx));
		pf.set_back_bmp2(sp ? fpb(cacsh_bmp, pf.wx, w) : null);
		//めくった下に出るページと、めくった紙の裏
		if(sp){
			pf.set_bmp2(left ? fpb(fl_bmp, 0, pf.wx) : fpb(fl_bmp, pf.wx, w));
			pf.set_bmp1(left ? fpb(fl_bmp, pf.wx, w) : fpb(fl_bmp, 0, pf.wx));
		}else{
			pf.set_bmp2(fpb(fl_bmp, 0, w));
			pf.set_bmp1(null);
		}
		pf.start_pos = (left ? 0 : 2) + (bottom ? 1 : 0);
		fl_mode = 1;
	}

	float corner_x(){
		return pf.start_pos < 2 ? fl_ox : fl_ox + pf.wx;
	}

	float corner_y(){
		return (pf.start_pos & 1) != 0 ? pf.wy : 0;
	}

	/**
	 * The turning corner ends a full page width beyond the spine side.
	 */
	float end_x(){
		return pf.start_pos < 2 ? fl_ox + 2 * pf.wx : fl_ox - pf.wx;
	}

	//キー・タップ・フリックでのページ送り 位置はすぐ進めて、絵だけ動かす
	int flip_step(int d){
		if(!flip_bmps()) return flip_go(d);
		render(cacsh_bmp);
		int r = flip_go(d);
		fl_how = 2;
		if(r < 0) return r;
		render(fl_bmp);
		fl_dir = d;
		fl_commit = true;
		if(flip_mode != 0){
			flip_setup(true);
			anim(corner_x(), end_x(), pf.wy, pf.wy, flip_speed);
		}else{
			fl_mode = 2;
			fl_sgn = slide_sgn(d);
			anim(0, fl_sgn * slide_len(), 0, 0, page_scr_time);
		}
		return r;
	}

	//スクロールの向き(今のページが動く向き) 縦書き・画像は右、横書きは上が次
	int slide_sgn(int d){
		// Forward in right-to-left reading moves the old page right (+1); in horizontal text it
		// moves up (-1).
		return rtl() ? d : -d;
	}

	int slide_len(){
		return rtl() ? getWidth() : getHeight();
	}

	/**
	 * Linear from a0 to a1 and b0 to b1 over ms: 0 to 1080 over 300 ms gives 540 at 150 ms. Any
	 * queued frame is removed first so only one runnable runs.
	 */
	void anim(float a0, float a1, float b0, float b1, int ms){
		fl_a0 = a0;
		fl_a1 = a1;
		fl_b0 = b0;
		fl_b1 = b1;
		fl_ms = Math.max(ms, 1);
		fl_t0 = SystemClock.uptimeMillis();
		flipping = 2;
		fhandler.removeCallbacks(fl_run);
		fhandler.post(fl_run);
	}

	Runnable fl_run = new Runnable(){
		public void run(){
			if(flipping != 2) return;
			float t = Math.min(1f, (SystemClock.uptimeMillis() - fl_t0) / (float)fl_ms);
			float a = fl_a0 + (fl_a1 - fl_a0) * t, b = fl_b0 + (fl_b1 - fl_b0) * t;
			if(fl_mode == 1){
				pf.move_x = a;
				//角を少し持ち上げる
				pf.move_y = b - (fl_commit && fl_a0 == corner_x() ? (float)Math.sin(Math.PI * t) * pf.wy / 8 * ((pf.start_pos & 1) != 0 ? 1 : -1) : 0);
			}else if(fl_mode == 3){
				ana_off = a;
			}else{
				fl_off = a;
			}
			invalidate();
			// Frames repeat every 16 ms until t reaches 1.
			if(t >= 1) flip_end();
			else fhandler.postDelayed(this, 16);
		}
	};

	void flip_end(){
		fhandler.removeCallbacks(fl_run);
		flipping = 0;
		fl_mode = 0;
		if(pf != null) pf.clear_bmp();
		invalidate();
	}

	//めくっている間の絵
	boolean flip_draw(Canvas c){
		if(cacsh_bmp == null || fl_bmp == null || fl_mode == 3) return false;
		if(fl_mode == 1){
			c.save();
			pf.ox = 0;
			pf.page_draw_back(c);
			pf.ox = fl_ox;
			pf.page_draw(c);
			if(mihiraki_set && draw_mode == 0) pf.draw_sep_shadow(c, 0);
			c.restore();
		}else{
			float o = fl_off, n = fl_off - fl_sgn * slide_len();
			c.drawColor(novel_color.back);
			if(rtl()){
				c.drawBitmap(cacsh_bmp, o, 0, null);
				c.drawBitmap(fl_bmp, n, 0, null);
			}else{
				c.drawBitmap(cacsh_bmp, 0, o, null);
				c.drawBitmap(fl_bmp, 0, n, null);
			}
		}
		if(fps_draw){
			long t = SystemClock.uptimeMillis();
			fl_frames++;
			if(t - fl_ft >= 1000){
				fl_fps = (int)(fl_frames * 1000 / Math.max(1, t - fl_ft));
				fl_frames = 0;
				fl_ft = t;
			}
			fl_paint.setColor(Color.RED);
			fl_paint.setTextSize(novel.font_size);
			c.drawText(fl_fps + " fps", 4, novel.font_size + 4, fl_paint);
		}
		return true;
	}

	//めくり・スクロールのドラッグ 処理したらtrue
	boolean flip_touch(MotionEvent ev){
		float x = ev.getX(), y = ev.getY();
		long t = ev.getEventTime();
		int a = ev.getActionMasked();
		if(a == MotionEvent.ACTION_DOWN){
			fl_how = 2;
			if(flipping != 0) flip_end();
			fl_px = x;
			fl_pt = t;
			fl_vx = 0;
			down_x = x;
			down_y = y;
			down_time = t;
			fl_try = !menu_f && seekbar_mode == 0 && multi_touch < 2 && !(draw_mode != 0 && (pic_lim_x > 0 || pic_lim_y > 0)) && (draw_mode != 0 || novel.line_max() > 0)
					&& !(flip_mode == 0 && ana_on());
			if(!fl_try || flip_mode == 0) return false;
			boolean l = in_rect(x, y, page_flip_left_x1, page_flip_left_y1, page_flip_left_x2, page_flip_left_y2);
			boolean r = in_rect(x, y, page_flip_right_x1, page_flip_right_y1, page_flip_right_x2, page_flip_right_y2);
			//メニューの場所はどのモードでもメニュー
			if(!(l || r) || in_rect(x, y, scbt_x1, scbt_y1, scbt_x2, scbt_y2) || !flip_prepare(l == rtl() ? 1 : -1)) return false;
			flip_setup(y > getHeight() / 2);
			pf.move_x = x;
			pf.move_y = y;
			flipping = 1;
			invalidate();
			return true;
		}
		if(a == MotionEvent.ACTION_MOVE){
			if(t > fl_pt){
				// Finger speed along x in px per second from the last two moves.
				fl_vx = (x - fl_px) * 1000 / (t - fl_pt);
				fl_px = x;
				fl_pt = t;
			}
			if(flipping == 1 && fl_mode == 1){
				pf.move_x = x;
				pf.move_y = y;
				invalidate();
				return true;
			}
			float dd = rtl() ? x - down_x : y - down_y, od = rtl() ? y - down_y : x - down_x;
			if(flipping == 0 && fl_try && flip_mode == 0 && Math.abs(dd) >= move_limit_x && Math.abs(dd) > Math.abs(od)){
				fl_try = false;
				int sg = dd > 0 ? 1 : -1;
				if(!flip_prepare(rtl() ? sg : -sg)) return false;
				fl_mode = 2;
				fl_sgn = sg;
				flipping = 1;
			}
			if(flipping == 1 && fl_mode == 2){
				// The offset follows the drag only in the chosen direction, capped at one page
				// length.
				fl_off = (fl_sgn > 0) ? Math.max(0, Math.min(dd, slide_len())) : Math.min(0, Math.max(dd, -slide_len()));
				invalidate();
				return true;
			}
			return false;
		}
		if(a == MotionEvent.ACTION_UP){
			boolean tap = Math.abs(x - down_x) < move_limit_x && Math.abs(y - down_y) < move_limit_y;
			fl_how = tap ? 0 : 1;
			if(flipping != 1) return false;
			long dt = t - down_time;
			if(fl_mode == 1){
				boolean left = pf.start_pos < 2;
				float mid = fl_ox + pf.wx / 2f, v = left ? fl_vx : -fl_vx;
				// A curl commits when the finger passes the page middle toward the far side,
				// flicks fast enough with flick_page_go, or taps quickly.
				fl_commit = (left ? x > mid : x < mid) || (flick_page_go && v >= page_flip_sense_x) || (tap && dt < tap_time);
				if(fl_commit) flip_go(fl_dir);
				anim(x, fl_commit ? end_x() : corner_x(), y, corner_y(), flip_speed);
				if(tap && dt >= long_press_time) long_press(x, y);
				return true;
			}
			float o = Math.abs(fl_off);
			// Page length 1080: an offset of 600 commits; an offset of 100 released within
			// flick_time also commits when at least move_limit_x.
			fl_commit = o > slide_len() / 2 || (dt < flick_time && o >= move_limit_x);
			if(fl_commit){
				flip_go(fl_dir);
				anim(fl_off, fl_sgn * slide_len(), 0, 0, page_scr_time);
			}else if(line_adj_f && draw_mode == 0){
				//行に合わせて止める
				float pitch = novel.font_size + novel.line_sp();
				int k = Math.round(o / pitch), i = 0;
				fl_lock = true;
				for(; i < k; i++) if(((fl_dir > 0) ? next_line() : before_line()) < 0) break;
				fl_lock = false;
				anim(fl_off, fl_sgn * i * pitch, 0, 0, line_adj_time);
			}else{
				anim(fl_off, 0, 0, 0, page_scr_time);
			}
			return true;
		}
		return false;
	}

	// ******************** 画像解析の表示(sel_pic_analysys 1:列を並べ直す 2:解析した列を枠で表示) ********************
	layout lay;
	/**
	 * Key of the inputs of the last read_info/format; ana_format rebuilds only when it changes.
	 */
	String ana_key;//read_info/formatした条件 nullなら作り直す
	int ana_start;//画面の右端の列(format_dataのline_no)
	int ana_z = 100;
	float ana_off, ana_px;//ドラッグで右へずらした量(px)
	Paint ana_paint = new Paint();

	/**
	 * Built once with the view size at its first use.
	 */
	layout ana_layout(){
		if(lay == null) lay = new layout(mhe, getWidth(), getHeight());
		return lay;
	}

	//解析ができたとき
	void ana_reset(){
		ana_key = null;
		invalidate();
	}

	boolean ana_on(){
		return draw_mode != 0 && sel_pic_analysys == 1;
	}

	//解析ON/OFF OFFはpic_analysys_infoなら列の枠を出す
	void pic_analysys_onoff(){
		sel_pic_analysys = (sel_pic_analysys == 1) ? (pic_analysys_info ? 2 : 0) : 1;
		ana_key = null;
		ana_off = 0;
		invalidate();
	}

	//今の画像と前後の画像を読み、画面の高さの列に並べ直す
	boolean ana_format(){
		if(pd == null || getWidth() <= 0) return false;
		int z = Math.max(10, pic_ana_zoom), w = getWidth(), h = getHeight();
		String k = novel.file_head + "," + pic_page + "," + w + "," + h + "," + z + "," + ana_space_x1 + "," + ana_space_x2 + "," + ana_space_y1 + "," + ana_space_y2;
		layout l = ana_layout();
		if(k.equals(ana_key)) return l.format_ok != 0;
		ana_key = k;
		ana_z = z;
		l.read_info(pic_page, pic_page, pic_page > 0 ? pic_page - 1 : -1, pic_page < pd.get_size() - 1 ? pic_page + 1 : -1);
		l.format(pic_page, (w - ana_space_x1 - ana_space_x2) * 100 / z, (h - ana_space_y1 - ana_space_y2) * 100 / z, z);
		int b = ana_base(pic_page);
		if(l.format_ok == 0 || b < 0) return false;
		// Start column is the image's first column plus pic_line, kept inside the formatted range.
		ana_start = Math.max(0, Math.min(b + pic_line, l.ver_line_max - 1));
		return true;
	}

	//列cの最初のもの
	int ana_first(int c){
		for(int i = 0; i < lay.format_data.line_max; i++) if(lay.format_data.line_no[i] == c) return i;
		return -1;
	}

	//画像pの最初の列
	int ana_base(int p){
		for(int i = 0; i < lay.format_data.line_max; i++) if(lay.format_data.page[i] == p) return lay.format_data.line_no[i];
		return -1;
	}

	int ana_page(int c){
		int i = ana_first(c);
		return (i < 0) ? -1 : lay.format_data.page[i];
	}

	int ana_x(int c){
		int i = ana_first(c);
		return (i < 0) ? 0 : lay.format_data.x[i];
	}

	int ana_w(int c){
		int w = 0;
		for(int i = 0; i < lay.format_data.line_max; i++){
			if(lay.format_data.line_no[i] == c) w = Math.max(w, lay.format_data.x2[i] - lay.format_data.x1[i]);
		}
		return w;
	}

	//列sを右端にしたときの列cの左端
	int ana_left(int s, int c){
		return getWidth() - ana_space_x2 - (ana_w(s) + ana_x(c) - ana_x(s)) * ana_z / 100;
	}

	//列sと次の列の右端の間
	float ana_pitch(int s){
		return (ana_x(s + 1) - ana_x(s) + ana_w(s) - ana_w(s + 1)) * ana_z / 100f;
	}

	//列sを画面の右端にする 画像が変われば読み直す
	void ana_set(int s){
		int p = ana_page(s);
		if(p < 0) return;
		ana_start = s;
		pic_line = s - ana_base(p);
		if(p != pic_page){
			pd.now_page = pic_page = p;
			if(novel_data.check_pic_name(mhe.file_name) == 1) mhe.file_name = pd.list.get(p).fn;
			ana_key = null;
		}
		invalidate();
	}

	//画面1つ分進める・戻す
	int ana_step(int d){
		int s = ana_start, n = lay.ver_line_max, c;
		if(d > 0){
			//入りきった列の次から 最後の画像の後ろの空の列(画像の数のページ)へは行かない
			for(c = s + 1; c < n && ana_left(s, c) >= ana_space_x1; c++);
			if(c >= n || ana_page(c) < 0 || ana_page(c) >= pd.get_size()) return -1;
		}else{
			if(s <= 0) return -1;
			for(c = s - 1; c > 0 && ana_left(c - 1, s - 1) >= ana_space_x1; c--);
		}
		ana_off = 0;
		ana_set(c);
		return 0;
	}

	//ドラッグの量を列の移動にする
	void ana_norm(){
		int n = lay.ver_line_max;
		while(ana_off > 0 && ana_start + 1 < n && ana_off >= ana_pitch(ana_start)){
			ana_off -= ana_pitch(ana_start);
			ana_set(ana_start + 1);
		}
		while(ana_off < 0 && ana_start > 0){
			ana_off += ana_pitch(ana_start - 1);
			ana_set(ana_start - 1);
		}
		if(ana_off < 0) ana_off = 0;
	}

	//ドラッグを離した 速ければ画面送り、line_adj_f_pic_anaなら列に合わせる
	void ana_release(float dx, long t){
		if(flick_scr_pic_ana && t < flick_time && Math.abs(dx) >= move_limit_x){
			ana_off = 0;
			if(dx > 0) next_page(); else before_page();
			return;
		}
		if(!line_adj_f_pic_ana || ana_off == 0) return;
		float pt = ana_pitch(ana_start);
		if(ana_off > pt / 2 && ana_start + 1 < lay.ver_line_max){
			ana_off -= pt;
			ana_set(ana_start + 1);
		}
		fl_mode = 3;
		anim(ana_off, 0, 0, 0, line_adj_time_pic_ana);
	}

	void draw_ana(Canvas c){
		// Zero limits make flip_touch and pic_touch treat the reflowed view as not pannable.
		pic_lim_x = pic_lim_y = 0;
		int p = ana_page(ana_start), w = getWidth();
		c.save();
		c.clipRect(ana_space_x1, 0, w - ana_space_x2, getHeight());
		lay.draw_line_info(p, c, ana_start - ana_base(p), w - ana_space_x2 - ana_w(ana_start) * ana_z / 100, 0, ana_z, null, (int)-ana_off, 0, ana_space_y1, ana_inv_f);
		if(line_draw_f_pic != 0){
			//列の間の線
			ana_paint.setColor(Color.GRAY);
			for(int i = 1; i < lay.line_x_draw_screen_max; i++){
				float x = lay.line_x_draw_screen[i - 1] + ana_off - 2;
				c.drawLine(x, ana_space_y1, x, getHeight() - ana_space_y2, ana_paint);
			}
		}
		c.restore();
	}

	//解析した列を画像の上に枠で描く
	void draw_ana_info(Canvas c, Bitmap b, Matrix m){
		layout l = ana_layout();
		l.read_info(pic_page, pic_page, -1, -1);
		ana_key = null;
		ana_paint.setColor(Color.RED);
		ana_paint.setStyle(Paint.Style.STROKE);
		for(int i = 0; i < l.line_max; i++){
			layout.line_c o = l.line_info[i];
			if(o.page != pic_page || o.style != 0 || o.ana_wx <= 1) continue;
			float r = b.getWidth() / (float)o.ana_wx;
			android.graphics.RectF f = new android.graphics.RectF(o.line_obj.x1 * r, o.line_obj.y1 * r, o.line_obj.x2 * r, o.line_obj.y2 * r);
			m.mapRect(f);
			c.drawRect(f, ana_paint);
		}
		ana_paint.setStyle(Paint.Style.FILL);
	}

	// ******************** メニューから開くダイアログ ********************

	//1行を聞く 空ならcbは呼ばない
	static AlertDialog ask(Context c, String title, String init, boolean num, final java.util.function.Consumer<String> cb){
		final EditText et = new EditText(c);
		et.setSingleLine(true);
		if(num) et.setInputType(InputType.TYPE_CLASS_NUMBER);
		if(init != null) et.setText(init);
		return new AlertDialog.Builder(c).setTitle(title).setView(et)
			.setPositiveButton("OK", (d, w) -> {
				String s = et.getText().toString().trim();
				if(s.length() > 0) cb.accept(s);
			})
			.setNegativeButton("中止", null).show();
	}

	//行指定 1行目から数える 画像はﾍﾟｰｼﾞ指定
	static void line_dialog(final mhenv_view v){
		final boolean pic = v.draw_mode != 0;
		ask(v.mhe, (pic ? "ﾍﾟｰｼﾞ指定 (1〜" + v.pd.get_size() : "行指定 (1〜" + v.novel.line_max()) + ")", null, true, s -> {
			try{
				if(pic) v.pic_goto(Integer.parseInt(s) - 1);
				else v.go_line(Integer.parseInt(s) - 1);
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

	/**
	 * Values outside 0..255 are clamped, non-numbers keep the current value. Each channel is
	 * stored in the current theme and saved under a key built from channel, theme number and
	 * colour index.
	 */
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
	static void pick_file(final Context c, String dir, final String[] exts, final String title, final String off, final java.util.function.BiConsumer<String, String> cb){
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
				cb.accept(null, null);
			}else if(n.equals("../")){
				String p = d0.substring(0, d0.length() - 1);
				pick_file(c, p.substring(0, p.lastIndexOf('/') + 1), exts, title, off, cb);
			}else if(n.endsWith("/")){
				pick_file(c, d0 + n, exts, title, off, cb);
			}else{
				cb.accept(d0, n);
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
		// At least 1% is set, so the OK button never blanks the screen; -1 hands brightness back
		// to the device.
		lp.screenBrightness = (p < 0) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.max(p, 1) / 100f;
		w.setAttributes(lp);
	}

	//操作モード タップとフリックでのページ送り
	static void op_dialog(final mhenv_view v){
		String[] it = {"左右のタップとフリックでページ送り", "画面全体のタップで次のページ", "タップだけでページ送り(フリックなし)"};
		// Maps the two flags to the three choices: full-screen tap is 1, taps without flicks is 2,
		// otherwise 0.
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
		// Kind 3 sends a search intent with the word as extra; the others open a web URL with the
		// word encoded, plus a suffix for kind 1.
		Intent it = (k == 3) ? new Intent("colordict.intent.action.SEARCH").putExtra("EXTRA_QUERY", w)
			: new Intent(Intent.ACTION_VIEW, Uri.parse(look_url[k] + Uri.encode(w) + (k == 1 ? "/m0u/" : "")));
		try{
			c.startActivity(it);
		}catch(ActivityNotFoundException e){
			Toast.makeText(c, "開けるアプリがありません", Toast.LENGTH_SHORT).show();
		}
	}

	// ******************** 読み上げ TextToSpeechでページごとに読み、読み終えたら次のページへ ********************
	TextToSpeech tts;
	boolean talk_ready;
	int talk_serial;//ページの終わりを知るための番号

	/**
	 * The engine is made once and speaking starts in talk_init when it is ready; completion
	 * callbacks are posted to the UI thread.
	 */
	void talk_start(){
		talk_in_f = 1;
		setting.set_screen_item(mhe);
		if(tts == null){
			tts = new TextToSpeech(mhe, status -> talk_init(status));
			tts.setOnUtteranceCompletedListener(id -> post(() -> talk_done(id)));
		}else if(talk_ready){
			speak_page();
		}
	}

	void talk_init(int status){
		if(status != TextToSpeech.SUCCESS){
			Toast.makeText(mhe, "読み上げを使えません", Toast.LENGTH_SHORT).show();
			talk_stop();
			return;
		}
		talk_ready = true;
		tts.setLanguage(Locale.JAPANESE);
		if(talk_in_f != 0) speak_page();
	}

	//今のページを読む 読点で切るときは読点ごとに分けて読む 空のページは飛ばす
	void speak_page(){
		String s = page_text();
		while(s.trim().length() == 0){
			if(next_page() < 0){
				talk_stop();
				return;
			}
			s = page_text();
		}
		String[] parts = touten_cut_f ? s.split("(?<=、)") : new String[]{s};
		talk_serial++;
		for(int i = 0; i < parts.length; i++){
			tts.speak(parts[i], (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, (i == parts.length - 1) ? "page" + talk_serial : "part");
		}
	}

	//ページを読み終えたら次のページ
	void talk_done(String id){
		if(talk_in_f == 0 || !id.equals("page" + talk_serial)) return;
		// Reading stops when the view is hidden or the document ends.
		if(getVisibility() != android.view.View.VISIBLE || next_page() < 0){
			talk_stop();
			return;
		}
		speak_page();
	}

	void talk_stop(){
		talk_in_f = 0;
		// The engine is shut down and dropped, so the next talk_start creates and initialises a
		// new one.
		if(tts != null) tts.shutdown();
		tts = null;
		talk_ready = false;
		setting.set_screen_item(mhe);
		invalidate();
	}
}
