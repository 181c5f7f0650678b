/*
 * Gives one path-based view over files on the SD card, entries inside zip/epub archives (through
 * zip_ac), rar archives (through plugin calls, with a cached listing), pdf pages (shown as virtual
 * files 0.png, 1.png, …), a samba mirror folder and an http cache folder. Most public entry points
 * first pass the path to get_tajyu_name, which rewrites paths through nested archives to extracted
 * copies under mhenv/.arc, then dispatch on the path's form. Listings mark folders, zip and rar
 * files with a trailing slash and are sorted with keys whose digit runs are zero-padded by
 * zero_kakutyo. next_doc and back_doc walk those sorted listings to find the neighbouring document
 * of a wanted type, bounded by a shared step counter. copy_file_enc turns a text document into a
 * UTF-8 file while feeding each line to the novel view.
 */
package mhe.mhenv_free;

import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * One instance holds the rar listing cache, the path-redirect cache and the navigation step
 * counter; only get_tajyu_name and copy_file_arc are synchronized on it.
 */
public class sd_access {
	/**
	 * Result record filled by check_arc: type indexes both arrays, st_ptr is where the search
	 * began and ed_ptr is just past the matched extension.
	 */
	class kakutyousi_data {
		static final int type_zip = 0;
		static final int type_rar = 1;
		static final int type_pdf = 2;
		/**
		 * Lengths of the matched text: ".zip/" and ".rar/" are 5 chars including the slash, ".pdf"
		 * is 4, so type_strlen minus 4 is the slash to drop.
		 */
		final int[] type_strlen ={5,5,4}; 
		/**
		 * Suffixes that replace the extension in the names of extracted copies, so a copied folder
		 * path no longer contains ".zip/" or ".rar/" and check_arc skips it.
		 */
		final String type_str[] = {".$archive_zip$",".$archive_rar$",".$archive_pdf$"};
		int type;
		int st_ptr;
		int ed_ptr;
	}
	
	/**
	 * Every zip and epub path is handed to this object; rar paths are handled in this class.
	 */
	zip_access zip_ac = null;	
	sd_access(){
		zip_ac = new zip_access();
	}
	/**
	 * Returns the text up to and including the last slash, e.g. "/a/b.txt" gives "/a/"; null when
	 * there is no slash.
	 */
	static String get_path(String _fln){
		if(_fln == null) return null;
		int ptr = _fln.lastIndexOf("/");
		if(ptr < 0) return null;
		return _fln.substring(0, ptr+1); 
	}
	/**
	 * Returns the text after the last slash, so "/a/dir/" gives an empty string; null when there
	 * is no slash.
	 */
	static String get_name(String _fln){
		if(_fln == null) return null;
		int ptr = _fln.lastIndexOf("/");
		if(ptr < 0) return null;
		return _fln.substring(ptr+1);
	}
	
	/**
	 * Pairs a display string with its sort key; ordering is by plain String.compareTo on the keys
	 * only.
	 */
	class sort_string implements Comparable<sort_string>{
		String str;
		String key;
		public int compareTo(sort_string arg0) {		
			return key.compareTo(arg0.key);
		}
	}
	
		
	/**
	 * Parsed listing of the rar named by now_file_data_rar; every rar method calls
	 * get_rar_all_list first, so the plugin is queried again only when the archive path changes.
	 */
	ArrayList<file_data> now_rar_list;
	String now_file_data_rar = "";
	/**
	 * Set by copy_file_enc to the length of the file it converts, and reset to 1 at the start of
	 * each call.
	 */
	long enc_file_size = 1;


	
	String[] get_rar_file_list(String fln){
		System.out.println("get rar file list");
		file_data[] files = get_rar_file_list2(fln);
		if(files == null) return null;
		String[] ret =new String[files.length]; 
		for(int i=0;i<files.length;i++) ret[i] = files[i].name;
		return ret;
	}
	
