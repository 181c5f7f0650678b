/*
 * Sets immersive-sticky hidden navigation when bar_flags is 1 and plain visible bars for any other
 * value; a null view is ignored.
 */
package mhe.mhenv_free;

import android.view.View;

public class APILevel19 {
    void set_system_bar(int bar_flags,View v)
    {
        if (v == null)
            return;
        
        if (bar_flags == 1) {
            v.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        } else {
        v.setSystemUiVisibility((
            View.SYSTEM_UI_FLAG_VISIBLE));
        }
    }
}
