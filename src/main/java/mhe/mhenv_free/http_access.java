/*
 * Downloads pages from the site at aozora_url and scrapes author, work, ranking and new-release
 * lists out of their HTML, reading one line at a time. get_url_page is the shared fetch path. It
 * serves a cached copy under mhenv.sd_path if that copy is under 12 hours old; otherwise it does a
 * GET and stores the body with save_cacsh_page, and on a network error it falls back to a cached
 * copy of any age. The parsers read its bytes through a BufferedReader, match fixed markup
 * fragments with indexOf, and gather up to 1000 pairs in scratch arrays. They then copy those
 * pairs into the name and url arrays of a name_url object and return 1, or -1 on failure. Failure
 * paths write the shared static errmes, which callers read after a -1 or null result.
 * get_url_page_to_sd and get_url_page_to_sd_location stream a body straight into a file, and
 * get_url_page_post sends form data without touching the cache.
 */
package mhe.mhenv_free;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All members are static, so errmes, cacsh_f, aozora_url, aozora_enc and timeout are one shared
 * copy seen by every caller in the process.
 */
public class http_access {

	/**
	 * Charset used to decode pages in get_writter, get_writter_obj, get_writter_zip_url,
	 * get_sakuhin and get_sintyaku; the two ranking parsers decode with a fixed "UTF-8" instead.
	 */
	static String aozora_enc = "UTF-8";
	//青空文庫のアドレス(設定 aozora_url)
	static final String aozora_def = "https://www.aozora.gr.jp/";
	/**
	 * Mutable at run time. get_ranking and get_sintyaku append "cards/" and "index_pages/"
	 * directly to it, so any replacement value must end with '/' as aozora_def does.
	 */
	static String aozora_url = aozora_def;

   static String get_cacsh_name(String url_str){
	   try{
  		   if(url_str.toLowerCase().indexOf("https://")!=0) return null;
  		   int len = 8;
  		   
  		   String base = mhenv.sd_path+"mhenv/.download/";
  		   String target = base+url_str.substring(len);
  		   int last = target.length()-1;
  		   
  		   if(target.charAt(last)=='/') target += "default";
  		   
  		   String base_path = new File(base).getCanonicalPath();
  		   String target_path = new File(target).getCanonicalPath();
  		   if(!target_path.startsWith(base_path + File.separator)) return null;
  		   return target;
	   }catch(Exception e){ }
	   return null;
	} 
    
    /**
     * When false, only cache reads are switched off; save_cacsh_page still writes every fetched
     * page.
     */
    static boolean cacsh_f = true;
    /**
     * Returns the cached bytes for url_str, or null. With c==1 a copy older than 12 hours counts
     * as missing; any other c accepts a copy of any age. A missing file has lastModified 0, so
     * c==1 rejects it as stale, while other c values reach FileInputStream, whose exception is
     * logged and turned into null.
     */
    static byte[] get_cacsh_page(String url_str,int c){
    	if(!cacsh_f) return null;
    		
    	String target = get_cacsh_name(url_str);
 		if(target == null) return null;    	
    		
    	try{
      	   File f_obj = new File(target);
      	   
      	   // with c==1 a cached copy older than 12 hours is ignored
      	   if(c==1){
                   long m_time = f_obj.lastModified();
                   Date d_obj = new Date(m_time);
                   
                   Date now_obj = new Date();
                   long n_time = now_obj.getTime();
                   
                   // 1000*60*60*12 = 43,200,000 ms, which fits in an int. A file written 13 hours
                   // ago is older than now minus this and is rejected.
                   long max_age = 1000*60*60*12;
                   if(d_obj.getTime()<n_time-max_age){
                   	return null;
               }}
                
               // The buffer is sized from the file length, so lengths above Integer.MAX_VALUE
               // cannot be represented by the cast.
               byte[] data = new byte[(int)f_obj.length()];
               InputStream is = new FileInputStream(f_obj);
                is.read(data);
                try{is.close();
                }catch(Exception e2){
               	 System.out.println("file close error");
                }
                return data;
        }catch(Exception e){
          	 System.out.println("file open error:"+target+" "+e);
        }
        return null;    	
    }
   
    /**
     * Writes data to the path from get_cacsh_name, creating parent folders first and replacing any
     * earlier copy. Errors are logged and swallowed, so callers never learn whether the page was
     * stored.
     */
    static void save_cacsh_page(String url_str,byte[] data){
    	
    	String target = get_cacsh_name(url_str);
 		if(target == null) return ;    	
    	
       try{
      	   File data_file = new File(target);
      	   
      	   File up_folder = data_file.getParentFile();
              if (up_folder != null) {
            	 // A mkdirs failure is only logged; the FileOutputStream below then throws, and
            	 // the catch handles it.
            	 if(!up_folder.exists()) if(!up_folder.mkdirs()){
                    System.out.println("mk dirs error:"+target);
                 }
              }         
            	
              OutputStream os = new FileOutputStream(data_file);
              os.write(data);
              os.close();         
          }catch(Exception e){
      	 System.out.println("http cacsh sd write error:"+e);
      	 return ;
        }

	   System.out.println("cacsh saved!!:"+url_str);
	   return ;  
    }
    
