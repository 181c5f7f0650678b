/*
 * Feeds a list view with c_midasi entries of three kinds: text headings indented by level,
 * thumbnail-only rows, and headings with a thumbnail. The row at now_pos gets the selected
 * background. Thumbnails load off the UI thread. getView records each thumbnail row's holder, file
 * name and position in fixed 100-slot arrays through set_thumb, and read_thumb starts an
 * exe_thumb_th thread only when exe_count is zero. That thread drains the slots and decodes each
 * image through set_holder, which posts the result back through the handler made on the
 * constructing thread. thumb_read_th_f signals between them: 1 while scanning, 10 to rescan, -10
 * to stop.
 */
package mhe.mhenv_free;

import android.graphics.Bitmap;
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

import java.util.List;

class ArrayAdapterMidasi extends BaseAdapter {
    private mhenv context;
    private List<c_midasi> midasi_ad_list;
    private int now_pos;
    private Handler handler;
    /**
     * The same LayoutParams instance is handed to every thumbnail row, and its width and height
     * are rewritten before each use.
     */
    private LinearLayout.LayoutParams new_lp =
        new LinearLayout.LayoutParams( 48, 48 );
    
    /**
     * These four arrays are parallel slots indexed alike. They hold the holder waiting for a
     * thumbnail, its file name, the list position it was bound for, and a serial number taken from
     * thumb_count. A null holder marks a free slot.
     */
    ViewHolder[] holder_list = new ViewHolder[ 100 ];
    String[] holder_fn = new String[ 100 ];
    int[] thumb_position = new int[ 100 ];
    int[] thumb_serial = new int[ 100 ];
    int thumb_count = 0;
    /**
     * Starts at -10, the value the loader thread leaves behind when it finishes.
     */
    int thumb_read_th_f = -10;
    /**
     * thumb_size is a percentage of the 48-pixel base size: 200 gives 96 by 96 thumbnails, and
     * zero or less keeps 48 by 48.
     */
    int thumb_size = 200;
    int org_lp_width = 48;
    int org_lp_height = 48;
    
    /**
     * pos is the row drawn as selected. The Handler binds to the thread that constructs the
     * adapter, which is where set_holder's posted updates run.
     */
    public ArrayAdapterMidasi(mhenv context,List<c_midasi> objects,int pos) {
        now_pos = pos;
        
        this.context = context;
        handler = new Handler();
        
        midasi_ad_list = objects;
    }
    
    @Override
    public int getCount() {
        if (midasi_ad_list == null)
            return 0;
        
        return midasi_ad_list.size();
    } 
    //指定番号のアイテムを取得
    //indexはアイテムの持つIDではなく並び順
    //何番目か
    @Override
    public Object getItem(int index) {
        // Returns null for a missing list or an index out of range, rather than letting the
        // exception escape.
        if (midasi_ad_list == null)
            return null;
        
        try {
            return midasi_ad_list.get(index);
        } catch(Exception e) {
        }
        
        return null;
    }
    
