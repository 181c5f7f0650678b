/*
 * Keeps a small least-recently-used cache of decoded page images and fills it in three ways.
 * Ordinary image files are decoded at once, with a down-sampling factor chosen from their pixel
 * area. Paths that name a page inside a PDF get a placeholder bitmap right away, and a render
 * request is queued on a small stack. A background thread takes each request, renders it into a
 * spare bitmap, and then swaps that bitmap into the cache slot. A second thread plays GIF slots
 * frame by frame into the same arrays, and every finished frame or page asks the UI handler to
 * repaint.
 */
package mhe.mhenv_free;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;

//============= イメージキャッシュクラス ===================
public class ImgCache {
	/**
	 * Number of GIF animation threads now inside run, raised on entry and lowered on exit.
	 */
	static int gif_anim_thcount;
	/**
	 * Cache slots. img_cacsh, img_cacsh_name and img_cacsh_num are parallel arrays of length
	 * img_cacsh_max, indexed by slot number (cmin elsewhere).
	 */
	Bitmap[] img_cacsh;
	int img_cacsh_max = 3;
	String[] img_cacsh_name;
	/**
	 * Recency stamp per slot, taken from image_cacsh_count. The value -10 marks a slot as empty or
	 * reset, so it sorts below every real stamp and is reused first.
	 */
	int[] img_cacsh_num;
	/**
	 * Counter that rises on every store or hit. When it passes 100000000, clear_img_count resets
	 * it and all stamps.
	 */
	int image_cacsh_count = 0;
	mhenv mhe_2 = null;
	
	/**
	 * Set when a PDF placeholder bitmap was newly allocated; cleared when an ordinary image is
	 * loaded or the counters are reset.
	 */
	boolean pdf_cacsh_f = false;
	/**
	 * Bounding box that get_pdf_bmp_size fits each PDF page into, both for the placeholder and for
	 * the worker's bitmap.
	 */
	int pdf_bmp_wx = 0;
	int pdf_bmp_wy = 0;
	/**
	 * Smallest side, in pixels, a PDF bitmap is enlarged to in the view mode tested by
	 * get_pdf_bmp_size.
	 */
	final int min_pdf_size = 800;
	Rect thumb_src = new Rect();
	Rect thumb_dst = new Rect();
	String pdf_fn = "";

	// **************** コンストラクタ *******************
	ImgCache(mhenv mhe_2){
		this.mhe_2 = mhe_2;
	}

	// **************** キャッシュクリア *******************
	// 作業スレッドが描き終えたページを入れている間は待つ
	synchronized void clear_img_cacsh(){
		// Setting this makes the GIF thread leave its loop, and setting the end flag below makes
		// the PDF worker stop at its next check. Because this method shares its monitor with the
		// worker's final swap, the swap can never land in the arrays that are about to be
		// replaced.
		gif_anim_list_nothing = true;
		pdf_stack.count = 0;
		pdf_stack.img = null;
		pdf_stack_return = 0;
		if(exe_pdf_load_th_f){
			exe_pdf_load_th_endf = false;
			System.out.println("pdf th end");
		}
		
		image_cacsh_count = 0;
		pdf_cacsh_f = false;
		
		if(img_cacsh != null){
			for(int i = 0 ; i < img_cacsh.length ; i++){
				img_cacsh[i]      = null;
				img_cacsh_name[i] = "";
				img_cacsh_num[i]  = -10;
			}
		}
		
		// Fresh arrays replace the old ones, so any thread still holding the old arrays can no
		// longer change what the cache shows.
		img_cacsh      = new Bitmap[img_cacsh_max];
		img_cacsh_name = new String[img_cacsh_max];
		img_cacsh_num  = new int[img_cacsh_max];
		
		for(int i = 0 ; i < img_cacsh_max ; i++){
			img_cacsh[i]      = null;
			img_cacsh_name[i] = "";
			img_cacsh_num[i]  = -10;
		}
		pdf_stack.img = null;
	}
	/**
	 * Resets only the recency stamps and the counter and keeps the images. After this every slot
	 * ties at -10, so get_img_cacsh picks slot 0 as the victim until new stamps spread them out.
	 */
	void clear_img_count(){
		pdf_cacsh_f = false;
		image_cacsh_count = 0;
		for(int i = 0 ; i < img_cacsh_max ; i++){
			img_cacsh_num[i] = -10;
		}
	}
	
	
	//************ ＰＤＦ表示用ビットマップの大きさの計算 ************
	void get_pdf_bmp_size(PointF pre_size,int sbw,int sbh){
		// Works in place on pre_size: it comes in as the page size and goes out as the bitmap
		// size. In the enlarge branch the smaller side becomes 800; for example, with a 600x1000
		// box the scale is 1.333 and the result is 800x1333.
		int x = 0;
		int y = 0;
		int bw = sbw;
		int bh = sbh;
		
		if( mhe_2 != null &&
			mhe_2.mheview != null &&
			mhe_2.mheview.sel_pic_analysys == 1 &&
			(mhe_2.mheview.state == 3 || mhe_2.mheview.state == 4) &&
			(bw < min_pdf_size || bh < min_pdf_size)
			){
			float scale = 1;
			if(bw < bh) {
				scale =  min_pdf_size/(float)bw;
			} else {
				scale =  min_pdf_size/(float)bh;
			}
			x = (int)(bw * scale);
			y = (int)(bh * scale);
		} else {
			// Fits the page aspect into the box. For a 600x800 page (aspect 0.75) in a 1000x1000
			// box, 0.75 < 1, so x = 750 and y = 1000. A wider page keeps x and shrinks y instead.
			float aspect = pre_size.x / pre_size.y;
			x = bw;
			y = bh;
			
			// ビットマップの大きさ調整（ページの縦横比に合わせる）
			if(aspect < (float)bw / (float)bh){
				x = (int)((float)bh * aspect);
			} else {
				y = (int)((float)bw / aspect);
			}
		}
		pre_size.x = x;
		pre_size.y = y;
	}

	
	//************ ＰＤＦのサーチ実行後の描画 ************
	 void draw_search_pdf(int page_no,String fn,Bitmap bitmap,String search_word,int len_x,int len_y,int dis_x,int pdf_size_y){
		// The plugin's result is read as records of four space-separated numbers (left, top,
		// right, bottom in page units), each ending in "\n\0". Each record becomes one translucent
		// blue rectangle on bitmap. An empty or null result draws nothing.
		String serch_data = plugin.pdf_searchPage(fn,search_word,page_no,mhe_2);
		if(serch_data == null || serch_data.length() == 0){
			System.out.println("not found:" + search_word);
			return;
		}
		
		PointF page_size = plugin.pdf_get_page_size(fn,page_no,mhe_2);
		
		int p1,p2,p3,p4,old = 0,p3s = 0;
		float p1f = 0.0f,p2f = 0.0f,p3f = 0.0f,p4f = 0.0f;
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.argb(80, 0, 40, 255));
		paint.setStyle(Paint.Style.FILL);
		