    /**
     * Text of the most recent error, prefixed with a code such as "e1:" or "e3:" that names the
     * failing step. It is overwritten on each failure and left unchanged on success, so it is only
     * meaningful right after a null or -1 result.
     */
    static String errmes = "";
    /**
     * Returns the page body or null. Order of steps: cache younger than 12 hours, then a network
     * GET whose body is saved, then any older cached copy if the GET fails. An HTTP error status
     * makes getInputStream throw, which also takes the fallback path. Redirects are not followed
     * here.
     */
    static byte[] get_url_page(String url_str){
      byte[] page = get_cacsh_page(url_str,1);
      if(page != null){
   	   System.out.println("cacsh hit!!:"+url_str);    	
        return page;
      }  	
  	 
  	  URL url = null;
  	  try{url = new URL(url_str);
  	  }catch(Exception e1){
 		 System.out.println("url cant open error");
 		 errmes = "e1:"+e1;
 		 return null;
 	  }
  	
 	  HttpURLConnection connection = null;
 	  ByteArrayOutputStream outstream = null;
 	  BufferedInputStream buffer_stream = null;   
 	  
 	  byte buff[] = new byte[1024];
 	  try{
 		  connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            // Asks the server for Japanese content first and English second.
            connection.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
            connection.connect();
            
            connection.getContentLength();
            
            buffer_stream = new BufferedInputStream(connection.getInputStream());
            outstream = new ByteArrayOutputStream();

            // Copies the response in 1 KB chunks until read returns -1 (end of stream); a 0-byte
            // read also ends the loop.
            do{
            	int length = buffer_stream.read(buff);
            	if(length<=0) break;
            	outstream.write(buff,0,length);            	
            }while(true);
		}catch(Exception e){
	   	 // Streams are closed here because the normal-path cleanup further down is skipped when an
	   	 // exception occurs.
	   	 try{
	   		 if(outstream != null) outstream.close();
	   		 if(buffer_stream != null) buffer_stream.close();
	   		 if(connection != null) connection.disconnect();
	   	 }catch(Exception e2){}
		
		   	 System.out.println("http error");
		   	 errmes = "e3:"+e;
		   	 
		   	 // fall back to the cached copy regardless of its age
		   	 byte[] page2 = get_cacsh_page(url_str,0);
		     if(page2 != null) return page2;
				   	 
		   	 return null;
		}
		
	   	// The fresh body is saved before it is returned, so calls within the next 12 hours are
	   	// served from disk. A failed save does not change the return value.
	   	byte[] page2 = outstream.toByteArray();
	   	save_cacsh_page(url_str,page2);
	   	
	   	try{outstream.close();
	   	}catch(Exception e2){
		   	 System.out.println("file close error");		   		
	   	}
	   	
	   	try{buffer_stream.close();
	   	}catch(Exception e2){
		   	 System.out.println("file close error");		   		
	   	}
	   	
	    
	   	connection.disconnect();
	   	
		return page2;       
	}

	/**
	 * Streams the body straight into target without using the cache. Returns 1 or -1 with errmes
	 * set. The file is opened, and so truncated, before the request; a failed download deletes it.
	 */
	static int get_url_page_to_sd(String url_str,String target,mhenv d_inst){
	  	  URL url = null;
	  	  try{url = new URL(url_str);
	  	  }catch(Exception e1){
	 		 System.out.println("url cant open error");
	 		 errmes = "e4:"+e1;
	 		 return -1;
	 	  }
	  	
	 	  HttpURLConnection connection = null;
	 	  BufferedInputStream buffer_stream = null;   
	   
	 	  OutputStream os = null;
		  byte buff[] = new byte[1024];
		  try{
            // Parent folders are created before the file is opened; a mkdirs failure is only
            // logged and surfaces as the FileOutputStream error caught below.
            File data_file = new File(target);
         
            File up_folder = data_file.getParentFile();
            if (up_folder != null) {
              if(!up_folder.exists()) if(!up_folder.mkdirs()){
                  System.out.println("directory cant create:"+target);
               }
            }         
              
            os = new FileOutputStream(data_file);
        }catch(Exception e){
        	 System.out.println("sd write error:"+e);
        	 errmes = "e5:"+e;
        	 return -1;
         }         
         
         // The do-while(false) runs exactly once. The break after the copy loop jumps to the
         // normal cleanup, and the catch returns early after its own cleanup.
         do{
		  try{		
	 		  connection = (HttpURLConnection)url.openConnection();
	          connection.setRequestMethod("GET");
	          connection.setInstanceFollowRedirects(false);
	          connection.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
	          connection.connect();
	          
	          // The content length is only printed; it is -1 when the server does not send one,
	          // and the copy loop does not depend on it.
	          int size = connection.getContentLength();
	          System.out.println("size:"+size);
	          
	          buffer_stream = new BufferedInputStream(connection.getInputStream());
	
	          do{
	            	int length = buffer_stream.read(buff);
	            	if(length<=0) break;
	            	os.write(buff,0,length);            	
	          }while(true);
	          
	          break;
		  }catch(Exception e){
		   	 try{
		   		 if(os != null) os.close();
		   		 if(buffer_stream != null) buffer_stream.close();
		   		 if(connection != null) connection.disconnect();
		   	 }catch(Exception e2){}
		
		   	 System.out.println("http error");
		   	 errmes = "e7:"+e;
		   	 new File(target).delete();//取れなかった写しは残さない
		   	 return -1;
		  }
         }while(false);
		
		  	// On success the file is closed before the input stream and connection, so everything
		  	// copied so far is flushed to disk.
		  	try{os.close();
		  	}catch(Exception e2){
			   	 System.out.println("file close error");		   		
		  	}
		  	
		  	try{buffer_stream.close();
		  	}catch(Exception e2){
			   	 System.out.println("file close error");		   		
		  	}
		  	
		  	
		  	connection.disconnect();
			return 1;       
		}
	
/**
 * Downloads url_str into target and returns 1, or -1 with errmes set. Unlike get_url_page_to_sd,
 * it lets HttpURLConnection follow redirects. It also reads a "location" header and, if one is
 * present, opens a second connection to that address and reads the body from it. A failed download
 * leaves the partly written file in place.
 */
static int get_url_page_to_sd_location(String url_str,String target,mhenv d_inst){
	  URL url = null;
	  try{url = new URL(url_str);
	  }catch(Exception e1){
		 System.out.println("url cant open error");
		 errmes = "e4:"+e1;
		 return -1;
	 }

	 System.out.println("download url:"+url);
	
	 BufferedOutputStream os = null;
	 HttpURLConnection connection = null;
	 BufferedInputStream buffer_stream = null;   
   
	 // Uses a 10 KB read buffer, and the file side is wrapped in a BufferedOutputStream, so the
	 // close below must run to flush the last bytes.
	 byte buff[] = new byte[1024*10];
	 try{
       File data_file = new File(target);
       
       File up_folder = data_file.getParentFile();
       if (up_folder != null) {
            if(!up_folder.exists()) if(!up_folder.mkdirs()){
                System.out.println("directory cant create:"+target);
            }
       }
            
       os = new BufferedOutputStream(new FileOutputStream(data_file));

	}catch(Exception e){
       System.out.println("sd write error:"+e);
       errmes = "e5:"+e;
       return -1;
	 }         
         
	 do{
		  try{		
			  connection = (HttpURLConnection)url.openConnection();
			  connection.setRequestMethod("GET");
			  connection.setInstanceFollowRedirects(true);
			  connection.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
			  connection.connect();
	          
			  if(true){
		          String loc_str = connection.getHeaderField( "location" );
	              System.out.println("redirect location:"+loc_str);
	              // Only a location longer than one character starts the second request; a null or
	              // one-character header leaves the first connection in use.
	              if(loc_str != null && loc_str.length()>1 ){
	                connection.disconnect();
	                
	                // a relative location is resolved against the directory of the original url
	                if(loc_str.charAt(0) == '.'){
	                  int pos = url_str.lastIndexOf("/");
	                  if(pos>0){
	                    String pstr = "";
	                    try{pstr = url_str.substring(0,pos+1);
	                    }catch(Exception e){}
	                    loc_str = pstr + loc_str;
	                  }
	                }
	                
	                do{
	        	  		  try{
	        	  			  // The second connection replaces the first one. If building or
	        	  			  // connecting it throws, the error is only logged and the body below
	        	  			  // is read from whatever connection the variable holds; a failure
	        	  			  // there goes to the outer catch.
	        	  			  connection = (HttpURLConnection)(new URL(loc_str)).openConnection();
	        	 
	        	  			  connection.setRequestMethod("GET");
	        	  			  connection.setInstanceFollowRedirects(true);
	        	  			  connection.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
	        	  			  connection.connect();
	        	          
	        	  			  if(true){
	        	  				  // loc_str2 is only printed; this code does not act on a second
	        	  				  // location value.
	        	  				  String loc_str2 = connection.getHeaderField( "location" );
           	    		      System.out.println("redirect location2:"+loc_str2);
	        		          }
	        	  		  }catch(Exception e){
	             	  	      System.out.println("redirect location abort");
	        	  		  }
	                }while(false);
	              }
	          }

             
	          int size = connection.getContentLength();
	          System.out.println("size:"+size);
	          
	          buffer_stream = new BufferedInputStream(connection.getInputStream());
	
	          do{
	            	int length = buffer_stream.read(buff);
	            	if(length<=0) break;
	            	os.write(buff,0,length);            	
	          }while(true);
	          
	          break;
		  }catch(Exception e){
		   	 try{
		   		 if(os != null) os.close();
		   		 if(buffer_stream != null) buffer_stream.close();
		   		 if(connection != null) connection.disconnect();
		   	 }catch(Exception e2){}
		
		   	 System.out.println("http error");
		   	 errmes = "e7:"+e;
		   	 return -1;
		  }
         }while(false);
		
		  	// Closing the BufferedOutputStream flushes its buffer; skipping it would lose the tail
		  	// of the file.
		  	try{os.close();
		  	}catch(Exception e2){
			   	 System.out.println("file close error");		   		
		  	}
		  	
		  	try{buffer_stream.close();
		  	}catch(Exception e2){
			   	 System.out.println("file close error");		   		
		  	}
		  	
		  	
		  	connection.disconnect();
			return 1;       
		}

