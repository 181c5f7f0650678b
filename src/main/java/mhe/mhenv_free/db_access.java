/*
 * Builds and searches a local SQLite table of books taken from a downloaded index list.
 * make_db_aozora fetches a zipped list and saves it to storage. It reads the Shift-JIS CSV stored
 * under that zip path and inserts, in one transaction, each book row that is undated or dated on
 * or after a given day. search_str and search_first_writter later read that table. These three
 * open the database through open_db, which also tries to create the table, and close it again
 * before returning.
 */
package mhe.mhenv_free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class db_access {
    int DB_VERSION = 1;
    /**
     * Import gate: make_db_aozora reads lines only while this is non-zero, so it must be set
     * before the import starts, and clearing it stops the import after the current line.
     */
    int db_initing_f = 0;
    SQLiteDatabase open_db(mhenv parent_class) {
        SQLiteDatabase db = null;

        try {
            // Returns null when the database cannot be opened; every caller checks for null before
            // touching it.
            db=parent_class.openOrCreateDatabase("aozora", Context.MODE_PRIVATE, null);

        } catch (Exception e) {
            System.out.println("create database error");
        }
        // The create runs on every open; once the table exists the statement throws, create_table
        // catches it, and the existing rows are kept.
        if(db != null) create_table(db);
        return db;
    }
    void close_db(SQLiteDatabase db) {

        // db must be non-null; callers reach here only after open_db succeeded.
        db.close();
        return;
    }
    //create_table
    //writter_id,writter_name,book_id,book_name,kana_type,trans_name,typist_name,fixist_name,fix_date,org_book_name,pub_name,type_ver,fix_ver
    void create_table(SQLiteDatabase db) {

        try {
            // make_db_aozora fills neither download, line nor pos, so imported rows keep their '0'
            // defaults.
            String sql = "create table book (  id integer primary key autoincrement, full_path text, book_name text, book_id text, writter_name text, writter_id text, kana_type text, trans_name text, typist_name text, fixist_name text, fix_date text, org_book_name text, pub_name text, type_ver text, fix_ver text, download text DEFAULT '0', line text DEFAULT '0', pos text DEFAULT '0');";
            db.execSQL(sql);
        } catch (SQLException e) {
            System.out.println("data base create table error");
        }
        return;
    }
    /**
     * Returns the index of the character after the one starting at pos, treating bytes as a
     * Shift-JIS-style stream.
     */
    int get_next_pos(byte b[],int pos) {
        // Non-negative bytes and the signed range (byte)160 to (byte)223, that is -96 to -33,
        // count as one byte; any other lead byte advances by two.
        if((b[pos] >=0 && b[pos] <= 128) || (b[pos] >= (byte)160 && b[pos] <= (byte)223)) {
            if(pos < b.length-1) {
                // A CR LF or LF CR pair is skipped as one step, so for {13,10,65} a call with pos
                // 0 returns 2.
                if(b[pos] == 13 && b[pos+1] == 10) pos += 2;
                else if(b[pos] == 10 && b[pos+1] == 13) pos += 2;
                else pos++;
            } else pos++;
        } else pos += 2;
        return(pos);
    }
    void clear_key(SQLiteDatabase db) {
        db.delete("book","",null);
        // After the delete, VACUUM rebuilds the database file so freed pages are returned.
        db.execSQL("VACUUM;");
    }
    int make_db_aozora(mhenv parent_class,int year,int month,int day,file_list_view list_view) {
        SQLiteDatabase db;
        BufferedReader br_buff = null;
        InputStreamReader insr = null;
        ByteArrayInputStream bais = null;

        // Packs the date as yyyymmdd so plain integer comparison orders dates, e.g. 2020,3,5 gives
        // 20200305.
        int last_time_int = year*10000+month*100+day;

        byte[] buff = http_access.get_url_page(http_access.aozora_url + "index_pages/list_person_all.zip");
        if(buff == null) {
            System.out.println("get itiran error");
            return(-1);
        }
        // The zip is written to storage first because the CSV is then read through a path that
        // continues inside .index.zip.
        if(parent_class.sd.write_data(mhenv.sd_path+"mhenv/.index.zip",buff) < 0) {
            System.out.println("write itiran to sd error");
            return(-1);
        }
        System.gc();
        //zip file を読み込む
        byte[] csv = parent_class.sd.read_sd_file(mhenv.sd_path+"mhenv/.index.zip/list_person_all.csv", parent_class);
        if(csv == null) {
            System.out.println("index zip read error");
            return(-1);
        }

        //database initialize
        db = open_db(parent_class);
        // On this and the earlier failures the saved zip is left in place and -1 is returned.
        if(db == null) return(-1);
        try {
            // A failed begin is only logged; the inserts below still run.
            db.beginTransaction();
        } catch (Exception e) {
            System.out.println("begin transaction error");
            e.printStackTrace();
        }
        try {
            // Field slots are reused across lines, so entries past item_count hold values from
            // earlier lines; only rows with exactly 14 fields are stored, so those leftovers are
            // never written.
            String item[] = new String[20];
            ContentValues row = new ContentValues();

            bais = new ByteArrayInputStream(csv);
            insr = new InputStreamReader(bais,"SJIS");
            br_buff = new BufferedReader(insr);

            String line;

            //最初の行で進捗表示を更新するため大きな値から始める
            int line_count = 10000;
            // Counts characters read, while the dialog maximum below is the CSV byte length.
            int my_progress = 0;
            int line_len = 0;

            //読み込みループ
            s_loop:while(db_initing_f != 0) {
                //進捗状況を更新
                if(line_count > 500) {
                    // Refreshes the dialog on the first line and then after every 501 lines;
                    // characters are scaled by 1.4 to track the byte-based maximum.
                    line_len = csv.length;
                    if(line_len <= 0) line_len = 1;
                    try {
                        if(list_view.progressDialog != null) {
                            list_view.progressDialog.setMax(line_len);
                            list_view.progressDialog.setProgress((int)(my_progress*1.4f));
                        }
                    } catch (Exception e) {}
                    line_count = 0;
                }
                line_count++;
                line = br_buff.readLine();
                // End of the CSV ends the loop normally and the transaction is still committed.
                if(line == null) break s_loop;
                my_progress += line.length();
                int str_pos = 0;
                int item_count = 0;

                int item_end_pos,quote_top_pos,quote_end_pos;
                //CSVは,で区切られています
                write_item:while(true) {
                    // Splits on every comma; a comma inside quotes also splits, since quotes are
                    // handled only after the split.
                    item_end_pos = line.indexOf(",",str_pos);
                    // A line with no comma at all yields item_count 0 and is never inserted.
                    if(item_end_pos < 0 && item_count == 0) break write_item;
                    if(item_end_pos < 0) item_end_pos = line.length();
                    item[item_count] = line.substring(str_pos,item_end_pos);
                    quote_top_pos = item[item_count].indexOf("\"");
                    quote_end_pos = item[item_count].lastIndexOf("\"");
                    // Keeps the text between the first and last quote, e.g. "\"abc\"" becomes abc;
                    // an item with a single quote is kept as is.
                    if(quote_top_pos >= 0 && quote_end_pos >=0 && quote_top_pos < quote_end_pos) {
                        item[item_count] = item[item_count].substring(quote_top_pos+1,quote_end_pos);
                    }
                    item_count++;
                    if(item_count >= 20) break write_item;
                    str_pos = item_end_pos+1;
                    // A trailing comma ends the split, so it adds no empty field; "1,2," gives two
                    // items.
                    if(str_pos >= line.length()) break write_item;
                }
                //日付チェック
                //item[9]は yyyy-m-d 形式の日付
                int now_year = 0;
                int now_month = 0;
                int now_day = 0;
                int now_time_int = 0;

                // Parses item[9] as year-month-day, e.g. 2019-4-7 gives 20190407.
                if(item[9] != null) {
                    try {
                        int cur_p = 0;
                        int cur_p1 = 0;
                        cur_p = item[9].indexOf("-");
                        if(cur_p > 0) {
                            cur_p1 = item[9].indexOf("-",cur_p+1);
                            if(cur_p1 > 0) {
                                now_year = Integer.parseInt(item[9].substring(0,cur_p));
                                now_month = Integer.parseInt(item[9].substring(cur_p+1,cur_p1));
                                now_day = Integer.parseInt(item[9].substring(cur_p1+1));
                                // An out-of-range part zeroes year, month and day, but
                                // now_time_int is still computed from the original values on the
                                // next line.
                                if(now_year < 0 || now_month <= 0 || now_month >12
                                        || now_day <= 0 || now_day > 31) {
                                    now_year = 0;
                                    now_month = 0;
                                    now_day = 0;
                                }
                                now_time_int = now_year*10000+now_month*100+now_day;
                            }
                        }
                    } catch (Exception e) {
                        // Any parse error, such as a non-numeric part, marks the row as undated.
                        now_year = 0;
                        now_month = 0;
                        now_day = 0;
                        now_time_int = 0;
                    }
                }
                //前回検索から更新されたものを取り込む 作品IDが数字でない行(見出し)は除く
                if((now_time_int >= last_time_int || year <= 0 || now_year <= 0) && item_count == 14 && item[2].matches("[0-9]+")) {
                    row.clear();
                    // Builds full_path from the fixed text NON, the book id and the writer id,
                    // e.g. book 123 and writer 45 give NON12345.
                    row.put("full_path","NON" + item[2] + item[0]);
                    row.put("writter_id",item[0]);
                    row.put("writter_name",item[1]);
                    row.put("book_id",item[2]);
                    row.put("book_name",item[3]);
                    row.put("kana_type",item[4]);
                    row.put("trans_name",item[5]);
                    row.put("typist_name",item[6]);
                    row.put("fixist_name",item[7]);
                    // Field 8 is not stored; fields 9 to 13 go into the columns below.
                    row.put("fix_date",item[9]);
                    row.put("org_book_name",item[10]);
                    row.put("pub_name",item[11]);
                    row.put("type_ver",item[12]);
                    row.put("fix_ver",item[13]);
                    try {
                        // A failed insert is logged and the import goes on with the next line.
                        db.insert("book",null,row);
                    } catch (SQLiteException e) {
                        System.out.println("insert error");
                    }
                }
            }
            // Marks the transaction for commit even when the loop stopped because db_initing_f was
            // cleared, so rows read so far are kept.
            db.setTransactionSuccessful();
            br_buff.close();
            insr.close();
            bais.close();
        } catch (Exception e) {
            try {
                if(br_buff != null) br_buff.close();
                if(insr != null) insr.close();
                if(bais != null) bais.close();
            } catch (Exception e1) {}
            System.out.println("db error");
            // Ending without setTransactionSuccessful rolls back every row inserted in this run.
            db.endTransaction();
            close_db(db);
            e.printStackTrace();
            return(-1);
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
            System.out.println("end transaction error");
            e.printStackTrace();
        }
        close_db(db);
        // The zip is removed only after a successful import.
        parent_class.sd.delete_file(mhenv.sd_path+"mhenv/.index.zip");
        return(1);
    }
    //検索ワード置き換え
    static String esc_char(String rt) {
        // Doubles each single quote so the text fits inside an SQL string literal, e.g. O'Neil
        // becomes O''Neil.
        rt = rt.replace("'","''");
        return(rt);
    }
    String[] search_str(String search_str,mhenv parent_class) {
        String sql = null;
        int i,len;
        SQLiteDatabase db;
        Cursor cursor = null;
        String ar_s[];
        db = open_db(parent_class);
        if(db == null) return(null);
        //fix_date が -1 のものは除外する
        sql = "select writter_id,book_id,writter_name,book_name from book where book_name like '%"
                + esc_char(search_str) + "%' and fix_date <> '-1' or writter_name like '%"
                + esc_char(search_str)
                + "%'  and fix_date <> '-1' limit 500;";

        // AND binds tighter than OR in the query, so both LIKE branches carry their own fix_date
        // filter; at most 500 rows come back.
        try {
            cursor=db.rawQuery(sql, null);
            len = cursor.getCount();
            ar_s = new String[len];
            cursor.moveToFirst();
            for(i=0;i<len;i++) {
                // Each entry reads 【writer】book/writter_id,book_id, the form get_aozora_path2 type
                // 3 parses.
                ar_s[i] = "【" + cursor.getString(2) + "】" + cursor.getString(3) + "/" + cursor.getString(0)
                        + "," + cursor.getString(1);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            if(cursor != null) cursor.close();
            close_db(db);
            System.out.println("sql get error:" + e);
            // null means a query failure, while no match gives an empty array.
            return(null);
        }
        close_db(db);
        return(ar_s);
    }
    //本からファーストネームを引いてくる
    String[] search_first_writter(String person_str,String book_str,mhenv parent_class) {
        String sql = null;
        int i,len;
        SQLiteDatabase db;
        Cursor cursor = null;
        String ar_s[];
        db = open_db(parent_class);
        if(db == null) return(null);
        // person_str is only printed; the lookup uses book_str alone.
        System.out.println("person:" + person_str + " book:" + book_str);
        sql = "select writter_id from book where book_id = '" + esc_char(book_str) + "' limit 500; ";
        try {
            cursor=db.rawQuery(sql, null);
            len = cursor.getCount();
            System.out.println("len:" + len);
            cursor.moveToFirst();
            ar_s = new String[len];
            for(i=0;i<len;i++) {
                ar_s[i] = cursor.getString(0);
                // Each swap moves the larger id to index 0, so ar_s[0] ends as the greatest
                // string; e.g. "2","1","3" becomes "3","1","2".
                if(ar_s[0].compareTo(ar_s[i]) < 0) {
                    String tmp = ar_s[0];
                    ar_s[0] = ar_s[i];
                    ar_s[i] = tmp;
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            if(cursor != null) cursor.close();
            close_db(db);
            System.out.println("sql get error:" + e);
            return(null);
        }
        close_db(db);
        // No matching rows gives null rather than an empty array.
        if(len <= 0) return(null);
        return(ar_s);
    }
}