    //indexで指定したIDをロングで返す
    @Override
    public long getItemId(int index) {
        return index;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder_t;
        
        // Rows are recycled. A view is inflated and its child views cached in a ViewHolder tag
        // only when convertView is null; otherwise the cached holder is reused.
        if (convertView == null) {
            //convertViewがnullならlayout.xmlからインフレート＆ViewのnewでViewの作成
            convertView = LayoutInflater.from(context).inflate(R.layout.midasi_list, null);
            
            holder_t = new ViewHolder();
            
            holder_t.tv_indent = (TextView) convertView.findViewById(R.id.midasi_indent_text);
            holder_t.tv_indent.setTextColor(Color.BLACK);
            holder_t.tv_text = (TextView) convertView.findViewById(R.id.midasi_text);
            holder_t.tv_text.setTextColor(Color.BLACK);
            holder_t.tv_line = (TextView) convertView.findViewById(R.id.midasi_line);
            holder_t.tv_line.setTextColor(Color.BLACK);
            holder_t.iv_thumb = (ImageView) convertView.findViewById(R.id.midasi_img);
            
            convertView.setTag(holder_t);
        } else {
            //既にconvertViewがある場合既にあるconvertViewを利用
            holder_t = (ViewHolder) convertView.getTag();
        }
        // position is overwritten on every bind, so a recycled holder now belongs to this row.
        // set_holder compares it with the requested position to drop a thumbnail that arrives
        // after the view was rebound.
        holder_t.position = position;
        
        if (midasi_ad_list != null) {
            if (position == now_pos) {
                convertView.setBackgroundResource(R.xml.sel_selector);
            } else {
                convertView.setBackgroundResource(R.xml.selector);
            }
            
            //現在のアイテムのAdだけを抽出
            c_midasi tmp_ad = null;
            try {
                tmp_ad = midasi_ad_list.get(position);
            } catch(Exception e) {
            }
            
            if (tmp_ad != null) {
                // Type 0 is text only and type 1 is thumbnail only. Type 2 is text with a
                // thumbnail that is loaded only on SDK 11 and later. Any other type leaves the
                // views as the recycled row had them.
                if (tmp_ad.type == 0) {
                    holder_t.iv_thumb.setVisibility(View.GONE);
                    holder_t.tv_text.setVisibility(View.VISIBLE);
                    holder_t.tv_indent.setText(c_midasi.indent[tmp_ad.level]);
                    holder_t.tv_text.setText(tmp_ad.text);
                    if (tmp_ad.level > 0) {
                        holder_t.tv_text.setTextSize(18.0f);
                        holder_t.tv_text.setTextColor(Color.rgb(80,80,80));
                    } else {
                        holder_t.tv_text.setTextSize(20.0f);
                        holder_t.tv_text.setTextColor(Color.BLACK);
                    }
                } else if (tmp_ad.type == 1) {
                    // The image stays INVISIBLE, keeping its space, until set_holder shows either
                    // the loaded bitmap or the error picture.
                    holder_t.iv_thumb.setVisibility(View.INVISIBLE);
                    holder_t.tv_text.setVisibility(View.GONE);
                    
                    // A full-width space keeps the indent column in rows that show no text.
                    holder_t.tv_indent.setText("　");
                    
                    if (thumb_size > 0) {
                        // For example, thumb_size 150 gives 48*150/100 = 72 pixels a side; the
                        // integer division truncates.
                        new_lp.width = org_lp_width * thumb_size / 100;
                        new_lp.height = org_lp_height * thumb_size / 100;
                    } else {
                        new_lp.width = org_lp_width;
                        new_lp.height = org_lp_height;
                    }
                    holder_t.iv_thumb.setLayoutParams(new_lp);
                    set_thumb(holder_t,tmp_ad.pic_fn,position);
                } else if (tmp_ad.type == 2) {
                    holder_t.iv_thumb.setVisibility(View.INVISIBLE);
                    holder_t.tv_text.setVisibility(View.VISIBLE);
                    
                    holder_t.tv_indent.setText(c_midasi.indent[tmp_ad.level]);
                    holder_t.tv_text.setText(tmp_ad.text);
                    if (tmp_ad.level > 0) {
                        holder_t.tv_text.setTextSize(18.0f);
                        holder_t.tv_text.setTextColor(Color.rgb(80,80,80));
                    } else {
                        holder_t.tv_text.setTextSize(20.0f);
                        holder_t.tv_text.setTextColor(Color.BLACK);
                    }
                    
                    if (mhenv.sdk_ver >= 11) {
                        if (thumb_size > 0) {
                            new_lp.width = org_lp_width * thumb_size / 100;
                            new_lp.height = org_lp_height * thumb_size / 100;
                        } else {
                            new_lp.width = org_lp_width;
                            new_lp.height = org_lp_height;
                        }
                        holder_t.iv_thumb.setLayoutParams(new_lp);
                        set_thumb(holder_t,tmp_ad.pic_fn,position);
                    }
                }
                
                // A negative line number shows as blank.
                if (tmp_ad.line >= 0)
                    holder_t.tv_line.setText(""+tmp_ad.line);
                else
                    holder_t.tv_line.setText("");
            }
        }
        
        return convertView;
    }
    
    /**
     * Puts the holder into the first free slot. Over the whole array it also clears any other slot
     * holding the same holder, so a recycled row keeps only its newest request. When all 100 slots
     * are taken, slot 0 is overwritten. The method is synchronized on the adapter, the same lock
     * the loader takes when it empties a slot.
     */
    synchronized void set_thumb(ViewHolder v,final String tfn,final int pos)
    {
        int a;
        int blank_idx = -1;
        for(a=0;a<holder_list.length;a++) {
            if (v == holder_list[a])
                holder_list[a] = null;
            if (blank_idx == -1 && holder_list[a] == null) {
                holder_list[a] = v;
                holder_fn[a] = tfn;
                thumb_position[a] = pos;
                thumb_serial[a] = thumb_count;
                thumb_count++;
                blank_idx = a;
            }
        }
        
        if (blank_idx == -1) {
            //なるべく新しい画像が表示されるようにする
            holder_list[0] = v;
            holder_fn[0] = tfn;
            thumb_position[0] = pos;
            thumb_serial[0] = thumb_count;
            thumb_count++;
        }
        
        read_thumb();
    }
    
