/*
 * Lists the roots of removable storage. It takes every app-specific external files directory after
 * the first, cuts each at "/Android/", and returns null when none remain.
 */
package mhe.mhenv_free;

import java.io.File;
import java.util.ArrayList;

import android.content.Context;

// API9以降の外部ストレージ取得
public class APIlevel9 {
	//取り外しできるストレージのルート("/"で終わる) 無ければnull
	String[] getRemovableStoragePaths(Context context){
		ArrayList<String> ret = new ArrayList<String>();
		File[] dirs = context.getExternalFilesDirs(null);
		if(dirs == null) return null;
		for(int i = 1; i < dirs.length; i++){//0番は内蔵ストレージ
			if(dirs[i] == null) continue;
			String p = dirs[i].getPath();
			// A path with no "/Android/" segment, or one that starts with it, is kept whole.
			int k = p.indexOf("/Android/");
			if(k > 0) p = p.substring(0, k);
			ret.add(p + "/");
		}
		if(ret.size() == 0) return null;
		return ret.toArray(new String[0]);
	}
}
