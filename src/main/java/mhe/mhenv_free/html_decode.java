package mhe.mhenv_free;

import java.util.ArrayList;
import java.util.HashMap;

//============= HTML/URL デコード処理 (epub_access 用) ===================
public class html_decode {

	// 文字実体参照 160(nbsp)～255(yuml) は Latin-1 の順
	final static String latin1_name[] = {
		"nbsp","iexcl","cent","pound","curren","yen","brvbar","sect","uml","copy","ordf","laquo",
		"not","shy","reg","macr","deg","plusmn","sup2","sup3","acute","micro","para","middot",
		"cedil","sup1","ordm","raquo","frac14","frac12","frac34","iquest","Agrave","Aacute","Acirc","Atilde",
		"Auml","Aring","AElig","Ccedil","Egrave","Eacute","Ecirc","Euml","Igrave","Iacute","Icirc","Iuml",
		"ETH","Ntilde","Ograve","Oacute","Ocirc","Otilde","Ouml","times","Oslash","Ugrave","Uacute","Ucirc",
		"Uuml","Yacute","THORN","szlig","agrave","aacute","acirc","atilde","auml","aring","aelig","ccedil",
		"egrave","eacute","ecirc","euml","igrave","iacute","icirc","iuml","eth","ntilde","ograve","oacute",
		"ocirc","otilde","ouml","divide","oslash","ugrave","uacute","ucirc","uuml","yacute","thorn","yuml"};

	// それ以外の文字実体参照 (HTML4 の記号・ギリシャ文字 と XML の apos)
	final static String entity_name[] = {
		"quot","amp","apos","lt","gt","OElig","oelig","Scaron","scaron","Yuml","fnof","circ","tilde",
		"ensp","emsp","thinsp","zwnj","zwj","lrm","rlm","ndash","mdash","lsquo","rsquo","sbquo",
		"ldquo","rdquo","bdquo","dagger","Dagger","bull","hellip","permil","prime","Prime","lsaquo","rsaquo",
		"oline","frasl","euro","image","weierp","real","trade","alefsym","larr","uarr","rarr","darr",
		"harr","crarr","lArr","uArr","rArr","dArr","hArr","forall","part","exist","empty","nabla",
		"isin","notin","ni","prod","sum","minus","lowast","radic","prop","infin","ang","and",
		"or","cap","cup","int","there4","sim","cong","asymp","ne","equiv","le","ge",
		"sub","sup","nsub","sube","supe","oplus","otimes","perp","sdot","lceil","rceil","lfloor",
		"rfloor","lang","rang","loz","spades","clubs","hearts","diams",
		"Alpha","Beta","Gamma","Delta","Epsilon","Zeta","Eta","Theta","Iota","Kappa","Lambda","Mu",
		"Nu","Xi","Omicron","Pi","Rho","Sigma","Tau","Upsilon","Phi","Chi","Psi","Omega",
		"alpha","beta","gamma","delta","epsilon","zeta","eta","theta","iota","kappa","lambda","mu",
		"nu","xi","omicron","pi","rho","sigmaf","sigma","tau","upsilon","phi","chi","psi",
		"omega","thetasym","upsih","piv"};

	final static int entity_code[] = {
		34,38,39,60,62,338,339,352,353,376,402,710,732,
		8194,8195,8201,8204,8205,8206,8207,8211,8212,8216,8217,8218,
		8220,8221,8222,8224,8225,8226,8230,8240,8242,8243,8249,8250,
		8254,8260,8364,8465,8472,8476,8482,8501,8592,8593,8594,8595,
		8596,8629,8656,8657,8658,8659,8660,8704,8706,8707,8709,8711,
		8712,8713,8715,8719,8721,8722,8727,8730,8733,8734,8736,8743,
		8744,8745,8746,8747,8756,8764,8773,8776,8800,8801,8804,8805,
		8834,8835,8836,8838,8839,8853,8855,8869,8901,8968,8969,8970,
		8971,9001,9002,9674,9824,9827,9829,9830,
		913,914,915,916,917,918,919,920,921,922,923,924,
		925,926,927,928,929,931,932,933,934,935,936,937,
		945,946,947,948,949,950,951,952,953,954,955,956,
		957,958,959,960,961,962,963,964,965,966,967,968,
		969,977,978,982};

	static HashMap<String, Integer> entity_map = null;

	static synchronized HashMap<String, Integer> get_entity_map()
	{
		if (entity_map == null) {
			HashMap<String, Integer> map = new HashMap<String, Integer>();

			for (int i = 0;i < latin1_name.length;i++) {
				map.put(latin1_name[i], 160 + i);
			}

			for (int i = 0;i < entity_name.length;i++) {
				map.put(entity_name[i], entity_code[i]);
			}

			entity_map = map;
		}

		return entity_map;
	}

