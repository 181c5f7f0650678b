/*
 * Renders a file list from parallel per-row arrays: DATA holds the display names, and DATA_DATE,
 * DATA_SIZE, DATA_POS and DATA_POS2 hold each row's date, byte count and badge indexes. getView
 * picks text, colors, background and icon from file_view's mode and state fields. Rows whose names
 * pass the picture check show a placeholder and queue a thumbnail request through set_thumb into
 * fixed 100-slot tables. read_thumb starts an exe_thumb_th worker only when none is counted; the
 * worker drains the slots and decodes through set_holder, which posts each bitmap to the thread
 * that built the adapter. The worker and its callers coordinate through thumb_read_th_f and
 * exe_count.
 */
package mhe.mhenv_free;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class file_list_adapter extends BaseAdapter {
//	这个是专门处理列表界面的类
		
	String DATA[] ={"   "};
	/**
	 * All five arrays are read at the same row index, so they are meant to be replaced together;
	 * getCount uses only DATA's length, and several getView branches index the others without a
	 * length check. The single-element defaults give one blank row.
	 */
	String DATA_DATE[]={"   "};
	long DATA_SIZE[]={0};
	/**
	 * DATA_POS is passed to get_per_img as an index, so values outside 0..11 give no badge; in
	 * mode 4 the value -50 with a null date makes the row read "検索中...".
	 */
	int DATA_POS[]={-1};
	int DATA_POS2[]={-1};
	int org_lp_width=48;
	int org_lp_height=48;
	private Bitmap picture_icon,folder_icon,data_icon;
	private Bitmap search_icon,ranking_icon,siori_icon,refresh_icon;
	private Bitmap picture_load_icon,err_picture_icon;
	private Bitmap err_picture_load_icon;
	/**
	 * Filled lazily by get_per_img, get_iti_img and get_fav_img, indexed the same as the
	 * resource-id arrays below, so each badge is decoded on first request and then reused.
	 */
	private Bitmap[] per_cacsh_img=new Bitmap[13],iti_cacsh_img=new Bitmap[13];
	private Bitmap[] fav_cacsh_img=new Bitmap[13];
	final int [] per_img_no={R.drawable.i00,R.drawable.i04,R.drawable.i08,
			R.drawable.i12,R.drawable.i16,R.drawable.i20,R.drawable.i24,
			R.drawable.i28,R.drawable.i32,R.drawable.i36,R.drawable.i40,
			R.drawable.i44};
	final int [] iti_img_no={R.drawable.p00,R.drawable.p04,R.drawable.p08,
			R.drawable.p12,R.drawable.p16,R.drawable.p20,R.drawable.p24,R.drawable.p28,
			R.drawable.p32,R.drawable.p36,R.drawable.p40,R.drawable.p44};
	final int [] fav_img_no={R.drawable.fav00,R.drawable.fav04,R.drawable.fav08,
			R.drawable.fav12,R.drawable.fav16,R.drawable.fav20,R.drawable.fav24,R.drawable.fav28,
			R.drawable.fav32,R.drawable.fav36,R.drawable.fav40,R.drawable.fav44};
	Context app_context;
	exe_thumb_th thumb_th;
	private LayoutInflater mInflater;
	file_list_view file_view;
	/**
	 * Parallel request tables: slot i holds a pending row holder, its file path, its row position
	 * and a serial from thumb_count, and a null holder marks a free slot. set_thumb and the worker
	 * both take the adapter's monitor while writing or emptying a slot.
	 */
	ViewHolder[] holder_list = new ViewHolder[100];
	String[] holder_fn = new String[100];
	int[] thumb_position = new int[100];
	int[] thumb_serial = new int[100];
	int thumb_count = 0;
	/**
	 * Signal shared with the worker: -10 means stop or idle, 10 means new requests arrived and the
	 * scan should restart at slot 0, and 1 means a scan is running. clear_thumb_list sets 0, which
	 * neither restarts nor stops the scan.
	 */
	int thumb_read_th_f=-10;
	/**
	 * Count of workers started and not yet finished; read_thumb raises it before the thread
	 * starts, and the worker lowers it when it exits with no request pending.
	 */
	int exe_count=0;
	Handler handler_fs;
	LinearLayout.LayoutParams org_lp = null;
	/**
	 * One LayoutParams shared by every picture row; getView overwrites its size for each such row
	 * and puts org_lp back on every call, so a recycled view does not keep thumbnail sizing on a
	 * non-picture row.
	 */
	LinearLayout.LayoutParams new_lp = new LinearLayout.LayoutParams(48, 48);

//	コンストラクタ
	public file_list_adapter(Context context,file_list_view file_view_) {
		app_context = context;
		file_view=file_view_;
		mInflater = LayoutInflater.from(context);
		// A Handler built without a Looper argument binds to the constructing thread, so
		// set_holder's posts run there; the adapter has to be created on the UI thread for those
		// icon updates to be valid.
		handler_fs=new Handler();
		init_bitmap();
		thumb_read_th_f=-10;
		exe_count=0;
	}
//	リストのリスト数を戻す関数
	public int getCount() {
		if(DATA==null)return 0;
		return DATA.length;
	}
	public long getItemId(int position) {
		return position;
	}
	public Object getItem(int position) {
		return(position);
	}
	void init_bitmap()
	{
		Resources res=app_context.getResources();
		picture_icon = BitmapFactory.decodeResource(res,R.drawable.ic_menu_gallery);
	    picture_load_icon=BitmapFactory.decodeResource(res,R.drawable.load_pic);
	    err_picture_load_icon=BitmapFactory.decodeResource(res,R.drawable.load_err_pic);
		err_picture_icon=BitmapFactory.decodeResource(res,R.drawable.errpic);
		folder_icon = BitmapFactory.decodeResource(res,R.drawable.ic_menu_archive);
		data_icon = BitmapFactory.decodeResource(res,R.drawable.ic_file);
		search_icon = BitmapFactory.decodeResource(res,R.drawable.ic_search);
		refresh_icon = BitmapFactory.decodeResource(res,R.drawable.ic_refresh);
		ranking_icon = BitmapFactory.decodeResource(res,R.drawable.ic_ranking);
		siori_icon = BitmapFactory.decodeResource(res,R.drawable.ic_fav);
		for(int i=0; i< 13;i++) {
			iti_cacsh_img[i]=null;
			per_cacsh_img[i]=null;
			fav_cacsh_img[i]=null;
		}
	}
	Bitmap get_iti_img(int dt)
	{
		// Indexes outside 0..11 return null, which setImageBitmap shows as no image; otherwise the
		// resource is decoded once and kept in the cache.
		if(dt < 0 || dt >= iti_img_no.length)return null;
		
		if(iti_cacsh_img[dt]!=null) return iti_cacsh_img[dt];
		else {
			Resources res=app_context.getResources();
			iti_cacsh_img[dt]=
			 BitmapFactory.decodeResource(res,
					iti_img_no[dt]);
			return iti_cacsh_img[dt];
		}
	}
	Bitmap get_per_img(int dt)
	{
		if(dt < 0 || dt >= per_img_no.length)return null;
		
		if(per_cacsh_img[dt]!=null) return per_cacsh_img[dt];
		else {
			Resources res=app_context.getResources();
			per_cacsh_img[dt]=
			 BitmapFactory.decodeResource(res
					,per_img_no[dt]);
			return per_cacsh_img[dt];
		}
	}
	Bitmap get_fav_img(int dt)
	{
		if(dt < 0 || dt >= fav_img_no.length)return null;
		
		if(fav_cacsh_img[dt]!=null) return fav_cacsh_img[dt];
		else {
			Resources res=app_context.getResources();
			fav_cacsh_img[dt]=
			 BitmapFactory.decodeResource(res
					,fav_img_no[dt]);
			return fav_cacsh_img[dt];
		}
	}
	//サムネイルの読み込み要求を出す仕組み その１
	synchronized void set_thumb(ViewHolder holder,String tfn,int position)
	{
		// One pass over all 100 slots: a slot already holding this holder is freed first, because
		// a recycled row view now needs its new file rather than the old one. The first free slot,
		// possibly that same one, then takes the request. Example: holder H sits in slot 5, slots
		// 0..4 are busy and slot 6 is free; slot 5 is cleared and refilled with the new file in
		// the same pass. If every slot is busy, slot 0 is overwritten.
		int j = holder_list.length;
		int flag = -1;
		for(int i=0; i<j;i++) {
			if(holder == holder_list[i])
				holder_list[i]=null;
			if(flag == -1 && holder_list[i] == null) {
				holder_list[i]=holder;
				holder_fn[i]= tfn;
				thumb_position[i]= position;
				flag = i;
				thumb_serial[i] = thumb_count;
				thumb_count ++;
			}
		}
		if(flag==-1) {
			holder_list[0] = holder;
			holder_fn[0]= tfn;
			thumb_position[0]= position;
			thumb_serial[0] = thumb_count;
			thumb_count ++;
		}
		// read_thumb runs while this method still holds the adapter's monitor, so its check of
		// exe_count cannot interleave with the worker's locked decision to exit.
		read_thumb();
	}
//		サムネイルの読み込み要求を出す仕組み その2
	void set_holder(ViewHolder hol,String tfn,int pos) {
		final String tfn2=tfn;
		final ViewHolder holder=hol;
		// Called on the worker thread, so the decode stays off the UI thread and only the view
		// update is posted.
		Bitmap timg =Thumbnail.get_thumb(tfn,file_view.mhe_2);
		final Bitmap timg2=timg;
		final int pos2=pos;
			handler_fs.post(new Runnable(){
				public void run() {		
					// Row views are recycled, so by the time this runs the holder may show another
					// row; the bitmap is applied only while holder.position still equals the
					// requested position. A null thumbnail shows the error image instead of the
					// 200 ms fade-in.
					if( holder !=null && holder.position == pos2) {
						if(timg2!=null) {
							AlphaAnimation aa=new AlphaAnimation((float)0,(float)1 );
							aa.setDuration(200);
							holder.icon.setImageBitmap(timg2);
							holder.icon.startAnimation(aa);
						}
						else {
							System.out.println("get thumb error:"+ tfn2);
							holder.icon.setImageBitmap(err_picture_load_icon);
						}
					}
				}
				});			
	}
//		サムネイルの読み込み要求を消す仕組み
	void clear_thumb_list() {
		// Empties the pending table without stopping the worker; the value 0 lets its loop run
		// over the empty slots and exit normally.
		thumb_read_th_f=0;
		for(int i=0; i< holder_list.length;i++) {
			holder_list[i]=null;
		}
	}
	void thumb_th_stop() {
		int i=0;
		
		// Signals stop every 16 ms until the worker lowers exe_count, giving up after 301 waits,
		// about 4.8 s.
		while(exe_count>0) {
			thumb_read_th_f=-10;
			try {
				Thread.sleep(16);
			}catch(Exception er){}
			System.out.println("Thumb thread wait:"+exe_count+" "+i);
			i++;
			if(i>300)break;
		}
		// After a timeout with one worker still counted, the count is reset to 0 so that a later
		// read_thumb can start a new thread.
		if(exe_count<=1) exe_count=0;
	}
//	サムネイルの読み込み要求を出す仕組み その３
	void read_thumb() {
		// If a worker is already counted, this only asks it to rescan, and the new slot is picked
		// up on its next pass.
		if(exe_count>0) {
			thumb_read_th_f=10;
			return;
		}
		exe_count++;//動き出す前の依頼で2つめのスレッドを作らない
		thumb_th=new exe_thumb_th();
		thumb_th.start();
	}
	class exe_thumb_th extends Thread {
		public void run() {
			thumb_read_th_f=1;
			
			// The scan restarts from slot 0 whenever read_thumb sets 10, so a request is served
			// even if it landed in a slot the scan had already passed.
			for(int i = 0; i < holder_list.length; i++) {
				if(thumb_read_th_f==-10)break;
				if(holder_list[i] != null) {
					int latest= i;
					for(int j=0; j< holder_list.length; j++) {
						if(holder_list[j] ==holder_list[latest])
							if(thumb_serial[j] > thumb_serial[latest])
								latest=j;
					}
					int serial = thumb_serial[i];
					String fn;
					int thumb_pos;
					ViewHolder hol;
					// The slot is copied and freed under the same monitor set_thumb holds, so
					// set_thumb cannot rewrite it halfway through the copy. The slow decode in
					// set_holder runs outside the lock, so set_thumb is not kept waiting.
					synchronized(file_list_adapter.this) {//set_thumbが同じ枠に書くのと重ならないように
						fn = holder_fn[i];
						thumb_pos = thumb_position[i];
						hol = holder_list[i];
						holder_list[i] = null;
					}
					set_holder(hol,fn,thumb_pos);
				} 
				// 新しい要求が来たら先頭から読み直す
				if(thumb_read_th_f==10) {
					// Set to -1 because the loop's i++ follows, so the next pass begins at slot 0.
					i = -1;
					thumb_read_th_f=1;
				}
			}
			// On stop, whatever is still queued is dropped, so a later worker does not load rows
			// from the old list.
			if(thumb_read_th_f==-10) {
				for(int i=0; i< holder_list.length;i++) {
					holder_list[i]=null;
				}
			}
			boolean again;
			// Decided under the monitor: a request that arrived after the last pass (flag 10)
			// makes this same thread run the whole scan again. Otherwise the worker marks itself
			// idle and lowers exe_count in one locked step, so read_thumb sees either a worker
			// that will rescan or none at all.
			synchronized(file_list_adapter.this) {//読み終えた後に来た要求があればもう一度
				again = thumb_read_th_f==10;
				if(!again) {
					thumb_read_th_f=-10;
					exe_count--;
				}
			}
			if(again) run();
		}
	}
//	ここはリストの中身を表示する為に１行ずつの処理を行う関数
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View layout;
//とりあえずリストを使いまわしてみる
		if (convertView == null) {
//リストを使いまわす場合どのレイアウトを使うか
			layout = mInflater.inflate(R.layout.ex_list, null);
			holder = new ViewHolder();
			holder.text = (TextView) layout.findViewById(R.id.ex_list_text);
			holder.icon = (ImageView) layout.findViewById(R.id.ex_list_icon);
 			// The first inflated row records the icon's layout params and size; picture rows scale
 			// from these values, and every row restores them below.
 			org_lp=(LinearLayout.LayoutParams )holder.icon.getLayoutParams();
 			org_lp_width=org_lp.width;
 			org_lp_height=org_lp.height;
			holder.date = (TextView) layout.findViewById (R.id.ex_list_text_date);
			holder.size = (TextView) layout.findViewById (R.id.ex_list_text_size);
			holder.pos = (ImageView) layout.findViewById (R.id.ex_list_kidoku);
			holder.itiimg =  (ImageView) layout.findViewById (R.id.ex_list_itiimg);
			holder.favimg =  (ImageView) layout.findViewById (R.id.ex_list_favimg);
			holder.date.setTextColor(Color.GRAY);
			holder.size.setTextColor(Color.GRAY);
			holder.date.setText(" ");
			holder.size.setText(" ");
			holder.pos.setImageBitmap(null);
			holder.itiimg.setImageBitmap(null);
			layout.setTag(holder);
		} else {
			layout = convertView;
			holder = (ViewHolder) layout.getTag();
		}
		holder.position=position;
		// Resets, on every call, what a recycled view may still carry from its previous row.
		if(org_lp != null) holder.icon.setLayoutParams(org_lp);
		holder.favimg.setImageBitmap(null);
		holder.text.setTextColor(Color.BLACK);

//		レイアウトが選択された状態か　選択されていない状態かによって選択枠を表示
		int pic_text_color = Color.argb(255, 0,100, 255);
		int folder_text_color = Color.argb(255, 0, 10, 200);
		if(DATA==null || position >= DATA.length || DATA[position]==null) {
			holder.icon.setImageBitmap(null);
			holder.text.setText("エラー");
			
			return (layout);
		}
		//フォルダ名が無い場合の処理を入れる
		if(position==0 && DATA[0]!=null && DATA[0].equals(file_list_view.nofilename)) { 
			//ファイル名を表示
			holder.text.setText(DATA[position]);
			//ファイルアイコンは表示しない
			holder.icon.setImageBitmap(null);
			//日付、サイズなどは表示しない
			holder.size.setText("");
			holder.date.setText("");
			holder.itiimg.setImageBitmap(null);
			holder.favimg.setImageBitmap(null);
			holder.pos.setImageBitmap(null);
			return(layout);
		}
//		背景として一覧から選択したファイルと現在読み込んでいる本が異なっていた場合はそのファイルが
//		見つかるまで色を変える
		if(DATA.length > position) {
		if(file_view.mode ==0) {
			// Mode 0 highlight test: because this is a prefix match, a folder that contains the
			// open book also matches, e.g. open book "/a/b/c.txt" with file_path "/a/" and entry
			// "b/". An entry equal to before_fn gets the second selector instead.
			if((file_view.mhe_2.file_path+file_view.mhe_2.file_name).indexOf(file_view.file_path+DATA[position])==0 ||
					(file_view.read_pos_file_name !=null &&	DATA[position].compareTo(file_view.read_pos_file_name)==0)
					) {
				layout.setBackgroundResource(R.xml.sel_selector);
			}
			else
				if(	DATA[position].compareTo(file_view.before_fn)==0) {
					layout.setBackgroundResource(R.xml.sel_selector2);
		
				}
				else
					layout.setBackgroundResource(R.xml.selector);
		}
		else
			layout.setBackgroundResource(R.xml.selector);
		
		if(file_view.mode ==4 ) {
			if(file_view.aozora_st == 4 ) {
				if(position == 0 && DATA[position].indexOf("一致する文書がありません")>=0 ) {
					holder.text.setText(DATA[position]);
				}
				else {
					
					
					// In state 4 the part after the last "/" is dropped: "abc/def" at position 0
					// shows as "【1】abc". A name with no "/", or with "/" only at index 0, is shown
					// whole.
					int i=DATA[position].lastIndexOf("/");
					if(i>0)
						holder.text.setText("【"+(position+1)+
								"】"+DATA[position].substring(0, i));
					else
						holder.text.setText("【"+(position+1)+"】"+DATA[position]);
				}
			}
			else {
				holder.text.setText(DATA[position]);
			}
			//情報量が無い場合は日付、サイズを出さないようにする
			if(file_view.aozora_st == 9 || file_view.aozora_st ==8 || 
					(file_view.aozora_st == 4) ||
					(file_view.aozora_st>=1201 && file_view.aozora_st<=1211) ||
					(file_view.aozora_st>=11101 && file_view.aozora_st<=11111)) {
				
				// Rows with a date get both badges, the size in KB and the date. Rows with no
				// date, or beyond the arrays, get blanks, and -50 in DATA_POS shows the searching
				// label.
				if((position<DATA_POS.length) && (position <DATA_DATE.length) &&
						(DATA_POS[position]>=-1)) {
					if( DATA_DATE[position]==null) {
						holder.pos.setImageBitmap(null);
						holder.itiimg.setImageBitmap(null);
						holder.date.setText(null);
						holder.size.setText(null);
						if(position<DATA_POS.length && DATA_POS[position]==-50) {
							holder.date.setText("検索中...");
						}
						else
							holder.date.setText("");
					}
					else {
							holder.pos.setImageBitmap(get_per_img(DATA_POS[position]));
							holder.itiimg.setImageBitmap(get_iti_img(DATA_POS2[position]));
							holder.size.setText("   "+get_byte(DATA_SIZE[position]));
							holder.date.setText(" "+DATA_DATE[position]);
					}
				}
				else {
					holder.pos.setImageBitmap(null);
					holder.itiimg.setImageBitmap(null);
					holder.date.setText(null);
					holder.size.setText(null);
					if(position<DATA_POS.length && DATA_POS[position]==-50) {
						holder.date.setText("検索中...");
					}
					else
						holder.date.setText("");
					
				}
			}
			else {
				holder.pos.setImageBitmap(null);
				holder.itiimg.setImageBitmap(null);
				holder.date.setText(null);
				holder.size.setText(null);
			}

		}
		else {
			if(file_view.mode == 2) {
				// Mode 2 shows names through name_url.get_name; a negative size hides both size
				// and date, and a negative DATA_POS hides both badges.
				holder.text.setText("【"+(position+1)+"】"+name_url.get_name(DATA[position]));
				if(position<DATA_SIZE.length && DATA_SIZE[position]>=0) {
					holder.size.setText("   "+get_byte(DATA_SIZE[position]));
					holder.date.setText(" "+DATA_DATE[position]);
				}
				else {
					holder.size.setText(null);
					holder.date.setText(null);
				}
				if(position<DATA_POS2.length && position <DATA_POS.length
						&& 	DATA_POS[position]>=0) {
					holder.pos.setImageBitmap(get_per_img(DATA_POS[position]));
					holder.itiimg.setImageBitmap(get_iti_img(DATA_POS2[position]));
				}
				else {
					holder.pos.setImageBitmap(null);
					holder.itiimg.setImageBitmap(null);
				}
			}
			else if(file_view.mode == 3) {  
				if(file_view.sel_fav_mode==0)
					{
				int i,j;
				String str1=name_url.get_name(DATA[position]);
				// A trailing " :N行目" is rewritten with N one higher, e.g. "x.txt :41行目" becomes
				// "x.txt :42行目"; if N is not a number the suffix is dropped. Row 0 is labelled
				// 【閲覧中】 and other rows are numbered by position, not position+1.
				i= str1.lastIndexOf(" :");
				j=str1.lastIndexOf("行目");
				if(i>=0 && j>=0 && j>i) {
					try {
						int k;
						k=Integer.parseInt(
								str1.substring(i+2, j)
								);
						k++;
						str1=str1.substring(0,i)+" :"+k+"行目";
					}
					catch (Exception er) {
						System.out.println("error in file_list_view 15:"+er);
						str1=str1.substring(0,i);
					}
				}
				
				if(position==0) 
					holder.text.setText("【閲覧中】"+str1);
				else
					holder.text.setText("【"+position+"】"+str1);
					}
				else {
					holder.text.setText(DATA[position]);
					holder.size.setText("");
					holder.date.setText("");
				}
				{	
				// This branch indexes DATA_SIZE, DATA_POS and DATA_POS2 without a length check, so
				// in mode 3 they must be at least as long as DATA.
				if(DATA_SIZE[position] <0) {
				holder.size.setText(null);
				holder.date.setText(null);
				}
				else {
					holder.size.setText("   "+get_byte(DATA_SIZE[position]));
					holder.date.setText(" "+DATA_DATE[position]);
				}
				if(DATA_POS[position] >=0) {
					int i,j;
					holder.pos.setImageBitmap(get_per_img(DATA_POS[position]));
					
					// In mode 3 DATA_POS2 packs two indexes: the low 16 bits pick the position
					// badge, and the high 16 bits pick the favourite badge, which is shown only
					// when above 0. E.g. 0x00030005 gives badge 5 and favourite image 3.
					i=DATA_POS2[position];
					j=(i & 0x0ffff);
					int k=((i>>16)&0x0ffff);
					holder.itiimg.setImageBitmap(get_iti_img(j));
					if(k > 0) {
						holder.favimg.setImageBitmap(get_fav_img(k));
					}
				}
				else {
					holder.pos.setImageBitmap(null);
					holder.itiimg.setImageBitmap(null);
				}
				}
			}
			else if(file_view.mode==0) {
			{
				holder.text.setText("【"+(position+1)+"】"+DATA[position]);
//検索中のときはエラーになるので空白を表示
				if(file_view.search_mode_f==true && file_view.file_search_th_f==true && position==DATA.length-1) {
					holder.size.setText("   ");
				}
				else 
					try {
				// Wrapped because the size array may lack this row; a failed lookup shows a blank
				// size.
				holder.size.setText("   "+get_byte(DATA_SIZE[position]));
					} catch(Exception e) { holder.size.setText("   ");
					}
				holder.date.setText(" "+DATA_DATE[position]);
				if(DATA_POS[position] >=0) {

					holder.pos.setImageBitmap(get_per_img(DATA_POS[position]));
					holder.itiimg.setImageBitmap(get_iti_img(DATA_POS2[position]));
				}
				else {
					holder.pos.setImageBitmap(null);
					holder.itiimg.setImageBitmap(null);
				}
				}
			}
			else {
//				それ以外の時はとりあえずデータのファイル名をそのまま表示(インデックスは付ける)
				holder.text.setText("【"+(position+1)+"】"+DATA[position]);
			}
		}
		// A trailing "/" marks a folder row: it gets the folder icon and color, and any size set
		// above is cleared.
		if(DATA[position].length()>=1 && 
				DATA[position].charAt(DATA[position].length()-1)=='/') {
			holder.icon.setImageBitmap(folder_icon);
			holder.text.setTextColor(folder_text_color);
			
			holder.size.setText("");	
		}
		else 
		{
		String str = DATA[position].toLowerCase();
		//行番号の部分を取り除く
		if(file_view.mode==3) {
			int k=str.lastIndexOf(" :");
			if(k>0) str=str.substring(0,k);
		}
		
		
		// jj is where ".png" must start for the name to end with it; names shorter than 4
		// characters get an index past the end, so the later check cannot match.
		int jj= str.length()-4;
		if(jj < 0) jj = str.length() + 100;
			if(novel_data.check_pic_name(str)>0) {
				if(file_view.thumb_size>0) {
				String fn0=DATA[position];
				if(file_view.mode==0 && file_view.search_mode_f==false)
				fn0=file_view.file_path+fn0;
				
				// thumb_size is a percentage of the original icon size, e.g. 48 px at 150 gives 72
				// px, with integer division truncating.
				if(file_view.thumb_size>0)
				{
				// icon サイズをここで変える！
				new_lp.width= org_lp_width*file_view.thumb_size/100;
				new_lp.height=org_lp_height*file_view.thumb_size/100;
				} else {
					new_lp.width=org_lp_width;
					new_lp.height=org_lp_height;
				}
				holder.icon.setLayoutParams(new_lp);
				
				if(file_view.mode==3)
					{
					    int i;
					    i=fn0.lastIndexOf(" :");
					    if(i>0) fn0=fn0.substring(0,i);
					}
				// A thumbnail is requested only when exe_set_list_task_f is false; otherwise no
				// icon is set here.
				if(file_view.exe_set_list_task_f==false)
				{
					holder.icon.setImageBitmap(picture_load_icon);
					AlphaAnimation aa=new AlphaAnimation((float)0,(float)1 );
					aa.setDuration(1000);
					  holder.icon.startAnimation(aa);
					
					set_thumb(holder,fn0,position);
					
				}
			} else {
					holder.icon.setImageBitmap(picture_icon);

			}
				holder.text.setTextColor(pic_text_color);
				
				if(file_view.mode==3) {
					String dd_p=DATA[position];
					// Mode 3 picture names end with a number after the last "行目 ", shown one
					// higher. With sel_fav_mode 0 the label is everything up to and including the
					// last "/", e.g. "doc.pdf/4.png :10行目 7" shows "doc.pdf/". Otherwise the label
					// is the part between the last "/" and " :". For a ".png" inside a ".pdf/" its
					// numeric stem becomes a page shown one higher, so that example reads "5ページ
					// :8行目". If the trailing number fails to parse, the text set earlier stays.
					int loc1=dd_p.lastIndexOf("/");
					int loc1x=dd_p.lastIndexOf("行目 ");
					int loc2=dd_p.lastIndexOf(" :");
					if(loc1>0 && loc1x>0 && loc2>0) {
						int loc1y=-1;
						loc1x+=3;
						String sout="";
						
						try {
						loc1y=Integer.parseInt((dd_p.substring(loc1x)));
						loc1y++;
						if(file_view.sel_fav_mode==0) {
							int k= dd_p.lastIndexOf("/")+1;
							if(k>0) loc2=k;
							sout=dd_p.substring(0, loc2);
						
							if(position==0) {
								holder.text.setText("【閲覧中】"+sout);
							}
							else {
								holder.text.setText("【"+(position)+"】"+sout);
							}
						}
						else {
							sout=dd_p.substring(loc1+1, loc2);
							if(str.indexOf(".png")==jj && DATA[position].toLowerCase().lastIndexOf(".pdf/")>0) {
								int loc3=sout.lastIndexOf(".");
								int k=-1;
								try{k=Integer.parseInt(sout.substring(0,loc3));
								holder.text.setText("【"+(position+1)+"】"+(k+1)+"ページ"+" :"+loc1y+"行目");
								} catch(Exception e) {
									System.out.println("error in get view");
									e.printStackTrace();
									holder.text.setText("【"+(position+1)+"】"+sout+" :"+loc1y+"行目");
								}
							} else
							holder.text.setText("【"+(position+1)+"】"+sout+" :"+loc1y+"行目");
						}
						}catch(Exception er) {
							System.out.println("Exception in get view2");
						}
					}
				}
					} 
			else {
//		データのところに行番号が含まれていたらそれを表示に使う
				if(file_view.mode==3) {
					String dd_p=name_url.get_name(DATA[position]);

					int loc1=dd_p.lastIndexOf(" :");
					int loc1x=dd_p.lastIndexOf("行目");
					// Non-picture mode 3 rows parse " :N行目" and show N one higher. With
					// sel_fav_mode 0 the label keeps the name before " :"; otherwise it shows only
					// the line label. A parse failure shows "error" followed by the name.
					if(loc1>=0 && loc1x>=0 && loc1x>loc1) {
						int loc1y=-1;
						loc1+=2;
						String sout="";
						
						try {
						loc1y=Integer.parseInt((dd_p.substring(loc1,loc1x)));
						loc1y++;
						if(file_view.sel_fav_mode==0) {
							sout=dd_p.substring(0, loc1-2);
						
							if(position==0) {
								holder.text.setText("【閲覧中】"+sout);
							}
							else {
								holder.text.setText("【"+position+"】"+sout);
							}
						}
						else {
							sout=loc1y+"行目";
							holder.text.setText("【"+(position+1)+"】"+sout);
						}
						}catch(Exception er) {
							System.out.println("error in file_list_view 3:"+er);
							String dd_p2=dd_p.substring(0, loc1-2);
							
							holder.text.setText("error"+dd_p2);
						}
					}
				}
				holder.icon.setImageBitmap(data_icon);
			}}
			
			// Bookmark mode replaces whatever icon was chosen above.
			if(file_view.mode==3 &&
					file_view.sel_fav_mode==1) {
				holder.icon.setImageBitmap(siori_icon);			
			}
		
		// Runs last, so in mode 4 these icon and color choices override the name-based ones for
		// the listed states. States of 100 or more that fall outside the two ranges get the folder
		// look.
		if(file_view.mode ==4 ) {
			switch(file_view.aozora_st) {
			case 0:
				if(position<2) {
					holder.icon.setImageBitmap(folder_icon);
					holder.text.setTextColor(folder_text_color);
				}
				else {
					if(position==2) {
						holder.icon.setImageBitmap(search_icon);
					}
					else {
						holder.icon.setImageBitmap(ranking_icon);
					}
				}
				break;
			case 4:
				if(position == 0 && DATA[position].indexOf("一致する文書がありません")>=0 ) {
					holder.icon.setImageBitmap(null);
				}
				break;
			case 3:
				if(position==0) {
					holder.icon.setImageBitmap(null);
				}
				else if(position==1) {
					holder.icon.setImageBitmap(refresh_icon);
				}
				else
					holder.icon.setImageBitmap(search_icon);
				break;
			case 7:
				holder.icon.setImageBitmap(folder_icon);
				holder.text.setTextColor(folder_text_color);
				break;
			}
			if((file_view.aozora_st<1201 || file_view.aozora_st>1211) &&
					(file_view.aozora_st<11101 || file_view.aozora_st>11111) &&
					file_view.aozora_st>=100 ) {
				holder.icon.setImageBitmap(folder_icon);
				holder.text.setTextColor(folder_text_color);
			}
		}
		}
//リストのデータ列は行ごとにに戻す
		return (layout);
	}
	/**
	 * Formats a byte count as thousands with commas and "KB": it divides by 1000 and shows 1 to
	 * 999 bytes as 1.
	 */
	String get_byte(long i)
	{
		String ss1,ss2;
		long j;
		
		j = i / 1000;
		if(j <= 0) {
			if(i > 0)j = 1;
		}
		 // The leading space in ss1 keeps a comma from being placed before the first group. For
		 // example, 1234567 gives j=1234 and ss1=" 1234", and the loop builds " 1,234KB"; 123000
		 // gives " 123KB".
		 ss1 = " "+j;
		 ss2 = "";
		 j =  ss1.length()-1;
		 while(j >= 0) {
			 ss2 = ss1.substring((int)j,(int)j+1) + ss2;
			 j--;
			 if(j< 0)break;
			 ss2 = ss1.substring((int)j,(int)j+1) + ss2;
			 j--;
			 if(j< 0)break;
			 ss2 = ss1.substring((int)j,(int)j+1) + ss2;
			 j--;
			 if(j< 0)break;
			 if(j>0)ss2 = ","+ss2;			 
		 }
		 
		ss2+="KB";
		return ss2;
				
	}
	
	/**
	 * One per inflated row view, stored as its tag; position is the row the view currently shows,
	 * which set_holder compares before applying a thumbnail.
	 */
	class ViewHolder {
		TextView text;
		ImageView icon;
		TextView date,size;
		ImageView pos, itiimg,favimg;
		int position;
	}
}