		while(true){
			// The loop ends when no further terminator is found after the previous record.
			p4 = serch_data.indexOf("\n\0", p3s);
			if(p4 <= 0){
				return;
			}
			p1 = serch_data.indexOf(" ", old);
			if(p1 > 0) p2 = serch_data.indexOf(" ", p1 + 1); else p2 = -1;
			if(p2 > 0) p3 = serch_data.indexOf(" ", p2 + 1); else  p3 = -1;
			if(p3 <= 0){
				System.out.println("pdf search draw err");
				return;
			}

			try {
				p1f = Float.parseFloat(serch_data.substring(old, p1));
				old = p1 + 1;
				p2f = Float.parseFloat(serch_data.substring(old, p2));
				old = p2 + 1;
				p3f = Float.parseFloat(serch_data.substring(old, p3));
				old = p3 + 1;
				p4f = Float.parseFloat(serch_data.substring(old, p4));
			} catch (Exception e){
				e.printStackTrace();
				return;
			}
			// Page units are scaled to the bitmap. For example, with a page 600 wide drawn into
			// len_x 1200, a left edge of 10 maps to 20 before dis_x is subtracted.
			p1f = (p1f/page_size.x) * len_x;
			p2f = (p2f/page_size.y) * len_y;
			p3f = (p3f/page_size.x) * len_x;
			p4f = (p4f/page_size.y) * len_y;
			canvas.drawRect(p1f - dis_x, p2f - pdf_size_y, p3f - dis_x, p4f - pdf_size_y, paint);
			// Skips the two-character terminator so the next record starts just past it.
			old = p4 + 2;
			p3s = p4 + 2;
		}
	}

	//************ ＰＤＦスタックの削除 ************
	void del_pdf_stack(int del_num){
		// Closes the gap by shifting later entries down one place and nulling each moved-from
		// slot. Callers hold pdf_stack_lock already, and re-entering it here is allowed because
		// Java monitors are reentrant.
		synchronized(pdf_stack_lock){
			for( int i = del_num ; i < pdf_stack.count - 1 ; i++){
				pdf_stack.data[i] = pdf_stack.data[i + 1];
				pdf_stack.data[i + 1] = null;
			}
			pdf_stack.count--;
			if(pdf_stack.count < 0) pdf_stack.count = 0;
		}
	}
	
	//************ ＰＤＦスタックの操作 ************
	class pdf_stack_data {
		/**
		 * One render request: the target cache slot (cmin), the PDF path, the page, the offset and
		 * scale passed to the renderer, and thumb = 1 when a thumbnail file should be written
		 * afterwards.
		 */
		int cmin = 0 ;
		String fn = null;
		int page = 0;
		int x = 0;
		int y = 0;
		float scale = 0.0f;
		int  thumb = 0;
		pdf_stack_data(int cmin,String fn,int page,int x,int y,float scale,int thumb){
			this.cmin    = cmin;
			this.fn      = fn;
			this.page    = page;
			this.x       = x;
			this.y       = y;
			this.scale   = scale;
			this.thumb   = thumb;
		}
		public pdf_stack_data(pdf_stack_data pd){
			cmin    = pd.cmin;
			fn      = pd.fn;
			page    = pd.page;
			x       = pd.x;
			y       = pd.y;
			scale   = pd.scale;
			thumb   = pd.thumb;
		}
		public pdf_stack_data(){
			cmin = 0 ;
			fn     = null;
			page = 0;
			x = 0;
			y = 0;
			scale = 0.0f;
			thumb = 0;
		}
		/**
		 * Returns 1 when slot, offset, page and file all match, and -1 otherwise. Scale and thumb
		 * are not compared.
		 */
		int compare(pdf_stack_data pdd){
			if(cmin != pdd.cmin) return -1;
			if(x != pdd.x) return -1;
			if(y != pdd.y) return -1;
			if(page != pdd.page) return -1;
			if(fn.compareTo(pdd.fn) != 0) return -1;
			return 1;
		}
	}
	/**
	 * A fixed array of 20 requests in arrival order, plus img, the spare bitmap the worker renders
	 * into.
	 */
	class pdf_stack_class {
		pdf_stack_data[] data = new pdf_stack_data[20];
		int count = 0;
		Bitmap img;
	}
	
	/**
	 * Request queue shared between the UI side, which adds and cancels, and the worker, which
	 * takes requests; every change to it is made under pdf_stack_lock.
	 */
	pdf_stack_class pdf_stack = new pdf_stack_class();
	/**
	 * Keep-going flag for the worker: set true by each add and false by clear_img_cacsh. The
	 * worker checks it after every slow step.
	 */
	boolean exe_pdf_load_th_endf = false;
	/**
	 * True while a worker thread exists, so that add starts a new thread only when none is
	 * running.
	 */
	boolean exe_pdf_load_th_f = false;
	Object pdf_stack_lock = new Object();
	/**
	 * Queue length seen just before the last take in mode 5.
	 */
	int pdf_stack_return = 0;
	/**
	 * Copy of the request the worker is rendering now, used by mode 10 to detect a repeat of an
	 * in-flight request.
	 */
	pdf_stack_data now_exe_pd = null;
	/**
	 * A single request object reused by every get_image_pdf call; mode 0 copies its fields into
	 * the queue.
	 */
	pdf_stack_data add_pd = new pdf_stack_data();

	//************ ＰＤＦスタック処理メソッド ************
	pdf_stack_data change_pdf_stack(int mode,pdf_stack_data pd){
		// The mode selects the action: 0 adds and starts the worker, 1 cancels, 5 takes the oldest
		// request, 10 tests for a duplicate, and 6 finishes a render. Only modes 5 and 10 return a
		// request; the others return null.
		pdf_stack_data ret = null;
		int i;
		if(mode == 0){ 		// add
			synchronized(pdf_stack_lock){
				// Adding first drops any queued request for the same slot, so the queue holds at
				// most one request per cmin and only the newest view of a slot gets rendered.
				for(i = 0 ; i < pdf_stack.count ; i++){
					if(pdf_stack.data[i].cmin == pd.cmin) break;
				}
				if(i < pdf_stack.count){
					System.out.println("pdf_stack_exist:" + pdf_stack.data[i].cmin + " " + pd.cmin + " page:" + pd.page + " " + pdf_stack.data[i].page );
					del_pdf_stack(i);
				}
				if(pdf_stack.data[pdf_stack.count] == null) pdf_stack.data[pdf_stack.count] = new pdf_stack_data();
				pdf_stack.data[pdf_stack.count].cmin    = pd.cmin;
				pdf_stack.data[pdf_stack.count].fn      = pd.fn;
				pdf_stack.data[pdf_stack.count].page    = pd.page;
				pdf_stack.data[pdf_stack.count].x       = pd.x;
				pdf_stack.data[pdf_stack.count].y       = pd.y;
				pdf_stack.data[pdf_stack.count].scale   = pd.scale;
				pdf_stack.data[pdf_stack.count].thumb   = pd.thumb;
				pdf_stack.count++;
				
				if(pdf_stack.count > pdf_stack.data.length){
					pdf_stack.count = pdf_stack.data.length - 1;
				}
			}
			if(! exe_pdf_load_th_f) {
				load_pdf_image_th pth = new load_pdf_image_th();
				exe_pdf_load_th_endf = true;
				exe_pdf_load_th_f = true;//動き出す前の依頼で2つめのスレッドを作らない
				pth.start();
			} else exe_pdf_load_th_endf = true;//キャッシュ消去で止まりかけている作業スレッドに続けさせる
		} else if(mode == 1){	// cancel
			synchronized(pdf_stack_lock){
				for(i = 0 ; i < pdf_stack.count ; i++){
					if(pdf_stack.data[i].cmin == pd.cmin) break;
				}
				if(i < pdf_stack.count){
					del_pdf_stack(i);
				}
			}
		} else if(mode == 5){	// get  取り出し。
			synchronized(pdf_stack_lock){
				// Records the length before removal. The returned request is a copy, so the queue
				// slot can be reused by later adds.
				pdf_stack_return = pdf_stack.count;
				if(pdf_stack.count > 0){
					ret = new pdf_stack_data(pdf_stack.data[0]);
					del_pdf_stack(0);
				}
				now_exe_pd = ret;
			}
		} else if(mode == 10){ // スタックしてあるかチェック
			synchronized(pdf_stack_lock){
				// A copy is returned when an identical request is queued or is being rendered now;
				// otherwise null comes back.
				for(i = 0 ; i < pdf_stack.count ; i++){
					if(pdf_stack.data[i].compare(pd) > 0) break;
				}
				if(i < pdf_stack.count){
					return (new pdf_stack_data(pd));
				}
				if(now_exe_pd != null && now_exe_pd.compare(pd) > 0){
					return (new pdf_stack_data(pd));
				}
			}
		} else if(mode == 6){		// ＰＤＦ描画終了
			// サムネイル作成依頼チェック
			if(pd.thumb == 1 && pdf_stack.img != null){
				Point psize = new Point();
				psize.x = pdf_stack.img.getWidth();
				psize.y = pdf_stack.img.getHeight();
				Thumbnail.get_thumb_size(psize);
				Bitmap bmp = Bitmap.createScaledBitmap(pdf_stack.img, psize.x, psize.y, true);
				Thumbnail.write_thumb(mhenv.sd_path + "mhenv/.thumbnail/" + pd.fn + "/" + pd.page + ".png", bmp, mhe_2);
			}

			
			// If a cache clear ran while this page rendered, the result is dropped without
			// touching the new arrays.
			if( ! exe_pdf_load_th_endf) return null;
			boolean other;
			synchronized(pdf_stack_lock){//探す間に画面側の追加でスタックがずれないように
				for(i = 0 ; i < pdf_stack.count ; i++){
					if(pdf_stack.data[i].cmin == pd.cmin) break;
				}
				// A queued request for the same slot with different parameters means this render
				// is already out of date, so it is discarded.
				other = i < pdf_stack.count && pdf_stack.data[i].compare(pd) < 1;
			}
			if(other){
				System.out.println("exist anther pdf stack page:" + pd.page);
			} else if( img_cacsh[pd.cmin] != null){
				if(pdf_stack.img != null){
					// Operator precedence makes this search_f != 0 or (seekbar_mode 3 with a
					// non-empty search string). In either case matches are highlighted before the
					// page is shown.
					if(mhe_2.mheview.search_f != 0 || mhe_2.mheview.seekbar_mode == 3 && mhe_2.search_str != null && mhe_2.search_str.length() > 0 ){
						draw_search_pdf(pd.page,pd.fn,pdf_stack.img,mhe_2.search_str,pdf_stack.img.getWidth(),pdf_stack.img.getHeight(),0,0);
					}
					// Swapping instead of copying hands the slot the new page and gives the old
					// slot bitmap back as the next spare, so no new allocation is needed when
					// sizes match.
					Bitmap tmp = img_cacsh[pd.cmin];
					img_cacsh[pd.cmin] = pdf_stack.img;
					pdf_stack.img = tmp;
				} else 	System.out.println("pdf stack img null page:" + pd.page);
				redraw_screen();
			} else {
				System.out.println("■■thread draw bitmap null:" + pd.fn + pd.page);
			}
		}
		return ret;
	}
	
	//************ ＰＤＦスレッドクラス ************
	class load_pdf_image_th extends Thread
	{
		@Override
		public void run(){
			// Takes requests oldest first until the queue is empty or a clear stops it. The spare
			// bitmap is reallocated only when the page size changes. The swap into the cache runs
			// under the ImgCache monitor.
			pdf_stack_data pd;
			exe_pdf_load_th_f = true;
			while(true){
				pd = change_pdf_stack(5,null);
				if(pd == null || exe_pdf_load_th_endf == false) break;

				try {
					PointF pre_size = plugin.pdf_get_page_size(pd.fn,pd.page,mhe_2);
					get_pdf_bmp_size(pre_size,pdf_bmp_wx,pdf_bmp_wy);
					if(pdf_stack.img == null || pdf_stack.img.getWidth() != (int)pre_size.x ||
							pdf_stack.img.getHeight() != (int)pre_size.y){
						pdf_stack.img = Bitmap.createBitmap((int)pre_size.x,(int)pre_size.y, Bitmap.Config.ARGB_8888);
						System.out.println("make new bitmap stack:" + (int)pre_size.x + " " + (int)pre_size.y);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(exe_pdf_load_th_endf == false) break;
				
				plugin.pdf_draw_page(pd.fn,pd.page,pdf_stack.img,pd.scale,pd.x,pd.y,pdf_stack.img.getWidth(),pdf_stack.img.getHeight(),mhe_2);
				if(exe_pdf_load_th_endf == false) break;
				
				synchronized(ImgCache.this){//キャッシュ消去と重ならないように仕上げる
					change_pdf_stack(6,pd);
				}
				if(exe_pdf_load_th_endf == false) break;
			}
			boolean again;
			// The check and the reset of the running flag happen under the same lock that adds
			// use. A request that arrives during shutdown is then either seen here and rendered by
			// calling run again on this same thread, or it finds the flag already false and starts
			// a new thread.
			synchronized(pdf_stack_lock){
				//止めた後に新しい依頼が来ていればもう一度
				again = exe_pdf_load_th_endf && pdf_stack.count > 0;
				if(!again) exe_pdf_load_th_f = false;
			}
			if(again) run();
		}
	}

	//************ ＰＤＦイメージ読み込み ************
	Bitmap get_image_pdf(String fn,int page,int x,int y,float scale,Bitmap thumb,int thumb_f,int cmin){
		// Returns at once with the slot bitmap showing the stretched thumbnail or a grey framed
		// placeholder; the real page arrives later through the worker's swap. The mode 10 check
		// only logs repeats, and the request is queued either way.
		add_pd.fn = fn;
		add_pd.page = page;
		add_pd.x = x;
		add_pd.y = y;
		add_pd.scale = scale;
		add_pd.cmin = cmin;
		if(change_pdf_stack(10,add_pd) != null) {
			System.out.println("■■■■■■■■■■■■■pdf stack re entry:" + fn + " page:" + page);
		}
		
		PointF pre_size;
		try {
			pre_size = plugin.pdf_get_page_size(fn,page,mhe_2);
			get_pdf_bmp_size(pre_size,pdf_bmp_wx,pdf_bmp_wy);

			// The slot bitmap is reused when its size matches, so only a size change costs an
			// allocation.
			if(img_cacsh[cmin] == null || 
					img_cacsh[cmin].getWidth() !=  (int)pre_size.x ||
					img_cacsh[cmin].getHeight() !=  (int)pre_size.y
				){
				img_cacsh[cmin] = Bitmap.createBitmap((int)pre_size.x,(int)pre_size.y, Bitmap.Config.ARGB_8888);
				pdf_cacsh_f = true;
				System.out.println("make new bitmap:" + (int)pre_size.x + " " + (int)pre_size.y);
			}
		} catch (Exception e) {
			System.out.println("get_image_pdf error");
			e.printStackTrace();
			return null;
		}
		Canvas canvas = new Canvas(img_cacsh[cmin]);
		
		// サムネイルが無い場合はサムネイル作成を依頼する
		thumb_f = 1;
		// サムネイルの描画
		if(thumb != null){
			thumb_src.set(0, 0, thumb.getWidth(),   thumb.getHeight());
			thumb_dst.set(0, 0, (int)pre_size.x, (int)pre_size.y);
			canvas.drawBitmap(thumb,thumb_src , thumb_dst, null);
			thumb_f = 0;
		} else {
			canvas.drawColor(Color.rgb(220, 220, 220));
			Paint paint = new Paint();
			paint.setColor(Color.LTGRAY);
			paint.setStrokeWidth(2.0f);
			paint.setStyle( Paint.Style.STROKE );
			canvas.drawRect(0,0,(int)pre_size.x,(int)pre_size.y,paint);
		}
		
		// Stays 1 only when there was no thumbnail, and that tells the worker to write one after
		// rendering.
		add_pd.thumb = thumb_f;
		change_pdf_stack(0,add_pd);	// ＰＤＦ描画スレッド開始


		return img_cacsh[cmin];
	}

	//************ イメージの読み込み ************
	// mode 0=local 1=pre_load
	Bitmap get_image_low(String pic_path,int mode,int cmin){
		// A path is treated as a PDF page when it contains ".pdf/" followed by a number and
		// ".png". For "/sd/b.pdf/12.png", page is 12 and pdf_fn is "/sd/b.pdf". A page number that
		// fails to parse leaves page at -1, and the path is then decoded as an ordinary file.
		Bitmap image = null;
		String stmp = "";
		int ipos,ipos2;
		int page = -1;
		long fileSize = 0;
		Bitmap thumbnail = null;
		boolean pdf_f = false;
		
		stmp   = pic_path.toLowerCase();
		ipos   = stmp.indexOf(".pdf/");
		if(ipos > 0 && (ipos2 = stmp.indexOf(".png",ipos)) > 0 ){
			try {
				page = Integer.parseInt(pic_path.substring(ipos + 5,ipos2));
			} catch (Exception e) {
				System.out.println("pdf page error:" + e);
			}
			if(page >= 0){
				pdf_f = true;
				pdf_fn = pic_path.substring(0, ipos + 4);
			}
		}
		
		// サムネイル表示
		thumbnail = Thumbnail.get_thumb_cacsh(pic_path, mhe_2);
		
		//-------------- ＰＤＦファイル処理 ------------------
		if(pdf_f){
			return get_image_pdf(pdf_fn,page,0,0,1.0f,thumbnail,1,cmin);
		}

		//------------- 通常のイメージ処理 --------------------
		pdf_cacsh_f = false;
		
		// ファイルサイズのチェック
		fileSize = mhe_2.sd.get_file_size(pic_path,mhe_2);
		// A negative size is treated as 0, so only files over file_size_max are refused.
		if(fileSize < 0) fileSize = 0;
		if(fileSize > mhe_2.mheview.novel.file_size_max) return null;

		// イメージファイルの読み込み
		byte[] buffer = mhe_2.sd.read_sd_file( pic_path,mhe_2);
		if(buffer == null){
			System.out.println("read file error:" + pic_path);
			return null;
		}
		
	 	// ビットマップの大きさチェック
	 	BitmapFactory.Options option =  new BitmapFactory.Options();
	 	// The first decode reads only the dimensions, so the sample factor can be chosen before
	 	// any pixels are allocated.
	 	option.inJustDecodeBounds = true;
	 	BitmapFactory.decodeByteArray(buffer, 0, buffer.length, option);
	 	int sw = option.outWidth;
	 	int sh = option.outHeight;
	 	
	 	// 大きすぎないかチェック
	 	int scale = 1;
	    // The ratio of pixel area (plus half the byte count) to limit_size squared. The chain
	    // below picks n when the ratio is below n squared. For example, with limit_size 1000, a
	    // 3000x2000 image and 1000000 bytes, (6000000 + 500000) / 1000000 is 6, which is below 9,
	    // so scale is 3. From a ratio of 100 upward, the longer side divided by limit_size, plus
	    // 1, is used.
	    int area_ratio = (sw* sh + buffer.length / 2)/(mhe_2.mheview.novel.limit_size * mhe_2.mheview.novel.limit_size);
	 	if(area_ratio < 1){
 			scale = 1;
	 	} else if(area_ratio < 4){
 			scale = 2;
	 	} else if(area_ratio < 9){
 			scale = 3;
	 	} else if(area_ratio < 16){
 			scale = 4;
	 	} else if(area_ratio < 25){
 			scale = 5;
	 	} else if(area_ratio < 36){
 			scale = 6;
	 	} else if(area_ratio < 49){
 			scale = 7;
	 	} else if(area_ratio < 64){
 			scale = 8;
	 	} else if(area_ratio < 81){
 			scale = 9;
	 	} else if(area_ratio < 100){
 			scale = 10;
	 	} else if(sw > sh){
 			scale = sw / mhe_2.mheview.novel.limit_size + 1;
	 	} else {
 			scale = sh / mhe_2.mheview.novel.limit_size + 1;
	 	}
	 	
	 	// ビットマップの読み込み
	    option.inJustDecodeBounds = false; // ビットマップのサイズ取得フラグを下げる
	    option.inSampleSize = scale;
	    option.inPreferredConfig = mhenv.bmpcfg;
	    
		try{
			image = BitmapFactory.decodeByteArray(buffer, 0, buffer.length,option);
		} catch (Exception ei) {
			System.out.println("image error");
			return null;
		}	catch (OutOfMemoryError oe) {
			// A pre-load gives up at once so it cannot clear the cache that is on screen. A local
			// load frees the cache and tries again, and on a second failure it also samples more
			// coarsely before its last try.
			if(mode == 1){
				System.gc();
				System.out.println("image pre load error:" + pic_path);
				return null;
			}
			clear_img_cacsh();
	    	System.gc();
			System.out.println("out of memory error ------------------------------------");
			try{
				image = BitmapFactory.decodeByteArray(buffer, 0, buffer.length,option);
			} catch (Exception ei) {
				System.out.println("image error");
				return null;
			}	catch (OutOfMemoryError oe2) {
				clear_img_cacsh();
		    	System.gc();
		    	option.inSampleSize++;
				System.out.println("out of memory error2 ------------------------------------");
				try{
					image = BitmapFactory.decodeByteArray(buffer, 0, buffer.length,option);
				} catch (Exception ei) {
					System.out.println("image error");
					return null;
				}	catch (OutOfMemoryError oe3) {
					System.out.println("out of memory error3 ------------------------------------");
					return null;
				}
			}
		}

		return image;
	}


	//************  ＧＩＦアニメーション処理スレッド *****************
	Object gif_anim_lock = new Object();
	/**
	 * True from the moment set_img_cacsh starts a GIF thread until that thread ends, which
	 * prevents a second one.
	 */
	boolean  gif_anim_th_f = false;
	boolean  gif_anim_th_end = false;
	/**
	 * When true, the GIF thread leaves its loop. set_img_cacsh sets it when no slot holds a GIF,
	 * and clear_img_cacsh sets it always.
	 */
	boolean  gif_anim_list_nothing = false;
	gif_anim_th gif_anim = null;
	
	/**
	 * Holds one GIF decoder and frame timer per cache slot. filename records which cache name each
	 * decoder has open, so a renamed slot triggers a reopen.
	 */
	class gif_anim_th extends Thread {
		long start_time;
		gif_access[] ga = new gif_access[img_cacsh_max];
		String[] filename = new String[img_cacsh_max];
		int[] gif_count = new int[img_cacsh_max];
		long[] before_time = new long[img_cacsh_max];
		long[] ga_time = new long[img_cacsh_max];
		boolean[] ga_pic_ok = new boolean[img_cacsh_max];
		int[] ga_delay = new int[img_cacsh_max];
		
		gif_anim_th(){
			for(int i = 0 ; i < ga.length ; i++){
				ga[i] = new gif_access();
				filename[i] = "";
				gif_count[i] = 0;
				ga_time[i] = 0;
				ga_pic_ok[i] = false;
				ga_delay[i] = 0;
			}
		}

		/**
		 * Returns 1 if fn is a GIF name that some slot currently has open, and -1 otherwise.
		 */
		public int check_pic_change(String fn){
			if(check_gif_name(fn) == false) return -1;
			
			for(int i = 0 ; i < img_cacsh_max ; i++){
				if(filename[i].compareTo(fn) == 0) return 1;
			}
			return -1;
		}
		public void reset_count(){
			for(int i = 0 ; i < ga.length ; i++){
				gif_count[i] = 0;
				ga_delay[i] = 0;
				ga_pic_ok[i] = false;
				ga_time[i] = 0;
			}
		}
		/**
		 * Each pass compares every slot's name with the cache, reopens decoders for changed GIF
		 * slots, and fetches the next frame for any slot whose previous frame is due. It then
		 * either posts a redraw or sleeps 5 ms.
		 */
		@Override
		public void run() {
			int ret;
			int sleep_f = 0;
			long st;
			Bitmap img = null;
			int[] delay = new int[img_cacsh_max];
			
			gif_anim_thcount++;
			while(gif_anim_th_end == false && gif_anim_list_nothing == false){
				sleep_f = 0;
				for(int i = 0 ; i < img_cacsh_name.length && gif_anim_list_nothing == false && gif_anim_th_end == false ; i++) {
					synchronized(gif_anim_lock) {
						// The name check and the decoder reopen run under gif_anim_lock, so
						// set_img_cacsh cannot rename the slot halfway through.
						if(filename[i].compareTo(img_cacsh_name[i]) != 0) {
							filename[i] = img_cacsh_name[i];
							ga_pic_ok[i] = false;
							if(check_gif_name(filename[i])){
								try {
									ga[i].gif_close();
								} catch (Exception ez) {}
								System.out.println( i + "■■■■■■gif open:" + filename[i]);
								ret = ga[i].gif_open(filename[i]);
								if(ret < 0){
									ga[i].gif_close();
								} else {
									gif_count[i] = 0;
									ga_time[i] = 0;
									ga_delay[i] = 0;
									start_time = SystemClock.uptimeMillis();
								}
							}
						}
					}
					if(check_gif_name(filename[i])){
						if(ga_pic_ok[i] == false){
							if(gif_count[i] >= ga[i].frame_count) gif_count[i] = 0;
							img = ga[i].gif_get_bitmap(gif_count[i],(int)(SystemClock.uptimeMillis() - start_time));
							if(img != null){
								synchronized(gif_anim_lock) {
									// The frame is stored only if the slot still holds the same
									// file, so a frame is never written over an image that
									// replaced the GIF.
									if(filename[i].compareTo(img_cacsh_name[i]) == 0){
										img_cacsh[i] = img;
									}
								}
							} else {
								System.out.println("gif error:" + img);
							}
							delay[i] = ga[i].gif_getDelay(gif_count[i]);
							System.out.println( "delay:" + delay[i] );
							// The decoder's special delay values map to fixed waits: -10 becomes
							// 16 ms and -1 becomes 1000 ms.
							if(delay[i] == -10) delay[i] = 16;
							else if(delay[i] == -1) delay[i] = 1000;
							ga_delay[i] = delay[i];
							ga_pic_ok[i] = true;
							gif_count[i]++;
						}
						if(mhe_2.mheview.novel.drawing_f == 0 && ga_pic_ok[i]){
	    					st = System.currentTimeMillis();
	    					if(st - ga_time[i] > ga_delay[i]) {
	    						// The next due time stays on the ideal schedule. With ga_time
	    						// 1000, delay 100 and now 1130, the overshoot is 30, so ga_time
	    						// becomes 1100. An overshoot above 500, as at now 1700, instead
	    						// resets the schedule to now.
	    						long bukan = st - (ga_time[i] + ga_delay[i]);
	    						if(bukan > 500) ga_time[i] = st; else ga_time[i] = st - bukan;
		    					ga_pic_ok[i] = false;
		    					sleep_f = 1;
	    					}
						}
					}
				}
				// When a page flip is in progress, a due frame does not force a repaint and the
				// loop just sleeps.
				if(sleep_f == 1 && (mhe_2.mheview.flipping == 0 || mhe_2.mheview.flip_mode == 0) ) redraw_screen();
				//次のフレームまで休む(休まないとCPUを使い切る)
				else try { Thread.sleep(5); } catch (InterruptedException e) {}
			}
			for(int i = 0 ; i < ga.length ; i++){
				try {
					ga[i].gif_close();
				} catch (Exception ez) {}
			}
			gif_anim_th_f = false;
			gif_anim_thcount--;
		}
	}
	
	// ＧＩＦファイルかどうかの判定
	boolean check_gif_name(String filename){
		// Checks the name ending in either case, so ".GIF" also matches.
		if(filename == null) return false;
		String tmp = filename.toLowerCase();
		if(tmp.endsWith(".gif") || tmp.endsWith(".giff")) return true;
		return false;
	}
	
	//************ イメージをキャッシュに入れる ************
	// mode 0=local 1=pre_load
	void set_img_cacsh(String filename,Bitmap image,int no,int mode){
		// While a page is being drawn, a pre-load is refused so the slots do not change under the
		// painter. After storing, only the first GIF slot found is needed to decide whether to
		// start the animation thread.
		synchronized(gif_anim_lock) {
			if(mode == 0 || mhe_2.mheview.novel.drawing_f == 0){
				img_cacsh[no]      = image;
				img_cacsh_num[no]  = image_cacsh_count;
				img_cacsh_name[no] = filename;
				// アニメスレッド開始
				int i = 0;
				for( i = 0 ; i < img_cacsh_name.length ; i++){
					if(check_gif_name(img_cacsh_name[i]) == true){
						if(mhe_2.mheview.novel.gif_anim_vf && (mhe_2.mheview.draw_mode != 0 ||mhe_2.mheview.flip_mode == 2 || mhe_2.mheview.novel.picture_f != 2) && gif_anim_th_f == false ){
							gif_anim_th_f = true;
							gif_anim_list_nothing = false;
							gif_anim = new gif_anim_th();
							gif_anim.start();
						}
						break;
					}
				}
				// The loop ran through with no GIF slot, so any running animation thread is told
				// to stop.
				if(i >= img_cacsh_name.length) gif_anim_list_nothing = true;
				image_cacsh_count++;
				if(image_cacsh_count > 100000000) clear_img_count();
			} else {
				System.out.println("img cacsh sync error:" + filename);
			}
		}
	}
	
	//************ イメージをキャッシュから呼ぶ ************
	int get_img_cacsh(String filename){
		// On a hit it refreshes the slot's stamp and returns the index. On a miss it returns
		// -(victim)-1, where the victim is the first slot with the lowest stamp. For example,
		// stamps {5, 2, 7} give -2, which get_image turns back into slot 1.
		int min_i = 0;
		for(int i = 0 ; i < img_cacsh_max ; i++){
			if(filename.equals(img_cacsh_name[i])){
				img_cacsh_num[i] = image_cacsh_count;
				image_cacsh_count++;
				if(image_cacsh_count > 100000000) clear_img_count();
				return i;
			}
			if(img_cacsh_num[min_i] > img_cacsh_num[i]){
				min_i = i;
			}
		}
		return -min_i - 1;
	}

	//************ イメージの取得 ************
	// mode 0=local 1=pre_load
	Bitmap get_image(String filename,int mode){
		// On a miss the image is decoded straight into the victim slot's index. A failed pre-load
		// is not cached, while a local load is stored even when the result is null.
		Bitmap image = null;
		int no = get_img_cacsh(filename);
		if(no >= 0){			// キャッシュに有り
			image = img_cacsh[no];
		} else {				// キャッシュにない
			no = -no - 1;
			image = get_image_low(filename,mode,no);
			if(mode != 0 && image == null) {
				System.out.println("pre load get image error");
				return null;
			}
			set_img_cacsh(filename,image,no,mode);
		}
		return image;
	}

	//************ アニメーション画面再描画 ************
	void redraw_screen(){
		// Posts to the handler so the view is touched only on that handler's thread; this is why
		// both worker threads can call it.
		mhe_2.fhandler.post(new Runnable(){
			@Override
			public void run() {
				if(mhe_2.mheview.flip_mode != 0){
					mhe_2.mheview.redraw_page_flip_bmp();
				} else {
					mhe_2.mheview.novel.set_redrawf(1);
				}
				mhe_2.mheview.repaint();
			}
		});
	}
}