	// "a/b/../c/./d" → "a/c/d"  先頭の "/" と末尾の "/" は残す
	// 先頭より上に出る ".." は捨てる
	static String get_abs_path(String path)
	{
		String parts[];
		ArrayList<String> list;
		StringBuilder ret;
		String last;

		if (path == null) {
			return null;
		}

		parts = path.split("/", -1);
		list = new ArrayList<String>();

		for (int i = 0;i < parts.length;i++) {
			if (parts[i].length() == 0 || parts[i].equals(".")) {
				continue;
			}

			if (parts[i].equals("..")) {
				if (list.size() > 0) {
					list.remove(list.size() - 1);
				}
				continue;
			}

			list.add(parts[i]);
		}

		ret = new StringBuilder(path.length());

		if (path.startsWith("/")) {
			ret.append('/');
		}

		for (int i = 0;i < list.size();i++) {
			if (i > 0) {
				ret.append('/');
			}
			ret.append(list.get(i));
		}

		// フォルダ指定だった場合
		last = parts[parts.length - 1];

		if (list.size() > 0 && (last.length() == 0 || last.equals(".") || last.equals(".."))) {
			ret.append('/');
		}

		return ret.toString();
	}

	static int get_hex(char ch)
	{
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		} else if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		} else if (ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 10;
		}

		return -1;
	}

	// pos の "%xx" の値 (違えば -1)
	static int get_pct_byte(String s, int pos)
	{
		int h1,h2;

		if (pos + 2 >= s.length() || s.charAt(pos) != '%') {
			return -1;
		}

		h1 = get_hex(s.charAt(pos + 1));
		h2 = get_hex(s.charAt(pos + 2));

		if (h1 < 0 || h2 < 0) {
			return -1;
		}

		return (h1 << 4) | h2;
	}

	// %xx を UTF-8 のバイト列としてデコード
	// UTF-8 として正しくない %xx はそのまま残す ("+" は変換しない)
	static String decode_url(String s)
	{
		StringBuilder ret;
		int pos;
		int len;
		int b,n,cp,min;

		if (s == null || s.indexOf('%') < 0) {
			return s;
		}

		ret = new StringBuilder(s.length());
		len = s.length();

		for (pos = 0;pos < len;) {
			b = get_pct_byte(s, pos);

			if (b < 0) {
				ret.append(s.charAt(pos));
				pos++;
				continue;
			}

			if (b < 0x80) {
				n = 0;
				cp = b;
				min = 0;
			} else if (b >= 0xc2 && b <= 0xdf) {
				n = 1;
				cp = b & 0x1f;
				min = 0x80;
			} else if (b >= 0xe0 && b <= 0xef) {
				n = 2;
				cp = b & 0x0f;
				min = 0x800;
			} else if (b >= 0xf0 && b <= 0xf4) {
				n = 3;
				cp = b & 0x07;
				min = 0x10000;
			} else {
				n = -1;
				cp = 0;
				min = 0;
			}

			// 続きのバイト
			for (int i = 1;n > 0 && i <= n;i++) {
				int c = get_pct_byte(s, pos + i * 3);

				if (c < 0x80 || c > 0xbf) {
					n = -1;
					break;
				}

				cp = (cp << 6) | (c & 0x3f);
			}

			if (n < 0 || cp < min || cp > 0x10ffff || (cp >= 0xd800 && cp <= 0xdfff)) {
				ret.append('%');
				pos++;
				continue;
			}

			ret.appendCodePoint(cp);
			pos += (n + 1) * 3;
		}

		return ret.toString();
	}

	// 文字参照 (&amp; &#123; &#x1F; など) をデコード
	// 知らない名前や範囲外の値はそのまま残す
	static String decode_special_char(String s)
	{
		StringBuilder ret;
		int pos;
		int org_pos;
		int end;
		int len;
		int cp;
		String name;
		Integer code;

		if (s == null || s.indexOf('&') < 0) {
			return s;
		}

		ret = new StringBuilder(s.length());
		len = s.length();
		org_pos = 0;

		for (pos = s.indexOf('&');pos >= 0;pos = s.indexOf('&', pos + 1)) {
			// ";" まで 英数字 (と先頭の "#", "#x") のみ
			for (end = pos + 1;end < len && end - pos <= 32;end++) {
				char ch = s.charAt(end);

				if (ch == ';') {
					break;
				}

				if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
					continue;
				}

				if (ch == '#' && end == pos + 1) {
					continue;
				}

				break;
			}

			if (end >= len || s.charAt(end) != ';' || end == pos + 1) {
				continue;
			}

			name = s.substring(pos + 1, end);
			cp = -1;

			if (name.charAt(0) == '#') {
				try {
					if (name.length() > 2 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')) {
						if (name.length() <= 2 + 8) {
							cp = Integer.parseInt(name.substring(2), 16);
						}
					} else if (name.length() > 1 && name.length() <= 1 + 8) {
						cp = Integer.parseInt(name.substring(1));
					}
				} catch (Exception e) {
					cp = -1;
				}

				if (cp <= 0 || cp > 0x10ffff || (cp >= 0xd800 && cp <= 0xdfff)) {
					cp = -1;
				}
			} else {
				code = get_entity_map().get(name);

				if (code != null) {
					cp = code;
				}
			}

			if (cp < 0) {
				continue;
			}

			ret.append(s, org_pos, pos);
			ret.appendCodePoint(cp);
			org_pos = end + 1;
			pos = end;
		}

		if (org_pos == 0) {
			return s;
		}

		ret.append(s, org_pos, len);

		return ret.toString();
	}

	static boolean is_space(char ch)
	{
		return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f';
	}

	// タグの終わりの ">" の位置 (change_tag と同じく " の中の > は数えない)
	static int get_tag_end(String s, int pos)
	{
		boolean in_quote = false;

		for (pos++;pos < s.length();pos++) {
			char ch = s.charAt(pos);

			if (ch == '"') {
				in_quote = !in_quote;
			} else if (ch == '>' && in_quote == false) {
				return pos;
			}
		}

		return -1;
	}

	// タグ内の改行・タブを空白にする
	// 引用符の外は連続した空白を1つにまとめる
	static String clean_tag(String tag)
	{
		StringBuilder ret = new StringBuilder(tag.length());
		boolean in_quote = false;
		char ch;

		for (int i = 0;i < tag.length();i++) {
			ch = tag.charAt(i);

			if (ch == '"') {
				in_quote = !in_quote;
			}

			if (is_space(ch)) {
				if (in_quote) {
					// CR+LF は1文字
					if (ch == '\r' && i + 1 < tag.length() && tag.charAt(i + 1) == '\n') {
						i++;
					}
				} else {
					while (i + 1 < tag.length() && is_space(tag.charAt(i + 1))) {
						i++;
					}
				}

				ret.append(' ');
				continue;
			}

			ret.append(ch);
		}

		return ret.toString();
	}

	// タグ名 (小文字、終了タグは "/" 付き)
	static String get_tag_name(String tag)
	{
		int end;
		char ch;

		for (end = 1;end < tag.length();end++) {
			ch = tag.charAt(end);

			if (is_space(ch) || ch == '>' || (ch == '/' && end > 1)) {
				break;
			}
		}

		return tag.substring(1, end).toLowerCase();
	}

	// 大文字小文字を区別しない indexOf
	static int index_of_ic(String s, String find, int from)
	{
		for (int i = from;i + find.length() <= s.length();i++) {
			if (s.regionMatches(true, i, find, 0, find.length())) {
				return i;
			}
		}

		return -1;
	}

	// タグ変換 (change_tag) の前処理
	//  ・先頭の BOM を取る
	//  ・コメント、<script>～</script>、<style>～</style> を取る
	//  ・タグ内の改行・連続空白を1つの空白にする (replace_tag はタグ名を空白で切る)
	//  ・本文中の改行を含む空白を取る (ソースの改行・インデントが行にならないように)
	//    英数字の間だけは空白1つにする。<pre> の中はそのまま (CR+LF は LF に)
	static String clean_html(String s)
	{
		StringBuilder ret;
		int pos;
		int end;
		int len;
		char ch;
		boolean in_pre = false;
		boolean last_tag = true;

		if (s == null) {
			return null;
		}

		len = s.length();
		ret = new StringBuilder(len);
		pos = 0;

		if (len > 0 && s.charAt(0) == '\uFEFF') {
			pos = 1;
		}

		while (pos < len) {
			ch = s.charAt(pos);

			if (ch == '<') {
				String tag;
				String name;

				if (s.startsWith("<!--", pos)) {
					end = s.indexOf("-->", pos + 4);
					pos = (end < 0) ? len : end + 3;
					continue;
				}

				end = get_tag_end(s, pos);

				if (end < 0) {
					// 閉じていないタグはそのまま
					ret.append(s, pos, len);
					break;
				}

				tag = clean_tag(s.substring(pos, end + 1));
				name = get_tag_name(tag);
				pos = end + 1;

				if ((name.equals("script") || name.equals("style")) && tag.endsWith("/>") == false) {
					end = index_of_ic(s, "</" + name, pos);

					if (end >= 0) {
						end = get_tag_end(s, end);
					}

					pos = (end < 0) ? len : end + 1;
					continue;
				}

				if (name.equals("pre")) {
					in_pre = (tag.endsWith("/>") == false);
				} else if (name.equals("/pre")) {
					in_pre = false;
				}

				ret.append(tag);
				last_tag = true;
				continue;
			}

			if (in_pre) {
				if (ch == '\r') {
					ret.append('\n');

					if (pos + 1 < len && s.charAt(pos + 1) == '\n') {
						pos++;
					}
				} else {
					ret.append(ch);
				}

				pos++;
				last_tag = false;
				continue;
			}

			if (is_space(ch)) {
				boolean cr = false;

				for (end = pos;end < len && is_space(s.charAt(end));end++) {
					if (s.charAt(end) == '\n' || s.charAt(end) == '\r') {
						cr = true;
					}
				}

				if (cr == false) {
					ret.append(s, pos, end);
				} else if (last_tag == false && ret.length() > 0 && end < len) {
					char before = ret.charAt(ret.length() - 1);
					char after = s.charAt(end);

					if (before < 0x80 && after < 0x80 && after != '<') {
						ret.append(' ');
					}
				}

				pos = end;
				continue;
			}

			ret.append(ch);
			pos++;
			last_tag = false;
		}

		return ret.toString();
	}
}