   /**
    * Collects person links from one section of an author index page. "name=\"secN\"" anchors set
    * sec_no to the digit N, and only lines while sec_no equals rev are parsed. For example, `<a
    * href="person1.html#x">A</a>` yields url "person1.html" and name "A". sec_no starts at 0, so
    * rev 0 also collects lines that come before the first anchor.
    */
   static int get_writter(String url,name_url out_obj,int rev){
	  byte page[] = get_url_page(url);
	  if(page == null) return -1;
	
	  String new_name[] = new String[1000];
	  String new_url[] = new String[1000];
		
	  int count = 0;
	  int i1,i2,i3,i4;
	  String tstr = null;
		
	  InputStreamReader isr = null;
	  BufferedReader br = null;
	  ByteArrayInputStream bai = null;
	  try{
        bai = new ByteArrayInputStream(page);
  	    isr = new InputStreamReader(bai,aozora_enc);
  	    br = new BufferedReader(isr);
  	
  	    int sec_no = 0;
  	    do{
		  String tmp_str = br.readLine();
		  if(tmp_str == null) break;
		
		  do{
      	   i1 = tmp_str.indexOf("name=\"sec");
      	   // The test is i1>0, not i1>=0, so a marker at column 0 is ignored; the same holds for
      	   // "\"person" below.
      	   if(i1>0){
      		sec_no = -1;
      		// the section number is a single digit
      		try{
          	  tstr = tmp_str.substring(i1+9,i1+10);
          	  sec_no = Integer.parseInt(tstr);
      	    }catch(Exception e){}
      	   }
      	
      	   if(sec_no != rev) break;
      	  
      	   i1 = tmp_str.indexOf("\"person");
         	if(i1<=0) break;
      	   i2 = tmp_str.indexOf(">",i1);
      	   if(i2<=0) break;
      	   i3 = tmp_str.indexOf("<",i2);
      	   if(i3<=0) break;
      	   i4 = tmp_str.indexOf("#",i1);
      	   // The '#' must sit between the "\"person" quote and the closing '>', so the url is the
      	   // href value with its fragment cut off.
      	   if(i4<0 || i4>i2) break;
      	   new_url[count] = tmp_str.substring(i1+1,i4);
      	   new_name[count] = tmp_str.substring(i2+1,i3);
      	   count++;
      	   if(count>=1000) break;
		  }while(false);
		  // The outer check is needed because the inner break only leaves the do-while(false);
		  // without it, a 1001st match would index past the arrays.
		  if(count>=1000) break;
      }while(true);
  	
  	br.close();
  	isr.close();
  	bai.close();
	  }catch(Exception e){
		 try{
 		   if(br != null) br.close();
 		   if(isr != null) isr.close();
 		   if(bai != null) bai.close();
				
		 }catch(Exception e1){}
		 errmes = "e9:"+e;
		 return -1;
	  }

	  // Copies into arrays of exactly count entries; a page with no matches still returns 1 with
	  // empty arrays.
	  String nn[] = new String[count];
	  String uu[] = new String[count];
	  for(i1=0;i1<count;i1++){
		 nn[i1] = new_name[i1];
		 uu[i1] = new_url[i1];
	  }
	  out_obj.name = nn;
	  out_obj.url = uu;
	  return 1;
	}

/**
 * Reads a page listing works: each line holding `href="../cards/` gives one entry, and only the
 * first such link per line is used. i1+8 skips `href="..`, so `<a href="../cards/1/c.html">T</a>`
 * gives url "/cards/1/c.html" and name "T".
 */
static int get_writter_obj(String url,name_url out_obj){
    byte page[] = get_url_page(url);
    if(page == null) return -1;

	  String new_name[] = new String[1000];
	  String new_url[] = new String[1000];
		
	  int count = 0;
	  String tstr = null;
	  int i1,i2,i3,i4;
		
	  InputStreamReader isr = null;
	  BufferedReader br = null;
	  ByteArrayInputStream bai = null;
	  try{
        bai = new ByteArrayInputStream(page);
  	    isr = new InputStreamReader(bai,aozora_enc);
  	    br = new BufferedReader(isr);

  	
  	    do{
		  String tmp_str = br.readLine();
		  if(tmp_str == null) break;
		
		  do{
          i1 = tmp_str.indexOf("href=\"../cards/");
          if(i1<0) break;
          
          i2 = tmp_str.indexOf("\">",i1);
          if(i2<0) break;
          i3 = tmp_str.indexOf("<",i2);
          if(i3<0) break;
            
          new_name[count] = tmp_str.substring(i2+2,i3);
          new_url[count] = tmp_str.substring(i1+8,i2);
          
          // text after the link up to the opening bracket is appended to the name
          do{
            i3 = tmp_str.indexOf(">",i3);
            if(i3<=0) break;
            i4 = tmp_str.indexOf("（",i3);
            if(i4<=0) break;
            tstr = tmp_str.substring(i3+1,i4).trim();
            if(tstr.length()<=0) break;
            new_name[count] += "　"+tstr;
          }while(false);
          
          
          count++;
      	   if(count>=1000) break;
		  }while(false);
		  if(count>=1000) break;
      }while(true);
  	
  	br.close();
  	isr.close();
  	bai.close();
	  }catch(Exception e){
		 try{
 		   if(br != null) br.close();
 		   if(isr != null) isr.close();
 		   if(bai != null) bai.close();
				
		 }catch(Exception e1){}
		 errmes = "e10:"+e;
		 return -1;
	  }

	  String nn[] = new String[count];
	  String uu[] = new String[count];
	  for(i1=0;i1<count;i1++){
		 nn[i1] = new_name[i1];
		 uu[i1] = new_url[i1];
	  }
	  out_obj.name = nn;
	  out_obj.url = uu;
	  return 1;
	}
   
