/*
 * Converts an unpacked EPUB book into one UTF-8 text file marked up with bracketed ［＃…］
 * annotations. epub_to_aozora uses get_rootfile_fn to find the package file named in
 * META-INF/container.xml. get_xhtml_list then fills id_list from that file's manifest and
 * xhtml_list from its spine, and out_xhtml converts each listed entry in turn: the first write
 * overwrites the output and later ones append. Each document passes through format_aozora, whose
 * scanner change_tag hands every tag to replace_tag and keeps the enclosing style state on
 * tag_stack. The static tag_count and the instance stacks carry state between these calls.
 */
package mhe.mhenv_free;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class epub_access {

	/**
	 * Each constant equals the index of the same tag name in tag_list, so the loop index found in
	 * replace_tag can be compared with these constants directly; tag_undefine (0) is the no-match
	 * result.
	 */
	static final int tag_p = 1,tag_br = 2,tag_ruby = 3,tag_rt = 4,tag_rp = 5,tag_rb = 6,tag_img = 7,tag_html = 8,
			tag_span = 9,tag_div = 10,tag_xml = 11,tag_body = 12,tag_head = 13,tag_doctype = 14,tag_abbr = 15,
			tag_acronym = 16,tag_address = 17,tag_cite = 18,tag_code = 19,tag_dfn = 20,tag_em = 21,tag_kbd = 22,
			tag_samp = 23,tag_strong = 24,tag_var = 25,
			tag_ins = 26,tag_del = 27,
			tag_pre = 28,tag_meta = 29,tag_h1 = 30,tag_h2 = 31,tag_h3 = 32,tag_h4 = 33,tag_h5 = 34,tag_h6 = 35,
			tag_blockquote = 36,tag_hr = 37,tag_b = 38,tag_small = 39,tag_big = 40,tag_i = 41,tag_tt = 42,
			tag_sub = 43,tag_sup = 44,tag_bdo = 45,tag_q = 46,tag_a = 47,tag_base = 48,tag_link = 49,tag_style = 50,
			tag_script = 51,tag_noscript = 52,tag_object = 53,tag_map = 54,tag_area = 55,tag_param = 56,
			tag_table = 57,tag_caption = 58,tag_tr = 59,tag_th = 60,tag_td = 61,tag_thead = 62,tag_tbody = 63,
			tag_tfoot = 64,tag_colgroup = 65,tag_col = 66,tag_form = 67,tag_input = 68,tag_textarea = 69,
			tag_select = 70,tag_option = 71,tag_optgroup = 72,tag_button = 73,tag_label = 74,tag_fieldset = 75,
			tag_legend = 76,tag_ul = 77,tag_ol = 78,tag_li = 79,tag_dl = 80,tag_dd = 81,tag_dt = 82,tag_svg = 83,
			tag_image = 84,tag_undefine = 0;

	/**
	 * Names are matched against the lower-cased tag word. "?xml" and "!doctype" keep their leading
	 * sign because replace_tag strips only a leading '/'. A new tag needs an entry appended here
	 * and a constant equal to its index.
	 */
	final static String tag_list[] = {"undefine_tag","p","br","ruby","rt","rp","rb","img","html","span","div","?xml",
		    "body","head","!doctype","abbr","acronym","address","cite","code","dfn","em","kbd","samp","strong","var",
		    "ins","del","pre","meta","h1","h2","h3","h4","h5","h6","blockquote","hr","b","small","big","i","tt","sub",
		    "sup","bdo","q","a","base","link","style","script","noscript","object","map","area","param","table",
		    "caption","tr","th","td","thead","tbody","tfoot","colgroup","col","form","input","textarea","select",
		    "option","optgroup","button","label","fieldset","legend","ul","ol","li","dl","dd","dt","svg","image"};

	/**
	 * Open count per tag id: replace_tag raises it on a start tag and lowers it on an end tag.
	 * change_tag zeroes it for each document and reads tag_count[tag_ruby] to act on rt and rp
	 * only inside a ruby. The array is static, so every instance shares it.
	 */
	static final int tag_count[] = new int[tag_list.length];

	/**
	 * Holds the li counter of one open ol: replace_tag pushes one on each <ol>, increments it per
	 * <li> to build the item number, and pops it on </ol>.
	 */
	class ol_stack_c
	{
		int count = 0;
	}

	/**
	 * Style fields carried with each open tag; 0 means unset. get_renzoku_shosiki and
	 * get_change_tag_str turn non-zero values into annotations.
	 */
	class style_c
	{
		static final int tn_normal = 1;

		static final int tn_uetuki = 2;

		static final int tn_sitatuki = 3;

		static final int b_bousen = 1;

		static final int b_left_bousen = 2;

		static final int b_sasen = 3;

		static final int b_left_sasen = 4;

		static final int b_namisen = 5;

		static final int b_left_namisen = 6;

		static final int b_hasen = 7;

		static final int b_left_hasen = 8;

		static final int b_torikesisen = 9;

		static final int b_2jyuutorikesisen = 10;

		/**
		 * Indexed by the bousen value: entry 0 is empty for no line, and entries 1 to 10 line up
		 * with the b_ constants above.
		 */
		final String bousen_str[] = {"","傍線","左に傍線","鎖線","左に鎖線","波線","左に波線","破線","左に破線",
				"取消線","二重取消線"};

		int futoji;

		int moji_size;

		int shatai;

		/**
		 * jisage and orikaesi are written as full-width numbers into the 字下げ annotations; list and
		 * blockquote tags set them.
		 */
		int jisage;

		int orikaesi;

		int jidume;

		int moji_color;

		int back_color;

		int bousen;

		int tatenakayoko;

		/**
		 * 0 when unset; sup sets 2 and sub sets 3. Values 1 to 3 choose the opening annotation
		 * text, and 2 also adds a break before the closing one.
		 */
		int warityuu;


		style_c()
		{
			futoji = 0;
			moji_size = 0;
			shatai = 0;
			jisage = 0;
			orikaesi = 0;
			jidume = 0;
			moji_color = 0;
			back_color = 0;
			bousen = 0;
			tatenakayoko = 0;
			warityuu = 0;
		}

		/**
		 * Copies every field, so the copy held in a tag_info_c can be edited without touching the
		 * style it came from.
		 */
		style_c(style_c tmp)
		{
			futoji = tmp.futoji;
			moji_size = tmp.moji_size;
			shatai = tmp.shatai;
			jisage = tmp.jisage;
			orikaesi = tmp.orikaesi;
			jidume = tmp.jidume;
			moji_color = tmp.moji_color;
			back_color = tmp.back_color;
			bousen = tmp.bousen;
			tatenakayoko = tmp.tatenakayoko;
			warityuu = tmp.warityuu;
		}
	}

	/**
	 * Result of parsing one tag, plus the state it inherits from the enclosing tags. replace_tag
	 * sets return_tag, return_type, tag and the newline counts for the current tag. The style,
	 * list and svg fields come over from the parent through the copy constructor.
	 */
	class tag_info_c
	{
		style_c style;

		int return_tag;

		/**
		 * 0 start tag, 1 end tag, 2 self-closing tag, the same coding as tag_type in replace_tag.
		 */
		int return_type;

		String tag;

		/**
		 * before_cr and after_cr are the number of newlines change_tag writes before and after the
		 * tag's replacement text.
		 */
		int before_cr;

		int after_cr;

		int kai_page;

		int list_count;

		int list_type;

		int list_org;

		/**
		 * Raised by every svg tag, start or end alike; replace_tag turns an image tag into a
		 * picture only while this is above 0.
		 */
		int enter_svg;

		tag_info_c()
		{
			style = new style_c();
			return_tag = tag_undefine;
			return_type = 0;
			tag = "";
			before_cr = 0;
			after_cr = 0;
			kai_page = 0;
			list_count = 0;
			list_type = 0;
			list_org = 0;
			enter_svg = 0;
		}

		/**
		 * Resets every field and then copies all of them, with the style copied deeply. change_tag
		 * relies on this to build a tag's info from the current state without altering that state.
		 */
		tag_info_c(tag_info_c tmp)
		{
			style = new style_c();
			return_tag = tag_undefine;
			return_type = 0;
			tag = "";
			before_cr = 0;
			after_cr = 0;
			kai_page = 0;
			list_count = 0;
			list_type = 0;
			list_org = 0;
			enter_svg = 0;
			return_tag = tmp.return_tag;
			return_type = tmp.return_type;
			before_cr = tmp.before_cr;
			after_cr = tmp.after_cr;
			kai_page = tmp.kai_page;
			tag = tmp.tag;
			list_count = tmp.list_count;
			list_type = tmp.list_type;
			list_org = tmp.list_org;
			enter_svg = tmp.enter_svg;
			style = new style_c(tmp.style);
		}

		void clear_cr()
		{
			after_cr = 0;
			before_cr = 0;
		}
	}

	/**
	 * Maps each manifest item id to its href. get_xhtml_list fills it and uses it to resolve the
	 * spine's idrefs.
	 */
	HashMap<String, String> id_list = new HashMap<String, String>();

	/**
	 * Hrefs in spine order, relative to root_path.
	 */
	ArrayList<String> xhtml_list = new ArrayList<String>();

	/**
	 * Directory part of the rootfile path with its trailing slash, or "" when the path has no
	 * slash; set by epub_to_aozora.
	 */
	String root_path = "/";

	String book_title = "";

	/**
	 * Holds the tag_info_c that was in force before each open start tag; an end tag pops it to
	 * restore the outer style.
	 */
	Stack<tag_info_c> tag_stack = new Stack<tag_info_c>();

	Stack<ol_stack_c> ol_stack = new Stack<ol_stack_c>();

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. A separator is appended to the base so that base /b/a does not accept /b/ab/x. Any
	 * IOException gives false.
	 */
	private static boolean is_inside_dir(String base_dir, String path)
	{
		try {
			String base = new File(base_dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();

			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the quoted value after the first "<rootfile" that is followed by full-path, = and a
	 * pair of double quotes; for example full-path="OEBPS/c.opf" gives OEBPS/c.opf. The search
	 * uses plain indexOf, so "full-path" is found anywhere after the element start. Returns null
	 * on a decoding exception or when no match exists.
	 */
	String get_rootfile_fn(String book_dir, sd_access sd)
	{
		String file;
		byte data[];
		int pos;
		int nf_pos;
		int nf_pos2;

		file = html_decode.get_abs_path(book_dir + "/META-INF/container.xml");

		data = sd.read_sd_file(file, mhenv.mhetmp);

		try {
			// Any exception from decoding, including one from a null byte array, ends the call
			// with null.
			file = new String(data, "utf-8");
		} catch (Exception e) {
			System.out.println("container decode error");

			return null;
		}

		pos = 0;

		while ((pos = file.indexOf("<rootfile", pos)) >= 0) {
			nf_pos = file.indexOf("full-path", pos);

			if (nf_pos >= 0) {
				nf_pos = file.indexOf("=", nf_pos);

				if (nf_pos >= 0) {
					nf_pos = file.indexOf("\"", nf_pos);

					if (nf_pos >= 0) {
						nf_pos++;

						nf_pos2 = file.indexOf("\"", nf_pos);

						if (nf_pos2 >= 0) {
							return file.substring(nf_pos, nf_pos2);
						}
					}
				}
			}

			// Moves past this "<rootfile" so the next search finds a later one; the loop ends when
			// none remain.
			pos++;
		}

		System.out.println("get root file full path error");

		return null;
	}

	/**
	 * Reads the package file and fills id_list, then xhtml_list, then book_title. Returns 1 on
	 * success, or -1 on a decoding exception or a missing manifest or spine boundary. A missing
	 * metadata element is only logged. Both lists are cleared first, so a failed call leaves them
	 * partly filled. Plain element names are tried before their "opf:" prefixed forms.
	 */
	int get_xhtml_list(String opf_path, sd_access sd)
	{
		String file;
		byte data[];
		String id;
		String id_href;
		int pos;
		int pos2;
		int nf_pos;
		int nf_pos2;
		int mani_pos;
		int mani_end;
		int spine_pos;
		int spine_end;

		id_list.clear();
		xhtml_list.clear();

		file = html_decode.get_abs_path(opf_path);

		data = sd.read_sd_file(file, mhenv.mhetmp);

		try {
			file = new String(data, "utf-8");
		} catch (Exception e) {
			System.out.println("opf decode error");

			return -1;
		}

		pos = file.indexOf("<manifest");

		if (pos < 0) {
			pos = file.indexOf("<opf:manifest");
		}

		if (pos < 0) {
			System.out.println("get xhtml list error manifest not found");

			return -1;
		} else {
			mani_pos = pos;
		}

		pos2 = file.indexOf("</manifest", pos);

		if (pos2 < 0) {
			pos2 = file.indexOf("</opf:manifest", pos);
		}

		if (pos2 < 0) {
			System.out.println("get xhtml list error /manifest not found");

			return -1;
		} else {
			mani_end = pos2;
		}

		pos = mani_pos;
		pos2 = mani_end;

		// Each pass finds the next "<item" after pos. The id and the href are the first quoted
		// values after "id" and after "href" that follow it; any value reaching past the manifest
		// end skips the item. For example, <item id="c1" href="t/c1.xhtml"/> maps c1 to
		// t/c1.xhtml. A repeated id keeps the later href.
		while (pos < pos2) {
			nf_pos = file.indexOf("<item", pos);

			if (nf_pos < 0) {
				nf_pos = file.indexOf("<opf:item", pos);
			}

			if (nf_pos >= 0) {
				pos = nf_pos + 1;
			} else {
				break;
			}

			nf_pos = file.indexOf("id", pos);

			if (nf_pos < 0 || nf_pos >= pos2) {
				continue;
			}

			nf_pos = file.indexOf("\"", nf_pos);

			if (nf_pos < 0 || nf_pos >= pos2) {
				continue;
			}

			nf_pos++;

			nf_pos2 = file.indexOf("\"", nf_pos);

			if (nf_pos2 < 0 || nf_pos2 >= pos2) {
				continue;
			}

			id = file.substring(nf_pos, nf_pos2);

			nf_pos = file.indexOf("href", pos);

			if (nf_pos < 0 || nf_pos >= pos2) {
				continue;
			}

			nf_pos = file.indexOf("\"", nf_pos);

			if (nf_pos < 0 || nf_pos >= pos2) {
				continue;
			}

			nf_pos++;

			nf_pos2 = file.indexOf("\"", nf_pos);

			if (nf_pos2 < 0 || nf_pos2 >= pos2) {
				continue;
			}

			id_href = file.substring(nf_pos, nf_pos2);

			id_list.put(id, id_href);
		}

		// The spine is searched only after the manifest's end, so a spine placed before the
		// manifest is not found.
		pos = file.indexOf("<spine", pos2);

		if (pos < 0) {
			pos = file.indexOf("<opf:spine", pos2);
		}

		if (pos < 0) {
			System.out.println("get xhtml list error spine not found");

			return -1;
		} else {
			spine_pos = pos;
		}

		pos2 = file.indexOf("</spine", pos);

		if (pos2 < 0) {
			pos2 = file.indexOf("</opf:spine", pos);
		}

		if (pos2 < 0) {
			System.out.println("get xhtml list error /spine not found");

			return -1;
		} else {
			spine_end = pos2;
		}

		pos = spine_pos;
		pos2 = spine_end;

		// Each itemref's idref is resolved through id_list. Unknown ids are logged and skipped, so
		// xhtml_list keeps the spine order of the entries that resolve, and a repeated idref adds
		// its href again.
		while (pos < pos2) {
			nf_pos = file.indexOf("<itemref", pos);

			if (nf_pos < 0) {
				nf_pos = file.indexOf("<opf:itemref", pos);
			}

			if (nf_pos >= 0) {
				pos = nf_pos + 1;
			} else {
				break;
			}

			nf_pos = file.indexOf("idref", pos);

			if (nf_pos < 0 || nf_pos >= pos2) {
				continue;
			}

			nf_pos = file.indexOf("\"", nf_pos);

			if (nf_pos < 0 || nf_pos >= pos2) {
				continue;
			}

			nf_pos++;

			nf_pos2 = file.indexOf("\"", nf_pos);

			if (nf_pos2 < 0 || nf_pos2 >= pos2) {
				continue;
			}

			id = file.substring(nf_pos, nf_pos2);

			id_href = id_list.get(id);

			if (id_href == null) {
				System.out.println("id not found:" + id);
				continue;
			}

			xhtml_list.add(id_href);
		}

		// The title is the raw text between the '>' after "<dc:title" and "</dc:title", with no
		// entity decoding. When nothing matches, book_title keeps its earlier value.
		pos = file.indexOf("<metadata");

		if (pos < 0) {
			pos = file.indexOf("<opf:metadata");
		}

		if (pos < 0) {
			System.out.println("get xhtml list error metadata not found");
		} else {
			pos = file.indexOf("<dc:title", pos);

			if (pos >= 0) {
				pos2 = file.indexOf("</dc:title", pos);

				if (pos2 > 0) {
					nf_pos = file.indexOf(">", pos);

					if (nf_pos > 0) {
						book_title = file.substring(nf_pos + 1, pos2);
					}
				}
			}
		}

		System.out.println("EPUB TITLE:" + book_title);

		return 1;
	}

	/**
	 * Converts one spine entry and writes it to out_path; returns 1 or -1. path_prefix is the
	 * directory of rel_dir plus file_name: "OEBPS/" with "t/c1.xhtml" gives "OEBPS/t/".
	 * format_aozora resolves picture paths against it. A name for which novel_data.check_pic_name
	 * returns a non-negative value is not read; it becomes a single picture annotation.
	 */
	int out_xhtml(String book_dir, String rel_dir, String file_name, String out_path, boolean append,
			sd_access sd)
	{
		String file;
		byte data[];
		int slash_pos;
		String out_text;
		String path_prefix;
		int pic_type;
		String html;
		File out_fp;
		BufferedWriter bw = null;

		slash_pos = (rel_dir + file_name).lastIndexOf("/");

		if (slash_pos >= 0) {
			path_prefix = (rel_dir + file_name).substring(0, slash_pos + 1);
		} else {
			path_prefix = "";
		}

		pic_type = novel_data.check_pic_name(file_name);

		if (pic_type < 0) {
			// An entry whose resolved path falls outside book_dir is rejected with -1 before
			// anything is read.
			file = html_decode.get_abs_path(book_dir + "/" + rel_dir + file_name);

			if (is_inside_dir(book_dir, file) == false) {
				System.out.println("xhtml path error:" + file_name);

				return -1;
			}

			data = sd.read_sd_file(file, mhenv.mhetmp);

			try {
				file = new String(data, "utf-8");
			} catch (Exception e) {
				System.out.println("xhtml decode error:" + file_name);

				return -1;
			}

			html = format_aozora(file, path_prefix);

			if (html == null) {
				System.out.println("aozora format error:" + file_name);

				return -1;
			}
		} else {
			html = "［＃図（" + rel_dir + file_name + "）入る］";
		}

		out_text = html;

		// The title annotation is added only on the first, non-append write, after that document's
		// text.
		if (append == false) {
			if (book_title.length() > 0) {
				out_text += "\n［＃タイトル設定「" + book_title + "」］\n";
			}
		}

		// Each document ends with newline, form feed, newline, which separates the documents in
		// the combined file.
		out_text += "\n\f\n";

		// Missing parent directories are created. A mkdirs failure is only logged; the open below
		// reports its own error if the file cannot be created.
		out_fp = new File(out_path);
		File check_dir = out_fp.getParentFile();

		if (check_dir != null) {
			if (check_dir.exists() == false) {
				if (check_dir.mkdirs() == false) {
					System.out.println("mk dirs error:" + out_path);
				}
			}
		}

		// With append true the text is added to the existing file; otherwise the file is replaced.
		try {
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(out_fp, append), "UTF-8"));

			bw.write(out_text);
			bw.close();

		} catch (Exception e) {
			System.out.println("file out put error:" + out_path);

			// bw is still null if the stream could not be opened; the inner catch swallows the
			// resulting exception from close.
			try {
				bw.close();
			} catch (Exception e2) {
			}
			return -1;
		}

		return 1;
	}

	/**
	 * Posts the update to mhe.fhandler instead of calling mhe directly, so mhe.set_prog_title runs
	 * on the thread that handler serves. The parameters are final because the anonymous Runnable
	 * captures them.
	 */
	void set_prog_title(final String title, final String mes,final mhenv mhe)
	{
		mhe.fhandler.post(new Runnable() {
			@Override
			public void run() {
				mhe.set_prog_title(title, mes);
			}
		});
	}

	void set_prog(final int max, final int per, final mhenv mhe)
	{
		mhe.fhandler.post(new Runnable() {
			@Override
			public void run() {
				mhe.set_prog(max, per);
			}
		});
	}

	/**
	 * The steps run in order: find the rootfile, derive root_path, check that the rootfile stays
	 * inside book_dir, build the lists, then convert each document in spine order. out_dir is
	 * passed as the output file path, so all documents go into one file. The first failure returns
	 * -1 and leaves the documents already written. Example: rootfile "OEBPS/c.opf" gives root_path
	 * "OEBPS/".
	 */
	int epub_to_aozora(String book_dir, String out_dir, sd_access sd, mhenv mhe)
	{
		String rootfile;
		boolean append;
		int slash_pos;

		rootfile = get_rootfile_fn(book_dir, sd);

		if (rootfile == null) {
			System.out.println("epub error(rootfile not found):" + book_dir);

			return -1;
		}

		System.out.println("rootfile:" + rootfile);

		root_path = "";

		slash_pos = rootfile.lastIndexOf("/");

		if (slash_pos >= 0) {
			root_path = rootfile.substring(0, slash_pos + 1);
		}

		if (is_inside_dir(book_dir, html_decode.get_abs_path(book_dir + "/" + rootfile)) == false) {
			System.out.println("epub error(rootfile path):" + book_dir);

			return -1;
		}

		if (get_xhtml_list(book_dir + "/" + rootfile, sd) < 0) {
			System.out.println("epub error(list read):" + book_dir);

			return -1;
		}

		set_prog_title("epubファイル解析中",name_url.get_name(book_dir),mhe);

		append = false;

		// Progress is reported with the index of the document about to be converted, so it reaches
		// size - 1 and never size.
		for (int i = 0;i < xhtml_list.size();i++) {
			set_prog(xhtml_list.size(),i,mhe);

			if (out_xhtml(book_dir, root_path,xhtml_list.get(i),
				out_dir, append, sd) < 0) {
				System.out.println("epub error(out xhtml):" + book_dir + " to " + out_dir);

				return -1;
			}

			append = true;
		}

		set_prog_title("文書読み込み中",name_url.get_name(book_dir),mhe);

		return 1;
	}

	/**
	 * Replaces each %XY that has two hex digits with that byte, and leaves other bytes and
	 * malformed escapes as they are; "a%20b" becomes "a b". It works on the bytes of the default
	 * charset and rebuilds the string with the same charset. The output array is sized to the
	 * input because decoding only shortens it.
	 */
	static String decode_uri(String message)
	{
		int out_pos;
		byte out_array[];
		byte work_array[];
		int i;
		byte ch;
		byte hex1,hex2;

		work_array = message.getBytes();
		out_array = new byte[work_array.length];

		out_pos = 0;

		for (i = 0;i < work_array.length;i++) {
			ch = work_array[i];

			if (work_array[i] == '%') {
				if (i + 2 < work_array.length) {
					hex1 = get_hex(work_array[i + 1]);
					hex2 = get_hex(work_array[i + 2]);

					if (hex1 >= 0 && hex2 >= 0) {
						// The high digit is shifted four bits and the low digit added: "%4A" gives
						// 4 << 4 = 0x40, plus 10, which is 0x4A.
						ch = (byte)(((hex1 << 4) & 0xf0) + hex2);
						i += 2;
					}
				}
			}

			out_array[out_pos] = ch;
			out_pos++;
		}

		return new String(out_array, 0, out_pos);
	}

	/**
	 * Returns the value 0 to 15 of one ASCII hex digit in either case, or -1 for any other byte;
	 * decode_uri checks the sign.
	 */
	static byte get_hex(byte h)
	{
		int ret;

		if (h >= '0' && h <= '9') {
			ret = h - '0';
		} else if (h >= 'a' && h <= 'f') {
			ret = (h - 'a') + 10;
		} else if (h >= 'A' && h <= 'F') {
			ret = (h - 'A') + 10;
		} else {
			return -1;
		}

		return (byte)(ret & 0xff);
	}

	/**
	 * format_aozora applies this to the whole converted text after change_tag. URL escapes are
	 * decoded first and special characters second, both through html_decode.
	 */
	String change_html_decode(String org_str)
	{
		return html_decode.decode_special_char(html_decode.decode_url(org_str));
	}

	String change_tokushu_moji(String org_str)
	{
		return org_str;
	}

	/**
	 * Escapes the four characters that change_tag itself emits as markup (｜, ［, 《 and 》) into a
	 * ※［＃…］ form; every other character gives null. change_tag calls it for each character outside
	 * tags and quotes.
	 */
	String check_aozora_moji(char ch)
	{
		switch (ch) {
		case '｜':
			return "※［＃縦線、1-1-35］";
		case '［':
			return "※［＃始め角括弧、1-1-46］";
		case '《':
			return "※［＃始め二重山括弧、1-1-52］";
		case '》':
			return "※［＃終わり二重山括弧、1-1-53］";
		}

		return null;
	}

	/**
	 * Renders an int in full-width digits, with '-' written as "ー": 12 gives "１２" and -3 gives
	 * "ー３".
	 */
	static String get_zemkaku_num(int num)
	{
		final String zen_num[] = {"０","１","２","３","４","５","６","７","８","９"};

		int ch;
		String ret = "";
		String work;

		work = "" + num;

		for (int i = 0;i < work.length();i++) {
			ch = work.charAt(i);

			if (ch >= '0' && ch <= '9') {
				ret += zen_num[ch - '0'];
			} else if (ch == '+') {
				ret += "＋";
			} else if (ch == '-') {
				ret += "ー";
			}
		}

		return ret;
	}

	/**
	 * Restates the style of tag at the start of a new line, in this order: indent, line style,
	 * futoji, shatai, size, warityuu. Inside a list (list_count > 0), when the current tag is br,
	 * only orikaesi is written. Otherwise jisage 2 with orikaesi 4 gives "［＃２字下げ、折り返して４字下げ］", and
	 * jisage alone is written when orikaesi is 0. moji_size is capped at 5 steps either way, so -7
	 * gives five steps smaller.
	 */
	String get_renzoku_shosiki(tag_info_c tag, int ima, tag_info_c ima_tag)
	{
		int jisage;
		String ret = "";

		jisage = tag.style.jisage;

		if (jisage != 0 || tag.style.orikaesi != 0) {
			if (tag.list_count > 0 && ima_tag.return_tag == tag_br) {
				ret = "［＃" + get_zemkaku_num(tag.style.orikaesi) + "字下げ］";
			} else {
				if (tag.style.orikaesi == 0) {
					ret = "［＃" + get_zemkaku_num(tag.style.jisage) + "字下げ］";
				} else {
					ret = "［＃" + get_zemkaku_num(tag.style.jisage) + "字下げ、折り返して";
					ret += get_zemkaku_num(tag.style.orikaesi) + "字下げ］";
				}
			}
		}

		if (tag.style.bousen != 0) {
			ret += "［＃" + tag.style.bousen_str[tag.style.bousen] + "］";
		}

		if (tag.style.futoji != 0) {
			ret += "［＃太字］";
		}

		if (tag.style.shatai != 0) {
			ret += "［＃斜体］";
		}

		if (tag.style.moji_size != 0) {
			int a,b;

			a = tag.style.moji_size;
			b = tag.style.moji_size;

			if (b > 0) {
				ret += "［＃" + get_zemkaku_num((a > 5) ? 5 : a) + "段階大きな文字］";
			} else {
				b = -b;
				ret += "［＃" + get_zemkaku_num((b > 5) ? 5 : b) + "段階小さな文字］";
			}
		}

		switch (tag.style.warityuu) {
		case 0:
			break;
		case 1:
			ret += "［＃割り注］";
			break;
		case 2:
			ret += "［＃割り注］";
			break;
		case 3:
			ret += "［＃割り注］［＃改行］";
			break;
		}

		return ret;
	}

	/**
	 * Emits an annotation for each style field that differs between org_tag and last_tag. It opens
	 * last_tag's value when that value is non-zero and closes org_tag's value otherwise.
	 * change_tag passes (outer, new) on a start tag and (inner, restored outer) on an end tag. So
	 * <b> setting futoji from 0 to 1 opens ［＃太字］, and </b> yields ［＃太字終わり］.
	 */
	String get_change_tag_str(tag_info_c org_tag, tag_info_c last_tag, tag_info_c ima_tag)
	{
		int a,b;
		String ret = "";

		if (org_tag.style.futoji != last_tag.style.futoji) {
			if (last_tag.style.futoji != 0) {
				ret += "［＃太字］";
			} else {
				ret += "［＃太字終わり］";
			}
		}

		if (org_tag.style.shatai != last_tag.style.shatai) {
			if (last_tag.style.shatai != 0) {
				ret += "［＃斜体］";
			} else {
				ret += "［＃斜体終わり］";
			}
		}

		if (org_tag.style.bousen != last_tag.style.bousen) {
			if (last_tag.style.bousen != 0) {
				ret += "［＃" + last_tag.style.bousen_str[last_tag.style.bousen] + "］";
			} else {
				ret += "［＃" + org_tag.style.bousen_str[org_tag.style.bousen] + "終わり］";
			}
		}

		if (org_tag.style.moji_size != last_tag.style.moji_size) {
			if (last_tag.style.moji_size != 0) {
				a = last_tag.style.moji_size;
				b = last_tag.style.moji_size;

				if (b > 0) {
					ret += "［＃" + get_zemkaku_num((a > 5) ? 5 : a) + "段階大きな文字］";
				} else {
					b = -b;
					ret += "［＃" + get_zemkaku_num((b > 5) ? 5 : b) + "段階小さな文字］";
				}
			} else {
				// When closing, the sign of the size that was in force chooses between the
				// large-text and the small-text end annotation.
				if (org_tag.style.moji_size > 0) {
					ret += "［＃大きな文字終わり］";
				} else {
					ret += "［＃小さな文字終わり］";
				}
			}
		}

		if (org_tag.style.warityuu != last_tag.style.warityuu) {
			if (last_tag.style.warityuu != 0) {
				switch (last_tag.style.warityuu) {
				case 1:
					ret += "［＃割り注］";
					break;
				case 2:
					ret += "［＃割り注］";
					break;
				case 3:
					ret += "［＃割り注］［＃改行］";
					break;
				}
			} else {
				if (org_tag.style.warityuu == 2) {
					ret += "［＃改行］［＃割り注終わり］";
				} else {
					ret += "［＃割り注終わり］";
				}
			}
		}

		return ret;
	}

	/**
	 * Scans b from just after its last newline, or from 0 when there is none. It deletes the ［＃…］
	 * annotations whose text ends in 字下げ］ and returns the same buffer, edited in place.
	 */
	StringBuffer delete_jisage(StringBuffer b)
	{
		int pos,pos2;
		int end,start;

		start = b.lastIndexOf("\n");

		if (start < 0) {
			start = 0;
		}

		for (pos = start;;) {
			pos2 = b.indexOf("［＃", pos);

			if (pos2 >= 0) {
				pos = pos2;
			} else {
				break;
			}

			end = b.indexOf("］", pos);

			if (end < 0) {
				break;
			}

			pos2 = b.indexOf("字下げ］", pos);

			if (pos2 >= pos && pos2 < end) {
				b.delete(pos, end + 1);

				pos = end + 1;
			} else {
				pos = end + 1;
			}
		}

		return b;
	}

	/**
	 * Scans the text once with three flags: in_tag between '<' and '>', in_quote toggled by '"'
	 * inside a tag so that '<' and '>' in attribute values are ignored, and in_comment from "<!--"
	 * to "-->". Text between tags is copied in chunks starting at org_pos. Each tag, from
	 * tag_start, is replaced by replace_tag's text, style changes and newlines.
	 */
	String change_tag(String org_str,String tag_path)
	{
		boolean in_tag;
		boolean in_quote;
		boolean in_comment;
		char ch;
		int org_pos;
		int pos;
		int tag_start;
		int ruby_start;
		int head_start;
		int rp_start;
		String replace;
		StringBuffer ret;
		tag_info_c tag_info;
		tag_info_c last_tag_info;
		tag_info_c org_tag_info;

		// tag_count is static, so it is zeroed for each document.
		for (int i = 0;i < tag_count.length;i++) {
			tag_count[i] = 0;
		}

		ret = new StringBuffer(org_str.length() + 1000);

		// tag_info starts empty for each document. tag_stack and ol_stack are instance fields that
		// are not cleared here, so entries left open by an earlier document remain on them.
		tag_info = new tag_info_c();
		org_pos = 0;
		tag_start = 0;
		in_tag = false;
		in_quote = false;
		in_comment = false;
		ruby_start = 0;
		head_start = 0;
		rp_start = 0;

		for (pos = 0;pos < org_str.length();pos++) {
			ch = org_str.charAt(pos);

			// Inside a comment only "-->" matters: the text before the comment's '<' is flushed
			// and everything through "-->" is dropped.
			if (in_comment) {
				if (ch == '-'
					&& pos + 2 < org_str.length()
					&& org_str.charAt(pos + 1) == '-'
					&& org_str.charAt(pos + 2) == '>') {
					ret.append(org_str.substring(org_pos, tag_start));

					org_pos = pos + 3;
					pos += 2;
					in_comment = false;
					in_tag = false;
				}

				continue;
			}

			if (ch == '"' && in_tag == true) {
				if (in_quote == false) {
					in_quote = true;
				} else {
					in_quote = false;
				}
			}

			if (in_quote == false) {
				String moji;

				if (in_tag == false) {
					// Outside tags, each markup character is escaped; the pending text is flushed
					// first so the order is kept.
					if ((moji = check_aozora_moji(ch)) != null) {
						ret.append(org_str.substring(org_pos, pos));
						ret.append(moji);

						org_pos = pos + 1;

						continue;
					}
				}

				if (ch == '<') {
					if (in_tag == false) {
						tag_start = pos;
						in_tag = true;
					} else {
						System.out.println("html tag error <:" + org_str.substring(tag_start));
					}

					// tag_start already points at this '<', so the comment branch can flush the
					// text up to it.
					if (pos + 3 < org_str.length()
						&& org_str.charAt(pos + 1) == '!'
						&& org_str.charAt(pos + 2) == '-'
						&& org_str.charAt(pos + 3) == '-') {
						in_comment = true;
					}
				} else if (ch == '>') {
					if (in_tag == true) {
						String cmd;
						String tag;
						String replace2;
						boolean new_tag;

						// cmd is the text between the brackets, for example p class="x" or /p.
						cmd = org_str.substring(tag_start + 1, pos);

						org_tag_info = new tag_info_c(tag_info);

						// Tags beginning with '!' or '?' (doctype, xml declaration) have no end
						// tag, so they are never pushed.
						if (cmd.startsWith("!") || cmd.startsWith("?")) {
							new_tag = true;
						} else {
							new_tag = false;
						}

						tag = replace_tag(cmd, tag_path,org_tag_info);

						ret.append(org_str.substring(org_pos, tag_start));

						// A p tag that comes right after a newline gets no newline after it, so no
						// blank line is added.
						if (org_tag_info.return_tag == tag_p && ret.length() > 0) {
							if (ret.substring(ret.length() - 1).endsWith("\n")) {
								org_tag_info.after_cr = 0;
							}
						}

						switch (org_tag_info.return_tag) {
						// The text between <head> and </head> is deleted from the output, from the
						// head_start mark to the end.
						case tag_head:
							if (org_tag_info.return_type == 0) {
								head_start = ret.length();
							} else if (org_tag_info.return_type == 1) {
								ret.delete(head_start, ret.length());
							}
							break;
						// At <rt> a ｜ is inserted at ruby_start and 《 is appended; at </rt> 》 is
						// appended and ruby_start moves past it, ready for a second base in the
						// same ruby. Example: <ruby>漢字<rt>かんじ</rt></ruby> gives ｜漢字《かんじ》.
						case tag_ruby:
							if (org_tag_info.return_type == 0) {
								ruby_start = ret.length();
							}
							break;
						case tag_rt:
							if (tag_count[tag_ruby] > 0) {
								if (org_tag_info.return_type == 0) {
									try {
										ret.insert(ruby_start, "｜");
									} catch (Exception e) {
										System.out.println("Ruby insert error:" + e);
									}

									ret.append("《");
								} else if (org_tag_info.return_type == 1){
									ret.append("》");

									ruby_start = ret.length();
								}
							}
							break;
						// Text between <rp> and </rp> inside a ruby is deleted.
						case tag_rp:
							if (tag_count[tag_ruby] > 0) {
								if (org_tag_info.return_type == 0) {
									rp_start = ret.length();
								} else if (org_tag_info.return_type == 1){
									ret.delete(rp_start, ret.length());
								}
							}
							break;
						case tag_image:
							if (org_tag_info.enter_svg <= 0) {
								break;
							}
							// an svg image is handled like img
						case tag_img:
							// drop the blanks written just before the picture
							if (org_tag_info.return_type == 0 || org_tag_info.return_type == 2) {
								int last;

								// Walks back to the last character that is not a space, full-width
								// space, tab or newline; "ab \n" is cut back to "ab".
								for (last = ret.length() - 1;last >= 0;last--) {
									char c = ret.charAt(last);

									if (c != ' ' && c != '\u3000' && c != '\t' && c != '\n') {
										break;
									}
								}

								if (last < ret.length() - 1) {
									ret.delete(last + 1, ret.length());
								}
							}
							break;
						}

						replace = "";

						// before_cr newlines are written only when the output is non-empty, so a
						// document never starts with a blank line.
						for (int i = 0;i < org_tag_info.after_cr;i++) {
							replace += "\n";
						}

						replace2 = "";

						if (ret.length() > 0) {
							for (int i = 0;i < org_tag_info.before_cr;i++) {
								replace2 += "\n";
							}
						}

						// Snapshot of the state before this tag, used for end-tag style closing
						// and for the before-newline restatement.
						last_tag_info = new tag_info_c(tag_info);

						// A start tag pushes the outer state, emits the opening annotations, and
						// makes its own info current. A self-closing tag (type 2) enters neither
						// branch, so its style edits are not kept.
						if (org_tag_info.return_type == 0) {
							if (new_tag == false) {
								tag_stack.push(tag_info);
							}

							tag = get_change_tag_str(tag_info, org_tag_info,org_tag_info) + tag;

							tag_info = org_tag_info;
						} else if (org_tag_info.return_type == 1) {
							// An end tag restores the outer state from the stack. A name mismatch
							// is only logged, and an end tag met with an empty stack resets to a
							// fresh state.
							if (tag_stack.size() > 0) {
								tag_info = tag_stack.pop();

								if (last_tag_info.return_tag != org_tag_info.return_tag) {
									System.out.println("tag un match:" + last_tag_info.tag + " " + org_tag_info.tag);
								}
							} else {
								System.out.println("tag not exist:" + last_tag_info.tag);

								tag_info = new tag_info_c();
							}

							tag = get_change_tag_str(last_tag_info, tag_info,org_tag_info) + tag;
						}

						// After newlines the current style is restated for the new line; before
						// newlines the style that was in force is restated.
						if (replace.length() > 0) {
							replace += get_renzoku_shosiki(tag_info, 1, org_tag_info);
						}

						if (replace2.length() > 0) {
							replace2 = get_renzoku_shosiki(last_tag_info, -1, org_tag_info) + replace2;
						}

						// Output order: newlines before, annotations and tag text, newlines after.
						ret.append(replace2 + tag + replace);

						org_pos = pos + 1;

						in_tag = false;
					} else {
						System.out.println("html tag error >:" + org_str.substring(tag_start));
					}
				}
			}
		}

		// org_pos still at 0 means nothing was replaced or dropped, so the input is returned as it
		// is.
		if (org_pos == 0) {
			return org_str;
		}

		if (in_tag == true) {
			System.out.println("html tag error <>");
		}

		// Appends the text after the last handled tag; an unclosed tag's text is included raw.
		ret.append(org_str.substring(org_pos));

		return ret.toString();
	}

	/**
	 * Parses the tag word and its type, finds it in tag_list, updates out_tag (newlines, style,
	 * lists, svg) and returns the replacement text. The text is also stored in out_tag.tag, with
	 * return_tag and return_type. An unknown name gives tag_undefine and "". Example: "/h2" is
	 * type 1 and name h2, gives ［＃大見出し終わり］ and sets after_cr to 2.
	 */
	String replace_tag(String tag_str,String tag_path,tag_info_c out_tag)
	{
		int tag_type;
		String find_tag;
		String ret = "";
		int hit_tag = 0;
		int pos,pos2;

		find_tag = tag_str;

		out_tag.after_cr = 0;
		out_tag.before_cr = 0;

		// 0: start tag, 1: end tag, 2: empty element tag
		if (find_tag.startsWith("/")) {
			tag_type = 1;
			find_tag = find_tag.substring(1);
		} else {
			tag_type = 0;
		}

		// A trailing '/' marks a self-closing tag and overrides an end-tag mark: "br/" is type 2.
		if (find_tag.endsWith("/")) {
			find_tag = find_tag.substring(0, find_tag.length() - 1);
			tag_type = 2;
		}

		// The name ends at the first space, or at a '/' when there is no space: img src="x" gives
		// img.
		pos = find_tag.indexOf(" ");

		if (pos < 0) {
			pos = find_tag.indexOf("/");

			if (pos >= 0) {
				find_tag = find_tag.substring(0, pos);
			}
		} else {
			find_tag = find_tag.substring(0, pos);
		}

		find_tag = find_tag.toLowerCase();

		for (int i = tag_p;i < tag_list.length;i++) {
			if (find_tag.equals(tag_list[i])) {
				hit_tag = i;

				switch (i) {
				// The src value is joined to tag_path, URL-decoded and passed to get_abs_path. A
				// class value containing "gaiji" gives an inline ※［＃画像外字（…）］; the break leaves the
				// switch with no newlines. Any other picture gets a figure annotation on its own
				// line.
				case tag_img:
					if (tag_type == 0 || tag_type == 2) {
						String img_path;
						//<img class="gaiji" src="../../gaiji/1-89-51.png" alt="挟" />

						pos = tag_str.indexOf("src");

						if (pos >= 0) {
							pos = tag_str.indexOf("\"", pos);

							if (pos >= 0) {
								pos2 = tag_str.indexOf("\"", pos + 1);

								if (pos2 >= 0) {
									img_path = tag_str.substring(pos + 1, pos2);

									img_path = html_decode.get_abs_path(decode_uri(tag_path + img_path));

									pos = tag_str.indexOf("class");

									if (pos >= 0) {
										pos = tag_str.indexOf("\"", pos);

										if (pos >= 0) {
											pos2 = tag_str.indexOf("\"", pos + 1);

											if (pos2 > 0) {
												if (tag_str.substring(pos + 1, pos2).indexOf("gaiji") >= 0) {
													ret = "※［＃画像外字（" + img_path + "）］";
													break;
												}
											}
										}
									}

									ret = "［＃図（" + img_path + "）入る］";
									out_tag.after_cr = 1;
									out_tag.before_cr = 1;
								}
							}
						}
					}
					break;
				// Inside svg, the image's href value (this also matches xlink:href) becomes a
				// figure annotation on its own line.
				case tag_image:
					if (tag_type == 0 || tag_type == 2) {
						if (out_tag.enter_svg > 0) {
							String img_path;
							//<image xlink:href="../../gaiji/1-89-51.png" alt="挟" />

							pos = tag_str.indexOf("href");

							if (pos >= 0) {
								pos = tag_str.indexOf("\"", pos);

								if (pos >= 0) {
									pos2 = tag_str.indexOf("\"", pos + 1);

									if (pos2 >= 0) {
										img_path = tag_str.substring(pos + 1, pos2);

										img_path = html_decode.get_abs_path(decode_uri(tag_path + img_path));

										ret = "［＃図（" + img_path + "）入る］";
										out_tag.after_cr = 1;
										out_tag.before_cr = 1;
									}
								}
							}
						}
					}
					break;
				// A start tag's increment is what the content sees; the matching end tag restores
				// the outer state from tag_stack.
				case tag_svg:
					out_tag.enter_svg++;
					break;
				case tag_a:
					break;
				case tag_div:
				case tag_p:
					// Newlines come only after an end or self-closing div or p.
					if (tag_type != 0) {
						out_tag.after_cr = 1;
					}
					break;
				case tag_pre:
					break;
				case tag_h1:
				case tag_h2:
				case tag_h3:
				case tag_h4:
				case tag_h5:
				case tag_h6:
					{
						// h1 to h6 map in pairs to three heading levels with growing leading
						// spaces; hit_head is clamped to 0 through 5.
						String head_name[] = {"大見出し","大見出し","中見出し","中見出し","小見出し","小見出し"};
						String head_jisage[] = {""," ","  ","    ","      ","        "};
						int hit_head = hit_tag - tag_h1;
						if (hit_head >= head_jisage.length) {
							hit_head = head_jisage.length - 1;
						} else if (hit_head < 0) {
							hit_head = 0;
						}

						if (tag_type == 0) {
							ret += head_jisage[hit_head] + "［＃" + head_name[hit_head] + "］";
							out_tag.before_cr = 1;
						} else if (tag_type == 1) {
							ret += "［＃" + head_name[hit_head] + "終わり］";
							out_tag.after_cr = 2;
						}
					}
					break;
				// Sets jisage to 2 and adds newlines around both the start and the end tag.
				case tag_blockquote:
					out_tag.style.jisage = 2;
					out_tag.before_cr = 1;
					out_tag.after_cr = 1;
					break;
				case tag_hr:
					if (tag_type != 0) {
						out_tag.style.bousen = style_c.b_left_bousen;
						out_tag.before_cr = 1;
						out_tag.after_cr = 1;
						ret = "――――――――――";
					}
					break;
				// Each nested small or tt lowers moji_size by one and each big raises it; the
				// annotation builders cap it at 5.
				case tag_small:
				case tag_tt:
					out_tag.style.moji_size--;
					break;
				case tag_big:
					out_tag.style.moji_size++;
					break;
				case tag_b:
				case tag_strong:
					out_tag.style.futoji = 1;
					break;
				case tag_em:
					out_tag.style.shatai = 1;
					out_tag.style.futoji = 1;
					break;
				case tag_address:
				case tag_cite:
				case tag_dfn:
				case tag_i:
				case tag_var:
					out_tag.style.shatai = 1;
					break;
				case tag_sub:
					out_tag.style.warityuu = 3;
					break;
				case tag_sup:
					out_tag.style.warityuu = 2;
					break;
				case tag_del:
					out_tag.style.bousen = style_c.b_torikesisen;//取り消し線
					break;
				case tag_ins:
					out_tag.style.bousen = style_c.b_left_bousen;
					break;
				case tag_q:
					if (tag_type == 0) {
						ret = "「";
					} else if (tag_type == 1) {
						ret = "」";
					}
					break;
				case tag_table:
					break;
				case tag_body:
				case tag_head:
				case tag_html:
					break;
				case tag_ruby:
				case tag_rt:
				case tag_rp:
				case tag_rb:
					break;
				case tag_span:
					break;
				case tag_xml:
				case tag_doctype:
				case tag_abbr:
				case tag_acronym:
				case tag_code:
				case tag_kbd:
				case tag_samp:
				case tag_meta:
				case tag_bdo:
				case tag_base:
				case tag_link:
				case tag_style:
				case tag_script:
				case tag_noscript:
				case tag_object:
				case tag_map:
				case tag_area:
				case tag_param:
				case tag_caption:
				case tag_tr:
				case tag_th:
				case tag_td:
				case tag_thead:
				case tag_tbody:
				case tag_tfoot:
				case tag_colgroup:
				case tag_col:
				case tag_form:
				case tag_input:
				case tag_textarea:
				case tag_select:
				case tag_option:
				case tag_optgroup:
				case tag_button:
				case tag_label:
				case tag_fieldset:
				case tag_legend:
					break;
				case tag_br:
					out_tag.after_cr = 1;
					break;
				// list_org is the larger of the current orikaesi and jisage, and wrapped lines
				// indent two deeper. From an outer indent of 0, ol gives orikaesi 2 and jisage 0,
				// ul gives 2 and 1, and dl gives 2 and 2. list_count counts the nesting, and each
				// ol pushes a counter.
				case tag_ol:
				case tag_ul:
				case tag_dl:
					if (tag_type == 0) {
						out_tag.list_type = hit_tag;

						if (out_tag.style.orikaesi > out_tag.style.jisage) {
							out_tag.list_org = out_tag.style.orikaesi;
						} else {
							out_tag.list_org = out_tag.style.jisage;
						}

						if (hit_tag == tag_ol) {
							ol_stack_c new_ol = new ol_stack_c();
							ol_stack.push(new_ol);
						}

						out_tag.after_cr = 1;

						if (out_tag.list_type == tag_ol) {
							out_tag.style.orikaesi = out_tag.list_org + 2;
							out_tag.style.jisage = out_tag.style.orikaesi - 2;
						} else if (out_tag.list_type == tag_ul) {
							out_tag.style.orikaesi = out_tag.list_org + 2;
							out_tag.style.jisage = out_tag.style.orikaesi - 1;
						} else if (out_tag.list_type == tag_dl) {
							out_tag.style.orikaesi = out_tag.list_org + 2;
							out_tag.style.jisage = out_tag.style.orikaesi;
						}

						out_tag.list_count++;
					} else if (tag_type == 1) {
						if (hit_tag == tag_ol) {
							if (ol_stack.size() > 0) {
								ol_stack.pop();
							}
						}

						out_tag.after_cr = 1;
					}
					break;
				// In an ol, the top counter is popped, incremented and pushed back, and "%1$2d"
				// pads the number to two places, so the first item is " 1.". With no counter, the
				// error is logged and a fresh one is used. A ul item gets "・". An end li adds a
				// newline.
				case tag_li:
					if (tag_type == 0) {
						if (out_tag.list_type == tag_ol) {
							ol_stack_c tmp_ol;

							if (ol_stack.size() > 0) {
								tmp_ol = ol_stack.pop();
							} else {
								System.out.println("ol nest error");

								tmp_ol = new ol_stack_c();
							}

							tmp_ol.count++;

							ret = String.format("%1$2d", tmp_ol.count) + ".";

							ol_stack.push(tmp_ol);
						} else if (out_tag.list_type == tag_ul) {
							ret = "・";
						}
					} else {
						out_tag.after_cr = 1;
					}

					if (tag_type == 1) {
						if (hit_tag == tag_ol) {
							if (ol_stack.size() > 0) {
								ol_stack.pop();
							}
						}
					}
					break;
				case tag_dd:
					break;
				case tag_dt:
					break;
				default:
					ret = "<" + tag_str + ">";
					break;
				}

				// Self-closing tags leave tag_count unchanged.
				if (tag_type == 0) {
					tag_count[hit_tag]++;
				} else if (tag_type == 1) {
					tag_count[hit_tag]--;
				}

				break;
			}
		}

		out_tag.return_tag = hit_tag;
		out_tag.return_type = tag_type;
		out_tag.tag = ret;

		// Unrecognized tags are logged and produce no text.
		if (hit_tag == tag_undefine) {
			System.out.println("cmd:" + find_tag + " ret:" + ret + " org:" + tag_str);
		}

		return ret;
	}

	/**
	 * Entity and URL decoding runs after change_tag, so any '<' or '>' that the decoding produces
	 * never reaches the tag scanner.
	 */
	String format_aozora(String org_str,String tag_path)
	{
		String ret;

		ret = html_decode.clean_html(org_str);
		ret = change_tag(ret,tag_path);
		ret = change_html_decode(ret);

		return ret;
	}
}
