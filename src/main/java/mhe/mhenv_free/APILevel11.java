/*
 * Wraps platform calls that need API level 11: hiding the action bar, switching a view between
 * hardware and software layers, dimming the system bars, and a listener that shows the action bar
 * whenever the system bars come back and dims the bars again after a delay.
 */
package mhe.mhenv_free;

import android.os.Handler;
import android.view.View;
import android.view.Window;

public class APILevel11 {
    void hide_action_bar(mhenv app)
    {
        app.getActionBar().hide();
    }
    
    /**
     * The listener stays on the decor view. Each time the bars become visible, the action bar is
     * shown and a delayed call puts the bars back into low-profile mode 3500 ms later. Any other
     * visibility value hides the action bar.
     */
    void set_change_visi(Window window,final mhenv app)
    {
        final Window window_f= window;
        
        window.getDecorView()
            .setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visib) {
                        //上のナビゲ－ションバ－が表示されたとき
                        if (visib == View.SYSTEM_UI_FLAG_VISIBLE) {
                            app.getActionBar().show();
                            System.out.println("call onSystemUiVisibilityChange = " + visib);
                            
                            // new Handler() binds to the looper of the thread delivering this
                            // callback, so the delayed call runs on that same thread.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable(){
                                public void run() {
                                    set_navi_bar(window_f);
                                }
                            }, 3500);
                        } else {
                            app.getActionBar().hide();
                        }
                    }
                }
        );
    }
    
    boolean is_hw_accel(View v)
    {
        return v.isHardwareAccelerated();
    }
    
    void set_hw_accel(View v)
    {
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
    void reset_hw_accel(View v)
    {	
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    } 
    
    void set_navi_bar(Window window)
    {
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