   // keeps only the text found between '>' and the next '<'
   static String del_kakko(String data){
	  int state = 0;
	  int i1 = 0;
	  String res = "";
	  int i2 = 0;
	  do{
       if(state==0){
         i2 = data.indexOf(">",i1);
         if(i2<0) break;
         state = 1;
       }else
       if(state==1){
         i2= data.indexOf("<",i1);
       	 if(i2<0) break;
       	 res += data.substring(i1+1,i2);
       	 state = 0;
       }
       i1 = i2;
	  }while(i1>=0);
	  return res;  	
   }
   
   static String get_writter_zip_url(String url,name_url nobj){
	
 	byte page[] = get_url_page(url);
 	if(page == null){
 		System.out.println("url get error:"+url);
 		return null;
 	}
 	 	
 	String hon_url = null;
 	String https_url = null;
 	int i1,i2,i3;
 	String fuu_str = "";
 	String tstr = null;
 	
 	nobj.writter = "";
 	nobj.book = "";
 	
 	String saku_name[] = new String[50];
 	int sakuhin_num = 0;
 	String kousin_bi = null;
 	
 	InputStreamReader isr = null;
 	BufferedReader br = null;
 	ByteArrayInputStream bai = null;
 	try{
       bai = new ByteArrayInputStream(page);
 	   isr = new InputStreamReader(bai,aozora_enc);
 	   br = new BufferedReader(isr);
 	
 	   int ad_flag = 0;
 	   int wr_flag = 0;
 	   int saku_flag = 0;
 	   int pri_no = 0;
 	   // pri_no counts lines from 1. kousin_gyou holds the pri_no of the last line that matched a
 	   // zip link, and -1 until then.
 	   int kousin_gyou = -1;
 	   // rank of the zip link found so far: _ruby_ > _txt_ > ruby > txt > any other
 	   int zip_rank = 0;
 	   do{
		  String tmp_str = br.readLine();
		  if(tmp_str == null) break;
		  do{
		    pri_no++;
		
		    // the update date is four lines below the zip link
		    if(kousin_gyou>=0){
		      if(kousin_gyou+4==pri_no){
                  int kk1 = tmp_str.indexOf(">");
                  int kk2 = tmp_str.lastIndexOf("<");
                  if(kk1>=0 && kk2>=0 && kk1<kk2){
                   kousin_bi = tmp_str.substring(kk1+1,kk2);
                  }else kousin_bi = null;
               }
            }
            
      	   // The last line with "副題：" wins; the tag-stripped text that follows it is appended to
      	   // nobj.book after the loop.
      	   i1 = tmp_str.indexOf("副題：");
      	   if(i1>0){
      		  i2 = tmp_str.indexOf("<",i1);
      		  if(i2>0){
      		     fuu_str = del_kakko(tmp_str.substring(i2));
      		  }
      	   }

      	   i1 = tmp_str.indexOf("図書カード：");
      	   if(i1>0 && ad_flag==0){
      		  i2 = tmp_str.indexOf("<",i1);
      		  if(i2>0){
      		    // i1+6 skips the six characters of "図書カード：". ad_flag keeps only the first match.
      		    nobj.book = tmp_str.substring(i1+6,i2);
      		    ad_flag = 1;
      		  }
      	   }
      	
      	   // The author name is taken only from a person link on or after the line carrying
      	   // "著者名：", and saku_flag keeps only the first such link.
      	   i1 = tmp_str.indexOf("著者名：");
      	   if(i1>0){
      		  wr_flag = 1;
      	   }
      	   
      	   i1 = tmp_str.indexOf("index_pages/person");
      	   if(i1>0 && saku_flag==0 && wr_flag==1){
      	     i2 = tmp_str.indexOf(">",i1);
      	     if(i2>0){
      	     	i3 = tmp_str.indexOf("<",i2+1);
      	     	if(i3>0){
      	     	   nobj.writter = tmp_str.substring(i2+1,i3);
      	     	   saku_flag = 1;
      	     	   }
      	     }
      	   }
      	   
      	   i1 = tmp_str.indexOf("作家名：");
      	   if(i1>0){
     	       	   // i1+4 skips the four characters of "作家名：", and del_kakko then keeps only text
     	       	   // between tags. sakuhin_num is held at 49 once it reaches 50, so nobj.name
     	       	   // receives at most 49 names.
     	       	   saku_name[sakuhin_num] = tmp_str.substring(i1+4);
     	       	   saku_name[sakuhin_num] = del_kakko(saku_name[sakuhin_num]);
     	       	   sakuhin_num++;
     	       	   if(sakuhin_num>=50) sakuhin_num = 49;
      	   }

      	   // A tier only replaces hon_url while zip_rank is below its own value, so the first link
      	   // of the best tier wins and later links of the same or lower tiers are ignored. The tag
      	   // tests look anywhere on the line, and the substring ends at the line's first ".zip".
      	   if(zip_rank<1000){
      		 i1 = tmp_str.indexOf("/files/");
      		 if(i1>=0){
      			i2 = tmp_str.indexOf("_ruby_");
      			if(i2>=0){
      				i3 = tmp_str.indexOf(".zip");
      			    if(i3>=0){
      				  hon_url = tmp_str.substring(i1,i3+4);
      				  kousin_gyou = pri_no;
      				  zip_rank = 1000;
      			    }
      			}
      		 }
      	   }

      	   if(zip_rank<100){
      		 i1 = tmp_str.indexOf("/files/");
      		 if(i1>=0){
      			i2 = tmp_str.indexOf("_txt_");
      			if(i2>=0){
      				i3 = tmp_str.indexOf(".zip");
      			    if(i3>=0){
      				  hon_url = tmp_str.substring(i1,i3+4);
      				  kousin_gyou = pri_no;
      				  zip_rank = 100;
      			    }
      			}
      		 }
      	   }

      	   if(zip_rank<99){
      		  i1 = tmp_str.indexOf("/files/");
      		  if(i1>=0){
      			 i2 = tmp_str.indexOf("ruby");
      			 if(i2>=0){
				        i3 = tmp_str.indexOf(".zip");
				        if(i3>=0){
				          hon_url = tmp_str.substring(i1,i3+4);
      				  kousin_gyou = pri_no;
      				  zip_rank = 99;
      			     }
      			 }
      		  }
      	  }
      	   
      	  if(zip_rank<98){
      		 i1 = tmp_str.indexOf("/files/");
      		 if(i1>=0){
      			i2 = tmp_str.indexOf("txt");
      			if(i2>=0){
			        i3 = tmp_str.indexOf(".zip");
			        if(i3>=0){
			          hon_url = tmp_str.substring(i1,i3+4);
      				  kousin_gyou = pri_no;
      				  zip_rank = 98;
      		    }
      		}
      	 }
      	}

      	if(zip_rank<97){
      	   i1 = tmp_str.indexOf("/files/");
      	   if(i1>=0){
           			i2 = tmp_str.indexOf(".zip");
           			if(i2>=0){
           				hon_url = tmp_str.substring(i1,i2+4);
      				 kousin_gyou = pri_no;
      				 zip_rank = 97;
      			    }
      		    }
      	 }
      	
      	  i1 = tmp_str.indexOf("https://");
      	  if(i1>=0){
      	  	i2 = tmp_str.indexOf(".zip");
      	    if(i2>=0){
      		  https_url = tmp_str.substring(i1,i2+4);
      		  kousin_gyou = pri_no;
			}
		  } 
	     
	   }while(false);
      }while(true);
	
  	br.close();
  	isr.close();
  	bai.close();
 	}catch(Exception e){
 		
 	   try{
 		   if(br != null) br.close();
 		   if(isr != null) isr.close();
 		   if(bai != null) bai.close();
				
 	   }catch(Exception e1){}
		
 		errmes = "e11:"+e;
 		System.out.println("get zip url error:"+e);
	   return null;	 
  }
 	
  tstr = fuu_str.trim();
   // The full-width space joins the title and the subtitle, and the final trim removes it again
   // when nobj.book was empty.
   if(tstr.length()>0)  nobj.book += "　"+tstr;
   nobj.book = nobj.book.trim();
   nobj.writter = nobj.writter.trim();

  // an absolute zip url is used only when no /files/ link was found
  if(hon_url == null && https_url != null) hon_url = https_url;

  if(kousin_bi != null){
   	  int zip_date = -1;
   	  // Only a 10-character value is parsed, with the year at 0-3, the month at 5-6 and the day at
   	  // 8-9; the characters at 4 and 7 are not checked. The result is yy*10000+mm*100+dd, so year
   	  // 1950, month 3, day 7 gives 19500307. Any other length, or values out of range, give -1.
   	  if(kousin_bi.length() == 10){
   	  	try{
   	  	  int yy = Integer.parseInt(kousin_bi.substring(0,4));
   	  	  int mm = Integer.parseInt(kousin_bi.substring(5,7));
   	  	  int dd = Integer.parseInt(kousin_bi.substring(8,10));
 
   	  	  if(yy>1900 && yy<2500 && mm>=1 && mm<=12 && dd>=1 && dd<=31)
   	  	  	zip_date = yy*10000+mm*100+dd;
   	    }catch(Exception e){
   	      System.out.println("kousinbi error:"+e); 	
   	      zip_date = -1;
         }
        }
   	  nobj.sel = zip_date;
   }
   
   System.out.println("sakuhin date:"+kousin_bi+" num:"+nobj.sel);
   
   nobj.name = new String[sakuhin_num];
   for(i1=0;i1<sakuhin_num;i1++){
   	   // Full-width spaces become ASCII spaces before the trim, so the names have no padding of
   	   // either kind at their ends.
   	   nobj.name[i1] = saku_name[i1].replace("　"," ");
   	   nobj.name[i1] = nobj.name[i1].trim();
   }
   
   return hon_url;
}  
  
