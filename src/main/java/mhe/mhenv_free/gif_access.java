/*
 * Decodes animated GIFs in Java and returns frames as Bitmaps. gif_open reads the whole file, and
 * gif_decoder.open records every image block's rectangle, color table, LZW start, delay, disposal
 * and transparency without decoding pixels. get_frame draws frames in order onto one shared
 * canvas, applying each frame's disposal before the next is drawn, and starts again from frame 0
 * when an earlier frame is asked for. gif_get_bitmap turns that canvas into a new ARGB_8888
 * Bitmap.
 */
package mhe.mhenv_free;

import android.graphics.Bitmap;

import java.util.Arrays;

//============= ＧＩＦアニメーション読み込みクラス ===================
// ImgCache.gif_anim_th から使う。フレームは順番に要求されるので、
// 画面サイズのキャンバス1枚に順に重ねていく (前に戻ると先頭からやり直す)
public class gif_access {
	/**
	 * Equals the decoder's frame count after a successful open and is 0 when closed.
	 */
	int frame_count = 0;

	gif_decoder dec = null;

	public gif_access()
	{
	}

	// 開く 成功:1 失敗:負
	int gif_open(String filename)
	{
		byte data[];
		gif_decoder d;

		// The previous decoder is dropped first, so a failed open leaves nothing open.
		gif_close();

		try {
			data = mhenv.mhetmp.sd.read_sd_file(filename, mhenv.mhetmp);
		} catch (Exception e) {
			System.out.println("gif read error:" + e);

			return -1;
		}

		if (data == null) {
			return -1;
		}

		d = new gif_decoder();

		// Returns -1 when the file cannot be read and -2 when the data is not a usable GIF.
		if (d.open(data) < 0) {
			System.out.println("gif format error:" + filename);

			return -2;
		}

		dec = d;
		frame_count = d.frame_count;

		return 1;
	}

	// 閉じる (開いていなくてもよい)
	void gif_close()
	{
		dec = null;
		frame_count = 0;
	}

	// frame 番目まで重ねた画面全体の画像 (エラーは null)
	// elapsed_ms は使わない (フレーム番号で決める)
	Bitmap gif_get_bitmap(int frame, int elapsed_ms)
	{
		// dec is read once, so the null check and the decoding use the same decoder.
		gif_decoder d = dec;
		int pix[];

		if (d == null) {
			return null;
		}

		try {
			pix = d.get_frame(frame);

			if (pix == null) {
				return null;
			}

			// createBitmap copies the pixels, so later frames drawn into the shared canvas do not
			// change this Bitmap.
			return Bitmap.createBitmap(pix, d.width, d.height, Bitmap.Config.ARGB_8888);
		} catch (Throwable e) {
			// OutOfMemoryError も含む
			System.out.println("gif bitmap error:" + e);
		}

		return null;
	}

	// 表示時間(ms) 0 は -10、不明は -1
	int gif_getDelay(int frame)
	{
		gif_decoder d = dec;

		if (d == null || frame < 0 || frame >= d.frame_count) {
			return -1;
		}

		return d.get_delay(frame);
	}

	//************ GIF デコーダ (android を使わない) ************
	static class gif_decoder {
		/**
		 * 4096 * 4096 = 16,777,216 pixels, so a canvas of ints is at most 64 MiB.
		 */
		static final int max_pixels = 4096 * 4096;

		int width;

		int height;

		int frame_count;

		byte data[];

		int global_ct[];

		// フレーム情報
		int f_x[],f_y[],f_w[],f_h[];

		int f_delay[];		// 1/100 秒、GCE なしは -1

		int f_dispose[];

		int f_trans[];		// 透明色番号、なしは -1

		boolean f_interlace[];

		int f_ct_pos[];		// ローカルカラーテーブルの位置、なしは -1

		int f_ct_size[];

		int f_lzw_pos[];	// LZW 最小コードサイズの位置

		// 重ね合わせ
		int canvas[];

		/**
		 * Copy of the canvas taken before a frame with disposal 3 is drawn; dispose copies it
		 * back.
		 */
		int save_canvas[];

		/**
		 * Last frame drawn into canvas; -1 means the canvas must be rebuilt from frame 0.
		 */
		int now_frame = -1;

		/**
		 * Index buffer reused across frames and grown only when a frame is larger.
		 */
		byte index_buf[];

		/**
		 * Little-endian 16-bit value. Example: bytes 0x40, 0x01 give 0x0140 = 320.
		 */
		static int get_word(byte b[], int pos)
		{
			return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8);
		}