    class exe_thumb_th extends Thread {
        public void run() {
            // Walks the slots in order. Each filled slot is taken and emptied under the adapter
            // lock, and its thumbnail is then loaded outside the lock.
            thumb_read_th_f = 1;
            
            int a;
            int latest_serial = 0 ;
            int latest_idx = -1;
            
            for(a=0;a<holder_list.length && thumb_read_th_f != -10;a++) {
                if (holder_list[a] != null) {
                    latest_serial = thumb_serial[a];
                    latest_idx = a;
                    
                    int b;
                    
                    for(b=0;b<holder_list.length;b++) {
                        if (holder_list[b] == holder_list[latest_idx] &&
                            thumb_serial[b] > latest_serial) {
                            latest_serial = thumb_serial[b];
                            latest_idx = b;
                        }
                    }
                    
                    latest_serial = thumb_serial[a];
                    String f;
                    int pos;
                    ViewHolder h;
                    synchronized (ArrayAdapterMidasi.this) {//set_thumbが同じ枠に書くのと重ならないように
                        f = holder_fn[a];
                        pos = thumb_position[a];
                        h = holder_list[a];
                        holder_list[a] = null;
                    }
                    // The decode happens outside the lock, so set_thumb is not held up while a
                    // file is read.
                    set_holder(h,f,pos);
                }
                if (thumb_read_th_f == 10) {
                    // Setting a to -1 lets the loop's a++ bring the scan back to slot 0 after
                    // read_thumb has asked for a rescan.
                    a = -1;
                    thumb_read_th_f = 1;
                }
                if (thumb_read_th_f == -10)
                    break;
            }
            
            // On a stop, every remaining slot is dropped without loading.
            if (thumb_read_th_f == -10)
                for(a=0;a<holder_list.length;a++)
                    holder_list[a] = null;
            
            // exe_count drops back to zero, so the next read_thumb starts a new thread. A request
            // that came after the scan ended is read by running again.
            boolean again;
            // read_thumb is reached from set_thumb while the adapter lock is held. Taking the same
            // lock here keeps a new request from landing between the test for 10 and the reset to
            // -10.
            synchronized (ArrayAdapterMidasi.this) {
                again = thumb_read_th_f == 10;
                if (!again) {
                    thumb_read_th_f = -10;
                    exe_count--;
                }
            }
            // run() is called directly, so the rescan continues on this same thread rather than
            // starting another one.
            if (again) run();
        }
    }
    
    /**
     * Counts loader threads: read_thumb raises it to 1, and the thread lowers it when it finishes
     * without a pending rescan.
     */
    int exe_count = 0;
    exe_thumb_th thumb_th;
    
    void read_thumb()
    {
        // While a thread is running, a new request only sets the flag to 10, so the running thread
        // rescans from slot 0.
        if (exe_count > 0) {
            thumb_read_th_f = 10;
            return;
        }
        
        exe_count++;//動き出す前の依頼で2つめのスレッドを作らない
        thumb_th = new exe_thumb_th();
        thumb_th.start();
    }
    
    /**
     * Decodes the thumbnail on the calling loader thread and posts the view update. The update is
     * skipped if the holder has been rebound to a different position meanwhile. A null bitmap
     * shows the load_err_pic drawable, and a loaded one fades in from transparent over 200 ms.
     */
    void set_holder(ViewHolder holder,final String tfn,final int pos)
    {
        final Bitmap timg = Thumbnail.get_thumb(tfn,context);
        handler.post(new Runnable() {
            public void run() {
                if (holder != null && holder.position == pos) {
                    if (timg != null) {
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(200);
                        holder.iv_thumb.setVisibility(View.VISIBLE);
                        holder.iv_thumb.setImageBitmap(timg);
                        holder.iv_thumb.startAnimation(anim);
                    } else {
                        System.out.println("get thumb error:"+tfn);
                        holder.iv_thumb.setVisibility(View.VISIBLE);
                        holder.iv_thumb.setImageResource(R.drawable.load_err_pic);
                    }
                }
            }
        });
    }
    
    /**
     * Caches a row's child views; position is the list index the row was last bound to.
     */
    private class ViewHolder {
        
        int position;
        ImageView iv_thumb;
        TextView tv_indent;
        TextView tv_text;
        TextView tv_line;
    }
    
    /**
     * Drops every pending request. A running loader then finds only empty slots, ends its scan and
     * resets itself to -10.
     */
    void clear_thumb_list()
    {
        thumb_read_th_f = 0;
        
        int a;
        for(a=0;a<holder_list.length;a++)
            holder_list[a] = null;
    }
}
