/*
 * Converts Shift JIS bytes to a String through a 16382-entry lookup table, read once from the
 * asset code.dat. When the table cannot be loaded, it falls back to the platform SJIS charset.
 * make_code_dat builds such a table with that charset and passes it to mhe.sd.write_data as
 * little-endian byte pairs.
 */
package mhe.mhenv_free;

import android.content.res.AssetManager;

import java.io.InputStream;

class code_change {
static char code_mat[] = new char[16382];	
/**
 * 0 means not loaded, 1 loaded and -1 failed; a failure is kept, so later calls fall back without
 * retrying.
 */
static int code_mat_f=0;
static final int const_buffer_max = 2000;
static char const_buffer[] = new char[const_buffer_max];

	static int load_code_mat(mhenv mhe){
		if(code_mat_f !=0) return code_mat_f;
		/*--- ちゃんと読めるかチェックする！！ --*/
		AssetManager am = mhe.getResources ().getAssets ();
		int datalen = 16382;
		datalen = datalen * 2;
		byte tmp[] = new byte[datalen];

		InputStream in = null;
		int sz = 0;
		
		try{
			in = am.open("code.dat");
			// A single read must fill all 32764 bytes; a shorter read counts as a failure.
			sz = in.read(tmp);
			if(sz<datalen){
				System.out.println("asset read error");
				try{in.close();}catch(Exception e){System.out.println("file close error");}
				code_mat_f = -1;
				return -1;
			}					
		}catch(Exception e){
			System.out.println("code.dat open error");
				if(in !=null)try{in.close();}catch(Exception e2){}
				code_mat_f = -1;
				return -1;
		}
		try{in.close();}catch(Exception e){System.out.println("file close error");}
		int count=0;
		for(int i=0 ; i < 16382;i++,count+=2){
			code_mat[i] = (char)(((int)tmp[count]  & 0x000000FF)+((tmp[count+1]<<8) & 0x0000FF00));
		}
		code_mat_f = 1;
		return 1;
	}
	
	static void make_code_dat(mhenv mhe){
		byte[] tmp = new byte[2];
		byte[] tmp1 = new byte[1];
		
		int ptr=0;
		for(int i =0 ;i <=255;i++,ptr++){
			tmp1[0] = (byte)(i & 0x000000FF);
			String str;
			try {
				str = new String(tmp1,"SJIS");
				code_mat[ptr] = str.charAt(0);
			} catch (Exception e) {
				System.out.println("code error:"+i);
				code_mat[ptr] = '・';
			}
		}
		System.out.println("ptr1:"+ptr);
		// After the 256 single-byte entries, this range adds 7934 entries, which brings ptr to
		// 8190; any character whose decode throws becomes '・'.
		for(int i =0x8100 ;i <0x9FFF;i++,ptr++){
			tmp[1] =(byte)( i & 0x000000FF);
			tmp[0] = (byte) ((i >> 8) & 0x000000FF);
			String str;
			try {
				str = new String(tmp,"SJIS");
				code_mat[ptr] = str.charAt(0);
			} catch (Exception e) {
				System.out.println("code error:"+i);
				code_mat[ptr] = '・';
			}
		}
		System.out.println("ptr2:"+ptr);
		for(int i =0xE000 ;i <0xFFFF;i++,ptr++){
			tmp[1] =(byte)( i & 0x000000FF);
			tmp[0] = (byte) ((i >> 8) & 0x000000FF);
			String str;
			try {
				str = new String(tmp,"SJIS");
				code_mat[ptr] = str.charAt(0);
			} catch (Exception e) {
				System.out.println("code error:"+i);
				code_mat[ptr] = '・';
			}
		}
		System.out.println("ptr3:"+ptr);
		code_mat_f = 1;
		byte dat []= new byte[2*ptr];
		int count =0;
		for(int i=0;i<ptr;i++,count+=2){
			dat[count] = (byte)( code_mat[i] & 0x000000FF);
			dat[count+1] = (byte) ((code_mat[i] >> 8) & 0x000000FF);
		}
		mhe.sd.write_data("/sdcard/code.dat",dat);
	}
	
	
	static String code_change_sjis_to_utf(byte in_b[],int offset, int len,mhenv mhe){

		if(in_b==null) return null;
		if(len<=0) return "";
		
		if(load_code_mat(mhe)<0){
		String str="decode error";
		try {
			str=new String(in_b,offset,len,"SJIS");
		} catch (Exception e) {
		}
		return str;
		}
		
		char out_c[];
		
		// Short inputs reuse the shared static buffer; new String copies the text out before
		// returning.
		if(len>const_buffer_max) out_c = new char[len];
		else out_c = const_buffer;
		
		int out_p=0;
		// len now points at the last input byte. The loop stops before it, so a lead byte always
		// has its second byte in range, and the last byte is handled after the loop.
		len = len    +offset -1;
		int i,code;
		
		for(i=offset;i<len;i++,out_p++){
			int bc = (int)in_b[i] & 0x000000FF;
			
			
			// Bytes up to 0x80 and from 0xA0 to 0xDF are one character each and index the table
			// directly.
			if( bc>=0x0000 && bc<=0x0080 || bc>=0x00a0 && bc<=0x00df){ 
				out_c[out_p] = code_mat[bc & 0x0000FFFF];
				continue;
			}
			int c1,c2;
			i++;
			c1 = bc;
			c2 = (int)in_b[i] & 0x000000FF;
			code =(((c1<<8) & 0x0000FF00) + (c2 & 0x000000FF));
			
			// 0x8140 maps to index 0x40+256 = 320 and 0xE000 to 8191; indexes past the table
			// become 'x'.
			if (code >= 0xE000 && code <= 0xFFFF) {
				code -= 0xE000;
				code += 8191;
			} else {
				code -= 0x8100;
				code += 256;
			}
			if(code < code_mat.length) out_c[out_p] = code_mat[code];
			else out_c[out_p] ='x';
		}
		/*---- 最後に一文字残っている場合 ------*/
		if(i<len+1){out_c[out_p] = code_mat[in_b[i] & 0x000000FF]; out_p++;}
		
		return new String(out_c,0,out_p);
	}
}
