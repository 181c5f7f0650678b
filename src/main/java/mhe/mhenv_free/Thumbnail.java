/*
 * Builds thumbnails of images and PDF pages whose longer side is at most limit_size pixels, and
 * caches them as JPEG files under mhenv/.thumbnail/ below the SD path. get_thumb first tries
 * get_thumb_cacsh, then builds a thumbnail with get_thumb_low, then saves it with write_thumb.
 * get_thumb_low passes PDF names to get_pdf_thumbnail and decodes other files from their bytes
 * with subsampling, then scales to the exact size. get_thumb and write_thumb are synchronized on
 * the class.
 */
package mhe.mhenv_free;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/* ファイルの説明・覚書
サムネイル・サムネイルキャッシュ
*/

public class Thumbnail{
	final static String thumb_path="mhenv/.thumbnail/";
	/**
	 * Files larger than this many bytes get no thumbnail; get_thumb_low returns null for them.
	 */
	final static int file_size_max=5000000;

	final static int limit_size=384;
	/**
	 * Passed to get_tajyu_name. When it is false, get_thumb also checks whether fn is inside an
	 * archive to decide on the placeholder.
	 */
	static boolean zipzip_thumb_f=false;
	/**
	 * Placeholder image, decoded on first use and then shared.
	 */
	static Bitmap pic_bmp;

	/**
	 * Shrinks size in place so the longer side fits limit_size and the aspect ratio holds; sizes
	 * already within the limit are unchanged. Example: 1536x1024 gives a scale of 4 and becomes
	 * 384x256.
	 */
	static void get_thumb_size(Point size){
		int w,h;
		double scale_w;

		w=size.x;
		h=size.y;

		if(w>h){
			scale_w=w/(double)limit_size;
		} else {
			scale_w=h/(double)limit_size;
		}

		if(scale_w<=1)scale_w=1;
		size.x=(int)(w/scale_w);
		size.y=(int)(h/scale_w);
	}

	/**
	 * Applies the same fit as get_thumb_size to the page size from the plugin, then draws the page
	 * into a new ARGB_8888 bitmap of that size. Returns null when the page size is unavailable.
	 */
	static Bitmap get_pdf_thumbnail(String fn,int pageno,mhenv env){
		int w,h;
		double scale_w;

		System.out.println("get thumbnail pdf:"+fn+" page:"+pageno);
		PointF size=plugin.pdf_get_page_size(fn,pageno,env);
		if(size==null){
			System.out.println("thumbnail pdf get page size error:"+fn+" page:"+pageno);
			return null;
		}

		w=(int)size.x;
		h=(int)size.y;

		if(w>h){
			scale_w=w/(double)limit_size;
		} else {
			scale_w=h/(double)limit_size;
		}

		if(scale_w<=1)scale_w=1;
		w=(int)(w/scale_w);
		h=(int)(h/scale_w);

		Bitmap thumb=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);

		plugin.pdf_draw_page(fn,pageno,thumb,1.0f,0,0,w,h,env);

