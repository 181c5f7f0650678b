/*
 * Looks for glyph files for code points in a cache directory under mhenv.sd_path, and queues
 * missing ones for download. Returning -1 means the glyph is not available now; a queued glyph is
 * found by a later call once it has been renamed into place. add_download_list starts a
 * download_th when download_exe is false. That thread repeatedly snapshots the queue, downloads
 * each entry and removes it, and after each success posts a redraw of the novel view. down_list
 * and download_exe are guarded by lock.
 */
package mhe.mhenv_free;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches glyph files from GlyphWiki (mhenv.glyphwiki_url, https://glyphwiki.org/glyph/ by default)
 * into the font cache on a background thread.
 */
public class GlyphWiki_access {
    /**
     * Code points the server had neither a .ttf nor a .png for. This is shared by all instances,
     * so they are not requested again while the process lives. The download thread writes it while
     * the drawing thread reads it.
     */
    static ConcurrentHashMap<Long,Integer> nolist = new ConcurrentHashMap<Long,Integer>();
    
    /**
     * Keyed by pending code point, and only the keys are read. A code point requested many times
     * while pending is therefore fetched once per pass.
     */
    HashMap<Long,Integer> down_list = new HashMap<Long,Integer>();
    /**
     * A fresh Integer object per instance, used only as a monitor.
     */
    Integer lock = new Integer(0);
    boolean download_exe = false;
    
    /**
     * Returns 1 for a cached .ttf and 2 for a cached .png. Otherwise it returns -1, and queues the
     * code point unless glyph fetching is off or the code point is in nolist.
     */
    int load_font_wiki(long u)
    {
        if (mhenv.mhetmp.glyphwiki_f == false)
            return -1;
        
        String fn = getFontName(u);
        File ch = new File(fn+".ttf");
        if (ch.exists()) {
            System.out.println("font alredy exist:"+fn+".ttf");
            return 1;
        }
        
        ch = new File(fn+".png");
        if (ch.exists()) {
            System.out.println("font alredy exist:"+fn+".png");
            return 2;
        }
        
        if (nolist.get(u) != null) {
            System.out.println("font not exist glyphwiki :u"+Long.toHexString(u));
            return -1;
        }
        
        add_download_list(u);
        return -1;
    }
    
    static String getFontName(long u)
    {
        // u & ~0L leaves u unchanged. The name is "u" plus lowercase hex, so code point 0x6F22
        // gives .../u6f22.
        return  mhenv.sd_path + "mhenv/.font/.cache/u" + 
            Long.toHexString(u & ~0L);
    }
    
    /**
     * Tries the .ttf first, then the .png. Each goes to a .tmp name and is renamed only after
     * get_url_page_to_sd reports success, so a partial download never sits under the name
     * load_font_wiki checks. If both fail, the temp files are deleted and the code point enters
     * nolist.
     */
    static int download_font(long u)
    {
        u = u & ~0L;
        String get_url_fn = mhenv.mhetmp.glyphwiki_url + "u" + Long.toHexString(u);
        String fn = getFontName(u);
        
        System.out.println("download font:"+get_url_fn);
        
        if (http_access.get_url_page_to_sd(get_url_fn+".ttf", fn + ".ttf.tmp",mhenv.mhetmp) < 0) {
            System.out.println("download error:"+get_url_fn+".ttf");
            File ch = new File(fn + ".ttf.tmp");
            ch.delete();
            if (http_access.get_url_page_to_sd(get_url_fn+".png", fn + ".png.tmp",mhenv.mhetmp) < 0) {
                System.out.println("download error:"+get_url_fn+".png");
                ch = new File(fn + ".png.tmp");
                ch.delete();
                nolist.put(u,0);
                return -1;
            } else {
                File tmp_file = new File(fn + ".png.tmp");
                File new_file = new File(fn + ".png");
                tmp_file.renameTo(new_file);
                
                System.out.println("download ok:"+get_url_fn);
                
                return 2;
            }
        } else {
            File tmp_file = new File(fn + ".ttf.tmp");
            File new_file = new File(fn + ".ttf");
            tmp_file.renameTo(new_file);
            
            System.out.println("download ok:"+get_url_fn);
            
            return 1;
        }
    }
    
    void add_download_list(long u)
    {
        // The check of download_exe and the thread start share the lock, so two callers cannot
        // both start a thread.
        synchronized (lock) {
            down_list.put(u,0);
            if (!download_exe) {
                download_exe = true;
                new download_th().start();
            }
        }
    }
    
    void del_download_list(long u)
    {
        synchronized (lock) {
            down_list.remove(u);
        }
    }
    
    /**
     * Returns a copy of the keys, so the download thread can loop over them while other callers
     * keep adding.
     */
    long[] get_download_list()
    {
        synchronized (lock) {
            long[] ret = new long[down_list.size()];
            int i = 0;
            for(long u : down_list.keySet()) {
                ret[i] = u;
                i++;
                if (i >= ret.length)
                    break;
            }
            return ret;
        }
    }

    class download_th extends Thread
    {
        public void run()
        {
            download_exe = true;
            int cnt = 0;
            for(;;) {
                cnt++;
                long[] u = null;
                // download_exe is cleared inside the lock that add_download_list uses, so a code
                // point added after the empty check starts a new thread. After 500 passes the
                // thread stops even with entries left, and the next add_download_list call starts
                // another.
                synchronized(lock) {
                    u = get_download_list();
                    if (u.length <= 0 || cnt > 500) {
                        download_exe = false;
                        return;
                    }
                }
                
                int i;
                for(i=0;i<u.length;i++) {
                    // Only a successful download triggers a redraw. The entry leaves the queue
                    // either way, and a failure has already been recorded in nolist.
                    if (download_font(u[i]) > 0) {
                        // The post runs on mhenv.mhetmp.fhandler, so the novel's cache and the
                        // view are touched on that handler's thread.
                        mhenv.mhetmp.fhandler.post(new Runnable() {
                            public void run() {
                                mhenv.mhetmp.mheview.novel.clear_format_cacsh();
                                mhenv.mhetmp.mheview.novel.set_redrawf(1);
                                mhenv.mhetmp.mheview.invalidate();
                        }});
                    }
                    del_download_list(u[i]);
                }
            }
        }
    }
}
