/*
 * Turns a stored file path into a display name: a .png page whose folder ends in .pdf gives that
 * pdf path, paths under /mhenv/.yomou/ give 【book】title, smb paths lose their mhenv/.smb/ prefix,
 * and .aozora zip entries give the zip name plus any trailing line text. Any other path, or an
 * exception, returns the path unchanged.
 */
package mhe.mhenv_free;

public class name_url{
	String[] name;
	String[] url;
	int sel=-1;
	String book;
	String writter;

	name_url(){}
	
	static String get_name(String v){
		String n=v;
		if(v.endsWith(".png")){
			int p=v.lastIndexOf("/");
			if(p>0){
				n=v.substring(0, p);
				System.out.println("ffn:"+v+" n:"+n);
				if(n.toLowerCase().endsWith(".pdf")){
					return n;
				}
			}
		}		
		
		try{
			int p=v.indexOf("/mhenv/.yomou/");
			if(p>=0){
				int z_pos=v.toLowerCase().indexOf(".zip/");
				if(z_pos>=0){
					v=v.substring(0,z_pos);
				}	
			}
			if(p>=0){
				// For .../book/title_n1 the title is the text between the last slash before _n and
				// _n, and book is the folder above it, giving 【book】title.
				int n_pos=v.lastIndexOf("_n");
				if(n_pos>=0){
					if(n_pos>=0){
						int slash_pos=v.lastIndexOf("/", n_pos);
						if(slash_pos>=0 && slash_pos<n_pos){
							String fname_to=v.substring(slash_pos+1,n_pos);
							int book_sl_pos=v.lastIndexOf("/", slash_pos-1);
							if(book_sl_pos>=0){
								String book_name=v.substring(book_sl_pos+1,slash_pos);
								return "【"+book_name+"】"+fname_to;
							}
						}
					}
				}
			}	
			if(v.indexOf(mhenv.sd_path+"mhenv/.smb/")==0){
				return  v.substring((mhenv.sd_path+"mhenv/.smb/").length());
			}
			p=v.indexOf("/.aozora/");
			if(p>=0){
				p=p+9;
				int ep=v.indexOf("/",p);
				if(ep>0){
					int z_pos=v.indexOf(".zip/", ep);
					
					if(z_pos<0){
						return v;
					}
					else{
						String rv=v.substring(ep+1,z_pos);
						// e.g. .../.aozora/a/b.zip/c.txt:12行目 gives "b  :12行目"; without both the
						// colon and 行目 in that order only "b" is returned.
						int coron_p=v.lastIndexOf(":");
						int to_p=v.lastIndexOf("行目");
						if(coron_p>0 && to_p>0 && coron_p<to_p){
							rv=rv+"  "+v.substring(coron_p);
						}
						return rv;
					}
				}
			}					
		}catch(Exception e){}
		
		return v;
	}	
	
}