    /**
     * Fetches url+"1.html", url+"2.html" and so on up to page 15, stopping at the first page that
     * cannot be fetched. The result is -1 only when page 1 fails to fetch or to parse; a failure
     * on a later page keeps what was gathered. Each link line gives url "/cards/….html" and its
     * link text, plus any tag-stripped text after it.
     */
    static int get_sakuhin(String url,name_url file_list){
      String new_name[] = new String[1000];
      String new_url[] = new String[1000];
    	
      int count = 0;
      String tmp_str,disc_buff;
      int i1,i2,i3,i4;
    	
      int last_flag = 0;
      int page = 1;
      int disc_count = 0;
      
      InputStreamReader isr = null;
      BufferedReader br = null;
      ByteArrayInputStream bai = null;
      
      while(page<=15){
    	  byte page_data[] = get_url_page(url+page+".html");
    	  if(page_data == null){
    		    if(page==1){
    		    	last_flag = 1;
    		    }
    		    break;
    	  }
       	  
    	  try{
           bai = new ByteArrayInputStream(page_data);
    	   isr = new InputStreamReader(bai,aozora_enc);
    	   br = new BufferedReader(isr);
    		  
    	   last_flag = 0;
      
    	   do{
		   tmp_str = br.readLine();
		   // disc_count is incremented before each line and reset to 0 on a link line, so the
		   // second line after a link arrives with disc_count 2. At that point disc_buff still
		   // holds that raw line.
		   disc_buff = tmp_str;
		   disc_count++;
		   
		   if(tmp_str == null) break;
		   do{
            
            i1 = tmp_str.indexOf("/cards/");
      	    // When "/cards/" is missing, i1 is -1. String.indexOf treats a negative start as 0,
      	    // and the combined check below rejects the line anyway.
      	    i2 = tmp_str.indexOf(".html",i1);
      	    i3 = tmp_str.indexOf(">",i2);
      	    i4 = tmp_str.indexOf("<",i3);
      	    if(i1<0 || i2<0 || i3<0 || i4<0) break;
      	
      	    new_url[count] = tmp_str.substring(i1,i2+5);
      	    new_name[count] = tmp_str.substring(i3+1,i4);
      	    
            disc_buff = del_kakko(tmp_str.substring(i4)).trim();
      	    if(disc_buff.length()>0) new_name[count] += "　"+disc_buff;
      	    count++;
      	    
            disc_count = 0;		   
      	  
      	    if(count>=1000) break;
		   }while(false);
		   if(count>=1000) break;
    		
		   // the second line after a work link holds a note appended to that work
		   if(disc_count==2){
		     do{
               int i22 = disc_buff.indexOf("left\"");
               if(i22<=0) break;
               int i33 = disc_buff.indexOf(">",i22);
               if(i33<=0) break;
               int i44 = disc_buff.indexOf("<",i33);
               if(i44<=0) break;
               disc_buff = disc_buff.substring(i33+1,i44).trim();
               if(disc_buff.length()<=0) break;
               // Guards new_name[count-1], so a matching line that comes before any link is
               // ignored.
               if(count<=0) break;
               new_name[count-1] += "　【"+disc_buff+"】";  
		     }while(false);
		    }
          }while(true);
    		  
    	  br.close();
    	  isr.close();
    	  bai.close();
          
    	  if(count>=1000) break;
    	  
    	  if(count>=1000) break;
    	  
    	  page++;  
    	  }catch(Exception e){
    		 try{
     		   if(br != null) br.close();
     		   if(isr != null) isr.close();
     		   if(bai != null) bai.close();
    				
    		 }catch(Exception e1){}
    	   // Only a failure on page 1 is reported; on later pages the loop just stops with the
    	   // entries gathered so far.
    	   last_flag = (page==1) ? 1 : 0;
    	   break;
    	  }
      }
  
      if(last_flag==1){
          // Keeps the message left by get_url_page, such as "e3:…", after the prefix.
          errmes = "page not found :"+errmes;
          return -1;    	  
      }

	  String nn[] = new String[count];
	  String uu[] = new String[count];
	  for(i1=0;i1<count;i1++){
		 nn[i1] = new_name[i1];
		 uu[i1] = new_url[i1];
	  }
	  file_list.name = nn;
	  file_list.url = uu;
	  return 1;
    }  
 

