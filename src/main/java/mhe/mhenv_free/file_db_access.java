/*
 * Keeps per-file reading state in a private SQLite database named file_db, in one table keyed by a
 * unique full_path with line, pos, size, date, line-max, kidokuline, last-access and siori
 * columns. Methods that open their own connection go through open_db, which also runs
 * create_table, so the table and every added column exist before any query. The writers (add_key,
 * set_line, save_siori) each try an update by path, insert a new row when nothing changed, and
 * then close the connection. get_siori, get_key_pos and get_key_file_data use a connection the
 * caller opened and leave it open. Paths that novel_data.check_pic_name flags are reduced to their
 * folder, so those files share one row.
 */
package mhe.mhenv_free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;

import java.util.Calendar;

/////////////////////////////
//file db access
/////////////////////////////

public class file_db_access{
	/**
	 * Returns null instead of throwing when the database can't be opened or prepared, so every
	 * caller must check for null before use.
	 */
	static SQLiteDatabase open_db( mhenv mhen){
		SQLiteDatabase db = null;
		try {
			db = mhen.openOrCreateDatabase("file_db",
					Context.MODE_PRIVATE, null);
			create_table(db);
		} catch (Exception e) {
			System.out.println("create database error file");
			return null;
		}
		return db;
	}
	static void close_db(SQLiteDatabase db){
		try {
			db.close();
		}catch (Exception e) {
			System.out.println("close db error:" + e);
		}

	}
	/**
	 * Schema setup that relies on failure: once the table or a column exists, the statement throws
	 * SQLException, which is caught and printed, so running this on every open leaves an existing
	 * database unchanged. Each column add sits in its own try so one failure doesn't skip the
	 * later ones; a new column should be added the same way, after the others.
	 */
	static void create_table(SQLiteDatabase db) {
		try {
			db.execSQL("create table file ("
					+ "  id integer primary key autoincrement, "
					+ "full_path text UNIQUE, "	
					+ "line integer DEFAULT '0', "
					+ "pos integer DEFAULT '0'"		
					+ ");");
		} catch (SQLException e) {
			System.out.println("data base create table error");
		}
		
		
		try {
			db.execSQL("alter table file add column "
					+ "filesize integer DEFAULT '-1'"
					+ ";");
		} catch (SQLException e) {
			System.out.println("data base alter colum error");
		}
		try {
			db.execSQL("alter table file add column "
					+ "filedate text DEFAULT ' '"
					+ ";");
		} catch (SQLException e) {
			System.out.println("data base alter colum error");
		}		
		try {
			db.execSQL("alter table file add column "
					+ "linemax integer DEFAULT '-1'"
					+ ";");
		} catch (SQLException e) {
			System.out.println("data base alter colum error");
		}
		try {
			db.execSQL("alter table file add column "
					+ "kidokuline integer DEFAULT '-1'"
					+ ";");
		} catch (SQLException e) {
			System.out.println("data base alter colum error");
		}	
		try {
			db.execSQL("alter table file add column "
					+ "lastaccess integer DEFAULT '-1'"
					+ ";");
		} catch (SQLException e) {
			System.out.println("data base alter colum error");
		}
		try {
			db.execSQL("alter table file add column "
					+ "siori text"
					+ ";");
		} catch (SQLException e) {
			System.out.println("data base alter colum error");
		}
	}
	/**
	 * Deletes every row (empty where clause) and then runs VACUUM to shrink the file; errors are
	 * printed, not thrown, and the caller's connection stays open.
	 */
	static void clear_key(SQLiteDatabase db){
		try {
			db.delete("file",
					"",null);
			db.execSQL("VACUUM;");
		} catch (Exception e) {
			System.out.println("clear_key error db:" + e);
		}			
	}
	
	
	
