/*
 * Plays the same role as the level-11 wrapper, but picks the system bar flags by a numbered mode
 * and can also ask a canvas for its largest drawable bitmap. set_change_visi first shows the
 * action bar and posts a switch to low-profile mode. It then registers a listener that, whenever
 * the bars reappear, shows the action bar and restores low-profile mode after 2000 ms, and that
 * hides the action bar on any other value.
 */
package mhe.mhenv_free;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.Window;

public class APILevel14 {
    void hide_action_bar(mhenv app)
    {
        app.getActionBar().hide();
    }
    
    void set_change_visi(Window window,final mhenv app)
    {
        app.getActionBar().show();
        final Handler handler = new Handler();
        final Window window_f= window;
        // The switch is posted rather than called, so the flag change runs on a later pass of the
        // handler's message queue, after set_change_visi returns.
        handler.post(new Runnable(){
            public void run() {
                set_navi_bar(1,window_f);
        }});
        
        window.getDecorView()
            .setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visib) {
                        //上のナビゲ－ションバ－が表示されたとき
                        if (visib == View.SYSTEM_UI_FLAG_VISIBLE) {
                            app.getActionBar().show();
                            System.out.println("call onSystemUiVisibilityChange = " + visib);
                            
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable(){
                                public void run() {
                                    set_navi_bar(1,window_f);
                                }
                            }, 2000);
                        } else {
                            app.getActionBar().hide();
                        }
                    }
                }
        );
    }
    
    /**
     * Mode 0 makes the bars visible, 1 dims them (low profile) and 2 hides the navigation bar. Any
     * other value leaves the flags as they were.
     */
    void set_navi_bar(int mode,Window window)
    {
        if (mode == 0) {
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE);
            System.out.println("SYSTEM_UI_FLAG_VISIBLE:0");
        } else if (mode == 1) {
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE);
            System.out.println("SYSTEM_UI_FLAG_LOW_PROFILE:1");
        } else if (mode == 2) {
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            System.out.println("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
        }
    }
    
    /**
     * Returns the smaller of the canvas's maximum bitmap width and height, so a square texture of
     * that side fits both limits. For example, 4096 by 2048 gives 2048, and equal values give that
     * value.
     */
    int get_texture_size(Canvas c)
    {
        int ret = 0;
        int width = c.getMaximumBitmapWidth();
        int height = c.getMaximumBitmapHeight();
        
        System.out.println("max texture size("+width+","+height+")");
        
        if (width > height) {
            ret = height;
        } else {
            ret = width;
        }
        
        return ret;
    }
}
