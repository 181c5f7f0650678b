/*
 * Holds one loaded text document as raw lines and, on demand, turns each line into display text
 * with annotation ranges, wrapped columns and pages drawn on an Android Canvas in vertical (houkou
 * == 1) or horizontal writing. Loading runs load_start, then add_line for each line, then
 * load_end. load_end scans block indentation, hidden HTML heads and pictures, then builds the
 * heading list; open_text wraps all three and restores the previous document when reading fails.
 * parse joins preceding note-only lines and yields a c_pline; format classifies every character's
 * drawing kind and advance and splits the line into columns. Columns are addressed by a long
 * packing line and column index, and make_page collects the columns of one page for draw_page and
 * the paging methods. Both LRU caches are dropped when the settings strings built in check_key and
 * check_fkey change, so settings take effect on the next parse or page call.
 */
package mhe.mhenv_free;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

// 文書データ(テキスト・画像)
// 行はadd_lineで受け取ったまま持ち、表示するときに1行ずつ解析(parse)と折り返し(format)をしてキャッシュする
// 位置は(行, 行の表示文字列での文字位置)。ページは列(縦書き)/行(横書き)の先頭から始まる
public class novel_data {
	/**
	 * Settings from here down are assigned by the constructor or from outside; those listed in
	 * check_key or check_fkey are part of a cache key, so changing one makes the next parse or
	 * page call rebuild the cached lines.
	 */
	int houkou;
	int font_size;
	int rubi_font_size;
	float moji_line_w;
	float moji_line_rubi_w;
	boolean kanbun_f;
	boolean rubi_font_size_auto;
	int rubi_font_size_auto_per;
	int line_space_sel;
	int char_space_sel;
	int rubi;
	int aozora;
	int html_tag_f;
	int picture_f;
	/**
	 * Above 0 turns on the line-head and line-end rules in rule_ok and lets pick_break hang 、。
	 * past the column end.
	 */
	int kinsoku;
	int wordrap;
	/**
	 * In vertical writing, above 0 draws Latin text that is not made full-width rotated with its
	 * measured width; at 0 it is upright in a full cell.
	 */
	int hankaku;
	/**
	 * Above 0, a run of exactly two !/? marks with no such mark on either side becomes one
	 * tate-chu-yoko cell in vertical writing.
	 */
	int kantanfu;
	/**
	 * 0 turns off tate-chu-yoko for digits; 1 allows runs of up to 2 digits; any larger value
	 * allows up to 3 (see tate_run).
	 */
	int hankakusuji;
	boolean tatenakayoko_english_f;
	boolean tatenakayoko_slash_f;
	boolean num_zenkakuhenkan_f;
	String encode;
	/**
	 * Above 0, "..." or "・・・" becomes one ellipsis character; the three-dot check runs before the
	 * two-dot one (niten_rrr), so three dots never turn into a two-dot leader plus a dot.
	 */
	int santen_rrr;
	int kai_page_type;
	String bouten_str;
	int niten_rrr;
	int limit_size;
	boolean gaiji_f;
	boolean gaiji_png_mode;
	boolean cut_tyukigyo;
	boolean dblqt_f;
	boolean haifun_chg_f;
	boolean namichng_f;
	boolean warityu_f;
	boolean size_space_adjust;
	int ins_sp_f;
	boolean dakuten_chg_f;
	boolean rubi_kaigyo_f;
	int kutouten_size;
	/**
	 * Above 0, ／＼ pairs in vertical text are replaced by the two halves of the long repetition
	 * mark (see classify).
	 */
	int odoriji_f;
	long file_size_max;
	boolean antia_f;
	boolean cut_info;
	boolean midasi_piriod;
	boolean midasi_auto;
	boolean midasi_aozora;
	boolean yakuzume_f;
	boolean bold_title;
	int saroge_f;
	int ijitai_f;
	boolean hankaku_slash_f;
	boolean user_kinsoku_top_f;
	boolean user_kinsoku_bottom_f;
	String user_kinsoku_top_str;
	String user_kinsoku_bottom_str;
	int tab_stop;
	boolean auto_propo;
	int read_exe_size_min;
	int chk_gaiji;
	boolean gif_anim_vf;
	boolean change_acc_flag;
	String str_kaipage;
	Paint title_paint;
	/**
	 * 0 asks check_key to rebuild the heading list on its next call; make_midasi_list sets it back
	 * to 1.
	 */
	int midasi_ok_f;
	String goma_bouten;
	ImgCache imgcsh;
	int load_pdf_mode;
	c_line_pos now_pos;
	int cut_line;
	/**
	 * Set to 1 while draw_page runs and back to 0 in its finally block, even when drawing throws.
	 */
	int drawing_f;
	Bitmap err_img;
	/**
	 * Path up to and including the last '/', prefixed to picture names and image-glyph paths;
	 * empty when the opened path has no '/'.
	 */
	String file_head;

	mhenv mhe;

	String title = "";//開いている文書のファイル名
	List<c_midasi> midasi_list = new ArrayList<c_midasi>();//見出し
	List<String> pic_list = new ArrayList<String>();//挿絵 file_headからの相対名
	/**
	 * draw_page clears this to 0 when it finishes.
	 */
	int redraw_f;//再描画の要求

	//読み込んだ行
	ArrayList<String> line_list = new ArrayList<String>();
	/**
	 * Parallel to line_list by line number and grown by doubling in put_line, so its length can
	 * exceed the line count; the count always comes from line_list.size().
	 */
	byte[] line_flag = new byte[1024];
	static final byte F_JOIN = 1;//注記だけの行(注記は次の行の頭で処理する)
	static final byte F_HIDE = 2;//表示しない行(htmlのヘッダ)
	/**
	 * Filled by scan_lines with one entry per line; parse reads them only when the index is in
	 * range, so before a scan (length 0) no block indentation applies.
	 */
	int[] blk_ind1 = new int[0];//ブロック字下げ 1列目
	int[] blk_ind2 = new int[0];//ブロック字下げ 折り返し
	int[] blk_jt = new int[0];//ブロック地付き・字上げ -1なし
	/**
	 * Set by load_start only when html_tag_f > 0 and the name ends in .html, .htm or .xhtml.
	 */
	boolean html_f;
	/**
	 * Whether the last add_line call got an empty string; load_end drops that final line.
	 */
	boolean last_empty;
	/**
	 * Running character total for the current load; add_line returns -1 once it passes
	 * 64*1024*1024 = 67,108,864.
	 */
	long load_chars;

	//解析・折り返しのキャッシュ
	Map<Integer, c_pline> pcache = new LinkedHashMap<Integer, c_pline>(256, 0.75f, true){
		protected boolean removeEldestEntry(Map.Entry<Integer, c_pline> e){ return size() > cache_max(); }
	};
	/**
	 * Same LRU scheme for wrapped lines; a c_fline is built from its c_pline, so check_key clears
	 * both maps together.
	 */
	Map<Integer, c_fline> fcache = new LinkedHashMap<Integer, c_fline>(256, 0.75f, true){
		protected boolean removeEldestEntry(Map.Entry<Integer, c_fline> e){ return size() > cache_max(); }
	};
	//キャッシュする行数 read_exe_size_min(setting.javaが"cash size"として出す値)
	int cache_max(){ return Math.max(read_exe_size_min, 100); }
	/**
	 * Settings strings the caches were built with; clear_format_cacsh and set_char_space empty
	 * them so the next check rebuilds.
	 */
	String pkey = "";
	String fkey = "";
	/**
	 * Used by format for every wrap; it is set only inside check_fkey when the key changes, so
	 * make_page and prev_of call check_fkey before any format call.
	 */
	float col_len;//列の長さ(縦書きは高さ)
	/**
	 * Built in check_fkey from top_set/bottom_set plus the user strings when their flags are on;
	 * rule_ok tests against these.
	 */
	String kin_top = "";
	String kin_bottom = "";

	//フォント
	Paint text_paint = new Paint();
	Paint rubi_paint = new Paint();
	/**
	 * Baseline of a glyph drawn centred at c is c - cen * size; set_font recomputes it from a
	 * sample glyph at size 100.
	 */
	float cen = -0.38f;//字の中心のベースラインからの位置(文字サイズ比)
	/**
	 * set_font measures each char at size 100; measure scales the value, e.g. a width of 55 at
	 * size 24 gives 55 * 24 / 100 = 13.2.
	 */
	float[] asc_w = new float[128];//ASCIIの幅(サイズ100)
	Rect tmp_rect = new Rect();
	/**
	 * Incremented by set_font and part of the format key, so a font change re-wraps every line.
	 */
	int font_gen;

	//ページの列
	int pg_n;
	/**
	 * Filled by make_page: pg_n columns of the current page, with line, column index and thickness
	 * in parallel arrays grown by doubling; pg_next is the packed reference of the first column
	 * after the page, or -1 at the end.
	 */
	int[] pg_line = new int[64];
	int[] pg_col = new int[64];
	float[] pg_thick = new float[64];
	long pg_next;

	//文字の描き方
	static final byte K_UP = 0;//そのまま
	static final byte K_ROT = 1;//90度回す
	static final byte K_TCY = 2;//縦中横
	static final byte K_SMALL = 3;//小書きの仮名
	static final byte K_KUTEN = 4;//句読点
	static final byte K_NONE = 5;//描かない
	static final byte K_WARI = 6;//割注(半分の大きさで2行)
	static final byte K_HALF = 0x10;//約物詰め(送りが半分)

	/**
	 * Characters that may not start a column when kinsoku is on; bottom_set holds those that may
	 * not end one, and hang_set those that may hang past the column end.
	 */
	static final String top_set = "、。，．,.)）]］}｝〕〉》」』】〙〗〟’”｣ゝゞヽヾ々ーｰぁぃぅぇぉっゃゅょゎゕゖァィゥェォッャュョヮヵヶｧｨｩｪｫｬｭｮｯ・：；!！?？:;‐゠";
	static final String bottom_set = "(（[［{｛〔〈《「『【〘〖〝‘“｢";
	static final String hang_set = "、。，．,.";
	/**
	 * Single characters drawn turned 90 degrees in vertical writing (K_ROT); center_set is the
	 * subset whose ink draw_glyph centres on the column from measured bounds.
	 */
	static final String rot_set = "ー－―—‐–-〜～…‥（）「」『』【】〔〕〈〉《》［］｛｝＜＞≪≫＝＿〘〙〖〗“”‘’：；";
	static final String center_set = "…‥ー－―—‐–-〜～＝=";
	static final String small_set = "ぁぃぅぇぉっゃゅょゎゕゖァィゥェォッャュョヮヵヶㇰㇱㇲㇳㇴㇵㇶㇷㇸㇹㇺㇻㇼㇽㇾㇿ";
	static final String kuten_set = "、。，．";
	/**
	 * Used by the yakuzume pass: a closing mark followed by another closing or opening mark is
	 * given half an advance.
	 */
	static final String close_set = "、。，．」』）】〕〉》］｝〟";
	static final String open_set = "「『（【〔〈《［｛〝";

	/**
	 * Automatic heading test on a trimmed line: a "第…章"-style counter with an optional subtitle of
	 * up to 25 chars after a space or colon, a bare number of 1 to 4 digits, one of a fixed set of
	 * section words, or "chapter" plus digits; the whole line must match.
	 */
	static final Pattern midasi_pat = Pattern.compile(
		"^(第[0-9０-９一二三四五六七八九十百千〇零]+[章話部編節幕回巻]([\\s　：:].{0,25})?"
		+ "|[0-9０-９一二三四五六七八九十百千〇]{1,4}"
		+ "|(プロローグ|エピローグ|序章|終章|間章|幕間|あとがき|まえがき)([\\s　：:].{0,25})?"
		+ "|序|はじめに|おわりに"
		+ "|(?i:chapter)\\s*[0-9]+.{0,25})$");
	/**
	 * Optional numbered-heading form for midasi_piriod: 1 to 4 digits, a period, then up to 25
	 * more chars.
	 */
	static final Pattern midasi_piriod_pat = Pattern.compile("^[0-9０-９一二三四五六七八九十]{1,4}[.．]([\\s　].{0,25}|.{0,25})$");

	//解析した行
	static class c_pline {
		String text = "";//表示する文字列(注記とルビを除いたもの)
		float[] scale;//文字ごとの大きさ null=全部1
		boolean[] bold;//太字 null=なし
		ArrayList<c_range> rubi;
		ArrayList<c_range> bouten;
		ArrayList<c_range> tcy;
		ArrayList<c_range> midr;//見出しの範囲 lvが段階
		ArrayList<c_range> big;//大きな文字・小さな文字
		ArrayList<c_range> boldr;
		ArrayList<c_range> img;//画像外字 tは画像のパス
		ArrayList<c_range> pics;//挿絵 tが画像の名前 本文では\ufffc1字
		ArrayList<c_range> wari;//割注 lvは1行目の字数(［＃改行］の位置) 0=半分
		ArrayList<c_range> side;//字の脇に小さく描く sの字に t c='L':返り点(左下) 'R':送り仮名(右下) 'C':カットした注記の印(左上)
		int[] pb;//改ページの位置(その文字の前で改ページ)
		int ind1, ind2;//字下げ(1列目, 折り返し)
		/**
		 * jt_pos is the char index where ground alignment starts (-1 none); jt_n is how many cells
		 * up from the column end the aligned text ends.
		 */
		int jt_pos = -1, jt_n;//地付き・字上げ
		boolean tyuki_only;//注記だけの行
		boolean hide;//表示しない
		/**
		 * First non-blank heading in the line: level 0 large, 1 middle, 2 small, -1 none; mid_text
		 * is its trimmed text.
		 */
		int mid_level = -1;
		String mid_text;
	}

	//範囲
	static class c_range {
		int s, e;
		String t;//ルビ
		char c;//傍点の字 0=傍線 1=bouten_str
		int lv;
		float sc;
		c_range(int s, int e){ this.s = s; this.e = e; }
	}

	//折り返した行
	static class c_fline {
		int n;
		char[] dch;//描く文字(表示用の置き換え後)
		int[] clen;//まとめて描く文字数 0=前の文字と一緒に描く
		byte[] kind;
		float[] adv;//送り
		float[] sz;//文字サイズ
		int ncol;
		int[] col_st;//列の先頭 最後は文字数
		boolean[] col_pb;//列の前で改ページ
		float[] csz;//列の太さ(一番大きな字)
		float[] colsum;//列の送りの合計
		float[] avail;//列で使える長さ
		float[] off;//列の書き出し(字下げ)
		boolean pb_end;//行の後で改ページ
		/**
		 * Set by wrap only when the aligned tail fits its column; jt_gap is the extra space
		 * inserted before jt_pos in column jt_col.
		 */
		int jt_pos = -1, jt_col = -1;
		float jt_gap;
	}