	/**
	 * Writes the full reading record for one file, update first and insert when absent, stamping
	 * lastaccess with the current time in milliseconds.
	 */
	static void add_key(String full_path,int line,int pos,long filesize,String filedate,int linemax,int kidokuline,mhenv mhen) {

		String full_path_in=full_path;

		// When check_pic_name returns 1, the key becomes the path up to its last slash, e.g.
		// /a/b/c.png -> /a/b; a slash at index 0 or no slash leaves the path whole.
		if(novel_data.check_pic_name(full_path)==1){
			int p=full_path.lastIndexOf("/");
			if(p>0){
				full_path_in=full_path.substring(0, p);
			}
		}		
		
		SQLiteDatabase db = open_db(mhen);
		if(db==null){
			System.out.println("db opeb error file");
			return ;
		}

		int uc;
		
		ContentValues values=new ContentValues();
		try {
			values.clear();
			values.put("line", line);
			values.put("pos", pos);			
			values.put("filesize", filesize);
			values.put("filedate", filedate);	
			values.put("linemax", linemax);
			values.put("kidokuline", kidokuline);
			values.put("lastaccess", Calendar.getInstance().getTimeInMillis());
						
			// The path is quoted into the where clause after db_access.esc_char; an update count
			// below 1 means no row exists yet, so the same values plus full_path are inserted.
			uc=db.update("file", values,
					"full_path='" + db_access.esc_char(full_path_in) + "'", null);
			if (uc < 1) {
				try {
					values.clear();
					values.put("full_path", full_path_in);
					values.put("line", line);
					values.put("pos", pos);					
					values.put("filesize", filesize);
					values.put("filedate", filedate);
					values.put("linemax", linemax);
					values.put("kidokuline", kidokuline);
					values.put("lastaccess", Calendar.getInstance().getTimeInMillis());
					// insert reports failure by returning -1 rather than throwing, hence the id
					// check.
					long id = db.insert("file", null, values);
					if (id < 0) {
						System.out.println("db insert error:" + id);
					}
				} catch (SQLiteException e) {
					System.out.println("db insert error");
				}
			}
		} catch (SQLiteException e) {
			System.out.println("update_error");
		}
		
		close_db(db);
	}
	/**
	 * Same update-then-insert as add_key but only for line, pos and kidokuline, and without the
	 * folder reduction, so it must be given the key path itself; lastaccess is set only when a new
	 * row is inserted.
	 */
	static void set_line(String full_path,int line,int pos,int kidokuline,mhenv mhen) {

		SQLiteDatabase db = open_db(mhen);
		if(db==null){
			System.out.println("db opeb error file");
			return ;
		}

		int uc;
		
		ContentValues values=new ContentValues();
		try {
			values.clear();
			values.put("line", line);
			values.put("pos", pos);	
			values.put("kidokuline", kidokuline);
						
			uc=db.update("file", values,
					"full_path='" + db_access.esc_char(full_path) + "'", null);
			if (uc < 1) {
				try {
					values.clear();
					values.put("full_path", full_path);
					values.put("lastaccess", Calendar.getInstance().getTimeInMillis());
					values.put("line", line);
					values.put("pos", pos);	
					values.put("kidokuline", kidokuline);
					long id = db.insert("file", null, values);
					if (id < 0) {
						System.out.println("db insert error:" + id);
					}
				} catch (SQLiteException e) {
					System.out.println("db insert error");
				}
			}
		} catch (SQLiteException e) {
			System.out.println("update_error");
		}
		
		close_db(db);
	}
	///////////////////////////////////////////////////////
	//sio-ri access
	static void save_siori(String full_path,String siori,mhenv mhen) {
		// Stores the siori text for the exact path given, setting lastaccess on both the update
		// and the insert route.
		SQLiteDatabase db = open_db(mhen);
		if(db==null){
			System.out.println("db opeb error file");
			return ;
		}

		int uc;
		
		ContentValues values=new ContentValues();
		try {
			values.clear();
			values.put("lastaccess", Calendar.getInstance().getTimeInMillis());
			values.put("siori", siori);
						
			uc=db.update("file", values,
					"full_path='" + db_access.esc_char(full_path) + "'", null);
			if (uc < 1) {
				try {
					values.clear();
					values.put("full_path", full_path);
					values.put("lastaccess", Calendar.getInstance().getTimeInMillis());
					values.put("siori", siori);	
					long id = db.insert("file", null, values);
					if (id < 0) {
						System.out.println("db insert error:" + id);
					}
				} catch (SQLiteException e) {
					System.out.println("db insert error");
				}
			}
		} catch (SQLiteException e) {
			System.out.println("update_error");
		}
		
		close_db(db);
	}
	
	/**
	 * Returns null when db is null, no row matches, the column is null or the query fails.
	 */
	static String get_siori( SQLiteDatabase db,String full_path,mhenv mhen) {

		if (db == null) {
			System.out.println("db opeb error file");
			return null;
		}		

		String sql = "select siori" + " from file" + " where full_path='"
				+ db_access.esc_char(full_path) + "' ;";
		Cursor c = null;

		try {
			c = db.rawQuery(sql, null);
			String siori =null;
			if (c.getCount() > 0) {
				c.moveToFirst();
				siori=c.getString(0);
			}
			c.close();

			return siori;
		} catch (Exception e) {
			if (c != null) {
				c.close();
				c = null;
			}			
			System.out.println("sql get error:" + e);
			return null;
		}	
	}
	//sio-ri access end
	//////////////////////////////////////////////////////

