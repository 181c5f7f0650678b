/*
 * Keeps a separate SQLite database mapping a normalized 【writer】book key to a stored path and a
 * display name, and uses it to fill reading-state arrays for a list of titles. add_data inserts or
 * updates the row for a key. get_aozora_path2 rebuilds the same key from each list entry, looks up
 * the path, and asks file_db_access for that file's saved record to derive progress values. Both
 * must normalize names in the same way or stored rows are missed.
 */
package mhe.mhenv_free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class download_db_access {
    int DB_VERSION = 1;
    SQLiteDatabase open_db(mhenv parent_class) {
        SQLiteDatabase db = null;

        try {
            db=parent_class.openOrCreateDatabase("download", Context.MODE_PRIVATE, null);

        } catch (Exception e) {
            System.out.println("create database error");
        }
        // Creation is tried on each open; existing table or index errors are caught and logged,
        // and the data is kept.
        if(db != null) create_table(db);
        return db;
    }
    void close_db(SQLiteDatabase db) {

        db.close();
        return;
    }
    //create_table
    void create_table(SQLiteDatabase db) {

        try {
            String sql = "create table book (  id integer primary key autoincrement, full_path text, wrbk_name text, book_name text);";
            db.execSQL(sql);
        } catch (SQLException e) {
            System.out.println("data base create table error");
        }
        try {
            // Lookups in add_data and get_aozora_path2 filter on wrbk_name, which this index
            // serves.
            String sql = "create index name_index on book(wrbk_name);";
            db.execSQL(sql);
        } catch (SQLException e) {
            System.out.println("data base create index error");
        }
        return;
    }
    void add_data(SQLiteDatabase db,String writter,String book,String aozora_path) {
        // Ideographic spaces become plain spaces and the ends are trimmed, both per part and again
        // for the joined name.
        String book_name = "【" + writter.replace("　"," ").trim() + "】" + book.replace("　"," ").trim();
        ContentValues row = new ContentValues();
        System.out.println("aozora path:" + aozora_path);
        book_name = book_name.replace("　"," ").trim();
        String disp_name = "" + book_name;
        //検索キーは空白を削除し、紛らわしい文字を変換したもの
        String key_name = book_name.replace(" ","").replace("\uffe0","\u00a2").replace("\uffe1","\u00a3")
                .replace("\uffe2","\u00ac").replace("\u2225","\u2016").replace("\uff0d","\u2212")
                .replace("\uff5e","\u301c").replace("\u2015","\u2014");

        // The key built above drops every ASCII space and folds several lookalike characters into
        // one form, so names differing only in those map to the same row.
        row.put("full_path",aozora_path);
        row.put("book_name",disp_name);
        try {
            // Updates the row that has this key; when no row changed, a new row is inserted, so
            // repeat calls refresh path and display name.
            if(db.update("book",row,"wrbk_name=?",new String[]{key_name}) <= 0) {
                System.out.println("new key!!!!!!!!!!!!!!!!!!");
                row.clear();
                row.put("full_path",aozora_path);
                row.put("wrbk_name",key_name);
                row.put("book_name",disp_name);
                try {
                    db.insert("book",null,row);
                } catch (SQLiteException e) {
                    System.out.println("db set error:");
                }
            } else {
                System.out.println("uppdate key");
            }
        } catch (SQLiteException e) {
            System.out.println("db up date error");
        }
    }
    //type: 9 【writter】book
    //type: 4 【writter】book
    //type: 3 【writter】book/writter_id,book_id
    //type: 2 book【writter】
    //type: 1 book (writter is first_writter)
    int get_aozora_path2(int start_flag,file_list_view list_view,mhenv parent_class ,int type,String first_writter,String book_name_ar[],int pos_ritu_ar[],int kidokuritu_ar[],String date_ar[],long file_size_ar[]) {

        // Fills date_ar, pos_ritu_ar, kidokuritu_ar and file_size_ar at the same index as each
        // book_name_ar entry, so all four must be non-null and at least as long; it returns 1 even
        // when stopped early.
        int i,len,cur;
        SQLiteDatabase db,file_db;
        Cursor cursor = null;
        String writter = "";
        String book = "";
        int update_count = 0;

        if(book_name_ar == null) {
            System.out.println("DATA null error");
            return(-1);
        }
        db = open_db(parent_class);
        if(db == null) return(-1);
        file_db = file_db_access.open_db(parent_class);
        if(file_db == null) {
            close_db(db);
            return(-1);
        }
        int dx;
        // A positive start_flag walks the list from first to last, otherwise from last to first.
        if(start_flag > 0) {
            dx = 1;
            cur= 0;
        } else {
            dx = -1;
            cur= book_name_ar.length-1;
        }
        len = book_name_ar.length;
        // The loop also stops once list_view.stop_download_th becomes 1.
        loop:for(i=cur;i<len && i >= 0 && list_view.stop_download_th != 1;i += dx) {
            int cur_p;
            int cur_p1;
            if(type != 1) {
                cur_p = book_name_ar[i].indexOf("【");
                cur_p1 = book_name_ar[i].indexOf("】");
            } else {
                // For type 1 these fixed values only pass the bracket check below; the whole entry
                // becomes the title.
                cur_p = 0;
                cur_p1 = 10;
            }

            // Without both brackets, writter and book keep their values from the previous entry.
            if(cur_p >= 0 && cur_p1 >= 0 && cur_p < cur_p1) {
                if(type == 1) {
                    book = "" + book_name_ar[i];
                    writter = first_writter;
                } else if(type == 2) {
                    writter = book_name_ar[i].substring(cur_p+1,cur_p1);
                    book = book_name_ar[i].substring(0,cur_p);
                } else if(type == 3) {
                    // Type 3 takes the title between 】 and the last slash, e.g. 【A】B/1,2 gives
                    // writer A and title B.
                    int b_cur_p1 = book_name_ar[i].lastIndexOf("/");
                    if(b_cur_p1 > 0) {
                        writter = book_name_ar[i].substring(cur_p+1,cur_p1);
                        book = book_name_ar[i].substring(cur_p1+1,b_cur_p1);
                    } else {
                        writter = "null";
                        book = "null";
                    }
                } else if(type == 4 || type == 9) {
                    writter = book_name_ar[i].substring(cur_p+1,cur_p1);
                    book = book_name_ar[i].substring(cur_p1+1);
                }
            }
            // Must match the key normalization in add_data, or stored rows are not found.
            String all_name = "【" + writter.replace("　"," ").trim()
                    + "】" + book.replace("　"," ").trim();
            all_name = all_name.replace("　"," ").trim();
            all_name = all_name.replace(" ","");
            //紛らわしい文字を変換する
            all_name = all_name.replace("\uffe0","\u00a2").replace("\uffe1","\u00a3").replace("\uffe2","\u00ac")
                    .replace("\u2225","\u2016").replace("\uff0d","\u2212").replace("\uff5e","\u301c")
                    .replace("\u2015","\u2014");
            //次の要素で書名が取れなかった場合はこの値が引き継がれる
            book = all_name;
            String sql = "select full_path from book where wrbk_name=?;";
            try {
                cursor=db.rawQuery(sql, new String[]{all_name});
                int hit_max = cursor.getCount();
                cursor.moveToFirst();
                // No stored path: date empty, position -100, read ratio -1 and size -1 mark the
                // entry as unknown.
                if(hit_max <= 0) {
                    date_ar[i] = "";
                    pos_ritu_ar[i] = -100;
                    kidokuritu_ar[i] = -1;
                    file_size_ar[i] = -1;
                } else {
                    file_data f_data;
                    f_data = file_db_access.get_key_file_data(file_db,cursor.getString(0),parent_class);
                    if(f_data != null && f_data.name != null) {//nameが無いのは開いたことのない本
                        // Scales to tenths plus one, clamped 0 to 11, e.g. kidokumax 450 of
                        // linemax 1000 gives 5.
                        kidokuritu_ar[i] = (f_data.kidokumax * 10)/f_data.linemax+1;
                        if(kidokuritu_ar[i] < 0) kidokuritu_ar[i] = 0;
                        if(kidokuritu_ar[i] > 11) kidokuritu_ar[i] = 11;
                        date_ar[i] = f_data.date;
                        file_size_ar[i] = f_data.size;
                        // Uses the same scale for the current position, e.g. pos 999 of 1000 gives
                        // 10.
                        int pos_t = (f_data.pos*10)/f_data.linemax+1;
                        if(pos_t < 0) pos_t = 0;
                        if(pos_t > 11) pos_t = 11;
                        pos_ritu_ar[i] = pos_t;
                    } else {
                        date_ar[i] = "";
                        pos_ritu_ar[i] = -100;
                        kidokuritu_ar[i] = -1;
                        file_size_ar[i] = -1;
                    }
                }
                cursor.close();
            } catch (Exception e) {
                if(cursor != null) cursor.close();
                System.out.println("sql get error in download_check");
            }
            // Checked again so a stop request takes effect before the next list refresh.
            if(list_view.stop_download_th == 1) break loop;
            update_count++;
            // The list view is refreshed after every 21 entries rather than once per entry.
            if(update_count > 20) {
                list_view.change_list_view(-10000,-10000);
                update_count = 0;
            }
        }

        close_db(db);
        file_db_access.close_db(file_db);
        return(1);
    }
}
