package mhe.mhenv_free;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

// 画像の解析 縦書きのページの列と字の切れ目を暗い画素の数(射影)で見つけ、layoutの.pagにする
public class pic_analysys {
	//画像のバイト列から.pagを作る 列がなければnull
	static byte[] analysys(byte[] data){
		if(data == null) return null;
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, op);
		op.inSampleSize = Math.max(1, Math.max(op.outWidth, op.outHeight) / 1600 + 1);
		op.inJustDecodeBounds = false;
		Bitmap b;
		try{
			b = BitmapFactory.decodeByteArray(data, 0, data.length, op);
		}catch(Throwable e){
			return null;
		}
		return (b == null) ? null : make_pag(b);
	}

	//ページの列 {x1, x2, y1, y2} 右から 字の切れ目はbrk
	static ArrayList<int[]> find_columns(Bitmap b, ArrayList<int[]> brk, int[] back){
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		//明るい方から2割の明るさを地の色とし、その2/3より暗い画素を字とする
		int[] hist = new int[256];
		for(int i = 0; i < px.length; i++){
			int c = px[i];
			int g = (((c >> 16) & 0xff) * 3 + ((c >> 8) & 0xff) * 6 + (c & 0xff)) / 10;
			px[i] = (px[i] & 0xffffff) | (g << 24);
			hist[g]++;
		}
		int bg = 255;
		for(int n = 0; bg > 0 && (n += hist[bg]) < px.length / 5; ) bg--;
		int thr = bg * 2 / 3;
		long[] sum = new long[4];
		int[] colp = new int[w];
		for(int i = 0; i < px.length; i++){
			int g = px[i] >>> 24;
			if(g < thr){
				colp[i % w]++;
			}else{
				sum[0] += (px[i] >> 16) & 0xff;
				sum[1] += (px[i] >> 8) & 0xff;
				sum[2] += px[i] & 0xff;
				sum[3]++;
			}
		}
		for(int i = 0; i < 3; i++) back[i] = (int)(sum[i] / Math.max(1, sum[3]));
		//縦の射影で列 少しの隙間はつなぐ 小さな点(ごみ)は捨てる
		int gap = Math.max(2, w / 300), noise = Math.max(2, h / 200);
		ArrayList<int[]> cols = new ArrayList<int[]>();
		for(int x = w - 1; x >= 0; ){
			if(colp[x] == 0){ x--; continue; }
			int x2 = x + 1, e = x, dots = 0;
			for(; x >= 0 && x >= e - gap; x--){
				if(colp[x] > 0){ e = x; dots += colp[x]; }
			}
			if(dots < noise) continue;
			//横の射影で上下の端と字の間
			int[] rowp = new int[h];
			for(int y = 0; y < h; y++) for(int xx = e; xx < x2; xx++) if((px[y * w + xx] >>> 24) < thr) rowp[y]++;
			int y1 = 0, y2 = h;
			while(rowp[y1] == 0) y1++;
			while(rowp[y2 - 1] == 0) y2--;
			int[] br = new int[h / 2 + 1];
			int nb = 0;
			for(int y = y1; y < y2; ){
				if(rowp[y] > 0){ y++; continue; }
				int s = y;
				while(rowp[y] == 0) y++;
				br[nb++] = (s + y) / 2;
			}
			cols.add(new int[]{e, x2, y1, y2});
			brk.add(java.util.Arrays.copyOf(br, nb));
		}
		return cols;
	}

	static void put16(byte[] d, int p, int v){
		d[p] = (byte)v;
		d[p + 1] = (byte)(v >> 8);
	}

	static byte[] make_pag(Bitmap b){
		ArrayList<int[]> brk = new ArrayList<int[]>();
		int[] back = new int[3];
		ArrayList<int[]> cols = find_columns(b, brk, back);
		int n = cols.size();
		if(n == 0) return null;
		int top = Integer.MAX_VALUE, bottom = 0, nb = 0;
		for(int i = 0; i < n; i++){
			top = Math.min(top, cols.get(i)[2]);
			bottom = Math.max(bottom, cols.get(i)[3]);
			nb += brk.get(i).length;
		}
		byte[] d = new byte[48 * (n + 1) + nb * 2];
		d[0] = 0x3b;
		d[1] = 0x65;
		d[2] = 1;
		//ヘッダ・フッタの枠はなし 傾きは0
		put16(d, 19, n);
		d[21] = (byte)back[0];
		d[22] = (byte)back[1];
		d[23] = (byte)back[2];
		put16(d, 26, b.getHeight());
		put16(d, 28, b.getWidth());
		put16(d, 30, b.getHeight());
		int tp = 48 * (n + 1);
		boolean cont = false;
		for(int i = 0; i < n; i++){
			int[] c = cols.get(i), br = brk.get(i);
			int p = 48 * (i + 1), cw = c[1] - c[0];
			put16(d, p, c[0]);
			put16(d, p + 2, c[2]);
			put16(d, p + 4, c[1]);
			put16(d, p + 6, c[3]);
			//下まで届いた列は次の列に続く
			boolean next = i + 1 < n && c[3] >= bottom - cw / 2;
			d[p + 8] = (byte)(next ? 0 : 1);
			put16(d, p + 9, i + 1 < n ? c[1] - cols.get(i + 1)[1] : cw * 3 / 2);
			put16(d, p + 11, cw);
			put16(d, p + 13, br.length);
			d[p + 15] = (byte)tp;
			d[p + 16] = (byte)(tp >> 8);
			d[p + 17] = (byte)(tp >> 16);
			d[p + 18] = (byte)(tp >> 24);
			put16(d, p + 19, cont ? 0 : c[2] - top);
			for(int y : br){
				put16(d, tp, y);
				tp += 2;
			}
			cont = next;
		}
		return d;
	}
}