    /**
     * Lists ranking pages. Each line with an href before "_txt.html" yields the link as written in
     * the page, and a name built from its first two '_' fields. For example, "a_b_txt.html" is
     * named "a年b月ランキング". The link is not joined with url.
     */
    static int get_ranking_list(String url,name_url out_obj){
      String new_name[] = new String[1000];
      String new_url[] = new String[1000];

      int count = 0;
      String tmp_str;
      int i1,i2,i3;
    	
      byte page[] = get_url_page(url);
      if(page == null) return -1;
    	
      String rank_name = null;
      String link = null;
      InputStreamReader isr = null;
      BufferedReader br = null;
      ByteArrayInputStream bai = null;
      try{
       bai = new ByteArrayInputStream(page);
  	   isr = new InputStreamReader(bai,"UTF-8");
  	   br = new BufferedReader(isr);
  		
  	   do{
        tmp_str = br.readLine();
        if(tmp_str==null) break;
        do{
          i1 = tmp_str.indexOf("_txt.html");
          if(i1<=0) break;
          i2 = tmp_str.indexOf("href=");
          if(i2<=0 || i2>=i1) break;
          // Finds the quote that opens the href value, searching backwards from "_txt.html".
          i3 = tmp_str.lastIndexOf("\"",i1);
          if(i3<=0) break;
      	    
          // i1+9 covers the 9 characters of "_txt.html", so link runs from the opening quote to the
          // end of ".html".
          link = tmp_str.substring(i3+1,i1+9);
      	    
          // the link name starts with year_month_
          int k1 = link.indexOf("_");
          // A link without two '_' separators after position 0 is skipped.
          if(k1<=0) break;
          int k2 = link.indexOf("_",k1+1);
          if(k2<=0) break;
      	    
          rank_name = link.substring(0,k1)+"年"+link.substring(k1+1,k2)+"月ランキング";
      	    
          new_name[count] = rank_name;
          new_url[count] = link;
          count++;
          
          if(count>= 1000) break;
        }while(false);
        if(count>= 1000) break;
        }while(true);
  		
  		br.close();
  		isr.close();
  		bai.close();
       }catch(Exception e){
    	 try{
  		   System.out.println("get ranking error");
  		   if(br != null) br.close();
  		   if(isr != null) isr.close();
  		   if(bai != null) bai.close();
    		
    	 }catch(Exception e1){}
       errmes = "e12:"+e;
       return -1;	 
      }
 
	  String nn[] = new String[count];
	  String uu[] = new String[count];
	  for(i1=0;i1<count;i1++){
		 nn[i1] = new_name[i1];
		 uu[i1] = new_url[i1];
	  }
	  out_obj.name = nn;
	  out_obj.url = uu;

	  
	  return 1;
	}   
  