	//対象つきの注記(［＃「X」は…］)
	static class c_note {
		int pos;
		String tgt, rest;
		c_note(int pos, String tgt, String rest){ this.pos = pos; this.tgt = tgt; this.rest = rest; }
	}

	//範囲注記の開始位置
	static class c_pstate {
		int mid_st = -1, mid_lv;
		int bt_st = -1;
		char bt_c;
		int tcy_st = -1;
		int bold_st = -1;
		int big_st = -1;
		float big_sc;
		int wr_st = -1, wr_br = -1;
		ArrayList<c_note> tn = new ArrayList<c_note>();
	}

	/**
	 * With env null, no error-image resource is read and a blank 32x32 bitmap stands in for
	 * pictures that fail to load.
	 */
	novel_data(mhenv env){
		mhe = env;
		title_paint = new Paint();
		now_pos = new c_line_pos();
		encode = "自動判別";
		goma_bouten = "﹅";
		bouten_str = goma_bouten;
		str_kaipage = "\f";
		file_head = "";
		//読めない画像のかわりに描く
		err_img = (env == null) ? null : BitmapFactory.decodeResource(env.getResources(), R.drawable.errpic);
		if(err_img == null) err_img = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		imgcsh = new ImgCache(env);
		imgcsh.clear_img_cacsh();
		//load_settingの初期値と同じ
		houkou = 1;
		font_size = 24;
		rubi_font_size = 12;
		rubi_font_size_auto = true;
		rubi_font_size_auto_per = 50;
		line_space_sel = -10000;
		rubi = 1;
		aozora = 4;
		html_tag_f = 1;
		picture_f = 1;
		kinsoku = 1;
		wordrap = 1;
		hankaku = 1;
		kantanfu = 1;
		hankakusuji = 1;
		tatenakayoko_english_f = true;
		num_zenkakuhenkan_f = true;
		kai_page_type = 1;
		limit_size = 1600;
		gaiji_f = true;
		gaiji_png_mode = true;
		cut_tyukigyo = true;
		dblqt_f = true;
		haifun_chg_f = true;
		namichng_f = true;
		warityu_f = true;
		ins_sp_f = 2;
		dakuten_chg_f = true;
		rubi_kaigyo_f = true;
		kutouten_size = 2;
		odoriji_f = 2;
		file_size_max = 2000000L;
		antia_f = true;
		cut_info = true;
		midasi_aozora = true;
		yakuzume_f = true;
		bold_title = true;
		saroge_f = 1;
		ijitai_f = 2;
		hankaku_slash_f = true;
		user_kinsoku_top_str = "";
		user_kinsoku_bottom_str = "";
		tab_stop = 8;
		auto_propo = true;
		read_exe_size_min = 400;
		chk_gaiji = 2;
		gif_anim_vf = true;
		change_acc_flag = true;
		// Must run after the defaults above, since it reads antia_f, the line widths and the ruby
		// size settings.
		set_font();
	}

	// ******************** 読み込み ********************

	//文字コードの判定 わからなければnull
	//BOM: UTF-8 / UTF-16LE / UTF-16BE。ASCIIだけなら"UTF-8"(ASCIIとして正しく読め、後ろに日本語があればUTF-8の方が多いため)
	static String GetCode(byte[] buf){
		if(buf == null || buf.length == 0) return null;
		int n = buf.length;
		int b0 = buf[0] & 0xff, b1 = (n > 1) ? buf[1] & 0xff : -1;
		if(n >= 3 && b0 == 0xef && b1 == 0xbb && (buf[2] & 0xff) == 0xbf) return "UTF-8";
		if(b0 == 0xff && b1 == 0xfe) return "UTF-16LE";
		if(b0 == 0xfe && b1 == 0xff) return "UTF-16BE";
		// Checks run in order: BOM, then an ESC $ B or ESC $ @ sequence returns ISO-2022-JP at
		// once, then byte statistics; zeros at odd offsets reveal BOM-less UTF-16LE, e.g. 100
		// bytes with 40 odd-offset zeros and none even gives 40 > 25 and 0 < 5.
		int nb = 0, zero_even = 0, zero_odd = 0, ctl = 0;
		for(int i = 0; i < n; i++){
			int b = buf[i] & 0xff;
			if(b >= 0x80) nb++;
			else if(b == 0){ if((i & 1) == 0) zero_even++; else zero_odd++; }
			else if(b == 0x1b){
				if(i + 2 < n && buf[i+1] == '$' && (buf[i+2] == 'B' || buf[i+2] == '@')) return "ISO-2022-JP";
			}else if(b < 0x20 && b != '\t' && b != '\n' && b != '\r' && b != '\f') ctl++;
		}
		//BOMなしUTF-16(ASCIIの多い文)
		if(zero_odd > n / 4 && zero_even < n / 20) return "UTF-16LE";
		if(zero_even > n / 4 && zero_odd < n / 20) return "UTF-16BE";
		// Any other zero byte, or control bytes above 5 % (ctl * 20 > n), means the text is not
		// treated as one of these encodings.
		if(zero_even + zero_odd > 0 || ctl * 20 > n) return null;
		if(nb == 0) return "UTF-8";
		// All three decoders run over the whole buffer; an error-free UTF-8 decode with at least
		// one multibyte character wins outright.
		int[] u = check_utf8(buf), s = check_sjis(buf), e = check_euc(buf);
		if(u[0] == 0 && u[1] > 0) return "UTF-8";
		//2%までの壊れたバイトは許す
		boolean s_ok = s[0] * 50 <= nb, e_ok = e[0] * 50 <= nb, u_ok = u[0] * 50 <= nb && u[1] > 0;
		// When both Shift_JIS and EUC pass, fewer errors wins; on a tie more half-width kana than
		// double-byte characters under the Shift_JIS reading points to EUC.
		if(s_ok && e_ok){
			if(s[0] < e[0]) return "SJIS";
			if(e[0] < s[0]) return "EUC-JP";
			//EUCをSJISとして見ると半角カナばかりになる
			return (s[2] > s[1]) ? "EUC-JP" : "SJIS";
		}
		// UTF-8 wins when its errors are no more than those of every passing alternative.
		if(u_ok && (!s_ok || u[0] <= s[0]) && (!e_ok || u[0] <= e[0])) return "UTF-8";
		if(s_ok) return "SJIS";
		if(e_ok) return "EUC-JP";
		return null;
	}

	//{エラー数, 多バイト文字数}
	static int[] check_utf8(byte[] buf){
		int err = 0, mb = 0, n = buf.length;
		for(int i = 0; i < n; ){
			int b = buf[i] & 0xff;
			// k is the number of continuation bytes the lead byte needs: C2–DF one, E0–EF two,
			// F0–F4 three; any other byte of 0x80 or more is an error.
			int k;
			if(b < 0x80){ i++; continue; }
			else if(b >= 0xc2 && b <= 0xdf) k = 1;
			else if(b >= 0xe0 && b <= 0xef) k = 2;
			else if(b >= 0xf0 && b <= 0xf4) k = 3;
			else { err++; i++; continue; }
			// A sequence cut by the buffer end stops the scan without counting an error, so a
			// sample that ends mid-character is not penalised.
			if(i + k >= n) break;//最後で切れている
			boolean ok = true;
			// Continuation bytes must lie in 80–BF; on failure only the lead byte is skipped, so
			// the next byte is examined again as a possible lead.
			for(int j = 1; j <= k; j++){
				int c = buf[i+j] & 0xff;
				if(c < 0x80 || c > 0xbf){ ok = false; break; }
			}
			if(ok){ mb++; i += k + 1; }
			else { err++; i++; }
		}
		return new int[]{err, mb};
	}

	//{エラー数, 2バイト文字数, 半角カナ数}
	static int[] check_sjis(byte[] buf){
		int err = 0, mb = 0, hk = 0, n = buf.length;
		for(int i = 0; i < n; ){
			int b = buf[i] & 0xff;
			if(b < 0x80){ i++; continue; }
			// A1–DF are single-byte half-width kana; 81–9F and E0–FC lead a pair whose second byte
			// must be 40–7E or 80–FC.
			if(b >= 0xa1 && b <= 0xdf){ hk++; i++; continue; }
			if((b >= 0x81 && b <= 0x9f) || (b >= 0xe0 && b <= 0xfc)){
				if(i + 1 >= n) break;
				int t = buf[i+1] & 0xff;
				if((t >= 0x40 && t <= 0x7e) || (t >= 0x80 && t <= 0xfc)){ mb++; i += 2; }
				else { err++; i++; }
				continue;
			}
			err++; i++;
		}
		return new int[]{err, mb, hk};
	}

	//{エラー数, 多バイト文字数}
	static int[] check_euc(byte[] buf){
		int err = 0, mb = 0, n = buf.length;
		for(int i = 0; i < n; ){
			int b = buf[i] & 0xff;
			if(b < 0x80){ i++; continue; }
			int k;
			// 8E takes one trail byte in A1–DF, 8F takes two trail bytes, and A1–FE takes one; the
			// last two need trail bytes in A1–FE.
			if(b == 0x8e) k = 1;
			else if(b == 0x8f) k = 2;
			else if(b >= 0xa1 && b <= 0xfe) k = 1;
			else { err++; i++; continue; }
			if(i + k >= n) break;
			boolean ok = true;
			for(int j = 1; j <= k; j++){
				int c = buf[i+j] & 0xff;
				if(b == 0x8e ? (c < 0xa1 || c > 0xdf) : (c < 0xa1 || c > 0xfe)){ ok = false; break; }
			}
			if(ok){ mb++; i += k + 1; }
			else { err++; i++; }
		}
		return new int[]{err, mb};
	}

	//画像なら1 pdfなら2 ほかは-1
	static int check_pic_name(String fn){
		if(fn == null) return -1;
		// Only the text after the last dot is compared, lower-cased, so "fig.PNG" gives 1 and a
		// name without a dot gives -1.
		String s = fn.toLowerCase();
		int p = s.lastIndexOf('.');
		if(p < 0) return -1;
		String ex = s.substring(p + 1);
		if(ex.equals("jpg") || ex.equals("jpeg") || ex.equals("png") || ex.equals("gif") || ex.equals("giff") || ex.equals("bmp")) return 1;
		if(ex.equals("pdf")) return 2;
		return -1;
	}

	//str[st..ed)が［＃…］の注記(と空白)だけなら注記の数 そうでなければ0
	static int check_tyuuki_only(String str, int st, int ed){
		if(str == null) return 0;
		if(st < 0) st = 0;
		if(ed > str.length()) ed = str.length();
		int n = 0;
		for(int i = st; i < ed; ){
			char c = str.charAt(i);
			// Spaces, tabs and the U+0086 join marker are skipped; any other char outside a note,
			// or a note left unclosed, returns 0.
			if(c == ' ' || c == '　' || c == '\t' || c == '\u0086'){ i++; continue; }
			if(c == '［' && i + 1 < ed && str.charAt(i+1) == '＃'){
				int e = note_end(str, i, ed);
				if(e < 0) return 0;
				n++;
				i = e + 1;
				continue;
			}
			return 0;
		}
		return n;
	}

	//s[i]の［に対応する］の位置
	static int note_end(String s, int i, int ed){
		// Counts bracket depth so nested ［…］ inside a note are passed over; returns -1 when the
		// matching bracket is not found before ed.
		int d = 0;
		for(int j = i; j < ed; j++){
			char c = s.charAt(j);
			if(c == '［') d++;
			else if(c == '］'){
				d--;
				if(d == 0) return j;
			}
		}
		return -1;
	}

	//copy_file_encから1行ずつ 注記だけの行はU+0086で区切って次の行の前についてくる
	int add_line(int out_count, int out_size, String str, BufferedOutputStream buf_out){
		// Returns 0, or -1 once the load limit is passed; a leading U+FEFF is stripped only when
		// no line has been stored yet.
		if(str == null) return 0;
		load_chars += str.length();
		if(load_chars > 64L * 1024 * 1024) return -1;//大きすぎる
		last_empty = str.length() == 0;
		if(line_list.size() == 0 && str.length() > 0 && str.charAt(0) == '\ufeff') str = str.substring(1);
		//ファイル終端の注記行は最後が改行になる
		boolean eof_tyuki = false;
		// The trailing "\n" marks a note-only line at end of file: its last piece is stored
		// flagged F_JOIN, and nothing is stored when that piece is empty.
		if(str.endsWith("\n")){
			str = str.substring(0, str.length() - 1);
			eof_tyuki = true;
		}
		int st = 0;
		while(true){
			int p = str.indexOf('\u0086', st);
			if(p < 0) break;
			put_line(str.substring(st, p), F_JOIN);
			st = p + 1;
		}
		if(st < str.length() || !eof_tyuki) put_line(str.substring(st), eof_tyuki ? F_JOIN : 0);
		return 0;
	}

	void put_line(String s, byte f){
		int n = line_list.size();
		if(n >= line_flag.length){
			byte[] a = new byte[line_flag.length * 2];
			System.arraycopy(line_flag, 0, a, 0, line_flag.length);
			line_flag = a;
		}
		line_flag[n] = f;
		line_list.add(s);
	}

	//読み込みの準備
	void load_start(String full_path){
		line_list = new ArrayList<String>();
		line_flag = new byte[1024];
		pic_list = new ArrayList<String>();
		midasi_list = new ArrayList<c_midasi>();
		last_empty = false;
		load_chars = 0;
		// Cached lines are keyed by line number, so entries from the previous document must go
		// before any new line is parsed.
		clear_format_cacsh();
		String fn = (full_path == null) ? "" : full_path;
		// With no '/' in the path, p is -1, so the whole path becomes the title and file_head is
		// empty.
		int p = fn.lastIndexOf('/');
		title = fn.substring(p + 1);
		file_head = fn.substring(0, p + 1);
		String lo = fn.toLowerCase();
		html_f = html_tag_f > 0 && (lo.endsWith(".html") || lo.endsWith(".htm") || lo.endsWith(".xhtml"));
	}

	//読み込みの後始末
	void load_end(){
		//ファイル終端の呼び出しは空の行で来る
		if(last_empty && line_list.size() > 0){
			line_list.remove(line_list.size() - 1);
		}
		// scan_lines must run before make_midasi_list because parse reads the block arrays and
		// F_HIDE flags it sets; the caches are cleared first since those inputs changed.
		last_empty = false;
		now_pos.line = 0;
		now_pos.pos = 0;
		cut_line = 0;
		load_pdf_mode = 0;
		clear_format_cacsh();
		scan_lines();
		make_midasi_list();
	}

