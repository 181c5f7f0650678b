// assetsの表を作る開発用プログラム(アプリには入らない)
// java tools/make_assets.java src/main/assets
// code.dat: code_change.make_code_datと同じ並び(JDKのSJISで1バイト256字,0x8100-0x9FFE,0xE000-0xFFFE) UTF-16LE
import java.io.FileOutputStream;

public class make_assets {
	public static void main(String[] a) throws Exception {
		String dir = (a.length > 0) ? a[0] : "src/main/assets";
		code_dat(dir + "/code.dat");
	}

	static void code_dat(String fn) throws Exception {
		char[] m = new char[16382];
		int p = 0;
		for(int i = 0; i <= 255; i++) m[p++] = new String(new byte[]{(byte)i}, "SJIS").charAt(0);
		for(int i = 0x8100; i < 0x9fff; i++) m[p++] = new String(new byte[]{(byte)(i >> 8), (byte)i}, "SJIS").charAt(0);
		for(int i = 0xe000; i < 0xffff; i++) m[p++] = new String(new byte[]{(byte)(i >> 8), (byte)i}, "SJIS").charAt(0);
		byte[] b = new byte[p * 2];
		for(int i = 0; i < p; i++){
			b[i * 2] = (byte)m[i];
			b[i * 2 + 1] = (byte)(m[i] >> 8);
		}
		try(FileOutputStream o = new FileOutputStream(fn)){ o.write(b); }
		System.out.println(fn + " " + b.length);
	}
}