    /**
     * Parses a ranking page into entries named "N位：【author】title", where N is count+1; for the
     * first entry this gives "1位：【A】T". The work link must start with aozora_url+"cards/", so
     * aozora_url has to match the host used in the page.
     */
    static int get_ranking(String url,name_url out_obj){
      String new_name[] = new String[1000];
      String new_url[] = new String[1000];

      int count = 0;
      String tmp_str;
      int i1,i2,i3;
      
      byte page[] = get_url_page(url);
      if(page == null) return -1;

      String work_url = null;
      String author = null;
      String rest = null;


      InputStreamReader isr = null;
      BufferedReader br = null;
      ByteArrayInputStream bai = null;
      try{
       bai = new ByteArrayInputStream(page);
  	   isr = new InputStreamReader(bai,"UTF-8");
  	   br = new BufferedReader(isr);
  		
  	   do{
  	    tmp_str = br.readLine();
  	    if(tmp_str==null) break;
  		
  	    // an entry spans three lines: work link, title, author link
  	    do{
  	    	i1 = tmp_str.indexOf(aozora_url+"cards/");
  	    	if(i1<=0) break;
  	    	i2 = tmp_str.indexOf(".html",i1);
  	    	if(i2<=0) break;
  	    	work_url = tmp_str.substring(i1,i2+5);
  	    	
  	    	// The next two lines are consumed even if the entry is dropped, so they are never
  	    	// tested as the start of another entry.
  	    	tmp_str = br.readLine();
  	    	if(tmp_str==null) break;
  	    	i1 = tmp_str.indexOf("<");
  	    	// The title is the text before the first '<'; a line that starts with a tag gives i1 0
  	    	// and the entry is dropped.
  	    	if(i1<=0) break;
  	    	
  	    	rest = del_kakko(tmp_str.substring(i1));
  	    	new_name[count] = tmp_str.substring(0,i1);
  	    	if(rest.length()>0) new_name[count] += "　"+rest;
  	    	
  	    	tmp_str = br.readLine();
  	    	if(tmp_str==null) break;
  	    	
  	    	// Without an author link on the third line, the entry is dropped and count does not
  	    	// change.
  	    	i1 = tmp_str.indexOf(aozora_url+"index_pages/person");
  	    	if(i1>0){  	    		
  	    		i2 = tmp_str.indexOf(">",i1);
  	    		if(i2>0){
            	   i3 = tmp_str.indexOf("<",i2);
            	   if(i3>0){
            		author = tmp_str.substring(i2+1,i3);
            		
            		new_name[count] = (count+1)+"位：【"+author+"】"+new_name[count];
            		
                    new_url[count] = work_url; 
            		count++;
            		if(count>=1000) break;
            	   }
  	    		}
  	    		// This break ends the entry whether or not an author was found.
  	    		break;
  	    	}
  	    }while(false);
  	    if(count>=1000) break;
  	   }while(true);
  		
  		br.close();
  		isr.close();
  		bai.close();
       }catch(Exception e){
    	 try{
  		   System.out.println("get ranking error2");
  		   if(br != null) br.close();
  		   if(isr != null) isr.close();
  		   if(bai != null) bai.close();
    		
    	 }catch(Exception e1){}
       errmes = "e13:"+e;
       return -1;	 
      }
	  
  	  String nn[] = new String[count];
	  String uu[] = new String[count];
	  for(i1=0;i1<count;i1++){
		 nn[i1] = new_name[i1];
		 uu[i1] = new_url[i1];
	  }
	  out_obj.name = nn;
	  out_obj.url = uu;

	  return 1;
	}   
 