		// カラーテーブルを ARGB に (足りない分は黒)
		int[] get_color_table(int pos, int size)
		{
			// Always 256 entries, so any 8-bit index is in range; entries at size and above are
			// opaque black. The caller makes sure pos + size * 3 lies within data.
			int ct[] = new int[256];

			for (int i = 0;i < 256;i++) {
				if (i < size) {
					ct[i] = 0xff000000 | ((data[pos] & 0xff) << 16) | ((data[pos + 1] & 0xff) << 8) | (data[pos + 2] & 0xff);
					pos += 3;
				} else {
					ct[i] = 0xff000000;
				}
			}

			return ct;
		}

		// サブブロック列を飛ばす 終わりの次の位置 (途切れていたら -1)
		int skip_blocks(int pos)
		{
			// Each sub-block is a length byte followed by that many bytes, and a zero length ends
			// the run. Example: 3, a, b, c, 0 starting at pos returns pos + 5.
			int n;

			while (pos < data.length) {
				n = data[pos] & 0xff;
				pos++;

				if (n == 0) {
					return pos;
				}

				pos += n;
			}

			return -1;
		}

		/**
		 * n is always frame_count, so doubling once (8, 16, 32 ...) is enough; all eleven
		 * per-frame arrays grow together and stay parallel.
		 */
		void add_frame(int n)
		{
			if (n < f_x.length) {
				return;
			}

			int size = f_x.length * 2;

			f_x = copy(f_x, size);
			f_y = copy(f_y, size);
			f_w = copy(f_w, size);
			f_h = copy(f_h, size);
			f_delay = copy(f_delay, size);
			f_dispose = copy(f_dispose, size);
			f_trans = copy(f_trans, size);
			f_ct_pos = copy(f_ct_pos, size);
			f_ct_size = copy(f_ct_size, size);
			f_lzw_pos = copy(f_lzw_pos, size);

			boolean tmp[] = new boolean[size];
			System.arraycopy(f_interlace, 0, tmp, 0, f_interlace.length);
			f_interlace = tmp;
		}

		static int[] copy(int a[], int size)
		{
			int tmp[] = new int[size];
			System.arraycopy(a, 0, tmp, 0, a.length);
			return tmp;
		}

		// ヘッダとフレーム一覧を読む 成功:1 失敗:-1
		int open(byte b[])
		{
			// Needs "GIF" and the 13-byte header. A table size of 2 << (flags & 7) means, for
			// example, low bits 7 give 256 entries, or 768 bytes.
			int pos;
			int flags;
			int gce_delay = -1,gce_dispose = 0,gce_trans = -1;

			data = b;
			frame_count = 0;
			now_frame = -1;

			if (b == null || b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
				return -1;
			}

			width = get_word(b, 6);
			height = get_word(b, 8);
			flags = b[10] & 0xff;
			pos = 13;

			global_ct = null;

			if ((flags & 0x80) != 0) {
				int size = 2 << (flags & 7);

				if (pos + size * 3 > b.length) {
					return -1;
				}

				global_ct = get_color_table(pos, size);
				pos += size * 3;
			}

			f_x = new int[8];
			f_y = new int[8];
			f_w = new int[8];
			f_h = new int[8];
			f_delay = new int[8];
			f_dispose = new int[8];
			f_trans = new int[8];
			f_ct_pos = new int[8];
			f_ct_size = new int[8];
			f_lzw_pos = new int[8];
			f_interlace = new boolean[8];

			while (pos < b.length) {
				int type = b[pos] & 0xff;

				if (type == 0x3b) {
					// 終わり
					break;
				} else if (type == 0x21) {
					// 拡張ブロック
					if (pos + 2 > b.length) {
						break;
					}

					// A graphic control block needs a size byte of at least 4; its values apply
					// only to the next image. For every extension, skipping starts at pos + 2, the
					// first sub-block length.
					if ((b[pos + 1] & 0xff) == 0xf9 && pos + 8 <= b.length && (b[pos + 2] & 0xff) >= 4) {
						// グラフィック制御拡張
						flags = b[pos + 3] & 0xff;
						gce_dispose = (flags >> 2) & 7;
						gce_delay = get_word(b, pos + 4);
						gce_trans = ((flags & 1) != 0) ? (b[pos + 6] & 0xff) : -1;
					}

					// NETSCAPE (ループ回数) などは読み飛ばす
					pos = skip_blocks(pos + 2);

					if (pos < 0) {
						break;
					}
				} else if (type == 0x2c) {
					// イメージ
					int n = frame_count;
					int ct_pos = -1,ct_size = 0;

					// The image descriptor is 10 bytes including the 0x2c byte.
					if (pos + 10 > b.length) {
						break;
					}

					add_frame(n);
					f_x[n] = get_word(b, pos + 1);
					f_y[n] = get_word(b, pos + 3);
					f_w[n] = get_word(b, pos + 5);
					f_h[n] = get_word(b, pos + 7);
					flags = b[pos + 9] & 0xff;
					f_interlace[n] = (flags & 0x40) != 0;
					pos += 10;

					if ((flags & 0x80) != 0) {
						ct_size = 2 << (flags & 7);
						ct_pos = pos;
						pos += ct_size * 3;
					}

					// A frame whose color table or LZW byte would run past the data is not
					// counted.
					if (pos >= b.length) {
						break;
					}

					f_ct_pos[n] = ct_pos;
					f_ct_size[n] = ct_size;
					f_lzw_pos[n] = pos;
					f_delay[n] = gce_delay;
					f_dispose[n] = gce_dispose;
					f_trans[n] = gce_trans;
					frame_count++;

					// GCE は次のイメージまで
					gce_delay = -1;
					gce_dispose = 0;
					gce_trans = -1;

					// pos + 1 skips the LZW minimum code size byte to reach the data sub-blocks.
					pos = skip_blocks(pos + 1);

					if (pos < 0) {
						break;
					}
				} else {
					// 不明なブロック
					break;
				}
			}

			if (frame_count <= 0) {
				return -1;
			}

			// 画面サイズが 0 の壊れたファイルはフレームの範囲にする
			if (width <= 0 || height <= 0) {
				for (int i = 0;i < frame_count;i++) {
					width = Math.max(width, f_x[i] + f_w[i]);
					height = Math.max(height, f_y[i] + f_h[i]);
				}
			}

			// The product is taken as long because values such as 65535 * 65535 overflow an int.
			if (width <= 0 || height <= 0 || (long)width * height > max_pixels) {
				return -1;
			}

			return 1;
		}

