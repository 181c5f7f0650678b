/*
 * Lists the app's external media directories as path strings ending in "/", skipping null entries.
 * A null array, or an exception while building the list, yields an empty array, because ret_sa is
 * only replaced after the loop completes.
 */
package mhe.mhenv_free;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class APILevel21 {
    String[] get_media_dir(Context c)
    {
        File[] fa = c.getExternalMediaDirs();
        String[] ret_sa = new String[0];
        
        if (fa == null)
            return ret_sa;
        
        try {
            ArrayList<String> t_al = new ArrayList<String>();
            int a;
            
            for(a=0;a< fa.length;a++) {
                if (fa[a] != null)
                    t_al.add(fa[a].getPath()+"/");
            }
            
            ret_sa = t_al.toArray(new String[t_al.size()]);
        } catch(Exception e) {
            System.out.println("get sd card list error:"+e);
        }
        
        return ret_sa;
    }
}
