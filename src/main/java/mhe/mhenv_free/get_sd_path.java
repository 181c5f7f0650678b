/*
 * Builds the list of storage directories the app can write to: sd_path first, then media
 * directories from APILevel21 on SDK 21 and up, then removable paths containing "sd" from
 * APIlevel9 on SDK 9 and up. Repeats are removed, directories where a test file can't be created
 * are dropped, and paths under /Android/media/ are cut back to their root. A HashMap removes
 * repeats once more, so the returned order isn't fixed.
 */
package mhe.mhenv_free;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

////////////////////////////
//sd card path get

public class get_sd_path {

	@SuppressLint("NewApi")
	String[] get_dir_list(Context context){
		int l=1;
		
		// Fixed room for 100 entries, including sd_path.
		String dir[]=new String[100];		
		dir[0]=mhenv.sd_path;
		
		String dir2[]=new String[0];
		
		if(mhenv.sdk_ver>=21){
			System.out.println("API Level over 21");
			APILevel21 api21=new APILevel21();
			dir2=api21.get_media_dir(context);
		}
		if(dir2!=null){
			for(int i=0;i<dir2.length;i++){
				dir[l]=dir2[i];
				l=l+1;
			}
		}
		
		String dir3[]=new String[0];
		if(mhenv.sdk_ver>=9){
			System.out.println("API Level over 9");
			APIlevel9 apil9=new APIlevel9();
			dir3=apil9.getRemovableStoragePaths(context);
		}
		if(dir3!=null){
			for(int i=0;i<dir3.length;i++){
				if(dir3[i].toLowerCase().indexOf("sd")>=0){
					dir[l]=dir3[i];
					l=l+1;
				}
			}	
		}
		
		//dup delete
		for(int i=0;i<l;i++){
			// Removing a duplicate shifts the tail left, then j is stepped back so the shifted
			// entry is compared too.
			for(int j=i+1;j<l;j++){		
				if(dir[i].equals(dir[j])){
					for(int k=j+1;k<l;k++){
						dir[k-1]=dir[k];
					}
					j=j-1;
					l=l-1;
				}
			}
		}
		
		for(int i=0;i<l;i++){
			// Paths are joined directly, so each entry is expected to end with a slash; a path
			// where write_test.$$$ already exists is kept without testing.
			File checkfile=new File(dir[i] + "write_test.$$$");
			if(!checkfile.exists()){
				boolean file_check=true;

				try {
					checkfile.createNewFile();
					if(!checkfile.exists()){
						file_check=false;
					}
					else{
						try{
							checkfile.delete();
						}catch(Exception e1){}
					}
				} catch (Exception e) {
					file_check=false;
				}
				
				if(file_check==false){
					System.out.println("can't write dir " + dir[i]);
					for(int k=i+1;k<l;k++){
						dir[k-1]=dir[k];
					}
					l=l-1;
					i=i-1;
				}
				else{
					System.out.println("can write dir " + dir[i]);
				}

			}
		}
		
		
		
		//output result
		String[] dir_s=new String[l-0];
		for(int i=0;i<(l-0);i++){
			dir_s[i]=dir[0+i];
		}
		
		HashMap<String, String> hm=new HashMap<String, String>();
		for(int i=0;i<dir_s.length;i++){
			// e.g. /storage/X/Android/media/pkg/ is reduced to /storage/X/.
			int p=dir_s[i].indexOf("/Android/media/");
			if(p>=0){
				hm.put(dir_s[i].substring(0, p+1),"");
			}
			else{
				hm.put( dir_s[i],"");
			}
		}

		String[] dir_s2=new String[hm.size()];
		int j=0;
		for(Iterator<String> i=hm.keySet().iterator();i.hasNext();){
			dir_s2[j]=i.next();
			j++;
		}

		return dir_s2;
	}
}
