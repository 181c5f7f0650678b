/*
 * Loads a class from a separately installed companion package through a PathClassLoader, looks up
 * its public methods by reflection, and forwards page drawing, page size, search, link, outline,
 * font glyph and archive requests to one shared instance of it. Every wrapper first calls
 * init_plugin, which is synchronized and does the setup once: it checks the signature, resolves
 * the methods, then copies the native library out in two steps (an archive from the plugin
 * package, then an ABI-specific library from that archive). Each plugin call gets so_fn, the path
 * of that copied library, as its last argument. Exceptions from the plugin calls are printed and
 * turned into a fallback value (-1, 1, null or false). Page sizes, the last search result and the
 * glyph buffer live in static fields shared by all callers.
 */
package mhe.mhenv_free;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;

public class plugin {
	/**
	 * Set only after both copy steps in init_plugin have succeeded; while false, init_plugin runs
	 * those steps.
	 */
	static boolean load_library_f;
	static Object class_pdf_access;
	/**
	 * Resolved by name and exact parameter types in init_plugin and always invoked on
	 * class_pdf_access.
	 */
	static Method method_pdf_draw_page,
	method_pdf_searchPage,
	method_pdf_get_page_size,
	method_pdf_get_page_max,
	method_pdf_destroy,
	method_pdf_needsPasswordInternal,
	method_pdf_copy_library,
	method_pdf_getPageLink,
	method_pdf_getPageLinksInternal,
	method_pdf_getOutlineInternal,
	method_pdf_hasOutlineInternal,
	method_freetype_getFontBitmap_java,
	method_freetype_Font_Exist_java,
	method_freetype_deleteFT_java;
	static Method method_rar_get_list_java;
	static Method method_rar_get_data_java;
	/**
	 * Held around drawing and searching only; the other document calls run without it.
	 */
	static Object pdf_lock = new Object();
	/**
	 * Held around both archive calls, so listing and extracting never overlap.
	 */
	static Object rar_lock = new Object();
	/**
	 * Sizes of every page of the file named by page_size_fn, filled in one pass by
	 * pdf_get_page_size.
	 */
	static PointF[] page_size;
	static String page_size_fn = "";
	/**
	 * Set at the start of init_plugin, before any load attempt, to the path the library is copied
	 * to.
	 */
	static String so_fn = "";
	/**
	 * Nonzero after a failed attempt, which makes init_plugin return -1 at once, so a failed load
	 * is not retried while the process lives.
	 */
	static int lib_load_err;
	/**
	 * Returns 1 when the plugin is ready and -1 on any failure. On failure method_pdf_draw_page is
	 * reset to null, because that field is the readiness marker checked at the top. Other threads
	 * wait until a running initialization has finished.
	 */
	static synchronized int init_plugin(Context c){
		if(lib_load_err != 0)return -1;
		if(method_pdf_draw_page != null)return 1;
		so_fn = mhenv.internal_path + "/libmupdf.so";
		final String lib_fn = mhenv.internal_path + "/libmupdf.so";
		final String plugin_apk_fn = mhenv.internal_path + "/libmupdf.zip";
		// Entry inside the plugin package that is extracted in the first copy step.
		String plugin_apk_path = "assets/libmupdf.zip";
		String plugin = "mhe.mhenv_smb";
		lib_load_err = 0;
		try {
			Context context = c;
			// sourceDir is the installed plugin's package file; if the package is missing, this
			// throws, and the catch below marks the load as failed.
			String apk_fn = context.getPackageManager().getApplicationInfo( plugin, 0 ).sourceDir;
			// Only a plugin signed with this app's own key is loaded.
			if(context.getPackageManager().checkSignatures(context.getPackageName(), plugin) != PackageManager.SIGNATURE_MATCH)throw new SecurityException("plugin signature mismatch:" + plugin);
			// The class is loaded and initialized from the plugin's package file, with the system
			// class loader as parent.
			Class objClass = Class.forName( plugin + ".pdf_access", true, new PathClassLoader( apk_fn, ClassLoader.getSystemClassLoader() ) );
			objClass.getMethods();
			method_pdf_draw_page = objClass.getMethod("draw_page", String.class , int.class , Bitmap.class , int.class , int.class , int.class , int.class , int.class , int.class , String.class);
			method_pdf_get_page_max = objClass.getMethod("get_page_max",String.class , String.class);
			method_pdf_destroy = objClass.getMethod("destroy");
			method_pdf_get_page_size = objClass.getMethod("get_page_size", String.class , int.class , String.class);
			method_pdf_needsPasswordInternal = objClass.getMethod("needsPasswordInternal", String.class , String.class);
			method_pdf_copy_library = objClass.getMethod("copy_library", String.class , String.class , String.class , Context.class);
			method_pdf_searchPage = objClass.getMethod("searchPage", String.class , String.class , int.class , String.class);
			method_pdf_getPageLink = objClass.getMethod("getPageLink", String.class , int.class , float.class ,float.class, String.class);
			method_pdf_getPageLinksInternal = objClass.getMethod("getPageLinksInternal", String.class , int.class , String.class);
			method_pdf_getOutlineInternal = objClass.getMethod("getOutlineInternal", String.class , String.class);
			method_pdf_hasOutlineInternal = objClass.getMethod("hasOutlineInternal", String.class , String.class);
			method_freetype_getFontBitmap_java = objClass.getMethod("getFontBitmap_java",byte[].class, int.class , int.class , 
		    int.class , int.class , int.class ,  String.class, int.class , int.class , int.class , String.class);
			method_freetype_deleteFT_java = objClass.getMethod("DeleteFT_java", String.class);
			method_freetype_Font_Exist_java = objClass.getMethod("Font_Exist_java", int.class , int.class , int.class ,  String.class, String.class);
			method_rar_get_list_java = objClass.getMethod("rar_get_list_java", String.class, String.class);
			method_rar_get_data_java = objClass.getMethod("rar_get_data_java", String.class, byte[].class, String.class, String.class);
			// The single instance that receives every reflective call; newInstance needs a public
			// no-argument constructor.
			class_pdf_access = objClass.newInstance();
			if(load_library_f == false){
				// First copy: the archive entry goes from the plugin package to plugin_apk_fn.
				// pdf_load_library calls init_plugin again, which works because synchronized locks
				// are reentrant and method_pdf_draw_page is already set, so the inner call returns
				// 1.
				if(pdf_load_library(plugin_apk_fn , apk_fn , plugin_apk_path , c) < 0){
					System.out.println("plugin library load error");
					method_pdf_draw_page = null;
					lib_load_err = 1;
					return -1;
				}
				String so_name = "libmupdf.so";
				String cpu_abi = null;
				cpu_abi = Build.CPU_ABI;
				System.out.println("CPU info:" + cpu_abi);
				if(cpu_abi != null){
					cpu_abi = cpu_abi.toLowerCase();
					// The x86 test comes first. Example: "x86_64" contains "x86" and gets
					// libmupdf.so.x86; "arm64-v8a" gets libmupdf.so.arm64; "armeabi-v7a" matches
					// neither and keeps libmupdf.so.
					if(cpu_abi.indexOf("x86") >= 0 || cpu_abi.indexOf("x64") >= 0){
						so_name = "libmupdf.so.x86";
					}else if(cpu_abi.indexOf("arm64") >= 0){
						so_name = "libmupdf.so.arm64";
					}
				}
				// Second copy: the chosen library goes from the extracted archive to lib_fn, the
				// same path as so_fn.
				if(pdf_load_library(lib_fn , plugin_apk_fn , so_name, c) < 0){
					System.out.println("plugin library load error 2");
					method_pdf_draw_page = null;
					lib_load_err = 1;
					return -1;
				}
				System.out.println("plugin library load");
				lib_load_err = 0;
				load_library_f = true;
			}
			return 1;
		} catch (Exception e) {
			lib_load_err = 1;
			System.out.println("plugin load error");
			e.printStackTrace();
			method_pdf_draw_page = null;
			return -1;
		}
	}
	/**
	 * Returns the plugin's page count, or -1 if the plugin is unavailable or the call throws.
	 */
	static int pdf_get_page_max(String input, Context c){
		input = mhenv.mhetmp.sd.get_tajyu_name(input, true);
		if(init_plugin(c) < 0)return -1;
		try {
			return ((Integer)method_pdf_get_page_max.invoke(class_pdf_access , input , so_fn)).intValue();
		} catch (Exception e) {
			System.out.println("plugin error in pdf_get_page_max:" + e);
			e.printStackTrace();
		}
		return -1;
	}
	static int search_cacsh_page = -1;
	static String search_cacsh_fn = "";
	static String search_cacsh_str = "";
	static String search_cacsh_ret = "";
	/**
	 * Returns 1 whenever init_plugin succeeds, even if the drawing call throws; only a failed init
	 * gives -1.
	 */
	static int pdf_draw_page(String input, int page, Bitmap dst_bitmap, float zoom, int zoom_x, int zoom_y,
			int draw_x, int draw_y, Context c){
		input = mhenv.mhetmp.sd.get_tajyu_name(input, true);
		if(init_plugin(c) < 0)return -1;
		try {
			int dst_bitmap_w = dst_bitmap.getWidth();
			int dst_bitmap_h = dst_bitmap.getHeight();
			// The lock is shared with pdf_searchPage, so drawing and searching never run at the
			// same time.
			synchronized(pdf_lock){
			method_pdf_draw_page.invoke(class_pdf_access , input , page , dst_bitmap, draw_x, draw_y,
					zoom_x, zoom_y, dst_bitmap_w, dst_bitmap_h , so_fn);
			}
		} catch (Exception e) {
			System.out.println("plugin error:" + e);
			e.printStackTrace();
			try{
				// For an InvocationTargetException, the cause is the plugin's own exception; the
				// inner catch absorbs the NullPointerException when there is no cause.
				e.getCause().printStackTrace();
			}catch(Exception ee){
			}
		}
		return 1;
	}
	static PointF pdf_get_page_size(String input, int page, Context c){
		input = mhenv.mhetmp.sd.get_tajyu_name(input, true);
		// A cache hit needs the same converted file name and a page index below the cached count.
		if(input.compareTo(page_size_fn) == 0 && page_size != null && page < page_size.length){
			return new PointF(page_size[page].x , page_size[page].y);
		}
		if(init_plugin(c) < 0)return null;
		try {
			// On a miss, the sizes of all pages are fetched and the whole array is replaced, so
			// later calls for other pages of the same file hit the cache. A page count of -1 makes
			// the array allocation throw, which the catch turns into null.
			int page_max = pdf_get_page_max(input , c);
			page_size = new PointF[page_max];
			for(int r = 0; r < page_max; r++){
				page_size[r] = ((PointF)method_pdf_get_page_size.invoke(class_pdf_access , input , r , so_fn));
			}
			// The file name is recorded only after the loop has filled every entry.
			page_size_fn = input;
			// A page at or past the page count throws here, and the catch returns null.
			return new PointF(page_size[page].x , page_size[page].y);
		} catch (Exception e) {
			System.out.println("plugin error in pdf_get_page_size:" + e);
			e.printStackTrace();
		}
		return null;
	}
	static void pdf_destroy(Context c){
		if(init_plugin(c) < 0)return;
		try {
			method_pdf_destroy.invoke(class_pdf_access);
		} catch (Exception e) {
			System.out.println("plugin error in pdf_destroy:" + e);
			e.printStackTrace();
		}
	}
	static boolean pdf_needsPasswordInternal(String input, Context c){
		input = mhenv.mhetmp.sd.get_tajyu_name(input, true);
		if(init_plugin(c) < 0)return false;
		try {
			return ((Boolean)method_pdf_needsPasswordInternal.invoke(class_pdf_access , input , so_fn)).booleanValue();
		} catch (Exception e) {
			System.out.println("plugin error in pdf_get_page_size:" + e);
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Asks the plugin to copy libmupdf_name_in_apk out of plugin_fn to libmupdf_fn; a negative
	 * result means failure.
	 */
	static int pdf_load_library(String libmupdf_fn, String plugin_fn, String libmupdf_name_in_apk, Context c){
		if(init_plugin(c) < 0)return -1;
		try {
			return ((Integer)method_pdf_copy_library.invoke(class_pdf_access , libmupdf_fn , plugin_fn , libmupdf_name_in_apk , c)).intValue();
		} catch (Exception e) {
			System.out.println("plugin error in pdf_load_library:" + e);
			e.printStackTrace();
		}
		return -1;
	}
	static String pdf_searchPage(String input, String search_arg, int page, Context c){
		input = mhenv.mhetmp.sd.get_tajyu_name(input, true);
		// The lock covers init, the cache check and the plugin call, so the four cache fields
		// change together.
		synchronized(pdf_lock){
			if(init_plugin(c) < 0)return null;
			// the result of the last search is cached per file, page and search string
			if(search_cacsh_fn.compareTo(input) == 0 && search_cacsh_page == page && search_cacsh_str.compareTo(search_arg) == 0){
				return search_cacsh_ret;
			}
			try {
				Object ret = method_pdf_searchPage.invoke(class_pdf_access , input , search_arg , page , so_fn);
				search_cacsh_ret = (String)ret;
				// A null result is cached as "", so callers see "" for a search with no result and
				// get null only when the call throws.
				if(search_cacsh_ret == null){
					search_cacsh_ret = "";
				}
				search_cacsh_str = search_arg;
				search_cacsh_fn = input;
				search_cacsh_page = page;
				return search_cacsh_ret;
			} catch (Exception e) {
				System.out.println("plugin error in pdf_searchPage:" + e);
				e.printStackTrace();
			}
			// Clearing the page makes the next call miss the cache after a failure.
			search_cacsh_page = -1;
			return null;
		}
	}
	/**
	 * Returns the plugin's integer for the point (cx, cy) on in_page, or -1 if the plugin is
	 * unavailable or the call throws.
	 */
	static int pdf_getPageLink(String pdf_fn, int in_page, float cx, float cy, Context c){
		pdf_fn = mhenv.mhetmp.sd.get_tajyu_name(pdf_fn, true);
		if(init_plugin(c) < 0)return -1;
		try {
			Object ret = method_pdf_getPageLink.invoke(class_pdf_access , pdf_fn , in_page , cx, cy, so_fn);
			return ((Integer)ret).intValue();
		} catch (Exception e) {
			System.out.println("plugin error in pdf_getPageLink:" + e);
			e.printStackTrace();
		}
		return -1;
	}
	static String pdf_getPageLinksInternal(String input, int in_page, Context c){
		input = mhenv.mhetmp.sd.get_tajyu_name(input, true);
		if(init_plugin(c) < 0)return null;
		try {
			Object ret = method_pdf_getPageLinksInternal.invoke(class_pdf_access , input , in_page , so_fn);
			return (String)ret;
		} catch (Exception e) {
			System.out.println("plugin error in pdf_getPageLinksInternal:" + e);
			e.printStackTrace();
		}
		return null;
	}
	static String pdf_getOutlineInternal(String input, Context c){
		input = mhenv.mhetmp.sd.get_tajyu_name(input, true);
		if(init_plugin(c) < 0)return null;
		try {
			Object ret = method_pdf_getOutlineInternal.invoke(class_pdf_access , input , so_fn);
			return (String)ret;
		} catch (Exception e) {
			System.out.println("plugin error in pdf_getOutlineInternal:" + e);
			e.printStackTrace();
		}
		return null;
	}
	static boolean pdf_hasOutlineInternal(String input, Context c){
		input = mhenv.mhetmp.sd.get_tajyu_name(input, true);
		if(init_plugin(c) < 0)return false;
		try {
			Object ret = method_pdf_hasOutlineInternal.invoke(class_pdf_access , input , so_fn);
			return ((Boolean)ret).booleanValue();
		} catch (Exception e) {
			System.out.println("plugin error in pdf_hasOutlineInternal:" + e);
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Fills dst with the glyph's coverage bytes and trailing metrics, and returns the plugin's
	 * result; a negative value means failure.
	 */
	static int freetype_getFontBitmap(byte[] dst, int drawChar, int style,
			int pixel_w, int pixel_h, int h_align, String FontRsc,
			int ex_w, int bold, int italic, Context c){
		if(init_plugin(c) < 0)return -1;
		try {
			Object ret = method_freetype_getFontBitmap_java.invoke(class_pdf_access , dst , drawChar , style , pixel_w , pixel_h , h_align , FontRsc, ex_w , bold ,  italic , so_fn);
			return ((Integer)ret).intValue();
		} catch (Exception e) {
			System.out.println("plugin error in getFontBitmap:" + e);
			e.printStackTrace();
			try{
				e.getCause().printStackTrace();
			}catch(Exception ee){};
		}
		return -1;
	}
	/**
	 * Glyph buffer kept across calls and shared by all callers of put_freetype.
	 */
	static byte[] tmp_bmp;
	static int put_freetype(Bitmap TargetBitmap, Canvas canvas, int code, int normal_text, int draw_x, int draw_y,
			int draw_y_size, int fontSize, int fontColor, String FontRsc, int ThisBold, int ThisItalic,
			Context context){
		// The size is draw_y_size * fontSize * 2 + 50, for example 24 and 24 give 1202 bytes; the
		// last 50 bytes hold the metrics. The buffer is reallocated only when that size changes.
		if(tmp_bmp == null || tmp_bmp.length != draw_y_size * fontSize * 2 + 50){
			tmp_bmp = new byte[draw_y_size * fontSize * 2 + 50];
		}
		int width;
		// normal_text is passed as the style, draw_y_size as pixel_w and fontSize as pixel_h, with
		// h_align and ex_w both 0.
		width = freetype_getFontBitmap(tmp_bmp, code , normal_text , draw_y_size,
				fontSize, 0, FontRsc, 0, ThisBold, ThisItalic, context);
		if(width < 0)return width;
		// glyph metrics are stored as big-endian 16-bit values at the end of the buffer
		int bitmap_rows = ((tmp_bmp[tmp_bmp.length - 1] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 2] << 8) & 0xff00)) & 0xffff;
		int bitmap_width = ((tmp_bmp[tmp_bmp.length - 3] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 4] << 8) & 0xff00)) & 0xffff;
		int bitmap_left = ((tmp_bmp[tmp_bmp.length - 5] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 6] << 8) & 0xff00)) & 0xffff;
		// Bit 0x1000 marks a negative offset, which is sign-extended to 32 bits; for example
		// 0xFFFE becomes 0xFFFFFFFE, which is -2.
		if((bitmap_left & 0x1000)!=0){
			bitmap_left = 0xffff0000 | bitmap_left;
		}
		int bitmap_top = ((tmp_bmp[tmp_bmp.length - 7] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 8] << 8) & 0xff00)) & 0xffff;
		int KERNING_EXIST = ((tmp_bmp[tmp_bmp.length - 9] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 10] << 8) & 0xff00)) & 0x1000;
		int BASELINE_EXIST = ((tmp_bmp[tmp_bmp.length - 19] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 20] << 8) & 0xff00)) & 0x1000;
		int CACHED_BITMAP_EXIST = ((tmp_bmp[tmp_bmp.length - 21] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 22] << 8) & 0xff00)) & 0x1000;
		int CACHED_WIDTH_EXIST = ((tmp_bmp[tmp_bmp.length - 23] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 24] << 8) & 0xff00)) & 0x1000;
		int CACHED_SIZE_EXIST = ((tmp_bmp[tmp_bmp.length - 25] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 26] << 8) & 0xff00)) & 0x1000;
		int CACHED_STYLE_EXIST =  ((tmp_bmp[tmp_bmp.length - 27] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 28] << 8) & 0xff00)) & 0x1000;
		int CACHED_CODE_EXIST =  ((tmp_bmp[tmp_bmp.length - 29] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 30] << 8) & 0xff00)) & 0x1000;
		int NO_CASHED_EXIST =  ((tmp_bmp[tmp_bmp.length - 31] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 32] << 8) & 0xff00)) & 0x1000;
		int HISCORE_EXIST =  ((tmp_bmp[tmp_bmp.length - 33] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 34] << 8) & 0xff00)) & 0x1000;
		int OPTIMIZ_EXIST =  ((tmp_bmp[tmp_bmp.length - 35] & 0x00ff) + ((tmp_bmp[tmp_bmp.length - 36] << 8) & 0xff00)) & 0x1000;
		int draw_x2 = draw_x + bitmap_left;
		// The glyph is centred vertically in the font height; for example, fontSize 24 with 16
		// rows draws from draw_y + 3.
		int draw_y2 = draw_y + ((fontSize - bitmap_rows) / 2) - 1;
		int r_color = (fontColor >> 16) & 0xff;
		int g_color = (fontColor >> 8) & 0xff;
		int b_color = fontColor & 0xff;
		int color = Color.rgb(r_color, g_color, b_color);
		int bitmap_dest_w = TargetBitmap.getWidth();
		int bitmap_dest_h = TargetBitmap.getHeight();
		// Coverage bytes are read only up to the metrics tail. The break leaves only the inner
		// loop, so later rows stop at once as well.
		int cnt_end = tmp_bmp.length - 50;
		int cnt = 0;
		for(int y = 0; y < bitmap_rows; y++){
			int y_draw = draw_y2 + y;
			int fgcolor = Color.rgb(r_color, g_color, b_color);
			for(int x = 0; x < bitmap_width; x++){
				int x_draw = draw_x2 + x;
				if(cnt >= cnt_end){
					break;
				}
				int fg = tmp_bmp[cnt];
				cnt++;
				// Zero coverage leaves the pixel unchanged, and full coverage writes the font
				// colour without reading the pixel.
				if((fg & 0xff) == 0)continue;
				if((fg & 0xff) == 255){
					if(x_draw >= 0 && y_draw >= 0 && x_draw < bitmap_dest_w && y_draw < bitmap_dest_h){
					TargetBitmap.setPixel(x_draw, y_draw, fgcolor);
					}
					continue;
				}
				// blend the font color over the existing pixel by the glyph coverage
				if(x_draw >= 0 && y_draw >= 0 && x_draw < bitmap_dest_w && y_draw < bitmap_dest_h){
				int color2 = TargetBitmap.getPixel(x_draw, y_draw);
				int r2 = (color2 >> 16) & 0xff;
				int g2 = (color2 >> 8) & 0xff;
				int b2 = color2 & 0xff;
				// Example for red: existing 255, font 0, coverage 128 gives 255 + (-255 * 128 /
				// 255) = 127.
				color2 = Color.rgb(r2 + ((r_color - r2) * (fg & 0xff) / 255),
						g2 + ((g_color - g2) * (fg & 0xff) / 255),
						b2 + ((b_color - b2) * (fg & 0xff) / 255));
				TargetBitmap.setPixel(x_draw, y_draw, color2);
				}
			}
		}
		// Returns 1 on success, not the glyph width.
		return 1;
	}
	static int freetype_deleteFT_java(Context c){
		if(init_plugin(c) < 0)return -1;
		try {
			Object ret = method_freetype_deleteFT_java.invoke(class_pdf_access , so_fn);
			return ((Integer)ret).intValue();
		} catch (Exception e) {
			System.out.println("plugin error in freetype_deleteFT_java:");
			e.printStackTrace();
			try{
				e.getCause().printStackTrace();
			}catch(Exception ee){};
		}
		return -1;
	}
	static int freetype_FontExist_java(int drawChar, int style, int pixel_x, String str, Context c){
		// Returns 1 both when the plugin is unavailable and when the call throws.
		if(init_plugin(c) < 0)return 1;
		try {
			Object ret = method_freetype_Font_Exist_java.invoke(class_pdf_access , drawChar , style , pixel_x, str, so_fn);
			return ((Integer)ret).intValue();
		} catch (Exception e) {
			System.out.println("plugin error in FontExist_java:" + e);
			e.printStackTrace();
			try{
				e.getCause().printStackTrace();
			}catch(Exception ee){};
		}
		return 1;
	}
	static byte[] rar_get_list(String rar_fn, Context c){
		// When mhenv.rar_f is false, this returns null before init_plugin, so the plugin is not
		// loaded for archive requests.
		if(mhenv.rar_f == false)return null;
		if(init_plugin(c) < 0)return null;
		try {
			synchronized(rar_lock){
				Object ret = method_rar_get_list_java.invoke(class_pdf_access , rar_fn , so_fn);
				return (byte[])ret;
			}
		} catch (Exception e) {
			System.out.println("plugin error in rar_get_list:" + e);
			e.printStackTrace();
		}
		return null;
	}
	static byte[] rar_get_data(String rar_fn, byte[] data_out, String entry_fn, Context c){
		if(mhenv.rar_f == false)return null;
		if(init_plugin(c) < 0)return null;
		try {
			synchronized(rar_lock){
				// data_out is passed to the plugin, and the returned array is what the caller
				// gets.
				Object ret = method_rar_get_data_java.invoke(class_pdf_access , rar_fn , data_out , entry_fn , so_fn);
				return (byte[])ret;
			}
		} catch (Exception e) {
			System.out.println("plugin error in rar_get_data:" + e);
			e.printStackTrace();
		}
		return null;
	}
}
