/*
 * Reads single entries out of ZIP and EPUB archives that are addressed by paths such as
 * "book.zip/dir/file.txt". get_zip_name splits such a path at the first ".zip/" or, failing that,
 * at the first ".epub/". get_list_zip finds the end record, reads the central directory and caches
 * one zip_list_item per entry in zip_list; now_zip_filename names the archive the cache belongs
 * to. The extractors look up an entry and read its compressed bytes through the shared
 * RandomAccessFile. They wrap those bytes in a freshly built one-entry ZIP image, in memory or in
 * a temporary file, and let ZipInputStream decompress it. open_zip_file must succeed before
 * read_zip_data or copy_zip_data, and open_zip_tmp must come before write_tmp_zip and
 * close_zip_tmp; zip_decode_normal instead scans the archive from the start with ZipInputStream.
 */
package mhe.mhenv_free;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps at most one archive open at a time: opening another, or the same one after it changed on
 * disk, closes the handle and drops the cached listing.
 */
public class zip_access {

	/**
	 * When true, get_list_zip asks novel_data.GetCode for each raw name's charset and decodes with
	 * it, and only SJIS or an undetected charset goes through code_change.
	 */
	boolean auto_encode_f = true;

	/**
	 * Archive whose directory is currently in zip_list; it is set only after a complete listing
	 * and emptied by close_zip_file, so an empty value forces get_list_zip to re-read.
	 */
	String now_zip_filename = "";
	/**
	 * Length and modification time captured at open; open_zip_file compares them with the file on
	 * disk so an archive rewritten under the same name is reopened and re-listed.
	 */
	long zip_file_size = -1;
	long zip_file_time = -1;
	/**
	 * 1 while zip_access holds an open handle; read_zip_data and copy_zip_data print a message and
	 * return -1 when it is 0.
	 */
	int zip_file_open_f = 0;
	/**
	 * Path passed to the last successful open; together with the flag, time and size it decides
	 * whether open_zip_file can reuse the handle.
	 */
	String before_zip_open_file = "";
	/**
	 * Entry cache filled by get_list_zip; hash_string keys make lookups ignore letter case.
	 */
	Hashtable<hash_string,zip_list_item> zip_list=null;
	File zip_file;
	RandomAccessFile zip_access;
	/**
	 * Set to the same lastModified value as zip_file_time on each open.
	 */
	long zip_date = 0;
	/**
	 * Writable handle on the temporary one-entry archive built by the cut methods, opened by
	 * open_zip_tmp and released by close_zip_tmp.
	 */
	RandomAccessFile tmp_zip_file = null;
	
	Object zip_lock = new Object();

	/**
	 * Holds the fields of all three record kinds; get_zip_header zeroes every field before
	 * parsing, so fields that the current record kind does not carry read as 0.
	 */
	class zip_header {
	int signature;
	int needver;
	int option;
	int comptype;
	int filetime;
	int filedate;
	int crc32;
	int compsize;
	int uncompsize;
	int fnamelen;
	int extralen;
	int makever;
	int cmtlen;
	int discno;
	int inattr;
	int extattr;
	int hoffset;
	int startdiskno;
	int diskdirentry;
	int direntry;
	int dirsize;
	int startpos;

	zip_header(){
		init_zip_header();
	}

	void init_zip_header(){
		signature = 0;
		needver = 0;
		option = 0;
		comptype = 0;
		filetime = 0;
		filedate = 0;
		crc32 = 0;
		compsize = 0;
		uncompsize = 0;
		fnamelen = 0;
		extralen = 0;
		makever = 0;
		cmtlen = 0;
		discno = 0;
		inattr = 0;
		extattr = 0;
		hoffset = 0;
		startdiskno = 0;
		diskdirentry = 0;
		direntry = 0;
		dirsize = 0;
		startpos = 0;
	}
	}
	
	/**
	 * Per-entry data taken from a central directory record. offset is where the local header
	 * starts, and len is 30 plus the directory's name and extra lengths plus the compressed size.
	 * For example, name 10, extra 4 and data 500 give 544 bytes.
	 */
	class zip_list_item{
		int offset=0;
		int len=0;
		int fnlen=0;
		int extlen=0;
		int filesize=0;
		int date=0;
		int option=0;
		int comptype=0;
		int crc32=0;
		int makever=0;
		int needver=0;
		int extattr=0;
		int comp_len=0;
	}
	
	/**
	 * Case-insensitive map key. The constructor never leaves name null, because "" + null yields
	 * the text "null". equals casts its argument, so it expects another hash_string.
	 */
	class hash_string{
		String name;
		hash_string(String st){
			name = "" + st;
		}
		public boolean equals(Object obj) {
			String check_name;
			if (obj == null) {
				return false;
			}
			check_name = ((hash_string) obj).name;
			if (check_name == null) {
				return false;
			}
			if (name == null) {
				return false;
			}
			return check_name.toLowerCase().equals(name.toLowerCase());
		}

		public int hashCode() {
			// Hashes the lowercased name so keys that equals treats as equal land in the same
			// bucket: "Text/A.TXT" and "text/a.txt" hash alike.
			return name.toLowerCase().hashCode();
		}
	}

	zip_access() {
		zip_list = new Hashtable<hash_string,zip_list_item>();
	}

