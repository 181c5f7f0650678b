/*
 * Rewrites Aozora-style text: escapes regex characters, swaps each ※［＃…］ character note for a
 * character found through aozora_gaiji, strips control codes, and maps internal one-char codes
 * back to visible text. replace_gaiji loads the lookup tables through novel_data before it scans.
 */
package mhe.mhenv_free;

public class aozora_process {
	/**
	 * Puts a backslash before each listed regex metacharacter, so "a.b" becomes "a\.b" and can be
	 * used as a literal pattern.
	 */
	static String escape_seiki(String s){
		s = s.replace("\\","\\\\");//後で足す\を重ねないように先に
		s = s.replace("/","\\/");
		s = s.replace("|","\\|");
		s = s.replace("-","\\-");
		s = s.replace("$","\\$");
		s = s.replace("^","\\^");
		s = s.replace("[","\\[");
		s = s.replace("]","\\]");
		s = s.replace("(","\\(");
		s = s.replace(")","\\)");
		s = s.replace("{","\\{");
		s = s.replace("}","\\}");
		s = s.replace("?","\\?");
		s = s.replace(".","\\.");
		s = s.replace("+","\\+");
		s = s.replace("*","\\*");
		return s;
	}
	
	/**
	 * Each ※［＃…］ marker becomes one character; markers without a single-character match stay as
	 * written. saroge_f>0 also takes a surrogate pair. chk_gaiji is the set shown: 0 JIS X 0208
	 * only, 1 also the JIS X 0213 tables, 2 also U+ codes.
	 */
	static String replace_gaiji(String s,novel_data file){
		int ofs1;
		int ofs2;
		int ofs_ok;
		String ok = "";
		String chr;
		
		// Loads the lookup tables before any marker is looked up.
		file.get_gaiji_table();
		ofs_ok = 0;
		for( ofs1 = 0; ofs1 < s.length(); ofs1 = ofs2 ){
			ofs1 = s.indexOf("※［＃",ofs1);
			if(ofs1 < 0){
				break;
			}
			ofs2 = s.indexOf("］",ofs1);
			if(ofs2 < 0){
				break;
			}
			// ofs2 now points just past "］", so the text passed on drops the leading ※ but keeps
			// "［＃" and "］".
			ofs2++;
			chr = aozora_gaiji.get_gaiji(
					s.substring(ofs1+1,ofs2));
			if(chr == null){
				chr = aozora_gaiji.get_gaiji_JIS0213(
						s.substring(ofs1+1,ofs2));
				if(chr == null && file.chk_gaiji >= 2){
					chr = aozora_gaiji.get_gaiji_unicode(
							s.substring(ofs1+1,ofs2));
				}
				
			}
			// At level 0, a result at 0x100 or above that Shift_JIS cannot encode is rejected, so
			// the marker stays as written.
			if(chr != null && file.chk_gaiji <= 0 && chr.charAt(0) >= 0x100
					&& !java.nio.charset.Charset.forName("SJIS").newEncoder().canEncode(chr)){
				chr = null;
			}
			if((chr != null)&&((chr.length() == 1)||(file.saroge_f > 0 && chr.length() == 2
					&& Character.isSurrogatePair(chr.charAt(0), chr.charAt(1))))){
				ok += s.substring(ofs_ok,ofs1);
				ok += chr;
				ofs_ok = ofs2;
			} else {
				// An unmatched marker is copied through unchanged, so ok can grow without any
				// replacement.
				ok += s.substring(ofs_ok,ofs2);
				ofs_ok = ofs2;
			}
		}
		if(ok.length() <= 0){
			return s;
		}
		// ofs_ok is still 0 only when no closed marker was found.
		if(ofs_ok == 0){
			return s;
		}
		return ok + s.substring(ofs_ok);
	}

	/**
	 * Drops chars below 0x20 plus 0x86, 0x8f and 0xe69e; returns the same s instance when nothing
	 * was dropped.
	 */
	static String delete_tokushu_moji(String s){
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0;i < s.length();i++){
			char c = s.charAt(i);
			if(	(c < 0x20)||
				(c == 0x86)||
				(c == 0xe69e)||
				(c == 0x8f)){
				continue;
			}
			sb.append(c);
		}
		if(s.length() != sb.length()){
			return sb.toString();
		}
		return s;
	}

	static String get_itaiji(int c) {
		return null;
	}

	/**
	 * Maps internal codes back to text, e.g. 0x80, which get_gaiji_JIS0213 returns for 始め二重山括弧,
	 * gives "《"; any unlisted char gives null.
	 */
	static String reverse_tokushumoji(char chr){
		switch(chr){
		case 0x1c:
			return "??";
		case 0x1d:
			return "!?";
		case 0x1f:
			return "!!";
		case 0x1e:
			return "?!";
		case 0x0004:
			return "「";
		case 0x0005:
			return "『";
		case 0x0018:
			return "）";
		case 0x0006:
			return "（";
		case 0x0014:
			return "。";
		case 0x0015:
			return "、";
		case 0x0016:
			return "」";
		case 0x0017:
			return "』";
		case 0x0080:
			return "《";
		case 0x0081:
			return "》";
		case 0x0082:
			return "［";
		case 0x0083:
			return "］";
		case 0x0002:
			return "!!!";
		case 0x0003:
			return "?!!";
		case 0x0084:
			return "｜";
		case 0x0085:
			return "＃";
		case 0x0019:
		case 0x001a:
		case 0x0010:
			return "―";
		}
		return null;
	}

}
