package mhe.mhenv_free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

public class pageflip
{
	/**
	 * Scratch rectangles for draw_cut_right_bitmap and draw_cut_left_bitmap: hw_tmp1 gets the
	 * whole bitmap's bounds and hw_tmp2 the view rectangle that the whole bitmap would fill, both
	 * rewritten on each call.
	 */
	Rect hw_tmp1 = new Rect();
	Rect hw_tmp2 = new Rect();
	/**
	 * Scratch rectangles for the rectangle pieces drawn by the _sub methods and for the triangle
	 * bitmaps of draw_triangle_right/left; each user sets them just before its drawBitmap call, so
	 * a later user may overwrite them.
	 */
	Rect bmp_rect_tmp = new Rect();
	Rect to_rect_tmp = new Rect();
	/**
	 * Current strip of the strip loop in draw_cut_*_bitmap, in bitmap and view space; kept apart
	 * from bmp_rect_tmp/to_rect_tmp because the _sub calls overwrite those while the loop keeps
	 * advancing these.
	 */
	Rect bmp_rect_tmp2 = new Rect();
	Rect to_rect_tmp2 = new Rect();

/**
 * Draws the part of bmp lying left of the fold line (smaller x than the line in the same row)
 * through (head_x, head_y) and (point_x, point_y), both in view space, where bmp_rect0 of the
 * bitmap maps onto to_rect0. The whole bitmap is mapped first, then cut into horizontal strips,
 * and each strip goes to draw_cut_right_bitmap_sub.
 */
void draw_cut_right_bitmap(Canvas canvas,Bitmap bmp,Rect bmp_rect0,Rect to_rect0,double head_x,double head_y,double point_x,double point_y)
{
	float ax,ay;
	// Absolute horizontal and vertical extent of the fold segment; only their ratio is used, to
	// size the strips.
	ax = (float)(head_x - point_x);
	ay = (float)(head_y - point_y);

	if(ax < 0){
		ax = -ax;
	}
	if(ay < 0){
		ay = -ay;
	}
	float wx_bmp,wy_bmp;
	float px_bmp,py_bmp;
	// Extends the bmp_rect0 to to_rect0 mapping to the whole bitmap: wx_bmp/wy_bmp are its view
	// size and px_bmp/py_bmp the view position of its pixel (0,0). Example: bmp_rect0
	// (100,0,500,600) onto to_rect0 (0,0,800,1200) scales by 2, so px_bmp = 0 − 100·2 = −200 and a
	// 1000-wide bitmap spans 2000 view pixels. The arithmetic is float, so a zero-size bmp_rect0
	// gives infinities rather than an exception.
	wx_bmp = (float)bmp.getWidth()  * (to_rect0.right - to_rect0.left)/(bmp_rect0.right - bmp_rect0.left);
	wy_bmp = (float)bmp.getHeight() * (to_rect0.bottom - to_rect0.top)/(bmp_rect0.bottom - bmp_rect0.top);
	px_bmp = to_rect0.left - (float)bmp_rect0.left*(to_rect0.right - to_rect0.left)/(bmp_rect0.right - bmp_rect0.left);
	py_bmp = to_rect0.top - (float)bmp_rect0.top*(to_rect0.bottom - to_rect0.top)/(bmp_rect0.bottom - bmp_rect0.top);

	hw_tmp1.set(0,0,bmp.getWidth(),bmp.getHeight());
	hw_tmp2.set((int)px_bmp,(int)py_bmp,(int)(px_bmp + wx_bmp),(int)(py_bmp + wy_bmp));
	// From here on the whole bitmap is drawn; the caller's rectangles only fixed the scale and
	// offset.
	Rect bmp_rect = hw_tmp1;
	Rect to_rect = hw_tmp2;

	/* split into strips so that every cut triangle stays small */
	float size = (float)Math.sqrt(ay/ax*2*triangle_max);
	// A strip of height h cut by a line with rise ay over run ax leaves a triangle of area
	// h²·ax/(2·ay), so size = sqrt(2·triangle_max·ay/ax) keeps it at triangle_max. Example: ay =
	// ax gives size ≈ 104.7, and a 1200-high destination gives split_num = (int)(1200/104.7 + 1) =
	// 12. A vertical fold (ax = 0) makes size infinite and split_num 1.
	int split_num = (int)(((float)(to_rect.bottom - to_rect.top))/size + 1);
	// A single strip goes straight to the _sub method; this also covers ax = ay = 0, where size is
	// NaN and split_num casts to 0.
	if(split_num <= 1){
		draw_cut_right_bitmap_sub(canvas,bmp,bmp_rect,to_rect,head_x,head_y,point_x,point_y);
		return ;
	}
	int yview = (to_rect.bottom - to_rect.top)/split_num;
	int by_draw = (bmp_rect.bottom -bmp_rect.top )/split_num;
	// Strips of 5 pixels or less in either space are not worth cutting. This also catches a
	// horizontal fold: size 0 makes split_num Integer.MAX_VALUE and yview 0.
	if(yview <= 5 || by_draw <= 5){
		draw_cut_right_bitmap_sub(canvas,bmp,bmp_rect,to_rect,head_x,head_y,point_x,point_y);
		return ;
	}

	bmp_rect_tmp2.set(bmp_rect);
	to_rect_tmp2.set(to_rect);

	// The first strip starts at the top of both rectangles with the truncated per-strip heights.
	bmp_rect_tmp2.bottom = bmp_rect_tmp2.top + by_draw;
	to_rect_tmp2.bottom = to_rect_tmp2.top + yview;

	// Each pass moves both strips down by one step in their own space, so bitmap rows and view
	// rows stay in proportion.
	for(int i = 0 ;i < split_num ; i++,bmp_rect_tmp2.top+=by_draw,bmp_rect_tmp2.bottom+=by_draw,to_rect_tmp2.top+=yview,to_rect_tmp2.bottom+=yview){
		// The last strip is stretched to the full bottom so the rows lost to integer division are
		// still drawn; 1200 rows in 7 strips gives 171 each and a last strip of 174.
		if(i+1 == split_num){
			bmp_rect_tmp2.bottom = bmp_rect.bottom;
			to_rect_tmp2.bottom = to_rect.bottom;
		}
		draw_cut_right_bitmap_sub(canvas,bmp,bmp_rect_tmp2,to_rect_tmp2,head_x,head_y,point_x,point_y);
	}
}
/**
 * Mirror of draw_cut_right_bitmap: the same mapping and strip split, but each strip goes to
 * draw_cut_left_bitmap_sub, so the part right of the fold line is drawn.
 */
void draw_cut_left_bitmap(Canvas canvas,Bitmap bmp,Rect bmp_rect0,Rect to_rect0,double head_x,double head_y,double point_x,double point_y)
{
	float ax,ay;
	ax = (float)(head_x - point_x);
	ay = (float)(head_y - point_y);

	if(ax < 0){
		ax = -ax;
	}
	if(ay < 0){
		ay = -ay;
	}
	float wx_bmp,wy_bmp;
	float px_bmp,py_bmp;
	// View size of the whole bitmap and view position of its pixel (0,0), extrapolated from the
	// bmp_rect0 to to_rect0 scale.
	wx_bmp = (float)bmp.getWidth()  * (to_rect0.right - to_rect0.left)/(bmp_rect0.right - bmp_rect0.left);
	wy_bmp = (float)bmp.getHeight() * (to_rect0.bottom - to_rect0.top)/(bmp_rect0.bottom - bmp_rect0.top);
	px_bmp = to_rect0.left - (float)bmp_rect0.left*(to_rect0.right - to_rect0.left)/(bmp_rect0.right - bmp_rect0.left);
	py_bmp = to_rect0.top - (float)bmp_rect0.top*(to_rect0.bottom - to_rect0.top)/(bmp_rect0.bottom - bmp_rect0.top);

	hw_tmp1.set(0,0,bmp.getWidth(),bmp.getHeight());
	hw_tmp2.set((int)px_bmp,(int)py_bmp,(int)(px_bmp + wx_bmp),(int)(py_bmp + wy_bmp));
	Rect bmp_rect = hw_tmp1;
	Rect to_rect = hw_tmp2;

	/* split into strips so that every cut triangle stays small */
	float size = (float)Math.sqrt(ay/ax*2*triangle_max);
	// Strip count from the triangle area limit, with the same edge cases as the right-hand
	// version: a vertical fold gives one strip, a horizontal one gives strips too thin to use.
	int split_num = (int)(((float)(to_rect.bottom - to_rect.top))/size + 1);
	if(split_num <= 1){
		draw_cut_left_bitmap_sub(canvas,bmp,bmp_rect,to_rect,head_x,head_y,point_x,point_y);
		return ;
	}
	int yview = (to_rect.bottom - to_rect.top)/split_num;
	int by_draw = (bmp_rect.bottom -bmp_rect.top )/split_num;
	// Strips thinner than 6 pixels are not used; the whole bitmap is cut in one call.
	if(yview <= 5 || by_draw <= 5){
		draw_cut_left_bitmap_sub(canvas,bmp,bmp_rect,to_rect,head_x,head_y,point_x,point_y);
		return ;
	}

	bmp_rect_tmp2.set(bmp_rect);
	to_rect_tmp2.set(to_rect);

	bmp_rect_tmp2.bottom = bmp_rect_tmp2.top + by_draw;
	to_rect_tmp2.bottom = to_rect_tmp2.top + yview;

	// Both strips step down together, and the last one below absorbs the integer-division
	// remainder.
	for(int i = 0 ;i < split_num ; i++,bmp_rect_tmp2.top+=by_draw,bmp_rect_tmp2.bottom+=by_draw,to_rect_tmp2.top+=yview,to_rect_tmp2.bottom+=yview){
		if(i+1 == split_num){
			bmp_rect_tmp2.bottom = bmp_rect.bottom;
			to_rect_tmp2.bottom = to_rect.bottom;
		}
		draw_cut_left_bitmap_sub(canvas,bmp,bmp_rect_tmp2,to_rect_tmp2,head_x,head_y,point_x,point_y);
	}
}

/**
 * Draws the part of one strip left of the fold: the line is moved into the strip's bitmap space
 * and classified by how it crosses the strip's four edges, whole rectangle pieces are drawn with
 * drawBitmap, and the slanted piece goes to draw_triangle_right with the line's slope and shift.
 */
void draw_cut_right_bitmap_sub(Canvas canvas,Bitmap bmp,Rect bmp_rect0,Rect to_rect0,double head_x,double head_y,double point_x,double point_y)
{
	float ax,ay,bx,by;
	ax = bmp_rect0.left;
	ay = bmp_rect0.top;
	bx = bmp_rect0.right;
	by = bmp_rect0.bottom;

	float tax,tay,tbx,tby;
	tax = to_rect0.left;
	tay = to_rect0.top;
	tbx = to_rect0.right;
	tby = to_rect0.bottom;

	/* bitmap -> view : v = rate * b + sft */
	float rate_x,sft_x,rate_y,sft_y;
	// Per-axis map from bitmap to view, view = rate·bitmap + sft. Example: bitmap x 0..1000 onto
	// view x −200..1800 gives rate_x = 2 and sft_x = −200, so bitmap x 100 lands at view x 0.
	rate_x = (tbx - tax)/(bx - ax);
	sft_x = tax - rate_x*ax;
	rate_y = (tby - tay)/(by - ay);
	sft_y = tay - rate_y*ay;

	/* fold line in bitmap coordinates : y = slope * x + shift */
	float x0b,y0b,slope,shift;
	// Both fold points are pulled back into bitmap space with the inverse map, and the line
	// through them is written as y = slope·x + shift; equal x values make slope infinite.
	x0b = ((float)head_x - sft_x)/rate_x;
	y0b = ((float)head_y - sft_y)/rate_y;
	slope = (((float)point_y - sft_y)/rate_y - y0b)/(((float)point_x - sft_x)/rate_x - x0b);
	shift = y0b - x0b*slope;

	float y_left,x_top,y_right,x_bottom;
	// Crossings of the fold with the lines through the strip's edges: y at x = ax and x = bx, x at
	// y = ay and y = by. A zero slope makes x_top and x_bottom infinite, which the flags below
	// count as out of range.
	y_left = slope*ax + shift;
	x_top = (ay - shift)/slope;
	y_right = slope*bx + shift;
	x_bottom = (by - shift)/slope;

	// Each flag is −1 when the crossing lies before that edge's span (above or to the left), 1
	// when past it (below or to the right), and 0 when it falls on the edge itself.
	int f_left = (y_left > by ? 1 : 0);if(y_left < ay){f_left = -1;}
	int f_top = (x_top > bx ? 1 : 0);if(x_top < ax){f_top = -1;}
	int f_right = (y_right > by ? 1 : 0);if(y_right < ay){f_right = -1;}
	int f_bottom = (x_bottom > bx ? 1 : 0);if(x_bottom < ax){f_bottom = -1;}

	// f_mode names the crossing pattern. Modes 1, 6, 5 and 10 are the line missing the strip; the
	// others are the line crossing two edges. Three flags of 0 can only occur when the line passes
	// through a corner. Any combination not listed keeps f_mode 0.
	int f_mode = 0;
	if(f_left < 0 && f_top > 0 && f_right < 0 && f_bottom > 0){f_mode = 1;}

	if(f_left < 0 && f_top == 0 && f_right == 0 && f_bottom > 0){f_mode = 2;}
	if(f_left == 0 && f_top == 0 && f_right == 0 && f_bottom > 0){f_mode = 2;}

	if(f_left < 0 && f_top == 0 && f_right > 0 && f_bottom == 0){f_mode = 3;}
	if(f_left < 0 && f_top == 0 && f_right == 0 && f_bottom == 0){f_mode = 3;}
	if(f_left < 0 && f_top == 0 && f_right > 0 && f_bottom > 0){f_mode = 3;}
	if(f_left == 0 && f_top == 0 && f_right > 0 && f_bottom == 0){f_mode = 3;}

	if(f_left == 0 && f_top < 0 && f_right > 0 && f_bottom == 0){f_mode = 4;}
	if(f_left == 0 && f_top < 0 && f_right == 0 && f_bottom == 0){f_mode = 4;}
	if(f_left == 0 && f_top < 0 && f_right == 0 && f_bottom > 0){f_mode = 4;}

	if(f_left > 0 && f_top < 0 && f_right > 0 && f_bottom < 0){f_mode = 5;}

	if(f_left > 0 && f_top > 0 && f_right > 0 && f_bottom > 0){f_mode = 6;}

	if(f_left > 0 && f_top > 0 && f_right == 0 && f_bottom == 0){f_mode = 7;}
	if(f_left == 0 && f_top > 0 && f_right == 0 && f_bottom == 0){f_mode = 7;}
	if(f_left == 0 && f_top > 0 && f_right == 0 && f_bottom < 0){f_mode = 7;}

	if(f_left > 0 && f_top == 0 && f_right < 0 && f_bottom == 0){f_mode = 8;}
	if(f_left > 0 && f_top == 0 && f_right == 0 && f_bottom == 0){f_mode = 8;}
	if(f_left == 0 && f_top == 0 && f_right < 0 && f_bottom == 0){f_mode = 8;}

	if(f_left == 0 && f_top == 0 && f_right < 0 && f_bottom < 0){f_mode = 9;}
	if(f_left == 0 && f_top == 0 && f_right == 0 && f_bottom < 0){f_mode = 9;}

	if(f_left < 0 && f_top < 0 && f_right < 0 && f_bottom < 0){f_mode = 10;}
	// An unlisted pattern, such as NaN coordinates where every comparison is false, prints the
	// flags, and the switch has no case for it, so this strip is not drawn.
	if(f_mode==0){System.out.println("triangle check error "+f_left+" "+f_top+" "+f_right+" "+f_bottom);}

	// Modes 1 and 6 (line wholly right of the strip) draw it unchanged, and modes 5 and 10 (line
	// wholly left) draw nothing; draw_cut_left_bitmap_sub does the reverse.
	switch(f_mode){
		case 1:
		case 6:
			canvas.drawBitmap(bmp,bmp_rect0,to_rect0,null);
			break;
		case 2:
			{
				// Mode 2, line through the top and right edges: the band from y_right down and the
				// box left of x_top above it are whole, and the triangle between (x_top, ay) and
				// (bx, y_right) is cut pixel by pixel.
				bmp_rect_tmp.set((int)ax,(int)y_right,(int)bx,(int)by);
				to_rect_tmp.set((int)(rate_x*ax + sft_x),(int)(rate_y*y_right + sft_y),(int)(rate_x*bx + sft_x),(int)(rate_y*by + sft_y));
				canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

				bmp_rect_tmp.set((int)ax,(int)ay,(int)x_top,(int)y_right);
				to_rect_tmp.set((int)(rate_x*ax + sft_x),(int)(rate_y*ay + sft_y),(int)(rate_x*x_top + sft_x),(int)(rate_y*y_right + sft_y));
				canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

				draw_triangle_right(canvas,bmp,bmp_rect0,to_rect0,x_top,ay,bx,y_right,rate_x,sft_x,rate_y,sft_y,slope,shift);
			}
			break;
		case 3:
			// Mode 3, line through the top and bottom edges: everything left of x_top is drawn
			// whole, and the slanted part is cut with its box starting at x_top.
			bmp_rect_tmp.set((int)ax,(int)ay,(int)x_top,(int)by);
			to_rect_tmp.set((int)(rate_x*ax + sft_x),(int)(rate_y*ay + sft_y),(int)(rate_x*x_top + sft_x),(int)(rate_y*by + sft_y));
			canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

			draw_triangle_right(canvas,bmp,bmp_rect0,to_rect0,x_top,ay,x_bottom,by,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
		case 4:
			// Mode 4, line through the left and bottom edges: only the lower-left triangle between
			// (ax, y_left) and (x_bottom, by) lies left of the line.
			draw_triangle_right(canvas,bmp,bmp_rect0,to_rect0,ax,y_left,x_bottom,by,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
		case 7:
			{
				// Mode 7, line through the bottom and right edges: the band above y_right and the
				// box left of x_bottom below it are whole, and the triangle between (x_bottom, by)
				// and (bx, y_right) is cut.
				bmp_rect_tmp.set((int)ax,(int)ay,(int)bx,(int)y_right);
				to_rect_tmp.set((int)(rate_x*ax + sft_x),(int)(rate_y*ay + sft_y),(int)(rate_x*bx + sft_x),(int)(rate_y*y_right + sft_y));
				canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

				bmp_rect_tmp.set((int)ax,(int)y_right,(int)x_bottom,(int)by);
				to_rect_tmp.set((int)(rate_x*ax + sft_x),(int)(rate_y*y_right + sft_y),(int)(rate_x*x_bottom + sft_x),(int)(rate_y*by + sft_y));
				canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

				draw_triangle_right(canvas,bmp,bmp_rect0,to_rect0,x_bottom,by,bx,y_right,rate_x,sft_x,rate_y,sft_y,slope,shift);
			}
			break;
		case 8:
			// Mode 8, line through the bottom and top edges with the bottom crossing as the box's
			// left end: the part left of x_bottom is whole and the rest is cut.
			bmp_rect_tmp.set((int)ax,(int)ay,(int)x_bottom,(int)by);
			to_rect_tmp.set((int)(rate_x*ax + sft_x),(int)(rate_y*ay + sft_y),(int)(rate_x*x_bottom + sft_x),(int)(rate_y*by + sft_y));
			canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

			draw_triangle_right(canvas,bmp,bmp_rect0,to_rect0,x_bottom,by,x_top,ay,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
		case 9:
			// Mode 9, line through the left and top edges: only the top-left triangle between (ax,
			// y_left) and (x_top, ay) is drawn.
			draw_triangle_right(canvas,bmp,bmp_rect0,to_rect0,ax,y_left,x_top,ay,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
	}
}
/**
 * Counterpart of draw_cut_right_bitmap_sub that keeps the part of the strip right of the fold
 * line. Mapping, line and flags are computed the same way; only the pieces per mode differ, and
 * the slanted piece goes to draw_triangle_left.
 */
void draw_cut_left_bitmap_sub(Canvas canvas,Bitmap bmp,Rect bmp_rect0,Rect to_rect0,double head_x,double head_y,double point_x,double point_y)
{
	float ax,ay,bx,by;
	ax = bmp_rect0.left;
	ay = bmp_rect0.top;
	bx = bmp_rect0.right;
	by = bmp_rect0.bottom;

	float tax,tay,tbx,tby;
	tax = to_rect0.left;
	tay = to_rect0.top;
	tbx = to_rect0.right;
	tby = to_rect0.bottom;

	/* bitmap -> view : v = rate * b + sft */
	float rate_x,sft_x,rate_y,sft_y;
	// Per-axis bitmap-to-view map, view = rate·bitmap + sft.
	rate_x = (tbx - tax)/(bx - ax);
	sft_x = tax - rate_x*ax;
	rate_y = (tby - tay)/(by - ay);
	sft_y = tay - rate_y*ay;

	/* fold line in bitmap coordinates : y = slope * x + shift */
	float x0b,y0b,slope,shift;
	// Fold line pulled back into bitmap space as y = slope·x + shift.
	x0b = ((float)head_x - sft_x)/rate_x;
	y0b = ((float)head_y - sft_y)/rate_y;
	slope = (((float)point_y - sft_y)/rate_y - y0b)/(((float)point_x - sft_x)/rate_x - x0b);
	shift = y0b - x0b*slope;

	float y_left,x_top,y_right,x_bottom;
	y_left = slope*ax + shift;
	x_top = (ay - shift)/slope;
	y_right = slope*bx + shift;
	x_bottom = (by - shift)/slope;

	// −1, 0 or 1 for a crossing before, on, or past each edge's span.
	int f_left = (y_left > by ? 1 : 0);if(y_left < ay){f_left = -1;}
	int f_top = (x_top > bx ? 1 : 0);if(x_top < ax){f_top = -1;}
	int f_right = (y_right > by ? 1 : 0);if(y_right < ay){f_right = -1;}
	int f_bottom = (x_bottom > bx ? 1 : 0);if(x_bottom < ax){f_bottom = -1;}

	// Same mode table as the right-hand version, so a mode number means the same crossing pattern
	// in both.
	int f_mode = 0;
	if(f_left < 0 && f_top > 0 && f_right < 0 && f_bottom > 0){f_mode = 1;}

	if(f_left < 0 && f_top == 0 && f_right == 0 && f_bottom > 0){f_mode = 2;}
	if(f_left == 0 && f_top == 0 && f_right == 0 && f_bottom > 0){f_mode = 2;}

	if(f_left < 0 && f_top == 0 && f_right > 0 && f_bottom == 0){f_mode = 3;}
	if(f_left < 0 && f_top == 0 && f_right == 0 && f_bottom == 0){f_mode = 3;}
	if(f_left < 0 && f_top == 0 && f_right > 0 && f_bottom > 0){f_mode = 3;}
	if(f_left == 0 && f_top == 0 && f_right > 0 && f_bottom == 0){f_mode = 3;}

	if(f_left == 0 && f_top < 0 && f_right > 0 && f_bottom == 0){f_mode = 4;}
	if(f_left == 0 && f_top < 0 && f_right == 0 && f_bottom == 0){f_mode = 4;}
	if(f_left == 0 && f_top < 0 && f_right == 0 && f_bottom > 0){f_mode = 4;}

	if(f_left > 0 && f_top < 0 && f_right > 0 && f_bottom < 0){f_mode = 5;}

	if(f_left > 0 && f_top > 0 && f_right > 0 && f_bottom > 0){f_mode = 6;}

	if(f_left > 0 && f_top > 0 && f_right == 0 && f_bottom == 0){f_mode = 7;}
	if(f_left == 0 && f_top > 0 && f_right == 0 && f_bottom == 0){f_mode = 7;}
	if(f_left == 0 && f_top > 0 && f_right == 0 && f_bottom < 0){f_mode = 7;}

	if(f_left > 0 && f_top == 0 && f_right < 0 && f_bottom == 0){f_mode = 8;}
	if(f_left > 0 && f_top == 0 && f_right == 0 && f_bottom == 0){f_mode = 8;}
	if(f_left == 0 && f_top == 0 && f_right < 0 && f_bottom == 0){f_mode = 8;}

	if(f_left == 0 && f_top == 0 && f_right < 0 && f_bottom < 0){f_mode = 9;}
	if(f_left == 0 && f_top == 0 && f_right == 0 && f_bottom < 0){f_mode = 9;}

	if(f_left < 0 && f_top < 0 && f_right < 0 && f_bottom < 0){f_mode = 10;}

	// Unlisted patterns print their flags and leave this strip undrawn.
	if(f_mode==0){System.out.println("triangle check error "+f_left+" "+f_top+" "+f_right+" "+f_bottom);}
	switch(f_mode){
		// Mode 2, line through the top and right edges: right of it is only the top-right
		// triangle, given with (bx, y_right) as its right end.
		case 2:
			draw_triangle_left(canvas,bmp,bmp_rect0,to_rect0,bx,y_right,x_top,ay,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
		case 3:
			// Mode 3: the box right of x_bottom is whole and the slanted part is cut with
			// (x_bottom, by) as its right end.
			bmp_rect_tmp.set((int)x_bottom,(int)ay,(int)bx,(int)by);
			to_rect_tmp.set((int)(rate_x*x_bottom + sft_x),(int)(rate_y*ay + sft_y),(int)(rate_x*bx + sft_x),(int)(rate_y*by + sft_y));
			canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

			draw_triangle_left(canvas,bmp,bmp_rect0,to_rect0,x_bottom,by,x_top,ay,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
		case 4:
			// Mode 4, line through the left and bottom edges: the box right of x_bottom and the
			// box above y_left are whole, and the triangle between them is cut.
			bmp_rect_tmp.set((int)x_bottom,(int)ay,(int)bx,(int)by);
			to_rect_tmp.set((int)(rate_x*x_bottom + sft_x),(int)(rate_y*ay + sft_y),(int)(rate_x*bx + sft_x),(int)(rate_y*by + sft_y));
			canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

			bmp_rect_tmp.set((int)ax,(int)ay,(int)x_bottom,(int)y_left);
			to_rect_tmp.set((int)(rate_x*ax + sft_x),(int)(rate_y*ay + sft_y),(int)(rate_x*x_bottom + sft_x),(int)(rate_y*y_left + sft_y));
			canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

			draw_triangle_left(canvas,bmp,bmp_rect0,to_rect0,x_bottom,by,ax,y_left,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
		// Line wholly left of the strip: drawn unchanged; modes 1 and 6 draw nothing here.
		case 5:
		case 10:
			canvas.drawBitmap(bmp,bmp_rect0,to_rect0,null);
			break;
		// Mode 7, line through the bottom and right edges: only the bottom-right triangle is right
		// of the line.
		case 7:
			draw_triangle_left(canvas,bmp,bmp_rect0,to_rect0,bx,y_right,x_bottom,by,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
		case 8:
			// Mode 8: the box right of x_top is whole, and the slanted part is cut with (x_top,
			// ay) as its right end.
			bmp_rect_tmp.set((int)x_top,(int)ay,(int)bx,(int)by);
			to_rect_tmp.set((int)(rate_x*x_top + sft_x),(int)(rate_y*ay + sft_y),(int)(rate_x*bx + sft_x),(int)(rate_y*by + sft_y));
			canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

			draw_triangle_left(canvas,bmp,bmp_rect0,to_rect0,x_top,ay,x_bottom,by,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
		case 9:
			// Mode 9, line through the left and top edges: the box right of x_top and the box
			// below y_left are whole, and the top-left triangle is cut.
			bmp_rect_tmp.set((int)x_top,(int)ay,(int)bx,(int)by);
			to_rect_tmp.set((int)(rate_x*x_top + sft_x),(int)(rate_y*ay + sft_y),(int)(rate_x*bx + sft_x),(int)(rate_y*by + sft_y));
			canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

			bmp_rect_tmp.set((int)ax,(int)y_left,(int)x_top,(int)by);
			to_rect_tmp.set((int)(rate_x*ax + sft_x),(int)(rate_y*y_left + sft_y),(int)(rate_x*x_top + sft_x),(int)(rate_y*by + sft_y));
			canvas.drawBitmap(bmp,bmp_rect_tmp,to_rect_tmp,null);

			draw_triangle_left(canvas,bmp,bmp_rect0,to_rect0,x_top,ay,ax,y_left,rate_x,sft_x,rate_y,sft_y,slope,shift);
			break;
	}
}

/**
 * Shadow images decoded by the first constructor that finds them null and shared by all instances;
 * the rect_* fields hold their full bounds as drawBitmap source rectangles.
 */
static Bitmap gura_left,gura_right;
/**
 * Pixels by which the back_* shadow strips reach past the fold line.
 */
static final int shadow_over_lap = 3;
static Rect rect_gura_left = new Rect();
static Rect rect_gura_right = new Rect();
static Bitmap back_left,back_right;
static Rect rect_back_left = new Rect();
static Rect rect_back_right = new Rect();
/**
 * Pixel-area limit for one cut triangle in draw_cut_*_bitmap (74·74 = 5476); a smaller value gives
 * more, thinner strips and smaller temporary bitmaps.
 */
static final int triangle_max = 74*74;
/**
 * Loads any shadow image still null and sets up the static paints: ppn as an anti-aliased red
 * stroke, whose colour and style later calls change, and pfilter with anti-aliasing and bitmap
 * filtering. Because the images are static, later instances reuse the first instance's bitmaps.
 */
pageflip(Context context)
{
	if(gura_left == null){
		gura_left = BitmapFactory.decodeResource(context.getResources(),R.drawable.gura_left);
		rect_gura_left.set(0,0,gura_left.getWidth(),gura_left.getHeight());
	}
	if(gura_right == null){
		gura_right = BitmapFactory.decodeResource(context.getResources(),R.drawable.gura_right);
		rect_gura_right.set(0,0,gura_right.getWidth(),gura_right.getHeight());
	}
	if(back_left == null){
		back_left = BitmapFactory.decodeResource(context.getResources(),R.drawable.back_left);
		rect_back_left.set(0,0,back_left.getWidth(),back_left.getHeight());
	}
	if(back_right == null){
		back_right = BitmapFactory.decodeResource(context.getResources(),R.drawable.back_right);
		rect_back_right.set(0,0,back_right.getWidth(),back_right.getHeight());
	}
	ppn.setColor(Color.RED);
	ppn.setStyle(Paint.Style.STROKE);
	ppn.setAntiAlias(true);
	pfilter.setAntiAlias(true);
	pfilter.setFilterBitmap(true);
}
	/**
	 * Drops all four page images, so later draws fill those page areas with page_color; the rect_*
	 * source rectangles keep their old values until the next set_* call.
	 */
	void clear_bmp()
	{
		bmp1 = bmp2 = null;
		back_bmp1 = back_bmp2 = null;
	}
	/**
	 * Paints two bars of colour col inside to_rect, on the sides the bitmap would leave empty if
	 * fitted with its own full-size aspect ratio. It is called before the bitmap is drawn, so the
	 * bitmap paints over them wherever it has pixels. Nothing is painted for a null or empty
	 * bitmap or when bitmap and target sizes match exactly.
	 */
	void fill_rect_rect(Canvas canvas,Bitmap bmp,Rect bmp_rect,Rect to_rect,int col)
	{
		if(bmp==null){
			return ;
		}
		int view_wid = (to_rect.right - to_rect.left);
		int view_hit = (to_rect.bottom - to_rect.top);
		int bmp_wid = bmp.getWidth();
		int bmp_hit = bmp.getHeight();
		if(bmp_wid <= 0 || bmp_hit <= 0){
			return ;
		}
		if(bmp_wid == view_wid && bmp_hit == view_hit){
			return ;
		}

		// Height/width ratios of the target and the bitmap decide whether the bars go above and
		// below (bitmap relatively wider) or left and right.
		float rate_to = ((float)view_hit/(float)view_wid);
		float rate = ((float)bmp_hit/(float)bmp_wid);

		ppn.setColor(col);
		ppn.setStyle(Paint.Style.FILL);

		if(rate < rate_to){
			// Example: a target of 800×1200 with a 1000×1000 bitmap gives ratios 1.5 and 1, so sub
			// = (1200 − 800·1000/1000)/2 + 1 = 201 and 201-pixel bars go at top and bottom, one
			// pixel more than the exact gap.
			int sub = (view_hit - view_wid*bmp_hit/bmp_wid)/2 + 1;
			canvas.drawRect(to_rect.left,to_rect.top,to_rect.right,to_rect.top + sub,ppn);
			canvas.drawRect(to_rect.left,to_rect.bottom-sub,to_rect.right,to_rect.bottom,ppn);
		}else{
			// Bitmap relatively taller: a target of 1200×800 with a 1000×1000 bitmap gives sub =
			// (1200 − 800)/2 + 1 = 201 on the left and right.
			int sub = (view_wid - view_hit*bmp_wid/bmp_hit)/2 + 1;
			canvas.drawRect(to_rect.left,to_rect.top,to_rect.left+sub,to_rect.bottom,ppn);
			canvas.drawRect(to_rect.right-sub,to_rect.top,to_rect.right,to_rect.bottom,ppn);
		}
	}
 /**
  * Page images and their source rectangles: bmp1 is drawn as the turning flap, bmp2 where the flap
  * has lifted away, and back_bmp1/back_bmp2 by page_draw_back. Null means the area is filled with
  * page_color.
  */
 Bitmap bmp1 = null;
 Rect  rect_bmp1 = new Rect();
 Bitmap bmp2 = null;
 Rect  rect_bmp2 = new Rect();
 Bitmap back_bmp1 = null;
 Rect  rect_back_bmp1 = new Rect();
 Bitmap back_bmp2 = null;
 Rect  rect_back_bmp2 = new Rect();
	/**
	 * Takes page_f's bitmap as bmp2 and sets rect_bmp2 to page_f's area (x1, y1)–(x2, y2), widened
	 * evenly on both sides to the page's wy/wx ratio so drawing it into a page does not stretch
	 * it. wx and wy must be set first. With either of them not positive, or with an empty area,
	 * bmp2 is still replaced but rect_bmp2 keeps its old value.
	 */
	void set_bmp2(flip_page_bitmap page_f)
	{
		if(page_f == null){bmp2 = null;return ;}
		bmp2 = page_f.bmp;
		if(page_f.bmp == null){return ;}

		if(wx <= 0 || wy <= 0){
			return ;
		}
		int bmp_wid,bmp_hit;
		bmp_wid = page_f.x2 - page_f.x1;
		bmp_hit = page_f.y2 - page_f.y1;

		if(bmp_wid <= 0 || bmp_hit <= 0){
			return ;
		}
		float bmp_rate,dst_rate;
		bmp_rate = (float)bmp_hit/(float)bmp_wid;
		dst_rate = (float)wy/(float)wx;

		if(bmp_rate < dst_rate){
			/* top/bottom add */
			int sub = bmp_wid*wy/wx - bmp_hit;
			// Page relatively taller: sub extra rows are split above and below. Example: a
			// 1000×1000 area with wx 400 and wy 600 gives sub = 1000·600/400 − 1000 = 500, so y
			// runs −250..1250, a 1000×1500 source with the page's 1.5 ratio.
			rect_bmp2.set(page_f.x1,page_f.y1 - sub/2,page_f.x2,page_f.y2 + sub/2);
		}else{
			/* left/right add */
			int sub = bmp_hit*wx/wy - bmp_wid;
			// Page relatively wider: sub extra columns are split left and right; an odd sub loses
			// a pixel to the halving.
			rect_bmp2.set(page_f.x1 - sub/2,page_f.y1,page_f.x2 + sub/2,page_f.y2);
		}
	}
	/**
	 * Same as set_bmp2, for the flap image bmp1 and rect_bmp1.
	 */
	void set_bmp1(flip_page_bitmap page_f)
	{
		if(page_f == null){bmp1 = null;return ;}
		bmp1 = page_f.bmp;
		if(page_f.bmp == null){return ;}

		if(wx <= 0 || wy <= 0){
			return ;
		}
		int bmp_wid,bmp_hit;
		bmp_wid = page_f.x2 - page_f.x1;
		bmp_hit = page_f.y2 - page_f.y1;

		if(bmp_wid <= 0 || bmp_hit <= 0){
			return ;
		}
		float bmp_rate,dst_rate;
		bmp_rate = (float)bmp_hit/(float)bmp_wid;
		dst_rate = (float)wy/(float)wx;

		if(bmp_rate < dst_rate){
			/* top/bottom add */
			int sub = bmp_wid*wy/wx - bmp_hit;
			// Rows added above and below, as in set_bmp2.
			rect_bmp1.set(page_f.x1,page_f.y1 - sub/2,page_f.x2,page_f.y2 + sub/2);
		}else{
			/* left/right add */
			int sub = bmp_hit*wx/wy - bmp_wid;
			rect_bmp1.set(page_f.x1 - sub/2,page_f.y1,page_f.x2 + sub/2,page_f.y2);
		}
	}
	/**
	 * Same widening for back_bmp1, drawn by page_draw_back on the left.
	 */
	void set_back_bmp1(flip_page_bitmap page_f)
	{
		if(page_f == null){back_bmp1 = null;return ;}
		back_bmp1 = page_f.bmp;
		if(page_f.bmp == null){return ;}

		if(wx <= 0 || wy <= 0){
			return ;
		}
		int bmp_wid,bmp_hit;
		bmp_wid = page_f.x2 - page_f.x1;
		bmp_hit = page_f.y2 - page_f.y1;

		if(bmp_wid <= 0 || bmp_hit <= 0){
			return ;
		}
		float bmp_rate,dst_rate;
		bmp_rate = (float)bmp_hit/(float)bmp_wid;
		dst_rate = (float)wy/(float)wx;

		if(bmp_rate < dst_rate){
			/* top/bottom add */
			int sub = bmp_wid*wy/wx - bmp_hit;
			rect_back_bmp1.set(page_f.x1,page_f.y1 - sub/2,page_f.x2,page_f.y2 + sub/2);
		}else{
			/* left/right add */
			int sub = bmp_hit*wx/wy - bmp_wid;
			rect_back_bmp1.set(page_f.x1 - sub/2,page_f.y1,page_f.x2 + sub/2,page_f.y2);
		}
	}
	/**
	 * Same widening for back_bmp2, drawn by page_draw_back one page width to the right.
	 */
	void set_back_bmp2(flip_page_bitmap page_f)
	{
		if(page_f == null){back_bmp2 = null;return ;}
		back_bmp2 = page_f.bmp;
		if(page_f.bmp == null){return ;}

		if(wx <= 0 || wy <= 0){
			return ;
		}
		int bmp_wid,bmp_hit;
		bmp_wid = page_f.x2 - page_f.x1;
		bmp_hit = page_f.y2 - page_f.y1;

		if(bmp_wid <= 0 || bmp_hit <= 0){
			return ;
		}
		float bmp_rate,dst_rate;
		bmp_rate = (float)bmp_hit/(float)bmp_wid;
		dst_rate = (float)wy/(float)wx;

		if(bmp_rate < dst_rate){
			/* top/bottom add */
			int sub = bmp_wid*wy/wx - bmp_hit;
			rect_back_bmp2.set(page_f.x1,page_f.y1 - sub/2,page_f.x2,page_f.y2 + sub/2);
		}else{
			/* left/right add */
			int sub = bmp_hit*wx/wy - bmp_wid;
			rect_back_bmp2.set(page_f.x1 - sub/2,page_f.y1,page_f.x2 + sub/2,page_f.y2);
		}
	}

	/**
	 * Copies of oy and move_y taken at the start of page_draw and written back at its end.
	 */
	double org_move_y;
	int org_oy;
	/**
	 * 0 draws bmp2 under a clip set in a rotated frame; any other value uses draw_cut_*_bitmap
	 * with only axis-aligned clips, and page_draw then sets an identity Matrix instead of null.
	 */
	int hw_acr = 0;
	/**
	 * Fill colour for missing page images and letterbox bars, opaque white by default.
	 */
	int page_color = Color.argb(0xFF,0xFF,0xFF,0xFF);
	/**
	 * Page origin and one page's size before zoom; the drawn page starts at (ox·zoom + zoom_x,
	 * oy·zoom + zoom_y) with size (wx·zoom, wy·zoom), and the corner routines also add clip_bar to
	 * y.
	 */
	int ox = 0;
	int oy = 0;
	int wx = 0;
	int wy = 0;

	float zoom = 1;
	int zoom_x = 0;
	int zoom_y = 0;

	/**
	 * Dragged corner: 0 left top, 1 left bottom, 2 right top, 3 right bottom. page_draw draws
	 * nothing for any other value, and draw_sep_shadow treats 0–1 and 2–3 alike.
	 */
	int start_pos = 0;
	/**
	 * Nonzero enables the shadow images along folds; the straight-fold paths also need
	 * mhenv.sep_shadow_f, and draw_shadow's edge lines are drawn either way.
	 */
	int shadow_draw_f = 1;

	/**
	 * Drag position in the same unzoomed space as ox and oy.
	 */
	double move_x = 0;
	double move_y = 0;


	/**
	 * Nonzero turns on bitmap filtering in pfilter, which page_draw and page_draw_back set at
	 * their start; pfilter is used for the rotated flap and the back pages.
	 */
	int filter_on = 0;
	/**
	 * Paints back_bmp1 on the zoomed page rectangle and back_bmp2 directly to its right, or
	 * page_color where an image is null. It keeps the canvas matrix as found and adds no clip_bar,
	 * unlike the corner routines.
	 */
	void page_draw_back(Canvas canvas)
	{
		int fx = (int)(ox * zoom) + zoom_x;
		int fy = (int)(oy * zoom) + zoom_y;
		int fwx = (int)(wx * zoom);
		int fwy = (int)(wy * zoom);

		if(filter_on != 0){
			pfilter.setFilterBitmap(true);
		}else{
			pfilter.setFilterBitmap(false);
		}

		to_rect.set(fx,fy,fx + fwx,fy + fwy);
		if(back_bmp1 != null){
			fill_rect_rect(canvas,back_bmp1,rect_back_bmp1,to_rect,page_color);
			canvas.drawBitmap(back_bmp1,rect_back_bmp1,to_rect,pfilter);
		}else{
			ppn.setColor(page_color);
			ppn.setStyle(Paint.Style.FILL);
			canvas.drawRect(to_rect,ppn);
		}

		to_rect.set(fx + fwx,fy,fx + fwx*2,fy + fwy);
		if(back_bmp2 != null){
			fill_rect_rect(canvas,back_bmp2,rect_back_bmp2,to_rect,page_color);
			canvas.drawBitmap(back_bmp2,rect_back_bmp2,to_rect,pfilter);
		}else{
			ppn.setColor(page_color);
			ppn.setStyle(Paint.Style.FILL);
			canvas.drawRect(to_rect,ppn);
		}
	}
	int mode = 0;
	/**
	 * Vertical translation of the canvas matrix when page_draw starts; once the matrix is
	 * replaced, the corner routines add it to y themselves and clip_bar(Canvas) removes the band
	 * above it.
	 */
	float clip_bar = 0;
	/**
	 * fmtx receives the incoming matrix values, matx_tmp is the identity used when hw_acr is
	 * nonzero, init_mtx keeps the caller's matrix for restoring, org_mtx is the identity base, and
	 * mtx is rebuilt for each rotated draw.
	 */
	float fmtx[] = new float[9];
	Matrix matx_tmp = new Matrix();
	Matrix init_mtx = new Matrix();
	Matrix org_mtx = new Matrix();
	Matrix mtx = new Matrix();
	/**
	 * Shared destination and clip rectangles, set again before each use.
	 */
	Rect to_rect = new Rect();
	Rect clip_rect = new Rect();
	/**
	 * Removes the band from y 0 to clip_bar across the canvas width from the current clip, so
	 * later draws under the same clip cannot paint over it.
	 */
	void clip_bar(Canvas canvas)
	{
		if(clip_bar > 0){
			canvas.clipRect(0,0,canvas.getWidth(),clip_bar,Region.Op.DIFFERENCE);
		}
	}
	/**
	 * One frame: records the caller's matrix and its y translation, replaces the matrix with
	 * identity, draws the corner chosen by start_pos, then restores oy, move_y and the caller's
	 * matrix.
	 */
	void page_draw(Canvas canvas)
	{
		init_mtx = canvas.getMatrix();
		init_mtx.getValues(fmtx);
		org_oy = oy;org_move_y = move_y;
		// Index 5 of the 3×3 value array is the y translation (MTRANS_Y).
		clip_bar  = fmtx[5];

		// setMatrix(null) stands for identity, and any exception it throws is ignored.
		if(hw_acr == 0){
			try{
				canvas.setMatrix(null);
			}catch(Exception e){}
		}else{
			matx_tmp.reset();
			canvas.setMatrix(matx_tmp);
		}
		// Identity matrix that the corner routines go back to between rotated draws.
		org_mtx = canvas.getMatrix();

		if(filter_on != 0){
			pfilter.setFilterBitmap(true);
		}else{
			pfilter.setFilterBitmap(false);
		}
		switch(start_pos){
			case 0:
				draw_left_top(canvas);    break;
			case 1:
				draw_left_bottom(canvas); break;
			case 2:
				draw_right_top(canvas);   break;
			case 3:
				draw_right_bottom(canvas);break;
		}

		oy = org_oy;move_y = org_move_y;
		canvas.setMatrix(init_mtx);
	}
	/**
	 * Straight-fold case for the left corners, used when the drag is nearly level with the corner.
	 * The fold is the vertical line halfway between the page's left edge and the drag x: bmp2
	 * fills the left edge to the fold, and bmp1 is drawn with its right edge at the drag x and
	 * shown only from the fold to the drag x.
	 */
	void draw_left_center(Canvas canvas)
	{
		int fox,foy;
		int fwx,fwy;
		fox = (int)((float)ox * zoom) + zoom_x;
		foy = (int)((float)oy * zoom + clip_bar) + zoom_y;
		fwx = (int)((float)wx * zoom);
		fwy = (int)((float)wy * zoom);

		double point1_x,point1_y;
		double point2_x,point2_y;

		point1_x = move_x * zoom + zoom_x;
		// The drag x is capped two page widths right of the origin. Example: fox 0, fwx 400, drag
		// at 600 gives the fold at 300; bmp1 spans 200..600 but shows only 300..600, and bmp2
		// shows 0..300.
		point2_x = fox + fwx*2;
		if(point1_x  > point2_x){point1_x = point2_x;}
		point1_y = foy + fwy;
/* page clip  */
		point2_x = (fox + point1_x)/2.0;
		point2_y = point1_y;
		// Shadow strip width is a tenth of the zoomed page width.
		int p2x_tenth = fwx/10;
		canvas.save();
		AndroidBug.clip_area_replace(canvas,(float)point2_x,(float)foy,(float)point1_x,(float)point1_y,Region.Op.REPLACE);
		to_rect.set((int)(point1_x - (double)fwx),foy,(int)(point1_x),foy + fwy);
		if(bmp1 != null){
			fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
			canvas.drawBitmap(bmp1,rect_bmp1,to_rect,null);
		}else{
			ppn.setColor(page_color);
			ppn.setStyle(Paint.Style.FILL);
			canvas.drawRect(to_rect,ppn);
		}
		// gura_left covers a tenth of a page just right of the fold, inside the flap's clip.
		to_rect.set((int)point2_x,(int)foy,(int)(point2_x + p2x_tenth),(int)point2_y);
		if(mhenv.sep_shadow_f && shadow_draw_f != 0){
			canvas.drawBitmap(gura_left,rect_gura_left,to_rect,null);
		}
		canvas.restore();
/* back clip  */
		canvas.save();
		// bmp2 is clipped to the page's left edge up to the fold.
		AndroidBug.clip_area_replace(canvas,fox,foy,(float)point2_x,(float)point1_y,Region.Op.REPLACE);
		to_rect.set(fox,foy,fox + fwx,foy + fwy);

		if(bmp2 != null){
			fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
			canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
		}else{
			ppn.setColor(page_color);
			ppn.setStyle(Paint.Style.FILL);
			canvas.drawRect(to_rect,ppn);
		}
		canvas.restore();
/* shadow */
		canvas.save();
		// back_left runs from two thirds of a tenth left of the fold to shadow_over_lap pixels
		// past it, under its own clip.
		to_rect.set((int)(point2_x - p2x_tenth*2/3),(int)foy,(int)(point2_x + (double)shadow_over_lap),(int)(foy + (double)fwy));
		AndroidBug.clip_area_replace(canvas,to_rect,Region.Op.REPLACE);
		if(mhenv.sep_shadow_f && shadow_draw_f != 0){
			canvas.drawBitmap(back_left,rect_back_left,to_rect,null);
		}
		canvas.restore();

		// Edge lines along the flap's top, outer edge and bottom, offset up, right and down.
		draw_shadow(canvas,(int)point2_x,(int)foy,(int)point1_x,(int)foy,0,-1);
		draw_shadow(canvas,(int)point1_x,(int)point1_y,(int)point1_x,(int)foy,1,0);
		draw_shadow(canvas,(int)point2_x,(int)point1_y,(int)point1_x,(int)point1_y,0,1);
	}
	/**
	 * Right-hand straight fold: the drag x is reflected about the page's vertical centre line, and
	 * the fold lies halfway between the page's right edge and the real drag x.
	 */
	void draw_right_center(Canvas canvas)
	{
		int fox,foy;
		int fwx,fwy;
		fox = (int)((float)ox * zoom) + zoom_x;
		foy = (int)((float)oy * zoom + clip_bar) + zoom_y;
		fwx = (int)((float)wx * zoom);
		fwy = (int)((float)wy * zoom);

		double point1_x,point1_y;
		double point2_x,point2_y;
		double point3_x;


		// Example: fox 0, fwx 400, zoom 1, drag x 100 gives point1_x 300; point3_x reflects it
		// back to 100, and point2_x = 250 is the fold halfway to the right edge at 400.
		point1_x = ((ox+wx) - (move_x - ox)) * zoom + zoom_x;
		point2_x = fox + fwx*2;
		if(point1_x  > point2_x){point1_x = point2_x;}
		point1_y = foy + fwy;
/* page clip  */
		int p2x_tenth = fwx/10;

		point3_x = (fox+fwx) - (point1_x - fox);

		point2_x = (fox+fwx) - ((point1_x + fox)/2.0 - (fox));
		point2_y = point1_y;

		canvas.save();
		AndroidBug.clip_area_replace(canvas,(float)point3_x,(float)foy,(float)point2_x,(float)point1_y,Region.Op.REPLACE);
		// bmp1 is drawn with its left edge at the drag x and shown only from the drag x to the
		// fold.
		to_rect.set((int)(point3_x),foy,(int)(point3_x + fwx),foy + fwy);
		if(bmp1 != null){
			fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
			canvas.drawBitmap(bmp1,rect_bmp1,to_rect,null);
		}else{
			ppn.setColor(page_color);
			ppn.setStyle(Paint.Style.FILL);
			canvas.drawRect(to_rect,ppn);
		}

		to_rect.set((int)(point2_x - p2x_tenth),foy,(int)(point2_x),(int)point2_y);
		if(mhenv.sep_shadow_f && shadow_draw_f != 0){
			canvas.drawBitmap(gura_right,rect_gura_right,to_rect,null);
		}
		canvas.restore();
/* back clip  */
		canvas.save();
		// bmp2 fills the page but shows only from the fold to the right edge.
		AndroidBug.clip_area_replace(canvas,(float)point2_x,(float)foy,(float)(fox+fwx),(float)point1_y,Region.Op.REPLACE);
		to_rect.set(fox,foy,fox+fwx,foy + fwy);

		if(bmp2 != null){
			fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
			canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
		}else{
			ppn.setColor(page_color);
			ppn.setStyle(Paint.Style.FILL);
			canvas.drawRect(to_rect,ppn);
		}
		// The shadow rectangle is set before restore and used under a fresh clip: from
		// shadow_over_lap left of the fold to two thirds of a tenth right of it.
		to_rect.set((int)point2_x - shadow_over_lap,foy,
			(int)(point2_x + p2x_tenth*2/3),foy + fwy);
		canvas.restore();

		canvas.save();
		AndroidBug.clip_area_replace(canvas,to_rect,Region.Op.REPLACE);
		if(mhenv.sep_shadow_f && shadow_draw_f != 0){
			canvas.drawBitmap(back_right,rect_back_right,to_rect,null);
		}
		canvas.restore();

		// Edge lines along the flap's top, outer edge (offset left) and bottom.
		draw_shadow(canvas,(int)point2_x,(int)foy,(int)point3_x,(int)foy,0,-1);
		draw_shadow(canvas,(int)point3_x,(int)point1_y,(int)point3_x,(int)foy,-1,0);
		draw_shadow(canvas,(int)point2_x,(int)point1_y,(int)point3_x,(int)point1_y,0,1);
	}
	/**
	 * Top-left corner turn: the corner (fox, foy) is dragged to point1, and the fold is the
	 * perpendicular bisector of that segment. If the fold meets the left edge above the bottom,
	 * bmp1 alone forms the flap; otherwise the fold runs to the bottom edge and a four-sided flap
	 * is placed. Drags left of the page draw nothing, and nearly level drags use draw_left_center.
	 */
	void draw_left_top(Canvas canvas)
	{
		int fox,foy;
		int fwx,fwy;
		fox = (int)((float)ox * zoom) + zoom_x;
		foy = (int)((float)oy * zoom + clip_bar) + zoom_y;
		fwx = (int)((float)wx * zoom);
		fwy = (int)((float)wy * zoom);

		/* dragged page corner */
		double point1_x,point1_y;
		// Drag point in view space, with clip_bar added because the canvas matrix no longer
		// carries that offset.
		point1_x = move_x * zoom + zoom_x;
		point1_y = move_y * zoom + clip_bar + zoom_y;

		double base_x = fox;
		if(point1_x < base_x){return ;}

		// rate is |dx/dy| of the drag; dx = 0 leaves it at 1e100. With dy = 0, rate is infinite
		// and rad is π/2, so both checks below pick the straight fold.
		double rate = 1e100;
		double sub = point1_x - base_x;
		if(sub != 0){
			rate = Math.abs(sub/(point1_y - foy));
		}
		double base_y = foy;
		double sub_y = point1_y - base_y;
		// rad is the drag's angle from vertical and move_rad its angle from horizontal, which is
		// also the fold's tilt from vertical; move_rad2 is the flap's rotation, and corner_rad =
		// π/2 − move_rad2 places the flap's far corner.
		double rad = Math.atan(Math.abs(sub/sub_y));
		double move_rad = Math.PI/2 - rad;
		double move_rad2 = move_rad*2;
		double corner_rad = Math.PI/2 - move_rad2;
		if(rate >= 10000 || (move_rad < 0.003 && move_rad > -0.003)){
			draw_left_center(canvas);
			return ;
		}

		/* fold line from (fold_x,base_y) on the top edge to (base_x,fold_y) */
		double fold_x = Math.sqrt(sub*sub + sub_y*sub_y)/2/Math.cos(move_rad) + base_x;
		// The bisector of corner to drag point meets the top edge at base_x + (d/2)/cos(move_rad)
		// and the left edge at base_y + (fold_x − base_x)/tan(move_rad). Example: a drag of (+300,
		// +400) gives d = 500 and cos 0.6, so fold_x = base_x + 416.7 and fold_y = base_y + 312.5.
		double fold_y = (fold_x - base_x)/Math.tan(move_rad) + base_y;
		int right = fox + fwx;
		double edge_x = right;
		// A fold that would meet the top edge past the right corner is pinned to that corner, and
		// the drag point is pulled back along its direction to distance len = 2·cut·cos(move_rad).
		// Continuing the example with fwx 400: len = 480, point1 = corner + (288, 384) and fold_y
		// = base_y + 300.
		if(fold_x > edge_x){
			double cut = edge_x - base_x;
			fold_y = cut/Math.tan(move_rad) + base_y;
			double len = cut*Math.cos(move_rad)*2;
			point1_x = Math.sin(rad)*len + base_x;
			if(point1_y > base_y){
				point1_y = len*Math.cos(rad) + base_y;
			}else{
				point1_y = -(len*Math.cos(rad)) + base_y;
			}
			fold_x = edge_x;
		}
		int bottom = foy + fwy;
		double edge_y = bottom;
		// Fold ends on the left edge at or above the bottom, and the drag is not above the top
		// edge: only bmp1 forms the flap.
		if(!(fold_y > edge_y) && !(point1_y < base_y)){
			/* fold line ends on the left edge */
			double page_rad = Math.PI - rad*2;
			// page_rad = π − 2·rad, which equals 2·move_rad, is the flap's rotation.
			double cos = Math.cos(page_rad);
			double sin = Math.sin(page_rad);
			canvas.save();
			// The flap clip spans two page widths and heights from the origin, minus clip_bar's
			// band.
			AndroidBug.clip_area_replace(canvas,(float)fox,(float)foy,fwx*2 + fox,foy + fwy*2,Region.Op.REPLACE);
			clip_bar(canvas);
			// Translation chosen so that bmp1's top-right corner (fwx, 0) lands on the drag point
			// after rotating by page_rad.
			mtx.reset();mtx.setTranslate((float)(point1_x - cos*fwx),(float)(point1_y - fwx*sin));
			mtx.preRotate((float)(page_rad*180/Math.PI));
			canvas.setMatrix(mtx);
			to_rect.set(0,0,fwx,fwy);
			if(bmp1 != null){
				fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
				canvas.drawBitmap(bmp1,rect_bmp1,to_rect,pfilter);
			}else{
				ppn.setColor(page_color);
				ppn.setStyle(Paint.Style.FILL);
				canvas.drawRect(to_rect,ppn);
			}
			// Limits the fold shadow below to the flap's area; the clip stays in effect when the
			// matrix is reset.
			canvas.clipRect(to_rect,Region.Op.INTERSECT);

			int p2x_tenth = fwx/10;
			double len_x = fold_x - base_x;
			double len_y = base_y - fold_y;
			// Length of the fold from (fold_x, base_y) to (base_x, fold_y), used as the shadow
			// strips' length.
			int fold_len = (int)Math.sqrt(len_x*len_x + len_y*len_y);

			canvas.setMatrix(org_mtx);
			float fold_fx = (float)fold_x;
			float fold_fy = (float)base_y;
			float fold_deg = (float)(move_rad*180/Math.PI);
			// Frame at the fold's top end rotated by move_rad: its y axis runs down the fold, and
			// its positive x side holds the flap.
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_deg);
			canvas.setMatrix(mtx);
			to_rect.set(0,0,p2x_tenth,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(gura_left,rect_gura_left,to_rect,null);
			}
			canvas.setMatrix(org_mtx);
			canvas.restore();

			// Rotated-clip path: in a frame at the fold's left end, the clip keeps local x ≤ 0,
			// the corner's side of the fold, where bmp2 then fills the page.
			if(hw_acr == 0){
/* back clip  */
				float edge_fx = (float)base_x;
				float edge_fy = (float)fold_y;
				mtx.reset();mtx.setTranslate(edge_fx,edge_fy);
				mtx.preRotate(fold_deg);
				canvas.setMatrix(mtx);
				canvas.save();
				AndroidBug.clip_area_replace(canvas,-fwx*2,-fwy*2,0.0F,fwy*2,Region.Op.REPLACE);
				// preRotate and the two preTranslate calls undo the frame, so the net matrix is
				// translate(fox, foy) while the rotated clip stays.
				mtx.preRotate(-fold_deg);
				mtx.preTranslate(-edge_fx,-edge_fy);
				mtx.preTranslate((float)fox,(float)foy);
				canvas.setMatrix(mtx);

				to_rect.set(0,0,fwx,fwy);
				if(bmp2 != null){
					fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
					canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}else{
				canvas.save();
				// Axis-aligned path: clip to the box from the origin to (fold_x, fold_y) and let
				// draw_cut_right_bitmap keep only the pixels left of the fold, the corner
				// triangle.
				AndroidBug.clip_area_replace(canvas,(float)fox,(float)foy,(int)fold_x,(int)fold_y,Region.Op.REPLACE);
				to_rect.set(fox,foy,right,bottom);
				if(bmp2 != null){
					draw_cut_right_bitmap(canvas,bmp2,rect_bmp2,to_rect,fold_x,base_y,base_x,fold_y);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}

/* draw shadow */
			canvas.setMatrix(org_mtx);
			// The band is removed again because restore undid the earlier exclusion.
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_deg);
			canvas.setMatrix(mtx);
			// back_left runs from two thirds of a tenth on the corner's side of the fold to
			// shadow_over_lap pixels past it.
			to_rect.set(-p2x_tenth*2/3,0,shadow_over_lap,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(back_left,rect_back_left,to_rect,null);
			}
			canvas.setMatrix(org_mtx);

			// Edge lines from each end of the fold to the drag point, offset right and down.
			draw_shadow(canvas,(int)fold_x,(int)base_y,(int)point1_x,(int)point1_y,1,0);
			draw_shadow(canvas,(int)base_x,(int)fold_y,(int)point1_x,(int)point1_y,0,1);
		}else{
			/* fold line ends on the bottom edge */
			double trans_x,trans_y;
			double corner_x,corner_y;
			double page_deg,fold_deg;
			// Fold reaches the bottom edge, or the drag is above the top: a four-sided flap. With
			// the drag at or below the top, the flap rotates by 2·move_rad as before, corner is
			// where bmp1's (fwx, fwy) lands, and edge_x becomes the fold's crossing with the
			// bottom edge.
			if(point1_y >= base_y){
				// bmp1's (fwx, fwy) maps to point1 + fwy·(−cos corner_rad, sin corner_rad), since
				// corner_rad = π/2 − 2·move_rad.
				corner_x = point1_x - Math.cos(corner_rad)*fwy;
				corner_y = point1_y + Math.sin(corner_rad)*fwy;
				// On the fold, x − base_x = (fold_y − y)·tan(move_rad); this evaluates it at y =
				// base_y + fwy.
				edge_x = (fold_y - base_y - fwy)*Math.tan(move_rad) + base_x;
				page_deg = (float)(move_rad2*180/Math.PI);
				fold_deg = (float)(180*move_rad/Math.PI);
				clip_rect.set(fox,foy,fwx*2 + fox,foy + fwy*2);
				double cos = Math.cos(move_rad2);
				trans_y = point1_y - fwx*Math.sin(move_rad2);
				trans_x = point1_x - cos*fwx;
			}else{
				// Drag above the top edge: the flap corner goes on the other side, and the fold is
				// solved again from the page's bottom-left corner to that flap corner; fold2_x is
				// where it meets the bottom edge.
				corner_x = point1_x + Math.cos(corner_rad)*fwy;
				corner_y = point1_y + Math.sin(corner_rad)*fwy;
				double cx_len = corner_x - base_x;
				double cy_len = fwy - (corner_y - base_y);
				double fold2_x = Math.sqrt(cx_len*cx_len + cy_len*cy_len)/2/Math.cos(move_rad) + base_x;
				// If that crossing is past the right edge, the flap is placed from the page's
				// bottom-right corner (edge_x, edge_y) at angle flip_rad. When the crossing falls
				// left of base_x, base_y and point1 move onto x = base_x; otherwise base_x moves
				// to the crossing, and fold_x follows base_x.
				if(fold2_x > edge_x){
					double flip_rad = Math.PI - rad*2;
					corner_x = Math.cos(flip_rad)*fwx + edge_x;
					corner_y = -(fwx*Math.sin(flip_rad)) + edge_y;
					double over = (fwx/Math.tan(move_rad) - fwy)*Math.tan(move_rad);
					double side_rad = Math.PI/2 - flip_rad;
					point1_x = corner_x - Math.cos(side_rad)*fwy;
					point1_y = corner_y - Math.sin(side_rad)*fwy;
					double over_x = base_x + over;
					if(over_x < base_x){
						point1_y = corner_y - (corner_x - base_x)*Math.tan(side_rad);
						base_y = point1_y;
						point1_x = base_x;
					}else{
						base_x = over_x;
					}
					ppn.setColor(Color.YELLOW);
					page_deg = -(float)(flip_rad*180/Math.PI);
					fold_deg = -(float)(180*move_rad/Math.PI);
					clip_rect.set(fox,foy - fwy,fox + fwx*2,bottom);
					trans_x = edge_x - Math.sin(flip_rad)*fwy;
					trans_y = edge_y - fwy*Math.cos(flip_rad);
					fold_x = base_x;
				}else{
					// Otherwise the flap rotates by −(π − 2·rad), and edge_x takes fold2_x as the
					// fold's bottom crossing.
					double page_rad = Math.PI - rad*2;
					page_deg = -(float)(page_rad*180/Math.PI);
					fold_deg = -(float)(180*move_rad/Math.PI);
					clip_rect.set(fox,foy - fwy,fwx*2 + fox,bottom);
					double cos = Math.cos(page_rad);
					trans_y = point1_y + fwx*Math.sin(page_rad);
					trans_x = point1_x - cos*fwx;
					edge_x = fold2_x;
				}
			}
			// Draws the flap with the clip, translation and rotation chosen above, in the same
			// steps as the first branch.
			canvas.save();
			AndroidBug.clip_area_replace(canvas,clip_rect,Region.Op.REPLACE);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate((float)trans_x,(float)trans_y);
			mtx.preRotate((float)page_deg);
			canvas.setMatrix(mtx);
			to_rect.set(0,0,fwx,fwy);
			if(bmp1 != null){
				fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
				canvas.drawBitmap(bmp1,rect_bmp1,to_rect,pfilter);
			}else{
				ppn.setColor(page_color);
				ppn.setStyle(Paint.Style.FILL);
				canvas.drawRect(to_rect,ppn);
			}
			canvas.clipRect(to_rect,Region.Op.INTERSECT);

			int p2x_tenth = fwx/10;
			// Fold from (fold_x, base_y) on top to (edge_x, edge_y) at the bottom.
			double len_x = edge_x - fold_x;
			double len_y = edge_y - base_y;
			int fold_len = (int)Math.sqrt(len_x*len_x + len_y*len_y);
			float fold_fx = (float)fold_x;
			float fold_fy = (float)base_y;
			float fold_fdeg = (float)fold_deg;
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_fdeg);
			canvas.setMatrix(mtx);
			to_rect.set(0,0,p2x_tenth,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(gura_left,rect_gura_left,to_rect,null);
			}
			canvas.setMatrix(org_mtx);
			canvas.restore();

			// Rotated-clip path at the fold's top end. setTranslate replaces the whole matrix, so
			// the final matrix is translate(fox, foy) whatever the preRotate before it did.
			if(hw_acr == 0){
/* back clip  */
				mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
				mtx.preRotate(fold_fdeg);
				canvas.setMatrix(mtx);
				canvas.save();
				AndroidBug.clip_area_replace(canvas,-fwx*2,-fwy*2,0.0F,fwy*2,Region.Op.REPLACE);
				mtx.preRotate((float)-fold_deg);
				mtx.setTranslate(-fold_fx,-fold_fy);
				mtx.setTranslate(fox,foy);
				canvas.setMatrix(mtx);

				to_rect.set(0,0,fwx,fwy);
				if(bmp2 != null){
					fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
					canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}else{
				// Axis-aligned path: the clip box reaches at least to the fold's far ends on both
				// axes, and draw_cut_right_bitmap cuts along (fold_x, base_y)–(edge_x, edge_y).
				int clip_x = (int)fold_x;
				int clip_y = (int)base_y;
				if(clip_x < edge_x){clip_x = (int)edge_x;}
				if(clip_y < edge_y){clip_y = (int)edge_y;}
				canvas.save();
				AndroidBug.clip_area_replace(canvas,fox,foy,clip_x,clip_y,Region.Op.REPLACE);
				to_rect.set(fox,foy,right,bottom);
				if(bmp2 != null){
					draw_cut_right_bitmap(canvas,bmp2,rect_bmp2,to_rect,fold_x,base_y,edge_x,edge_y);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}

/* draw shadow */
			canvas.setMatrix(org_mtx);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_fdeg);
			canvas.setMatrix(mtx);
			to_rect.set(-p2x_tenth*2/3,0,shadow_over_lap,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(back_left,rect_back_left,to_rect,null);
			}
			canvas.setMatrix(org_mtx);

			// Edge lines: outer edge from the corner to the drag point (offset right), bottom from
			// the fold to the corner (down), top from the fold to the drag point (up).
			int cx = (int)corner_x;
			int cy = (int)corner_y;
			int px = (int)point1_x;
			int py = (int)point1_y;
			draw_shadow(canvas,cx,cy,px,py,1,0);
			draw_shadow(canvas,(int)edge_x,(int)edge_y,cx,cy,0,1);
			draw_shadow(canvas,(int)fold_x,(int)base_y,px,py,0,-1);
		}
	}
	/**
	 * Top-right corner turn: the drag x is reflected about the page's vertical centre line so the
	 * top-left geometry (bisector fold, pinning at the far corner, straight-fold fallback) runs
	 * unchanged. Each x used for drawing is reflected back with x → edge_x − (x − base_x), and
	 * each rotation angle is negated.
	 */
	void draw_right_top(Canvas canvas)
	{
		int fox,foy;
		int fwx,fwy;
		fox = (int)((float)ox * zoom) + zoom_x;
		foy = (int)((float)oy * zoom + clip_bar) + zoom_y;
		fwx = (int)((float)wx * zoom);
		fwy = (int)((float)wy * zoom);

		/* dragged page corner, mirrored onto the left side */
		double point1_x,point1_y;
		// Reflection of move_x about ox + wx/2: with ox 0, wx 400 and zoom 1, a drag at x 100
		// becomes 300, as far from the left edge as the real drag is from the right corner.
		point1_x = ((ox+wx) - (move_x - ox)) * zoom + zoom_x;
		point1_y = move_y * zoom + clip_bar + zoom_y;

		double base_x = fox;
		if(point1_x < base_x){return ;}

		double rate = 1e100;
		double sub = point1_x - base_x;
		if(sub != 0){
			rate = Math.abs(sub/(point1_y - foy));
		}
		double base_y = foy;
		double sub_y = point1_y - base_y;
		double rad = Math.atan(Math.abs(sub/sub_y));
		double move_rad = Math.PI/2 - rad;
		double move_rad2 = move_rad*2;
		double corner_rad = Math.PI/2 - move_rad2;
		if(rate >= 10000 || (move_rad < 0.003 && move_rad > -0.003)){
			draw_right_center(canvas);
			return ;
		}

		double fold_x = Math.sqrt(sub*sub + sub_y*sub_y)/2/Math.cos(move_rad) + base_x;
		double fold_y = (fold_x - base_x)/Math.tan(move_rad) + base_y;
		int right = fox + fwx;
		double edge_x = right;
		if(fold_x > edge_x){
			double cut = edge_x - base_x;
			fold_y = cut/Math.tan(move_rad) + base_y;
			double len = cut*Math.cos(move_rad)*2;
			point1_x = Math.sin(rad)*len + base_x;
			if(point1_y > base_y){
				point1_y = len*Math.cos(rad) + base_y;
			}else{
				point1_y = -(len*Math.cos(rad)) + base_y;
			}
			fold_x = edge_x;
		}
		ppn.setColor(Color.RED);
		int bottom = foy + fwy;
		double edge_y = bottom;
		// Fold ends on the right edge and the drag is not above the top: bmp1 alone forms the
		// flap.
		if(!(fold_y > edge_y) && !(point1_y < base_y)){
			/* fold line ends on the page side edge */
			double mirror_x = edge_x - (point1_x - base_x);
			// mirror_x is the real drag x, and fold1_x is the fold's top crossing reflected back;
			// fold2_x, the reflection of base_x, is the right edge itself.
			double fold1_x = edge_x - (fold_x - base_x);
			double fold2_x = edge_x;
			canvas.save();
			AndroidBug.clip_area_replace(canvas,fox - fwx,(float)foy,(float)right,foy + fwy*2,Region.Op.REPLACE);
			clip_bar(canvas);
			// Translating to the drag point and rotating by −2·move_rad puts bmp1's top-left
			// corner on the drag point.
			mtx.reset();mtx.setTranslate((float)mirror_x,(float)point1_y);
			mtx.preRotate((float)(-(Math.PI - rad*2)*180/Math.PI));
			canvas.setMatrix(mtx);
			to_rect.set(0,0,fwx,fwy);
			if(bmp1 != null){
				fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
				canvas.drawBitmap(bmp1,rect_bmp1,to_rect,pfilter);
			}else{
				ppn.setColor(page_color);
				ppn.setStyle(Paint.Style.FILL);
				canvas.drawRect(to_rect,ppn);
			}
			canvas.clipRect(to_rect,Region.Op.INTERSECT);

			int p2x_tenth = fwx/10;
			double len_x = fold1_x - fold2_x;
			double len_y = base_y - fold_y;
			int fold_len = (int)Math.sqrt(len_x*len_x + len_y*len_y);

			canvas.setMatrix(org_mtx);
			float fold_fx = (float)fold1_x;
			float fold_fy = (float)base_y;
			// The reflection reverses the turn, so the fold frame rotates by −move_rad and
			// gura_right spans local x −p2x_tenth..0.
			float fold_deg = (float)(-move_rad*180/Math.PI);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_deg);
			canvas.setMatrix(mtx);
			to_rect.set(-p2x_tenth,0,0,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(gura_right,rect_gura_right,to_rect,null);
			}
			canvas.setMatrix(org_mtx);
			canvas.restore();

			// Rotated clip keeps local x 0..2·fwx, the right corner's side of the fold; the frame
			// is then undone to translate(fox, foy) for bmp2.
			if(hw_acr == 0){
/* back clip  */
				float edge_fx = (float)fold2_x;
				float edge_fy = (float)fold_y;
				mtx.reset();mtx.setTranslate(edge_fx,edge_fy);
				mtx.preRotate(fold_deg);
				canvas.setMatrix(mtx);
				canvas.save();
				AndroidBug.clip_area_replace(canvas,0.0F,-fwy*2,fwx*2,fwy*2,Region.Op.REPLACE);
				mtx.preRotate(-fold_deg);
				mtx.preTranslate(-edge_fx,-edge_fy);
				mtx.preTranslate(fox,(float)foy);
				canvas.setMatrix(mtx);

				to_rect.set(0,0,fwx,fwy);
				if(bmp2 != null){
					fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
					canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}else{
				canvas.save();
				// Axis-aligned path: box from fold1_x to the right edge and down to fold_y, with
				// draw_cut_left_bitmap keeping the pixels right of the fold.
				AndroidBug.clip_area_replace(canvas,(int)fold1_x,(float)foy,(float)right,(int)fold_y,Region.Op.REPLACE);
				to_rect.set(fox,foy,right,bottom);
				if(bmp2 != null){
					draw_cut_left_bitmap(canvas,bmp2,rect_bmp2,to_rect,fold1_x,base_y,fold2_x,fold_y);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}

/* draw shadow */
			canvas.setMatrix(org_mtx);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_deg);
			canvas.setMatrix(mtx);
			to_rect.set(-shadow_over_lap,0,p2x_tenth*2/3,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(back_right,rect_back_right,to_rect,null);
			}
			canvas.setMatrix(org_mtx);

			// Edge lines from each end of the fold to the drag point, offset left and down.
			draw_shadow(canvas,(int)fold1_x,(int)base_y,(int)mirror_x,(int)point1_y,-1,0);
			draw_shadow(canvas,(int)fold2_x,(int)fold_y,(int)mirror_x,(int)point1_y,0,1);
		}else{
			/* fold line ends on the bottom edge */
			double trans_x = 0;
			double trans_y;
			double fold2_x,corner_x,corner_y;
			double page_deg,fold_deg;
			// moved becomes 1 only when the branch below has already set trans_x/trans_y;
			// otherwise the flap's origin is the reflected drag point.
			int moved;
			// Drag at or below the top edge: fold2_x is the fold's bottom crossing, and the flap
			// rotates by 2·move_rad before the angles are negated.
			if(point1_y >= base_y){
				corner_x = point1_x - Math.cos(corner_rad)*fwy;
				double sin = Math.sin(corner_rad);
				double over = (fold_y - base_y - fwy)*Math.tan(move_rad);
				clip_rect.set(fox - fwx,foy,right,fwy*2 + foy);
				fold2_x = over + base_x;
				corner_y = point1_y + sin*fwy;
				fold_deg = (float)(move_rad*180/Math.PI);
				page_deg = (float)(move_rad2*180/Math.PI);
				moved = 0;
				trans_y = 0;
			}else{
				corner_x = point1_x + Math.cos(corner_rad)*fwy;
				corner_y = point1_y + Math.sin(corner_rad)*fwy;
				double cx_len = corner_x - base_x;
				double cy_len = fwy - (corner_y - base_y);
				fold2_x = base_x + Math.sqrt(cx_len*cx_len + cy_len*cy_len)/2/Math.cos(move_rad);
				// Fold pushed past the right edge: the flap is placed from the corner (edge_x,
				// edge_y) as in draw_left_top. When the fold would fall left of base_x, the drag
				// point, fold and base_y move and the flap origin is set here with moved = 1.
				if(fold2_x > edge_x){
					double flip_rad = Math.PI - rad*2;
					corner_x = Math.cos(flip_rad)*fwx + edge_x;
					corner_y = -(fwx*Math.sin(flip_rad)) + edge_y;
					double over = (fwx/Math.tan(move_rad) - fwy)*Math.tan(move_rad);
					double side_rad = Math.PI/2 - flip_rad;
					point1_x = corner_x - Math.cos(side_rad)*fwy;
					point1_y = corner_y - fwy*Math.sin(side_rad);
					fold_x = over + base_x;
					if(fold_x < base_x){
						trans_x = edge_x - (point1_x - base_x);
						base_y = corner_y - (corner_x - base_x)*Math.tan(side_rad);
						point1_x = base_x;
						fold_x = point1_x;
						trans_y = point1_y;
						moved = 1;
						point1_y = base_y;
					}else{
						moved = 0;
						trans_y = 0;
					}
					ppn.setColor(Color.YELLOW);
					clip_rect.set(fox - fwx,foy - fwy,right,bottom);
					fold_deg = -(float)(move_rad*180/Math.PI);
					page_deg = -(float)(flip_rad*180/Math.PI);
					fold2_x = edge_x;
				}else{
					fold_deg = -(float)(move_rad*180/Math.PI);
					clip_rect.set(fox - fwx,foy - fwy,right,bottom);
					page_deg = -(float)((Math.PI - rad*2)*180/Math.PI);
					moved = 0;
					trans_y = 0;
				}
			}
			/* mirror onto the right page */
			double mirror_x = edge_x - (point1_x - base_x);
			// fold1_x, mirror_cx and fold2_mx are the fold's top end, the flap's far corner and
			// the fold's bottom end reflected back, with mirror_x the drag point.
			double fold1_x = edge_x - (fold_x - base_x);
			double mirror_cx = edge_x - (corner_x - base_x);
			double fold2_mx = edge_x - (fold2_x - base_x);
			// Unless set above, the flap's origin is the reflected drag point.
			if(moved == 0){
				trans_y = point1_y;
				trans_x = mirror_x;
			}
			// Angles are negated because a reflection reverses the direction of rotation.
			double page_rdeg = -page_deg;
			double fold_rdeg = -fold_deg;
			canvas.save();
			AndroidBug.clip_area_replace(canvas,clip_rect,Region.Op.REPLACE);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate((float)trans_x,(float)trans_y);
			mtx.preRotate((float)page_rdeg);
			canvas.setMatrix(mtx);
			to_rect.set(0,0,fwx,fwy);
			if(bmp1 != null){
				fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
				canvas.drawBitmap(bmp1,rect_bmp1,to_rect,pfilter);
			}else{
				ppn.setColor(page_color);
				ppn.setStyle(Paint.Style.FILL);
				canvas.drawRect(to_rect,ppn);
			}
			canvas.clipRect(to_rect,Region.Op.INTERSECT);

			int p2x_tenth = fwx/10;
			// Fold from (fold1_x, base_y) to (fold2_mx, edge_y) in drawing space.
			double len_x = fold2_mx - fold1_x;
			double len_y = edge_y - base_y;
			int fold_len = (int)Math.sqrt(len_x*len_x + len_y*len_y);
			float fold_fx = (float)fold1_x;
			float fold_fy = (float)base_y;
			float fold_fdeg = (float)fold_rdeg;
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_fdeg);
			canvas.setMatrix(mtx);
			to_rect.set(-p2x_tenth,0,0,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(gura_right,rect_gura_right,to_rect,null);
			}
			canvas.setMatrix(org_mtx);
			canvas.restore();

			// Rotated clip keeps local x 0..2·fwx; the two setTranslate calls leave the matrix as
			// translate(fox, foy).
			if(hw_acr == 0){
/* back clip  */
				mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
				mtx.preRotate(fold_fdeg);
				canvas.setMatrix(mtx);
				canvas.save();
				AndroidBug.clip_area_replace(canvas,0.0F,-fwy*2,fwx*2,fwy*2,Region.Op.REPLACE);
				mtx.preRotate((float)-fold_rdeg);
				mtx.setTranslate(-fold_fx,-fold_fy);
				mtx.setTranslate(fox,foy);
				canvas.setMatrix(mtx);

				to_rect.set(0,0,fwx,fwy);
				if(bmp2 != null){
					fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
					canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}else{
				// Clip box from the smaller x and smaller y of the fold's ends to the page's
				// bottom-right; draw_cut_left_bitmap cuts along (fold1_x, base_y)–(fold2_mx,
				// edge_y).
				int clip_x = (int)fold1_x;
				int clip_y = (int)base_y;
				if(clip_x > fold2_mx){clip_x = (int)fold2_mx;}
				if(clip_y > edge_y){clip_y = (int)edge_y;}
				canvas.save();
				AndroidBug.clip_area_replace(canvas,clip_x,clip_y,right,bottom,Region.Op.REPLACE);
				to_rect.set(fox,foy,right,bottom);
				if(bmp2 != null){
					draw_cut_left_bitmap(canvas,bmp2,rect_bmp2,to_rect,fold1_x,base_y,fold2_mx,edge_y);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}

/* draw shadow */
			canvas.setMatrix(org_mtx);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_fdeg);
			canvas.setMatrix(mtx);
			to_rect.set(-shadow_over_lap,0,p2x_tenth*2/3,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(back_right,rect_back_right,to_rect,null);
			}
			canvas.setMatrix(org_mtx);

			// Edge lines: outer edge (offset left), bottom from the fold to the far corner (down),
			// top from the fold to the drag point (up).
			int cx = (int)mirror_cx;
			int cy = (int)corner_y;
			int px = (int)mirror_x;
			int py = (int)point1_y;
			draw_shadow(canvas,cx,cy,px,py,-1,0);
			draw_shadow(canvas,(int)fold2_mx,(int)edge_y,cx,cy,0,1);
			draw_shadow(canvas,(int)fold1_x,(int)base_y,px,py,0,-1);
		}
	}
	/**
	 * Bottom-left corner turn: the draw_left_top construction measured from the bottom edge, so
	 * vertical distances are fwy − (y − foy). The fold runs from (fold_x, bottom) to (base_x,
	 * fold_y) when it ends on the left edge, and to the top edge otherwise.
	 */
	void draw_left_bottom(Canvas canvas)
	{
		int fox,foy;
		int fwx,fwy;
		fox = (int)((float)ox * zoom) + zoom_x;
		foy = (int)((float)oy * zoom + clip_bar) + zoom_y;
		fwx = (int)((float)wx * zoom);
		fwy = (int)((float)wy * zoom);

		/* dragged page corner */
		double point1_x,point1_y;
		point1_x = move_x * zoom + zoom_x;
		point1_y = move_y * zoom + clip_bar + zoom_y;

		double base_x = fox;
		if(point1_x < base_x){return ;}

		double rate = 1e100;
		double sub = point1_x - base_x;
		if(sub != 0){
			// The drag's vertical distance is taken from the bottom edge, and rad = atan(rate) is
			// its angle from vertical.
			rate = Math.abs(sub/(fwy - (point1_y - foy)));
		}
		double rad = Math.atan(rate);
		double move_rad = Math.PI/2 - rad;
		double move_rad2 = move_rad*2;
		double corner_rad = Math.PI/2 - move_rad2;
		if(rate >= 10000 || (move_rad < 0.003 && move_rad > -0.003)){
			draw_left_center(canvas);
			return ;
		}

		/* fold line from (fold_x,edge_y) on the bottom edge to (base_x,fold_y) */
		double base_y = foy;
		// sub_y is how far the drag point lies above the bottom edge, and fold_x uses the same
		// bisector formula. Example: 300 right and 400 up gives fold_x = base_x + 416.7 and fold_y
		// = bottom − 312.5.
		double sub_y = fwy - (point1_y - base_y);
		double fold_x = Math.sqrt(sub*sub + sub_y*sub_y)/2/Math.cos(move_rad) + base_x;
		int bottom = foy + fwy;
		double edge_y = bottom;
		double fold_y = fwy - (fold_x - base_x)/Math.tan(move_rad) + base_y;
		int right = fox + fwx;
		double edge_x = right;
		// A fold past the bottom-right corner is pinned to it, and the drag point is pulled back
		// to distance len along its direction, above or below the bottom edge as it was.
		if(fold_x > edge_x){
			double cut = edge_x - base_x;
			fold_y = fwy - cut/Math.tan(move_rad) + base_y;
			double len = cut*Math.cos(move_rad)*2;
			point1_x = Math.sin(rad)*len + base_x;
			if(point1_y <= edge_y){
				point1_y = edge_y - len*Math.cos(rad);
			}else{
				point1_y = len*Math.cos(rad) + edge_y;
			}
			fold_x = edge_x;
		}
		ppn.setColor(Color.RED);
		// Fold ends on the left edge and the drag is not below the bottom: bmp1 alone forms the
		// flap.
		if(!(fold_y < base_y) && !(point1_y > edge_y)){
			/* fold line ends on the left edge */
			canvas.setMatrix(org_mtx);
			// page_rad = −2·move_rad; with side_rad = page_rad + π/2, the translation puts bmp1's
			// bottom-right corner (fwx, fwy) on the drag point.
			double page_rad = -(Math.PI - rad*2);
			double side_rad = page_rad + Math.PI/2;
			double cos = Math.cos(side_rad);
			double sin = Math.sin(side_rad);
			double trans_x = point1_x - (cos*fwy + sin*fwx);
			double trans_y = point1_y - (fwy*sin - fwx*cos);
			canvas.save();
			AndroidBug.clip_area_replace(canvas,(float)fox,(float)foy,fwx*2 + fox,foy + fwy*2,Region.Op.REPLACE);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate((float)trans_x,(float)trans_y);
			mtx.preRotate((float)(page_rad*180/Math.PI));
			canvas.setMatrix(mtx);
			to_rect.set(0,0,fwx,fwy);
			if(bmp1 != null){
				fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
				canvas.drawBitmap(bmp1,rect_bmp1,to_rect,pfilter);
			}else{
				ppn.setColor(page_color);
				ppn.setStyle(Paint.Style.FILL);
				canvas.drawRect(to_rect,ppn);
			}
			canvas.clipRect(to_rect,Region.Op.INTERSECT);

			int p2x_tenth = fwx/10;
			double len_x = fold_x - base_x;
			double len_y = edge_y - fold_y;
			int fold_len = (int)Math.sqrt(len_x*len_x + len_y*len_y);

			canvas.setMatrix(org_mtx);
			float fold_fx = (float)base_x;
			float fold_fy = (float)fold_y;
			float fold_deg = (float)(move_rad*180/Math.PI);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			// Frame at the fold's left end rotated by −move_rad, so its y axis runs along the fold
			// down to the bottom edge.
			mtx.preRotate(-fold_deg);
			canvas.setMatrix(mtx);
			to_rect.set(0,0,p2x_tenth,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(gura_left,rect_gura_left,to_rect,null);
			}
			canvas.setMatrix(org_mtx);
			canvas.restore();

			if(hw_acr == 0){
/* back clip  */
				mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
				mtx.preRotate(-fold_deg);
				canvas.setMatrix(mtx);
				canvas.save();
				AndroidBug.clip_area_replace(canvas,-fwx*2,-fwy*2,0.0F,fwy*2,Region.Op.REPLACE);
				// The clip keeps local x ≤ 0, the corner's side; preRotate(fold_deg) and the two
				// preTranslate calls reduce the matrix to translate(fox, foy).
				mtx.preRotate(fold_deg);
				mtx.preTranslate(-fold_fx,-fold_fy);
				mtx.preTranslate((float)fox,(float)foy);
				canvas.setMatrix(mtx);

				to_rect.set(0,0,fwx,fwy);
				if(bmp2 != null){
					fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
					canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}else{
				canvas.save();
				// Axis-aligned path: box from (base_x, fold_y) to (fold_x, bottom), cut along the
				// fold keeping the part left of it.
				AndroidBug.clip_area_replace(canvas,(int)base_x,(int)fold_y,(int)fold_x,(int)edge_y,Region.Op.REPLACE);
				to_rect.set(fox,foy,right,bottom);
				if(bmp2 != null){
					draw_cut_right_bitmap(canvas,bmp2,rect_bmp2,to_rect,base_x,fold_y,fold_x,edge_y);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}

/* draw shadow */
			canvas.setMatrix(org_mtx);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(-fold_deg);
			canvas.setMatrix(mtx);
			to_rect.set(-p2x_tenth*2/3,0,shadow_over_lap,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(back_left,rect_back_left,to_rect,null);
			}
			canvas.setMatrix(org_mtx);

			// Edge lines from each end of the fold to the drag point, offset right and up.
			draw_shadow(canvas,(int)fold_x,(int)edge_y,(int)point1_x,(int)point1_y,1,0);
			draw_shadow(canvas,(int)base_x,(int)fold_y,(int)point1_x,(int)point1_y,0,-1);
		}else{
			/* fold line ends on the top edge */
			double trans_x,trans_y;
			double corner_x,corner_y;
			double page_deg,fold_deg;
			// Drag at or above the bottom: corner is where bmp1's (fwx, 0) lands, edge_x becomes
			// the fold's crossing with the top edge, and trans puts bmp1's (fwx, 0) on corner.
			if(point1_y <= edge_y){
				corner_x = point1_x - Math.cos(corner_rad)*fwy;
				corner_y = point1_y - fwy*Math.sin(corner_rad);
				edge_x = (base_y - fold_y)*Math.tan(move_rad) + base_x;
				page_deg = -(float)(move_rad2*180/Math.PI);
				fold_deg = -(float)(180*move_rad/Math.PI);
				clip_rect.set(fox,foy - fwy,fwx*2 + fox,bottom);
				double page_rad = -(Math.PI - 2*rad);
				trans_x = corner_x - Math.cos(page_rad)*fwx;
				trans_y = corner_y - fwx*Math.sin(page_rad);
			}else{
				// Drag below the bottom edge: the flap corner goes on the other side, and the fold
				// is solved again from the page's top-left corner to that corner.
				corner_x = point1_x + Math.cos(corner_rad)*fwy;
				corner_y = point1_y - Math.sin(corner_rad)*fwy;
				double cx_len = corner_x - base_x;
				double cy_len = corner_y - base_y;
				double fold2_x = base_x + Math.sqrt(cx_len*cx_len + cy_len*cy_len)/2/Math.cos(move_rad);
				// Crossing past the right edge: the flap is placed from the right edge at angle
				// flip_rad. When the crossing would fall left of base_x, edge_y and the drag point
				// move onto x = base_x; otherwise base_x moves to it.
				if(fold2_x > edge_x){
					double flip_rad = Math.PI - rad*2;
					corner_x = Math.cos(flip_rad)*fwx + edge_x;
					corner_y = Math.sin(flip_rad)*fwx + base_y;
					double over = (fwx/Math.tan(move_rad) - fwy)*Math.tan(move_rad);
					double side_rad = Math.PI/2 - flip_rad;
					point1_x = corner_x - Math.cos(side_rad)*fwy;
					point1_y = corner_y + fwy*Math.sin(side_rad);
					double over_x = base_x + over;
					if(over_x < base_x){
						edge_y = corner_y + (corner_x - base_x)*Math.tan(side_rad);
						point1_y = edge_y;
						point1_x = base_x;
					}else{
						base_x = over_x;
					}
				}else{
					edge_x = fold2_x;
					base_x = fold_x;
				}
				// Flap rotation π − 2·rad for this case, with trans putting bmp1's (fwx, 0) on
				// corner.
				double page_rad = Math.PI - rad*2;
				page_deg = page_rad*180/Math.PI;
				fold_deg = (float)(180*move_rad/Math.PI);
				clip_rect.set(fox,foy,fwx*2 + fox,foy + fwy*2);
				double cos = Math.cos(page_rad);
				trans_x = corner_x - cos*fwx;
				trans_y = corner_y - fwx*Math.sin(page_rad);
				ppn.setColor(Color.YELLOW);
				fold_x = base_x;
			}
			canvas.save();
			AndroidBug.clip_area_replace(canvas,clip_rect,Region.Op.REPLACE);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate((float)trans_x,(float)trans_y);
			mtx.preRotate((float)page_deg);
			canvas.setMatrix(mtx);
			to_rect.set(0,0,fwx,fwy);
			if(bmp1 != null){
				fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
				canvas.drawBitmap(bmp1,rect_bmp1,to_rect,pfilter);
			}else{
				ppn.setColor(page_color);
				ppn.setStyle(Paint.Style.FILL);
				canvas.drawRect(to_rect,ppn);
			}
			canvas.clipRect(to_rect,Region.Op.INTERSECT);

			int p2x_tenth = fwx/10;
			// Fold from (edge_x, base_y) on top to (fold_x, edge_y) at the bottom.
			double len_x = edge_x - fold_x;
			double len_y = base_y - edge_y;
			int fold_len = (int)Math.sqrt(len_x*len_x + len_y*len_y);
			float fold_fx = (float)edge_x;
			float fold_fy = (float)base_y;
			float fold_fdeg = (float)fold_deg;
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_fdeg);
			canvas.setMatrix(mtx);
			to_rect.set(0,0,p2x_tenth,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(gura_left,rect_gura_left,to_rect,null);
			}
			canvas.setMatrix(org_mtx);
			canvas.restore();

			if(hw_acr == 0){
/* back clip  */
				float edge_fx = (float)fold_x;
				float edge_fy = (float)edge_y;
				mtx.reset();mtx.setTranslate(edge_fx,edge_fy);
				mtx.preRotate(fold_fdeg);
				canvas.setMatrix(mtx);
				canvas.save();
				AndroidBug.clip_area_replace(canvas,-fwx*2,-fwy*2,0.0F,fwy*2,Region.Op.REPLACE);
				mtx.preRotate((float)-fold_deg);
				mtx.setTranslate(-edge_fx,-edge_fy);
				mtx.setTranslate(fox,foy);
				canvas.setMatrix(mtx);

				to_rect.set(0,0,fwx,fwy);
				if(bmp2 != null){
					fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
					canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}else{
				// The clip box reaches to the larger x and larger y of the fold's ends;
				// draw_cut_right_bitmap cuts along (edge_x, base_y)–(fold_x, edge_y).
				int clip_x = (int)fold_x;
				int clip_y = (int)edge_y;
				if(clip_x < edge_x){clip_x = (int)edge_x;}
				if(clip_y < base_y){clip_y = (int)base_y;}
				canvas.save();
				AndroidBug.clip_area_replace(canvas,fox,foy,clip_x,clip_y,Region.Op.REPLACE);
				to_rect.set(fox,foy,right,bottom);
				if(bmp2 != null){
					draw_cut_right_bitmap(canvas,bmp2,rect_bmp2,to_rect,edge_x,base_y,fold_x,edge_y);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}

/* draw shadow */
			canvas.setMatrix(org_mtx);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_fdeg);
			canvas.setMatrix(mtx);
			to_rect.set(-p2x_tenth*2/3,0,shadow_over_lap,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(back_left,rect_back_left,to_rect,null);
			}
			canvas.setMatrix(org_mtx);

			int cx = (int)corner_x;
			int cy = (int)corner_y;
			int px = (int)point1_x;
			int py = (int)point1_y;
			// Edge lines: outer edge (offset right), top from the fold to the corner (up), bottom
			// from the fold to the drag point (down).
			draw_shadow(canvas,cx,cy,px,py,1,0);
			draw_shadow(canvas,(int)edge_x,(int)base_y,cx,cy,0,-1);
			draw_shadow(canvas,(int)fold_x,(int)edge_y,px,py,0,1);
		}
	}
	/**
	 * Bottom-right corner turn: draw_left_bottom's geometry on the drag x reflected about the
	 * page's vertical centre line, with x values reflected back by edge_x − (x − base_x) and
	 * angles negated before drawing.
	 */
	void draw_right_bottom(Canvas canvas)
	{
		int fox,foy;
		int fwx,fwy;
		fox = (int)((float)ox * zoom) + zoom_x;
		foy = (int)((float)oy * zoom + clip_bar) + zoom_y;
		fwx = (int)((float)wx * zoom);
		fwy = (int)((float)wy * zoom);

		/* dragged page corner, mirrored onto the left side */
		double point1_x,point1_y;
		// Same reflection of move_x about ox + wx/2 as in draw_right_top.
		point1_x = ((ox+wx) - (move_x - ox)) * zoom + zoom_x;
		point1_y = move_y * zoom + clip_bar + zoom_y;

		double base_x = fox;
		if(point1_x < base_x){return ;}

		double rate = 1e100;
		double sub = point1_x - base_x;
		if(sub != 0){
			rate = Math.abs(sub/(fwy - (point1_y - foy)));
		}
		double rad = Math.atan(rate);
		double move_rad = Math.PI/2 - rad;
		double move_rad2 = move_rad*2;
		double corner_rad = Math.PI/2 - move_rad2;
		if(rate >= 10000 || (move_rad < 0.003 && move_rad > -0.003)){
			draw_right_center(canvas);
			return ;
		}

		double base_y = foy;
		double sub_y = fwy - (point1_y - base_y);
		double fold_x = Math.sqrt(sub*sub + sub_y*sub_y)/2/Math.cos(move_rad) + base_x;
		int bottom = foy + fwy;
		double edge_y = bottom;
		double fold_y = fwy - (fold_x - base_x)/Math.tan(move_rad) + base_y;
		int right = fox + fwx;
		double edge_x = right;
		if(fold_x > edge_x){
			double cut = edge_x - base_x;
			fold_y = fwy - cut/Math.tan(move_rad) + base_y;
			double len = cut*Math.cos(move_rad)*2;
			point1_x = Math.sin(rad)*len + base_x;
			if(point1_y <= edge_y){
				point1_y = edge_y - len*Math.cos(rad);
			}else{
				point1_y = len*Math.cos(rad) + edge_y;
			}
			fold_x = edge_x;
		}
		ppn.setColor(Color.RED);
		// Fold ends on the right edge: fold1_x is the right edge (the reflection of base_x) and
		// fold2_x the fold's bottom crossing reflected back.
		if(!(fold_y < base_y) && !(point1_y > edge_y)){
			/* fold line ends on the page side edge */
			canvas.setMatrix(org_mtx);
			double page_rad = -(Math.PI - 2*rad);
			double side_rad = Math.PI/2 - page_rad;
			double cos = Math.cos(side_rad);
			double trans_y = point1_y - fwy*Math.sin(side_rad);
			// Together with the rotation by 2·move_rad, this translation puts bmp1's bottom-left
			// corner (0, fwy) on (mirror_x, point1_y), the real drag point.
			double trans_x = edge_x - (point1_x + cos*fwy - base_x);
			double mirror_x = edge_x - (point1_x - base_x);
			double fold1_x = edge_x;
			canvas.save();
			double fold2_x = edge_x - (fold_x - base_x);
			AndroidBug.clip_area_replace(canvas,fox - fwx,foy - fwy,(float)right,bottom,Region.Op.REPLACE);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate((float)trans_x,(float)trans_y);
			mtx.preRotate((float)(-page_rad*180/Math.PI));
			canvas.setMatrix(mtx);
			to_rect.set(0,0,fwx,fwy);
			if(bmp1 != null){
				fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
				canvas.drawBitmap(bmp1,rect_bmp1,to_rect,pfilter);
			}else{
				ppn.setColor(page_color);
				ppn.setStyle(Paint.Style.FILL);
				canvas.drawRect(to_rect,ppn);
			}
			canvas.clipRect(to_rect,Region.Op.INTERSECT);

			int p2x_tenth = fwx/10;
			double len_x = fold2_x - fold1_x;
			double len_y = edge_y - fold_y;
			int fold_len = (int)Math.sqrt(len_x*len_x + len_y*len_y);

			canvas.setMatrix(org_mtx);
			float fold_fx = (float)fold1_x;
			float fold_fy = (float)fold_y;
			float fold_deg = (float)(move_rad*180/Math.PI);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_deg);
			canvas.setMatrix(mtx);
			to_rect.set(-p2x_tenth,0,0,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(gura_right,rect_gura_right,to_rect,null);
			}
			canvas.setMatrix(org_mtx);
			canvas.restore();

			if(hw_acr == 0){
/* back clip  */
				canvas.save();
				mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
				mtx.preRotate(fold_deg);
				canvas.setMatrix(mtx);
				// The clip keeps the local quadrant x 0..2·fwx, y 0..2·fwy of the frame at
				// (fold1_x, fold_y), the corner's side, before the frame is undone to
				// translate(fox, foy).
				AndroidBug.clip_area_replace(canvas,0.0F,0.0F,fwx*2,fwy*2,Region.Op.REPLACE);
				mtx.preRotate(-fold_deg);
				mtx.preTranslate(-fold_fx,-fold_fy);
				mtx.preTranslate(fox,foy);
				canvas.setMatrix(mtx);

				to_rect.set(0,0,fwx,fwy);
				if(bmp2 != null){
					fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
					canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}else{
				canvas.save();
				// Box from fold2_x to the right edge between fold_y and the bottom, cut keeping
				// the pixels right of the fold.
				AndroidBug.clip_area_replace(canvas,(int)fold2_x,(int)fold_y,(float)right,(int)edge_y,Region.Op.REPLACE);
				to_rect.set(fox,foy,right,bottom);
				if(bmp2 != null){
					draw_cut_left_bitmap(canvas,bmp2,rect_bmp2,to_rect,fold1_x,fold_y,fold2_x,edge_y);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}

/* draw shadow */
			canvas.setMatrix(org_mtx);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_deg);
			canvas.setMatrix(mtx);
			to_rect.set(-shadow_over_lap,0,p2x_tenth*2/3,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(back_right,rect_back_right,to_rect,null);
			}
			canvas.setMatrix(org_mtx);

			// Edge lines from each end of the fold to the drag point, offset left and up.
			draw_shadow(canvas,(int)fold2_x,(int)edge_y,(int)mirror_x,(int)point1_y,-1,0);
			draw_shadow(canvas,(int)fold1_x,(int)fold_y,(int)mirror_x,(int)point1_y,0,-1);
		}else{
			/* fold line ends on the top edge */
			double fold2_x,corner_x,corner_y;
			double page_deg,fold_deg;
			// Drag at or above the bottom: fold2_x is the fold's top crossing, and the flap
			// rotates by −2·move_rad before the angles are negated.
			if(point1_y <= edge_y){
				double cos = Math.cos(corner_rad);
				double sin = Math.sin(corner_rad);
				fold2_x = (base_y - fold_y)*Math.tan(move_rad) + base_x;
				clip_rect.set(fox - fwx,foy - fwy*2,right,bottom);
				corner_x = point1_x - cos*fwy;
				fold_deg = -(float)(180*move_rad/Math.PI);
				corner_y = point1_y - fwy*sin;
				page_deg = -(float)(move_rad2*180/Math.PI);
			}else{
				corner_x = point1_x + Math.cos(corner_rad)*fwy;
				corner_y = point1_y - Math.sin(corner_rad)*fwy;
				double cx_len = corner_x - base_x;
				double cy_len = corner_y - base_y;
				fold2_x = base_x + Math.sqrt(cx_len*cx_len + cy_len*cy_len)/2/Math.cos(move_rad);
				// Crossing past the right edge: the flap is placed from the right edge at angle
				// flip_rad. When the fold would fall left of base_x, the drag point, the fold end
				// and edge_y move onto x = base_x.
				if(fold2_x > edge_x){
					double flip_rad = Math.PI - rad*2;
					corner_x = Math.cos(flip_rad)*fwx + edge_x;
					corner_y = Math.sin(flip_rad)*fwx + base_y;
					double over = (fwx/Math.tan(move_rad) - fwy)*Math.tan(move_rad);
					double side_rad = Math.PI/2 - flip_rad;
					point1_x = corner_x - Math.cos(side_rad)*fwy;
					point1_y = corner_y + fwy*Math.sin(side_rad);
					fold_x = over + base_x;
					if(fold_x < base_x){
						point1_y = corner_y + (corner_x - base_x)*Math.tan(side_rad);
						point1_x = base_x;
						fold_x = point1_x;
						edge_y = point1_y;
					}
					fold2_x = edge_x;
				}
				ppn.setColor(Color.YELLOW);
				page_deg = (float)((Math.PI - rad*2)*180/Math.PI);
				clip_rect.set(fox - fwx,foy,right,fwy*2 + foy);
				fold_deg = (float)(180*move_rad/Math.PI);
			}
			/* mirror onto the right page */
			double mirror_x = edge_x - (point1_x - base_x);
			// The fold's bottom end is fold1_x and its top end fold2_mx, both reflected back, and
			// mirror_cx is the flap's far corner.
			double fold1_x = edge_x - (fold_x - base_x);
			double mirror_cx = edge_x - (corner_x - base_x);
			double fold2_mx = edge_x - (fold2_x - base_x);
			canvas.save();
			AndroidBug.clip_area_replace(canvas,clip_rect,Region.Op.REPLACE);
			clip_bar(canvas);
			double fold_rdeg = -fold_deg;
			// bmp1's origin (0, 0) is placed on the reflected flap corner, with the rotation
			// negated.
			mtx.reset();mtx.setTranslate((float)mirror_cx,(float)corner_y);
			mtx.preRotate((float)-page_deg);
			canvas.setMatrix(mtx);
			to_rect.set(0,0,fwx,fwy);
			if(bmp1 != null){
				fill_rect_rect(canvas,bmp1,rect_bmp1,to_rect,page_color);
				canvas.drawBitmap(bmp1,rect_bmp1,to_rect,pfilter);
			}else{
				ppn.setColor(page_color);
				ppn.setStyle(Paint.Style.FILL);
				canvas.drawRect(to_rect,ppn);
			}
			canvas.clipRect(to_rect,Region.Op.INTERSECT);

			int p2x_tenth = fwx/10;
			double len_x = fold2_mx - fold1_x;
			double len_y = base_y - edge_y;
			int fold_len = (int)Math.sqrt(len_x*len_x + len_y*len_y);
			float fold_fx = (float)fold2_mx;
			float fold_fy = (float)base_y;
			float fold_fdeg = (float)fold_rdeg;
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_fdeg);
			canvas.setMatrix(mtx);
			to_rect.set(-p2x_tenth,0,0,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(gura_right,rect_gura_right,to_rect,null);
			}
			canvas.setMatrix(org_mtx);
			canvas.restore();

			// Rotated clip keeps local x 0..fwx at the fold's bottom end; setTranslate replaces
			// the matrix, so bmp2 is drawn under translate(fox, foy).
			if(hw_acr == 0){
/* back clip  */
				float edge_fx = (float)fold1_x;
				float edge_fy = (float)edge_y;
				mtx.reset();mtx.setTranslate(edge_fx,edge_fy);
				mtx.preRotate(fold_fdeg);
				canvas.setMatrix(mtx);
				canvas.save();
				AndroidBug.clip_area_replace(canvas,0.0F,-fwy*2,fwx,fwy*2,Region.Op.REPLACE);
				mtx.preRotate((float)-fold_rdeg);
				mtx.setTranslate(-edge_fx,-edge_fy);
				mtx.setTranslate(fox,foy);
				canvas.setMatrix(mtx);

				to_rect.set(0,0,fwx,fwy);
				if(bmp2 != null){
					fill_rect_rect(canvas,bmp2,rect_bmp2,to_rect,page_color);
					canvas.drawBitmap(bmp2,rect_bmp2,to_rect,null);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}else{
				// Clip box from the smaller x and smaller y of the fold's ends to the page's
				// bottom-right; draw_cut_left_bitmap cuts along (fold2_mx, base_y)–(fold1_x,
				// edge_y).
				int clip_x = (int)fold1_x;
				int clip_y = (int)edge_y;
				if(clip_x > fold2_mx){clip_x = (int)fold2_mx;}
				if(clip_y > base_y){clip_y = (int)base_y;}
				canvas.save();
				AndroidBug.clip_area_replace(canvas,clip_x,clip_y,right,bottom,Region.Op.REPLACE);
				to_rect.set(fox,foy,right,bottom);
				if(bmp2 != null){
					draw_cut_left_bitmap(canvas,bmp2,rect_bmp2,to_rect,fold2_mx,base_y,fold1_x,edge_y);
				}else{
					ppn.setColor(page_color);
					ppn.setStyle(Paint.Style.FILL);
					canvas.drawRect(to_rect,ppn);
				}
				canvas.restore();
			}

/* draw shadow */
			canvas.setMatrix(org_mtx);
			clip_bar(canvas);
			mtx.reset();mtx.setTranslate(fold_fx,fold_fy);
			mtx.preRotate(fold_fdeg);
			canvas.setMatrix(mtx);
			to_rect.set(-shadow_over_lap,0,p2x_tenth*2/3,fold_len);
			if(shadow_draw_f != 0){
				canvas.drawBitmap(back_right,rect_back_right,to_rect,null);
			}
			canvas.setMatrix(org_mtx);

			// Edge lines: outer edge (offset left), top from the fold to the corner (up), bottom
			// from the fold to the drag point (down).
			int cx = (int)mirror_cx;
			int cy = (int)corner_y;
			int px = (int)mirror_x;
			int py = (int)point1_y;
			draw_shadow(canvas,cx,cy,px,py,-1,0);
			draw_shadow(canvas,(int)fold2_mx,(int)base_y,cx,cy,0,-1);
			draw_shadow(canvas,(int)fold1_x,(int)edge_y,px,py,0,1);
		}
	}

	/**
	 * Pixel buffer for both triangle routines, grown to cut_w·cut_h when too small and never
	 * shrunk.
	 */
	int [] tmp_bary = new int[1000];
	/**
	 * Draws the triangle whose slanted side runs from (x0, y0) to (x1, y1) in bitmap space, with
	 * x0 as the left end. It copies the bounding box of bmp into tmp_bary, sets each pixel at or
	 * right of the line in each row to 0 (transparent), wraps the buffer in a new bitmap and draws
	 * that at the box's view position through rate/sft.
	 */
	void draw_triangle_right(Canvas canvas,Bitmap bmp,Rect bmp_rect0,Rect to_rect0,float x0,float y0,float x1,float y1,float rate_x,float sft_x,float rate_y,float sft_y,float slope,float shift)
	{
		// A negative left end is clamped to 0 after a message.
		if(x0 < 0){
			System.out.println("x1 < 0 error");
			x0 = 0;
		}
		// Box size from the absolute differences, truncated to whole pixels; a zero width or
		// height prints a message and draws nothing.
		float cut_wfx = x1-x0;
		int cut_w = (int)(cut_wfx < 0 ? -cut_wfx : cut_wfx);
		int cut_h = (int)(y0-y1);if(cut_h<0){cut_h = -cut_h;}
		if(cut_w < 0){cut_w = -cut_w;}
		// bmp_py1, the box's bottom row, is the larger of the two truncated y values, and bmp_py0
		// = bmp_py1 − cut_h, floored at 0.
		int bmp_py1 = (int)y1;if(!(bmp_py1 > y0)){bmp_py1 = (int)y0;}

		if(cut_w <= 0 || cut_h <= 0)
		{
			System.out.println("size zero !!!!!!");
			return ;
		}

		int size = cut_h*cut_w;
		if(tmp_bary.length < size){
			tmp_bary = new int[size];
		}

		int bmp_x0 = (int)x0;
		// offs_x is the box's right edge, used for the destination rectangle.
		float offs_x = bmp_x0 + cut_w;
		int bmp_py0 = bmp_py1 - cut_h;
		if(bmp_py0 < 0){bmp_py0 = 0;}

		// A box reaching past the bitmap's right or bottom edge is reported and skipped, leaving
		// that triangle undrawn.
		if((cut_w < 0) || ((int)(cut_w + x0) > bmp.getWidth()) || (bmp_py0 < 0)||(bmp_py0 + cut_h > bmp.getHeight())){
			System.out.println("point error w:"+cut_w+" h:"+cut_h+" x0:"+x0+" py0:"+bmp_py0+" hit:"+bmp.getHeight()+" wid:"+bmp.getWidth());
			return ;
		}

		// Reads cut_h rows of cut_w pixels with stride cut_w, so row r starts at
		// tmp_bary[r·cut_w].
		bmp.getPixels(tmp_bary,0,cut_w,bmp_x0,bmp_py0,cut_w,cut_h);
/* clear the pixels right of the fold line */
		for(int i = bmp_py0;i < bmp_py1;i++){
			// Column where the fold crosses row i, relative to the box and clamped to 0..cut_w;
			// the loop zeroes from there to the row's end. Example: slope 1, shift 0, box x 10..20
			// and y 10..20: row 15 gives cut_x 5, so bitmap x 15..19 become transparent.
			int cut_x = (int)(((float)i - shift)/slope) - bmp_x0;
			if(cut_x < 0){cut_x = 0;}
			if(cut_x > cut_w){cut_x = cut_w;}
			// py < size keeps the writes inside this box's part of the buffer.
			for(int py = (i - bmp_py0)*cut_w + cut_x;cut_x < cut_w && py < size;py++,cut_x++){
				tmp_bary[py] = 0;
			}
		}
		Bitmap drw_bmp;
		// mhenv.bmpcfg_no 0 builds an ARGB_8888 bitmap and any other value ARGB_4444, with fewer
		// bits per channel.
		if(mhenv.bmpcfg_no==0){drw_bmp = Bitmap.createBitmap(tmp_bary,cut_w,cut_h,Bitmap.Config.ARGB_8888);}
		else{
			drw_bmp = Bitmap.createBitmap(tmp_bary,cut_w,cut_h,Bitmap.Config.ARGB_4444);
		}
		// Box mapped to view space; the left side uses the float x0 and the right side offs_x.
		to_rect_tmp.set((int)(x0*rate_x + sft_x),(int)(bmp_py0*rate_y + sft_y),
			(int)(rate_x*offs_x + sft_x),(int)(bmp_py1*rate_y + sft_y));

		bmp_rect_tmp.set(0,0,cut_w,cut_h);

		canvas.drawBitmap(drw_bmp,bmp_rect_tmp,to_rect_tmp,null);
	}

	/**
	 * Mirror of draw_triangle_right with x0 as the triangle's right end: the box is cut_w pixels
	 * wide ending at x0, and each row is cleared from its start up to the fold, so only the part
	 * right of the line remains.
	 */
	void draw_triangle_left(Canvas canvas,Bitmap bmp,Rect bmp_rect0,Rect to_rect0,float x0,float y0,float x1,float y1,float rate_x,float sft_x,float rate_y,float sft_y,float slope,float shift)
	{
		float cut_wfx = x1-x0;
		float cut_x = 0;
		int cut_w = (int)(cut_wfx < 0 ? -cut_wfx : cut_wfx);
		int cut_h = (int)(y0-y1);if(cut_h<0){cut_h = -cut_h;}
		if(cut_w < 0){cut_w = -cut_w;}

		if(cut_w <= 0 || cut_h <= 0)
		{
			System.out.println("size zero !!!!!!");
			return ;
		}
		// Bottom row is the larger truncated y, as in draw_triangle_right.
		int bmp_py1 = (int)y1;if(!(bmp_py1 > y0)){bmp_py1 = (int)y0;}

		int size = cut_h*cut_w;
		if(tmp_bary.length < size){
			tmp_bary = new int[size];
		}

		// Box left edge is x0 − cut_w; if that is negative the box starts at 0 with the same
		// width. Example: x0 50 and x1 30 give a box at 30..50.
		float left_x = (int)x0 - cut_w;
		if(!(left_x < 0)){cut_x = left_x;}
		int bmp_py0 = bmp_py1 - cut_h;
		if(bmp_py0 < 0){bmp_py0 = 0;}

		// Boxes reaching past the bitmap's right or bottom edge are reported and skipped.
		if((cut_w < 0) || ((int)(cut_w + cut_x) > bmp.getWidth()) || (bmp_py0 < 0)||(bmp_py0 + cut_h > bmp.getHeight()))
		{
			System.out.println("point error w:"+cut_w+" h:"+cut_h+" x2:"+cut_x+" py0:"+bmp_py0+" hit:"+bmp.getHeight()+" wid:"+bmp.getWidth());
			return ;
		}

		int bmp_x0 = (int)cut_x;
		bmp.getPixels(tmp_bary,0,cut_w,bmp_x0,bmp_py0,cut_w,cut_h);
/* clear the pixels left of the fold line */
		for(int i = bmp_py0;i < bmp_py1;i++)
		{
			// Fold column in row i relative to the box, clamped to 0..cut_w; the columns before it
			// are zeroed.
			int cut_x2 = (int)(((float)i - shift)/slope) - bmp_x0;
			if(cut_x2 < 0){cut_x2 = 0;}
			if(cut_x2 > cut_w){cut_x2 = cut_w;}
			for(int ppx = 0,py = (i - bmp_py0)*cut_w;ppx < cut_x2 && py < size;py++,ppx++){
				tmp_bary[py] = 0;
			}
		}

		Bitmap drw_bmp;
		if(mhenv.bmpcfg_no==0){drw_bmp = Bitmap.createBitmap(tmp_bary,cut_w,cut_h,Bitmap.Config.ARGB_8888);}
		else{
			drw_bmp = Bitmap.createBitmap(tmp_bary,cut_w,cut_h,Bitmap.Config.ARGB_4444);
		}
		// View rectangle from the box's left edge to the float x0 through the same rate/sft map.
		to_rect_tmp.set((int)(cut_x*rate_x + sft_x),(int)(bmp_py0*rate_y + sft_y),
			(int)(x0*rate_x + sft_x),(int)(bmp_py1*rate_y + sft_y));

		bmp_rect_tmp.set(0,0,cut_w,cut_h);

		canvas.drawBitmap(drw_bmp,bmp_rect_tmp,to_rect_tmp,null);
	}

	/**
	 * Paints shared by every instance: ppn for fills, bars and lines, whose colour, style and
	 * stroke width each user sets before drawing; pfilter for the filtered bitmap draws.
	 */
	static Paint ppn = new Paint();
	static Paint pfilter = new Paint();

	/**
	 * Grey level and alphas of the three edge lines in draw_shadow, strongest first.
	 */
	int shadow_col = 50;
	int alpha1 = 24;
	int alpha2 = 12;
	int alpha3 =  8;
	/**
	 * Draws a soft edge as three 3-pixel lines: the first on (x1, y1)–(x2, y2), the next two
	 * shifted 3 and 6 pixels along (xo, yo), with alphas 24, 12 and 8 of grey 50. Example: xo 1
	 * and yo 0 give lines at x, x + 3 and x + 6.
	 */
	void draw_shadow(Canvas canvas,int x1,int y1,int x2,int y2,int xo,int yo)
	{
		ppn.setStrokeWidth(3);
		ppn.setColor(Color.argb(alpha1,shadow_col,shadow_col,shadow_col));
		canvas.drawLine(x1,y1,x2,y2,ppn);

		ppn.setColor(Color.argb(alpha2,shadow_col,shadow_col,shadow_col));
		canvas.drawLine(x1+3*xo,y1+3*yo,x2+3*xo,y2+3*yo,ppn);

		ppn.setColor(Color.argb(alpha3,shadow_col,shadow_col,shadow_col));
		canvas.drawLine(x1+6*xo,y1+6*yo,x2+6*xo,y2+6*yo,ppn);
		// Back to hairline width for later users of ppn.
		ppn.setStrokeWidth(0);
	}
	/**
	 * Draws the shadow images at x = zoom_x + fwx over the full page height, on the left-corner
	 * side for start_pos 0 and 1 and the right-corner side for 2 and 3; it does nothing unless
	 * mhenv.sep_shadow_f is set.
	 */
	void draw_sep_shadow(Canvas canvas,int mode)
	{
		if(!mhenv.sep_shadow_f){return ;}
		int foy = (int)((float)oy * zoom) + zoom_y;
		int fwx = (int)((float)wx * zoom);
		int fwy = (int)((float)wy * zoom);
		int center_x = zoom_x + fwx;
		int tenth_wid = fwx/10;
		switch(start_pos){
			case 0:
			case 1:
				// gura_left spans a tenth of a page right of centre, and back_left runs from two
				// thirds of a tenth left of centre to shadow_over_lap past it.
				to_rect.set(center_x,foy,center_x+tenth_wid,foy+fwy);
				canvas.drawBitmap(gura_left,rect_gura_left,to_rect,null);
				to_rect.set(center_x-tenth_wid*2/3,foy,center_x+shadow_over_lap,foy+fwy);
				canvas.drawBitmap(back_left,rect_back_left,to_rect,null);
				break;
			case 2:
			case 3:
				// Mirrored: gura_right lies left of centre, and back_right straddles the centre
				// the other way.
				to_rect.set(center_x-tenth_wid,foy,center_x,foy+fwy);
				canvas.drawBitmap(gura_right,rect_gura_right,to_rect,null);
				to_rect.set(center_x-shadow_over_lap,foy,center_x+tenth_wid*2/3,foy+fwy);
				canvas.drawBitmap(back_right,rect_back_right,to_rect,null);
				break;
		}
	}
}