	/**
	 * Parses the 46-byte fixed part of a central directory record at ptr, little-endian, and
	 * returns 46 so the caller can add the variable name, extra and comment lengths. It needs at
	 * least 47 bytes from ptr and returns -1 otherwise.
	 */
	int get_pk0102(byte b[], zip_header z, int ptr) {
		if (b.length <= ptr + 46) {
			return -1;
		}

		// Each byte is masked before shifting so sign extension cannot leak; the bytes 50 4B 01 02
		// assemble to 0x02014b50.
		z.signature = ((b[ptr + 0] & 0xff) + ((b[ptr + 1] << 8) & 0xff00) + ((b[ptr + 2] << 16) & 0xff0000) + ((b[ptr + 3] << 24) & 0xff000000));
		z.needver = ((b[ptr + 4] & 0xff) + ((b[ptr + 5] << 8) & 0xff00));
		z.makever = ((b[ptr + 6] & 0xff) + ((b[ptr + 7] << 8) & 0xff00));
		z.option = ((b[ptr + 8] & 0xff) + ((b[ptr + 9] << 8) & 0xff00));
		z.comptype = ((b[ptr + 10] & 0xff) + ((b[ptr + 11] << 8) & 0xff00));
		z.filetime = ((b[ptr + 12] & 0xff) + ((b[ptr + 13] << 8) & 0xff00));
		z.filedate = ((b[ptr + 14] & 0xff) + ((b[ptr + 15] << 8) & 0xff00));
		z.crc32 = ((b[ptr + 16] & 0xff) + ((b[ptr + 17] << 8) & 0xff00) + ((b[ptr + 18] << 16) & 0xff0000) + ((b[ptr + 19] << 24) & 0xff000000));
		z.compsize = ((b[ptr + 20] & 0xff) + ((b[ptr + 21] << 8) & 0xff00) + ((b[ptr + 22] << 16) & 0xff0000) + ((b[ptr + 23] << 24) & 0xff000000));
		z.uncompsize = ((b[ptr + 24] & 0xff) + ((b[ptr + 25] << 8) & 0xff00) + ((b[ptr + 26] << 16) & 0xff0000) + ((b[ptr + 27] << 24) & 0xff000000));
		z.fnamelen = ((b[ptr + 28] & 0xff) + ((b[ptr + 29] << 8) & 0xff00));
		z.extralen = ((b[ptr + 30] & 0xff) + ((b[ptr + 31] << 8) & 0xff00));
		z.cmtlen = ((b[ptr + 32] & 0xff) + ((b[ptr + 33] << 8) & 0xff00));
		z.discno = ((b[ptr + 34] & 0xff) + ((b[ptr + 35] << 8) & 0xff00));
		z.inattr = ((b[ptr + 36] & 0xff) + ((b[ptr + 37] << 8) & 0xff00));
		z.extattr = ((b[ptr + 38] & 0xff) + ((b[ptr + 39] << 8) & 0xff00) + ((b[ptr + 40] << 16) & 0xff0000) + ((b[ptr + 41] << 24) & 0xff000000));
		z.hoffset = ((b[ptr + 42] & 0xff) + ((b[ptr + 43] << 8) & 0xff00) + ((b[ptr + 44] << 16) & 0xff0000) + ((b[ptr + 45] << 24) & 0xff000000));

		// The 16-bit lengths cannot be negative, but a 32-bit compressed size with its top bit set
		// becomes a negative int. The -1 this returns ends the directory walk in get_list_zip.
		if(z.cmtlen<0 || z.compsize<0 || z.fnamelen <0 || z.extralen <0){
			return -1;
		}

		return 46;
	}

/**
 * Parses the 30-byte local file header. It lacks the made-by field, so every later field sits two
 * bytes earlier than in the central record.
 */
int get_pk0304(byte b[] , zip_header z , int ptr)
{
	if(b.length <= ptr + 30)
		return -1;

	z.signature=((b[ptr + 0]&0xff)+((b[ptr + 1] << 8)&0xff00)+((b[ptr + 2] << 16)&0xff0000)+((b[ptr + 3] << 24)&0xff000000));
	z.needver =((b[ptr + 4]&0xff)+((b[ptr + 5] << 8)&0xff00));
	z.option=((b[ptr + 6]&0xff)+((b[ptr + 7] << 8)&0xff00));
	z.comptype=((b[ptr + 8]&0xff)+((b[ptr + 9] << 8)&0xff00));
	z.filetime =((b[ptr + 10]&0xff)+((b[ptr + 11] << 8)&0xff00));
	z.filedate=((b[ptr + 12]&0xff)+((b[ptr + 13] << 8)&0xff00));
	z.crc32=((b[ptr + 14]&0xff)+((b[ptr + 15] << 8)&0xff00)+((b[ptr + 16] << 16)&0xff0000)+((b[ptr + 17] << 24)&0xff000000));
	z.compsize=((b[ptr + 18]&0xff)+((b[ptr + 19] << 8)&0xff00)+((b[ptr + 20] << 16)&0xff0000)+((b[ptr + 21] << 24)&0xff000000));
	z.uncompsize=((b[ptr + 22]&0xff)+((b[ptr + 23] << 8)&0xff00)+((b[ptr + 24] << 16)&0xff0000)+((b[ptr + 25] << 24)&0xff000000));
	z.fnamelen=((b[ptr + 26]&0xff)+((b[ptr + 27] << 8)&0xff00));
	z.extralen=((b[ptr + 28]&0xff)+((b[ptr + 29] << 8)&0xff00));

	if(z.compsize<0 || z.fnamelen <0 || z.extralen <0)
		return -1;

	return 30;
}

/**
 * Parses the 22-byte end record, in which dirsize is the byte length of the central directory and
 * startpos its file offset.
 */
int get_pk0506(byte b[] , zip_header z , int ptr)
{
	if(b.length <= ptr + 22)
		return -1;

	z.signature=((b[ptr + 0]&0xff)+((b[ptr + 1] << 8)&0xff00)+((b[ptr + 2] << 16)&0xff0000)+((b[ptr + 3] << 24)&0xff000000));
	z.discno=((b[ptr + 4]&0xff)+((b[ptr + 5] << 8)&0xff00));
	z.startdiskno=((b[ptr + 6]&0xff)+((b[ptr + 7] << 8)&0xff00));
	z.diskdirentry=((b[ptr + 8]&0xff)+((b[ptr + 9] << 8)&0xff00));
	z.direntry=((b[ptr + 10]&0xff)+((b[ptr + 11] << 8)&0xff00));
	z.dirsize=((b[ptr + 12]&0xff)+((b[ptr + 13] << 8)&0xff00)+((b[ptr + 14] << 16)&0xff0000)+((b[ptr + 15] << 24)&0xff000000));
	z.startpos=((b[ptr + 16]&0xff)+((b[ptr + 17] << 8)&0xff00)+((b[ptr + 18] << 16)&0xff0000)+((b[ptr + 19] << 24)&0xff000000));
	z.cmtlen=((b[ptr + 20]&0xff)+((b[ptr + 21] << 8)&0xff00));

	if(z.cmtlen <0)
		return -1;
	return 22;
}

/**
 * Reads the 4-byte signature and dispatches to the matching parser, returning that parser's fixed
 * length or -1. An unknown signature, or 4 or fewer bytes left, also gives -1, which get_list_zip
 * treats as the end of the directory.
 */
int get_zip_header ( byte b[] , zip_header z , int ptr )
{
	if(b.length<=ptr+4)
		return -1;
	z.init_zip_header();
	z.signature =(b[ptr + 0]&0xff) + ((b[ptr + 1] << 8 )&0xff00) + ((b[ptr + 2] << 16 )&0xff0000) + ((b[ptr + 3] << 24 )&0xff000000);

	switch(z.signature){
	case 0x02014b50:
		return get_pk0102(b,z,ptr);
	case 0x04034b50:
		return get_pk0304(b,z,ptr);
	case 0x06054b50:
		return get_pk0506(b,z,ptr);
	default:
		System.out.println("unsupport header"+Integer.toHexString(z.signature));
		return -1;
	}
}

/**
 * Returns 1 at once when the same path is already open and its length and modification time are
 * unchanged. Otherwise it closes any handle, clearing the cached listing, and opens the file
 * read-only, returning -1 if the file is missing or cannot be opened.
 */
int open_zip_file(String filename) {

	//同じ名前でも書き換えられたzipは開き直す
	if (before_zip_open_file.equals(filename) != false
			&& zip_file_open_f==1 && new File(filename).lastModified() == zip_file_time && new File(filename).length() == zip_file_size) {
		return 1;
	}
	// close_zip_file also empties zip_list and now_zip_filename, so any reopen makes the next
	// get_list_zip rebuild the listing.
	if(zip_access != null){
		close_zip_file();
	}
	before_zip_open_file = "" + filename;
	try {
		zip_file = new File(filename);
		if (zip_file.exists() == false) {
			// Resets the open flag and the remembered name, so the next call cannot mistake this
			// path for an open archive.
			close_zip_file();
			System.out.println("zip is not exist error:" + filename);
			return -1;
		}
		zip_file_time = zip_file.lastModified();
		zip_file_size = zip_file.length();
		zip_date = zip_file.lastModified();
		zip_access = new RandomAccessFile(filename, "r");
	} catch (Exception e) {
		zip_file_open_f = 0;
		close_zip_file();
		System.out.println("zip open error:"+filename+" "+e);
		return -1;
	}
	zip_file_open_f = 1;
	return 1;
}

/**
 * Clears the flag, the remembered names and the cache before closing, so the state is reset even
 * when close throws; that path, which includes a null handle, returns -1.
 */
int close_zip_file() {
	zip_file_open_f = 0;
	before_zip_open_file = "";
	zip_list.clear();
	now_zip_filename = "";
	try {
		zip_access.close();
	} catch (Exception e) {
		zip_file = null;
		return -1;
	}
	zip_access = null;
	zip_file = null;
	return 1;
}

/**
 * Seeks to offset and issues a single read of up to len bytes into b starting at ptr. It returns 1
 * when neither call throws. The offset is an int, so positions past 2^31-1 cannot be addressed.
 */
int read_zip_data(int offset, byte b[], int len, int ptr) {
	if (zip_file_open_f == 0) {
		System.out.println("dont open zip file");
		return -1;
	}
	try {
		zip_access.seek(offset);
		zip_access.read(b, ptr, len);
	} catch (Exception e) {
		System.out.println("read zip error in read:" + e);
		return -1;
	}
	return 1;
}

int get_list_zip(String filename,mhenv mhe) {
	// The middle call may reopen a changed archive, and reopening empties now_zip_filename. The
	// repeated equality check then fails and the listing is rebuilt.
	if (now_zip_filename.equals(filename) != false && open_zip_file(filename) > 0 && now_zip_filename.equals(filename)) {
		return 1;
	}
	if (open_zip_file(filename) < 0) {
		System.out.println("zip info open error in get_list_zip");
		return -1;
	}
	// Emptied first so that a failure part way through leaves no archive name vouching for a
	// half-built cache.
	now_zip_filename = "";	/* 一覧を読み終えたときだけ名前を覚える */

	zip_list.clear();
	long sz = zip_file_size;
	// The end record is searched only in the last 2000 bytes. A 10000-byte file gives sz 8000 and
	// end_len 2000, while a 1500-byte file gives sz 0 and reads all 1500 bytes.
	sz = sz - 2000;	/* 2000バイトにコメントが収まっていることとする */
	if (sz <= 0L) {
		sz = 0L;
	}
	int end_len = (int) (zip_file_size - sz);
	byte b[] = new byte[end_len];
	int i, p;
	if (read_zip_data((int) sz, b, end_len, 0) < 0) {
		System.out.println("zip end header error1");
		return -1;
	}
	// Scans backwards for the bytes 50 4B 05 06. Starting at end_len-5 keeps p+3 inside the
	// buffer, and position 0 is never tested, so ending there counts as not found.
	for (p = end_len - 5; p > 0; p--) {
		if (((b[p] & 0xff) + ((b[p + 1] << 8) & 0xff00)
				+ ((b[p + 2] << 16) & 0xff0000) + ((b[p + 3] << 24) & 0xff000000)) == 0x06054b50) {
			break;
		}
	}
	if (p <= 0) {
		System.out.println("zip end header error2");
		return -1;
	}
	// The directory size sits at offset 12 of the end record and the directory's file offset at
	// offset 16; the whole directory is then read in one piece.
	int dirsize = (b[p + 12] & 0xff) + ((b[p + 13] << 8) & 0xff00)
			+ ((b[p + 14] << 16) & 0xff0000) + ((b[p + 15] << 24) & 0xff000000);
	int top_ptr = (b[p + 16] & 0xff) + ((b[p + 17] << 8) & 0xff00)
			+ ((b[p + 18] << 16) & 0xff0000) + ((b[p + 19] << 24) & 0xff000000);
	byte b2[] = new byte[dirsize];
	if (read_zip_data(top_ptr, b2, dirsize, 0) < 0) {
		System.out.println("zip dir header read error");
		return -1;
	}
	zip_header z = new zip_header();
	int len = 0;
	p = 0;
	String fname = "";
	// Each pass parses the record at p, decodes its name and advances p past the record's fixed
	// and variable parts.
	for (;;) {
		len = get_zip_header(b2, z, p);
		if (len < 0) {
			break;
		}
		
		if(z.signature==0x02014b50){
			// Only names of at most 2000 bytes are decoded.
			if(z.fnamelen<=2000){
				try{
					String code = "SJIS";
					// The raw name bytes are copied out of the directory buffer for detection; a
					// detected non-SJIS charset decodes them directly.
					if(auto_encode_f==true){
						byte fn[] = new byte[z.fnamelen];
						for(i=0;i<fn.length;i++){
							fn[i] = b2[i+p+len];
						}
						code = novel_data.GetCode(fn);
						if(code==null){
							code = "SJIS";
						}else{
							if(code.equals("SJIS")==false){
								try{
									fname = new String(fn , code);
								}catch(Exception e){
									System.out.println("zip file name decode error:"+e);
									fname = null;
								}
							}
						}
					}
					if(code.equals("SJIS")==true){
						fname = code_change.code_change_sjis_to_utf(b2 , p+len , z.fnamelen,mhe);
					}

					// A name that fails to decode gets a placeholder containing its directory
					// position p, so each such entry still gets its own key.
					if(fname==null){
						fname = "file_name_error 2:"+p;
					}

				}catch(Exception e){
					System.out.println("decode error zip file name"+e);
					fname = "file_name_error"+p;
				}
			}
		}

		// Central record example: name 10, extra 0 and comment 0 move p by 46+10 = 56. Local
		// headers also skip their compressed data, and the end record stops the walk just below.
		switch(z.signature){
		case 0x02014b50:
			p += len + z.fnamelen + z.extralen + z.cmtlen;
			break;
		case 0x04034b50:
			p += len + z.fnamelen + z.extralen + z.compsize;
			break;
		case 0x06054b50:
			p += len;
			break;
		default:
			System.out.println("ZIP Header error");
			break;
		}
		if(z.signature==0x06054b50)
			break;

		// fname is still "" before the first name is decoded, so nothing is stored under an empty
		// key.
		if(fname.length()>0 && z.signature==0x02014b50){
			zip_list_item item = new zip_list_item();
			item.offset = z.hoffset;
			// Uses the directory's name and extra lengths, which may differ from the local
			// header's, so the readers re-read the local header before trusting len.
			item.len = 30 + z.fnamelen + z.extralen + z.compsize;
			item.comp_len = z.compsize;
			item.fnlen = z.fnamelen;
			item.extlen = z.extralen;
			item.filesize = z.uncompsize;
			// Packs the DOS time into the low 16 bits and the DOS date into the high 16 bits;
			// get_date_str unpacks them in that order.
			item.date = (z.filetime&0xffff) + ((z.filedate<<16)&0xffff0000);
			item.option = z.option;
			item.comptype = z.comptype;
			item.crc32 = z.crc32;
			item.makever = z.makever;
			item.needver = z.needver;
			item.extattr = z.extattr;

			if(zip_list==null){
				System.out.println("zip_list null");
				if(mhe==null){
					System.out.println("mhe null");
				}
				if(mhe.sd==null){
					System.out.println("mhe sd null");
				}
			}
			// put replaces an earlier entry whose name differs only in letter case, so the later
			// directory record wins.
			zip_list.put(new hash_string(fname),item);
		}
		// Also stops when p turns non-positive through int overflow or runs past the archive's
		// size.
		if (p <= 0 || p >= zip_file_size) {
			break;
		}
	}
	// Recorded only after a complete walk, so the cache check at the top may trust it.
	now_zip_filename = "" + filename;

	return 1;
}

/**
 * Rebuilds the entry as a one-entry archive in memory from its own local header and data. It
 * appends a central record copied from that header and an end record, overwrites both name copies
 * with 'x' and decompresses the result with ZipInputStream.
 */
byte[] old_read_zip_file_sub(String filename,mhenv mhe) {
	String zf_name[]=get_zip_name(filename);
	if(zf_name==null){
		System.out.println("zip read error is not zip:"+filename);
		return null;
	}
	String zip_name = zf_name[0];
	String file_name = zf_name[1];
	if (get_list_zip(zip_name,mhe) < 0) {
		System.out.println("zip info read error.");
		return null;
	}
	zip_list_item item = zip_list.get(new hash_string(file_name));
	if (item==null) {
		System.out.println("zip read error check name3 " + file_name + " zip_list:"+zip_list.size());
		return null;
	}
	if (open_zip_file(zip_name) < 0) {
		System.out.println("zip open error:" + zip_name);
		return null;
	}
	int len;
	byte b[];
	try {
		// The buffer leaves room for the appended central record (46 bytes plus name and extra),
		// the 22-byte end record and 1000 spare bytes.
		len = item.len + 46 + item.fnlen + item.extlen + 22 + 1000;
		b = new byte[len];
	} catch (OutOfMemoryError e) {
		System.gc();
		System.out.println("out of memory in zip_access");
		return null;
	}
	if (read_zip_data(item.offset, b, item.len + 16 , 0) < 0) {
		close_zip_file();
		System.out.println("read zip data error:" + zip_name);
		return null;
	}
	int i;
	int p;
	int pk0708=0;
	int len2=0;
	// When this flag bit is set, the lengths come from the directory entry instead of the local
	// header, and pk0708 becomes 16.
	if((b[7] & 0x04)!= 0){
		System.out.println("this zip header have pk0708");
		pk0708=16;
	}
	int comp_len = (b[18] & 0xff) + ((b[19] << 8) & 0xff00)
	+ ((b[20] << 16) & 0xff0000) + ((b[21] << 24) & 0xff000000);
	int fnlen = (b[26] & 0xff) + ((b[27] << 8) & 0xff00);
	int extlen = (b[28] & 0xff) + ((b[29] << 8) & 0xff00);
	if(pk0708!=0){
		comp_len = item.len + 16;
		fnlen = item.fnlen;
		extlen = item.extlen;
	}
	// Recomputes the span from the local header. If it is larger than item.len, the missing tail
	// is read again, into a new buffer when the current one is too small, and the cached item is
	// updated to match.
	len2 = comp_len + 30 + fnlen + extlen;
	if(len2!=item.len){
		if(len2>item.len){
			System.out.println("zip length error center dir < header");
			int b3_size = 46 + fnlen + extlen + 22;
			b3_size += len2;
			if(b3_size>=len){
				b = new byte[b3_size];
				System.out.println("reload zip");
				if(read_zip_data(item.offset,b,len2,0)<0){
					close_zip_file();
					System.out.println("read zip data error2:" + zip_name);
					return null;
				}
			}else{
				if(read_zip_data(item.offset+item.len,b,len2-item.len,item.len)<0){
					close_zip_file();
					System.out.println("read zip data error3:" + zip_name);
					return null;
				}
			}
				item.fnlen = fnlen;
				item.extlen = extlen;
				item.len = len2;
		}else{
			System.out.println("zip length error center dir > header");
		}
	}
	len2 = item.len;
	p = len2;
	
	try {

		// The central record goes right after the data. Bytes 4-29 of the local header (version
		// through extra length) fill offsets 6-31, and the 14 zeroed bytes make its local header
		// offset 0.
		b[p + 0] = 0x50;
		b[p + 1] = 0x4b;
		b[p + 2] = 0x01;
		b[p + 3] = 0x02;
		b[p + 4] = b[4];
		b[p + 5] = b[5];
		for (i = 0; i < 26; i++) {
			b[p + 6 + i] = b[4 + i];
		}
		if(pk0708!=0){
			// Clears the flag bit and writes the directory's CRC, compressed size and uncompressed
			// size into both headers.
			b[7] &= 0xfb;
			b[p + 9] = (byte) (b[p + 7] & 0xfb);
			b[p + 16] = b[14] = (byte) ((item.crc32 >> 0) & 0xff);
			b[p + 17] = b[15] = (byte) ((item.crc32 >> 8) & 0xff);
			b[p + 18] = b[16] = (byte) ((item.crc32 >> 16) & 0xff);
			b[p + 19] = b[17] = (byte) ((item.crc32 >> 24) & 0xff);
			b[p + 20] = b[18] = (byte) ((item.comp_len >> 0) & 0xff);
			b[p + 21] = b[19] = (byte) ((item.comp_len >> 8) & 0xff);
			b[p + 22] = b[20] = (byte) ((item.comp_len >> 16) & 0xff);
			b[p + 23] = b[21] = (byte) ((item.comp_len >> 24) & 0xff);
			b[p + 24] = b[22] = (byte) ((item.filesize >> 0) & 0xff);
			b[p + 25] = b[23] = (byte) ((item.filesize >> 8) & 0xff);
			b[p + 26] = b[24] = (byte) ((item.filesize >> 16) & 0xff);
			b[p + 27] = b[25] = (byte) ((item.filesize >> 24) & 0xff);
		}
		for (i = 0; i < 14; i++) {
			b[p + 32 + i] = 0;
		}
		// Both name copies become the same run of 'x' bytes, so the two headers agree whatever
		// characters the stored name had.
		for (i = 0; i < item.fnlen; i++) {
			b[p + 30 + i + 16] = (byte) 'x';
			b[30 + i] = (byte) 'x';
		}
		for (i = 0; i < item.extlen; i++) {
			b[item.fnlen + p + 46 + i] = b[item.fnlen+30+i];
		}
			
		p = p + 46 + item.fnlen + item.extlen;
		
		// End record: disk numbers 0, one entry on this disk and in total, directory size p-len2,
		// directory offset len2 and comment length 0.
		b[p + 0] = 0x50;
		b[p + 1] = 0x4b;
		b[p + 2] = 0x05;
		b[p + 3] = 0x06;
		for (i = 0; i < 4; i++) {
			b[p + 4 + i] = 0;
		}
		b[p + 4+ 4] = 1;
		b[p + 4+ 5] = 0;
		b[p + 4+ 6] = 1;
		b[p + 4+ 7] = 0;

		b[p + 4+ 8] = (byte) ((p - len2) & 0xff);
		b[p + 4+ 9] = (byte) (((p - len2) >> 8) & 0xff);
		b[p + 4+ 10] = (byte) (((p - len2) >> 16) & 0xff);
		b[p + 4+ 11] = (byte) (((p - len2) >> 24) & 0xff);

		b[p + 4+ 12] = (byte) (len2 & 0xff);
		b[p + 4+ 13] = (byte) ((len2 >> 8) & 0xff);
		b[p + 4+ 14] = (byte) ((len2 >> 16) & 0xff);
		b[p + 4+ 15] = (byte) ((len2 >> 24) & 0xff);

		b[p + 4+ 16] = 0;
		b[p + 4+ 17] = 0;
	} catch (Exception e) {
		System.out.println("■■zip extract error:" + filename);
		close_zip_file();
		return null;
	}

	try {
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		ZipInputStream zis = new ZipInputStream(bais);
		ZipEntry ze = zis.getNextEntry(); // ZIPからエントリー情報取り出し
		byte ret[];
		// A negative size means ZipInputStream could not learn it from the header, so the data is
		// collected in 10000-byte chunks instead of into an exact-size array.
		if (ze.getSize() >= 0) {
			try {
				ret = new byte[(int) ze.getSize()];
			} catch (OutOfMemoryError e) {
				System.gc();
				System.out.println("out of memory in zip_access");
				return null;
			} catch (Exception e) {
				System.gc();
				System.out.println("memory alloc error in zip read:"
						+ (int) ze.getSize() + " " + e);
				ret = null;
				return null;
			}
			p = 0;
			for (;;) {
				try {
					len = zis.read(ret, p, ret.length - p);
				} catch (Exception e) {
					System.out.println("zip decode error in read:" + e
							+ "\nptr:" + p);
					return null;
				}
				if (len <= 0) {
					break;
				}
				p += len;
				if (p >= ret.length) {
					break;
				}
			}
		} else {
			System.out.println("zip error un known size");
			b = new byte[10000];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (;;) {
				len = zis.read(b);
				if (len <= 0) {
					break;
				}
				baos.write(b, 0, len);
			}
			ret = baos.toByteArray();
			baos.close();
		}
		zis.close();
		bais.close();
		return ret;
	} catch (Exception e) {
		System.out.println("zip decode error:" + e);
		return null;
	}

}


/**
 * Reads one entry, named as "archive.zip/inner/path", into memory. It reads the real local header
 * to find where the compressed data starts and copies that data to offset 31 of a new buffer. It
 * writes a synthetic 31-byte local header named 'Y' before the data, then a central record and an
 * end record after it, and decompresses with ZipInputStream. It returns null on any failure.
 */
byte[] read_zip_file_sub(String filename, mhenv mhe) {
	String zf_name[] = get_zip_name(filename);
	if (zf_name == null) {
		System.out.println("zip read error is not zip:" + filename);
		return null;
	}
	String zip_name = zf_name[0];
	String file_name = zf_name[1];
	if (get_list_zip(zip_name, mhe) < 0) {
		System.out.println("zip info read error.");
		return null;
	}
	zip_list_item item = zip_list.get(new hash_string(file_name));
	if (item == null) {
		System.out.println("zip read error check name3 " + file_name
				+ " zip_list:" + zip_list.size());
		return null;
	}
	if (open_zip_file(zip_name) < 0) {
		System.out.println("zip open error:" + zip_name);
		return null;
	}

	byte b[] = new byte[30];
	byte b2[];
	if (read_zip_data(item.offset, b, 30, 0) < 0) {
		close_zip_file();
		System.out.println("read zip data error:" + zip_name);
		return null;
	}
	// Bit 0x08 of the low flag byte marks sizes kept in a data descriptor after the data, where
	// the local header may hold zeros; the directory's compressed length is used instead.
	int option = (b[6] & 0xff) + ((b[7] << 8) & 0xff00);
	int len = (b[18] & 0xff) + ((b[19] << 8) & 0xff00)
			+ ((b[20] << 16) & 0xff0000) + ((b[21] << 24) & 0xff000000);
	int fnlen = (b[26] & 0xff) + ((b[27] << 8) & 0xff00);
	int extlen = (b[28] & 0xff) + ((b[29] << 8) & 0xff00);
	boolean have_pk0708 = false;
	if ((b[6] & 0x08) != 0) {
		System.out.println("this ZipHeader have PK0708:"+option);
		have_pk0708 = true;
		len = item.comp_len;
	}
	// A mismatch is only logged; the local header's length is still used.
	if (len != item.comp_len) {
		System.out.println("zip length error:" + len + " " + item.comp_len);
	}
	int i, p;
	int p2, p3, p4;
	// compressed data is placed after a local header with a 1 byte name
	p2 = fnlen + 30 + extlen;
	// Layout is local header 0-30, data from 31, a 47-byte central record at p3 and a 22-byte end
	// record at p4. For len 1000, p3 is 1031, p4 is 1078 and b2 holds 1100 bytes.
	p3 = len + 31;
	p4 = p3 + 47;
	try {
		b2 = new byte[p4 + 22];
	} catch (OutOfMemoryError e) {
		System.gc();
		System.out.println("out of memory in zip_access");
		return null;
	} catch (Exception e) {
		System.out.println("zip memory alloc error:" + e);
		return null;
	}
	// p2 skips the real local header with its own name and extra lengths, so only compressed bytes
	// land at index 31.
	if (read_zip_data(item.offset + p2, b2, len, 31) < 0) {
		close_zip_file();
		System.out.println("read zip data error:" + zip_name);
		return null;
	}

	b2[0] = 0x50;
	b2[0 + 1] = 0x4b;
	b2[0 + 2] = 0x03;
	b2[0 + 3] = 0x04;
	// Header fields come from the cached directory entry. Clearing the descriptor bit makes
	// ZipInputStream take the CRC and sizes written here instead of expecting a descriptor after
	// the data.
	b2[0 + 4] = (byte) ((item.makever >> 0) & 0xff);
	b2[0 + 5] = (byte) ((item.makever >> 8) & 0xff);
	b2[0 + 6] = (byte) ((item.option >> 0) & 0xff);
	b2[0 + 7] = (byte) ((item.option >> 8) & 0xff);
	if (have_pk0708 == true) {
		b2[0 + 6] &= 0xf7;
	}
	b2[0 + 8] = (byte) ((item.comptype >> 0) & 0xff);
	b2[0 + 9] = (byte) ((item.comptype >> 8) & 0xff);
	b2[0 + 10] = (byte) ((item.date >> 0) & 0xff);
	b2[0 + 11] = (byte) ((item.date >> 8) & 0xff);
	b2[0 + 12] = (byte) ((item.date >> 16) & 0xff);
	b2[0 + 13] = (byte) ((item.date >> 24) & 0xff);
	b2[0 + 14] = (byte) ((item.crc32 >> 0) & 0xff);
	b2[0 + 15] = (byte) ((item.crc32 >> 8) & 0xff);
	b2[0 + 16] = (byte) ((item.crc32 >> 16) & 0xff);
	b2[0 + 17] = (byte) ((item.crc32 >> 24) & 0xff);
	b2[0 + 18] = (byte) ((len >> 0) & 0xff);
	b2[0 + 19] = (byte) ((len >> 8) & 0xff);
	b2[0 + 20] = (byte) ((len >> 16) & 0xff);
	b2[0 + 21] = (byte) ((len >> 24) & 0xff);
	b2[0 + 22] = (byte) ((item.filesize >> 0) & 0xff);
	b2[0 + 23] = (byte) ((item.filesize >> 8) & 0xff);
	b2[0 + 24] = (byte) ((item.filesize >> 16) & 0xff);
	b2[0 + 25] = (byte) ((item.filesize >> 24) & 0xff);
	// Name length 1 and extra length 0, followed by the one-byte name 'Y'.
	b2[0 + 26] = 1;
	b2[0 + 27] = 0;
	b2[0 + 28] = 0;
	b2[0 + 29] = 0;
	b2[0 + 30] = 'Y';

	b2[p3 + 0] = 0x50;
	b2[p3 + 1] = 0x4b;
	b2[p3 + 2] = 0x01;
	b2[p3 + 3] = 0x02;
	// Bytes 4-29 of the synthetic local header map onto central offsets 6-31. The zeroed comment,
	// disk, attribute and offset fields point the record at the local header at b2[0].
	b2[p3 + 4] = 0x10;
	b2[p3 + 5] = 0;
	for (i = 0; i < 26; i++) {
		b2[p3 + 6 + i] = b2[0 + 4 + i];
	}
	for (i = 0; i < 14; i++) {
		b2[p3 + 32 + i] = 0;
	}
	b2[p3 + 46] = 'Y';

	b2[p4 + 0] = 0x50;
	b2[p4 + 1] = 0x4b;
	b2[p4 + 2] = 0x05;
	b2[p4 + 3] = 0x06;
	for (i = 0; i < 4; i++) {
		b2[p4 + 4 + i] = 0;
	}
	b2[p4 + 4 + 4] = 1;
	b2[p4 + 4 + 5] = 0;
	b2[p4 + 4 + 6] = 1;
	b2[p4 + 4 + 7] = 0;

	// The directory is always 47 bytes, so only the low byte is nonzero; the directory offset is
	// p3.
	b2[p4 + 4 + 8] = (byte) ((p4 - p3) & 0xff);
	b2[p4 + 4 + 9] = 0;
	b2[p4 + 4 + 10] = 0;
	b2[p4 + 4 + 11] = 0;

	b2[p4 + 4 + 12] = (byte) (p3 & 0xff);
	b2[p4 + 4 + 13] = (byte) ((p3 >> 8) & 0xff);
	b2[p4 + 4 + 14] = (byte) ((p3 >> 16) & 0xff);
	b2[p4 + 4 + 15] = (byte) ((p3 >> 24) & 0xff);

	b2[p4 + 4 + 16] = 0;
	b2[p4 + 4 + 17] = 0;

	try {
		ByteArrayInputStream bais = new ByteArrayInputStream(b2);
		ZipInputStream zis = new ZipInputStream(bais);
		ZipEntry ze = zis.getNextEntry(); // ZIPからエントリー情報取り出し
		// A null entry means ZipInputStream found no local header in the buffer.
		if (ze == null) {
			System.out.println("tmp zip entry nothing");
			return null;
		}
		byte ret[];
		// The size comes from the synthetic header's uncompressed-size field; the loop reads until
		// the array is full or the stream ends.
		if (ze.getSize() >= 0) {
			try {
				ret = new byte[(int) ze.getSize()];
			} catch (OutOfMemoryError e) {
				System.gc();
				System.out.println("out of memory in zip_access");
				return null;
			} catch (Exception e) {
				System.gc();
				System.out.println("memory alloc error in zip read:"
						+ (int) ze.getSize() + " " + e);
				ret = null;
				return null;
			}
			p = 0;
			for (;;) {
				try {
					len = zis.read(ret, p, ret.length - p);
				} catch (Exception e) {
					System.out.println("zip decode error in read:" + e
							+ "\nptr:" + p);
					return null;
				}
				if (len <= 0) {
					break;
				}
				p += len;
				if (p >= ret.length) {
					break;
				}
			}
		} else {
			System.out.println("zip error un known size");
			b = new byte[10000];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (;;) {
				len = zis.read(b);
				if (len <= 0) {
					break;
				}
				baos.write(b, 0, len);
			}
			ret = baos.toByteArray();
			baos.close();
		}
		zis.close();
		bais.close();
		return ret;
	} catch (Exception e) {
		System.out.println("zip decode error:" + e);
		return null;
	}

}

/**
 * Streams the archive from its first byte, skipping entries until a non-directory entry's name
 * equals the inner path exactly, case included. It returns that entry's decompressed bytes, or
 * null when the path has neither suffix, the entry is not found or an exception occurs before the
 * read finishes.
 */
byte[] zip_decode_normal(String filename){
	int pos = filename.toLowerCase().indexOf(".zip/");
	String zip_name,entry_name;
	if(pos<0){
		pos = filename.toLowerCase().indexOf(".epub/");
		if(pos<0){
			System.out.println("zip errpr in retry:"+filename);
			return null;
		}
		zip_name = filename.substring(0,pos+5);
		pos+=6;
		entry_name = filename.substring(pos);
	}else{
		zip_name = filename.substring(0,pos+4);
		pos+=5;
		entry_name = filename.substring(pos);
	}
	System.out.println("zip:"+zip_name+" "+entry_name);
	FileInputStream fis = null;
	ByteArrayOutputStream baos = null;
	byte ret[] = null;

	try{
		fis = new FileInputStream(zip_name);
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry zen;
		for(;;){
			zen = zis.getNextEntry();
			if(zen==null)
				break;
			System.out.println(zip_name+" in zip:"+zen.getName()+" "+zen.isDirectory());
			if(zen.isDirectory()==false){
				if(zen.getName().equals(entry_name)==true){
					break;
				}
			}
			zis.closeEntry();
		}
		if(zen==null){
			return null;
		}
		byte b[];
		int len;
		{
			zen.getName();
			baos = new ByteArrayOutputStream();
			b = new byte[10000];
			for (;;) {
				len = zis.read(b);
				if (len <= 0) {
					break;
				}
				baos.write(b, 0, len);
			}
			ret = baos.toByteArray(); 
			zis.closeEntry();
		}
		return ret;
	}catch(Exception e){
		e.printStackTrace();
	}finally{
		if(fis!=null){
			try{
				fis.close();
			}catch(Exception e){}
		}
		if(baos!=null){
			try{
				baos.close();
			}catch(Exception e){}
		}
	}

	return ret;
}
/**
 * Copies the entry's local header and data to save_filename+".zip" and patches the copy in place.
 * It appends a central record and an end record, overwrites both name copies with 'x', then
 * decompresses into save_filename+".tmp" and deletes the temporary archive.
 */
int old_cut_zip_file_sub(String filename,String save_filename,mhenv mhe){
	String tmp_filename = save_filename+".zip";
	String zf[] = get_zip_name(filename);
	if (zf == null) {
		System.out.println("zip read error is not zip:" + filename);
		return -1;
	}
	String zip_name = zf[0];
	String file_name = zf[1];
	if (get_list_zip(zip_name, mhe) < 0) {
		System.out.println("zip info read error.");
		return -1;
	}
	zip_list_item item;
	item = zip_list.get(new hash_string(file_name));
	
	if (item==null) {
		return -1;
	}
	
	if (open_zip_file(zip_name) < 0) {
		System.out.println("cut zip file zip open error:"+zip_name);
		return -1;
	}
	byte b[] = new byte[30];
	if (read_zip_data(item.offset,b , 30 , 0) < 0) {
		close_zip_file();
		return -1;
	}
	int len = item.len;
	int comp_len = (b[18] & 0xff) + ((b[19] << 8) & 0xff00)
	+ ((b[20] << 16) & 0xff0000) + ((b[21] << 24) & 0xff000000);
	int fnlen = (b[26] & 0xff) + ((b[27] << 8) & 0xff00);
	int extlen = (b[28] & 0xff) + ((b[29] << 8) & 0xff00);
	// If the local header's lengths disagree with the cache, the cached item is corrected and the
	// longer span is used for the copy.
	int len2 = 30+comp_len+fnlen+extlen;
	if(len2!=len){
		System.out.println("zip length error");
		item.fnlen = fnlen;
		item.extlen = extlen;
		item.len = len2;
		len = len2;
	}
	// temp zip file set
	int i;
	if (copy_zip_data(tmp_filename, item.offset, item.len) < 0) {
		close_zip_file();
		return -1;
	}
	int hlen = item.fnlen + 30 + item.extlen;
	byte b2[];
	b2 = new byte[hlen];
	if (read_zip_data(item.offset, b2, hlen , 0) < 0) {
		close_zip_file();
		return -1;
	}
	if (open_zip_tmp(tmp_filename) < 0) {
		System.out.println("tmp zip open error");
	}
	write_tmp_zip(len + 0 , 0x50);
	write_tmp_zip(len + 1 , 0x4b);
	write_tmp_zip(len + 2 , 0x01);
	write_tmp_zip(len + 3 , 0x02);
	write_tmp_zip(len + 4 , b2[4]);
	write_tmp_zip(len + 5 , b2[5]);
	for (i = 0; i < 26; i++) {
		write_tmp_zip(len + 6 + i , b2[4+i]);
	}
	for (i = 0; i < 14; i++) {
		write_tmp_zip(len + 32 + i , 0);
	}
	for (i = 0; i < item.fnlen; i++) {
		write_tmp_zip(len + i + 46 , (byte) 'x');
		write_tmp_zip(30 + i , (byte) 'x');
	}
	for (i = 0; i < item.extlen; i++) {
		write_tmp_zip(item.fnlen + len + i + 46 , b2[item.fnlen+30+i]);
	}
	
	int cd_size = item.fnlen + 46 + item.extlen;
	int p2 = len + cd_size;
	write_tmp_zip(p2 + 0 , 0x50);
	write_tmp_zip(p2 + 1 , 0x4b);
	write_tmp_zip(p2 + 2 , 0x05);
	write_tmp_zip(p2 + 3 , 0x06);
	for (i = 0; i < 4; i++) {
		write_tmp_zip(p2 + 4 + i , 0);
	}
	write_tmp_zip(p2 + 4 + 4 , 1);
	write_tmp_zip(p2 + 4 + 5 , 0);
	write_tmp_zip(p2 + 4 + 6 , 1);
	write_tmp_zip(p2 + 4 + 7 , 0);

	write_tmp_zip(p2 + 4 + 8 , (byte)(cd_size&0xff));
	write_tmp_zip(p2 + 4 + 9 , (byte)((cd_size>>8)&0xff));
	write_tmp_zip(p2 + 4 + 10 , (byte)((cd_size>>16)&0xff));
	write_tmp_zip(p2 + 4 + 11 , (byte)((cd_size>>24)&0xff));

	write_tmp_zip(p2 + 4 + 12 , (byte)(len&0xff));
	write_tmp_zip(p2 + 4 + 13 , (byte)((len>>8)&0xff));
	write_tmp_zip(p2 + 4 + 14 , (byte)((len>>16)&0xff));
	write_tmp_zip(p2 + 4 + 15 , (byte)((len>>24)&0xff));

	write_tmp_zip(p2 + 4 + 16 , 0);
	write_tmp_zip(p2 + 4 + 17 , 0);
	close_zip_tmp();

	try{
		FileInputStream fis = new FileInputStream(tmp_filename);
		ZipInputStream zis = new ZipInputStream(fis);
		zis.getNextEntry();
		BufferedOutputStream bos;
		File fs = new File(save_filename+".tmp");
		File fp = fs.getParentFile();
		if(fp!=null){
			if(fp.exists()==false){
				if(fp.mkdirs()==false){
					System.out.println("mk dirs error in zip copy:"+filename);
				}
			}
		}
		bos = new BufferedOutputStream(new FileOutputStream(fs));
		byte b3[] = new byte[20000];
		for(;;){
			len = zis.read(b3);
			if(len<=0)
				break;
			bos.write(b3,0,len);
		}
		bos.close();
		zis.close();
		fis.close();
		File fs2 = new File(tmp_filename);
		fs2.delete();
	}catch(Exception e){
		System.out.println("zip decode error in copy zip"+e);
		return -1;
	}
	return 1;
}

/**
 * Extracts one entry to the file save_filename+".tmp" without loading it into memory. It copies
 * the 31 bytes before the compressed data plus the data itself into save_filename+".zip" and
 * overwrites those 31 bytes with a synthetic local header named 'Y'. It appends a 69-byte central
 * record and end record, decompresses through ZipInputStream and deletes the temporary archive. It
 * returns 1 on success and -1 otherwise.
 */
int cut_zip_file_sub(String filename, String save_filename, mhenv mhe) {
	String tmp_filename = save_filename + ".zip";
	String zf[] = get_zip_name(filename);
	if (zf == null) {
		System.out.println("zip read error is not zip:" + filename);
		return -1;
	}
	String zip_name = zf[0];
	String file_name = zf[1];
	if (get_list_zip(zip_name, mhe) < 0) {
		System.out.println("zip info read error.");
		return -1;
	}
	zip_list_item item;
	item = zip_list.get(new hash_string(file_name));

	if (item == null) {
		return -1;
	}

	if (open_zip_file(zip_name) < 0) {
		System.out.println("cut zip file zip open error:" + zip_name);
		return -1;
	}
	byte b[] = new byte[30];
	if (read_zip_data(item.offset, b, 30, 0) < 0) {
		close_zip_file();
		System.out.println("read zip data error:" + zip_name);
		return -1;
	}
	int option = (b[6] & 0xff) + ((b[7] << 8) & 0xff00);
	int len = (b[18] & 0xff) + ((b[19] << 8) & 0xff00)
			+ ((b[20] << 16) & 0xff0000) + ((b[21] << 24) & 0xff000000);
	int fnlen = (b[26] & 0xff) + ((b[27] << 8) & 0xff00);
	int extlen = (b[28] & 0xff) + ((b[29] << 8) & 0xff00);
	boolean have_pk0708 = false;
	System.out.println("zip option:" + item.option);
	if ((b[6] & 0x08) != 0) {
		System.out.println("this ZipHeader have PK0708:"+option);
		have_pk0708 = true;
		len = item.comp_len;
	}
	if (len != item.comp_len) {
		System.out.println("zip length error:" + len + " " + item.comp_len);
	}
	// The 31 borrowed bytes must lie inside the file. Offset 0 with empty name and extra gives
	// 0+0+0+30-31 = -1, so that entry is refused.
	if (item.offset + fnlen + extlen + 30 - 31 < 0) {
		System.out.println("zip header error in zut zip file sub");
		return -1;
	}
	// copy the compressed data with 31 bytes of room for a new local header
	int data_ptr = item.offset + fnlen + extlen + 30 - 31;
	// Example: offset 100, name 8, extra 0 and data 500 give data_ptr 107 and data_len 531. File
	// bytes 107-137 become header space in the copy, and the data starts at copy offset 31.
	int data_len = len + 31;
	if (copy_zip_data(tmp_filename, data_ptr, data_len) < 0) {
		close_zip_file();
		return -1;
	}
	// A failure here is only logged; every later write_tmp_zip call then fails and logs on its
	// own.
	if (open_zip_tmp(tmp_filename) < 0) {
		System.out.println("tmp zip open error");
	}

	int i;
	byte b2[] = new byte[31];
	b2[0] = 0x50;
	b2[1] = 0x4b;
	b2[2] = 0x03;
	b2[3] = 0x04;
	b2[4] = (byte) ((item.makever >> 0) & 0xff);
	b2[5] = (byte) ((item.makever >> 8) & 0xff);
	b2[6] = (byte) ((item.option >> 0) & 0xff);
	b2[7] = (byte) ((item.option >> 8) & 0xff);
	
	if (have_pk0708 == true) {
		b2[6] &= 0xf7;
	}
	
	b2[8] = (byte) ((item.comptype >> 0) & 0xff);
	b2[9] = (byte) ((item.comptype >> 8) & 0xff);
	b2[10] = (byte) ((item.date >> 0) & 0xff);
	b2[11] = (byte) ((item.date >> 8) & 0xff);
	b2[12] = (byte) ((item.date >> 16) & 0xff);
	b2[13] = (byte) ((item.date >> 24) & 0xff);
	b2[14] = (byte) ((item.crc32 >> 0) & 0xff);
	b2[15] = (byte) ((item.crc32 >> 8) & 0xff);
	b2[16] = (byte) ((item.crc32 >> 16) & 0xff);
	b2[17] = (byte) ((item.crc32 >> 24) & 0xff);
	b2[18] = (byte) ((len >> 0) & 0xff);
	b2[19] = (byte) ((len >> 8) & 0xff);
	b2[20] = (byte) ((len >> 16) & 0xff);
	b2[21] = (byte) ((len >> 24) & 0xff);
	b2[22] = (byte) ((item.filesize >> 0) & 0xff);
	b2[23] = (byte) ((item.filesize >> 8) & 0xff);
	b2[24] = (byte) ((item.filesize >> 16) & 0xff);
	b2[25] = (byte) ((item.filesize >> 24) & 0xff);
	b2[26] = 1;
	b2[27] = 0;
	b2[28] = 0;
	b2[29] = 0;
	b2[30] = 'Y';
	// write_tmp_zip writes the low 8 bits of its int, so masking keeps each header byte unchanged.
	for (i = 0; i < 31; i++) {
		write_tmp_zip(i, b2[i] & 0xff);
	}

	// central directory entry followed by the end record
	byte cd[] = new byte[69];
	cd[0] = 0x50;
	cd[1] = 0x4b;
	cd[2] = 0x01;
	cd[3] = 0x02;
	cd[4] = 0x10;
	cd[5] = 0;
	for (i = 0; i < 26; i++) {
		cd[6 + i] = b2[i + 4];
	}
	for (i = 32; i < 46; i++) {
		cd[i] = 0x00;
	}
	cd[46] = 'Y';

	int p3 = 47;
	cd[p3 + 0] = 0x50;
	cd[p3 + 1] = 0x4b;
	cd[p3 + 2] = 0x05;
	cd[p3 + 3] = 0x06;
	for (i = 4; i < 8; i++) {
		cd[p3 + i] = 0;
	}
	cd[p3 + 8] = 1;
	cd[p3 + 9] = 0;
	cd[p3 + 10] = 1;
	cd[p3 + 11] = 0;

	// Directory size 47 and directory offset data_len, where the cd bytes are written right after
	// the data.
	cd[p3 + 12] = 47;
	cd[p3 + 13] = 0;
	cd[p3 + 14] = 0;
	cd[p3 + 15] = 0;
	
	cd[p3 + 16] = (byte) (data_len & 0xff);
	cd[p3 + 17] = (byte) ((data_len >> 8) & 0xff);
	cd[p3 + 18] = (byte) ((data_len >> 16) & 0xff);
	cd[p3 + 19] = (byte) ((data_len >> 24) & 0xff);
	
	cd[p3 + 20] = 0;
	cd[p3 + 21] = 0;
	for (i = 0; i < 69; i++) {
		write_tmp_zip(data_len + i, cd[i] & 0xff);
	}

	close_zip_tmp();

	ZipInputStream zis = null;
	BufferedOutputStream bos = null;
	try {
		FileInputStream fis = new FileInputStream(tmp_filename);
		zis = new ZipInputStream(fis);
		// Positions the stream on the single entry, so the reads below return its decompressed
		// bytes.
		zis.getNextEntry();
		File fs = new File(save_filename + ".tmp");
		File fp = fs.getParentFile();
		if (fp != null) {
			if (fp.exists() == false) {
				if (fp.mkdirs() == false) {
					System.out.println("mk dirs error in zip copy:" + filename);
				}
			}
		}
		bos = new BufferedOutputStream(new FileOutputStream(fs));
		byte b3[] = new byte[20000];
		for (;;) {
			len = zis.read(b3);
			if (len <= 0) {
				break;
			}
			bos.write(b3, 0, len);
		}
		bos.close();
		zis.close();
		fis.close();
		File fs2 = new File(tmp_filename);
		// The temporary archive is deleted only on success; on failure it stays in place.
		fs2.delete();
	} catch (Exception e) {
		try{ if(bos != null) bos.close(); if(zis != null) zis.close(); }catch(Exception e2){}
		System.out.println("zip decode error in copy zip:" + e);
		return -1;
	}
	return 1;
}

/**
 * Opens the file for reading and writing, creating it when absent; copy_zip_data writes the file
 * before this is called.
 */
int open_zip_tmp(String filename){
	try{
		tmp_zip_file = new RandomAccessFile(filename,"rw");
	}catch(Exception e){
		tmp_zip_file = null;
		return -1;
	}
	return 1;
}
/**
 * Seeks to ptr and writes one byte; writing past the end extends the file. It returns -1 on error,
 * including when open_zip_tmp failed.
 */
int write_tmp_zip(int ptr , int data){
	try{
		tmp_zip_file.seek(ptr);
		tmp_zip_file.write(data);
	}catch(Exception e){
		System.out.println("zip tmp file write error");
		return -1;
	}
	return 1;
}
int close_zip_tmp(){
	try{
		tmp_zip_file.close();
	}catch(Exception e){
		System.out.println("zip tmp close error");
		return -1;
	}
	return 1;
}

/**
 * Copies len bytes from offset of the open archive into a new file, creating parent directories,
 * in chunks of at most 20000 bytes. Once fewer than 20000 bytes remain, the buffer shrinks to that
 * remainder so the last read does not run past the entry. For len 45000 the reads are 20000, 20000
 * and 5000.
 */
int copy_zip_data(String filename , int offset , int len)
{
	if (zip_file_open_f == 0) {
		System.out.println("dont open zip file");
		return -1;
	}
	byte b[];
	if(len>=20000){
		b = new byte[20000];
	} else {
		b = new byte[len];
	}
	BufferedOutputStream bos = null;
	try{
		File fs = new File(filename);
		File fp = fs.getParentFile();
		if(fp!=null){
			if(fp.exists()==false){
				if(fp.mkdirs()==false){
					System.out.println("mk dirs error:"+filename);
				}
			}
		}
		bos = new BufferedOutputStream(new FileOutputStream(fs));
		zip_access.seek(offset);
		int ptr = 0;
		for(;;){
			int len2 = zip_access.read(b,0,b.length);
			if(len2<=0)
				break;
			bos.write(b, 0, len2);
			ptr += len2;
			if(ptr>=len)
				break;
			len2 = len - ptr;
			if(len2<20000){
				b = new byte[len2];
			}
		}
		bos.close();
	} catch (Exception e) {
		try{ if(bos != null) bos.close(); }catch(Exception e2){}
		System.out.println("read zip error:" + e);
		return -1;
	}
	return 1;
}

/**
 * Lists the immediate children of a directory inside the archive. Each matching name loses the
 * prefix, and anything past its first '/' is cut, so a subdirectory appears once with a trailing
 * '/'. For "a.zip/img/", the entry "img/x/y.png" yields "x/". Prefix matching here is
 * case-sensitive, and the order follows Hashtable enumeration.
 */
String[] get_zip_file_list_sub(String filename , mhenv mhe) {
	String zf[] = get_zip_name(filename);
	if (zf == null) {
		System.out.println("zip read error is not zip:" + filename);
		return null;
	}
	String zip_name = zf[0];
	String file_name = "/" + zf[1];
	if (get_list_zip(zip_name, mhe) < 0) {
		System.out.println("zip info read error.");
		return null;
	}
	Hashtable hash = new Hashtable();
	String name;
	int p;
	for (Enumeration<hash_string> e = zip_list.keys(); e.hasMoreElements();) {
		name = e.nextElement().name;
		if (("/" + name).indexOf(file_name) == 0) {
			name = name.substring(file_name.length() - 1);
			if(name.length()>0){
				p = name.indexOf("/");
				if(p>0){
					name = name.substring(0,p+1);
				}
				hash.put("" + name, "");
			}
		}
	}
	String name_list[] = new String[hash.size()];
	p = 0;
	for (Enumeration e = hash.keys(); e.hasMoreElements();) {
		name_list[p] = (String) e.nextElement();
		p++;
	}
	return name_list;
}

/**
 * Same walk as get_zip_file_list_sub, but each child carries the size and date of the entry that
 * produced it. When several entries share a subdirectory name, the last one enumerated supplies
 * those values.
 */
file_data[] get_zip_file_list2_sub(String filename , mhenv mhe){
	String zf[] = get_zip_name(filename);
	if (zf == null) {
		System.out.println("zip read error is not zip:" + filename);
		return null;
	}
	String zip_name = zf[0];
	String file_name = "/" + zf[1];
	if (get_list_zip(zip_name, mhe) < 0) {
		System.out.println("zip info read error.");
		return null;
	}
	Hashtable hash = new Hashtable();
	String name;
	String sub_name;
	int p;
	zip_list_item item;
	for (Enumeration<hash_string> e = zip_list.keys(); e.hasMoreElements();) {
		name = e.nextElement().name;
		if (("/" + name).indexOf(file_name) == 0) {
			sub_name = name.substring(file_name.length() - 1);
			if(sub_name.length()>0){
				p = sub_name.indexOf("/");
				if(p>0){
					sub_name = sub_name.substring(0,p+1);
				}
				file_data d;
				d = new file_data();
				d.name = "" + sub_name;
				item = zip_list.get(new hash_string(name));
				if(item==null){
					System.out.println("zip error get list");
					continue;
				}
				d.size = item.filesize;
				d.date = get_date_str(item);
				hash.put("" + sub_name, d);
			}
		}
	}
	file_data d_list[] = new file_data[hash.size()];
	p = 0;
	for (Enumeration e = hash.keys(); e.hasMoreElements();) {
		d_list[p] = (file_data)hash.get(e.nextElement());
		p++;
	}
	return d_list;
}

/**
 * Answers from the cached directory: the entry's uncompressed size, or -1 when the path does not
 * name an archive, the listing fails or the entry is absent.
 */
long get_zip_file_size_sub(String filename , mhenv mhe){
	String zf[] = get_zip_name(filename);
	if (zf == null) {
		System.out.println("zip read error is not zip:" + filename);
		return -1;
	}
	String zip_name = zf[0];
	String file_name = zf[1];
	if (get_list_zip(zip_name, mhe) < 0) {
		System.out.println("zip info read error.");
		return -1;
	}
	zip_list_item item = zip_list.get(new hash_string(file_name));
	if (item==null) {
		return -1;
	}
	return item.filesize;
}

/**
 * Returns "" when the path does not name an archive or the listing fails; get_date_str also
 * returns "" for an absent entry.
 */
String get_zip_file_date_sub(String filename , mhenv mhe){
	String zf[] = get_zip_name(filename);
	if (zf == null) {
		System.out.println("zip read error is not zip:" + filename);
		return "";
	}
	String zip_name = zf[0];
	String file_name = zf[1];
	if (get_list_zip(zip_name, mhe) < 0) {
		System.out.println("zip info read error.");
		return "";
	}
	zip_list_item item = zip_list.get(new hash_string(file_name));
	return get_date_str(item);
}

/**
 * Unpacks the DOS fields: the year in date bits 9-15 counts from 1980, the month in bits 5-8 and
 * the day in bits 0-4; hour is time bits 11-15 and minute bits 5-10, and seconds are dropped. A
 * time of 0x6A00 gives 13時16分, with no zero padding.
 */
String get_date_str(zip_list_item item){
	if(item==null)
		return "";
	int date = (item.date >> 16) & 0xffff;
	int time = item.date & 0xffff;
	int year = ((date >> 9)&0x7f)+1980;
	int month = (date >> 5) & 0x000f;
	int day = date&0x001f;
	int hour = (time>>11) & 0x001f;
	int minute = (time>>5) & 0x003f;
	return "" + year + "年" + month + "月" + day + "日 " + hour + "時" + minute + "分";
}

/**
 * Turns backslashes into '/' and searches a lowercased copy, so ".ZIP/" matches too. Both parts
 * are cut from the converted path with its case kept, and a ".zip/" match is used before any
 * ".epub/". For "C:\b\A.ZIP\t\1.txt" the parts are "C:/b/A.ZIP" and "t/1.txt"; a path with neither
 * suffix gives null.
 */
String[] get_zip_name(String filename){
	String zf[] = new String[2];
	filename = filename.replace('\\','/');

	String f = filename.toLowerCase();
	int p;

	p = f.indexOf(".zip/");
	if(p>=0){
		if(p<filename.length()-1){
			zf[0] = filename.substring(0,p+4);
			zf[1] = filename.substring(p+5);
			return zf;
		}
	}

	p = f.indexOf(".epub/");
	if(p>=0){
		if(p<filename.length()-1){
			zf[0] = filename.substring(0,p+5);
			zf[1] = filename.substring(p+6);
			return zf;
		}
	}

	System.out.println("zip file name error:"+filename);
	return null;
}

	/**
	 * Each of these entry points forwards its arguments unchanged to the matching _sub method and
	 * returns that method's result.
	 */
	String get_zip_file_date(String file , mhenv mhe)
	{
		return get_zip_file_date_sub(file,mhe);
	}
	long get_zip_file_size(String file , mhenv mhe)
	{
		return get_zip_file_size_sub(file,mhe);
	}
	file_data[] get_zip_file_list2(String file , mhenv mhe)
	{
		return get_zip_file_list2_sub(file,mhe);
	}
	String[] get_zip_file_list(String file , mhenv mhe)
	{
		return get_zip_file_list_sub(file , mhe);
	}
	int cut_zip_file(String file , String dest , mhenv mhe)
	{
		return cut_zip_file_sub(file,dest,mhe);
	}
	byte[] read_zip_file(String file , mhenv mhe)
	{
		return read_zip_file_sub(file , mhe);
	}
}
