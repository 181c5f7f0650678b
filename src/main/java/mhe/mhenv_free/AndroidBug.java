/*
 * Clips a canvas to a rectangle and replaces Region.Op.REPLACE according to mhenv.sdk_ver. On
 * levels 24 to 27 it does UNION then INTERSECT, and on 28 and later it calls plain clipRect. Other
 * ops, and REPLACE below 24, pass straight through.
 */
package mhe.mhenv_free;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

public class AndroidBug {
    //Region.Op.REPLACE指定時、sdkバージョンに応じて代替処理を行う
    static boolean clip_area_replace(
        Canvas c,float l,float t,float r,float b,Region.Op op){
        if (op == Region.Op.REPLACE &&
            mhenv.sdk_ver >= 24 &&
            mhenv.sdk_ver < 28)
        {
            //union+intersectで代用
            c.clipRect(l,t,r,b,Region.Op.UNION);
            // Union then intersect with the same rectangle leaves exactly that rectangle, as
            // REPLACE would. For example, an old clip of 0,0-10,10 and a rect of 20,20-30,30 union
            // to both areas, then intersect back to 20,20-30,30.
            return c.clipRect(l,t,r,b,Region.Op.INTERSECT);
        } else if(op == Region.Op.REPLACE && mhenv.sdk_ver >= 28)
        {
            //REPLACEを指定しないことで対応
            return c.clipRect(l,t,r,b);
        } else {
            return c.clipRect(l,t,r,b,op);
        }
    }

    static boolean clip_area_replace(
        Canvas c,Rect r,Region.Op op){
        if (op == Region.Op.REPLACE &&
            mhenv.sdk_ver >= 24 &&
            mhenv.sdk_ver < 28)
        {
            //union+intersectで代用
            c.clipRect(r,Region.Op.UNION);
            return c.clipRect(r,Region.Op.INTERSECT);
        } else if (op == Region.Op.REPLACE && mhenv.sdk_ver >= 28)
        {
            //REPLACEを指定しないことで対応
            return c.clipRect(r);
        } else {
            return c.clipRect(r,op);
        }
    }
}