		return thumb;
	}

	static Bitmap get_thumb_low(String fn,mhenv env){
		int w,h;
		Bitmap tmp_bmp;
		int size;
		long file_size=0;
		double scale_w;
		BitmapFactory.Options opts;
		byte fc[];

		String tajyu_fn=env.sd.get_tajyu_name(fn,zipzip_thumb_f);

		// the archive holding the file must exist
		if(tajyu_fn!=null && !fn.equals(tajyu_fn)){
			String arc_fn;
			arc_fn=mhe.mhenv_free.sd_access.get_arc_name(tajyu_fn);
			File file=new File(arc_fn);
			if(!file.exists())return null;
		}

		size=0;
		file_size=0;

		String fn_check=fn.toLowerCase();

		// A name not ending in .png renders page 0. For book.pdf/12.png, s is 9 and no further
		// slash follows, so e is 11, the PDF is book.pdf and the page is 12.
		if(fn_check.indexOf(".pdf")>0){
			if(fn_check.endsWith(".png")==false){
				return get_pdf_thumbnail(fn,0,env);
			}

			String pdf_fn;
			int s,e,pageno;

			s=fn_check.lastIndexOf(".pdf/")+5;
			e=fn_check.indexOf("/",s);

			if(e<0){
				e=fn_check.length()-4;
				pdf_fn=fn.substring(0,s-1);

				try {
					pageno=Integer.parseInt(fn.substring(s,e));
					return get_pdf_thumbnail(pdf_fn,pageno,env);
				}
				catch(Exception e2){
					System.out.println("thumbnail pdf error");
					e2.printStackTrace();
				}
			}

			// A further slash after .pdf/ or an unparsable page number falls through, and the name
			// is then read as an ordinary image file.
			System.out.print("pdf name error");
		}

		file_size=env.sd.get_file_size(fn,env);
		// A negative size counts as 0, so it passes the limit check and the read decides the
		// outcome.
		if(file_size<0)file_size=0;
		if(file_size>file_size_max){
			return null;
		}

		fc=env.sd.read_sd_file(fn,env);

		if(fc==null){
			System.out.println("read file error:"+fn);
			return null;
		}

		opts =new BitmapFactory.Options();
		opts.inJustDecodeBounds =true;
		// A bounds-only decode gets the dimensions without allocating pixels.
		BitmapFactory.decodeByteArray(fc,0,fc.length,opts);
		w=opts.outWidth;
		h=opts.outHeight;

		// Picks inSampleSize as roughly the square root of the pixel count over 384x384. Example:
		// 2000x1500 is 3000000 pixels, and 3000000/147456 is 20; that is under 25, so the size is
		// 5.
		size=(w*h)/(limit_size*limit_size);
		if(size<1){
			size=1;
		} else if(size<4){
			size=2;					//アスペクト比一定
		} else if(size<9){
			size=3;
		} else if(size<16){
			size=4;
		} else if(size<25){
			size=5;
		} else if(size<36){
			size=6;
		} else if(size<49){
			size=7;
		} else if(size<64){
			size=8;
		} else if(size<81){
			size=9;
		} else if(size<100){
			size=10;
		} else {
			// At 100 times the area or more, the size is the longer side divided by limit_size,
			// plus 1.
			if(w>h){
				size=(w/limit_size)+1;
			} else {
				size=(h/limit_size)+1;
			}
		}

		opts.inJustDecodeBounds =false;
		opts.inSampleSize=size;					//サイズ変更
		opts.inPreferredConfig=mhenv.bmpcfg;

try {
		tmp_bmp=BitmapFactory.decodeByteArray(fc,0,fc.length,opts);
}
catch(Exception e){
	tmp_bmp=null;
	System.out.println("thumb image error");
	return null;
}
catch(OutOfMemoryError e){
	tmp_bmp=null;
	return null;
}
		if(tmp_bmp==null)return null;

		w=tmp_bmp.getWidth();
		h=tmp_bmp.getHeight();

		// Exact fit to limit_size, as in get_thumb_size.
		if(w>h){
			scale_w=w/(double)limit_size;
		} else {
			scale_w=h/(double)limit_size;
		}

		if(scale_w<=1)scale_w=1;
		w=(int)(w/scale_w);
		h=(int)(h/scale_w);

		if(w<=0)w=1;					// 0だと例外でエラー
		if(h<=0)h=1;					// 0だと例外でエラー

		return Bitmap.createScaledBitmap(tmp_bmp,w,h,true);
	}

	/**
	 * Uses the same path get_thumb writes, with PDF names getting a .thumb$ suffix. A failure or
	 * an undecodable file yields null, which get_thumb treats as a cache miss.
	 */
	static Bitmap get_thumb_cacsh(String fn,mhenv env){
		String tb_fn;
		FileInputStream is=null;
		Bitmap bitmap=null;

		tb_fn=mhenv.sd_path+thumb_path+fn;
		if(fn.toLowerCase().endsWith(".pdf"))tb_fn+=".thumb$";

		try{
			File file=new File(tb_fn);
			is=new FileInputStream(file);
			bitmap=BitmapFactory.decodeStream(is);
			is.close();
		}
		catch(Exception e){
			if(is!=null){
				try {
					is.close();
				}
				catch(Exception e2){
				}
			}
		}
		return bitmap;
	}

	/**
	 * fn is a full path here. Missing parent directories are created, and the bitmap is written as
	 * JPEG at quality 100. Failures are only printed, so get_thumb still returns the bitmap.
	 */
	static synchronized void write_thumb(final String fn,final Bitmap thumb_bmp,final mhenv env){
		System.out.println("save thumbnail:"+fn);
				File f;
				Bitmap.CompressFormat compf=
					Bitmap.CompressFormat.JPEG;

				FileOutputStream os=null;

				try {
					f=new File(fn);
					File parent=f.getParentFile();
					if(parent!=null)
						if(!parent.exists())
							parent.mkdirs();

					os=new FileOutputStream(f);
					thumb_bmp.compress(compf,100,os);					//圧縮
					os.close();
				}
				catch (Exception e) {
					System.out.println("thumb save error:"+fn);
					if(os!=null){
						try {
							os.close();
						}
						catch (Exception e2) {
							System.out.println("thumb save error");
						}
					}
				}
	}

	/**
	 * When building fails, a file inside an archive gets the shared placeholder, which is not
	 * cached; any other file yields null. A built thumbnail is written to the cache before it is
	 * returned.
	 */
	static synchronized Bitmap get_thumb(String fn,mhenv env){
		Bitmap bitmap=null;
		String tb_fn;
		boolean in_arc_f=false;

		bitmap=get_thumb_cacsh(fn,env);
		if(bitmap!=null)return bitmap;

		if(!zipzip_thumb_f){
			String tmp;
			tmp=env.sd.get_tajyu_name(fn,false);
			if(tmp!=null && fn.equals(tmp)==false)in_arc_f=true;
		}

		try {
			bitmap=get_thumb_low(fn,env);
		}
		catch(OutOfMemoryError e){
			System.out.println("Thumbnail out of memory error");
			return null;
		}

		if(bitmap==null){			//read error
			if(in_arc_f){
				if(pic_bmp==null){
					pic_bmp=BitmapFactory.decodeResource(mhenv.apl_context.getResources(),R.drawable.load_pic);
				}
				return pic_bmp;
			}
			System.out.println("thumbnail bmp is null:"+fn);
			return null;
		}

		tb_fn=mhenv.sd_path+thumb_path+fn;
		if(fn.toLowerCase().endsWith(".pdf"))tb_fn+=".thumb$";

		write_thumb(tb_fn,bitmap,env);
		return bitmap;
	}
}