	int open_text(String full_path){
		// Returns 0 on success and -1 on failure; the lines are expected to arrive through this
		// object's add_line, hence the identity check.
		if(full_path == null || mhe == null || mhe.sd == null) return -1;
		//copy_file_encはmhe.mheview.novelにadd_lineする
		if(mhe.mheview == null || mhe.mheview.novel != this){
			System.out.println("open_text: novel is not mheview.novel");
			return -1;
		}
		//開けなかったときは前の文書に戻す
		ArrayList<String> o_list = line_list;
		byte[] o_flag = line_flag;
		List<String> o_pic = pic_list;
		List<c_midasi> o_mid = midasi_list;
		String o_title = title, o_head = file_head;
		boolean o_html = html_f;
		load_start(full_path);
		String out = mhenv.sd_path + "mhenv/.tmp/text";
		String ret;
		try{
			ret = mhe.sd.copy_file_enc(full_path, out, null, mhe);
		}catch(Exception e){
			e.printStackTrace();
			ret = null;
		}
		//変換したファイルは使わないので消す
		File[] fl = new File(mhenv.sd_path + "mhenv/.tmp").listFiles();
		if(fl != null){
			for(File f : fl){
				if(f.getName().startsWith("text.") && f.getName().endsWith("_txt")) f.delete();
			}
		}
		// A null result, including one from a thrown exception, restores the saved references;
		// load_end is skipped, so the old position and block arrays stay.
		if(ret == null){
			line_list = o_list;
			line_flag = o_flag;
			pic_list = o_pic;
			midasi_list = o_mid;
			title = o_title;
			file_head = o_head;
			html_f = o_html;
			last_empty = false;
			clear_format_cacsh();
			return -1;
		}
		load_end();
		return 0;
	}

	//ブロック字下げの状態と挿絵を調べる
	void scan_lines(){
		int n = line_list.size();
		blk_ind1 = new int[n];
		blk_ind2 = new int[n];
		blk_jt = new int[n];
		// stt carries {first-line indent, wrap indent, ground alignment} from line to line; nx
		// gathers the notes seen in the current line.
		int[] stt = {0, 0, -1};
		boolean body = true;
		// When some line contains "<body", that line and every line before it are flagged F_HIDE;
		// without one, nothing is hidden.
		if(html_f){
			//<body>より前は表示しない
			for(int l = 0; l < n; l++){
				if(line_list.get(l).toLowerCase().indexOf("<body") >= 0){ body = false; break; }
			}
		}
		for(int l = 0; l < n; l++){
			String s = line_list.get(l);
			if(!body){
				line_flag[l] |= F_HIDE;
				if(s.toLowerCase().indexOf("<body") >= 0) body = true;
			}
			int[] nx = {stt[0], stt[1], stt[2]};
			boolean text_f = false;
			int i = 0;
			while(i < s.length()){
				int a = s.indexOf("［＃", i);
				if(a < 0) break;
				if(!text_f && check_tyuuki_only(s, i, a) == 0 && has_text(s, i, a)) text_f = true;
				int e = note_end(s, a, s.length());
				if(e < 0) break;
				String b = s.substring(a + 2, e);
				block_note(b, nx);
				// A block note before any visible text applies to its own line, while one after
				// text waits for the next line: "［＃ここから２字下げ］本文" indents this line by 2,
				// "本文［＃ここから２字下げ］" indents only the following lines.
				if(!text_f){ stt[0] = nx[0]; stt[1] = nx[1]; stt[2] = nx[2]; }
				pic_note(b);
				// The prefix "タイトル設定「" is 7 chars, so the title becomes the text between the
				// quotes.
				if(b.startsWith("タイトル設定「") && b.endsWith("」")) title = b.substring(7, b.length() - 1);//epubの書名
				i = e + 1;
			}
			if(html_f) pic_html(s);
			blk_ind1[l] = stt[0];
			blk_ind2[l] = stt[1];
			blk_jt[l] = stt[2];
			stt = nx;
		}
	}

	//空白と注記以外の字があるか
	static boolean has_text(String s, int st, int ed){
		// Uses the same skip set as check_tyuuki_only.
		for(int i = st; i < ed; i++){
			char c = s.charAt(i);
			if(c != ' ' && c != '　' && c != '\t' && c != '\u0086') return true;
		}
		return false;
	}

	//ここから字下げ・地付きの注記 st={1列目, 折り返し, 地付き}
	static void block_note(String b, int[] st){
		// A "ここで…終わり" note ends block indentation when it mentions 字下げ and ground alignment when
		// it mentions 地付き or 字上げ; one note can end both.
		if(b.startsWith("ここで") && b.endsWith("終わり")){
			if(b.indexOf("字下げ") >= 0){ st[0] = 0; st[1] = 0; }
			if(b.indexOf("地付き") >= 0 || b.indexOf("字上げ") >= 0) st[2] = -1;
			return;
		}
		if(!b.startsWith("ここから")) return;
		// E.g. "ここから３字下げ、折り返して５字下げ" gives a first-line indent of 3 from the text before "折り返して"
		// and a wrap indent of 5 from the text after it; "改行天付き" forces the first line to 0.
		if(b.endsWith("字下げ")){
			int k = b.indexOf("折り返して");
			if(k >= 0){
				st[1] = note_num(b.substring(k));
				st[0] = (b.indexOf("改行天付き") >= 0) ? 0 : note_num(b.substring(0, k));
			}else{
				st[0] = st[1] = note_num(b);
			}
		}else if(b.endsWith("地付き")){
			// 0 means flush to the column end; 字上げ stores how many cells up from the end.
			st[2] = 0;
		}else if(b.endsWith("字上げ")){
			st[2] = note_num(b);
		}
	}

	//挿絵の注記 ［＃挿絵（fig.png）入る］
	void pic_note(String b){
		String fn = pic_name(b);
		if(fn != null) pic_list.add(fn);
	}

	//注記の（）の中の画像の名前 なければnull
	static String pic_name(String b){
		// The name runs from （ to the first 、 or ）, or to the end of the note, and is returned
		// only when it has an image extension.
		int a = b.indexOf('（');
		if(a < 0) return null;
		int e = b.length();
		for(int i = a + 1; i < b.length(); i++){
			char c = b.charAt(i);
			if(c == '、' || c == '）'){ e = i; break; }
		}
		String fn = b.substring(a + 1, e).trim();
		return (check_pic_name(fn) == 1) ? fn : null;
	}

	void pic_html(String s){
		// Adds the src of each <img tag in the raw line; scan_lines runs it after the notes of the
		// line, which fixes the order of pic_list entries.
		String lo = s.toLowerCase();
		for(int i = lo.indexOf("<img"); i >= 0; i = lo.indexOf("<img", i + 4)){
			String fn = html_attr(s, i, "src");
			if(fn != null && check_pic_name(fn) == 1) pic_list.add(fn);
		}
	}

	//注記の中の数(全角・漢数字も)
	static int note_num(String b){
		// Reads the first number run, with ASCII, full-width and kanji digits: "二十三" gives 2, then
		// 20 at 十, then 23 because the previous char is 十; "十二" gives 10 then 12. The result is
		// capped at 50, and no number gives 0.
		String k = "〇一二三四五六七八九";
		int v = -1;
		for(int i = 0; i < b.length(); i++){
			char c = b.charAt(i);
			int d = -1;
			if(c >= '0' && c <= '9') d = c - '0';
			else if(c >= '０' && c <= '９') d = c - '０';
			else if(k.indexOf(c) >= 0) d = k.indexOf(c);
			else if(c == '十'){ v = (v <= 0 ? 1 : v) * 10; continue; }
			if(d >= 0){
				if(v < 0) v = d;
				else if(v >= 10 && v % 10 == 0 && i > 0 && b.charAt(i-1) == '十') v += d;
				else v = v * 10 + d;
			}else if(v >= 0) break;
		}
		if(v < 0) return 0;
		return Math.min(v, 50);
	}

	// ******************** 見出し ********************

	//見出しの一覧を作る midasi_ok_f=0で作り直し
	void make_midasi_list(){
		midasi_ok_f = 1;
		midasi_list.clear();
		int n = line_list.size();
		for(int l = 0; l < n; l++){
			// Lines joined into the next one or hidden are never headings; the note-based check
			// parses a line only when it or its joined notes mention 見出し (or, for HTML, contain
			// "<h").
			if((line_flag[l] & (F_JOIN | F_HIDE)) != 0) continue;
			String s = line_list.get(l);
			if(midasi_aozora && aozora > 0){
				boolean chk = s.indexOf("見出し") >= 0 || (l > 0 && (line_flag[l-1] & F_JOIN) != 0 && joined(l).indexOf("見出し") >= 0);
				if(html_f && s.indexOf("<h") >= 0) chk = true;
				if(chk){
					c_pline p = parse(l);
					if(p.mid_level >= 0){
						add_midasi(l, p.mid_level, p.mid_text);
						continue;
					}
				}
			}
			// Automatic detection needs a raw line of at most 80 chars and a trimmed display text
			// of 1 to 30 chars.
			if(midasi_auto && s.length() <= 80){
				String t = trim_sp(parse(l).text);
				if(t.length() == 0 || t.length() > 30) continue;
				if(midasi_pat.matcher(t).matches()){
					int lv = 1;
					// The level comes from the counter char: "第二部" gives 0, "第三節" gives 2, and
					// "第十二章" or any other gives 1.
					if(t.startsWith("第")){
						int k = 1;
						while(k < t.length() && "部編巻章話節幕回".indexOf(t.charAt(k)) < 0) k++;
						char c = k < t.length() ? t.charAt(k) : '章';
						lv = ("部編巻".indexOf(c) >= 0) ? 0 : (c == '節') ? 2 : 1;
					}
					add_midasi(l, lv, t);
				}else if(midasi_piriod && midasi_piriod_pat.matcher(t).matches()){
					add_midasi(l, 1, t);
				}
			}
		}
	}

	void add_midasi(int line, int level, String text){
		c_midasi m = new c_midasi();
		// Headings from this class always use type 0 and position 0 of the line.
		m.type = 0;
		m.line = line;
		m.pos = 0;
		m.level = level;
		m.text = text;
		midasi_list.add(m);
	}

	static String trim_sp(String s){
		// Only ASCII and full-width spaces are removed, from both ends.
		int a = 0, b = s.length();
		while(a < b && (s.charAt(a) == ' ' || s.charAt(a) == '　')) a++;
		while(b > a && (s.charAt(b-1) == ' ' || s.charAt(b-1) == '　')) b--;
		return s.substring(a, b);
	}

	// ******************** 解析 ********************

	//注記の前の行(注記だけの行)をつなげた文字列
	String joined(int line){
		// Prefixes the preceding F_JOIN lines, at most 200 of them, so their notes act on this
		// line's head: lines A and B flagged F_JOIN before C give joined(C) = A + B + C.
		String s = line_list.get(line);
		int first = line;
		while(first > 0 && (line_flag[first-1] & F_JOIN) != 0 && line - first < 200) first--;
		if(first == line) return s;
		StringBuilder b = new StringBuilder();
		for(int i = first; i < line; i++) b.append(line_list.get(i));
		return b.append(s).toString();
	}

	//設定が変わったらキャッシュを捨てる
	void check_key(){
		// Every parse and check_fkey call runs this; any change in these settings clears both
		// caches, because wrapped lines are built from parsed ones.
		String k = aozora + "," + html_tag_f + "," + gaiji_f + "," + santen_rrr + "," + niten_rrr + "," + dakuten_chg_f + ","
				+ ijitai_f + "," + kai_page_type + "," + tab_stop + "," + bold_title + "," + gaiji_png_mode + "," + saroge_f + "," + chk_gaiji + "," + picture_f;
		if(!k.equals(pkey)){
			pkey = k;
			pcache.clear();
			fcache.clear();
		}
		// Runs after the key update, since make_midasi_list parses lines itself.
		if(midasi_ok_f == 0 && line_list.size() > 0) make_midasi_list();
	}

	c_pline parse(int line){
		check_key();
		c_pline p = pcache.get(line);
		if(p != null) return p;
		p = new c_pline();
		// Out-of-range lines return an empty result without caching it.
		if(line < 0 || line >= line_list.size()) return p;
		// A joined note-only line yields empty text with tyuki_only set; its notes take effect in
		// the following line.
		if((line_flag[line] & F_JOIN) != 0){
			p.tyuki_only = true;
		}else if((line_flag[line] & F_HIDE) != 0){
			p.hide = true;
		}else{
			// Block indentation and ground alignment from scan_lines apply only when Aozora
			// notation is on; notes in the line can still override them.
			if(aozora > 0 && line < blk_ind1.length){
				p.ind1 = blk_ind1[line];
				p.ind2 = blk_ind2[line];
				if(blk_jt[line] >= 0){
					p.jt_pos = 0;
					p.jt_n = blk_jt[line];
				}
			}
			parse_str(p, joined(line));
		}
		pcache.put(line, p);
		return p;
	}