		// 表示時間(ms) 0 は -10、不明は -1
		int get_delay(int frame)
		{
			// GIF delays are in hundredths of a second. Example: 7 gives 70 ms; 0 gives -10, kept
			// apart from unknown -1.
			if (frame < 0 || frame >= frame_count || f_delay[frame] < 0) {
				return -1;
			}

			if (f_delay[frame] == 0) {
				return -10;
			}

			return f_delay[frame] * 10;
		}

		// frame 番目まで重ねた width*height の ARGB (内部のキャンバスなので書き換えないこと)
		int[] get_frame(int frame)
		{
			// Sequential requests draw one frame each. Example: at frame 4, asking for 6 disposes
			// 4, draws 5, disposes 5 and draws 6; asking for 2 clears and redraws frames 0 to 2.
			if (frame < 0 || frame >= frame_count) {
				return null;
			}

			if (canvas == null) {
				canvas = new int[width * height];
			}

			if (frame < now_frame || now_frame < 0) {
				// 先頭からやり直し
				Arrays.fill(canvas, 0);
				now_frame = -1;
			}

			while (now_frame < frame) {
				if (now_frame >= 0) {
					dispose(now_frame);
				}

				now_frame++;

				// The canvas is saved before drawing so dispose can restore it after this frame.
				if (f_dispose[now_frame] == 3) {
					// 描く前の状態を残す
					if (save_canvas == null) {
						save_canvas = new int[width * height];
					}

					System.arraycopy(canvas, 0, save_canvas, 0, canvas.length);
				}

				draw_frame(now_frame);
			}

			return canvas;
		}

		// 前のフレームの後始末
		void dispose(int n)
		{
			// Disposal 2 clears the frame's rectangle to 0, which is transparent, and 3 restores
			// the saved canvas; other values leave the canvas as drawn.
			switch (f_dispose[n]) {
			case 2:
				// 背景 (透明) に戻す
				{
					int x1 = Math.min(f_x[n], width),x2 = Math.min(f_x[n] + f_w[n], width);
					int y2 = Math.min(f_y[n] + f_h[n], height);

					for (int y = f_y[n];y < y2;y++) {
						Arrays.fill(canvas, y * width + x1, y * width + x2, 0);
					}
				}
				break;
			case 3:
				// 描く前に戻す
				if (save_canvas != null) {
					System.arraycopy(save_canvas, 0, canvas, 0, canvas.length);
				}
				break;
			}
		}

