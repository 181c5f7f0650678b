/*
 * Keeps a fixed table of up to twenty buttons in parallel arrays. It places each button at given
 * corners or in an automatic grid, finds which button a touch hits, and draws each one on a Canvas
 * as a rounded box with a centred label or as a bitmap. add_button fills slots in order, and
 * clear_button empties all of them at once. The setters find a button by its caller id and change
 * the first slot that matches. init_grp and set_color set sizes and paints, resource images are
 * decoded on the first draw_button, and alpha_change rescales every paint's alpha to fade the set,
 * then posts a repaint.
 */
package mhe.mhenv_free;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class button{

	/**
	 * True once load_img has decoded the pending resource images; adding a button by resource id
	 * clears it so the next draw loads again.
	 */
	boolean img_load_f =false;
	int button_max_num =20;

	Rect pos[] = new Rect[button_max_num];	
	Rect touch_pos[] = new Rect[button_max_num];
	String name[] = new String[button_max_num];
	Bitmap img[] = new Bitmap[button_max_num];
	/**
	 * Per slot: -100 means no image, -1 means a bitmap was handed in directly, and zero or more is
	 * a resource id that load_img decodes while img is still null.
	 */
	int img_id[] = new int[button_max_num];
	
	int bt_id[] = new int[button_max_num];
	int sel[] = new int[button_max_num];
	boolean visible[] = new boolean[button_max_num];
	/**
	 * button_max counts filled slots; button_list_max counts only auto-placed ones and selects the
	 * next grid cell.
	 */
	int button_max =0;
	int button_list_max = 0;
	
	/**
	 * 0 draws boxes with the kado corner radius, 1 with a radius of font_size; any other value
	 * draws no box.
	 */
	int bt_type=0;
	
	/**
	 * Fade level from 0 to 255, applied on top of each colour's own alpha; visible_f 1 fades in,
	 * anything else fades out.
	 */
	int alpha = 255;
	int visible_f = 1;
	float[] textw; 

	mhenv mhe = null;
	
	int offset = 4;
	Paint back_paint_fill = new Paint();
	Paint back_sel_paint_fill = new Paint();
	Paint bitmap_paint = new Paint();
	Paint back_paint_waku = new Paint();
	Paint moji_paint = new Paint();
	int font_size = 0,text_act,text_dct;
	int col_back,col_back_rgb,col_back_a;
	int col_moji,col_moji_rgb,col_moji_a;
	int col_waku,col_waku_rgb,col_waku_a;
	int col_back_sel, col_back_sel_rgb,col_back_sel_a;
	
	int kado = 5;
	
	Path path = new Path(); 
	RectF rtmp = new RectF();
	Rect stmp = new Rect();
	
    
	button(int col_back,int col_moji,int col_waku,int col_back_sel,mhenv mhe){
		
		textw = new float[button_max_num];
		this.col_back = col_back;
		// Each colour is split into its RGB part and its alpha byte so alpha_change can scale only
		// the alpha; the mask after >>24 drops the sign bits, so 0x80FF0000 gives alpha 128 and
		// RGB 0xFF0000.
		col_back_rgb = col_back & 0x00FFFFFF;
		col_back_a = (col_back >>24) & 0x000000FF;
		
		this.col_moji = col_moji;
		col_moji_rgb = col_moji & 0x00FFFFFF;
		col_moji_a =(col_moji >>24)& 0x000000FF;
		
		this.col_waku = col_waku;
		col_waku_rgb = col_waku & 0x00FFFFFF;
		col_waku_a =(col_waku >>24)& 0x000000FF;

		this.col_back_sel = col_back_sel;
		col_back_sel_rgb = col_back_sel & 0x00FFFFFF;
		col_back_sel_a =(col_back_sel >>24)& 0x000000FF;
	
		this.mhe = mhe;
	
		clear_button();
	
	    init_grp();
	}
	
	void clear_button(){
		img_load_f =false;
		button_max = 0;
		button_list_max = 0;
		for(int i =0 ; i < button_max_num;i++){
			// Every slot gets fresh Rects. visible is left as it is, because add_button sets it
			// for each new slot.
			pos[i]=new Rect();
			touch_pos[i] = new Rect();
			img_id[i]=-100;
			name[i]=null;
			img[i] =null;
			sel[i] = 0;
			bt_id[i]= -1;
		}
		init_grp();
	}
	/*----------------------------------
	メニューボタンを追加する
	----------------------------------*/
	void add_button(int id,String name,int x1,int y1,int x2,int y2,int img,int sa_x1,int sa_y1,int sa_x2,int sa_y2){
		// no is taken before the call below, which advances button_max, so it names the slot just
		// filled. A negative resource id becomes -100, which load_img skips. The touch area grows
		// past the drawn box (the grid cell when x1 is negative) by the sa_ margins.
		int no;
		if(button_max >=button_max_num) return;//表が一杯なら足さない
		no = button_max;
		add_button(id, name,x1,y1,x2,y2,null);
		
		if(img < 0) img = -100;
		img_id[no] = img;
		img_load_f = false;//描いた後に足した画像も次の描画で読む
		touch_pos[no].left = pos[no].left-sa_x1;
		touch_pos[no].right = pos[no].right+sa_x2;
		touch_pos[no].top = pos[no].top-sa_y1;
		touch_pos[no].bottom = pos[no].bottom+sa_y2;
	}
	
	void add_button(int id,String name,int x1,int y1,int x2,int y2,Bitmap img){
		if(button_max >=button_max_num) return;//表が一杯なら足さない
		
		if(img !=null)		img_id[button_max] = -1;
		else                  img_id[button_max] = -100;

		bt_id[button_max] = id;
		this.name[button_max] = name;

		this.img[button_max] = img;
		visible[button_max] = true;
		
		// A non-negative x1 means explicit corners, with x2 and y2 as the right and bottom edges,
		// not width and height; the touch area starts equal to the drawn box.
		if(x1>=0){
			touch_pos[button_max].left = pos[button_max].left = x1; 
			touch_pos[button_max].right = pos[button_max].right = x2;
			touch_pos[button_max].top = pos[button_max].top = y1;
			touch_pos[button_max].bottom = pos[button_max].bottom = y2;
		}else{
			/* 自動位置あわせ */
			try{
				int sx,sy,dx,dy,max,cols;
				// Grid cells are 6 by 3 font sizes with offset gaps. With screen_wx 480 and
				// font_size 24, dx is 144, dy is 72 and cols is (480-4)/148 = 3, so the fourth
				// auto button (max 3) gets sx 4 and sy 76+4+title_adj_y.
				dx = font_size*6; dy= font_size*3;
				cols = (mhe.screen_wx-offset)/(dx+(offset));
				max = button_list_max;
				sx = (max % cols)*(dx+offset)+offset;
				sy = (max / cols)*(dy+offset)+offset+mhe.title_adj_y;
				touch_pos[button_max].left = pos[button_max].left = sx; 
				touch_pos[button_max].right = pos[button_max].right = sx+dx;
				touch_pos[button_max].top = pos[button_max].top = sy;
				touch_pos[button_max].bottom = pos[button_max].bottom = sy+dy;
				button_list_max++;
			}
			catch(Exception e){
				System.out.println("add button error:"+e);
			}
			
		}
		
		button_max++;
		
		
		// Once the count reaches button_max_num the table is full, and the checks at the top drop
		// later adds until clear_button.
			
	}
	
	/**
	 * Returns the caller id of the first visible button, in insertion order, whose touch area
	 * holds the point (edges inclusive), or -1 when none does.
	 */
	int in_check(int x,int y){
		for(int i =0; i < button_max ;i++){
			if(x >=touch_pos[i].left && x<=touch_pos[i].right && y>=touch_pos[i].top && y<=touch_pos[i].bottom && visible[i]==true ){
				return bt_id[i];
			}
		}
		return -1;
	}
	
	/**
	 * Marks only the first visible slot with that id; a hidden button is skipped.
	 */
	void sel_menu(int no,int flag){
		for(int i =0; i < button_max ;i++){
			if(bt_id[i]==no && visible[i]==true){
				sel[i] = flag;
				return;
			}
		}
	}
	
	void set_visible(int no,boolean vis){
		for(int i =0; i < button_max ;i++){
			if(bt_id[i]==no){
				visible[i] = vis;
				return;
			}
		}
	}
	
	/**
	 * Replaces the bitmap but leaves img_id alone; load_img keeps the new bitmap because it is
	 * non-null.
	 */
	void set_img(int id , Bitmap img){
		for(int i =0; i < button_max ;i++){
			if(bt_id[i]==id){
				this.img[i] =img;
				return;
			}
		}
	}
	
	/**
	 * Decodes at once instead of waiting for load_img, and skips the decode when the same resource
	 * id is already set.
	 */
	void set_img(int no,int img){
		for(int i = 0; i < button_max; i++){
			if(bt_id[i]== no){
				if(img_id[i] == img) break;
				img_id[i] =img;
				this.img[i] = BitmapFactory.decodeResource( mhe.getResources (), img );
				break;
			}
		}
		return;
	}
	
	void clear_sel(){
		for(int i =0; i < button_max ;i++) sel[i] = 0;
		
	}
	
	/**
	 * font_size is a twentieth of the shorter screen side, capped by the system font size. kado is
	 * taken before the cap, so it follows the screen, with a minimum of 5. For example, 720x1280
	 * gives font 36 and kado 7; a system size of 30 lowers the font to 30, but kado stays 7.
	 */
	void init_grp(){
		
		int short_side;
		short_side = mhe.screen_wx;
		if(mhe.screen_wx > mhe.screen_wy)  short_side = mhe.screen_wy;
		
		font_size = short_side/20; 

		kado = font_size/5;
		if(kado<5) kado = 5;
		
		if(mhenv.system_font_size < font_size)  font_size = mhenv.system_font_size;

		set_color();
	}
	
	
	void set_color(){
		// Sets text size from the current font_size and returns the colour paints to their unfaded
		// colours; bitmap_paint is not touched.
		moji_paint.setTextSize(font_size);
		moji_paint.setAntiAlias(true);
		moji_paint.setTypeface(Typeface.MONOSPACE);
        moji_paint.setColor(this.col_moji);
        /*---------------------------
         * フォントの高さを取得する 
         * ---------------------------*/
		text_dct = (int)moji_paint.descent();
		// ascent is negative, measured up from the baseline; draw_button uses descent to place the
		// label baseline.
		text_act = (int)moji_paint.ascent();

		back_paint_fill.setStyle(Paint.Style.FILL);
		back_paint_fill.setColor(this.col_back);
		back_sel_paint_fill.setStyle(Paint.Style.FILL);
		back_sel_paint_fill.setColor(this.col_back_sel);
		back_paint_waku.setStyle(Paint.Style.STROKE);
		back_paint_waku.setColor(this.col_waku);
		back_paint_waku.setAntiAlias(true);

	}
	
	void load_img(){
		if(img_load_f == true) return;

		for(int i =0; i < button_max ;i++){
			// Decodes only slots that have a resource id and no bitmap yet, so bitmaps set
			// directly or through set_img are kept.
			if(img_id[i]>=0 && img[i ] ==null) img[i] = BitmapFactory.decodeResource( mhe.getResources (), img_id[i] );
		}
		img_load_f = true;
	}
	
	void draw_button(Canvas canvas){
		if(img_load_f==false) load_img();

		float y_off;
		// Baseline offset inside a text band font_size tall: font_size+1 minus the descent.
		y_off = -moji_paint.descent() + font_size+1;
		
		
		for(int i =0; i < button_max ;i++){
			int x_off =0,y_off2 =0;
			if(visible[i]==false) continue;
			// An unselected button draws at pos. A selected one uses the selected fill, shifted 2
			// pixels right and down for bt_type 0 and for bitmaps, and in place for bt_type 1.
			if(sel[i] == 0){
				rtmp.top = pos[i].top;
				rtmp.left = pos[i].left;
				rtmp.right = pos[i].right;
				rtmp.bottom = pos[i].bottom;

				if(img[i]==null){
					if(bt_type==0){
					  canvas.drawRoundRect(rtmp, kado,kado, back_paint_fill);
					  canvas.drawRoundRect(rtmp, kado, kado, back_paint_waku);
					}else if(bt_type==1){
					  canvas.drawRoundRect(rtmp, font_size/1,font_size/1, back_paint_fill);
					  canvas.drawRoundRect(rtmp, font_size/1, font_size/1, back_paint_waku);
					}
				}else{
					// The whole bitmap is scaled into the button box.
					stmp.set(0,0,img[i].getWidth(),img[i].getHeight());
					canvas.drawBitmap(img[i], stmp,rtmp, bitmap_paint);
					
				}
			}else{
				x_off =2;
				y_off2 = 2;
				if(img[i]==null){
					if(bt_type==0){
						rtmp.top = pos[i].top +x_off;
						rtmp.left = pos[i].left +y_off2;
						rtmp.right = pos[i].right +x_off;
						rtmp.bottom = pos[i].bottom + y_off2;
						canvas.drawRoundRect(rtmp, kado, kado, back_sel_paint_fill);
						canvas.drawRoundRect(rtmp, kado, kado, back_paint_waku);
					}else if(bt_type ==1){
						rtmp.top = pos[i].top;
						rtmp.left = pos[i].left;
						rtmp.right = pos[i].right ;
						rtmp.bottom = pos[i].bottom ;
						canvas.drawRoundRect(rtmp, font_size/1, font_size/1, back_sel_paint_fill);
						canvas.drawRoundRect(rtmp, font_size/1, font_size/1, back_paint_waku);
					}
				}else{
					rtmp.top = pos[i].top +x_off;
					rtmp.left = pos[i].left +y_off2;
					rtmp.right = pos[i].right +x_off;
					rtmp.bottom = pos[i].bottom + y_off2;
					canvas.drawRoundRect(rtmp, kado, kado, back_sel_paint_fill);
					canvas.drawRoundRect(rtmp, kado, kado, back_paint_waku);
					stmp.set(0,0,img[i].getWidth(),img[i].getHeight());
					canvas.drawBitmap(img[i], stmp,rtmp, bitmap_paint);
					
				}
			}
			
	        // Labels are drawn only on buttons without a bitmap, so name must be set for those.
	        // For a box from 4 to 148 with text width 60, x = 4+(144-60)/2 = 46, then offset/2 and
	        // any selection shift are added; the shift applies to every selected label, bt_type 1
	        // included.
	        if(img[i]==null){
	        	// ラベルの幅を求めて中央に描く
	        	float w_text=0;
	        	moji_paint.getTextWidths(name[i], textw);
	        	for(int m=0;m< name[i].length();m++){w_text += textw[m];}
				int x =pos[i].left + (pos[i].right - pos[i].left - (int)w_text)/2;
				int y =  (int)(pos[i].top + (pos[i].bottom - pos[i].top - font_size)/2 + y_off);
				canvas.drawText(name[i],x+offset/2+x_off,y+offset/2+y_off2,moji_paint);
			}
   	    }
		
	}
	
	void alpha_change(int interval,long time_now,long start_time,final mhenv_view v){
		// The step is the elapsed share of interval in 0-255 units, at least 1, and it is added on
		// every call: interval 500 with 100 elapsed gives 51. Fading in returns without a repaint
		// once alpha is 255, while fading out keeps posting repaints at 0.
		long alpha_step = (time_now - start_time)*255 / interval;
		if(alpha_step <= 0) alpha_step = 1;
		
		if(visible_f ==1){
			if(alpha == 255) return ;
			alpha = (int)(alpha + alpha_step);
			if(alpha > 255) alpha = 255;
			if(alpha < 0) alpha = 0;
		}else{
			alpha = (int)(alpha - alpha_step);
			if(alpha > 255) alpha = 255;
			if(alpha < 0) alpha = 0;
		}
		// Each paint's own alpha is scaled by the fade, so colour alpha 200 at fade 128 gives 100;
		// the bitmap paint takes the fade alpha directly.
		moji_paint.setColor((( (col_moji_a * alpha / 255) << 24)  & 0xFF000000)| this.col_moji_rgb); 
		back_paint_fill.setColor((( (col_back_a * alpha / 255) << 24)  & 0xFF000000)| this.col_back_rgb); 
		back_sel_paint_fill.setColor((( (col_back_sel_a * alpha / 255) << 24)  & 0xFF000000)| this.col_back_sel_rgb); 
		back_paint_waku.setColor((( (col_waku_a * alpha / 255) << 24)  & 0xFF000000)| this.col_waku_rgb); 
		bitmap_paint.setAntiAlias(true);
		bitmap_paint.setAlpha(alpha);

		// The repaint runs on the view handler's thread; v is final so the anonymous Runnable can
		// capture it.
		v.fhandler.post(new Runnable(){
			@Override
			public void run (){
				v.repaint();
			}
		});
	}
	
}