	//1行を解析して表示文字列と注記の情報にする
	void parse_str(c_pline p, String raw){
		String s = raw;
		// Preprocessing order: HTML to notes, tabs to spaces, form feed to a page-break note, then
		// special-char handling and gaiji replacement through aozora_process.
		if(html_f) s = html_line(s);
		s = expand_tab(s);
		if(aozora > 0 && s.indexOf('\f') >= 0) s = s.replace("\f", "［＃改ページ］");
		s = aozora_process.delete_tokushu_moji(s);
		if(aozora > 0 && gaiji_f && s.indexOf("※［＃") >= 0){
			try{
				s = aozora_process.replace_gaiji(s, this);
			}catch(Throwable e){
				System.out.println("gaiji error:" + e);
			}
		}
		int n = s.length();
		StringBuilder sb = new StringBuilder(n);
		c_pstate st = new c_pstate();
		int rb_st = -1;
		for(int i = 0; i < n; ){
			char c = s.charAt(i);
			if(aozora > 0){
				//ルビ
				if((c == '｜' || c == '|') && s.indexOf('《', i + 1) > i){
					rb_st = sb.length();
					i++;
					continue;
				}
				if(c == '《'){
					int e = s.indexOf('》', i + 1);
					// Ruby text must be non-empty and 》 at most 80 chars away; the base is the
					// text since ｜, else the trailing run of kanji, so "漢字《かんじ》" gives range 0–2
					// with "かんじ". Without a base the 《 stays as text.
					if(e > i + 1 && e - i <= 80){
						int bs = (rb_st >= 0) ? rb_st : kanji_start(sb);
						if(bs < sb.length()){
							String r = cut_notes(s.substring(i + 1, e));
							if(r.length() > 0){
								if(p.rubi == null) p.rubi = new ArrayList<c_range>();
								c_range g = new c_range(bs, sb.length());
								g.t = r;
								p.rubi.add(g);
							}
							rb_st = -1;
							i = e + 1;
							continue;
						}
					}
					// Resets the explicit base so an unused ｜ does not carry over to a later 《.
					rb_st = -1;
				}
				//注記
				if(c == '［' && i + 1 < n && s.charAt(i+1) == '＃'){
					int e = note_end(s, i, n);
					//変換できなかった外字の注記は書かれたまま表示する
					if(e > 0 && i > 0 && s.charAt(i - 1) == '※' && !s.startsWith("画像外字（", i + 2)){
						sb.append(s, i, e + 1);
						i = e + 1;
						continue;
					}
					if(e > 0){
						note(p, st, sb, s.substring(i + 2, e));
						i = e + 1;
						continue;
					}
				}
			}
			//外字変換で使う特殊コード
			if(c < 0x20 || (c >= 0x80 && c <= 0x85)){
				String r = aozora_process.reverse_tokushumoji(c);
				if(r != null) sb.append(r);
				i++;
				continue;
			}
			if(santen_rrr > 0 && (s.startsWith("...", i) || s.startsWith("・・・", i))){
				sb.append('…');
				i += 3;
				continue;
			}
			if(niten_rrr > 0 && (s.startsWith("..", i) || s.startsWith("・・", i))){
				sb.append('‥');
				i += 2;
				continue;
			}
			//濁点・半濁点を合成
			if(dakuten_chg_f && i + 1 < n){
				char d = s.charAt(i+1);
				if(d >= 0x3099 && d <= 0x309c){
					// Spacing marks U+309B/U+309C are mapped to combining U+3099/U+309A before
					// NFC, so "か" plus U+3099 becomes "が"; a pair that does not compose to one
					// char is kept as it was.
					char d2 = (d == 0x309b) ? 0x3099 : (d == 0x309c) ? 0x309a : d;
					String m = Normalizer.normalize("" + c + d2, Normalizer.Form.NFC);
					if(m.length() == 1){
						sb.append(m);
						i += 2;
						continue;
					}
				}
			}
			//異体字セレクタ 0:使わない 1:フォントにあるときだけ 2:使う
			if(ijitai_f < 2){
				// k is the selector's length in chars (1 for FE00–FE0F, 2 for DB40 followed by
				// DD00–DDEF); it is dropped when ijitai_f is 0, at text start, or when the font
				// has no glyph for the previous code point plus the selector.
				int k = (c >= 0xfe00 && c <= 0xfe0f) ? 1 : (c == 0xdb40 && i + 1 < n && s.charAt(i+1) >= 0xdd00 && s.charAt(i+1) <= 0xddef) ? 2 : 0;
				if(k > 0 && (ijitai_f == 0 || sb.length() == 0
						|| !text_paint.hasGlyph(new String(Character.toChars(sb.codePointBefore(sb.length()))) + s.substring(i, i + k)))){ i += k; continue; }
			}
			sb.append(c);
			i++;
		}
		int len = sb.length();
		//閉じていない範囲は行末まで
		if(st.mid_st >= 0) add_mid(p, sb, st.mid_st, len, st.mid_lv);
		if(st.bt_st >= 0) p.bouten = add_range(p.bouten, st.bt_st, len).set_c(st.bt_c);
		if(st.tcy_st >= 0) p.tcy = add_range(p.tcy, st.tcy_st, len).list;
		if(st.bold_st >= 0) p.boldr = add_range(p.boldr, st.bold_st, len).list;
		if(st.big_st >= 0) p.big = add_range(p.big, st.big_st, len).set_sc(st.big_sc);
		p.text = sb.toString();
		// Target notes run after the text is complete because their target may come after the
		// note; make_style runs last so it sees every range.
		for(c_note t : st.tn) target_note(p, t);
		make_style(p);
		if(len == 0){
			// An empty line made only of notes becomes note-only; an HTML line whose tags produced
			// nothing and that has no <br is hidden.
			p.tyuki_only = check_tyuuki_only(raw, 0, raw.length()) > 0;
			if(html_f && raw.indexOf('<') >= 0 && raw.toLowerCase().indexOf("<br") < 0) p.hide = true;
		}
	}

	//範囲を足す(add_rangeの戻り値)
	static class c_add {
		/**
		 * Lets a caller add a range, set its c or sc and store the list in one expression; when s
		 * >= e the range is left out but the setter still runs on the detached range.
		 */
		ArrayList<c_range> list;
		c_range r;
		ArrayList<c_range> set_c(char c){ r.c = c; return list; }
		ArrayList<c_range> set_sc(float sc){ r.sc = sc; return list; }
	}

	static c_add add_range(ArrayList<c_range> l, int s, int e){
		c_add a = new c_add();
		// The list is created even for an empty range, so the field becomes a non-null empty list,
		// which make_style still counts as present.
		a.list = (l == null) ? new ArrayList<c_range>() : l;
		a.r = new c_range(s, e);
		if(s < e) a.list.add(a.r);
		return a;
	}

	//見出しの範囲
	void add_mid(c_pline p, CharSequence text, int s, int e, int lv){
		// The first non-blank heading range in the line sets mid_level and mid_text; later ones
		// only add ranges.
		if(s >= e) return;
		if(p.midr == null) p.midr = new ArrayList<c_range>();
		c_range r = new c_range(s, e);
		r.lv = lv;
		p.midr.add(r);
		if(p.mid_level < 0){
			String t = trim_sp(text.subSequence(s, e).toString());
			if(t.length() > 0){
				p.mid_level = lv;
				p.mid_text = t;
			}
		}
	}

	//［＃…］ 1つ
	void note(c_pline p, c_pstate st, StringBuilder sb, String b){
		// Branch order matters: pictures, page breaks, target notes, warichu, line break, kanbun
		// marks, block notes, range ends, range starts, indentation, ground alignment, image
		// gaiji; anything else is dropped.
		int pos = sb.length();
		String pn = pic_name(b);
		if(pn != null && b.endsWith("入る")){
			pic_in(p, sb, pn);
			return;
		}
		if(b.startsWith("改ページ") || b.startsWith("改丁") || b.startsWith("改段") || b.startsWith("改見開き")){
			if(kai_page_type > 0){
				// The break is stored at the current display length: wrap breaks before that char,
				// before the first column when 0, and after the line when it equals the text
				// length.
				int[] a = (p.pb == null) ? new int[1] : java.util.Arrays.copyOf(p.pb, p.pb.length + 1);
				a[a.length - 1] = pos;
				p.pb = a;
			}
			return;
		}
		if(b.startsWith("「")){
			// E.g. "「本文」に傍点" gives target "本文" and rest "に傍点"; q > 1 requires a non-empty target.
			int q = target_end(b);
			if(q > 1){
				st.tn.add(new c_note(pos, b.substring(1, q), b.substring(q + 1)));
				return;
			}
		}
		//割注 ［＃割り注］…［＃改行］…［＃割り注終わり］ 描き方はwarityu_f
		if(b.startsWith("割り注")){
			// A start note records its position; the end note stores the range with lv set to the
			// chars before ［＃改行］, or 0 to split in half.
			if(!b.endsWith("終わり")){ st.wr_st = pos; st.wr_br = -1; return; }
			if(st.wr_st >= 0 && pos > st.wr_st){
				p.wari = add_range(p.wari, st.wr_st, pos).list;
				p.wari.get(p.wari.size() - 1).lv = (st.wr_br > st.wr_st && st.wr_br < pos) ? st.wr_br - st.wr_st : 0;
			}
			st.wr_st = -1;
			return;
		}
		if(b.equals("改行")){ if(st.wr_st >= 0) st.wr_br = pos; return; }
		//漢文 返り点［＃レ］［＃一］…と送り仮名［＃（ダ）］ 前の字の脇に描く(kanbun_f)
		if(b.matches("[一二三四上中下甲乙丙丁天地人]?レ?") && b.length() > 0){ side(p, pos - 1, b, 'L'); return; }
		// "（ダ）" attaches the text "ダ" as an 'R' mark to the previous char.
		if(b.length() > 2 && b.charAt(0) == '（' && b.endsWith("）")){ side(p, pos - 1, b.substring(1, b.length() - 1), 'R'); return; }
		if(b.startsWith("ここで") || b.startsWith("ここから")){
			//字下げ・地付きのブロックはscan_linesで処理済み 見出しのブロックは同じ行だけ
			if(b.indexOf("見出し") < 0) return;
		}
		if(b.endsWith("終わり")){
			if(b.indexOf("見出し") >= 0){
				if(st.mid_st >= 0) add_mid(p, sb, st.mid_st, pos, st.mid_lv);
				st.mid_st = -1;
			}else if(b.indexOf("傍点") >= 0 || b.indexOf("傍線") >= 0){
				if(st.bt_st >= 0) p.bouten = add_range(p.bouten, st.bt_st, pos).set_c(st.bt_c);
				st.bt_st = -1;
			}else if(b.indexOf("縦中横") >= 0){
				if(st.tcy_st >= 0) p.tcy = add_range(p.tcy, st.tcy_st, pos).list;
				st.tcy_st = -1;
			}else if(b.indexOf("太字") >= 0){
				if(st.bold_st >= 0) p.boldr = add_range(p.boldr, st.bold_st, pos).list;
				st.bold_st = -1;
			}else if(b.indexOf("大きな文字") >= 0 || b.indexOf("小さな文字") >= 0){
				if(st.big_st >= 0) p.big = add_range(p.big, st.big_st, pos).set_sc(st.big_sc);
				st.big_st = -1;
			}
			return;
		}
		if(b.indexOf("見出し") >= 0){
			st.mid_st = pos;
			st.mid_lv = midasi_level(b);
			return;
		}
		if(b.endsWith("傍点") || b.endsWith("傍線")){
			st.bt_st = pos;
			st.bt_c = bouten_char(b);
			return;
		}
		if(b.equals("縦中横")){ st.tcy_st = pos; return; }
		if(b.equals("太字")){ st.bold_st = pos; return; }
		if(b.endsWith("大きな文字") || b.endsWith("小さな文字")){
			st.big_st = pos;
			st.big_sc = size_scale(b);
			return;
		}
		//字下げ(行頭) 地付き・字上げ
		if(b.endsWith("字下げ")){
			int k = b.indexOf("折り返して");
			if(k >= 0){
				p.ind2 = note_num(b.substring(k));
				if(k > 0) p.ind1 = note_num(b.substring(0, k));
			}else if(pos == 0){
				p.ind1 = p.ind2 = note_num(b);
			}
			return;
		}
		if(b.equals("地付き")){
			p.jt_pos = pos;
			p.jt_n = 0;
			return;
		}
		if(b.startsWith("地から") && b.endsWith("字上げ")){
			p.jt_pos = pos;
			p.jt_n = note_num(b);
			return;
		}
		//※［＃画像外字（path）］は画像を字として描く
		if(gaiji_png_mode && b.startsWith("画像外字（") && pos > 0 && sb.charAt(pos - 1) == '※'){
			sb.setCharAt(pos - 1, '〓');
			c_range r = new c_range(pos - 1, pos);
			r.t = b.substring(5, Math.max(5, b.lastIndexOf('）')));
			if(p.img == null) p.img = new ArrayList<c_range>();
			p.img.add(r);
			return;
		}
		//ほかの注記(挿絵・底本の注など)は表示しない
	}

	//字の脇の印 行頭なら最初の字に
	static void side(c_pline p, int i, String t, char c){
		if(p.side == null) p.side = new ArrayList<c_range>();
		// The index is clamped to 0, so a mark from a note at the line head goes on the first
		// char.
		c_range r = new c_range(Math.max(i, 0), Math.max(i, 0) + 1);
		r.t = t;
		r.c = c;
		p.side.add(r);
	}

	//挿絵 picture_f 1:前後で改ページして1ページに描く 2:名前だけ 0:なし
	void pic_in(c_pline p, StringBuilder sb, String fn){
		if(picture_f == 2) sb.append("［挿絵：" + fn + "］");
		// With picture_f 1, breaks before and after the U+FFFC placeholder give the picture a page
		// of its own, which draw_pic_col fills.
		if(picture_f != 1) return;
		int pos = sb.length();
		int[] a = (p.pb == null) ? new int[2] : java.util.Arrays.copyOf(p.pb, p.pb.length + 2);
		a[a.length - 2] = pos;
		a[a.length - 1] = pos + 1;
		p.pb = a;
		sb.append('\ufffc');
		c_range r = new c_range(pos, pos + 1);
		r.t = fn;
		if(p.pics == null) p.pics = new ArrayList<c_range>();
		p.pics.add(r);
	}

	//「X」は… の 」の位置
	static int target_end(String b){
		// Returns the earliest index above 0 of 」は, 」に or 」の, or -1 when none occurs.
		int q = -1;
		String[] k = {"」は", "」に", "」の"};
		for(String a : k){
			int i = b.indexOf(a);
			if(i > 0 && (q < 0 || i < q)) q = i;
		}
		return q;
	}

	//対象つきの注記を本文に当てはめる
	void target_note(c_pline p, c_note t){
		String text = p.text, x = t.tgt;
		if(x.length() == 0) return;
		// Searches first for the last occurrence ending by the note position, then the first one
		// after it, then any: in "雨と雨" with a note at 3 and target "雨", lastIndexOf from index 2
		// picks the second 雨.
		int ts = (t.pos - x.length() >= 0) ? text.lastIndexOf(x, t.pos - x.length()) : -1;
		if(ts < 0) ts = text.indexOf(x, t.pos);//注記が前にある場合
		if(ts < 0) ts = text.indexOf(x);
		if(ts < 0) return;
		int te = ts + x.length();
		String r = t.rest;
		if(r.indexOf("見出し") >= 0){
			add_mid(p, text, ts, te, midasi_level(r));
		}else if(r.endsWith("傍点") || r.endsWith("傍線")){
			p.bouten = add_range(p.bouten, ts, te).set_c(bouten_char(r));
		}else if(r.indexOf("縦中横") >= 0){
			p.tcy = add_range(p.tcy, ts, te).list;
		}else if(r.indexOf("太字") >= 0){
			p.boldr = add_range(p.boldr, ts, te).list;
		}else if(r.endsWith("大きな文字") || r.endsWith("小さな文字")){
			p.big = add_range(p.big, ts, te).set_sc(size_scale(r));
		}else if(r.endsWith("」のルビ") && (r.startsWith("に「") || r.startsWith("の左に「"))){
			String y = r.substring(r.indexOf('「') + 1, r.length() - 4);
			if(y.length() > 0){
				if(p.rubi == null) p.rubi = new ArrayList<c_range>();
				c_range g = new c_range(ts, te);
				g.t = y;
				p.rubi.add(g);
			}
		}else{
			side(p, te - 1, "注", 'C');
		}
	}

	static int midasi_level(String b){
		if(b.indexOf("大見出し") >= 0) return 0;
		if(b.indexOf("小見出し") >= 0) return 2;
		return 1;
	}