   /**
    * Reads whatsnew1.html and whatsnew2.html under aozora_url and returns -1 if either one cannot
    * be fetched or read. Entries already gathered are discarded in that case. Each entry is a
    * "../cards/" link line, a title on one line or two (two when the first lacks "</td>"), and an
    * author line. The date comes from the line before the link.
    */
   static int get_sintyaku(name_url file_list){
     String new_name[] = new String[1000];
     String new_url[] = new String[1000];
  	
     int count = 0;
     String tmp_str,cmp_str;
     int i1,i2;
  	
     ByteArrayInputStream bai = null;
     InputStreamReader isr = null;
     BufferedReader br = null;
  
     String open_date = null;
     String author = null;
     int page = 1;
     while(page<3){
    	 byte page_data[] = get_url_page(aozora_url+"index_pages/whatsnew"+page+".html");
  	     if(page_data == null) return -1;
  	
  	     try{
  	      bai = new ByteArrayInputStream(page_data);
  	      isr = new InputStreamReader(bai,aozora_enc);
  	      br = new BufferedReader(isr);
  	
  	      // cmp_str keeps the last line without a work link; it holds the release date
  	      cmp_str = "";
  	      do{
  	       tmp_str = br.readLine();
  	       if(tmp_str == null) break;

  	       do{
             i1 = tmp_str.indexOf("../cards/");
  	         if(i1<=0){
   	    		// The lines read inside an entry never reach this assignment, so cmp_str is the
   	    		// last non-link line before the current link.
   	    		cmp_str = tmp_str;
  	    	    break;
             }
            
  	         open_date = del_kakko(cmp_str).trim();
  	         
  	         i2 = tmp_str.indexOf(".html",i1);
  	         if(i2<=0) break;
  	         // i1+2 skips "..", leaving "/cards/….html". The leading '/' is removed again when the
  	         // URL is joined with aozora_url at the end.
  	         new_url[count] = tmp_str.substring(i1+2,i2+5);
             
  	         tmp_str = br.readLine();
  	         if(tmp_str == null) break;
            
  	         new_name[count] = del_kakko("< >"+tmp_str).trim();
  	         if(tmp_str.indexOf("</td>")<0){
  	           tmp_str = br.readLine();
  	           if(tmp_str == null) break;
  	           new_name[count] += " "+del_kakko("< >"+tmp_str).trim();
  	           new_name[count] = new_name[count].replace("　"," ").trim();
  	         }
  	         
  	         tmp_str = br.readLine();
  	         if(tmp_str == null) break;
            
  	         i1 = tmp_str.indexOf("<br>");
  	         // Only the text before "<br>" is used. The appended "</td>" gives del_kakko a closing
  	         // '<', so "A<br>B" becomes "A".
  	         if(i1<0) author = del_kakko("< >"+tmp_str).trim();
  	         else author = del_kakko("< >"+tmp_str.substring(0,i1)+"</td>").trim();
  	         
  	         // Each name is "公開日：" with the date, then 【author】 and the title, separated by newlines.
  	         new_name[count] = "公開日："+open_date+"\n【"+author+"】"+"\n"+new_name[count];  	         

  	         count++;
  	         if(count>=1000){
  	           count = 1000;
  	           break;
            }
           }while(false);
  	       if(count>=1000) break;
  	
  	       }while(true);
  	
  	       br.close();
  	       isr.close();
  	       bai.close();  	       
  	      }catch(Exception e){
  		
  	       try{
  		     System.out.println("get sakusha error");
  		     if(br != null) br.close();
  		     if(isr != null) isr.close();
  		     if(bai != null) bai.close();
  			
  	       }catch(Exception e1){}
           // Unlike the other parsers, the message has no "eN:" code.
           errmes = e+"";
           return -1;
        }
  	
        page++;
     }
  	
	 String nn[] = new String[count];
	 String uu[] = new String[count];
	 for(i1=0;i1<count;i1++){
		 nn[i1] = new_name[i1];
		 uu[i1] = aozora_url + new_url[i1].substring(1);//new_urlは"/cards/…"
	 }
	 file_list.name = nn;
	 file_list.url = uu;
	 return 1;
   }

   
   
   /**
    * Read timeout in milliseconds, applied only by get_url_page_post.
    */
   static int timeout = 30000;
   /**
    * Sends datas as a POST body and returns the response bytes, or null with errmes "e3:…". Pairs
    * are joined as key=value with '&' in HashMap iteration order, so {a=1,b=2} may be sent in
    * either order. Keys and values are sent exactly as given, so callers must encode them. Nothing
    * is read from or written to the cache.
    */
   static byte[] get_url_page_post(String url_str,HashMap<String,String> datas,String ua,boolean use_cookie){

	   String indata = "";
		if(datas != null){
		  // The map is read while holding its lock, so other code that also synchronizes on datas
		  // cannot change it during the join.
		  synchronized(datas){			
			if(datas.size() >0){
				int pairs = 0;
				Iterator<Map.Entry<String, String>> iter = datas.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String val = entry.getValue();
				
					if(pairs > 0) indata += "&";
					indata += key+"="+val;
					pairs++;
				}
			}
		  }
		}	
		
		URL url = null;
		try{url = new URL(url_str);
		}catch(Exception e1){
		 System.out.println("url cant open error");
		 errmes = "e1:"+e1;
		 return null;
	    }
	
		HttpURLConnection connection = null;
		ByteArrayOutputStream outstream = null;
		BufferedInputStream buffer_stream = null;   
	   
		byte buff[] = new byte[1024];
		try{
		  connection = (HttpURLConnection)url.openConnection();
		  connection.setReadTimeout(timeout);
	      connection.setRequestMethod("POST");
	      connection.setDoOutput(true);
	      connection.setInstanceFollowRedirects(true);

	      // A null or empty ua leaves the default User-Agent of HttpURLConnection in place.
	      if(ua != null && ua.length()>0){
	  		connection.setRequestProperty("User-Agent",ua);
	  	  }
	      
		  // PrintStream encodes with the platform default charset. Closing it finishes the request
		  // body before the response is read below.
		  PrintStream ps = new PrintStream(connection.getOutputStream());
	      ps.print(indata);
	      ps.close();
	        
	      connection.getContentLength();
	        
	      buffer_stream = new BufferedInputStream(connection.getInputStream());
	      outstream = new ByteArrayOutputStream();
	
	      do{
	        	int length = buffer_stream.read(buff);
	        	if(length<=0) break;
	        	outstream.write(buff,0,length);            	
	      }while(true);

	      byte page2[] = outstream.toByteArray();
	      outstream.close();
	      buffer_stream.close();
	      connection.disconnect();
	      return page2;
	   }catch(Exception e){
	   	 try{
	   		if(outstream != null) outstream.close();
	   		if(buffer_stream != null) buffer_stream.close();
	   		if(connection != null) connection.disconnect();
	   	 }catch(Exception e2){}
	 	
	   	 System.out.println("http error:"+e);
	   	 e.printStackTrace();
	   	 errmes = "e3:"+e;
	   	 return null;
	   }
	}
   
   
}