		/**
		 * Pixels whose index equals the transparent index are skipped so the earlier content shows
		 * through; pixels beyond the canvas's right or bottom edge are clipped, and drawing stops
		 * where the decoded data ends.
		 */
		void draw_frame(int n)
		{
			int fw = f_w[n],fh = f_h[n];
			int ct[];
			int count;
			int trans = f_trans[n];
			int row,pass,step;

			if (fw <= 0 || fh <= 0) {
				return;
			}

			if (index_buf == null || index_buf.length < fw * fh) {
				index_buf = new byte[fw * fh];
			}

			count = decode_lzw(f_lzw_pos[n], index_buf, fw * fh);

			if (f_ct_pos[n] >= 0) {
				// The local table size is limited to the complete color entries left in the data.
				ct = get_color_table(f_ct_pos[n], Math.min(f_ct_size[n], (data.length - f_ct_pos[n]) / 3));
			} else if (global_ct != null) {
				ct = global_ct;
			} else {
				ct = get_color_table(0, 0);
			}

			// インターレースは 8行おき(0から) 8行おき(4から) 4行おき(2から) 2行おき(1から)
			pass = 0;
			row = 0;
			step = f_interlace[n] ? 8 : 1;

			for (int i = 0;i < fh;i++) {
				int y = f_y[n] + row;
				int src = i * fw;

				if (src >= count) {
					break;
				}

				if (y < height) {
					int dst = y * width + f_x[n];
					int w = Math.min(fw, width - f_x[n]);

					for (int x = 0;x < w && src + x < count;x++) {
						int idx = index_buf[src + x] & 0xff;

						if (idx != trans) {
							canvas[dst + x] = ct[idx];
						}
					}
				}

				row += step;

				// Interlaced rows come in four passes. Example: fh 10 gives rows 0, 8, 4, 2, 6, 1,
				// 3, 5, 7, 9; the loop also skips passes whose first row is already past fh.
				while (f_interlace[n] && row >= fh && pass < 3) {
					pass++;
					row = 8 >> pass;
					step = row * 2;
				}
			}
		}

		// LZW 展開 戻り値は得られた画素数
		int decode_lzw(int pos, byte out[], int npix)
		{
			// Codes start at min_size + 1 bits and grow to at most 12, with up to 4096 dictionary
			// entries. Decoding stops at the end code, at the end of the data, at a zero-length
			// block or at an invalid code, and returns the pixel count.
			short prefix[] = new short[4096];
			byte suffix[] = new byte[4096];
			byte stack[] = new byte[4097];
			int min_size,clear,eoi,avail,code_size,code_mask;
			int old_code = -1,first = 0;
			int datum = 0,bits = 0;
			int block = 0;
			int sp = 0;
			int count = 0;
			int code,in_code;

			if (pos >= data.length) {
				return 0;
			}

			min_size = data[pos] & 0xff;
			pos++;

			// Limiting min_size to 1..11 keeps clear + 2 below 4096.
			if (min_size < 1 || min_size > 11) {
				return 0;
			}

			clear = 1 << min_size;
			eoi = clear + 1;
			avail = clear + 2;
			code_size = min_size + 1;
			code_mask = (1 << code_size) - 1;

			for (int i = 0;i < clear;i++) {
				suffix[i] = (byte)i;
			}

			// Bits are taken least significant first across sub-block boundaries; block counts the
			// bytes left in the current sub-block.
			while (count < npix) {
				// 必要なビットを読む
				while (bits < code_size) {
					if (block == 0) {
						if (pos >= data.length) {
							return count;
						}

						block = data[pos] & 0xff;
						pos++;

						if (block == 0) {
							return count;
						}
					}

					if (pos >= data.length) {
						return count;
					}

					datum |= (data[pos] & 0xff) << bits;
					pos++;
					block--;
					bits += 8;
				}

				code = datum & code_mask;
				datum >>= code_size;
				bits -= code_size;

				if (code == clear) {
					code_size = min_size + 1;
					code_mask = (1 << code_size) - 1;
					avail = clear + 2;
					old_code = -1;
					continue;
				}

				if (code == eoi) {
					break;
				}

				if (old_code < 0) {
					// クリア直後はそのまま
					if (code >= clear) {
						break;
					}

					out[count++] = (byte)code;
					old_code = code;
					first = code;
					continue;
				}

				in_code = code;

				// A code equal to avail names the entry being built, whose string is the previous
				// string plus that string's first byte.
				if (code >= avail) {
					if (code > avail) {
						// 壊れている
						break;
					}

					stack[sp++] = (byte)first;
					code = old_code;
				}

				// Follows the prefix chain and pushes suffixes, so the stack is popped in the
				// right order.
				while (code >= clear) {
					stack[sp++] = suffix[code];
					code = prefix[code];
				}

				first = suffix[code] & 0xff;
				stack[sp++] = (byte)first;

				if (avail < 4096) {
					prefix[avail] = (short)old_code;
					suffix[avail] = (byte)first;
					avail++;

					// The code width grows when avail reaches a power of two. Example: min_size 8
					// starts at 9 bits, and avail 512 gives 10 bits with mask 511 + 512 = 1023.
					if ((avail & code_mask) == 0 && avail < 4096) {
						code_size++;
						code_mask += avail;
					}
				}

				old_code = in_code;

				// Output stops at npix, and anything left on the stack is discarded.
				while (sp > 0 && count < npix) {
					out[count++] = stack[--sp];
				}

				sp = 0;
			}

			return count;
		}
	}
}