	//傍点の字 1=設定の傍点 0=傍線
	static char bouten_char(String b){
		// Order matters: "二重丸" and "白丸" are tested before plain "丸"; 0 means a side line and 1 the
		// configured dot string.
		if(b.endsWith("傍線")) return 0;
		if(b.indexOf("白ゴマ") >= 0) return '﹆';
		if(b.indexOf("二重丸") >= 0) return '◎';
		if(b.indexOf("白丸") >= 0) return '○';
		if(b.indexOf("丸") >= 0) return '●';
		if(b.indexOf("黒三角") >= 0) return '▲';
		if(b.indexOf("白三角") >= 0) return '△';
		if(b.indexOf("蛇の目") >= 0) return '◉';
		if(b.indexOf("ばつ") >= 0) return '×';
		return 1;
	}

	static float size_scale(String b){
		// Steps are clamped to 1–4: small gives 1 - 0.15 * n with a floor of 0.5 (2 steps give
		// 0.7), large gives 1 + 0.2 * n (3 steps give 1.6).
		int n = Math.max(1, Math.min(note_num(b), 4));
		if(b.indexOf("小さな") >= 0) return Math.max(0.5f, 1f - 0.15f * n);
		return 1f + 0.2f * n;
	}

	//見出し・大きさ・太字を文字ごとに
	void make_style(c_pline p){
		int n = p.text.length();
		// Per-char arrays are made only when some heading, size or bold range exists; heading
		// scales 1.5, 1.25 and 1.1 for levels 0, 1 and 2 overwrite size scales.
		if(p.midr == null && p.big == null && p.boldr == null) return;
		p.scale = new float[n];
		p.bold = new boolean[n];
		java.util.Arrays.fill(p.scale, 1f);
		if(p.big != null){
			for(c_range r : p.big) for(int i = r.s; i < r.e && i < n; i++) p.scale[i] = r.sc;
		}
		if(p.midr != null){
			for(c_range r : p.midr){
				float sc = (r.lv == 0) ? 1.5f : (r.lv == 1) ? 1.25f : 1.1f;
				for(int i = r.s; i < r.e && i < n; i++){
					p.scale[i] = sc;
					if(bold_title) p.bold[i] = true;
				}
			}
		}
		if(p.boldr != null){
			for(c_range r : p.boldr) for(int i = r.s; i < r.e && i < n; i++) p.bold[i] = true;
		}
	}

	//ルビの親文字になる字
	static boolean is_kanji(char c){
		// Every surrogate code unit counts, so a supplementary-plane char can be part of an
		// implicit ruby base.
		return (c >= 0x3400 && c <= 0x4dbf) || (c >= 0x4e00 && c <= 0x9fff) || (c >= 0xf900 && c <= 0xfaff)
				|| (c >= 0xd800 && c <= 0xdfff) || "々〆ヶヵ〇仝〻".indexOf(c) >= 0;
	}

	static int kanji_start(StringBuilder sb){
		// Walks back over the trailing kanji of the text built so far and returns where that run
		// starts.
		int j = sb.length();
		while(j > 0 && is_kanji(sb.charAt(j - 1))) j--;
		return j;
	}

	//ルビの中の注記を消す
	static String cut_notes(String r){
		// Removes each complete ［＃…］ from the ruby text; an unclosed one is left in place.
		int a = r.indexOf("［＃");
		while(a >= 0){
			int e = note_end(r, a, r.length());
			if(e < 0) break;
			r = r.substring(0, a) + r.substring(e + 1);
			a = r.indexOf("［＃");
		}
		return r;
	}