	/**
	 * Reads the listing bytes from the plugin as SJIS text, one entry per newline-terminated line.
	 * In each line the text before the first colon is the entry key and also the hex-coded name,
	 * the number between the last colon and the next space is a packed FAT date/time, and the next
	 * space-delimited number is the size.
	 */
	void get_rar_all_list(String fln){
		if(fln.equals(now_file_data_rar) == true) return;
		// The cache is cleared before the plugin call, so a failed decode leaves now_rar_list null
		// and every caller returns its failure value.
		now_rar_list = null;
		now_file_data_rar = "";
		
		byte[] byt = plugin.rar_get_list(fln,mhenv.apl_context);
		String str;
		try {
			str = new String(byt,"SJIS");
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		now_rar_list = new ArrayList<file_data>();
		int st_ptr=0;
		while(true){
			int ptr = str.indexOf("\n",st_ptr);
			if(ptr < 0) break;
			String line = str.substring(st_ptr, ptr);
			int ptr1 = line.indexOf(":");
			// A line missing any separator ends parsing; entries already read stay in the list,
			// and text after the last newline is never parsed.
			if(ptr1 < 0) break;
			int ptr2 = line.lastIndexOf(":");
			if(ptr2 < 0) break;
			int ptr3 = line.indexOf(" ",ptr2);
			if(ptr3 < 0) break;
			int ptr4 = line.indexOf(" ",ptr3+1);
			if(ptr4 < 0) break;

			file_data fl = new file_data();
			try{
				// The raw key is kept; read_rar_file and cut_rar_file pass it back to the plugin,
				// SJIS-encoded, to select the entry.
				fl.lastaccess = line.substring(0,ptr1);			
				// the entry name is stored as 4-digit hex code units
				char[] ch = new char[ptr1/4];
				// Each group of four hex digits becomes one char, and leftover digits beyond a
				// multiple of four are dropped; e.g. "00410062" gives "Ab".
				for(int i=0;i<ch.length;i++){
					String hstr = line.substring(i*4,i*4+4);
					ch[i] = (char)Integer.parseInt(hstr,16);
				}
				fl.name = new String(ch);
				String name2 = fl.name.toLowerCase();
				// A key ending in '/' marks a folder; names ending in .rar or .zip also get a
				// slash so nested archives are listed as folders.
				if(fl.lastaccess.charAt(fl.lastaccess.length()-1) == '/'){
					fl.name += "/";					
				}else if(name2.endsWith(".rar")){ 
					fl.name += "/";
				}else if(name2.endsWith(".zip")){
					fl.name += "/";
				}
			}catch(Exception ee){
				System.out.println("get rar list name error");
				ee.printStackTrace();
				break;
			}
			// This fallback text stays when the date field does not parse; a bad size likewise
			// stays 0.
			fl.date = "不明";
			try{
				long dt = Long.parseLong(line.substring(ptr2+1,ptr3));  
				fl.date = get_date_str_fat(dt);
			}catch(Exception ee){
				System.out.println("get rar list date error");
				ee.printStackTrace();
			}
			fl.size = 0;
			try{
				fl.size = Long.parseLong(line.substring(ptr3+1,ptr4)); 
			}catch(Exception ee){
				System.out.println("get rar list size error");
				ee.printStackTrace();
			}
			now_rar_list.add(fl);
			// The next line starts just after the newline just consumed.
			st_ptr = ptr+1;			
		}
		// The cache key is set only after the loop ends, so a decode failure leaves it empty and
		// the next call retries.
		now_file_data_rar = fln;
	}
	
	/**
	 * Splits _path at the first ".rar" (case-insensitive) into the archive path and the inner
	 * folder after ".rar/", then returns the direct children of that folder with names relative to
	 * it. For inner "a/" and entries "a/b.txt", "a/c/", "a/c/d.txt", the result is "b.txt" and
	 * "c/".
	 */
	file_data[] get_rar_file_list2(String _path){

		int ptr1 = _path.toLowerCase().indexOf(".rar");
		if(ptr1 < 0) return null;
		String fln = _path.substring(0,ptr1+4);
		String in_rar_path = "";
		// An inner path exists only when text follows the separator; the +5 skips ".rar" and the
		// slash.
		if(ptr1+5 < _path.length()){
			in_rar_path = _path.substring(ptr1+5);
		}
		ArrayList<file_data> list = new ArrayList<file_data>();
		
		get_rar_all_list(fln);
		if(now_rar_list == null) return null;

		for(int i=0;i<now_rar_list.size();i++){
			file_data data = now_rar_list.get(i);
			// indexOf must be 0, i.e. the entry name starts with the inner folder path.
			if(data.name.indexOf(in_rar_path) != 0) continue;
			int ptr = data.name.indexOf("/",in_rar_path.length());
			// A slash anywhere but the last char means the entry lies deeper than one level.
			if(ptr >= 0 && ptr != data.name.length()-1) continue;
			// Drops the folder's own entry.
			if(data.name.equals(in_rar_path)) continue;
			// New objects are made so the cached entries keep their full names.
			file_data f2 = new file_data();
			f2.size = data.size;
			f2.date = data.date;
			f2.name = data.name.substring(in_rar_path.length());			
			list.add(f2); 
		}
		
		file_data[] ret = new file_data[list.size()]; 
		for(int i=0;i<list.size();i++) ret[i] = list.get(i);
		return ret;
	}
	
	/**
	 * Removes one trailing slash; a null, empty or single-char name is returned as is, so "/"
	 * stays "/".
	 */
	String get_del_slash_name(String na){
		if(na == null) return null;
		if(na.length() <= 1) return na;
		if(na.charAt(na.length()-1) == '/'){
			na = na.substring(0,na.length()-1);
		}
		return na;
	}
	
	/**
	 * Finds the entry whose archive path + "/" + name without trailing slash equals _path exactly;
	 * returns 0 when there is no ".rar", no listing or no match.
	 */
	long get_rar_file_size(String _path){
		System.out.println("get rar file size:" + _path);
		int ptr1 = _path.toLowerCase().indexOf(".rar");
		if(ptr1 < 0) return 0;
		String fln = _path.substring(0,ptr1+4);
		String in_rar_path = "";
		if(ptr1+5 < _path.length()){
			in_rar_path = _path.substring(ptr1+5);
		}
		

		
		get_rar_all_list(fln);
		if(now_rar_list == null) return 0;
		
		String rn = fln + "/";
		for(int i=0;i<now_rar_list.size();i++){
			if(_path.compareTo(rn + get_del_slash_name(now_rar_list.get(i).name)) == 0){
				return now_rar_list.get(i).size;
			}
		}

		System.out.println("get rar size error:" + _path);

		return 0;
		
	}
	
	/**
	 * Same exact-match lookup as get_rar_file_size, returning the date text, or the fallback text
	 * on any failure.
	 */
	String get_rar_file_date(String _path){
		int ptr1 = _path.toLowerCase().indexOf(".rar");
		if(ptr1 < 0) return "不明";
		String fln = _path.substring(0,ptr1+4);
		String in_rar_path = "";
		if(ptr1+5 < _path.length()){
			in_rar_path = _path.substring(ptr1+5);
		}
		
		
		get_rar_all_list(fln);
		if(now_rar_list == null) return "不明";
		String rn = fln + "/";
		for(int i=0;i<now_rar_list.size();i++){
			if(_path.compareTo(rn + get_del_slash_name(now_rar_list.get(i).name)) == 0){
				return now_rar_list.get(i).date;
			}
		}
		
		System.out.println("get rar file date error:" + _path);

		return "不明";
	}
	
	/**
	 * Only the first exact match is used; the plugin is given a null output path, so the entry
	 * comes back in memory, and null is returned on any failure.
	 */
	byte[] read_rar_file(String _path){
		int ptr1 = _path.toLowerCase().indexOf(".rar");
		if(ptr1 < 0) return null;
		String fln = _path.substring(0,ptr1+4);
		String in_rar_path = "";
		if(ptr1+5 < _path.length()){
			in_rar_path = _path.substring(ptr1+5);
		}
		
		
		get_rar_all_list(fln);
		if(now_rar_list == null) return null;
		for(int i=0;i<now_rar_list.size();i++){
			file_data data= now_rar_list.get(i);
			if(_path.compareTo(fln + "/" + get_del_slash_name(data.name)) == 0){
				try {
					byte[] ret = plugin.rar_get_data(fln, data.lastaccess.getBytes("SJIS"),null,mhenv.apl_context);
					if(ret == null)	System.out.println("get rar date error(null):" + _path);
										
					return ret;
				} catch (Exception e) {
					e.printStackTrace();
				}	
				return null;
			}
		}
		
		System.out.println("get rar data error:" + _path);

		return null;
		
	}
	
	/**
	 * Same lookup, but the plugin gets _outfile and writes the entry there; parent folders are
	 * created first. Returns 1 once the plugin call returns without an exception, -1 when no entry
	 * matches or an exception is thrown.
	 */
	int cut_rar_file(String _path,String _outfile){
		int ptr1 = _path.toLowerCase().indexOf(".rar");
		if(ptr1 < 0) return -1;
		String fln = _path.substring(0,ptr1+4);
		String in_rar_path = "";
		if(ptr1+5 < _path.length()){
			in_rar_path = _path.substring(ptr1+5);
		}
		
		
		get_rar_all_list(fln);
		if(now_rar_list == null) return -1;
		for(int i=0;i<now_rar_list.size();i++){
			file_data data= now_rar_list.get(i);
			if(_path.compareTo(fln + "/" + get_del_slash_name(data.name)) == 0){
				try {
					File outfl = new File(_outfile); 
					File pr_path_outfl = outfl.getParentFile();
					if(pr_path_outfl != null){
						if(pr_path_outfl.exists() == false){
							if(pr_path_outfl.mkdirs() == false){
								System.out.println("mk dirs error:" + _path);
							}
						}
					}					
					plugin.rar_get_data(fln, data.lastaccess.getBytes("SJIS"),_outfile,mhenv.apl_context);
					return 1;
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}
		
		System.out.println("get rar data error:" + _path);

		return -1;
	}

	
	/**
	 * Removes a file or a whole tree; delete_dir_sub empties each folder before deleting it, since
	 * File.delete fails on a non-empty folder.
	 */
	void delete_dir(String _path){
		delete_dir_sub(new File(_path));
	}
	
	void delete_dir_sub(File __path){
		if(__path.exists() == false) return;
		if(__path.isFile()){
			__path.delete();
		}
		if(__path.isDirectory()){
			File[] files = __path.listFiles(); 
			for(int i=0;i<files.length;i++){				
				delete_dir_sub(files[i]);
			}
			__path.delete();
		}
	}
	
	/**
	 * Returns 1 when the path exists and -1 otherwise, including when building the File throws, as
	 * with a null name.
	 */
	int  exist_file(String fn){
		File f ;
		try{
			f = new File(fn); 
			if(f.exists()){
				return 1;
			}			
		}catch(Exception ex){
			System.out.println("file not exist:" + fn);
		}		
		return -1;
	}
	
	
	/**
	 * Returns 1 whenever no exception is thrown, whatever File.delete reports.
	 */
	int  delete_file(String fn){
		try{
			new File(fn).delete();
			return 1;
		}catch(Exception ex){
			System.out.println("file delete error:" + fn);
		}		
		return -1;
	}

	/**
	 * Paths under sd_path + "mhenv/.smb/" stand for samba files; the part after that prefix is
	 * returned with its leading slash kept. With sd_path "/sd/", "/sd/mhenv/.smb/h/a.txt" gives
	 * "/h/a.txt". Returns null when samba is not installed or the prefix does not start the path.
	 */
	static String check_samba_file(String filename){
		if(mhenv.mhenv_smb_exsist == false){
			System.out.println("mhenv_smb is not installed");
			return null;
		} 
		String path = mhenv.sd_path + "mhenv/.smb/";
		int ptr = filename.indexOf(path);
		if(ptr != 0) return null;

		return filename.substring(path.length()-1);
	}
	
	/**
	 * Returns names only. The order of checks is pdf pages, path redirect, samba, zip/epub, rar,
	 * then a plain folder, and every branch except pdf pages is sorted with sort_fln.
	 */
	String[] get_sd_file_list(String fln,mhenv mh){
		if(fln == null) return null;
		//PDFはページを0.png〜(0から)のファイルとして並べる
		if(fln.toLowerCase().endsWith(".pdf/")){
			// The plugin gets the pdf path without the trailing slash; page names count from 0, so
			// n pages give "0.png" to (n-1).png.
			int n = plugin.pdf_get_page_max(fln.substring(0, fln.length() - 1), mh);
			if(n <= 0) return null;
			String[] ret = new String[n];
			for(int i = 0; i < n; i++) ret[i] = i + ".png";
			return ret;
		}
		// The redirect runs with auto_unzip true, so listing a path through nested archives may
		// extract copies first.
		String fn = get_tajyu_name(fln,true);		
		String fn2 = check_samba_file(fn); 
		if(fn2 != null){
			System.out.println("get file list for samba:" + fn2);
			String[] listStr = mh.samba.get_file_list(fn2);
			if(listStr == null) return null;			
			sort_fln(listStr);
			return listStr;
		}
		String fl_lower = fn.toLowerCase();
		// The tests need the extension past position 0, so a path starting with ".zip/" is listed
		// as a plain folder.
		if(fl_lower.indexOf(".zip/") > 0 || fl_lower.indexOf(".epub/") >0){
			String[] ret = zip_ac.get_zip_file_list(fn,mh);
			if(ret == null) return null;
			sort_fln(ret);
			return ret;
		}else if(fl_lower.indexOf(".rar/") > 0){
			String[] ret = get_rar_file_list(fn);
			if(ret == null) return null;
			sort_fln(ret);
			return ret;
		}
		File [] files;
		try{
			files = new File(fn).listFiles();
		}catch(Exception ex){
			System.out.println("get sd list error");
			return null;
		}
		if(files == null) return null;
		String fls[] = new String[files.length];
		for(int i=0;i<fls.length;i++){
			if(files[i].isDirectory()){
				fls[i] = files[i].getName() + "/";
			}else{
				String name = files[i].getName(); 
				String fn3 = name.toLowerCase();
				int ptr = fn3.lastIndexOf(".zip");
				if(ptr < 0){
					ptr = fn3.lastIndexOf(".rar");
				} 
				// The slash is added only when the match is the last four chars, case-insensitive,
				// e.g. "Book.ZIP" becomes "Book.ZIP/".
				if(ptr >= 0 && ptr == name.length()-4){
					fls[i] = files[i].getName() + "/";
				}else{
					fls[i] = files[i].getName(); 
				}
			}
		}
		sort_fln(fls);
		return fls;
	}
	
	/**
	 * Builds a sort_key for each entry, sorts the array in place, and reverses it when cl is 1.
	 * sort_mode 1 puts the date text before the lowercase name, 2 the size, 3 the extension, and
	 * any other value uses the name alone.
	 */
	void  sort_file_data(file_data[] _lst,int sort_mode,int cl){
		int cnt = _lst.length;

		for(int i=0;i<cnt;i++){
			String fn = _lst[i].name.toLowerCase();
			int len = fn.length();
			switch(sort_mode){
			case 1:
				fn =  _lst[i].date + fn;
				break;
			case 2:
				// Digit padding below makes sizes compare as numbers: "900" becomes "0000000900"
				// and "1000" becomes "0000001000".
				fn = _lst[i].size + fn;
				break;
			case 3:
				int ptr = fn.lastIndexOf(".");
				if(ptr < 0) fn = (char)0xffff + fn; 
				else{
					int ptr2 = fn.lastIndexOf("/");
					if(ptr2 < 0 || ptr2 < ptr-1){
						fn = fn.substring(ptr) +fn;
					}else{
						fn = (char)0xffff + fn;
					}
				}
				break;
			default:
				break; 
			}
			// directories sort in front of files
			if(len > 0){
				// Char 0 in front makes folders sort before every file; the test uses the name's
				// own last char, not the prefixed key.
				if(_lst[i].name.charAt(len-1) == '/') fn =(char)0 + fn;
			}
			String fn_out = zero_kakutyo(fn);
			_lst[i].sort_key = fn_out;

		}
		Arrays.sort(_lst);
		// Reversing after the sort also moves the folders to the end.
		if(cl == 1){ //reverse
			for(int i=0;i<cnt/2;i++){
				file_data ta = _lst[i];
				_lst[i] = _lst[cnt-i-1];
				_lst[cnt-i-1] = ta;
			}
		}

		return ;		
	}
	
	/**
	 * Appends a slash to names ending exactly in ".zip" or ".rar", case-sensitive, so they browse
	 * as folders.
	 */
	void  check_arcive(file_data[] _lst){
		for(int i=0;i<_lst.length;i++){
			String fn = _lst[i].name;
			if(fn.endsWith(".zip")) _lst[i].name += "/";
			else if(fn.endsWith(".rar")) _lst[i].name += "/";
		}
		return;
	}
	
	
	file_data[]  get_sd_file_list2(String fln,int sort_mode,int cl,mhenv mh){
		if(fln == null) return null;
		String fn = get_tajyu_name(fln,true);
		return get_sd_file_list2_sub(fn,sort_mode,cl,mh);
	}

	/**
	 * Same dispatch as get_sd_file_list but returns file_data with date and size, sorted by
	 * sort_file_data; pdf pages keep the order sort_fln gave.
	 */
	file_data[]  get_sd_file_list2_sub(String fn,int sort_mode,int cl,mhenv mh){
		if(fn == null) return null;		
		//PDFはページの一覧(日付と大きさはPDFのもの)
		if(fn.toLowerCase().endsWith(".pdf/")){
			String[] pg = get_sd_file_list(fn, mh);
			if(pg == null) return null;
			file_data[] ret = new file_data[pg.length];
			for(int i = 0; i < pg.length; i++){
				ret[i] = new file_data();
				ret[i].name = pg[i];
				// fn ends in ".pdf/", so each page path is reduced by get_file_date and
				// get_file_size to the pdf itself.
				ret[i].date = get_file_date(fn + pg[i], mh);
				ret[i].size = get_file_size(fn + pg[i], mh);
			}
			return ret;
		}
		String fn2 = check_samba_file(fn); 
		if(fn2 != null){
			System.out.println("get file list2 for smb:" + fn2);
			file_data[] listData = mh.samba.get_file_list2(fn2);
			if(listData == null) return null;
			check_arcive(listData);
			sort_file_data(listData,sort_mode,cl);
			return listData;
		}
		
		String fl_lower = fn.toLowerCase();
		if(fl_lower.indexOf(".zip/") > 0 || fl_lower.indexOf(".epub/") >0){
			file_data[] ret = zip_ac.get_zip_file_list2(fn,mh);
			if(ret == null) return null;
			check_arcive(ret);
			sort_file_data(ret,sort_mode,cl);
			return ret;
		}if(fl_lower.indexOf(".rar/") > 0){			
			file_data[] ret = get_rar_file_list2(fn);
			if(ret == null) return null;
			sort_file_data(ret,sort_mode,cl);
			return ret;
		}
		File [] files;
		try{
			files = new File(fn).listFiles();
		}catch(Exception ex){
			System.out.println("get sd list error");
			return null;
		}
		if(files == null) return null;
		file_data fls[] = new file_data[files.length];
		for(int i=0;i<fls.length;i++){
			fls[i] = new file_data();
			if(files[i].isDirectory()){
				fls[i].name = files[i].getName() + "/";
				fls[i].date = get_date_str(files[i].lastModified());
				fls[i].size = files[i].length(); 
			}else{
				String name = files[i].getName();
				fls[i].date = get_date_str(files[i].lastModified());
				fls[i].size = files[i].length(); 
				
				String fn3 = name.toLowerCase();
				int ptr = fn3.lastIndexOf(".zip");
				if(ptr < 0){
					ptr = fn3.lastIndexOf(".rar");
				} 
				if(ptr >= 0 && ptr == name.length()-4){
					fls[i].name = files[i].getName() + "/";
				}else{
					fls[i].name = files[i].getName(); 
				}
			}
		}		
		sort_file_data(fls, sort_mode,cl);

		return fls;
	}
	
	/**
	 * Redirects the path, then measures it; -1 for null.
	 */
	long  get_file_size(String fln, mhenv mh){
		if(fln == null) return -1;
		String fn = get_tajyu_name(fln,true);
		return get_file_size_sub(fn , mh);
	}
	
	long  get_file_size_sub(String fln, mhenv mh){
		if(fln == null) return -1;
		String fn = fln;
		long ret = -1;
		int ptr = fn.toLowerCase().lastIndexOf(".pdf/");
		// a page image inside a pdf is measured as the pdf itself
		if(ptr >= 0 && fn.endsWith(".png") == true){
			// Applies only when no slash follows ".pdf/", i.e. a page directly inside the pdf:
			// "/a/b.pdf/3.png" becomes "/a/b.pdf".
			if(fn.indexOf("/",ptr+5) < 0){
				fn = fn.substring(0,ptr+4);
			}
		}  
		
		String fn2 = check_samba_file(fn); 
		if(fn2 != null){
			System.out.println("get file list2 for smb:" + fn2);
			return mh.samba.get_file_size_direct(fn2);
		}
		
		String fl_lower = fn.toLowerCase();
		if(fl_lower.indexOf(".zip/") > 0 || fl_lower.indexOf(".epub/") >0){
			return zip_ac.get_zip_file_size(fn,mh);
		}else if(fl_lower.indexOf(".rar/") > 0){
			return get_rar_file_size(fn); 
		}
		
		
		File f ;
		try{
			f = new File(fn);
			// File.length gives 0 for a missing file, so -1 comes back only when an exception is
			// thrown.
			ret = f.length(); 			
		}catch(Exception ex){
			System.out.println("sd open error get_file_size_sub:" + ex);
		}
		return ret;		
	}
	
	/**
	 * Returns 1 whenever no exception is thrown, whatever renameTo reports; copy_file_arc checks
	 * only this value.
	 */
	int rename_file(String fn, String dst_fn, mhenv mh){
		if(fn == null) return -1;
		try{			
			new File(fn).renameTo(new File(dst_fn));
			return 1;
		}catch(Exception ex){
			System.out.println("sd rename error:" + ex);
		}
		return -1;
	}
	/**
	 * The pdf-page reduction runs before the redirect here, while get_file_size_sub applies it
	 * after.
	 */
	String  get_file_date(String fln, mhenv mh){
		if(fln == null) return "";
		String fn0 = fln;
		int ptr = fn0.toLowerCase().lastIndexOf(".pdf/");
		// a page image inside a pdf takes the date of the pdf itself
		if(ptr >= 0 && fn0.endsWith(".png") == true){
			if(fn0.indexOf("/",ptr+5) < 0){
				fn0 = fn0.substring(0,ptr+4);
			}
		}  
		String fn = get_tajyu_name(fn0,true);
		return get_file_date_sub(fn , mh);
	}
	
	/**
	 * Samba dates come straight from the share. A path going past ".zip/" or ".rar/" asks for the
	 * entry's date, and on an empty answer falls back to the archive file's own date.
	 */
	String  get_file_date_sub(String fln, mhenv mh){
		if(fln == null) return "";
		String fn = fln;
		
		String fn2 = check_samba_file(fn); 
		if(fn2 != null){
			System.out.println("get file list2 for smb:" + fn2);
			return mh.samba.get_file_date_direct(fn2);
		}
		
		
		String fl_lower = fn.toLowerCase();
		int ptr = fl_lower.indexOf(".zip/"); 
		// A path ending in ".zip/" names the archive itself, so the file date is used instead of
		// an entry date.
		if(ptr > 0 && ptr != fn.length()-5){
			String str1 = zip_ac.get_zip_file_date(fn,mh);
			if(str1.length() > 0) return str1;
			fn = fn.substring(0, ptr+4);
			
		}
		ptr = fl_lower.indexOf(".rar/"); 
		if(ptr > 0 && ptr != fn.length()-5){
			String str1 = get_rar_file_date(fn);
			if(str1.length() > 0) return str1;
			fn = fn.substring(0, ptr+4);
		}
		
		
		File f ;
		try{
			f = new File(fn);
			// A missing file has lastModified 0, giving the text for the epoch rather than an
			// exception.
			return get_date_str(f.lastModified());			
		}catch(Exception ex){
			System.out.println("sd open error get_file_date_sub:" + ex);
		}
		return "";
	}
	
	/**
	 * Local time, fields without zero padding: year, 年, month counted from 1, 月, day, 日 and a
	 * space, hour 0-23, 時, minute, 分.
	 */
	String get_date_str(long datel){
		try{
			Calendar cal =  Calendar.getInstance();
			cal.setTimeInMillis(datel);
			return  cal.get(Calendar.YEAR) + "年" + 
					( cal.get(Calendar.MONTH) +1) + "月" + 
					cal.get(Calendar.DAY_OF_MONTH) + "日 " +
					cal.get(Calendar.HOUR_OF_DAY) + "時" + 
					cal.get(Calendar.MINUTE) + "分"
					; 
		}catch(Exception e){
			return "";
		}
	}
	/**
	 * Parses get_date_str text back into a count of minutes that treats every month as 31 days and
	 * every year as 12 such months. The count is not epoch time but keeps the order of dates, and
	 * one hour is 60. Returns 0 when a marker is missing or a field does not parse.
	 */
	long get_date_long(String date_str){
		try{
			int ptr1 = date_str.indexOf("年");
			if(ptr1 < 0) return 0;
			int ptr2 = date_str.indexOf("月",ptr1);
			if(ptr2 < 0) return 0;
			int ptr3 = date_str.indexOf("日 ",ptr2);
			if(ptr3 < 0) return 0;
			int ptr4 = date_str.indexOf("時",ptr3);
			if(ptr4 < 0) return 0;
			int ptr5 = date_str.indexOf("分",ptr4);
			if(ptr5 < 0) return 0;
		
			int year = Integer.parseInt(date_str.substring(0,ptr1)); 
			int mon = Integer.parseInt(date_str.substring(ptr1+1,ptr2));
			int day = Integer.parseInt(date_str.substring(ptr2+1,ptr3));
			int hour = Integer.parseInt(date_str.substring(ptr3+2,ptr4));
			int min = Integer.parseInt(date_str.substring(ptr4+1,ptr5));
		
			return ((year-1970) *12L*31L*24L*60L + mon*31L*24L*60L + day*24L*60L + hour*60L + min);  
		}catch(Exception ex){
			System.out.println("get date long errot " + date_str);
			ex.printStackTrace();
		}
		return 0;
	}
	
	// converts a packed FAT date/time value
	String get_date_str_fat(long datel){
		// High 16 bits hold the date and low 16 the time. The date holds years since 1980 in bits
		// 9-15, the month in bits 5-8 and the day in bits 0-4; the time holds the hour in bits
		// 11-15 and the minute in bits 5-10, and seconds are dropped. E.g. date 0x0021 gives
		// 1980年1月1日.
		int date = (int)((datel >> 16) & 0xffff);
		int time = (int)(datel & 0xffff);
		return 1980+((date >> 9)&127) + "年"+ 
			((date >> 5)&15) + "月"+
			(date & 31) + "日 "+ 
			((time >> 11)&31) + "時"+
			((time >> 5)&63) + "分";
	}
	
	byte[]  read_sd_file(String fln, mhenv mh){
		if(fln == null) return null;
		String fn = get_tajyu_name(fln,true);
		String fn2 = check_samba_file(fn); 
		if(fn2 != null){
			System.out.println("read file for samba:" + fn2);
			return mh.samba.read_file(fn2);
		}
		
		String fl_lower = fn.toLowerCase();
		if(fl_lower.indexOf(".zip/") > 0 || fl_lower.indexOf(".epub/") >0){
			return zip_ac.read_zip_file(fn,mh);
		}else if(fl_lower.indexOf(".rar/") > 0){
			return read_rar_file(fn); 
		}
		
		if(fn.indexOf("http://") == 0){
			if(fn.length() <= 7) return null;			
			String http_base = mhenv.sd_path + "mhenv/.http/";
			String target_fn = http_base + fn.substring(7);
			// Rejects names whose canonical path leaves the cache folder, such as one with
			// "../..", returning null.
			if(is_inside_dir(http_base, target_fn) == false){
				System.out.println("http cache path error:" + fn);
				return null;
			}
			byte[] ret = read_sd_file(target_fn,mh);
			if(ret != null) return ret;
			if(http_access.get_url_page_to_sd(fn, target_fn, mh) < 0) return null;
			return read_sd_file(target_fn,mh);
		}
		
		
		byte[] ret = null;
		InputStream input = null;
		try{
			File f = new File(fn);
			// The buffer is sized to the file length and filled by a single read call.
			byte[] buf = new byte[(int)f.length()];
			input = new FileInputStream(f);
			input.read(buf);
			try{
				input.close();
			}catch(Exception ex){
				System.out.println("file close error");
			}
			ret = buf;
		}catch(Exception ex){
			try{ if(input != null) input.close(); }catch(Exception ex2){}
			System.out.println("sd open error read_sd_file:" + ex);
		}		
		return ret;
	}
	
	/**
	 * Canonical paths resolve ".." and links; a separator is appended before the prefix test, so
	 * "/c/.http2" does not count as inside "/c/.http". Any exception gives false.
	 */
	private static boolean is_inside_dir(String base, String target){
		try{
			String b = new File(base).getCanonicalPath();
			String t = new File(target).getCanonicalPath();
			return t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Creates missing parent folders and overwrites the file; a mkdirs failure is only logged, and
	 * the write's own exception returns -1.
	 */
	int write_data(String fn,byte[] data){
		if(fn == null) return -1;
		OutputStream f = null;
		try{
			File outfl = new File(fn);
			File pr_path_outfl = outfl.getParentFile();
			if(pr_path_outfl != null){
				if(pr_path_outfl.exists() == false){
					if(pr_path_outfl.mkdirs() == false){
						System.out.println("mk dirs error:" + fn);
					}
				}
			}
			f = new FileOutputStream(outfl);
			f.write(data);
			f.close();
		}catch(Exception ex){
			try{ if(f != null) f.close(); }catch(Exception ex2){}
			System.out.println("sd write error:" + ex);
			return -1;
		}
		return 1;
	}
	
	/**
	 * Same as write_data, but opens the stream in append mode.
	 */
	int append_data(String fn,byte[] data){
		if(fn == null) return -1;
		OutputStream f = null;
		try{
			File outfl = new File(fn);
			File pr_path_outfl = outfl.getParentFile();
			if(pr_path_outfl != null){
				if(pr_path_outfl.exists() == false){
					if(pr_path_outfl.mkdirs() == false){
						System.out.println("mk dirs error:" + fn);
					}
				}
			}
			f = new FileOutputStream(outfl,true);
			f.write(data);
			f.close();
		}catch(Exception ex){
			try{ if(f != null) f.close(); }catch(Exception ex2){}
			System.out.println("sd write error:" + ex);
			return -1;
		}
		return 1;
	}
	
	// pads every run of digits to at least 10 digits so that numbers sort naturally
	String zero_kakutyo(String filename){
		// Copies non-digit text unchanged and left-pads each digit run to 10 digits, e.g. "p12a3"
		// gives "p0000000012a0000000003".
		int slen = filename.length();

		String ret = "";
		int start_ptr = 0;
		for(int i=0;i<slen;i++){
			char ch =  filename.charAt(i);
			if( ch >= '0' && ch <= '9'){
				ret += filename.substring(start_ptr,i);
				
				int ptr=i;
				for(i++;i<slen;i++){
					ch = filename.charAt(i);
					if( ch >= '0' && ch <= '9'){
						continue;
					}
					break;
				}
				
				String str2 = "0000000000" + filename.substring(ptr,i);
				int ln = i-ptr;
				if(ln <= 10) ln = 10;
				// Runs longer than 10 digits are kept whole, since ln then equals the run length.
				str2 = str2.substring(str2.length()-ln);
				ret += str2; 
				
				start_ptr = i;
				// Steps back one, so the outer loop's increment lands on the char that ended the
				// run.
				i--;				
			}
		}
		ret += filename.substring(start_ptr);
		return ret;
	}
	
	/**
	 * Sorts in place by the lowercase name, with char 0 in front of folder names and padded
	 * digits; null arrays and arrays with fewer than two entries are left alone. Arrays.sort on
	 * objects is stable, so equal keys keep their input order.
	 */
	public void sort_fln(String[] lst){
		if(lst == null) return;
		if(lst.length <= 1) return;
		int cnt = lst.length;
		sort_string[] lst2 = new sort_string[cnt];
		for(int i=0;i<cnt;i++){
			lst2[i]= new sort_string();
			lst2[i].str = lst[i];
			lst2[i].key = lst[i].toLowerCase();
			int len = lst[i].length();
			if(len > 0){
				if(lst2[i].key.charAt(len-1) == '/') lst2[i].key = (char)0 + lst2[i].key;
			}
			lst2[i].key = zero_kakutyo(lst2[i].key);
		}
		Arrays.sort(lst2);
		for(int i=0;i<cnt;i++){
			lst[i] = lst2[i].str; 
		}
		return;
	}


	
	/**
	 * Plain files only, without redirect. size is clamped to the bytes left after pos: a 3000-byte
	 * file read from 0 with size 10000 gives 3000 bytes; any exception returns null.
	 */
	byte[]  read_sd_file_cut(String fln,int pos,int size,mhenv mh){
		if(fln == null) return null;
		RandomAccessFile file = null;
		byte[] buf;
		try{
			File f = new File(fln);
			long sd_size = f.length();
			if(pos + size >= sd_size) size = (int)(sd_size-pos);
			
			buf = new byte[size];
			file = new RandomAccessFile(fln,"r");		
			file.seek(pos);
			file.read(buf);
			file.close();
		}catch(Exception ex){
			try{ if(file != null) file.close(); }catch(Exception ex2){}
			System.out.println("sd open error read_sd_file_cut:" + ex);
			return null;
		}
		return buf;
	}
	
	/**
	 * Buffered copy in 1 KB steps, overwriting dst; the loop stops when read returns -1, and any
	 * exception returns -1.
	 */
	int  copy_file(String src,String dst){
		if(src == null) return -1;
		if(dst == null) return -1; 
		BufferedOutputStream fos_bytes = null;
		BufferedInputStream fis_bytes = null ;
		byte[] buf = new byte[1024]; 
		try{
			File src_fl = new File(src);
			File dst_fl = new File(dst);
			
			fis_bytes=new BufferedInputStream(new FileInputStream(src_fl));
			fos_bytes= new BufferedOutputStream(new FileOutputStream(dst_fl));
			while(true){
				int len = fis_bytes.read(buf);
				if(len <= 0) break;
				fos_bytes.write(buf,0,len);
			}
			fos_bytes.close();
			fis_bytes.close();
			
		}catch(Exception ex){
			try{

				if(fos_bytes != null) fos_bytes.close();
				if(fis_bytes != null) fis_bytes.close();
			}catch(Exception eee){
				
			}
			ex.printStackTrace();
			System.out.println("sd copy error:" + ex);
			return -1;
		}
		return 1;

	}
	
	/**
	 * Converts a text document into the UTF-8 file outfile + "." + encode + "_txt" and hands each
	 * written line with its byte range to novel.add_line. The source is the redirected path, a
	 * samba copy, the http cache, or a zip/rar entry extracted to outfile + ".tmp", which is
	 * deleted at the end. Returns the detected code name, or "SJIS" when the reader falls back to
	 * SJIS, and null on failure.
	 */
	String copy_file_enc(String fn,String outfile,BufferedOutputStream buf_out,mhenv mh){
		fn = get_tajyu_name(fn,true);
		get_bytes_c utf8 = new get_bytes_c();
		enc_file_size =1;
		int samba_flg=0;
		String fn2 = check_samba_file(fn); 
		if(fn2 != null){
			System.out.println("read file for samba:" + fn2);
			String smb_path = mhenv.sd_path + "/mhenv/.smb" + fn;
			if(exist_file(smb_path) > 0){
				delete_file(smb_path);
			}
			int ret = mh.samba.copy_file(fn2,fn);
			if(ret < 0){
				System.out.println("smb copy file error:" + fn2);
				return null;
			}
			// After a samba copy fn is a plain local file, so the archive branches below are
			// skipped.
			samba_flg=1;
		}
		
		if(fn == null){
			System.out.println("fn null error");
			return null;
		}
		if(outfile == null ){
			System.out.println("outfile null error");
			return null;
		}
		if(fn.startsWith("http://")){
			//read_sd_fileがmhenv/.httpに取ってきたものを読む
			if(read_sd_file(fn, mh) == null) return null;
			// read_sd_file fills the cache; fn then points at the cached file with the same
			// mapping read_sd_file uses.
			fn = mhenv.sd_path + "mhenv/.http/" + fn.substring(7);
		}
		int org_fl_flg = 0;
		if(samba_flg == 0 && fn.toLowerCase().indexOf(".zip/") > 0){
			 int ret = zip_ac.cut_zip_file(fn, outfile,mh);
			 if(ret < 0){
				System.out.println("zip copy error");
				return null; 
			 }
			 // The extracted zip entry is read from outfile + ".tmp", the same name the rar branch
			 // writes to.
			 fn = outfile+".tmp";
			 org_fl_flg = 1;
		}else if(samba_flg == 0 && fn.toLowerCase().indexOf(".rar/") > 0){
			int ret = cut_rar_file(fn, outfile + ".tmp");
			if(ret < 0){
				System.out.println("rar copy error");
				return null; 
			}
			fn = outfile + ".tmp";
			org_fl_flg = 1;
		}	
		
		// The first 10000 bytes are used to detect the text encoding; SJIS is assumed when none is
		// found.
		byte[] buf = mh.sd.read_sd_file_cut(fn,0,10000,mh);
		if(buf == null){
			System.out.println("sd read error in copy_file_enc");
			return null;
		}
		
		String code = novel_data.GetCode(buf);
		if(code  == null ) code = "SJIS";
		String out_code = "SJIS";
		String encode = mh.mheview.novel.encode;
		// When the option chosen is the auto-detect one, the detected code is used; otherwise the
		// chosen name is used.
		if(mh.mheview.novel.encode.equals("自動判別")){
			encode = code;
		}
		
		InputStream st_sd = null;
		BufferedOutputStream fos_bytes = null;
		BufferedReader reader = null;
		InputStreamReader st_rd = null;
		try{			
			
			File f = new File(fn);
			st_sd = new FileInputStream(f);

			enc_file_size = f.length();
			
			System.out.println("encode:"+encode);
			// An unknown charset name throws; reading then falls back to SJIS and out_code stays
			// "SJIS".
			try{
				st_rd = new InputStreamReader(st_sd,encode);
				out_code = code;
			}catch(Exception re){
				st_rd = new InputStreamReader(st_sd,"SJIS");
				System.out.println("encord type error");
			}
			reader = new BufferedReader(st_rd);
			
			// E.g. outfile "/c/book" with encode "UTF-8" writes "/c/book.UTF-8_txt".
			File f_txt = new File(outfile+"."+encode+"_txt");
			File pr_path_txt= f_txt.getParentFile();
			if(pr_path_txt != null){
				if(pr_path_txt.exists() == false){
					if(pr_path_txt.mkdirs() == false){
						System.out.println("mk dirs error:" + outfile);
					}
				}
			}
			fos_bytes = new BufferedOutputStream(new FileOutputStream(f_txt));
						
			// Holds annotation-only lines, each followed by the marker char, until the next
			// ordinary line is reached.
			String str="";
			// out_size is the running byte total; out_count is where the current line's bytes
			// start, so add_line gets the start and end offset of each line. readLine strips line
			// ends and none are written back.
			int out_size=0;
			int out_count=0;
			while(true){
				String str2;
				
				try{
					str2 = reader.readLine();
				}catch(Exception ex){
					System.out.println("copy sd file enc error:" + ex);
					fos_bytes.flush();
					fos_bytes.close();
					reader.close();
					st_sd.close();
					return null;
				}catch(OutOfMemoryError ex2){
					System.out.println("copy sd file enc error:" + ex2);
					fos_bytes.flush();
					fos_bytes.close();
					reader.close();
					st_sd.close();
					return null;
				}
				if(str2 == null){
					// At end of input, pending annotation lines are written with their final
					// marker changed to "\n", and an extracted temp file is deleted.
					if(str.endsWith("\206")){
						str = str.substring(0,str.length()-1) + "\n";  
					}
					utf8.getUtf8(str);
					
					fos_bytes.write(utf8.str_bytes,0,utf8.str_bytes_len);
					
					out_size += utf8.str_bytes_len;
					if(mh.mheview.novel.add_line(out_count, out_size, str,buf_out)<0){
						fos_bytes.flush();
						fos_bytes.close();
						reader.close();
						return null;
					}
					if(org_fl_flg == 1){
						File del_fl = new File(fn);
						del_fl.delete();
					}
					break;
				}
				// annotation-only lines are joined to the following line
				if(str2.length() > 3 && str2.charAt(0) == '\uff3b' && str2.charAt(1)=='\uff03' && novel_data.check_tyuuki_only(str2,0,str2.length()) > 0){
					// A line counts when it is longer than 3 chars, starts with fullwidth '［' and
					// '＃', and check_tyuuki_only is positive. Lines A (annotation) then B are
					// written as one record: A, marker, B.
					str += str2.substring(0,str2.length())+"\206";
					continue;
				}
				if(str.length() > 0){
					str2 = str + str2;
					str = "";
				}				
				utf8.getUtf8(str2);				
				fos_bytes.write(utf8.str_bytes,0,utf8.str_bytes_len);

				out_size += utf8.str_bytes_len;
				if(mh.mheview.novel.add_line(out_count, out_size, str2,buf_out)<0){
					fos_bytes.flush();
					fos_bytes.close();
					reader.close();
					return null;
				}
				
				// The next line's range starts where this one ended.
				out_count = out_size;
			}
			
			try{
				fos_bytes.flush();
				fos_bytes.close();
				try{
					reader.close();
				}catch(Exception ex3){
					ex3.printStackTrace();
					System.out.println("bufferreader close error in sd");
				}
				st_rd.close();
				st_sd.close();
			}catch(Exception ex){
				ex.printStackTrace();
				System.out.println("close error in sd");
			}
			return out_code;
		}catch(Exception ex){
			ex.printStackTrace();
			if(fos_bytes != null){
				try{
					fos_bytes.flush();
					fos_bytes.close();
				}catch(Exception ex2){
					System.out.println("sarani error 1");
					return null;
				}
			}


			if(reader != null){
				try{
					reader.close();
				}catch(Exception ex3){
					ex3.printStackTrace();
					System.out.println("sarani error 2");
				}
			}
			
			if(st_rd != null){
				try{
					st_rd.close();
				}catch(Exception ex3){
					
					try{
						System.out.println("file close error");
					}catch(Exception ex5){
						System.out.println("sarani error 1");
						return null;
					}
				}
			}
			
			if(st_sd != null){
				try{
					st_sd.close();
				}catch(Exception ex4){
					
					System.out.println("file close error");
				}
			}
			return null;
		}
	}
	
	/**
	 * type 2 accepts any known kind, type 0 text or pdf, type 1 picture or pdf; returns 1 on a
	 * match and -1 otherwise.
	 */
	static int check_type(String file_name,int type){
		int extype = check_type_sub(file_name);
		if(type == 2){
			if(extype >= 0) return 1;
			else return -1;
		}else if(type == 0){
			if(extype == 0) return 1;
			else if(extype == 2) return 1;
			else return -1;
		}else if(type == 1){
			if( extype == 1) return 1;
			else if(extype == 2) return 1;
			else return -1;
		}
		return -1;
	}
	
	//extype 0 =text  1= picture 2 = pdf
	static int check_type_sub(String file_name){
		// The extension is the text after the last dot, lowercase: "a.tar.gz" gives "gz" and -1,
		// and a folder name keeps its slash after the dot, so it also gives -1.
		file_name = file_name.toLowerCase();
		int exptr = file_name.lastIndexOf(".");
		if(exptr <0) return -1;
		String ex = file_name.substring(exptr+1);
		if (ex.compareTo("txt") == 0) return 0;
		if (ex.compareTo("text") == 0) return 0;
		if (ex.compareTo("html") == 0) return 0;
		if (ex.compareTo("htm") == 0) return 0;
		if (ex.compareTo("jpg") == 0) return 1;
		if (ex.compareTo("png") == 0) return 1;
		if (ex.compareTo("bmp") == 0) return 1;
		if (ex.compareTo("gif") == 0) return 1;
		if (ex.compareTo("giff") == 0) return 1;
		if (ex.compareTo("jpeg") == 0) return 1;
		if (ex.compareTo("pdf") == 0) return 2;
		return -1;		
	}
	
	/**
	 * The redirect runs with auto_unzip false, so navigation never extracts copies; the listing is
	 * name-ordered, ascending.
	 */
	file_data[] get_sd_file_list_sub(String path,int type1,int type2,mhenv mh){
		if(path == null) return null;
		path = get_tajyu_name(path,false);
		file_data[] ret = get_sd_file_list2_sub(path, 0, 0, mh);
		if(ret == null){
			// an unlisted pdf is shown as a single virtual page
			if(path.toLowerCase().endsWith(".pdf/") ==true){
				ret = new file_data[1];
				ret[0] = new file_data();
				ret[0].name = "0.png";
			}
		}

		return ret;
	}

	String next_doc(String path, int search_type, mhenv mh,int recur_flg){
		//pdf直接読み込み用に仮想ファイル名を追加
		if(path.toLowerCase().endsWith(".pdf") == true){				
			path = path + "/x0x.png";    
		}
		String ret = next_doc_sub( path, search_type, mh, recur_flg);
		System.out.println("next ret:" + ret);
		return ret;
	}
	
	String back_doc(String path, int search_type, mhenv mh,int recur_flg){
		//pdf直接読み込み用に仮想ファイル名を追加
		if(path.toLowerCase().endsWith(".pdf") == true){				
			path = path + "/x0x.png";    
		}
		String ret = back_doc_sub( path, search_type, mh, recur_flg);
		System.out.println("back ret:" + ret);
		return ret;
	}
	
	/**
	 * Step counter shared by one navigation: reset when recur_flg is 0, and increased by each
	 * climb and each folder search; past max_limit (400) the search gives null.
	 */
	int max_count=0;
	int max_limit=400;
	
	/**
	 * Splits the path into parent folder and name, taking a trailing slash as part of a folder
	 * name, finds the name in the sorted parent listing, then scans later entries: folders are
	 * searched depth-first and files are returned when check_type matches. If nothing is found, it
	 * climbs to the parent.
	 */
	String next_doc_sub(String path, int search_type, mhenv mh,int recur_flg){
		if(path == null) return null;
		
		if(recur_flg == 0){
			max_count=0;
		}else{
			max_count++;
			if(max_count > max_limit) return null;
		}
		System.out.println("next_doc:" + path);

		int ptr;
		ptr = path.lastIndexOf("/");
		if(path.charAt(path.length()-1) == '/'){
			ptr = path.lastIndexOf("/",path.length()-2);
		}
		if(ptr < 0) {
			System.out.println("next doc err1");
			return null;
		}
		String path_only= path.substring(0,ptr+1);
		String fn = path.substring(ptr+1);
		// Pdf entries are listed without a slash, so the slash is dropped to match.
		if(fn.toLowerCase().endsWith(".pdf/")){ 
			fn = fn.substring(0,fn.length()-1);
		}
		
		file_data[] lst = get_sd_file_list_sub(path_only, 0, 0, mh);
		if(lst == null){
			System.out.println("next doc error:" + path_only);
			return null;
		}
		int i;
		for(i=0;i<lst.length;i++){
			// When the name is not found, i ends at the list length and the scan loop is skipped,
			// going straight to the climb.
			if(lst[i].name.compareTo(fn) == 0) break;
		}
		for(i=i+1;i<lst.length;i++){
			int len = lst[i].name.length();
			if( lst[i].name.charAt(len-1) == '/'){
				String ret = search_file(path_only+lst[i].name, search_type, mh);
				if(ret != null) return ret;
			}else{
				if(check_type(lst[i].name, search_type) >0) return path_only+lst[i].name;
			}
		}
		if(ptr < 0) return null;
		
		// The folder itself, with its slash, is passed, so its name is looked up in the
		// grandparent listing.
		return next_doc_sub(path.substring(0,ptr+1), search_type, mh,1);
	}
	
	/**
	 * Depth-first search forward; returns the first matching file in sorted order.
	 */
	String search_file(String path, int search_type, mhenv mh){
		if(path == null) return null;
		System.out.println("search:" + path);

		max_count++;
		if(max_count > max_limit) return null;

		
		file_data lst[] = get_sd_file_list_sub(path, 0, 0, mh);
		if(lst == null) return null;
		
		for(int i=0;i<lst.length;i++){
			if(lst[i].name.charAt(lst[i].name.length()-1)== '/'){
				String ret = search_file(path+lst[i].name, search_type, mh);
				if(ret != null) return ret;
			}else{
				if(check_type(lst[i].name, search_type) > 0) return path+lst[i].name;
			}
		}
		return null;		
	}

	

	/**
	 * Backward form of next_doc_sub; dir_flg records that the path names a folder.
	 */
	String back_doc_sub(String path, int search_type, mhenv mh,int recur_flg){
		if(path == null) return null;

		if(recur_flg == 0){
			max_count=0;	
		}else{
			max_count++;
			if(max_count > max_limit) return null;
		}
		
		System.out.println("back_doc:" + path);

		int ptr;
		int dir_flg = 0;
		if(path.charAt(path.length()-1) == '/'){
			ptr = path.lastIndexOf("/",path.length()-2);
			dir_flg = 1;
		}else{
			ptr = path.lastIndexOf("/");
		}
		
		file_data lst[] = null;
		int i;

		if(ptr < 0) return null;
		String path_only= path.substring(0,ptr+1);
		String fn = path.substring(ptr+1);
		if(fn.toLowerCase().endsWith(".pdf/")){ 
			fn = fn.substring(0,fn.length()-1);
		}

		lst = get_sd_file_list_sub(path_only, 0, 0, mh);
		if(lst == null){
			System.out.println("back doc error:" + path_only);
			return null;
		}



		for(i=lst.length-1;i>=0;i--){
			if(lst[i].name.compareTo(fn) == 0) break;
			// coming from a file, stop at the directories sorted in front of the files
			if(dir_flg == 0 && lst[i].name.charAt(lst[i].name.length()-1) == '/'){
				// E.g. listing [d1/, d2/, a.txt] with an unlisted name: the loop stops at d2/, the
				// ++ undoes the next loop's first decrement, so the backward scan starts at d2/
				// itself.
				i++;
				break;
			}
		}
		
		for(i=i-1;i>=0;i--){
			int len = lst[i].name.length();
			if( lst[i].name.charAt(len-1) == '/'){
				String ret = search_file_back(path_only+lst[i].name, search_type, mh);
				if(ret != null) return ret;
			}else{
				if(check_type(lst[i].name, search_type) >0) return path_only+lst[i].name;
			}
		}
		if(ptr < 0) return null;
		// Climbs with the folder path, as in next_doc_sub.
		return back_doc_sub(path.substring(0,ptr+1), search_type, mh,1);
	}

	/**
	 * Depth-first search backward; returns the last matching file in sorted order.
	 */
	String search_file_back(String path, int search_type, mhenv mh){
		System.out.println("back search:" + path);

		max_count++;
		if(max_count > max_limit) return null;

		
		file_data lst[] = get_sd_file_list_sub(path, 0, 0, mh);
		if(lst == null) return null;
		for(int i=lst.length-1;i>=0;i--){
			if(lst[i].name.charAt(lst[i].name.length()-1)== '/'){
				String ret = search_file_back(path+lst[i].name, search_type, mh);
				if(ret != null) return ret;
			}else{
				if(check_type(lst[i].name, search_type) > 0) return path+lst[i].name;
			}
		}
		return null;

	}
	
	/**
	 * Returns the first picture or pdf file, in sorted order, in the same folder as file_name,
	 * skipping subfolders; a pdf path is returned unchanged.
	 */
	String search_file_pic(String file_name, mhenv mh){
		if(file_name == null) return null;
		if(file_name.toLowerCase().endsWith(".pdf") == true) return file_name;
		int ptr = file_name.lastIndexOf("/");
		if(ptr < 0) return null;
		String path = file_name.substring(0, ptr+1);
		
		
		file_data[] lst = get_sd_file_list_sub(path, 0, 0, mh);
		if(lst == null){
			System.out.println("search pic no file:" + path);
			return null;
		}

		for(int i=0 ; i<lst.length ; i++){
			if(lst[i].name.charAt(lst[i].name.length()-1)== '/') continue;
			if(check_type(lst[i].name, 1) > 0){
				System.out.println("find pic:" + path+lst[i].name);
				return path+lst[i].name;
			}
		}
		return null;
	}

	/**
	 * Copies one source to dst_fln: samba copy, zip extraction followed by renaming dst_fln +
	 * ".tmp" to dst_fln, rar extraction straight to dst_fln, or a plain file copy. Returns 1 or
	 * -1.
	 */
	synchronized int copy_file_arc(String src_fln,String dst_fln){
		System.out.println("file copy "+ src_fln + " to " + dst_fln);
		int ret=0;
		String fn2 = check_samba_file(src_fln); 
		if(fn2 != null){
			System.out.println("read file for samba:" + fn2);
			ret = mhenv.mhetmp.samba.copy_file(fn2,dst_fln);
			if(ret < 0){
				System.out.println("smb copy file error:" + fn2);
				return -1;
			}
			return 1;
		}	
		if(src_fln.toLowerCase().indexOf(".zip/") > 0){
			ret = zip_ac.cut_zip_file(src_fln, dst_fln,mhenv.mhetmp);
			if(ret < 0){
				System.out.println("zip copy error");
				return -1;
			}
			ret = rename_file(dst_fln+".tmp",dst_fln,mhenv.mhetmp);
			if(ret < 0){
				System.out.println("smb copy file error:" + fn2);
				return -1;
			}			
		}else if(src_fln.toLowerCase().indexOf(".rar/") > 0){
			ret = cut_rar_file(src_fln, dst_fln);
			if(ret < 0){
				System.out.println("rar copy error");
				return -1;
			}
		}else{
			return copy_file(src_fln,dst_fln);
		}
		return 1;
	}

	

	
	
	/**
	 * Reusable UTF-8 encoder; str_bytes grows when needed but never shrinks, and str_bytes_len
	 * holds the length of the latest result.
	 */
	class get_bytes_c{
		byte[] str_bytes = new byte[10000];
		int str_bytes_len;

		
		get_bytes_c(){
			str_bytes_len=0;
		}
		
		void getUtf8(String str){
            int i=0;
            str_bytes_len=0;
            // The check runs before encoding: one char needs at most 3 bytes and a surrogate pair
            // 4 bytes for 2 chars, so length × 5 is enough.
            if(str_bytes.length < str.length()*5) str_bytes = new byte[str.length()*5];  
            
            for(int count=0;count<str.length();){
			    // codePointAt joins a surrogate pair into one code point, and count then moves
			    // past both chars.
			    i= Character.codePointAt(str, count);
                count+= Character.charCount(i);
                
                // Standard UTF-8 forms of 1 to 4 bytes, e.g. U+3042 becomes E3 81 82.
                if (i < 0x80) {
                	str_bytes[str_bytes_len++]=(byte)(i % 256);
                } else if (i < 0x800) {
                	str_bytes[str_bytes_len++] = (byte) (0xc0 + (i >> 6));
                    str_bytes[str_bytes_len++] = (byte) (0x80 + (i & 0x3f));
                } else if (i < 0x10000) {
                	str_bytes[str_bytes_len++] = (byte) (0xe0 + (i >> 12));
                	str_bytes[str_bytes_len++] = (byte) (0x80 + ((i >> 6) & 0x3f));
                	str_bytes[str_bytes_len++] = (byte) (0x80 + (i & 0x3f));
                } else {
                	str_bytes[str_bytes_len++] = (byte) (0xf0 + (i >> 18));
                	str_bytes[str_bytes_len++] = (byte) (0x80 + ((i >> 12) & 0x3f));
                	str_bytes[str_bytes_len++] = (byte) (0x80 + ((i >> 6) & 0x3f));
                	str_bytes[str_bytes_len++] = (byte) (0x80 + (i & 0x3f));
                }            	
            }
		}
	}
	
	// maps a path through nested archives to the extracted copies under mhenv/.arc
	synchronized String get_tajyu_name(String fn,boolean auto_unzip){
		// Only the last input and its result are remembered. A repeated path returns the stored
		// result at once, without re-checking the extracted copies, unless auto_unzip is true and
		// the stored result was made without it.
		if(fn == null) return null;
		// E.g. after a call with auto_unzip true, a repeat with false returns the cached result;
		// after false, a repeat with true recomputes.
		if(fn.equals(rename_cacsh_fn) == true && (rename_cacsh_unzip || !auto_unzip)){
			return rename_cacsh_retfn;  
		}
		// Non-null means the path lies in the samba mirror.
		String smb_file = check_samba_file(fn);
		kakutyousi_data kk_data = new kakutyousi_data();
		String new_fn = mhenv.sd_path + "mhenv/.arc";
		kk_data.st_ptr = 0;
		kk_data.ed_ptr = 0;
		int old_type = -1;
		String new_fn2 = "";
		String arc_fn = "";
		int fn_flg = 0;
		int kk_cnt = 0;
		int last_ptr = 0;
		
		// One pass per archive or pdf extension, left to right. Trace with sd_path "/sd/" and
		// "/sd/a.zip/b.zip/c.txt": pass 1 copies nothing and sets new_fn to
		// "/sd/mhenv/.arc/sd/a.$archive_zip$/"; pass 2 copies "/sd/a.zip/b.zip" to
		// ".../a.$archive_zip$/b.zip"; the result is ".../a.$archive_zip$/b.zip/c.txt".
		while(true){
			kk_data= check_arc(fn, kk_data.st_ptr,kk_data);
			if(kk_data == null) break;

			kk_cnt++;
			fn_flg++;
			
			if(kk_cnt == 1){
				// arc_fn is the outermost archive path without a trailing slash: ".zip/" drops 5 -
				// 4 = 1 char, ".pdf" drops none.
				arc_fn = fn.substring(0, kk_data.ed_ptr-(kk_data.type_strlen[kk_data.type]-4));
				// The outermost level is copied only for a samba rar or pdf; otherwise it is read
				// in place, and because fn_flg counts up, every later level is copied.
				if(smb_file != null &&(kk_data.type == kakutyousi_data.type_pdf || kk_data.type == kakutyousi_data.type_rar)){
					fn_flg = 1;
				}else{
					fn_flg=0;
				}
			}

			String part = fn.substring(kk_data.st_ptr, kk_data.ed_ptr);
			String fn2;
			// With fn_flg 1 the source is the original path up to this extension, read through the
			// archive handlers; deeper levels read from the earlier copy path.
			if(fn_flg == 1) fn2= fn.substring(0, kk_data.ed_ptr);
			else if(old_type >= 0) fn2 = new_fn2 + part;
			else fn2 = new_fn + part;
			
			new_fn2 = new_fn + part;
			if(fn_flg > 0){
				if(fn2.endsWith("/") == true){
					fn2 = fn2.substring(0,fn2.length()-1);
				}

				String fn3 = new_fn2;
				if(fn3.endsWith("/") == true){
					fn3 = fn3.substring(0,fn3.length()-1);
				}

				long file_size = get_file_size_sub(fn2, mhenv.mhetmp);
				boolean file_date_cmp = false;
				// A missing copy always needs copying.
				if(exist_file(fn3) <= 0){
					file_date_cmp = true;
				}else{
					String date_str_arc = get_file_date_sub(arc_fn, mhenv.mhetmp);
					String date_str_sd = get_file_date_sub(fn3, mhenv.mhetmp);
					long lng_arc = get_date_long(date_str_arc) ;
					// get_date_long counts minutes. A copy is made again when the archive's value
					// exceeds the copy's by more than 60*9 of them (9 hours), when the sizes differ,
					// or when no copy exists.
					long lng_sd = get_date_long(date_str_sd)+60*9;
					if( lng_arc > lng_sd || file_size != get_file_size_sub(fn3, mhenv.mhetmp)){
						file_date_cmp = true;
					}
					System.out.println("re copy date:" +date_str_arc + " " + date_str_sd + " size:" + file_size +" "  + get_file_size_sub(fn3, mhenv.mhetmp));
				}
				if(file_date_cmp == true){
					// Copies only when auto_unzip is true and the size lies between 0 and
					// max_zipzip_size megabytes, counted as 1000 × 1000 bytes; otherwise, with
					// auto_unzip true and a positive size, a toast reports the size in megabytes.
					if(auto_unzip == true && file_size <= mhenv.max_zipzip_size*1000L*1000L && file_size >=0){
						delete_file(fn3);
						copy_file_arc(fn2, fn3);
					}else{		
						if(auto_unzip == true){	
							System.out.println("zipzip size over:" + file_size/1000/1000 + " " +fn2);
							if(file_size > 0){
								try{
									Toast.makeText(mhenv.apl_context, file_size/1000/1000 + "Mバイトのファイルは設定で開けません", Toast.LENGTH_LONG).show();
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}
						System.out.println("tajyu zip file size over:" + fn2);
					}
				}
			}
			
			// The next level's base swaps this level's extension for its type_str, e.g.
			// ".../a.zip/" becomes ".../a.$archive_zip$/".
			new_fn = new_fn2.substring(0,new_fn2.length()-kk_data.type_strlen[kk_data.type]) + kk_data.type_str[kk_data.type] + "/"; 
			kk_data.st_ptr = kk_data.ed_ptr;			
			old_type = kk_data.type;
			last_ptr = kk_data.ed_ptr;
		}
		// The cache is refreshed on every full computation.
		rename_cacsh_unzip = auto_unzip;
		// No level needed copying, e.g. a single local archive, so the path is returned unchanged.
		if(fn_flg == 0){
			rename_cacsh_fn = fn;
			rename_cacsh_retfn = fn;
			return fn;
		}
		// The text after the last extension is appended to the innermost copy path.
		String fn_out = new_fn2 + fn.substring(last_ptr);  
		System.out.println("file name redirect " + fn_out);
		rename_cacsh_fn = fn;
		rename_cacsh_retfn = fn_out;
		return fn_out;
	}
	
	String rename_cacsh_fn = ""; 
	String rename_cacsh_retfn = ""; 
	boolean rename_cacsh_unzip = false;
	

	// finds the first archive or pdf extension at or after st_ptr
	kakutyousi_data check_arc(String name,int st_ptr,kakutyousi_data ret){
		// Matching is case-insensitive; zip and rar need the slash, as in a path into the archive,
		// while ".pdf" matches without one.
		String name_lower = name.toLowerCase();
		int ptr_t[] = new int[3];
		ptr_t[kakutyousi_data.type_zip] = name_lower.indexOf(".zip/",st_ptr);
		ptr_t[kakutyousi_data.type_rar] = name_lower.indexOf(".rar/",st_ptr);
		ptr_t[kakutyousi_data.type_pdf] = name_lower.indexOf(".pdf",st_ptr);
		
		int type=0;
		// Picks the smallest non-negative index, so the earliest extension wins: "a.rar/b.zip/"
		// gives rar.
		for(int i=1;i<3;i++){
			if(ptr_t[type]<0) type=i;
			if(ptr_t[i] >= 0 && ptr_t[i] < ptr_t[type]) type=i;
		}
		
		// No extension found from st_ptr on, which ends get_tajyu_name's loop.
		if(ptr_t[type] < 0) return null;
		ret.type = type;		
		ret.ed_ptr = ptr_t[type] + ret.type_strlen[type];
		ret.st_ptr = st_ptr;
		
		return ret;
	}
	
	/**
	 * A pdf path is returned unchanged. Otherwise the path is cut after the later of the last
	 * ".rar/" and ".zip/", e.g. "/a/x.zip/y.rar/z.jpg" gives "/a/x.zip/y.rar"; with neither, the
	 * path is returned as is.
	 */
	static String get_arc_name(String _fln){
		String fn_lower = _fln.toLowerCase();
		if(fn_lower.endsWith(".pdf") == true) return _fln;
		int ptr1 = fn_lower.lastIndexOf(".rar/");
		int ptr2 = fn_lower.lastIndexOf(".zip/");
		if(ptr1 < ptr2) ptr1 = ptr2;
		if(ptr1>=0) _fln = _fln.substring(0, ptr1+4);
		return _fln;
	}
}
