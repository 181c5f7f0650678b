/*
 * Holds the settings screen and the static helpers that move options between the default
 * SharedPreferences, the mhenv object and its viewer. load_setting reads every option into env. It
 * then calls effect_setting, which clamps values, rebuilds buffers and caches and calls
 * set_screen_item to lay out the touch buttons, and finally calls init_color, which rebuilds the
 * palette from a theme when the color loop has set color_load_f. The save_* helpers write reading
 * position, history and bookmarks back, each with its own synchronous commit. backup_setting
 * gathers chosen keys into the static backup_str as NUL-delimited records that save_backup_file
 * writes as UTF-8, and restore_setting parses such a file back into preferences, while the
 * activity keeps the headline checkbox enabled only while the title display mode is above 0.
 */
package mhe.mhenv_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

//SharedPreferences --> Preferenceの変化を取得できる
public class setting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Builds the screen from R.xml.setting before any findPreference call, because the lookups
	 * only find preferences once the resource is inflated; then sets the headline checkbox's
	 * enabled state once, since the change listener is only registered from onResume on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		if(mhenv.sdk_ver<19){//4.4未満ではナビゲーションバー設定を無効にする
			// The cast assumes the key names a ListPreference in R.xml.setting; on older systems
			// the item stays visible but cannot be changed.
			ListPreference navi_bar_mode_pref = (ListPreference) findPreference("navi_bar_mode");
			navi_bar_mode_pref.setEnabled(false);
		}
		set_enable();//見出し表示の有効無効を切り替え
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		System.out.println("setting config changed!!");
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Registers on the same SharedPreferences the screen edits, so every saved change calls
		// onSharedPreferenceChanged while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no callbacks reach this activity while it is
		// paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	//上にタイトル表示の設定値にしたがって、見出し表示の有効無効を切り替える
	void set_enable(){
		// The title mode is stored by the ListPreference as a numeric string; any value above 0
		// enables the headline checkbox, and 0 or below disables it, so "0" disables and "2"
		// enables. A missing preference or a non-numeric value throws inside the try and is only
		// logged, leaving the checkbox as it was.
		try{
			ListPreference top_title_pref = (ListPreference) findPreference("mheview_top_title");//上にタイトル表示
			CheckBoxPreference midasi_pref = (CheckBoxPreference) findPreference("mheview_top_title_midasi");// 横書き時に見出しを表示する
			int title_mode = Integer.parseInt(top_title_pref.getValue());
			if(title_mode>0)midasi_pref.setEnabled(true);
			else midasi_pref.setEnabled(false);
		}catch(Exception e){
			System.out.println("preference change error");
			e.printStackTrace();
		}
	}
	
	//オプションが変更されたら、致命的なエラーが起こる場合項目を有効無効にする
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Runs for every changed key, not only the title mode, so the headline checkbox is
		// re-evaluated after any edit; the prefs and key arguments are not consulted.
		set_enable();
	}

	//描画するフォントの最大サイズ設定
	final static int font_size_min=5;
	/**
	 * effect_setting uses this as the lower bound of maxFontSize rather than as a ceiling: the
	 * limit derived from the display is raised to at least 80.
	 */
	final static int font_size_max=80;
	
	/**
	 * Accumulates the backup text: backup_setting resets it to an empty string, backup_int,
	 * backup_str and backup_bool append one record each, and save_backup_file writes the whole
	 * string out.
	 */
	static String backup_str;
	
	
	/**
	 * 0 means load_setting found every red, green, blue and alpha entry of the current palette; 1
	 * makes init_color rebuild the palette from theme defaults. load_setting resets it to 0 before
	 * its color loop, and set_color can raise it to 1.
	 */
	static int color_load_f;//色設定のロードに失敗したことを表すフラグ
	/**
	 * Set to 1 at the start of load_setting; nothing in this class clears it again.
	 */
	static int load_setting_f;
	

	//保存された色設定を適用する
	static void set_color(mhenv env){
		// Copies each palette entry of the active color mode into novel_color, skipping an entry
		// with any negative component and flagging color_load_f instead, then calls color_setting
		// once after the whole palette is in place. Example: entry 3 with r = -1 leaves
		// novel_color's entry 3 as it was and sets the flag.
		for(int i=0;i<novel_color.color_rgb.length;i++){//色設定の適用
			int r= env.color_r[env.color_mode][i];
			int g= env.color_g[env.color_mode][i];
			int b= env.color_b[env.color_mode][i];
			int a= env.color_a[env.color_mode][i];
			if(r<0||g<0||b<0||a<0)color_load_f=1;//未定義の色が見つかった場合ロード失敗
			else{
				novel_color.set_no_rgba(i, r, g, b, a);
			}
		}
		novel_color.color_setting();
	}
	
	//色設定 デフォルト設定を適用する場合、ここで参照される
	public static void init_color(mhenv env){//loadできなかったら、デフォルトからload
		// Fast path for a complete stored palette: it is applied directly and the title text and
		// scroll bar take the moji color. The code below runs only when load_setting found missing
		// or invalid entries.
		if(color_load_f==0){
			set_color(env);
			env.mheview.novel.title_paint.setColor(novel_color.moji);
			env.mheview.p_scrbar.setColor(novel_color.moji);
			return;
		}
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(env);
	    SharedPreferences.Editor edit = prefs.edit();

	    // The theme is chosen by mhe_2.color_mode, which load_setting clamps to 0..4, matching the
	    // five cases; init_novel_color runs before the theme call, which then sets the palette for
	    // that mode.
	    int color_set = env.mhe_2.color_mode;//セットしたい色設定
	    novel_color.init_novel_color();
		switch(color_set){
		case 0:
			novel_color.white_color();
			break;
		case 1:
			novel_color.black_color();
			break;
		case 2:
			novel_color.black_red();
			break;
		case 3:
			novel_color.yellow_color();
			break;
		case 4:
			novel_color.blue_white();
			break;
		}
		
		//デフォルトの色をenvとSettingに保存
		for(int i=0;i<novel_color.color_rgb.length;i++){
			env.color_r[color_set][i]=novel_color.color_r[i];
			env.color_g[color_set][i]=novel_color.color_g[i];
			env.color_b[color_set][i]=novel_color.color_b[i];
			env.color_a[color_set][i]=novel_color.color_a[i];
			edit.putString("COLOR_R"+color_set+":"+i, ""+novel_color.color_r[i]);
			edit.putString("COLOR_G"+color_set+":"+i, ""+novel_color.color_g[i]);
			edit.putString("COLOR_B"+color_set+":"+i, ""+novel_color.color_b[i]);
			edit.putString("COLOR_A"+color_set+":"+i, ""+novel_color.color_a[i]);
		}
		// commit writes the defaults to storage synchronously before the palette is applied.
		edit.commit();
		set_color(env);//色の設定実行

		// Same order as the fast path: the palette is applied first, and only then is
		// novel_color.moji read for the title paint and scroll bar.
		env.mheview.novel.title_paint.setColor(novel_color.moji);
		env.mheview.p_scrbar.setColor(novel_color.moji);
	}
	
	//bitmapの設定をARGB_8888に固定する
	static void set_bmpcfg(){
		// Fixes the bitmap format to 32-bit ARGB; effect_setting calls this first, so the
		// bmpcfg_no that load_setting read from "bitmap_depth" is replaced by 0 here.
		mhenv.bmpcfg=Bitmap.Config.ARGB_8888;
		mhenv.bmpcfg_no=0;
	}
	
	/**
	 * Applies the values load_setting put into env: clamps ranges, resolves the viewer state,
	 * converts margin percentages to pixels, resets font metrics, rebuilds the screen buffer and
	 * every layout cache, then lays out the touch buttons. The cache clears come after set_font
	 * and change_scr_size, so the next formatting starts from the new font and size.
	 */
	public static void effect_setting(mhenv env){
		
		set_bmpcfg();//bmpの設定
		env.mheview.novel.title_paint.setColor(novel_color.moji);//文字列の色変更を適用
		env.mheview.novel.midasi_ok_f = 0;//ここまででの見出し設定はなかったことにする
		env.maxFontSize = font_size_max;
		// The limit is one eighth of the shorter display side, raised to at least font_size_max: a
		// 1080x1920 display gives 1080/8 = 135, while 480x800 gives 60, which becomes 80.
		env.maxFontSize = (mhenv.display_width>mhenv.display_height)?mhenv.display_height/8:mhenv.display_width/8;

		if(env.maxFontSize<font_size_max) env.maxFontSize = font_size_max;
		System.out.println("maxFontSize:"+env.maxFontSize);
		
		// Font size is clamped to 6..maxFontSize and ruby size to 3..maxFontSize once the limit is
		// known, so a stored size of 150 becomes 135 on the 1080-wide example.
		if(env.mheview.novel.font_size<6)env.mheview.novel.font_size=6;//フォントサイズの範囲修正
		if(env.mheview.novel.font_size>env.maxFontSize)env.mheview.novel.font_size=env.maxFontSize;
		
		if(env.mheview.novel.rubi_font_size<3)env.mheview.novel.rubi_font_size=3;//ルビのみの範囲修正
		if(env.mheview.novel.rubi_font_size>env.maxFontSize)env.mheview.novel.rubi_font_size=env.maxFontSize;
		
		// Stroke widths are floats kept within 0.0..5.0; load_setting applies the same bounds, and
		// repeating them here keeps the range when effect_setting is called on its own.
		if(env.mheview.novel.moji_line_w<0.0f)env.mheview.novel.moji_line_w = 0.0f;
		if(env.mheview.novel.moji_line_w>5.0f)env.mheview.novel.moji_line_w = 5.0f;
		if(env.mheview.novel.moji_line_rubi_w<0.0f)env.mheview.novel.moji_line_rubi_w = 0.0f;
		if(env.mheview.novel.moji_line_rubi_w>5.0f)env.mheview.novel.moji_line_rubi_w = 5.0f;
		
		if(env.mheview.scrbar_w<0)env.mheview.scrbar_w=0;
		if(env.mheview.scrbar_w>100)env.mheview.scrbar_w=100;
		
		//パスかファイル名が設定されていない場合初期化する
		if(env.mhe_2.kabegami_path.length()<=0 || env.mhe_2.kabegami_name.length()<=0){
			env.mhe_2.kabegami_path =mhenv.sd_path+"";
			env.mhe_2.kabegami_name ="";
			env.kabegami_f = 0;
		}
		//パスかファイル名が設定されていない場合初期化する
		if(env.mhe_2.ext_font_path.length()<=0 || env.mhe_2.ext_font_name.length()<=0){
			env.mhe_2.ext_font_path =mhenv.sd_path+"";
			env.mhe_2.ext_font_name ="";
			env.mhe_2.ext_font_f = 0;
		}
		
		//画像ビュワーとテキストビュワーの初期設定
		if(env.mheview.draw_mode==0) {//テキストビュワーの場合
			if(env.mheview.state!=2) env.mheview.state=0;//初期状態に移動
		}
		else env.mheview.state=3;
		
		env.set_orientation();//画面の向きを合わせる
		
		//画像解析の情報表示OFFなのに、解析ありに設定してある場合を修正
		if(env.mheview.pic_analysys_info&&(env.mheview.sel_pic_analysys==0))env.mheview.sel_pic_analysys=2;
		if((!env.mheview.pic_analysys_info)&&(env.mheview.sel_pic_analysys!=1))env.mheview.sel_pic_analysys=0;

		//解析のパーセントから実際の余白位置を計算
		env.mheview.ana_space_x1=env.screen_wx*env.mheview.ana_space_x1_per/100;
		env.mheview.ana_space_x2=env.screen_wx*env.mheview.ana_space_x2_per/100;
		env.mheview.ana_space_y1=env.screen_wy*env.mheview.ana_space_y1_per/100;
		env.mheview.ana_space_y2=env.screen_wy*env.mheview.ana_space_y2_per/100;

		//フォント設定初期化
		env.mheview.novel.set_font();
		env.mheview.novel.set_line_space(env.mheview.novel.line_space_sel);
		env.mheview.novel.set_char_space(env.mheview.novel.char_space_sel);
		
		//バッファをクリア・作り直し
		env.mheview.change_scr_size(env.screen_wx,env.screen_wy);
		
		//すべてフォーマットからやり直し
		env.mheview.novel.clear_format_cacsh();
		// Formatted pages, cached images, title strings and the cached bitmap are all dropped, so
		// the next draw formats again from the start under the new settings.
		env.mheview.novel.imgcsh.clear_img_cacsh();
		env.mheview.title_str=null;
		env.mheview.sub_title_str=null;
		env.mheview.cacsh_bmp=null;
		env.mheview.clear_pic_layout_cacsh();

		// The button layout is rebuilt after the screen buffers and caches; change_pdf_bmp_size is
		// called last.
		set_screen_item(env);
		env.mheview.change_pdf_bmp_size();
	}
	
	//フリックページ設定などをするページ
	//画面上のページ移動を適用・画面の大きさの変更適用などの処理を行う
	public static void set_screen_item(mhenv env){
		//画面に表示されるアイテムの設定
		env.mheview.clear_flip_cacsh();//フリックページキャッシュクリア
		// These resets run on every call, so a cached background, title text or flip page drawn
		// for an old layout is not reused; flip_first_f = 1 marks the next flip as the first one.
		env.mheview.back_bmp=null;//背景キャッシュクリア
		env.mheview.flip_first_f=1;//めくり 初回ステータス
		env.mheview.title_str=null;//タイトルキャッシュクリア
		env.mheview.sub_title_str=null;//サブタイトルキャッシュクリア
		
		// min_side is the shorter of screen_wx and screen_wy, so the seek strip is one tenth of
		// that side in both layouts.
		int min_side = env.screen_wx;//最小サイズを決める
		//表示項目のサイズ調整
		if(min_side>env.screen_wy)min_side=env.screen_wy;//最小サイズを決める
		env.mheview.seek_button.clear_button();
		// Only horizontal text (houkou 0) in text mode (draw_mode 0) with flip_mode 0 gets the
		// seek strip along the right edge; every other combination uses the bottom-edge layout in
		// the else branch.
		if(env.mheview.novel.houkou==0&&env.mheview.draw_mode==0&&
			env.mheview.flip_mode==0){
			// For a 1080x1920 screen: min_side is 1080, seek_bar_w is 108 and seek_bar_w2 is 97.
			env.mheview.seek_bar_w=min_side*1/10;//画面の上下・左右に移動項目や設定項目が出てくる
			env.mheview.seek_bar_w2=env.mheview.seek_bar_w*9/10;
			// The strip spans the full height at the right: on the 1080x1920 example it covers x
			// 972..1080 and y 0..1920.
			env.mheview.line_seek_x1=env.screen_wx-env.mheview.seek_bar_w;
			env.mheview.line_seek_x2=env.screen_wx;
			env.mheview.line_seek_y1=0;
			env.mheview.line_seek_y2=env.screen_wy;

			env.mheview.seek_button.clear_button();//シークバー設定

			// With seek_button.font_size 30 and a 1920 screen height: bw = 120, y2 = 1920-3-43 =
			// 1874, y1 = 1814, x2 = 972-3-120 = 849 and x1 = 849-120-5 = 724. The button with id 0
			// then spans 724..844 and id 1 spans 849..969, both just left of the strip.
			int bw=env.mheview.seek_button.font_size*4;
			int y2=env.mhe_2.screen_wy-3-env.mheview.seek_bar_w*4/10;
			int y1=y2-env.mheview.seek_button.font_size*2;
			int x2=env.mheview.line_seek_x1-3-bw;
			int x1=x2-bw-5;
			int bs=5;
			env.mheview.seek_button.add_button(0, "決定",x1,y1,x2-bs,y2,null);
			env.mheview.seek_button.add_button(1, "戻る",x2,y1,x2+bw,y2,null);
			x1=x1-bs; 
			// b_s1 and b_s2 scale the icon insets with the font: 30/6 = 5 and 30/12+1 = 3. The
			// numeric groups after each drawable are passed straight to add_button, which decides
			// their use.
			int b_s1=env.mheview.seek_button.font_size/6;//画像の幅を決める
			
			int b_s2=(env.mheview.seek_button.font_size/12)+1;//画像との幅を決める　画像とずれなくするため
			// The menu button (id 8) sits at the top left, moved down by title_adj_y, a square of
			// about font_size*2 plus small offsets; the bottom layout places it the same way.
			env.mheview.seek_button.add_button(8, "栞",3,5+env.title_adj_y,env.mheview.seek_button.font_size*2+3,env.mheview.seek_button.font_size*2+5+env.title_adj_y,R.drawable.menu,3,5,b_s1,b_s1);
			
			// The left column stacks upward from the bookmark button (id 2) at x 3..bx, each step
			// being i = font_size*2+b_s1, 65 with font 30. Image mode without PDF adds only jump
			// (id 9); text mode or PDF adds search (3), contents (4) and jump (9), with jump
			// lifted by an extra b_s1.
			int bx=env.mheview.seek_button.font_size*2+3;
			int i=env.mheview.seek_button.font_size*2+b_s1;
			env.mheview.seek_button.add_button(2, "栞",3,y1,bx,y2,R.drawable.siori_icon,b_s2,b_s2,b_s1,env.screen_wy-y2);//栞

			if(env.mheview.draw_mode!=0&&env.mheview.novel.load_pdf_mode==0){//画像モードの場合ジャンプボタン
				env.mheview.seek_button.add_button(9, "飛", 3,y1-b_s1-i,bx,y2-b_s1-i,R.drawable.jump_icon,b_s2,b_s2,b_s1,b_s1);
			}
			else{//テキストモード
				env.mheview.seek_button.add_button(3, "検", 3,y1-i,bx,y2-i,R.drawable.search_icon,b_s2,b_s2,b_s1,b_s2);//検索
				env.mheview.seek_button.add_button(4, "目", 3,y1-i*2,bx,y2-i*2,R.drawable.mokuji_icon,b_s2,b_s1,b_s1,b_s2);//目次			
				env.mheview.seek_button.add_button(9, "飛", 3,y1-i*3-b_s1,bx,y2-i*3-b_s1,R.drawable.jump_icon,b_s2,b_s2,b_s1,b_s1);
			}

			// The settings (5), previous (6) and next (7) row fills the gap between the left
			// column and the id 0 button, one third each minus b_s1, but no wider than
			// font_size*3+b_s1. With the numbers above x1 first drops to 719, space = (719-63)/3-5
			// = 213 is capped to 95, giving 68..158, 163..253 and 258..348.
			int space = (x1-bx)/3-b_s1;
			int sp2=env.mheview.seek_button.font_size*3+b_s1;//3文字分の幅
			if(sp2<=space)space=sp2;//それぞれに4文字はつらいので小さいほうにあわせる
			x1=bx+b_s1;
			x2=x1+space;
			int wp=x2-b_s1;
			env.mheview.seek_button.add_button(5, "設", x1,y1,wp,y2,R.drawable.search_list,b_s2,b_s2,b_s2,env.screen_wy-y2);//設定
			env.mheview.seek_button.add_button(6, "前", x2,y1,wp+space,y2,R.drawable.up_arrow,b_s2,b_s2,b_s2,env.screen_wy-y2);
			env.mheview.seek_button.add_button(7, "次", x1+space*2,y1,wp+space*2,y2,R.drawable.down_arrow,b_s2,b_s2,b_s2,env.screen_wy-y2);
			//次
		}
		else{//縦書きの場合//上にシークバーと設定項目
			// Bottom layout: the strip takes the last tenth of min_side across the full width; on
			// 1080x1920 line_seek_y1 is 1812, so the buttons end at y 1809.
			env.mheview.seek_bar_w=min_side/10;//画面の上下・左右に移動項目や設定項目が出てくる
			env.mheview.seek_bar_w2=env.mheview.seek_bar_w*9/10;
			env.mheview.line_seek_x1=0;
			env.mheview.line_seek_x2=env.screen_wx;
			env.mheview.line_seek_y1=env.screen_wy-env.mheview.seek_bar_w;
			env.mheview.line_seek_y2=env.screen_wy;

			env.mheview.seek_button.clear_button();//シークバー設定
			
			int bs=5;
			int y2=env.mheview.line_seek_y1-3;
			// With font 30, sps = 123 and y1 = 1749: id 0 spans 3..123 and id 1 spans 128..251 at
			// the bottom left.
			int sps = env.mheview.seek_button.font_size*4+3;
			int y1 = y2-env.mheview.seek_button.font_size*2;
			env.mheview.seek_button.add_button(0, "決定",3,y1,sps,y2,null);
			env.mheview.seek_button.add_button(1, "戻る",sps+bs,y1,sps*2+bs,y2,null);

			int b_s1=env.mheview.seek_button.font_size/6;//画像の幅を決める
			
			
			int b_s2=(env.mheview.seek_button.font_size/12)+1;//画像との幅を決める
			
			env.mheview.seek_button.add_button(8, "栞",3,5+env.title_adj_y,env.mheview.seek_button.font_size*2+3,env.mheview.seek_button.font_size*2+5+env.title_adj_y,R.drawable.menu,3,5,b_s1,b_s1);

			// Recomputed with the same formula, so y1 equals the value used for the id 0 and id 1
			// row.
			y1 = y2-env.mheview.seek_button.font_size*2;//上端を決める

			// The right column hugs the right edge: x1 = 1080-60-5 = 1015 and x2 = 1075 with font
			// 30. Each further button rises by wps = 65 above the bookmark button (id 2), with the
			// same image/text choice as in the right-edge layout.
			int x1=env.mhe_2.screen_wx-(env.mheview.seek_button.font_size*2)-b_s1;
			int x2=x1+env.mheview.seek_button.font_size*2;
			int wps = env.mheview.seek_button.font_size*2+b_s1;
			env.mheview.seek_button.add_button(2, "栞", x1,y1,x2,y2,R.drawable.siori_icon,b_s1,b_s2,b_s1,b_s2);//栞
			if(env.mheview.draw_mode!=0&&env.mheview.novel.load_pdf_mode==0){//画像モード
				env.mheview.seek_button.add_button(9, "飛",
					x1,y1-wps-b_s1,x2,y2-wps-b_s1,R.drawable.jump_icon,b_s1,b_s2,b_s1,b_s1);
			}
			else{//テキストモード
				env.mheview.seek_button.add_button(3, "検",
						x1,y1-wps,x2,y2-wps,R.drawable.search_icon,b_s1,b_s2,b_s1,b_s2);
			
				env.mheview.seek_button.add_button(4, "目",
					x1,y1-wps*2,x2,y2-wps*2,R.drawable.mokuji_icon,b_s1,b_s1,b_s1,b_s2);
				env.mheview.seek_button.add_button(9, "飛",
					x1,y1-wps*3-b_s1,x2,y2-wps*3-b_s1,R.drawable.jump_icon,b_s1,b_s2,b_s1,b_s1);

			}
			// space is one third of the gap between the id 1 button and the right column minus
			// b_s1, capped at font_size*3+b_s1: (1015-251)/3-5 = 249 is capped to 95. The settings
			// button (id 5) then spans 920..1010, and the arrow buttons step left by space.
			int space = (x1-(sps*2+bs))/3-b_s1;
			int sp2=env.mheview.seek_button.font_size*3+b_s1;//3文字分の幅
			if(sp2<=space)space=sp2;//それぞれに4文字はつらいので小さいほうにあわせる
			x1=x1-space;
			x2=x1+space-b_s1;
			env.mheview.seek_button.add_button(5, "設", x1,y1,x2,y2,R.drawable.search_list,b_s2,b_s2,b_s2,b_s2);//設定

			// This branch is reached by horizontal text only when flip_mode is not 0. There, next
			// (id 7) sits nearest the settings button with the right arrow, while vertical text
			// and image mode put previous (id 6) there instead, so the id/drawable pairs swap with
			// reading direction.
			if(env.mheview.novel.houkou==0&&env.mheview.draw_mode==0){//横書きモード 前・次が逆
				env.mheview.seek_button.add_button(7, "次", x1-space,y1,x2-space,y2,R.drawable.right_arrow,b_s2,b_s2,b_s2,b_s2);
				env.mheview.seek_button.add_button(6, "前", x1-space*2,y1,x2-space*2,y2,R.drawable.left_arrow,b_s2,b_s2,b_s2,b_s2);
				
			}
			else{//縦書きの場合
				env.mheview.seek_button.add_button(6, "前", x1-space,y1,x2-space,y2,R.drawable.right_arrow,b_s2,b_s2,b_s2,b_s2);
				env.mheview.seek_button.add_button(7, "次", x1-space*2,y1,x2-space*2,y2,R.drawable.left_arrow,b_s2,b_s2,b_s2,b_s2);
				
			}
		
		}//end 縦書き

		// The top menu region is the middle third across and the top fifth down: 360..720 by
		// 0..384 on 1080x1920. Buttons are added with -1 coordinates, and their ids select the
		// action.
		env.mheview.scbt.clear_button();
		env.mheview.scbt_x1=env.screen_wx*1/3;
		env.mheview.scbt_x2=env.screen_wx*2/3;
		env.mheview.scbt_y1=0;
		env.mheview.scbt_y2=env.screen_wy*1/5;
		// Text mode without speech gets the full menu, with the read-aloud entry (id 50) only when
		// talk_on is set; text mode while talk_in_f is set offers only stop (51) and speech
		// settings (52). draw_mode 1 gets the image menu, and any other draw_mode leaves scbt
		// empty after the clear.
		if(env.mheview.draw_mode==0 && env.mheview.talk_in_f==0){
			env.mheview.scbt.add_button(0, "文書選択", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(3, "フォント-", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(2, "フォント+", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(1000, "近くの文書", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(1, "縦/横組", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(5, "検索", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(10, "行指定", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(6, "しおり＋", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(17, "見出し検索", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(7, "色設定", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(8, "色テーマ", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(9, "壁紙設定", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(30, "ﾊﾞｯｸﾗｲﾄ", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(12, "外部ﾌｫﾝﾄ", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(31, "操作ﾓｰﾄﾞ", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(11, "画像ﾓｰﾄﾞ", -1, -1, -1, -1, null);
			if(env.talk_on)env.mheview.scbt.add_button(50, "読み上げ", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(4, "詳細設定", -1, -1, -1, -1, null);
		}
		else if(env.mheview.draw_mode==0 && env.mheview.talk_in_f!=0){
			env.mheview.scbt.add_button(51, "停止", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(52, "読み上げ設定", -1, -1, -1, -1, null);
		}
		else if(env.mheview.draw_mode==1){
			env.mheview.scbt.add_button(0, "文書選択", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(21, "拡大", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(22, "縮小", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(1000, "近くの文書", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(16, "画像回転", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(14, "伸縮ﾓｰﾄﾞ", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(15, "表示位置", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(6, "しおり＋", -1, -1, -1, -1, null);
			// Only PDF documents in image mode add search (1002) and headline search (1001); these
			// ids differ from the text-mode search (5) and headline search (17).
			if(env.mheview.novel.load_pdf_mode!=0){//pdfファイルの場合
				env.mheview.scbt.add_button(1002, "検索", -1, -1, -1, -1, null);
				env.mheview.scbt.add_button(1001, "見出し検索", -1, -1, -1, -1, null);
			}
			env.mheview.scbt.add_button(7, "色設定", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(8, "色テーマ", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(30, "ﾊﾞｯｸﾗｲﾄ", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(10, "ﾍﾟｰｼﾞ指定", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(20, "解析ON/OFF", -1, -1, -1, -1, null);
			env.mheview.scbt.add_button(13, "ﾃｷｽﾄﾓｰﾄﾞ",-1,-1,-1,-1,null);
			env.mheview.scbt.add_button(4, "詳細設定", -1, -1, -1, -1, null);
		}

		//検索ボタン(テキスト用)
		env.mheview.search_button.clear_button();
		// Both branches lay out three buttons centred on xx: a wide one of 7*bs, stop (id 2) of
		// 3*bs, and another wide one, with gaps of bs. With bs 30 on a width of 1080 they span
		// 255..465, 495..585 and 615..825. Vertical text or image mode puts backward search (id 0)
		// on the left, horizontal text puts forward (id 1) there, so each id keeps its meaning
		// while the sides swap.
		if(env.mheview.novel.houkou==1||env.mheview.draw_mode!=0){//縦書きまたは画像モード
			int bs=env.mheview.search_button.font_size;//文字の幅とボタン幅の合計
			int bs1=bs*7;
			int xx=env.mhe_2.screen_wx/2;
			// Here the row's bottom edge comes from seek_button.font_size and mhe_2's screen
			// height, whereas the horizontal branch uses the search buttons' own font size and
			// screen_wy.
			int y2=env.mhe_2.screen_wy-5-env.mheview.seek_button.font_size*2;
			int y1=y2-bs*2;

			env.mheview.search_button.add_button(0, "←後方へ検索",xx-bs1-bs*3/2-bs,y1,xx-bs*3/2-bs,y2,null);
			env.mheview.search_button.add_button(2, "中止",xx-bs*3/2,y1,xx+bs*3/2,y2,null);
			env.mheview.search_button.add_button(1, "前方へ検索→",xx+bs*3/2+bs,y1,xx+bs1+bs*3/2+bs,y2,null);
		}
		else{//横書きモード
			int bs=env.mheview.search_button.font_size;//文字の幅とボタン幅の合計
			int bs1=bs*7;
			int xx=env.screen_wx/2;
			int y2=env.screen_wy-5-bs;

			int y1=y2-bs*2;

			env.mheview.search_button.add_button(1, "↑前方へ検索",xx-bs1-bs*3/2-bs,y1,xx-bs*3/2-bs,y2,null);
			env.mheview.search_button.add_button(2, "中止",xx-bs*3/2,y1,xx+bs*3/2,y2,null);
			env.mheview.search_button.add_button(0, "後方へ検索↓",xx+bs*3/2+bs,y1,xx+bs1+bs*3/2+bs,y2,null);
		}

		//見出し移動ボタン
		env.mheview.midasi_button.clear_button();
		// Same three-button row as the search buttons, plus a contents button (id 3) of stop's
		// width placed 3 pixels above stop. Only houkou 1 takes the vertical placement here, so
		// image mode follows the text direction, unlike the search row.
		if(env.mheview.novel.houkou==1){//縦書き
			int bs=env.mheview.midasi_button.font_size;//文字の幅とボタン幅の合計
			int bs1=bs*7;
			int xx=env.mhe_2.screen_wx/2;
			int y2=env.mhe_2.screen_wy-5-env.mheview.seek_button.font_size*2;
			int y1=y2-bs*2;

			env.mheview.midasi_button.add_button(0, "←次の見出し",xx-bs1-bs*3/2-bs,y1,xx-bs*3/2-bs,y2,null);
			env.mheview.midasi_button.add_button(2, "中止",xx-bs*3/2,y1,xx+bs*3/2,y2,null);
			env.mheview.midasi_button.add_button(3, "目次",xx-bs*3/2,y1-bs*2-3,xx+bs*3/2,y1-3,null);
			env.mheview.midasi_button.add_button(1, "前の見出し→",xx+bs*3/2+bs,y1,xx+bs1+bs*3/2+bs,y2,null);
		}
		else{//横書きモード
			int bs=env.mheview.midasi_button.font_size;//文字の幅とボタン幅の合計
			int bs1=bs*7;
			int xx=env.screen_wx/2;
			int y2=env.screen_wy-5-bs;
			int y1=y2-bs*2;

			env.mheview.midasi_button.add_button(1, "↑前の見出し",xx-bs1-bs*3/2-bs,y1,xx-bs*3/2-bs,y2,null);
			env.mheview.midasi_button.add_button(2, "中止",xx-bs*3/2,y1,xx+bs*3/2,y2,null);
			env.mheview.midasi_button.add_button(3, "目次",xx-bs*3/2,y1-bs*2-3,xx+bs*3/2,y1-3,null);
			env.mheview.midasi_button.add_button(0, "次の見出し↓",xx+bs*3/2+bs,y1,xx+bs1+bs*3/2+bs,y2,null);
		}

		//文書スキップボタン
		env.mheview.skip_doc_button.clear_button();
		// The skip button starts half a font size from the left and is bssize*7 wide: with bssize
		// 30 it spans 15..225. Its bottom sits one seek font size plus text_act above the screen
		// bottom.
		int bssize = env.mheview.skip_doc_button.font_size;
		int xx=bssize/2;
		int y2 = env.mhe_2.screen_wy-env.mheview.seek_button.font_size*1-env.mheview.seek_button.text_act;
		int y1 = y2 - bssize * 2;
		env.mheview.skip_doc_button.add_button(0, "次の文書", xx, y1,
				xx+bssize*7, y2+2, -1,
				xx+1,1,11,env.mhe_2.screen_wy-y1+1);
		env.mheview.skip_doc_button.bt_type = 1;//隠すオプションを有効にする
		
		
		//フリックでページ送りのため設定 画像ビュワーは少し画面をカットする
		if(env.mheview.flip_mode!=2){
			env.mheview.page_flip_left_x1=0;
			env.mheview.page_flip_left_x2=env.screen_wx/3;
			env.mheview.page_flip_left_y1=0;
			env.mheview.page_flip_left_y2=env.screen_wy;
			env.mheview.page_flip_right_x1=env.screen_wx-env.screen_wx/3;
			env.mheview.page_flip_right_x2=env.screen_wx;
			env.mheview.page_flip_right_y1=0;
			env.mheview.page_flip_right_y2=env.screen_wy;
		}
		else{
			env.mheview.page_flip_left_x1=0;
			env.mheview.page_flip_left_x2=env.screen_wx/2;
			env.mheview.page_flip_left_y1=0;
			env.mheview.page_flip_left_y2=env.screen_wy;
			env.mheview.page_flip_right_x1=env.screen_wx-env.screen_wx/2;
			env.mheview.page_flip_right_x2=env.screen_wx;
			env.mheview.page_flip_right_y1=0;
			env.mheview.page_flip_right_y2=env.screen_wy;
		}
		
	}

	//preferenceにStringデータを保存
	public static void save_setting_string(Context context,String tag,String val){
		// Each save helper opens its own editor and calls commit, which writes synchronously, so
		// the value is stored when the call returns; a run of calls pays for one write each.
		SharedPreferences prefs
	        = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor edit = prefs.edit();
	    
	    edit.putString(tag, val);
	    edit.commit();
	}
	//preferenceにbooleanデータを保存
	public static void save_setting_boolean(Context context,String tag,boolean val){
		SharedPreferences prefs
	        = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor edit = prefs.edit();
	    
	    edit.putBoolean(tag, val);
	    // Boolean counterpart of save_setting_string; restore_setting uses it for records of type
	    // bool.
	    edit.commit();
	}

	//pause直後に、文字列の保存を書き込む
	//複数回呼び出すことで、設定を変更できる
	public static void save_setting_string_pause(Context context,mhenv env){
		// Progress and image-viewer state are written only while reading_f is 0; otherwise the
		// commit has nothing new to write, but save_ymo still runs. Numbers are stored as strings
		// because load_setting and load_setting_init read them back with Integer.parseInt.
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		
	    if(env.reading_f==0){
	    	edit.putString("NOW_FILE_NAME",env.file_name);
	    	edit.putString("NOW_FILE_PATH",env.file_path);
	    	// NOW_LINE is stored as returned by get_save_line for the current line, and KIDOKU_MAX
	    	// as kidoku_max plus cut_line; load_setting_init reads both back into load_nline and
	    	// load_kidoku without undoing either step.
	    	edit.putString("NOW_LINE",""+env.mheview.novel.get_save_line(env.mheview.novel.now_pos.line));
	    	edit.putString("NOW_POS",""+env.mheview.novel.now_pos.pos);
	    	edit.putString("KIDOKU_MAX",""+(env.mheview.kidoku_max+env.mheview.novel.cut_line));
	    	
	    	//画像設定に関する事項保存
	    	edit.putString("PIC_PAGE",""+env.mheview.pic_page);//画像ビュワー設定の保存
	    	edit.putString("PIC_OX",""+env.mheview.pic_ox);
	    	edit.putString("PIC_OY",""+env.mheview.pic_oy);
	    	edit.putString("PIC_ZOOM",""+env.mheview.pic_zoom);
	    	edit.putString("PIC_ZOOM_MODE",""+env.mheview.pic_zoom_mode);
	    	edit.putString("PIC_ROTATE",""+env.mheview.pic_rotate);
	    	edit.putString("mheview_draw_mode",""+env.mheview.draw_mode);
	    	//画像解析に関する項目を保存
	    	edit.putString("SEL_PIC_ANALYSYS",""+env.mheview.sel_pic_analysys);
	    	edit.putString("PIC_ANA_ZOOM",""+env.mheview.pic_ana_zoom);
	    	edit.putString("PIC_LINE",""+env.mheview.pic_line);
	    }
	    edit.commit();
	    
	    env.save_ymo();//ymoファイルの保存を行う
	}
	//説明ファイル読み込み直後に保存する場合
	public static void save_init(Context context,mhenv env){
		SharedPreferences prefs
	        = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor edit = prefs.edit();
	    // Stores a fixed display name in place of a file name, together with the current path.
	    edit.putString("NOW_FILE_NAME","about MHE Novel Viewer");
    	edit.putString("NOW_FILE_PATH",env.file_path);
		edit.commit();
	}
	

	
	//ファイル履歴の保存
	public static void save_setting_string_latest(Context context,mhenv env){
		SharedPreferences prefs
	        = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor edit = prefs.edit();
	    
	    // Writes LATEST_FILE0 up to LATEST_FILE(latest_max-1); latest_file_list must hold at least
	    // latest_max entries, or the loop throws ArrayIndexOutOfBoundsException before commit and
	    // nothing is saved.
	    for(int i=0;i<env.latest_max;i++){//ファイル履歴を文字列で保存する
		    edit.putString("LATEST_FILE"+i, env.latest_file_list[i]);
	    }
	    edit.commit();
	}
	
	//しおりデータの保存を行う
	public static void save_setting_string_fav(Context context,mhenv env){
		SharedPreferences prefs
	        = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor edit = prefs.edit();
	    
	    // Same scheme for bookmarks, under SIORI_FILE0 onward and bounded by siori_max.
	    for(int i=0;i<env.siori_max;i++){
		    edit.putString("SIORI_FILE"+i, env.siori_list[i]);
	    }

	    edit.commit();
	}


	//preferenceから文字列を読み込み
	public static String load_setting_string(Context context,String tag){
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
	
		// A missing key yields the empty string, so callers cannot tell a stored empty value from
		// an absent one.
		return prefs.getString(tag, "");
	}
	//preferenceから真偽値を読み込み、デフォルト値を指定できる。
	public static boolean load_setting_boolean(Context context,String tag,boolean default_flag){
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
	
		return prefs.getBoolean(tag, default_flag);
	}

	//preferenceから文字列を読み込み、デフォルト値を指定できる。
	public static String get_key_string(String tag,String def,Context context,mhenv env){
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);

		return prefs.getString(tag, def);
	}

	
	//オプション設定を読み込み
	public static void load_setting(Context context,mhenv env){
		System.out.println("load setting");
		// Set before anything else, so the flag is 1 even if a later parse throws. load_setting
		// ends with effect_setting and init_color, and init_color relies on the color_load_f value
		// set by the color loop near the end.
		load_setting_f=1;//設定読み込み済みフラグをセット
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
		String get_s;

    	get_s=prefs.getString("novel_houkou", "1");//1 houkou
    	// Each guarded read falls back to a fixed value when the stored string is not a number;
    	// houkou falls back to 1.
    	try{env.mheview.novel.houkou=Integer.parseInt(get_s);}catch(Exception e){env.mheview.novel.houkou=1;}

    	// "-101" marks an unset size. If the font size fails to parse, the ruby read is skipped
    	// and both become -101.
    	get_s=prefs.getString("novel_fontsize", "-101");//2フォントサイズ
    	try{
	    	env.mheview.novel.font_size=Integer.parseInt(get_s);
			get_s=prefs.getString("novel_rubifontsize", "-101");//3ルビフォントサイズ
    		env.mheview.novel.rubi_font_size=Integer.parseInt(get_s);
    	}catch(Exception e){
    		env.mheview.novel.font_size=-101;//初期化フラグ
    		env.mheview.novel.rubi_font_size=-101;//初期化フラグ
    	}
    	// An unset size is derived from density and stored at once, so it is computed only on the
    	// first load: density 3.0 gives 66, and the ruby size then becomes 66/2 = 33. If only the
    	// ruby size is unset, it becomes half of the stored font size.
    	if(env.mheview.novel.font_size==-101){//フォントサイズ初期化
    		env.mheview.novel.font_size=(int)(mhenv.disp_density*22);
    		System.out.println("init font size");
    		save_setting_string(env,"novel_fontsize",""+env.mheview.novel.font_size);//初期値変更処理
    	}
    	if(env.mheview.novel.rubi_font_size==-101){//ルビフォントサイズ初期化
    		env.mheview.novel.rubi_font_size=env.mheview.novel.font_size/2;
    		System.out.println("init rubi_font size");
    		save_setting_string(env,"novel_rubifontsize",""+env.mheview.novel.rubi_font_size);//初期値変更
    	}
    	
    	get_s=prefs.getString("novel_fontline_w", "0");//文字幅線
    	// The same 0..5 clamp that effect_setting applies again later.
    	try{env.mheview.novel.moji_line_w=Float.parseFloat(get_s);}catch(Exception e){env.mheview.novel.moji_line_w=0f;}
    	if(env.mheview.novel.moji_line_w<0f)env.mheview.novel.moji_line_w = 0f;
    	if(env.mheview.novel.moji_line_w>5f)env.mheview.novel.moji_line_w = 5f;

		get_s=prefs.getString("novel_fontline_rubi_w", "0");//ルビ文字幅線
    	try{env.mheview.novel.moji_line_rubi_w=Float.parseFloat(get_s);}catch(Exception e){env.mheview.novel.moji_line_rubi_w=0f;}
    	if(env.mheview.novel.moji_line_rubi_w<0f)env.mheview.novel.moji_line_rubi_w = 0f;
    	if(env.mheview.novel.moji_line_rubi_w>5f)env.mheview.novel.moji_line_rubi_w = 5f;


    	env.mheview.novel.kanbun_f=prefs.getBoolean("novel_aozora_kanbun_f", true);//4青空変換用

    	env.mheview.novel.rubi_font_size_auto=prefs.getBoolean("novel_rubifontsizeauto", true);//5ルビフォントサイズ自動処理
    	get_s=prefs.getString("novel_auto_rubi_size", "50");//ルビ自動サイズ%
		// Unlike the guarded reads, plain Integer.parseInt calls like this one let a non-numeric
		// stored string throw NumberFormatException out of load_setting, which then skips the
		// remaining reads, effect_setting and init_color.
		env.mheview.novel.rubi_font_size_auto_per=Integer.parseInt(get_s);

    	// "-10000" is the unset value for line spacing; it is passed unchanged to set_line_space
    	// in effect_setting, which decides how to treat it.
    	get_s=prefs.getString("novel_gyoukan", "-10000");//行間数値
    	env.mheview.novel.line_space_sel=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_mojikan", "0");//字間数値　%指定
    	env.mheview.novel.char_space_sel=Integer.parseInt(get_s);

    	get_s=prefs.getString("novel_rubitype", "1");//ルビ位置調整
    	env.mheview.novel.rubi=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_aozora", "4");//青空
    	env.mheview.novel.aozora=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_html", "1");//html
    	env.mheview.novel.html_tag_f=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_sasie", "1");//挿絵とリンク
    	env.mheview.novel.picture_f=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_kinsoku", "1");//禁則
    	env.mheview.novel.kinsoku=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_wordrap", "1");//分綱
    	env.mheview.novel.wordrap=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_hankaku", "1");//半角
    	env.mheview.novel.hankaku=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_kantanfu", "1");//感嘆符
    	env.mheview.novel.kantanfu=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_hankakusuji", "1");//半角数字
    	env.mheview.novel.hankakusuji=Integer.parseInt(get_s);
		env.mheview.novel.tatenakayoko_english_f=prefs.getBoolean("novel_tatenakayoko_english_f", true);//横用英字
		env.mheview.novel.tatenakayoko_slash_f=prefs.getBoolean("novel_tatenakayoko_slash_f", false);//横用スラッシュ
    	env.mheview.novel.num_zenkakuhenkan_f=prefs.getBoolean("novel_num_zenkakuhenkan_f", true);//数字・アルファベット全角変換

    	env.mheview.novel.encode=prefs.getString("novel_encode", "自動判別");
    	get_s=prefs.getString("novel_santen_rrr", "0");//3点リーダー変換
    	env.mheview.novel.santen_rrr=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_kai_page", "1");//改ページ文字処理
    	env.mheview.novel.kai_page_type=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_bouten", "ヽヽ");//棒点文字設定
    	env.mheview.novel.bouten_str=get_s;
    	//初期値の場合ごま傍点に置き換え
    	if(env.mheview.novel.bouten_str.equals("ヽヽ")){
    		env.mheview.novel.bouten_str = env.mheview.novel.goma_bouten;
    	}
    	get_s=prefs.getString("novel_niten_rrr", "0");//2点リーダー変換
    	env.mheview.novel.niten_rrr=Integer.parseInt(get_s);

    	get_s=prefs.getString("max_image_size", "1600");
    	try{
    		env.mheview.novel.limit_size=Integer.parseInt(get_s);
    	}catch(Exception e){
    		// A non-numeric value falls back to 1200, not to the 1600 used when the key is
    		// missing.
    		env.mheview.novel.limit_size=1200;
    	}

		env.mheview.novel.gaiji_f=prefs.getBoolean("novel_aozora_gaiji", true);//外字

		env.mheview.novel.gaiji_png_mode=prefs.getBoolean("novel_gaiji_png_mode", true);//外字png変換モード

		env.mheview.novel.cut_tyukigyo=prefs.getBoolean("novel_tyuki_gyo_f", true);//中期行カット

		env.mheview.novel.dblqt_f=prefs.getBoolean("novel_dblqt_f", true);//ダブルクォート

		env.mheview.novel.haifun_chg_f=prefs.getBoolean("novel_haifun_chg_f", true);//ハイフン変換
		env.mheview.novel.namichng_f=prefs.getBoolean("novel_nami_chg_f", true);//波線変換

		env.mheview.novel.warityu_f=prefs.getBoolean("novel_aozora_warityu_f", true);//割注

		env.mheview.novel.size_space_adjust=prefs.getBoolean("novel_size_space_adjust_f", false);//句読点調整
		// The stored flag is read but then overridden, so size_space_adjust is false after every
		// load.
		env.mheview.novel.size_space_adjust=false;//句読点調整廃止

		get_s=prefs.getString("novel_ins_sp_f", "2");//特殊処理無視
    	try{env.mheview.novel.ins_sp_f=Integer.parseInt(get_s);}catch(Exception e){env.mheview.novel.ins_sp_f=0;}

    	env.mheview.novel.dakuten_chg_f=prefs.getBoolean("novel_dakuten_chg_f", true);//濁点変換
    	env.mheview.novel.rubi_kaigyo_f=prefs.getBoolean("novel_rubi_kaigyo_f", true);//ルビの改行処理

		get_s=prefs.getString("novel_kutouten_size", "2");//句読点調整
    	try{env.mheview.novel.kutouten_size=Integer.parseInt(get_s);}catch(Exception e){env.mheview.novel.kutouten_size = 2;}
    	get_s=prefs.getString("novel_odoriji", "2");//踊り字
    	env.mheview.novel.odoriji_f=Integer.parseInt(get_s);
    	get_s=prefs.getString("max_image_file_size", "2000");//ファイルサイズ設定
    	// The value is stored in thousands and multiplied by 1000L into a long: the default "2000"
    	// gives 2,000,000, and a non-numeric value gives 1000.
    	try{env.mheview.novel.file_size_max=Integer.parseInt(get_s)*1000L;}catch(Exception e){env.mheview.novel.file_size_max=1000L;}
    	env.mheview.novel.antia_f=prefs.getBoolean("novel_antialias", true);//アンチエイリアス
    	env.mheview.novel.cut_info=prefs.getBoolean("novel_cut_info", true);//カット情報表示

    	env.mheview.novel.midasi_piriod=prefs.getBoolean("novel_midasi_piriod", false);//見出しの後ろに.



    	env.mheview.novel.midasi_auto=prefs.getBoolean("novel_midasi_auto", false);//自動見出しON/OFF
    	env.mheview.novel.midasi_aozora=prefs.getBoolean("novel_midasi_aozora", true);//青空文庫形式見出しON/OFF

    	env.mheview.novel.yakuzume_f=prefs.getBoolean("novel_yakumono_tume_f", true);//約物の繰り下げ

    	env.mheview.novel.bold_title=prefs.getBoolean("novel_bold_title_f", true);//タイトルを太字で表示する

    	get_s=prefs.getString("novel_saroge_f", "1");//サロゲート変換
    	env.mheview.novel.saroge_f=Integer.parseInt(get_s);
    	get_s=prefs.getString("novel_ijitai_f", "2");//異字体設定
    	env.mheview.novel.ijitai_f=Integer.parseInt(get_s);

		env.mheview.novel.hankaku_slash_f=prefs.getBoolean("novel_hankaku_slash_f", true);//スラッシュを横書き半角にする

    	env.mheview.novel.user_kinsoku_top_f=prefs.getBoolean("novel_kinsoku_top_f", false);//ユーザー禁則
		env.mheview.novel.user_kinsoku_bottom_f=prefs.getBoolean("novel_kinsoku_bottom_f", false);
		env.mheview.novel.user_kinsoku_top_str=prefs.getString("novel_kinsoku_top_str", "・：；〟＞｝］』】」。、ー？）…！っッぅゥぁァぇェぉォゃャゅュょョぃィｯｧｩｪｫｬｭｮｨ})｣]?.,!>:;");
		env.mheview.novel.user_kinsoku_bottom_str=prefs.getString("novel_kinsoku_bottom_str", "【『［「（｛＜〝(｢[{<");
		get_s=prefs.getString("novel_tabstop", "8");//タブの間隔
    	try{env.mheview.novel.tab_stop=Integer.parseInt(get_s);}catch(Exception e){	env.mheview.novel.tab_stop=8;}
		env.mheview.novel.auto_propo=prefs.getBoolean("novel_auto_propo", true);//等幅フォントの自動切り替え
    	get_s=prefs.getString("novel_exe_read_limit", "400");//文書の表示時間制限
    	try{env.mheview.novel.read_exe_size_min=Integer.parseInt(get_s);}catch(Exception e){
    		env.mheview.novel.read_exe_size_min = 400;
    	}
    	get_s=prefs.getString("novel_chk_gaiji", "2");//文字のセットの表示許可設定
    	env.mheview.novel.chk_gaiji=Integer.parseInt(get_s);

    	env.mheview.novel.gif_anim_vf=prefs.getBoolean("mhe_gif_anim_vf", true);//gifアニメーション許可設定
		env.mheview.novel.change_acc_flag = prefs.getBoolean("change_acc_flag", true);//角度検出で向きを変更する

    	get_s=prefs.getString("long_press_area_x", "100");//長押し領域横幅
    	try{mhenv_view.long_press_area_x = Integer.parseInt(get_s);
    	}catch(Exception e){mhenv_view.long_press_area_x = 100;}

    	//横幅の設定を反映
		int by_screen = (mhenv.display_width>mhenv.display_height)?mhenv.display_height:mhenv.display_width;//長押し領域高さ　最小サイズによって変える
		by_screen = by_screen/20;//1/20
		int by_density = (int)(mhenv.disp_density*15);//15dp
		mhenv_view.long_press_area = (by_screen<by_density)?by_screen:by_density;
		mhenv_view.long_press_area = (mhenv_view.long_press_area<5)?5:mhenv_view.long_press_area;
		mhenv_view.long_press_area = mhenv_view.long_press_area*mhenv_view.long_press_area_x/100;
		if(mhenv_view.long_press_area<2)	mhenv_view.long_press_area = 2;


    	System.out.println("cash size:"+env.mheview.novel.read_exe_size_min);

		env.mheview.touten_cut_f=prefs.getBoolean("touten_cut_f", true);//ロード時点数位置調整
		env.mheview.use_dic_f=prefs.getBoolean("use_dic_f", true);//おすすめ辞書利用
		env.mheview.use_rubi_f=prefs.getBoolean("use_rubi_f", true);//WebViewルビ機能 利用

		env.mheview.full_tap_next_page=prefs.getBoolean("mhe_full_next_page", false);//画面全体タップでページ送り

    	env.mheview.line_adj_f=prefs.getBoolean("mheview_adjust_line", true);//行整列設定

    	get_s=prefs.getString("mheview_adjust_line_time", "100");//行整列のめくり時間
    	try{
    		env.mheview.line_adj_time=Integer.parseInt(get_s);
    	}catch(Exception e){env.mheview.line_adj_time=100;}
    	// Non-positive timing values are reset to their defaults here and for the page and tap
    	// times below (100, 200, 350), whereas flip_speed is raised to 1 instead.
    	if(env.mheview.line_adj_time<=0)env.mheview.line_adj_time=100;

    	env.mheview.tap_scr=prefs.getBoolean("mheview_tap_scr", false);//タップでの画面切り替え設定
    	env.mheview.flick_scr=prefs.getBoolean("mheview_flick_scr", true);//フリックでの画面切り替え
    	get_s=prefs.getString("mheview_page_scr_time", "200");//1ページ切り替え 移動時間 msec
    	try{
    		env.mheview.page_scr_time=Integer.parseInt(get_s);
    	}catch(Exception e){env.mheview.page_scr_time=200;}
    	if(env.mheview.page_scr_time<=0)env.mheview.page_scr_time=200;

    	get_s=prefs.getString("mhenv_tap_time", "350");//タップの検出時間を伸ばす
    	try{
    		// One stored value sets both flick_time and tap_time, and move_limit_y below copies
    		// move_limit_x, so each pair holds equal values after a load.
    		env.mheview.flick_time=env.mheview.tap_time=Integer.parseInt(get_s);
    	}catch(Exception e){env.mheview.flick_time=350;env.mheview.tap_time=350;}
    	if(env.mheview.flick_time<=0){
    		env.mheview.flick_time=350;env.mheview.tap_time=350;
    	}//値がおかしい場合は初期化

    	get_s=prefs.getString("mhenv_tap_registance", "50");//タップの検出抵抗を設定
    	try{
    		env.mheview.move_limit_x=Integer.parseInt(get_s);
    	}catch(Exception e){env.mheview.move_limit_x=50;}
    	env.mheview.move_limit_y=env.mheview.move_limit_x;

    	get_s=prefs.getString("mheview_trackball_div", "100");//trackballの移動量をpx指定
    	try{
    		env.mheview.trackball_div=Integer.parseInt(get_s);
    	}catch(Exception e){env.mheview.trackball_div=100;}
    	if(env.mheview.trackball_div<=0)env.mheview.trackball_div=100;//エラーチェック以下の場合必要

    	env.mheview.key_page_scr=prefs.getBoolean("mheview_key_page", true);//キーページ移動の設定
    	env.mheview.suityoku_flick_mode=Integer.parseInt(prefs.getString("mheview_Xflick","1"));//縦方向のフリックページ設定
    	get_s=prefs.getString("mheview_scrbar_w", "2");//スクロールバー幅
    	try{env.mheview.scrbar_w=Integer.parseInt(get_s);}catch(Exception e){env.mheview.scrbar_w = 2;}
    	if(env.mheview.scrbar_w<0)env.mheview.scrbar_w=0;
    	get_s=prefs.getString("mheview_move_in_distance", "250");//移動モード時の移動距離を調整
    	try{env.mheview.moving_dist=Integer.parseInt(get_s);}catch(Exception e){env.mheview.moving_dist=250;}

    	env.mheview.fps_draw=prefs.getBoolean("mhe_fps_draw_f", false);//FPSを描画するか

    	get_s=prefs.getString("mheview_yohaku_migi_tate", "0");//縦方向右余白調整
    	env.mheview.yohaku_migi_per_tate=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_yohaku_hidari_tate", "0");//縦方向左余白調整
    	env.mheview.yohaku_hidari_per_tate=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_yohaku_ue_tate", "0");//縦方向上余白調整
    	env.mheview.yohaku_ue_per_tate=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_yohaku_sita_tate", "0");//縦方向下余白調整
    	env.mheview.yohaku_sita_per_tate=Integer.parseInt(get_s);

    	get_s=prefs.getString("mheview_yohaku_migi_yoko", "0");//横方向右余白調整
    	env.mheview.yohaku_migi_per_yoko=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_yohaku_hidari_yoko", "0");//横方向左余白調整
    	env.mheview.yohaku_hidari_per_yoko=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_yohaku_ue_yoko", "0");//横方向上余白調整
    	env.mheview.yohaku_ue_per_yoko=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_yohaku_sita_yoko", "0");//横方向下余白調整
    	env.mheview.yohaku_sita_per_yoko=Integer.parseInt(get_s);

    	get_s=prefs.getString("mheview_top_title", "0");//上にタイトル表示
    	env.mheview.top_title=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_line_draw_f_text", "0");//文字の文線描画
    	env.mheview.line_draw_f_text=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_line_draw_f_pic", "0");//画像の文線描画
    	env.mheview.line_draw_f_pic=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_yohaku_draw", "1");//余白描画設定 1--描画する
		env.mheview.yohaku_draw_f=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_zoom_mode", "0");//画面余白最小などの設定
    	env.mheview.pic_zoom_mode=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_init_pos_mode", "0");//初期ページ位置設定
    	env.mheview.sel_init_pos=Integer.parseInt(get_s);
    	get_s=prefs.getString("mheview_trackball_div_pic", "100");//画像ビュワーでのtrackballの移動調整
    	try{env.mheview.trackball_div_pic=Integer.parseInt(get_s);
    	}catch(Exception e){env.mheview.trackball_div_pic=100;}
    	if(env.mheview.trackball_div_pic<=0)env.mheview.trackball_div_pic=100;

    	// draw_mode is read before effect_setting, which uses it to pick the viewer state and the
    	// button sets; save_setting_string_pause writes it back under the same key.
    	env.mheview.draw_mode=Integer.parseInt(prefs.getString("mheview_draw_mode", "0"));//表示ページ

    	env.mheview.pic_page=Integer.parseInt(prefs.getString("PIC_PAGE", "0"));//画像ビュワー設定の読み込み
    	env.mheview.pic_ox=Integer.parseInt(prefs.getString("PIC_OX", "0"));
    	env.mheview.pic_oy=Integer.parseInt(prefs.getString("PIC_OY", "0"));
    	env.mheview.pic_zoom=Integer.parseInt(prefs.getString("PIC_ZOOM", "100"));
    	env.mheview.pic_zoom_mode=Integer.parseInt(prefs.getString("PIC_ZOOM_MODE", "0"));
    	env.mheview.pic_rotate=Integer.parseInt(prefs.getString("PIC_ROTATE", "0"));

    	env.mheview.volume_key_f=prefs.getBoolean("mhe_volume_f", false);//音量キーでのページ移動設定
		env.mheview.page_flip_filter=prefs.getBoolean("mheview_page_filter", false);//ページめくりモードへフィルター
		env.mheview.flip_mode=Integer.parseInt(prefs.getString("mheview_page_flip_mode", "0"));//ページめくりアニメーションモード
    	env.mheview.title_midasi_f=prefs.getBoolean("mheview_top_title_midasi", true);//横書き時に見出しを表示
    	env.mheview.ana_inv_f=prefs.getBoolean("mheview_ana_inv_f", false);//右と左の反転

    	// flip_mode 0 uses newlines around a form feed as the page break text; any other mode uses
    	// only the form feed.
    	if(env.mheview.flip_mode==0)env.mheview.novel.str_kaipage="\n\n\n\f\n";
		else env.mheview.novel.str_kaipage="\f";
		
    	get_s=prefs.getString("mheview_page_flip_time", "200");//ページ移動時間を調節
    	try{env.mheview.flip_speed=Integer.parseInt(get_s);}catch(Exception e){env.mheview.flip_speed=200;}
    	if(env.mheview.flip_speed<=0)env.mheview.flip_speed=1;
    	get_s=prefs.getString("mheview_page_flip_sense_x", "400");//ページ移動フリック横感度
    	try{env.mheview.page_flip_sense_x=Integer.parseInt(get_s);}catch(Exception e){env.mheview.page_flip_sense_x=400;}
    	get_s=prefs.getString("mheview_page_flip_sense_y", "100");//ページ移動フリック縦感度
    	try{env.mheview.page_flip_sense_y=Integer.parseInt(get_s);}catch(Exception e){env.mheview.page_flip_sense_y=100;}
    	env.mheview.sel_pic_analysys=Integer.parseInt(prefs.getString("SEL_PIC_ANALYSYS", "0"));//画像解析設定
    	env.mheview.pic_ana_zoom=Integer.parseInt(prefs.getString("PIC_ANA_ZOOM", "100"));
    	env.mheview.pic_line=Integer.parseInt(prefs.getString("PIC_LINE", "0"));

    	//余白を設定
    	env.mheview.ana_space_x1_per=Integer.parseInt(prefs.getString("mheview_ana_yohaku_hidari", "0"));
    	env.mheview.ana_space_x2_per=Integer.parseInt(prefs.getString("mheview_ana_yohaku_migi", "0"));
    	env.mheview.ana_space_y1_per=Integer.parseInt(prefs.getString("mheview_ana_yohaku_ue", "0"));
    	env.mheview.ana_space_y2_per=Integer.parseInt(prefs.getString("mheview_ana_yohaku_sita", "0"));

    	env.mheview.flick_page_go=prefs.getBoolean("mheview_flick_page_go", true);//ページ移動のフリック感度を少し鋭くするか

    	get_s=prefs.getString("mheview_kansei", "950");//画像ビュワー回転検出感度
    	try{env.mheview.kansei_pow=Integer.parseInt(get_s);}catch(Exception e){env.mheview.kansei_pow=950;}
    	env.mheview.scale_f=Integer.parseInt(prefs.getString("mheview_pic_antialias", "2"));

    	env.mheview.sel_pic_preload=prefs.getBoolean("mheview_pic_pre_load", true);//画像ビュワー先読み込み
    	env.mheview.sel_pic_pre_load=prefs.getBoolean("novel_pic_pre_load", false);//テキストビュワー先読み込み

    	env.mheview.screen_text_search_f=prefs.getBoolean("mheview_screen_text_search", true);//画面上の文字列検索

    	env.mheview.mihiraki_set=prefs.getBoolean("mheview_mihiraki_set", false);//テキストビュワー 見開きON/OFF
    	env.mheview.dangumi_set=prefs.getBoolean("mheview_dangumi_set", false);//テキストビュワー 段組ON/OFF

    	env.mheview.tap_scr_pic_ana=prefs.getBoolean("mheview_tap_scr_pic_ana", false);//画像解析ビュワー タップ移動
    	env.mheview.flick_scr_pic_ana=prefs.getBoolean("mheview_flick_scr_pic_ana", true);//画像解析ビュワー　フリック移動
    	get_s=prefs.getString("mheview_scroll_speed_pic_ana", "100");//画像解析ビュワー スクロール速度%
    	try{env.mheview.scroll_speed_pic_ana= Integer.parseInt(get_s);
    	}catch(Exception e){env.mheview.scroll_speed_pic_ana=100;}
    	if(env.mheview.scroll_speed_pic_ana<=0)env.mheview.scroll_speed_pic_ana=100;

    	env.mheview.line_adj_f_pic_ana=prefs.getBoolean("mheview_adjust_line_pic_ana", true);//行整列設定 pic ana
    	get_s=prefs.getString("mheview_adjust_line_time_pic_ana", "100");//行整列のめくり時間 画像ビュワー
    	try{
    		env.mheview.line_adj_time_pic_ana=Integer.parseInt(get_s);
    	}catch(Exception e){env.mheview.line_adj_time_pic_ana=100;}
    	if(env.mheview.line_adj_time_pic_ana<=0)env.mheview.line_adj_time_pic_ana=100;

		env.mheview.pic_analysys_info=prefs.getBoolean("mheview_analysys_info", false);//解析係数を表示する
		env.mhe_2.info_f = prefs.getBoolean("mhe_info_f", true);//説明ファイル表示有無
		env.auto_analysys = prefs.getBoolean("mhe_auto_analysys", true);//自動解析

    	get_s=prefs.getString("orientation_falg", "0");//画面の向き設定
    	env.orientation_f=Integer.parseInt(get_s);

    	env.screen_saver_f=prefs.getBoolean("mhe_screen_saver_f", false);//スクリーンセーバーを無効にする

    	env.font_init_type=prefs.getBoolean("mhe_font_init_type", false);//フォント設定の種類

    	env.hw_accel_f=prefs.getBoolean("mhe_hw_accel_f", true);//ハードウェアアクセラレーション利用
    	mhenv.sep_shadow_f=prefs.getBoolean("mheview_mihiraki_shadow_f", true);//見開きの境に影を指定する
    	mhenv.maxTextureSize_hwacl_on=prefs.getInt("maxTextureSize_hwacl_on", 100000);//サイズ保存
    	System.out.println("load maxTextureSize_hwacl_on:"+mhenv.maxTextureSize_hwacl_on);

    	env.end_key_f=prefs.getBoolean("mhe_end_key_f", false);//endキーの動作を移動に変更する

    	get_s=prefs.getString("max_zipzip_size", "100");//zipzipのサイズ指定
    	mhenv.max_zipzip_size=Integer.parseInt(get_s);
    	
    	mhenv.rar_f=prefs.getBoolean("mhe_rar_f", false);//rarファイルのロードを許可する
    	mhenv.longpress_search_seek_f=prefs.getBoolean("mhe_longpress_search_seek_f", true);//シーク時の長押し検索を行う

    	mhenv_view.next_page_key= get_key_list(prefs.getString("mhenv_next_page_setting", ""));//ページ遷移キー設定
    	mhenv_view.before_page_key= get_key_list(prefs.getString("mhenv_before_page_setting", ""));
    	mhenv_view.next_line_key= get_key_list(prefs.getString("mhenv_next_line_setting", ""));
    	mhenv_view.before_line_key= get_key_list(prefs.getString("mhenv_before_line_setting", ""));

    	get_s=prefs.getString("mhe_kabegami_f", "0");//壁紙有無
    	env.kabegami_f=Integer.parseInt(get_s);
    	get_s=prefs.getString("mhe_kabegami_color", "0");//単色背景色
    	env.kabegami_color =Integer.parseInt(get_s);
    	env.mhe_2.kabegami_path =prefs.getString("KABE_PATH", "");
    	env.mhe_2.kabegami_name =prefs.getString("KABE_NAME", "");
    	env.mhe_2.ext_font_f=Integer.parseInt(prefs.getString("mhe_ext_font_f", "0"));
    	env.mhe_2.ext_font_path =prefs.getString("EXT_FONT_PATH", "");
    	env.mhe_2.ext_font_name =prefs.getString("EXT_FONT_NAME", "");
    	env.ext_font_fullpath = env.mhe_2.ext_font_path+env.mhe_2.ext_font_name;
    	//サロゲート用フォントの設定
    	env.mhe_2.saroge_font_f=prefs.getBoolean("mhe_saroge_font_f2", false);
    	env.mhe_2.saroge_font_path =prefs.getString("SAROGE_FONT_PATH", "");
    	env.mhe_2.saroge_font_name =prefs.getString("SAROGE_FONT_NAME", "");
		env.saroge_font_fullpath = env.saroge_font_path+env.saroge_font_name;

    	env.mhe_2.glyphwiki_f = prefs.getBoolean("mhe_glyph_wiki_f",true);//glyphwikiの利用設定
    	env.mhe_2.glyphwiki_url = prefs.getString("mhe_glyph_wiki_url", "https://glyphwiki.org/glyph/");//glyphwikiのアドレス

    	//フォント色設定for文内のエラーチェックで再代入する場合があるため、ここに配置
    	try{env.mhe_2.color_mode=Integer.parseInt(prefs.getString("color_pal_set","0"));}catch(Exception e){env.mhe_2.color_mode=0;}
    	if(env.mhe_2.color_mode<0||env.mhe_2.color_mode>=5)env.mhe_2.color_mode=0;

    	color_load_f=0;//色設定読み込み失敗フラグ初期化
    	// For the selected mode, each entry reads R, G and B from keys such as "COLOR_R0:3", with
    	// "-1" standing for a missing key, and alpha is fixed at 255. Any missing or non-numeric
    	// component leaves a -1 and sets color_load_f, so init_color rebuilds the whole palette
    	// from the theme.
    	for(int i=0;i<novel_color.color_rgb.length;i++){//プリファレンスから色設定をロード
    		try{
    			env.mhe_2.color_r[env.mhe_2.color_mode][i]=Integer.parseInt(prefs.getString("COLOR_R"+env.mhe_2.color_mode+":"+i,"-1"));
    			env.mhe_2.color_g[env.mhe_2.color_mode][i]=Integer.parseInt(prefs.getString("COLOR_G"+env.mhe_2.color_mode+":"+i,"-1"));
    			env.mhe_2.color_b[env.mhe_2.color_mode][i]=Integer.parseInt(prefs.getString("COLOR_B"+env.mhe_2.color_mode+":"+i,"-1"));
    			env.mhe_2.color_a[env.mhe_2.color_mode][i]=255;//色設定では透明度は無視（ＯＫ）
    		}catch(Exception e){
    			env.mhe_2.color_r[env.mhe_2.color_mode][i]=-1;
    			env.mhe_2.color_g[env.mhe_2.color_mode][i]=-1;
    			env.mhe_2.color_b[env.mhe_2.color_mode][i]=-1;
    			env.mhe_2.color_a[env.mhe_2.color_mode][i]=-1;
    		}
    		if(env.mhe_2.color_r[env.mhe_2.color_mode][i]<0)color_load_f=1;//色設定読み込みにに失敗したらフラグ変更
    		if(env.mhe_2.color_g[env.mhe_2.color_mode][i]<0)color_load_f=1;
    		if(env.mhe_2.color_b[env.mhe_2.color_mode][i]<0)color_load_f=1;
    		if(env.mhe_2.color_a[env.mhe_2.color_mode][i]<0)color_load_f=1;
    	}

    	get_s=prefs.getString("bitmap_depth", "0");//bitmap style setting
    	mhenv.bmpcfg_no=Integer.parseInt(get_s);

		//skip_doc_mode skip_doc_open_f
		env.skip_doc_open_f=prefs.getInt("skip_doc_open_f",0);
		env.skip_doc_mode=Integer.parseInt(prefs.getString("skip_doc_mode", "0"));
		if(env.skip_doc_mode==1)env.skip_doc_open_f=0;
		else if(env.skip_doc_mode==2)env.skip_doc_open_f=1;

    	// effect_setting runs before init_color, so layout and caches are rebuilt first and the
    	// palette is applied last, after the loop above has decided color_load_f.
    	effect_setting(env);//設定の適用

		//色設定の適用
		init_color(env);
	}

	//スペース区切りのキー設定文字列をキーコード配列に変換
	static int[] get_key_list(String get_s){
		// Each key code must be followed by a space: cnt counts spaces to size the array, and the
		// loop parses only text that ends at a space. For example "24 25 " yields {24, 25} and the
		// empty string yields an empty array. A non-numeric token or a null string makes the whole
		// result empty.
		try{
			if(get_s.length()<=0)return new int[0];
			int cnt = 0;
			for(int i=0;i<get_s.length();i++){
				if(get_s.charAt(i)==' ')cnt++;//スペース区切りのため個数を数える
			}
			//配列の割り当て
			int[] ret = new int[cnt];
			int cnt2 = 0;
			int f = 0;
			while(true){
				int pos = get_s.indexOf(" ",f);
				if(pos<0)break;
				ret[cnt2] = Integer.parseInt(get_s.substring(f,pos));
				cnt2++;
				f = pos+1;//スペースの次に移動
			}
			return ret;
		}catch(Exception e){
			int[] ret = new int[0];
			System.out.println("load key list error");
			return ret;
		}
	}

	public static void load_setting_init(Context context,mhenv env){
		System.out.println("load_setting_init");

		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);

		env.file_path=prefs.getString("NOW_FILE_PATH","");
		env.file_name =prefs.getString("NOW_FILE_NAME","");
		// The five reads share one try: if one fails, the fields after it keep their previous
		// values and only load_nline and load_npos are reset to 0. An absent NOW_LINE reads as the
		// empty string and takes this path.
		try{
			env.load_nline=Integer.parseInt(prefs.getString("NOW_LINE",""));//初期化処理が終わっていることを前提にする
			env.load_npos = Integer.parseInt(prefs.getString("NOW_POS",""));
			env.load_kidoku=Integer.parseInt(prefs.getString("KIDOKU_MAX",""));
			env.load_pic_line=Integer.parseInt(prefs.getString("PIC_LINE",""));
			env.load_draw_mode=Integer.parseInt(prefs.getString("mheview_draw_mode",""));
		}catch(Exception e){
			env.load_nline=0;
			env.load_npos=0;
		}
	}

	/**
	 * These int and boolean helpers take the tag first and the Context last. restore_setting uses
	 * save_int for int records such as maxTextureSize_hwacl_on and skip_doc_open_f, which
	 * load_setting reads with getInt rather than parsing a string.
	 */
	public static int get_int(String tag,int def,Context context){
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getInt(tag,def);
	}
	public static String get_string(String tag,String def,Context context){
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getString(tag,def);
	}
	public static void save_int(String tag,int value,Context context){
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor  edit = prefs.edit();

	    edit.putInt(tag,value);
    	edit.commit();		
	}
	public static void save_boolean(String tag,boolean flag,Context context){
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor  edit = prefs.edit();

	    edit.putBoolean(tag,flag);
    	edit.commit();		
	}
	public static boolean get_boolean(String tag,boolean def,Context context){
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean(tag,def);
	}
	
	//バックアップ文字列をUTF-8でファイルに保存
	public static int save_backup_file(String path){
		// Returns 1 on success and -1 when the file cannot be opened, written or closed. A failed
		// mkdirs is only logged; the open below then fails if the directory is still missing.
		File f = new File(path);
		File par = f.getParentFile();
		if(par!=null){//親ディレクトリが無い場合作成
			if(par.exists()==false && par.mkdirs()==false){
				System.out.println("mk dirs error:"+path);//ここは失敗しても続行する
			}
		}
		//ファイルを開く
		FileOutputStream fos = null;
		{
			try {
				fos = new FileOutputStream (f);
			} catch (Exception e) {
				System.out.println("backup file cant open error:"+path);
				return -1;
			}
		}
		//データを書き込む
		{
			try {
				// Encoded as UTF-8 so the non-ASCII defaults and file names survive;
				// restore_setting decodes with the same charset.
				byte[] rb = backup_str.getBytes("UTF-8");
				fos.write(rb);
			} catch (Exception e) {
				// On a write failure the stream is closed quietly before returning -1, so the file
				// handle is released.
				try{fos.close();}catch(Exception e2){}
				System.out.println("backup file write error:"+path);
				return -1;
			}
		}
		//ファイルを閉じる
		try {
			fos.close();
		} catch (Exception e) {
			System.out.println("backup file close error:"+path);
			return -1;
		}
		return 1;
	}
	
	/**
	 * Example: backup_int("skip_doc_open_f", 1) appends key:int, a NUL, the tag, a NUL, "1", a NUL
	 * and a newline. restore_setting splits each record on the NULs, so neither tag nor value may
	 * contain a NUL character; the newline is passed over by the search for the next "key:".
	 */
	public static void backup_int(String tag,int val){
		//key:型\0タグ\0値\0\n の形式で追加する
		backup_str+="key:int"+"\0"+tag+"\0"+val+"\0"+"\n";
	}
	public static void backup_str(String tag,String val){
		backup_str+="key:str"+"\0"+tag+"\0"+val+"\0"+"\n";
	}
	/**
	 * The flag is written as "true" or "false" (or "null" for a null Boolean), and restore_setting
	 * treats only a value starting with "true" as true.
	 */
	public static void backup_bool(String tag,Boolean flag){
		backup_str+="key:bool"+"\0"+tag+"\0"+flag+"\0"+"\n";
	}
	

	
	//バックアップの保存
	public static int backup_setting(String path,Context context,mhenv env){
		// Starts a fresh record list so text from an earlier backup is not written again. Each key
		// is read with a default, so a key that was never set is still backed up with a value, and
		// a restore then stores it explicitly.
		backup_str="";
		System.out.println("backup setting");
		SharedPreferences prefs
        = PreferenceManager.getDefaultSharedPreferences(context);
//mheview関連
		backup_str("novel_houkou", prefs.getString("novel_houkou", "1"));//1 houkou
		backup_str("novel_fontsize", prefs.getString("novel_fontsize", "-101"));//2フォントサイズ
		backup_str("novel_rubifontsize", prefs.getString("novel_rubifontsize", "-101"));//3ルビフォントサイズ
    	backup_str("novel_fontline_w", prefs.getString("novel_fontline_w", "0"));//文字幅線
    	backup_str("novel_fontline_rubi_w", prefs.getString("novel_fontline_rubi_w", "0"));//ルビ文字幅線
    	backup_bool("novel_aozora_kanbun_f", prefs.getBoolean("novel_aozora_kanbun_f", true));//4青空変換用
    	backup_bool("novel_rubifontsizeauto", prefs.getBoolean("novel_rubifontsizeauto", true));//5ルビフォントサイズ自動処理
    	backup_str("novel_auto_rubi_size", prefs.getString("novel_auto_rubi_size", "50"));//ルビ自動サイズ%
    	
    	backup_str("novel_gyoukan", prefs.getString("novel_gyoukan", "-10000"));//行間数値
    	backup_str("novel_mojikan", prefs.getString("novel_mojikan", "0"));//字間数値　%指定

    	backup_str("novel_rubitype", prefs.getString("novel_rubitype", "1"));//ルビ位置調整
    	backup_str("novel_aozora", prefs.getString("novel_aozora", "4"));//青空
    	backup_str("novel_html", prefs.getString("novel_html", "1"));//html
    	backup_str("novel_sasie", prefs.getString("novel_sasie", "1"));//挿絵とリンク
    	backup_str("novel_kinsoku", prefs.getString("novel_kinsoku", "1"));//禁則
    	backup_str("novel_wordrap", prefs.getString("novel_wordrap", "1"));//分綱
    	backup_str("novel_hankaku", prefs.getString("novel_hankaku", "1"));//半角
    	backup_str("novel_kantanfu", prefs.getString("novel_kantanfu", "1"));//感嘆符
    	backup_str("novel_hankakusuji", prefs.getString("novel_hankakusuji", "1"));//半角数字
		backup_bool("novel_tatenakayoko_english_f", prefs.getBoolean("novel_tatenakayoko_english_f", true));//横用英字
		backup_bool("novel_tatenakayoko_slash_f", prefs.getBoolean("novel_tatenakayoko_slash_f", false));//横用スラッシュ
		backup_bool("novel_num_zenkakuhenkan_f", prefs.getBoolean("novel_num_zenkakuhenkan_f", true));//数字・アルファベット全角変換

    	backup_str("novel_encode", prefs.getString("novel_encode", "自動判別"));
    	backup_str("novel_santen_rrr", prefs.getString("novel_santen_rrr", "0"));//3点リーダー変換
    	backup_str("novel_kai_page", prefs.getString("novel_kai_page", "1"));//改ページ文字処理
    	backup_str("novel_bouten", prefs.getString("novel_bouten", "ヽヽ"));//棒点文字設定
    	backup_str("novel_niten_rrr", prefs.getString("novel_niten_rrr", "0"));//2点リーダー変換

    	backup_str("max_image_size", prefs.getString("max_image_size", "1600"));

		backup_bool("novel_aozora_gaiji", prefs.getBoolean("novel_aozora_gaiji", true));//外字

		backup_bool("novel_gaiji_png_mode", prefs.getBoolean("novel_gaiji_png_mode", true));//外字png変換モード

		backup_bool("novel_tyuki_gyo_f", prefs.getBoolean("novel_tyuki_gyo_f", true));//中期行カット

		backup_bool("novel_dblqt_f", prefs.getBoolean("novel_dblqt_f", true));//ダブルクォート

		backup_bool("novel_haifun_chg_f", prefs.getBoolean("novel_haifun_chg_f", true));//ハイフン変換
		backup_bool("novel_nami_chg_f", prefs.getBoolean("novel_nami_chg_f", true));//波線変換

		backup_bool("novel_aozora_warityu_f", prefs.getBoolean("novel_aozora_warityu_f", true));//割注

		backup_bool("novel_size_space_adjust_f", prefs.getBoolean("novel_size_space_adjust_f", false));//句読点調整

		backup_str("novel_ins_sp_f", prefs.getString("novel_ins_sp_f", "2"));//特殊処理無視
    	backup_bool("novel_dakuten_chg_f", prefs.getBoolean("novel_dakuten_chg_f", true));//濁点変換
    	backup_bool("novel_rubi_kaigyo_f", prefs.getBoolean("novel_rubi_kaigyo_f", true));//ルビの改行処理
    	backup_str("novel_kutouten_size", prefs.getString("novel_kutouten_size", "2"));//句読点調整
    	backup_str("novel_odoriji", prefs.getString("novel_odoriji", "2"));//踊り字
    	backup_str("max_image_file_size", prefs.getString("max_image_file_size", "2000"));//ファイルサイズ設定
    	backup_bool("novel_antialias", prefs.getBoolean("novel_antialias", true));//アンチエイリアス
    	backup_bool("novel_cut_info", prefs.getBoolean("novel_cut_info", true));//カット情報表示

    	backup_bool("novel_midasi_piriod", prefs.getBoolean("novel_midasi_piriod", false));//見出しの後ろに.
    	backup_bool("novel_midasi_auto", prefs.getBoolean("novel_midasi_auto", false));//自動見出しON/OFF
    	backup_bool("novel_midasi_aozora", prefs.getBoolean("novel_midasi_aozora", true));//青空文庫形式見出しON/OFF

    	backup_bool("novel_yakumono_tume_f", prefs.getBoolean("novel_yakumono_tume_f", true));//約物の繰り下げ

    	backup_bool("novel_bold_title_f", prefs.getBoolean("novel_bold_title_f", true));//タイトルを太字で表示する

    	backup_str("novel_saroge_f", prefs.getString("novel_saroge_f", "1"));//サロゲート変換
    	backup_str("novel_ijitai_f", prefs.getString("novel_ijitai_f", "2"));//異字体設定

		backup_bool("novel_hankaku_slash_f", prefs.getBoolean("novel_hankaku_slash_f", true));//スラッシュを横書き半角にする

    	backup_bool("novel_kinsoku_top_f", prefs.getBoolean("novel_kinsoku_top_f", false));//ユーザー禁則
		backup_bool("novel_kinsoku_bottom_f", prefs.getBoolean("novel_kinsoku_bottom_f", false));
		backup_str("novel_kinsoku_top_str", prefs.getString("novel_kinsoku_top_str", "・：；〟＞｝］』】」。、ー？）…！っッぅゥぁァぇェぉォゃャゅュょョぃィｯｧｩｪｫｬｭｮｨ})｣]?.,!>:;"));
		backup_str("novel_kinsoku_bottom_str", prefs.getString("novel_kinsoku_bottom_str", "【『［「（｛＜〝(｢[{<"));
		backup_str("novel_tabstop", prefs.getString("novel_tabstop", "8"));//タブの間隔
		backup_bool("novel_auto_propo", prefs.getBoolean("novel_auto_propo", true));//等幅フォントの自動切り替え
		backup_str("novel_exe_read_limit", prefs.getString("novel_exe_read_limit", "400"));//文書の表示時間制限
		backup_str("novel_chk_gaiji", prefs.getString("novel_chk_gaiji", "2"));//文字のセットの表示許可設定
		backup_bool("mhe_gif_anim_vf", prefs.getBoolean("mhe_gif_anim_vf", true));//gifアニメーション許可設定
		backup_str("long_press_area_x", prefs.getString("long_press_area_x","100"));//長押し領域横幅

//view関連
    	backup_bool("mhe_full_next_page", prefs.getBoolean("mhe_full_next_page", false));//画面全体タップでページ送り

    	backup_bool("mheview_adjust_line", prefs.getBoolean("mheview_adjust_line", true));//行整列設定
    	backup_str("mheview_adjust_line_time", prefs.getString("mheview_adjust_line_time", "100"));//行整列のめくり時間
    	backup_bool("mheview_tap_scr", prefs.getBoolean("mheview_tap_scr", false));//タップでの画面切り替え設定
    	backup_bool("mheview_flick_scr", prefs.getBoolean("mheview_flick_scr", true));//フリックでの画面切り替え
    	backup_str("mheview_page_scr_time", prefs.getString("mheview_page_scr_time", "200"));//1ページ切り替え 移動時間 msec
    	backup_str("mhenv_tap_time", prefs.getString("mhenv_tap_time", "350"));//タップの検出時間を伸ばす
    	backup_str("mhenv_tap_registance", prefs.getString("mhenv_tap_registance", "50"));//タップの検出抵抗を設定
    	backup_str("mheview_trackball_div", prefs.getString("mheview_trackball_div", "100"));//trackballの移動量をpx指定
    	backup_bool("mheview_key_page", prefs.getBoolean("mheview_key_page", true));//キーページ移動の設定
    	backup_str("mheview_Xflick", prefs.getString("mheview_Xflick","1"));//縦方向のフリックページ設定
    	backup_str("mheview_scrbar_w", prefs.getString("mheview_scrbar_w", "2"));//スクロールバー幅
    	backup_str("mheview_move_in_distance", prefs.getString("mheview_move_in_distance", "250"));//移動モード時の移動距離を調整
    	backup_bool("mhe_fps_draw_f", prefs.getBoolean("mhe_fps_draw_f", false));//FPSを描画するか

    	backup_str("mheview_yohaku_migi_tate", prefs.getString("mheview_yohaku_migi_tate", "0"));//縦方向右余白調整
    	backup_str("mheview_yohaku_hidari_tate", prefs.getString("mheview_yohaku_hidari_tate", "0"));//縦方向左余白調整
    	backup_str("mheview_yohaku_ue_tate", prefs.getString("mheview_yohaku_ue_tate", "0"));//縦方向上余白調整
    	backup_str("mheview_yohaku_sita_tate", prefs.getString("mheview_yohaku_sita_tate", "0"));//縦方向下余白調整
    	backup_str("mheview_yohaku_migi_yoko", prefs.getString("mheview_yohaku_migi_yoko", "0"));//横方向右余白調整
    	backup_str("mheview_yohaku_hidari_yoko", prefs.getString("mheview_yohaku_hidari_yoko", "0"));//横方向左余白調整
    	backup_str("mheview_yohaku_ue_yoko", prefs.getString("mheview_yohaku_ue_yoko", "0"));//横方向上余白調整
    	backup_str("mheview_yohaku_sita_yoko", prefs.getString("mheview_yohaku_sita_yoko", "0"));//横方向下余白調整
    	backup_str("mheview_top_title", prefs.getString("mheview_top_title", "0"));//上にタイトル表示
    	backup_str("mheview_line_draw_f_text", prefs.getString("mheview_line_draw_f_text", "0"));//文字の文線描画
    	backup_str("mheview_line_draw_f_pic", prefs.getString("mheview_line_draw_f_pic", "0"));//画像の文線描画
		backup_str("mheview_yohaku_draw", prefs.getString("mheview_yohaku_draw", "1"));//余白描画設定
    	backup_str("mheview_zoom_mode", prefs.getString("mheview_zoom_mode", "0"));//画面余白最小などの設定
    	backup_str("mheview_init_pos_mode", prefs.getString("mheview_init_pos_mode", "0"));//初期ページ位置設定
    	backup_str("mheview_trackball_div_pic", prefs.getString("mheview_trackball_div_pic", "100"));//画像ビュワーでのtrackballの移動調整

    	//画像ビュワー設定
    	backup_str("PIC_OX", prefs.getString("PIC_OX", "0"));
    	backup_str("PIC_OY", prefs.getString("PIC_OY", "0"));
    	backup_str("PIC_ZOOM", prefs.getString("PIC_ZOOM", "100"));
    	backup_str("PIC_ZOOM_MODE", prefs.getString("PIC_ZOOM_MODE", "0"));
    	backup_str("PIC_ROTATE", prefs.getString("PIC_ROTATE", "0"));

    	backup_bool("mhe_volume_f", prefs.getBoolean("mhe_volume_f", false));//音量キーでのページ移動設定
		backup_bool("mheview_page_filter", prefs.getBoolean("mheview_page_filter", false));//ページめくりモードへフィルター
		backup_str("mheview_page_flip_mode", prefs.getString("mheview_page_flip_mode", "0"));//ページめくりアニメーションモード
    	backup_bool("mheview_top_title_midasi", prefs.getBoolean("mheview_top_title_midasi", true));//横書き時に見出しを表示
    	backup_bool("mheview_ana_inv_f", prefs.getBoolean("mheview_ana_inv_f", false));//右と左の反転
    	backup_str("mheview_page_flip_time", prefs.getString("mheview_page_flip_time", "200"));//ページ移動時間を調節
    	backup_str("mheview_page_flip_sense_x", prefs.getString("mheview_page_flip_sense_x", "400"));//ページ移動フリック横感度
    	backup_str("mheview_page_flip_sense_y", prefs.getString("mheview_page_flip_sense_y", "100"));//ページ移動フリック縦感度
    	backup_str("SEL_PIC_ANALYSYS", prefs.getString("SEL_PIC_ANALYSYS", "0"));//画像解析設定
    	backup_str("PIC_ANA_ZOOM", prefs.getString("PIC_ANA_ZOOM", "100"));

    	backup_str("mheview_ana_yohaku_hidari", prefs.getString("mheview_ana_yohaku_hidari", "0"));
    	backup_str("mheview_ana_yohaku_migi", prefs.getString("mheview_ana_yohaku_migi", "0"));
    	backup_str("mheview_ana_yohaku_ue", prefs.getString("mheview_ana_yohaku_ue", "0"));
    	backup_str("mheview_ana_yohaku_sita", prefs.getString("mheview_ana_yohaku_sita", "0"));

    	backup_bool("mheview_flick_page_go", prefs.getBoolean("mheview_flick_page_go", true));//ページ移動のフリック感度を少し鋭くするか
    	backup_str("mheview_kansei", prefs.getString("mheview_kansei", "950"));//画像ビュワー回転検出感度
    	backup_str("mheview_pic_antialias", prefs.getString("mheview_pic_antialias", "2"));

    	backup_bool("mheview_pic_pre_load", prefs.getBoolean("mheview_pic_pre_load", true));//画像ビュワー先読み込み
    	backup_bool("novel_pic_pre_load", prefs.getBoolean("novel_pic_pre_load", false));//テキストビュワー先読み込み

    	backup_bool("mheview_screen_text_search", prefs.getBoolean("mheview_screen_text_search", true));//画面上の文字列検索

    	backup_bool("mheview_mihiraki_set", prefs.getBoolean("mheview_mihiraki_set", false));//テキストビュワー 見開きON/OFF
    	backup_bool("mheview_dangumi_set", prefs.getBoolean("mheview_dangumi_set", false));//テキストビュワー 段組ON/OFF

    	backup_bool("mheview_tap_scr_pic_ana", prefs.getBoolean("mheview_tap_scr_pic_ana", false));//画像解析ビュワー タップ移動
    	backup_bool("mheview_flick_scr_pic_ana", prefs.getBoolean("mheview_flick_scr_pic_ana", true));//画像解析ビュワー　フリック移動
    	backup_str("mheview_scroll_speed_pic_ana", prefs.getString("mheview_scroll_speed_pic_ana", "100"));//画像解析ビュワー スクロール速度%
    	backup_bool("mheview_adjust_line_pic_ana", prefs.getBoolean("mheview_adjust_line_pic_ana", true));//行整列設定 pic ana
    	backup_str("mheview_adjust_line_time_pic_ana", prefs.getString("mheview_adjust_line_time_pic_ana", "100"));//行整列のめくり時間
		backup_bool("mheview_analysys_info", prefs.getBoolean("mheview_analysys_info", false));//解析係数を表示する

		backup_bool("mhe_info_f", prefs.getBoolean("mhe_info_f", true));//説明ファイル表示有無
		backup_bool("mhe_auto_analysys", prefs.getBoolean("mhe_auto_analysys", true));//自動解析

    	backup_str("orientation_falg", prefs.getString("orientation_falg", "0"));//画面の向き設定
    	backup_bool("mhe_screen_saver_f", prefs.getBoolean("mhe_screen_saver_f", false));//スクリーンセーバーを無効にする
    	backup_bool("mhe_font_init_type", prefs.getBoolean("mhe_font_init_type", false));//フォント設定の種類
    	backup_bool("mhe_hw_accel_f", prefs.getBoolean("mhe_hw_accel_f", true));//ハードウェアアクセラレーション利用
    	backup_bool("mheview_mihiraki_shadow_f", prefs.getBoolean("mheview_mihiraki_shadow_f", true));//見開きの境に影を指定する
    	// maxTextureSize_hwacl_on and skip_doc_open_f are kept as ints in preferences, so they use
    	// backup_int and come back through save_int; the other keys go through getString or
    	// getBoolean.
    	backup_int("maxTextureSize_hwacl_on", prefs.getInt("maxTextureSize_hwacl_on", 100000));//サイズ保存

    	backup_bool("mhe_end_key_f", prefs.getBoolean("mhe_end_key_f", false));//endキーの動作を移動に変更する
    	backup_str("max_zipzip_size", prefs.getString("max_zipzip_size", "100"));//zipzipのサイズ指定
    	backup_bool("mhe_rar_f", prefs.getBoolean("mhe_rar_f", false));//rarファイルのロードを許可する
    	backup_bool("mhe_longpress_search_seek_f", prefs.getBoolean("mhe_longpress_search_seek_f", true));//シーク時の長押し検索を行う

    	backup_str("mhenv_next_page_setting", prefs.getString("mhenv_next_page_setting", ""));//ページ遷移キー設定
    	backup_str("mhenv_before_page_setting", prefs.getString("mhenv_before_page_setting", ""));//ページ遷移キー設定
    	backup_str("mhenv_next_line_setting", prefs.getString("mhenv_next_line_setting", ""));//ページ遷移キー設定
    	backup_str("mhenv_before_line_setting", prefs.getString("mhenv_before_line_setting", ""));//ページ遷移キー設定

    	backup_str("mhe_kabegami_f", prefs.getString("mhe_kabegami_f", "0"));//壁紙有無
    	backup_str("mhe_kabegami_color", prefs.getString("mhe_kabegami_color", "0"));//単色背景色
    	backup_str("KABE_PATH", prefs.getString("KABE_PATH", ""));
    	backup_str("KABE_NAME", prefs.getString("KABE_NAME", ""));
    	backup_str("mhe_ext_font_f", prefs.getString("mhe_ext_font_f", "0"));//外部フォント指定
    	backup_str("EXT_FONT_PATH", prefs.getString("EXT_FONT_PATH", ""));
    	backup_str("EXT_FONT_NAME", prefs.getString("EXT_FONT_NAME", ""));
    	backup_bool("mhe_saroge_font_f2", prefs.getBoolean("mhe_saroge_font_f2", false));//サロゲート用フォント利用
    	backup_str("SAROGE_FONT_PATH", prefs.getString("SAROGE_FONT_PATH", ""));
    	backup_str("SAROGE_FONT_NAME", prefs.getString("SAROGE_FONT_NAME", ""));
    	backup_str("color_pal_set", prefs.getString("color_pal_set", "0"));//色設定

    	// Backs up all five palettes, not only the active one. Entries never stored are written as
    	// "-1", which after a restore make load_setting flag that palette and rebuild it from the
    	// theme.
    	for(int i=0;i<5;i++){
    		for(int i2=0;i2<novel_color.color_rgb.length;i2++){
    			try{
    		    	backup_str("COLOR_R"+i+":"+i2, prefs.getString("COLOR_R"+i+":"+i2,"-1"));
    		    	backup_str("COLOR_G"+i+":"+i2, prefs.getString("COLOR_G"+i+":"+i2,"-1"));
    		    	backup_str("COLOR_B"+i+":"+i2, prefs.getString("COLOR_B"+i+":"+i2,"-1"));
    			}catch(Exception e){}
    		}
    	}
    	backup_str("bitmap_depth", prefs.getString("bitmap_depth", "2"));//bitmap style setting
		backup_int("skip_doc_open_f",prefs.getInt("skip_doc_open_f",0));
		backup_str("skip_doc_mode",prefs.getString("skip_doc_mode", "0"));
    	// navi_bar_mode, the novel_kensaku_* flags and mhe_talk_on are not read by load_setting in
    	// this class; they are copied so they come back with the rest.
    	backup_str("navi_bar_mode", prefs.getString("navi_bar_mode", "0"));//ナビゲーションバー表示設定

    	backup_bool("novel_kensaku_google", prefs.getBoolean("novel_kensaku_google", true));//検索 google
    	backup_bool("novel_kensaku_goo", prefs.getBoolean("novel_kensaku_goo", true));//検索 goo
    	backup_bool("novel_kensaku_wiki", prefs.getBoolean("novel_kensaku_wiki", true));//検索 wiki
    	backup_bool("novel_kensaku_coldic", prefs.getBoolean("novel_kensaku_coldic", false));//検索 cold
    	
    	backup_bool("change_acc_flag", prefs.getBoolean("change_acc_flag", true));//角度検出で向きを変更する
    	backup_bool("mhe_talk_on", prefs.getBoolean("mhe_talk_on", true));//読み上げ設定を有効にする

    	backup_bool("touten_cut_f", prefs.getBoolean("touten_cut_f", true));//ロード時点数位置調整
    	backup_bool("use_dic_f", prefs.getBoolean("use_dic_f", true));//おすすめ辞書利用
    	backup_bool("use_rubi_f", prefs.getBoolean("use_rubi_f", true));//WebViewルビ機能 利用
		

		//ファイル書き込み処理を行う
		return save_backup_file(path);
	}
	
	//バックアップファイルの復元を行う
	public static int restore_setting(String path,Context context,mhenv env){
		String backup_data_s;
		// Reads the whole file into one buffer sized from File.length and decodes it as UTF-8; the
		// length is cast to int, so the file must fit in a single array.
		try{
	        File f = new File(path);
	        if(f.exists()==false){
	        	System.out.println("restore file not exist error:"+path);
	        	return -1;
	        }
	        //ファイル全体を読み込む
			FileInputStream fin = new FileInputStream(f);  
			int len = (int)f.length();
			byte[] buffer = new byte[len];
			fin.read(buffer);
			fin.close();
			backup_data_s = new String(buffer,"UTF-8");
        }catch(Exception e){
        	// A read failure restores nothing and returns -1, as a file that does not exist does.
        	backup_data_s ="";
        	System.out.println("restore error:"+e);
        	return -1;
        }
        // Parse loop: find "key:", then three NUL-terminated fields for type, tag and value, and
        // move f1 past the value's NUL so the next search starts at the following record. A record
        // missing a terminator ends the loop, keeping whatever was already written. Example:
        // "key:bool\0mhe_rar_f\0true\0\n" stores true under mhe_rar_f.
        int f1=0;
        while(true){
	        int pos = backup_data_s.indexOf("key:",f1);
	        if(pos<0)break;
	        int pos2 = backup_data_s.indexOf("\0",pos+4);
	        if(pos2<0)break;
	        String keytype = backup_data_s.substring(pos+4,pos2);
	        pos = backup_data_s.indexOf("\0",pos2+1);
	        if(pos<0)break;
	        String tag = backup_data_s.substring(pos2+1,pos);
	        pos2 = backup_data_s.indexOf("\0",pos+1);
	        if(pos2<0)break;
	        String value = backup_data_s.substring(pos+1,pos2);
	        f1=pos2+1;
	        
        	//一部の設定をバックアップ・復元を対象外とすることで、端末依存をなくす
        	if(tag.startsWith("MHENV_INT"))continue;//端末依存の値をリストアしない
        	if(tag.startsWith("MHENV_LONG"))continue;
        	        	
        	// env serves as the Context for the writes. str records are stored as is, int records
        	// that fail to parse are logged and skipped, bool records are true only when the value
        	// starts with "true", and records of any other type are ignored.
        	if(keytype.startsWith("str")){//文字列設定のparseと設定を行う
        		save_setting_string(env, tag, value);
        	}
        	else if(keytype.startsWith("int")){
        		try{
        			int val=Integer.parseInt(value);
            		save_int(tag,val,env);        			
        		}catch(Exception e){System.out.println("save setting int error:"+e);}
        	}
        	else if(keytype.startsWith("bool")){
        		boolean data=false;
        		if(value.startsWith("true")) data=true;
            	save_setting_boolean(env, tag, data);
        	}
        }

		// Returns 1 once the file was read, even if no record matched; the restored values reach
		// env and the viewer only when load_setting runs again.
		return 1;
	}

    //戻るキーの押下を追跡する
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	System.out.println("on key down in set");
    	
        // Consuming the down event and tracking it keeps the back press for onKeyUp, which
        // finishes the activity when the key is released.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){ //戻るキーを押したら…
				event.startTracking();    /* イベントがどこのハンドラで処理されても、通知を受け取れるように*/
				return true;
        }
		return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	System.out.println("on key up in set");
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		finish();
    		return true;
    	}

    	// Other keys go to the default handler; an exception from it is logged, and the key is
    	// then reported as unhandled (false).
    	boolean handled=false;
    	try{
    		handled=super.onKeyUp(keyCode, event);
    	}catch(Exception e){
    		System.out.println("on key down error");
    		e.printStackTrace();
    	}
		return handled;
    }//キーアップ処理
}
