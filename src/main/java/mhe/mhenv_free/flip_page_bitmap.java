/*
 * Holds a bitmap with two x,y coordinate pairs for it.
 */
package mhe.mhenv_free;

import android.graphics.Bitmap;

public class flip_page_bitmap{
	int x1;
	int y1;
	int x2;
	int y2;
	Bitmap bmp;
}