	static  String esc_char_text(final String v){
		// Doubles single quotes and prefixes % and _ with *, so a_b%'c becomes a*_b*%''c.
		String r=v;
		r=r.replace("'", "''");
		r=r.replace("%", "*%");
		r=r.replace("_", "*_");
		return r;		
	}
	
	/**
	 * Fills pos with (line, pos) for the file and returns 1, also when no row matches; returns -1
	 * only when the database can't be opened or the query fails. Opens and closes its own
	 * connection.
	 */
	static int get_key(String fn_in,Point pos,mhenv mhen) {

		// Reset first so a missing row reads as (0,0).
		pos.x=0;
		pos.y=0;

		String full_path=fn_in;
		
		if(novel_data.check_pic_name(full_path)==1){
			int p=full_path.lastIndexOf("/");
			if(p>0){
				full_path=full_path.substring(0, p);
			}
		}
		
		
		SQLiteDatabase db = open_db(mhen);
		if(db==null){
			System.out.println("db opeb error file");
			return -1;
		}

		String sql = "select line,pos" + " from file" + " where full_path='"
				+ db_access.esc_char(full_path) + "' ;";
		Cursor c = null;

		try {
			c = db.rawQuery(sql, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				pos.x =c.getInt(0);
				pos.y =c.getInt(1);
			}
			c.close();

		} catch (Exception e) {
			if (c != null) {
				c.close();
				c = null;
			}

			close_db(db);
			System.out.println("sql get error:" + e);

			return -1;
		}
		close_db(db);
		
		return 1;
	}	
	/**
	 * Returns null when there is no row, db is null or the query fails; otherwise the line column
	 * goes to fd.pos, the pos column to fd.line_pos, and kidokuline to fd.kidokumax.
	 */
	static file_data get_key_pos( SQLiteDatabase db,String fn_in) {
		
		String full_path=fn_in;
		
		if(novel_data.check_pic_name(full_path)==1){
			int p=full_path.lastIndexOf("/");
			if(p>0){
				full_path=full_path.substring(0, p);
			}
		}

		file_data fd=new file_data();

		if (db == null) {
			System.out.println("db opeb error file");
			return null;
		}

		String sql = "select line,linemax,kidokuline,pos" + " from file" + " where full_path='"
				+ db_access.esc_char(full_path) + "' ;";
		Cursor c = null;

		try {
			c = db.rawQuery(sql, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				fd.pos =c.getInt(0);
				fd.linemax =c.getInt(1);
				fd.kidokumax =c.getInt(2);
				fd.line_pos=c.getInt(3);
				System.out.println("load kidoku:"+fd.kidokumax+" fn:"+full_path);
				c.close();
				return fd;
			}
			c.close();
			return null;

		} catch (Exception e) {
			if (c != null) {
				c.close();
				c = null;
			}			
			System.out.println("sql get error:" + e);
			return null;
		}
	}	

	/**
	 * Unlike get_key_pos, a missing row still returns a default file_data with name unset; null
	 * comes only from a null db or a query error. size comes from filesize, pos from line,
	 * kidokumax from kidokuline, and name holds the reduced key path.
	 */
	static file_data get_key_file_data( SQLiteDatabase db,String fn_in,mhenv mhen) {
		
		String full_path=fn_in;
		
		
		if(novel_data.check_pic_name(full_path)==1){
			int p=full_path.lastIndexOf("/");
			if(p>0){
				full_path=full_path.substring(0, p);
			}
		}
		
		if (db == null) {
			System.out.println("db opeb error file");
			return null;
		}

		String sql = "select filesize,filedate,line,linemax,kidokuline" + " from file" + " where full_path='"
				+ db_access.esc_char(full_path) + "' ;";
		Cursor c = null;

		file_data fd=new file_data();
		try {
			c = db.rawQuery(sql, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				fd.size=c.getLong(0);
				fd.date=c.getString(1);
				fd.pos=c.getInt(2);
				fd.linemax=c.getInt(3);
				fd.kidokumax=c.getInt(4);
				fd.name=full_path;
			}
			c.close();

		} catch (Exception e) {
			if (c != null) {
				c.close();
				c = null;
			}

			System.out.println("sql get error:" + e);

			return null;
		}
		c.close();
		
		return fd;
			
	}	
	
}
