// assetsの表を作る開発用プログラム(アプリには入らない)
// java tools/make_assets.java src/main/assets
// code.dat: code_change.make_code_datと同じ並び(JDKのSJISで1バイト256字,0x8100-0x9FFE,0xE000-0xFFFE) UTF-16LE
// ju_table.dat: JIS X 0213の全字 "JIS(16進 2面は+0x8080)\tUnicode(16進)\n" (JDKのx-SJIS_0213から)
// gaiji_jis.dat: JIS X 0208にない漢字(BMP) "字\t第3水準1-r-c\n" "字\t第4水準2-r-c\n"
// gaiji_table.dat, gaiji_jis0213.dat: 注記の説明→字 手で書いた少しの行
// 表はaozora_gaijiが1回のreadで決まった大きさを読むので0で埋めて足りない分を足す
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * Builds the asset tables in a single pass over plane, row and cell, then writes the two
 * hand-written tables.
 */
public class make_assets {
	public static void main(String[] a) throws Exception {
		String dir = (a.length > 0) ? a[0] : "src/main/assets";
		code_dat(dir + "/code.dat");
		StringBuilder ju = new StringBuilder(), jis = new StringBuilder();
		for(int p = 1; p <= 2; p++) for(int r = 1; r <= 94; r++) for(int c = 1; c <= 94; c++){
			// Plane 2 is skipped except rows 1, 3-5, 8, 12-15 and 78-94, the only rows that sjis()
			// has formulas for.
			if(p == 2 && !(r == 1 || (r >= 3 && r <= 5) || r == 8 || (r >= 12 && r <= 15) || r >= 78)) continue;
			byte[] b = sjis(p, r, c);
			String u = new String(b, "x-SJIS_0213");
			int cp = u.codePointAt(0);
			// A code that decodes to more than one code point, or to U+FFFD because it is
			// undefined, gets no table line.
			if(u.codePointCount(0, u.length()) != 1 || cp == 0xfffd) continue;
			// The JIS value is row and cell each plus 0x20, with 0x8080 added on plane 2; for
			// example 1-1-1 gives 2121.
			ju.append(Integer.toHexString(((r + 0x20) << 8) + c + 0x20 + (p == 2 ? 0x8080 : 0))).append('\t').append(Integer.toHexString(cp)).append('\n');
			// Plain SJIS decodes JIS X 0208 codes, so on plane 1 a matching result marks a
			// character already in JIS X 0208. Only BMP ideographs outside it are kept. The level
			// number is p + 2: plane 1 gives level 3 and plane 2 gives level 4.
			if(Character.isIdeographic(cp) && u.length() == 1 && (p == 2 || !u.equals(new String(b, "SJIS")))){
				jis.append(u).append("\t第").append(p + 2).append("水準").append(p + "-" + r + "-" + c).append('\n');
			}
		}
		table(dir + "/ju_table.dat", ju.toString(), 0x1b7f9);
		table(dir + "/gaiji_jis.dat", jis.toString(), 0x12118);
		table(dir + "/gaiji_table.dat", "呭\t「口＋世」\n枻\t「木＋世」\n絏\t「糸＋曳」\n跚\t「足＋冊」\n", 0x1c2ea);
		table(dir + "/gaiji_jis0213.dat", "① 丸1\nⅠ ローマ数字1\n〻 二の字点\n", 0x8694);
	}

	//面区点 → Shift_JIS-2004の2バイト
	static byte[] sjis(int p, int r, int c){
		int s1;
		// Two rows share one lead byte. For example, plane 1 row 1 gives (1 + 0x101) / 2 = 0x81,
		// and row 2 also gives 0x81.
		if(p == 1) s1 = (r <= 62) ? (r + 0x101) / 2 : (r + 0x181) / 2;
		else if(r <= 15) s1 = (r + 0x1df) / 2 - (r / 8) * 3;
		else s1 = (r + 0x19b) / 2;
		// Odd rows use trail bytes from 0x40 and step over 0x7F, so cell 63 gives 0x7E and cell 64
		// gives 0x80. Even rows start at 0x9F.
		int s2 = (r % 2 == 1) ? c + 0x3f + (c >= 64 ? 1 : 0) : c + 0x9e;
		return new byte[]{(byte)s1, (byte)s2};
	}

	static void table(String fn, String s, int min) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(s.getBytes("UTF-8"));
		while(b.size() < min) b.write(0);
		try(FileOutputStream o = new FileOutputStream(fn)){ o.write(b.toByteArray()); }
		// split drops trailing empty strings, so the printed count matches the lines written.
		System.out.println(fn + " " + b.size() + " " + s.split("\n").length + "行");
	}

	static void code_dat(String fn) throws Exception {
		// The array holds 256 + (0x9FFF - 0x8100) + (0xFFFF - 0xE000) = 256 + 7935 + 8191 = 16382
		// chars, one for each code in the three ranges.
		char[] m = new char[16382];
		int p = 0;
		for(int i = 0; i <= 255; i++) m[p++] = new String(new byte[]{(byte)i}, "SJIS").charAt(0);
		for(int i = 0x8100; i < 0x9fff; i++) m[p++] = new String(new byte[]{(byte)(i >> 8), (byte)i}, "SJIS").charAt(0);
		for(int i = 0xe000; i < 0xffff; i++) m[p++] = new String(new byte[]{(byte)(i >> 8), (byte)i}, "SJIS").charAt(0);
		byte[] b = new byte[p * 2];
		for(int i = 0; i < p; i++){
			// Each char is written low byte first, which gives UTF-16LE.
			b[i * 2] = (byte)m[i];
			b[i * 2 + 1] = (byte)(m[i] >> 8);
		}
		try(FileOutputStream o = new FileOutputStream(fn)){ o.write(b); }
		System.out.println(fn + " " + b.length);
	}
}