	String expand_tab(String s){
		if(s.indexOf('\t') < 0) return s;
		int ts = (tab_stop > 0) ? tab_stop : 8;
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if(c == '\t'){
				// Pads to the next multiple of the tab stop, counted in chars of the output:
				// "ab\tc" with stop 8 gives "ab", 6 spaces and "c".
				do{ b.append(' '); }while(b.length() % ts != 0);
			}else{
				b.append(c);
			}
		}
		return b.toString();
	}

	//htmlの1行を青空文庫形式にする(タグは1行の中だけ)
	String html_line(String s){
		StringBuilder b = new StringBuilder(s.length());
		boolean skip = false;
		int n = s.length();
		// Tags must close on the same line; a '<' without '>' drops the rest of the line. Without
		// Aozora notation, text inside <rt> and <rp> is skipped.
		for(int i = 0; i < n; ){
			char c = s.charAt(i);
			if(c == '<'){
				int e = s.indexOf('>', i);
				if(e < 0) break;
				String tag = s.substring(i + 1, e).trim().toLowerCase();
				boolean end = tag.startsWith("/");
				String nm = tag.replaceFirst("^/", "").split("[\\s/]", 2)[0];
				boolean az = aozora > 0;
				if(nm.equals("ruby")){
					if(!end && az) b.append('｜');
				}else if(nm.equals("rt")){
					if(az) b.append(end ? '》' : '《');
					else skip = !end;
				}else if(nm.equals("rp")){
					skip = !end;
				}else if(nm.matches("h[1-6]") && az){
					// h1/h2 map to large headings and h5/h6 to small, and class words in the tag
					// can change that; a tag containing "naka-midashi" is set to middle last.
					String lv = (tag.indexOf("o-midashi") >= 0 || nm.equals("h1") || nm.equals("h2")) ? "大"
							: (tag.indexOf("ko-midashi") >= 0 || nm.equals("h5") || nm.equals("h6")) ? "小" : "中";
					if(tag.indexOf("naka-midashi") >= 0) lv = "中";
					b.append(end ? "［＃見出し終わり］" : "［＃" + lv + "見出し］");
				}else if(nm.equals("em") && az){
					b.append(end ? "［＃傍点終わり］" : "［＃傍点］");
				}else if((nm.equals("b") || nm.equals("strong")) && az){
					b.append(end ? "［＃太字終わり］" : "［＃太字］");
				}else if(nm.equals("img") && az){
					String src = html_attr(s, i, "src");
					if(src != null) b.append("［＃挿絵（" + src + "）入る］");
				}
				i = e + 1;
				continue;
			}
			if(skip){ i++; continue; }
			if(c == '&'){
				int e = s.indexOf(';', i);
				if(e > i && e - i < 10){
					String r = html_entity(s.substring(i + 1, e));
					if(r != null){
						b.append(r);
						i = e + 1;
						continue;
					}
				}
			}
			b.append(c);
			i++;
		}
		return b.toString();
	}

	static String html_attr(String s, int i, String name){
		// Looks only between i and the next '>', matches the name case-insensitively, and reads a
		// quoted value or a bare one ending at a space or '/'.
		int e = s.indexOf('>', i);
		if(e < 0) e = s.length();
		String tag = s.substring(i, e);
		int a = tag.toLowerCase().indexOf(name + "=");
		if(a < 0) return null;
		a += name.length() + 1;
		if(a >= tag.length()) return null;
		char q = tag.charAt(a);
		if(q == '"' || q == '\''){
			int b = tag.indexOf(q, a + 1);
			return (b < 0) ? null : tag.substring(a + 1, b);
		}
		int b = a;
		while(b < tag.length() && tag.charAt(b) != ' ' && tag.charAt(b) != '/') b++;
		return tag.substring(a, b);
	}

	static String html_entity(String n){
		// Handles a few named entities and decimal or hex references; null for anything else keeps
		// the '&' as text.
		if(n.equals("amp")) return "&";
		if(n.equals("lt")) return "<";
		if(n.equals("gt")) return ">";
		if(n.equals("quot")) return "\"";
		if(n.equals("apos")) return "'";
		if(n.equals("nbsp")) return " ";
		try{
			int c = -1;
			if(n.startsWith("#x") || n.startsWith("#X")) c = Integer.parseInt(n.substring(2), 16);
			else if(n.startsWith("#")) c = Integer.parseInt(n.substring(1));
			if(c > 0 && c <= 0x10ffff) return new String(Character.toChars(c));
		}catch(Exception e){
		}
		return null;
	}

	// ******************** 折り返し ********************

	float line_sp(){
		// The -10000 default gives half the font size (12 at size 24); otherwise a percentage, so
		// 30 gives 7.2; negatives become 0.
		float ls = (line_space_sel == -10000) ? font_size / 2f : font_size * line_space_sel / 100f;
		return Math.max(ls, 0);
	}

	float char_sp(){
		// A percentage of the font size, never below minus half of it: size 24 with -80 gives
		// -19.2, raised to -12.
		return Math.max(font_size * char_space_sel / 100f, -font_size / 2f);
	}

	float rubi_sz(){
		// In auto mode, 24 * 50 / 100 = 12; never below 3.
		int rs = rubi_font_size_auto ? font_size * rubi_font_size_auto_per / 100 : rubi_font_size;
		return Math.max(rs, 3);
	}

	//列の長さと設定で折り返しのキャッシュを確かめる
	void check_fkey(float len){
		check_key();
		// The column length is part of the key, so a change of view size re-wraps every line.
		String k = houkou + "," + len + "," + font_size + "," + char_space_sel + "," + kinsoku + "," + wordrap + "," + hankaku + ","
				+ hankakusuji + "," + kantanfu + "," + tatenakayoko_english_f + tatenakayoko_slash_f + num_zenkakuhenkan_f + dblqt_f
				+ haifun_chg_f + namichng_f + rubi_kaigyo_f + cut_tyukigyo + yakuzume_f + user_kinsoku_top_f + user_kinsoku_bottom_f
				+ "," + odoriji_f + "," + font_gen + "," + user_kinsoku_top_str + "," + user_kinsoku_bottom_str
				+ "," + kutouten_size + "," + ins_sp_f + "," + hankaku_slash_f + auto_propo + warityu_f;
		if(!k.equals(fkey)){
			fkey = k;
			fcache.clear();
			col_len = len;
			kin_top = top_set + ((user_kinsoku_top_f && user_kinsoku_top_str != null) ? user_kinsoku_top_str : "");
			kin_bottom = bottom_set + ((user_kinsoku_bottom_f && user_kinsoku_bottom_str != null) ? user_kinsoku_bottom_str : "");
		}
	}

	c_fline format(int line){
		// Does not call check_fkey itself and wraps with col_len, so callers set the length first;
		// parse may still clear both caches through check_key.
		c_fline f = fcache.get(line);
		if(f != null) return f;
		c_pline p = parse(line);
		f = new c_fline();
		int n = p.text.length();
		f.n = n;
		f.dch = p.text.toCharArray();
		f.clen = new int[n];
		f.kind = new byte[n];
		f.adv = new float[n];
		f.sz = new float[n];
		if(n > 0) classify(p, f);
		wrap(p, f, col_len);
		fcache.put(line, f);
		return f;
	}

	//文字ごとの描き方と送り
	void classify(c_pline p, c_fline f){
		int n = f.n;
		// Steps: sizes, grouping into clusters, warichu, the ASCII-only test, tate-chu-yoko
		// ranges, per-char kind and advance, then yakuzume.
		boolean tate = houkou == 1;
		float fs = font_size, cs = char_sp();
		for(int i = 0; i < n; i++){
			f.sz[i] = (p.scale == null) ? fs : fs * p.scale[i];
			f.clen[i] = 1;
		}
		//サロゲートペア・結合文字・異体字セレクタは前の字と一緒に描く
		for(int i = 1; i < n; i++){
			char c = f.dch[i], pc = f.dch[i-1];
			// A char drawn with the previous one gets clen 0 and the cluster start's clen grows: a
			// base letter plus U+0301 gives {2, 0}.
			boolean at = (Character.isLowSurrogate(c) && Character.isHighSurrogate(pc)) || (c >= 0x0300 && c <= 0x036f)
					|| c == 0x3099 || c == 0x309a || (c >= 0xfe00 && c <= 0xfe0f)
					|| (c == 0xdb40 && i + 1 < n && f.dch[i+1] >= 0xdd00 && f.dch[i+1] <= 0xddef);
			if(at){
				int j = i - 1;
				while(j > 0 && f.clen[j] == 0) j--;
				f.clen[j]++;
				f.clen[i] = 0;
			}
		}
		// Warichu runs first, so the main loop passes over K_WARI chars whose advances are already
		// set.
		if(warityu_f && p.wari != null) for(c_range r : p.wari) set_wari(f, r, cs);
		//特殊処理無視 ins_sp_f 1:半角だけの行(英文など)は"と-を変換しない 2:!?も全角・縦中横にしない
		boolean asc = ins_sp_f > 0;
		for(int i = 0; asc && i < n; i++) if(f.dch[i] >= 0x80) asc = false;
		if(tate && p.tcy != null){
			for(c_range r : p.tcy){
				// A range is made tate-chu-yoko only when both of its ends fall on cluster starts.
				if(r.e <= n && f.clen[r.s] > 0 && (r.e == n || f.clen[r.e] > 0)) set_tcy(f, r.s, r.e);
			}
		}
		int q = 0;//"の数
		for(int i = 0; i < n; ){
			int cl = f.clen[i];
			if(cl == 0){ i++; continue; }
			float full = f.sz[i] + cs;
			if(f.kind[i] == K_WARI){ i += cl; continue; }
			if(f.kind[i] == K_TCY || f.kind[i] == K_NONE){
				f.adv[i] = (f.kind[i] == K_TCY) ? full : 0;
				i += cl;
				continue;
			}
			char c = f.dch[i];
			if(namichng_f && c == '～') f.dch[i] = c = '〜';
			if(!tate){
				//横書きのスラッシュ(全角)は半角に
				if(hankaku_slash_f && c == '／' && cl == 1) f.dch[i] = c = '/';
				f.kind[i] = (c == ' ') ? K_NONE : K_UP;
				//欧文は auto_propo:字の幅で送る(プロポーショナル) でなければ半角の升目(等幅)
				f.adv[i] = is_wide(f, i, cl) ? full : auto_propo ? measure(f, i, cl) : full / 2;
				if(cl == 1 && kuten_set.indexOf(c) >= 0) kuten_half(f, i, cs);
				i += cl;
				continue;
			}
			//縦書き
			if(cl == 1 && is_alnum(c)){
				i = tate_run(f, i);
				continue;
			}
			// E.g. "え!?" turns "!?" into one upright cell; a run of three marks is left alone.
			if(cl == 1 && kantanfu > 0 && !(asc && ins_sp_f >= 2) && is_kan(c) && i + 1 < n && is_kan(f.dch[i+1]) && f.clen[i+1] == 1
					&& (i + 2 >= n || !is_kan(f.dch[i+2])) && (i == 0 || !is_kan(f.dch[i-1]))){
				f.dch[i] = to_han(c);
				f.dch[i+1] = to_han(f.dch[i+1]);
				set_tcy(f, i, i + 2);
				f.adv[i] = full;
				i += 2;
				continue;
			}
			// Remaining ASCII ! and ? become their full-width forms (+0xFEE0).
			if((c == '!' || c == '?') && !(asc && ins_sp_f >= 2)) f.dch[i] = c = (char)(c + 0xfee0);
			if(dblqt_f && !asc){
				// Straight double quotes alternate by count: even opens, odd closes; curly quotes
				// map directly.
				if(c == '“' || (c == '"' && q % 2 == 0)) f.dch[i] = '〝';
				else if(c == '”' || c == '"') f.dch[i] = '〟';
				if(c == '"') q++;
				c = f.dch[i];
			}
			// "--" becomes "――" because the second hyphen sees the first already replaced.
			if(haifun_chg_f && !asc && c == '-' && ((i + 1 < n && f.dch[i+1] == '-') || (i > 0 && f.dch[i-1] == '―'))) f.dch[i] = c = '―';
			if(odoriji_f > 0 && c == '／'){
				if(i + 1 < n && f.dch[i+1] == '＼'){
					f.dch[i] = c = '〳';
					f.dch[i+1] = '〵';
				}else if(i + 2 < n && (f.dch[i+1] == '″' || f.dch[i+1] == '゛') && f.dch[i+2] == '＼'){
					f.dch[i] = c = '〴';
					f.kind[i+1] = K_NONE;
					f.dch[i+2] = '〵';
				}
			}
			if(c == ' '){
				f.kind[i] = K_NONE;
				f.adv[i] = f.sz[i] / 2;
			}else if(c >= 0xff61 && c <= 0xff9f){
				f.kind[i] = K_UP;
				f.adv[i] = measure(f, i, cl);
			}else if(cl == 1 && rot_set.indexOf(c) >= 0){
				f.kind[i] = K_ROT;
				// Hyphens use their measured width even when rotated; other rotated chars take a
				// full cell.
				f.adv[i] = (c == '-' || c == '‐' || c == '–') ? measure(f, i, cl) : full;
			}else if(cl == 1 && small_set.indexOf(c) >= 0){
				f.kind[i] = K_SMALL;
				f.adv[i] = full;
			}else if(cl == 1 && kuten_set.indexOf(c) >= 0){
				f.kind[i] = K_KUTEN;
				f.adv[i] = full;
				kuten_half(f, i, cs);
			}else if(c < 0x2e80 && !is_wide(f, i, cl)){
				//欧文
				f.kind[i] = (hankaku > 0) ? K_ROT : K_UP;
				f.adv[i] = (hankaku > 0) ? measure(f, i, cl) : full;
			}else{
				f.kind[i] = K_UP;
				f.adv[i] = full;
			}
			i += cl;
		}
		//約物が続くときは前の約物を半分に詰める
		if(yakuzume_f){
			// A closing mark followed by a closing or opening mark gets half a cell, only when not
			// already halved: "」「" at size 24 and spacing 0 gives the 」 an advance of 12.
			for(int i = 0; i + 1 < n; i++){
				if(f.clen[i] != 1 || f.kind[i] == K_TCY || f.kind[i] == K_WARI || close_set.indexOf(f.dch[i]) < 0) continue;
				char d = f.dch[i+1];
				if(f.clen[i+1] > 0 && (close_set.indexOf(d) >= 0 || open_set.indexOf(d) >= 0) && f.adv[i] >= f.sz[i]){
					f.adv[i] = (f.sz[i] + cs) / 2;
					f.kind[i] |= K_HALF;
				}
			}
		}
	}

	//句読点調整 kutouten_size 0:そのまま 1:字を小さく(draw_col) 2:小さくして送りを半分(約物詰めと同じK_HALF)
	void kuten_half(c_fline f, int i, float cs){
		if(kutouten_size < 2) return;
		f.adv[i] = (f.sz[i] + cs) / 2;
		f.kind[i] |= K_HALF;
	}

	//割注 半分の大きさの字を2行にして1列に入れる 送りは長い方の行の字数分
	void set_wari(c_fline f, c_range r, float cs){
		// Only the first max(h, m - h) chars advance: 5 chars with lv 0 give h = 3, so at size 24
		// chars 0–2 advance 12 each and chars 3–4 advance 0, making the warichu 36 long.
		int m = Math.min(r.e, f.n) - r.s, h = (r.lv > 0) ? r.lv : (m + 1) / 2;
		for(int j = 0; j < m; j++){
			int i = r.s + j;
			f.sz[i] /= 2;
			f.kind[i] = K_WARI;
			f.adv[i] = (f.clen[i] > 0 && j < Math.max(h, m - h)) ? f.sz[i] + cs / 2 : 0;
		}
	}

	void set_tcy(c_fline f, int s, int e){
		for(int i = s; i < e; i++){
			f.clen[i] = 0;
			char c = f.dch[i];
			// Full-width ASCII inside the block is turned half-width; the first char's clen
			// becomes the block length.
			if(c >= 0xff01 && c <= 0xff5e) f.dch[i] = (char)(c - 0xfee0);
		}
		f.clen[s] = e - s;
		f.kind[s] = K_TCY;
	}

	//縦書きの半角英数字の並び: 縦中横・全角・横倒し
	int tate_run(c_fline f, int i){
		// Collects a run of ASCII letters and digits, with .,:/-' allowed only between two of
		// them, then chooses tate-chu-yoko, full-width upright, rotated or plain.
		int n = f.n, r = i;
		boolean dig = true, alp = true, sep = false;
		while(r < n){
			char c = f.dch[r];
			if(f.clen[r] != 1 || f.kind[r] != K_UP) break;
			if(is_alnum(c)){
				if(c >= '0' && c <= '9') alp = false;
				else dig = false;
				r++;
				continue;
			}
			if(r > i && r + 1 < n && ".,:/-'".indexOf(c) >= 0 && is_alnum(f.dch[r+1]) && f.clen[r+1] == 1){
				sep = true;
				r++;
				continue;
			}
			break;
		}
		int len = r - i;
		// E.g. with hankakusuji 1, "12" becomes one tate-chu-yoko cell, while "1234" becomes four
		// full-width chars when num_zenkakuhenkan_f is on.
		int suji = (hankakusuji <= 0) ? 0 : (hankakusuji == 1) ? 2 : 3;
		float full = f.sz[i] + char_sp();
		String w = new String(f.dch, i, len);
		if((!sep && dig && len <= suji) || (!sep && alp && tatenakayoko_english_f && len <= 2)
				|| (tatenakayoko_slash_f && w.matches("[0-9]{1,2}/[0-9]{1,2}"))){
			set_tcy(f, i, r);
			f.adv[i] = full;
			return r;
		}
		for(int j = i; j < r; j++){
			if(num_zenkakuhenkan_f && len <= 4){
				f.dch[j] = (char)(f.dch[j] + 0xfee0);
				f.kind[j] = (rot_set.indexOf(f.dch[j]) >= 0 || f.dch[j] == '－') ? K_ROT : K_UP;
				f.adv[j] = full;
			}else if(hankaku > 0){
				f.kind[j] = K_ROT;
				f.adv[j] = measure(f, j, 1);
			}else{
				f.kind[j] = K_UP;
				f.adv[j] = full;
			}
		}
		return r;
	}

	static boolean is_alnum(char c){
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	static boolean is_kan(char c){
		return c == '!' || c == '?' || c == '！' || c == '？';
	}

	static char to_han(char c){
		return (c >= 0xff01 && c <= 0xff5e) ? (char)(c - 0xfee0) : c;
	}

	//全角の字(1マス)
	boolean is_wide(c_fline f, int i, int cl){
		// High surrogates, Hangul syllables and most chars from U+2E80 count as wide; half-width
		// forms are narrow; ASCII is narrow; the rest are measured against 80 % of the size.
		char c = f.dch[i];
		if(Character.isHighSurrogate(c)) return true;
		if(c >= 0x2e80){
			if(c >= 0xff61 && c <= 0xffdc) return false;
			if(c >= 0xffe8 && c <= 0xffee) return false;
			if(c >= 0xac00 && c <= 0xd7a3) return true;
			if(c >= 0xa4d0 && c < 0xf900) return measure(f, i, cl) >= f.sz[i] * 0.8f;
			return true;
		}
		if(c < 0x80) return false;
		return measure(f, i, cl) >= f.sz[i] * 0.8f;
	}

	float measure(c_fline f, int i, int cl){
		char c = f.dch[i];
		// Single ASCII chars use the asc_w table; others set the size on text_paint, which later
		// code resets before use.
		if(cl == 1 && c < 128) return asc_w[c] * f.sz[i] / 100f;
		text_paint.setTextSize(f.sz[i]);
		return text_paint.measureText(f.dch, i, cl);
	}

	float adv_sum(c_fline f, int s, int e){
		float a = 0;
		for(int i = s; i < e; i++) a += f.adv[i];
		return a;
	}

	//列の字下げ
	float col_avail(c_pline p, int k, float len, float cell){
		// Removes the indentation but leaves at least 3 cells, or the whole length when shorter:
		// 480 with 24-pixel cells and indent 19 leaves 24, raised to 72.
		int ind = (k == 0) ? p.ind1 : p.ind2;
		float a = len - ind * cell;
		if(a < cell * 3) a = Math.min(len, cell * 3);
		return a;
	}

	//列に分ける
	void wrap(c_pline p, c_fline f, float len){
		float cell = font_size + char_sp();
		int n = f.n;
		boolean pb0 = false;
		boolean[] pbat = null;
		f.pb_end = false;
		if(p.pb != null){
			for(int b : p.pb){
				// Break positions at 0 or below mark the first column, those at the end mark the
				// line end, and the rest are forced breaks inside.
				if(b <= 0 && n > 0) pb0 = true;
				else if(b >= n) f.pb_end = true;
				else {
					if(pbat == null) pbat = new boolean[n];
					pbat[b] = true;
				}
			}
		}
		if(n == 0){
			// Hidden lines, and note-only lines when cut_tyukigyo is on, take no columns; other
			// empty lines take one empty column of font-size thickness.
			if(p.hide || (p.tyuki_only && cut_tyukigyo)){
				f.ncol = 0;
				f.col_st = new int[]{0};
				return;
			}
			f.ncol = 1;
			f.col_st = new int[]{0, 0};
			f.col_pb = new boolean[]{false};
			f.csz = new float[]{font_size};
			f.colsum = new float[]{0};
			f.avail = new float[]{len};
			f.off = new float[]{0};
			return;
		}
		int[] st = new int[16];
		int k = 0, cs = 0;
		float sum = 0, av = col_avail(p, 0, len, cell);
		for(int i = 0; i < n; ){
			int cl = f.clen[i];
			if(cl <= 0){ i++; continue; }
			boolean brk = false;
			if(i > cs && pbat != null && pbat[i]) brk = true;
			float a = adv_sum(f, i, i + cl);
			// When the ground-aligned tail plus its jt_n cells no longer fits, the column breaks
			// before jt_pos so the tail starts a new column.
			if(!brk && i == p.jt_pos && i > cs && sum + adv_sum(f, i, n) + p.jt_n * cell > av) brk = true;
			int b = i;
			// pick_break may return a position before i, in which case the loop resumes there, or
			// i + 1 for hanging punctuation.
			if(!brk && sum + a > av && i > cs){
				b = pick_break(p, f, cs, i);
				brk = true;
			}
			if(brk){
				// Keeps room for the final start entry and the end sentinel added after the loop.
				if(k + 2 >= st.length) st = java.util.Arrays.copyOf(st, st.length * 2);
				st[k++] = cs;
				cs = b;
				sum = 0;
				i = b;
				av = col_avail(p, k, len, cell);
				continue;
			}
			sum += a;
			i += cl;
		}
		if(cs < n) st[k++] = cs;
		f.ncol = k;
		f.col_st = java.util.Arrays.copyOf(st, k + 1);
		f.col_st[k] = n;
		f.col_pb = new boolean[k];
		f.csz = new float[k];
		f.colsum = new float[k];
		f.avail = new float[k];
		f.off = new float[k];
		for(int j = 0; j < k; j++){
			int s = f.col_st[j], e = f.col_st[j+1];
			f.col_pb[j] = (j == 0) ? pb0 : (pbat != null && pbat[s]);
			// Thickness is the largest char size in the column, at least the font size.
			float m = font_size;
			for(int i = s; i < e; i++) if(f.clen[i] > 0 && f.sz[i] > m) m = f.sz[i];
			f.csz[j] = m;
			f.colsum[j] = adv_sum(f, s, e);
			f.avail[j] = col_avail(p, j, len, cell);
			f.off[j] = len - f.avail[j];
			if(p.jt_pos >= s && p.jt_pos < e){
				// E.g. avail 480, colsum 240, jt_n 2 and 24-pixel cells leave a gap of 192
				// inserted before the aligned text.
				float gap = f.avail[j] - f.colsum[j] - p.jt_n * cell;
				if(gap > 0){
					f.jt_pos = p.jt_pos;
					f.jt_col = j;
					f.jt_gap = gap;
				}
			}
		}
	}

	//bの字が入らないときの切れ目 禁則・分かち書き・ルビ
	int pick_break(c_pline p, c_fline f, int cs, int b){
		int n = f.n;
		//句読点はぶら下げる
		if(kinsoku > 0 && hang_set.indexOf(f.dch[b]) >= 0 && f.clen[b] == 1 && (b + 1 >= n || rule_ok(p, f, b + 1))) return b + 1;
		// Otherwise the nearest allowed break going back, else any cluster start, else at least
		// one cluster after the column start so the loop advances.
		for(int i = b; i > cs; i--) if(rule_ok(p, f, i)) return i;
		for(int i = b; i > cs; i--) if(f.clen[i] > 0) return i;
		return Math.min(n, cs + Math.max(1, f.clen[cs]));
	}

	//iの前で折り返せるか
	boolean rule_ok(c_pline p, c_fline f, int i){
		if(i >= f.n) return true;
		if(f.clen[i] == 0) return false;
		char c = f.dch[i];
		int j = i - 1;
		while(j > 0 && f.clen[j] == 0) j--;
		char pc = f.dch[j];
		if(kinsoku > 0){
			if(kin_top.indexOf(c) >= 0) return false;
			if(kin_bottom.indexOf(pc) >= 0) return false;
			if(c == pc && "…‥―—".indexOf(c) >= 0) return false;
		}
		// No break between two word chars (ASCII alphanumerics, apostrophe, U+00C0–U+024F) unless
		// either side is tate-chu-yoko.
		if(wordrap > 0 && f.kind[i] != K_TCY && f.kind[j] != K_TCY && is_word(c) && is_word(f.dch[i-1])) return false;
		if(!rubi_kaigyo_f && p.rubi != null){
			for(c_range r : p.rubi) if(r.s < i && i < r.e) return false;
		}
		if(warityu_f && p.wari != null){
			for(c_range r : p.wari) if(r.s < i && i < r.e) return false;
		}
		return true;
	}

	static boolean is_word(char c){
		return is_alnum(c) || c == '\'' || (c >= 0xc0 && c <= 0x24f);
	}

	// ******************** 列とページ ********************

	static long col_ref(int line, int k){
		return ((long)line << 32) | (k & 0xffffffffL);
	}

	//(line,pos)を含む列 なければ後ろの列
	long first_col(int line, int pos){
		int n = line_list.size();
		if(n == 0) return -1;
		if(line < 0){ line = 0; pos = 0; }
		// A line past the end maps to the last column of the last line; a line without columns
		// falls to the next visible column, else the previous one.
		if(line >= n){ line = n - 1; pos = Integer.MAX_VALUE; }
		c_fline f = format(line);
		if(f.ncol == 0){
			long c = next_line_col(line + 1);
			return (c >= 0) ? c : prev_line_col(line - 1);
		}
		int k = 0;
		while(k + 1 < f.ncol && f.col_st[k+1] <= pos) k++;
		return col_ref(line, k);
	}

	long next_line_col(int l){
		for(int n = line_list.size(); l < n; l++){
			if(format(l).ncol > 0) return col_ref(l, 0);
		}
		return -1;
	}

	long prev_line_col(int l){
		for(; l >= 0; l--){
			c_fline f = format(l);
			if(f.ncol > 0) return col_ref(l, f.ncol - 1);
		}
		return -1;
	}

	long next_col(long c){
		int l = (int)(c >> 32), k = (int)c;
		if(k + 1 < format(l).ncol) return col_ref(l, k + 1);
		return next_line_col(l + 1);
	}

	long prev_col(long c){
		int l = (int)(c >> 32), k = (int)c;
		if(k > 0) return col_ref(l, k - 1);
		return prev_line_col(l - 1);
	}

	//列の前で改ページするか
	boolean pb_before(long c){
		int l = (int)(c >> 32), k = (int)c;
		c_fline f = format(l);
		// The first column of a line also breaks when the nearest earlier line with columns, or a
		// zero-column line in between, has pb_end; the search looks back at most 999 lines.
		if(f.col_pb[k]) return true;
		if(k > 0) return false;
		for(int j = l - 1; j >= 0 && j > l - 1000; j--){
			c_fline g = format(j);
			if(g.pb_end) return true;
			if(g.ncol > 0) return false;
		}
		return false;
	}

	float col_thick(long c){
		float t = format((int)(c >> 32)).csz[(int)c] + line_sp();
		// Scroll-style break strings (with '\n') add blank space after the last column before a
		// break and before the first column after it.
		if(str_kaipage == null || str_kaipage.indexOf('\n') < 0) return t;
		long nx = next_col(c);
		if(nx >= 0 && pb_before(nx)) t += kp_blank(true);
		return t + kp_lead(c);
	}

	//改ページの文字列(str_kaipage スクロールのとき"\n\n\n\f\n")の\fの前(before)・後の\nの数だけ空ける列の太さ
	float kp_blank(boolean before){
		int f = str_kaipage.indexOf('\f'), n = 0;
		// For "\n\n\n\f\n" at size 24 with spacing 12, before counts 3 newlines (108) and after
		// counts 1 (36); with no \f every newline counts as before.
		for(int i = 0; i < str_kaipage.length(); i++) if(str_kaipage.charAt(i) == '\n' && (f < 0 ? before : (i < f) == before)) n++;
		return n * (font_size + line_sp());
	}

	//改ページの直後の列の前を空ける幅
	float kp_lead(long c){
		// The first column of the document gets no lead even after a break.
		return (str_kaipage != null && str_kaipage.indexOf('\n') >= 0 && prev_col(c) >= 0 && pb_before(c)) ? kp_blank(false) : 0;
	}

	//posから始まるページの列を集める
	void make_page(c_line_pos pos, int w, int h){
		// Column length is the height in vertical writing and the width in horizontal, and the
		// page spans the other dimension; the first column is always taken even when too thick.
		check_fkey(houkou == 1 ? h : w);
		float all = (houkou == 1) ? w : h;
		pg_n = 0;
		float used = 0;
		long c = first_col(pos.line, pos.pos);
		while(c >= 0){
			float t = col_thick(c);
			if(pg_n > 0 && (used + t > all || pb_before(c))) break;
			if(pg_n >= pg_line.length){
				pg_line = java.util.Arrays.copyOf(pg_line, pg_n * 2);
				pg_col = java.util.Arrays.copyOf(pg_col, pg_n * 2);
				pg_thick = java.util.Arrays.copyOf(pg_thick, pg_n * 2);
			}
			pg_line[pg_n] = (int)(c >> 32);
			pg_col[pg_n] = (int)c;
			pg_thick[pg_n] = t;
			pg_n++;
			used += t;
			c = next_col(c);
		}
		pg_next = c;
	}

	//列の先頭に位置を合わせる 文書の最初の列なら(0,0)
	void set_pos(c_line_pos pos, long c){
		// Any later column gives its line and the start index of that column.
		if(prev_col(c) < 0){
			pos.line = 0;
			pos.pos = 0;
			return;
		}
		int l = (int)(c >> 32);
		pos.line = l;
		pos.pos = format(l).col_st[(int)c];
	}

	int line_max(){
		return line_list.size();
	}

	String get_line_str(int line){
		if(line < 0 || line >= line_list.size()) return "";
		return parse(line).text;
	}

	//posからのページを作る もう最後まで見えていればfalse
	boolean has_next(c_line_pos pos, int w, int h){
		// Besides the answer, fills the pg_* fields for the page at pos.
		if(pos == null || line_list.size() == 0 || w <= 0 || h <= 0) return false;
		make_page(pos, w, h);
		return pg_next >= 0;
	}

	//posの前の列 なければ-1
	long prev_of(c_line_pos pos, int w, int h){
		if(pos == null || line_list.size() == 0 || w <= 0 || h <= 0) return -1;
		check_fkey(houkou == 1 ? h : w);
		long c = first_col(pos.line, pos.pos);
		return (c < 0) ? -1 : prev_col(c);
	}

	int next_page(c_line_pos pos, int w, int h){
		// Returns -1 without moving when the page already reaches the last column.
		if(!has_next(pos, w, h)) return -1;
		set_pos(pos, pg_next);
		return 0;
	}

	int before_page(c_line_pos pos, int w, int h){
		long c = prev_of(pos, w, h);
		if(c < 0) return -1;
		float all = (houkou == 1) ? w : h;
		//前の列から詰めて戻る 改ページの直後で止まる
		float used = col_thick(c);
		long st = c;
		while(!pb_before(st)){
			long pc = prev_col(st);
			if(pc < 0) break;
			float t = col_thick(pc);
			if(used + t > all) break;
			used += t;
			st = pc;
		}
		set_pos(pos, st);
		return 0;
	}

	int next_line(c_line_pos pos, int w, int h){
		// Line stepping forward stops once the end of the document is visible on the page.
		if(!has_next(pos, w, h)) return -1;
		long c = next_col(first_col(pos.line, pos.pos));
		if(c < 0) return -1;
		set_pos(pos, c);
		return 0;
	}

	int before_line(c_line_pos pos, int w, int h){
		long c = prev_of(pos, w, h);
		if(c < 0) return -1;
		set_pos(pos, c);
		return 0;
	}

	int page_end_line(c_line_pos pos, int w, int h){
		// Returns the line of the last column on the page at pos, or pos.line when nothing can be
		// laid out.
		if(pos == null || line_list.size() == 0 || w <= 0 || h <= 0) return (pos == null) ? 0 : pos.line;
		make_page(pos, w, h);
		return (pg_n > 0) ? pg_line[pg_n - 1] : pos.line;
	}

	// ******************** 描画 ********************

	void draw_page(Canvas c, c_line_pos pos, int x, int y, int w, int h){
		if(c == null || pos == null || w <= 0 || h <= 0) return;
		drawing_f = 1;
		try{
			pos.line_max = line_list.size();
			if(line_list.size() == 0){
				pos.screen_line = 0;
				return;
			}
			make_page(pos, w, h);
			int n = pg_n;
			long next = pg_next;
			int[] ln = java.util.Arrays.copyOf(pg_line, n), cl = java.util.Arrays.copyOf(pg_col, n);
			float[] th = java.util.Arrays.copyOf(pg_thick, n);
			// Vertical pages are drawn from the right edge leftward, horizontal ones from the top
			// down; a scroll-style break lead shifts the column.
			float edge = (houkou == 1) ? x + w : y;
			for(int i = 0; i < n; i++){
				float ld = kp_lead(col_ref(ln[i], cl[i]));
				if(!draw_pic_col(c, ln[i], cl[i], x, y, w, h)) draw_col(c, ln[i], cl[i], edge + ((houkou == 1) ? -ld : ld), x, y);
				edge += (houkou == 1) ? -th[i] : th[i];
			}
			pos.screen_line = n;
			// kai_page is 1 when the next page starts after a page break.
			pos.kai_page = (next >= 0 && pb_before(next)) ? 1 : 0;
		}finally{
			drawing_f = 0;
			redraw_f = 0;
		}
	}

	//挿絵だけの列なら画像を範囲いっぱいに描く 読めない画像はerr_img
	boolean draw_pic_col(Canvas cv, int line, int k, int x, int y, int w, int h){
		// A column holding a picture placeholder draws the image scaled to fit, aspect kept and
		// centred: 800x600 in 400x600 scales by 0.5 to 400x300 at y + 150; the text of that column
		// is not drawn.
		c_pline p = parse(line);
		if(p.pics == null) return false;
		c_fline f = format(line);
		for(c_range r : p.pics){
			if(r.s < f.col_st[k] || r.s >= f.col_st[k+1]) continue;
			Bitmap b = get_image_pic_mode(pic_list.indexOf(r.t), 0);
			if(b == null) b = err_img;
			float s = Math.min(w / (float)b.getWidth(), h / (float)b.getHeight());
			float dw = b.getWidth() * s, dh = b.getHeight() * s;
			Paint pt = new Paint(Paint.FILTER_BITMAP_FLAG);
			cv.drawBitmap(b, null, new android.graphics.RectF(x + (w - dw) / 2, y + (h - dh) / 2, x + (w + dw) / 2, y + (h + dh) / 2), pt);
			return true;
		}
		return false;
	}

	//1列を描く edgeは縦書きなら列の右端、横書きなら上端
	void draw_col(Canvas cv, int line, int k, float edge, float x, float y){
		// Steps: char positions along the column, glyphs, ruby, emphasis marks, then kanbun side
		// marks.
		c_fline f = format(line);
		c_pline p = parse(line);
		boolean tate = houkou == 1;
		float ls = line_sp(), cs = char_sp(), rs = rubi_sz();
		float csz = f.csz[k];
		float mid = tate ? edge - ls - csz / 2 : edge + ls + csz / 2;//列の中心線
		float org = tate ? y : x;
		int s = f.col_st[k], e = f.col_st[k+1];
		if(s >= e) return;
		//ぶら下げで長くなった列は詰める
		float q = (f.colsum[k] > f.avail[k] && f.colsum[k] > 0) ? f.avail[k] / f.colsum[k] : 1;
		float[] tp = new float[e - s + 1];
		float t = f.off[k];
		for(int i = s; i < e; i++){
			// The ground-alignment gap goes before jt_pos only in the column wrap recorded for it.
			if(i == f.jt_pos && k == f.jt_col) t += f.jt_gap;
			tp[i - s] = t;
			t += f.adv[i] * q;
		}
		tp[e - s] = t;
		Paint pt = text_paint;
		pt.setColor(novel_color.moji);
		for(int i = s; i < e; i++){
			int cl = f.clen[i];
			byte kd = (byte)(f.kind[i] & 0x0f);
			if(cl == 0 || kd == K_NONE) continue;
			float sz = f.sz[i];
			pt.setTextSize(sz);
			pt.setFakeBoldText(p.bold != null && p.bold[i]);
			float a = f.adv[i] * q;
			// Half-advance chars are centred on their full-cell midpoint rather than on the halved
			// advance.
			float ctr = ((f.kind[i] & K_HALF) != 0) ? (sz + cs) / 2 : a / 2;
			if(kd == K_WARI){
				draw_wari(cv, pt, p, f, i, s, tp, tate, mid, org);
				continue;
			}
			// Kuten are drawn at 80 % of their size when kutouten_size > 0.
			if(kutouten_size > 0 && cl == 1 && kuten_set.indexOf(f.dch[i]) >= 0) pt.setTextSize(sz *= 0.8f);
			if(!draw_gaiji(cv, p, f.dch, i, cl, sz, tate, mid, org + tp[i - s] + ctr)) draw_glyph(cv, pt, f.dch, i, cl, kd, sz, tate, mid, org + tp[i - s] + ctr);
		}
		pt.setFakeBoldText(false);
		//ルビ
		if(p.rubi != null){
			Paint rp = rubi_paint;
			rp.setColor(novel_color.rubi);
			rp.setTextSize(rs);
			float rend = 0;
			for(c_range r : p.rubi){
				int ss = Math.max(r.s, s), se = Math.min(r.e, e);
				if(ss >= se) continue;
				int m = r.t.length(), bl = r.e - r.s;
				// Ruby split across columns is divided in proportion to the base: 6 ruby chars
				// over 4 base chars with base chars 2–3 in this column gives ruby 2*6/4 = 3 to 6.
				int ts = (ss - r.s) * m / bl, te = (se == r.e) ? m : (se - r.s) * m / bl;
				if(ts >= te) continue;
				float b0 = tp[ss - s], b1 = tp[se - s], bsz = f.sz[ss];
				float[] pw = new float[te - ts];
				float tot = 0;
				for(int j = ts; j < te; j++){
					pw[j - ts] = tate ? rs : rp.measureText(r.t, j, j + 1);
					tot += pw[j - ts];
				}
				// rend carries the end of the previous ruby so that a new one in this column does
				// not overlap it.
				float[] pl = rubi_place(b0, b1, bsz, tot, rend);
				float sc = pl[1], rt = pl[0];
				rend = rt + tot * sc;
				// The ruby line lies beside the base: to the right in vertical writing, above in
				// horizontal.
				float rmid = tate ? mid + bsz / 2 + rs * 0.4f : mid - bsz / 2 - rs * 0.4f;
				char[] rc = r.t.toCharArray();
				for(int j = ts; j < te; j++){
					float w1 = pw[j - ts] * sc;
					byte kd = (tate && rot_set.indexOf(rc[j]) >= 0) ? K_ROT : K_UP;
					draw_glyph(cv, rp, rc, j, 1, kd, rs, tate, rmid, org + rt + w1 / 2);
					rt += w1;
				}
			}
		}
		//傍点・傍線
		if(p.bouten != null){
			pt.setTextSize(rs);
			for(c_range r : p.bouten){
				for(int i = Math.max(r.s, s); i < Math.min(r.e, e); i++){
					if(f.clen[i] == 0 || (f.kind[i] & 0x0f) == K_NONE) continue;
					float bsz = f.sz[i];
					float bm = tate ? mid + bsz / 2 + rs / 2 : mid - bsz / 2 - rs / 2;
					if(r.c == 0){
						float lp = tate ? bm - rs / 4 : bm + rs / 4;
						float a0 = org + tp[i - s], a1 = org + tp[i - s + 1];
						if(tate) cv.drawLine(lp, a0, lp, a1, pt);
						else cv.drawLine(a0, lp, a1, lp, pt);
						continue;
					}
					char mk = r.c;
					// Code 1 takes the configured dot string; horizontal text uses its second char
					// when there is one.
					if(mk == 1){
						String bs = (bouten_str == null || bouten_str.length() == 0) ? goma_bouten : bouten_str;
						mk = (!tate && bs.length() > 1) ? bs.charAt(1) : bs.charAt(0);
					}
					draw_glyph(cv, pt, new char[]{mk}, 0, 1, K_UP, rs, tate, bm, org + tp[i - s] + f.adv[i] * q / 2);
				}
			}
		}
		//返り点・送り仮名(kanbun_f) ルビの側が'R'、反対が'L'
		if(p.side != null){
			Paint rp = rubi_paint;
			rp.setColor(novel_color.rubi);
			for(c_range r : p.side){
				int i = r.s;
				if(i < s || i >= e || !kanbun_f) continue;
				// 'R' marks start at the middle of the char; 'L' marks end at the char's far edge.
				float bsz = f.sz[i], sg = ((r.c == 'R') == tate) ? 1 : -1;
				float sx = mid + sg * (bsz / 2 + rs * 0.4f);
				float a0 = org + tp[i - s] + ((r.c == 'R') ? (tp[i - s + 1] - tp[i - s]) / 2 : 0);
				if(r.c == 'L') a0 = org + tp[i - s + 1] - rs * r.t.length();
				char[] mc = r.t.toCharArray();
				for(int j = 0; j < mc.length; j++) draw_glyph(cv, rp, mc, j, 1, K_UP, rs, tate, sx, a0 + rs * (j + 0.5f));
			}
		}
	}

	//ルビの書き出しと縮め {rt, sc} b0,b1:親文字の範囲 tot:ルビの長さ prev:前のルビの終わり
	//rubi 0:調整しない(親文字の中央に元の大きさ) 1:親文字より長いルビは前後の字に半字ずつかかり、それでも入らなければ縮める 前のルビに重ねない
	float[] rubi_place(float b0, float b1, float bsz, float tot, float prev){
		// E.g. 2 base chars from 0 to 48 at size 24 with ruby 96 long: the limit 48 + 24 = 72
		// gives sc 0.75, start 24 - 36 = -12, clamped to 0.
		float sc = (rubi > 0 && tot > b1 - b0 + bsz) ? (b1 - b0 + bsz) / tot : 1;
		float rt = (b0 + b1) / 2 - tot * sc / 2;
		if(rubi > 0 && rt < prev) rt = prev;
		return new float[]{Math.max(rt, 0), sc};
	}

	//割注の1字 1行目は縦書きなら右・横書きなら上 2行目はその反対
	void draw_wari(Canvas cv, Paint pt, c_pline p, c_fline f, int i, int s, float[] tp, boolean tate, float mid, float org){
		for(c_range r : p.wari){
			if(i < r.s || i >= r.e) continue;
			// Row-one chars sit at j cells and row-two chars at j - h cells from the warichu
			// start; when it began in an earlier column, that start is rebuilt back from this
			// char.
			int m = r.e - r.s, h = (r.lv > 0) ? r.lv : (m + 1) / 2, j = i - r.s;
			boolean one = j < h;
			float sz = f.sz[i], hc = sz + char_sp() / 2;
			float st = (r.s >= s) ? tp[r.s - s] : tp[i - s] - (one ? j : j - h) * hc;
			float along = org + st + (one ? j : j - h) * hc + hc / 2;
			float x = mid + ((one == tate) ? sz / 2 : -sz / 2);
			byte kd = (tate && rot_set.indexOf(f.dch[i]) >= 0) ? K_ROT : K_UP;
			draw_glyph(cv, pt, f.dch, i, f.clen[i], kd, sz, tate, x, along);
			return;
		}
	}

	//1字を描く midは列の中心線、alongは字の中心の列方向の位置
	void draw_glyph(Canvas cv, Paint pt, char[] ch, int i, int cl, byte kd, float sz, boolean tate, float mid, float along){
		// Horizontal text is centred on along with baseline mid - cen * sz; vertical K_ROT turns
		// the glyph about its centre, and K_KUTEN or K_SMALL shift it towards the upper right.
		pt.setTextSize(sz);
		float w = pt.measureText(ch, i, cl);
		if(!tate){
			cv.drawText(ch, i, cl, along - w / 2, mid - cen * sz, pt);
			return;
		}
		float cx = mid, cy = along;
		switch(kd){
		case K_ROT:
			//ダッシュ・リーダーなどは字面を列の中央に
			float by = cy - cen * sz;
			if(cl == 1 && center_set.indexOf(ch[i]) >= 0){
				pt.getTextBounds(ch, i, 1, tmp_rect);
				if(tmp_rect.height() > 0) by = cy - (tmp_rect.top + tmp_rect.bottom) / 2f;
			}
			cv.save();
			cv.rotate(90, cx, cy);
			cv.drawText(ch, i, cl, cx - w / 2, by, pt);
			cv.restore();
			return;
		case K_TCY:
			// A block wider than one cell is squeezed: "123" 36 wide at size 24 scales by 0.667.
			float sx = (w > sz) ? sz / w : 1;
			pt.setTextScaleX(sx);
			cv.drawText(ch, i, cl, cx - w * sx / 2, cy - cen * sz, pt);
			pt.setTextScaleX(1);
			return;
		case K_KUTEN:
			cx += sz * 0.5f;
			cy -= sz * 0.5f;
			break;
		case K_SMALL:
			cx += sz * 0.1f;
			cy -= sz * 0.1f;
			break;
		}
		cv.drawText(ch, i, cl, cx - w / 2, cy - cen * sz, pt);
	}

	//画像外字と、フォントにない字(GlyphWikiから取った.pngか.ttf)を描く 描いたらtrue
	boolean draw_gaiji(Canvas cv, c_pline p, char[] ch, int i, int cl, float sz, boolean tate, float mid, float along){
		Object g = null;
		// Image glyphs are found by their start index; when GlyphWiki is on and the font lacks a
		// code point from U+2E80, load_font_wiki's result picks a .ttf (1) or .png (other positive
		// values).
		if(p.img != null) for(c_range r : p.img) if(r.s == i) g = glyph(file_head + r.t);
		int cp = Character.codePointAt(ch, i);
		if(g == null && mhe != null && mhe.glyphwiki_f && cp >= 0x2e80 && !has_glyph(cp)){
			int r = gw.load_font_wiki(cp);//なければ取りに行き、取れたら描き直しになる
			if(r > 0) g = glyph(GlyphWiki_access.getFontName(cp) + (r == 1 ? ".ttf" : ".png"));
		}
		float cx = tate ? mid : along, cy = tate ? along : mid;
		if(g instanceof Bitmap){
			cv.drawBitmap((Bitmap)g, null, new android.graphics.RectF(cx - sz / 2, cy - sz / 2, cx + sz / 2, cy + sz / 2), text_paint);
			return true;
		}
		// A failed load is cached as "", which is neither type, so the char falls back to normal
		// drawing.
		if(!(g instanceof Typeface)) return false;
		Paint gp = new Paint(text_paint);
		gp.setTypeface((Typeface)g);
		draw_glyph(cv, gp, ch, i, cl, K_UP, sz, tate, mid, along);
		return true;
	}

	GlyphWiki_access gw = new GlyphWiki_access();
	Map<Integer, Boolean> glyph_ok = new java.util.HashMap<Integer, Boolean>();//フォントに字があるか
	Map<String, Object> glyph_map = new java.util.HashMap<String, Object>();//画像外字・GlyphWikiの字 読めなければ""

	boolean has_glyph(int cp){
		// Cached per code point; set_font clears the cache because a new typeface changes the
		// answer.
		Boolean b = glyph_ok.get(cp);
		if(b == null) glyph_ok.put(cp, b = text_paint.hasGlyph(new String(Character.toChars(cp))));
		return b;
	}

	Object glyph(String fn){
		// Results are cached by file name, failures as "", so a bad file is read only once.
		Object g = glyph_map.get(fn);
		if(g != null) return g;
		try{
			if(fn.endsWith(".ttf")) g = Typeface.createFromFile(fn);
			else{
				byte[] b = mhe.sd.read_sd_file(fn, mhe);
				g = android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
			}
		}catch(Exception e){
			g = null;
		}
		if(g == null) g = "";
		glyph_map.put(fn, g);
		return g;
	}

	// ******************** 設定 ********************

	void clear_format_cacsh(){
		// Also empties both keys so the next check rebuilds them from the current settings.
		pcache.clear();
		fcache.clear();
		pkey = "";
		fkey = "";
	}

	//外字表(assets)を読む ないときは何もしない
	void get_gaiji_table(){
		if(mhe == null) return;
		// Each table is loaded only when its asset has at least the given byte count; otherwise
		// its flag is set so it is not tried again, and any error sets all four.
		if(aozora_gaiji.gaiji_ok != 0 && aozora_gaiji.gaiji_jis_ok != 0 && aozora_gaiji.gaiji_jis_0213_ok != 0 && aozora_gaiji.gaiji_jis_all_ok != 0) return;
		try{
			if(aozora_gaiji.gaiji_ok == 0){
				if(has_asset("gaiji_table.dat", 0x1c2ea)) aozora_gaiji.get_gaiji_table(mhe);
				else aozora_gaiji.gaiji_ok = 1;
			}
			if(aozora_gaiji.gaiji_jis_ok == 0){
				if(has_asset("gaiji_jis.dat", 0x12118)) aozora_gaiji.get_gaiji_jis_table(mhe);
				else aozora_gaiji.gaiji_jis_ok = 1;
			}
			if(aozora_gaiji.gaiji_jis_0213_ok == 0){
				if(has_asset("gaiji_jis0213.dat", 0x8694)) aozora_gaiji.get_gaiji_jis_0213_table(mhe);
				else aozora_gaiji.gaiji_jis_0213_ok = 1;
			}
			if(aozora_gaiji.gaiji_jis_all_ok == 0){
				if(has_asset("ju_table.dat", 0x1b7f9)) aozora_gaiji.get_gaiji_table_jis_all(mhe);
				else aozora_gaiji.gaiji_jis_all_ok = 1;
			}
		}catch(Throwable e){
			System.out.println("gaiji table error:" + e);
			aozora_gaiji.gaiji_ok = 1;
			aozora_gaiji.gaiji_jis_ok = 1;
			aozora_gaiji.gaiji_jis_0213_ok = 1;
			aozora_gaiji.gaiji_jis_all_ok = 1;
		}
	}

	//assetsのファイルがsizeバイト以上あるか(読み込み側は足りないとAssetManagerを閉じてしまう)
	boolean has_asset(String name, int size){
		// Reads up to size bytes in 8 KiB chunks and closes the stream in every case.
		if(mhe == null) return false;
		InputStream in = null;
		try{
			in = mhe.getResources().getAssets().open(name);
			byte[] b = new byte[8192];
			int n = 0, r;
			while(n < size && (r = in.read(b)) > 0) n += r;
			return n >= size;
		}catch(Throwable e){
			return false;
		}finally{
			try{ if(in != null) in.close(); }catch(Exception e){ }
		}
	}

	Bitmap get_image_pic_mode(int n, int mode){
		// Returns null for an invalid index or when loading throws.
		String name = get_image_pic_name(n);
		if(name.length() == 0) return null;
		try{
			return imgcsh.get_image(norm_path(file_head + name), mode);
		}catch(Exception e){
			return null;
		}
	}

	//a/b/../c → a/c (EPUBの相対パス)
	static String norm_path(String s){
		int i;
		// "a/b/../c": "/../" at 3, the previous '/' at 1, giving "a/" + "c" = "a/c"; a "/../" at
		// index 0 is left.
		while((i = s.indexOf("/../")) > 0){
			int a = s.lastIndexOf('/', i - 1);
			s = s.substring(0, a + 1) + s.substring(i + 4);
		}
		return s.replace("/./", "/");
	}

	String get_image_pic_name(int n){
		if(n < 0 || n >= pic_list.size()) return "";
		return pic_list.get(n);
	}

	//フォントとPaintを作り直す
	void set_font(){
		// Uses the external font when enabled and the file exists, else serif; both paints get
		// typeface, anti-aliasing and a stroke when their line width is positive.
		Typeface tf = null;
		try{
			if(mhe != null && mhe.ext_font_f > 0 && mhe.ext_font_fullpath != null && new File(mhe.ext_font_fullpath).isFile()){
				tf = Typeface.createFromFile(mhe.ext_font_fullpath);
			}
		}catch(Exception e){
			tf = null;
		}
		if(tf == null) tf = Typeface.SERIF;
		Paint[] ps = {text_paint, rubi_paint};
		float[] lw = {moji_line_w, moji_line_rubi_w};
		for(int i = 0; i < 2; i++){
			ps[i].setTypeface(tf);
			ps[i].setAntiAlias(antia_f);
			ps[i].setSubpixelText(true);
			ps[i].setStyle(lw[i] > 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
			ps[i].setStrokeWidth(lw[i]);
		}
		if(rubi_font_size_auto) rubi_font_size = (int)rubi_sz();
		//字の中心と半角の幅
		text_paint.setTextSize(100);
		Rect r = new Rect();
		text_paint.getTextBounds("国", 0, 1, r);
		if(r.height() > 0){
			// Centre of the sample glyph at size 100: bounds top -70 and bottom 5 give (-70 + 5) /
			// 200 = -0.325.
			cen = (r.top + r.bottom) / 200f;
		}else{
			Paint.FontMetrics fm = text_paint.getFontMetrics();
			cen = (fm.ascent + fm.descent) / 200f;
		}
		for(int i = 0; i < 128; i++) asc_w[i] = text_paint.measureText(String.valueOf((char)i));
		// Bumping the generation puts a new value in the format key, so every line is re-wrapped.
		font_gen++;
		glyph_ok.clear();
	}

	void set_redrawf(int f){
		redraw_f = f;
	}

	int get_save_line(int line){
		// Returns the line number unchanged.
		return line;
	}

	void set_line_space(int sel){
		// Line spacing affects only column thickness and drawing, not wrapping, so no cache is
		// cleared.
		line_space_sel = sel;
	}

	void set_char_space(int sel){
		// Char spacing changes advances, so the wrapped lines are dropped and the next check_fkey
		// rebuilds its key.
		char_space_sel = sel;
		fkey = "";
		fcache.clear();
	}
}
