/*
 * Copies the first two pointer positions of a touch event into the view's fields. When
 * old_multi_touch is 1 and the event has two or more pointers, those positions also become the
 * pinch start and pinch_zoom is set. Fewer than two pointers clears pinch_zoom.
 */
package mhe.mhenv_free;

import android.view.MotionEvent;

public class APILevel5 {
    void multi_touch(mhenv_view mv ,MotionEvent me)
    {
        mv.multi_touch = me.getPointerCount();
        if (mv.multi_touch >= 2) {
            mv.multi_x1 = (int)me.getX(0);
            mv.multi_y1 = (int)me.getY(0);
            mv.multi_x2 = (int)me.getX(1);
            mv.multi_y2 = (int)me.getY(1);
            
            if (mv.old_multi_touch == 1) {
                mv.pinch_x1 = mv.multi_x1;
                mv.pinch_y1 = mv.multi_y1;
                mv.pinch_x2 = mv.multi_x2;
                mv.pinch_y2 = mv.multi_y2;
                
                mv.pinch_zoom = true;
            }
        } else {
            mv.pinch_zoom = false;
        }
    }
}
