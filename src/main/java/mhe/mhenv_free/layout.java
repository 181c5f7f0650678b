/*
 * Turns per-page line analysis of scanned page images into a reflowed column layout and draws it.
 * read_info fills line_info with entries for the previous, current and next page. Each page is
 * parsed by read_info_sub from a cached .pag file or, when that fails, becomes one whole-image
 * entry from read_info_picture. format then cuts those entries into output columns no taller than
 * the screen, splitting text lines at stored break positions and slicing pictures into narrow
 * strips, and stores the result in format_data. draw_line_info finds the columns visible from a
 * page and column offset and draws each by cropping, scaling and optionally rotating and inverting
 * its source image; format builds nothing until read_info has set ok, and draw_line_info returns
 * at once while format_ok is 0.
 */
package mhe.mhenv_free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import java.util.Arrays;

/**
 * Holds one layout at a time: line_info and line_max describe the source lines of up to three
 * pages, format_data holds the reflowed columns, and the drawing methods share one set of Paint,
 * Matrix and Rect scratch objects, so overlapping draw calls on one instance overwrite each
 * other's state.
 */
public class layout{
  mhenv mhe=null;  
  /**
   * Set to 0 when read_info starts and to 1 when it finishes; format builds no layout while it is
   * 0.
   */
  int ok;

  /**
   * Format type from byte 2 of the last .pag header parsed; read_info_sub rejects any value other
   * than 1.
   */
  int type;
  /**
   * Header and footer rectangles of the current page, filled only when read_info_sub runs with ft
   * equal to 1 and zeroed by read_info when the current page falls back to a whole picture.
   */
  raw_object_c header_obj=new raw_object_c();
  raw_object_c footer_obj=new raw_object_c();
  /**
   * Background colour components from bytes 21 to 23 of the current page header; draw_line_info
   * fills the canvas with this colour, or with its inverse when haikei is set.
   */
  int color_back_r=255;
  int color_back_g=255;
  int color_back_b=255;
  /**
   * Read from the current page header; read_info sets them to 0 and 10000 for a page loaded as a
   * whole picture.
   */
  int header_ed;
  int footer_st;
  /**
   * Analysis width, height and signed angle of the current page, from header bytes 28 to 33.
   */
  int org_wx;
  int org_wy;
  int org_kakudo;
  /**
   * Number of filled entries in line_info; every loader writes at this index and then advances it.
   */
  int line_max; 
  /**
   * Rectangle with corners x1, y1 and x2, y2 in the analysis coordinates of its page.
   */
  public class raw_object_c{
    int x1;
    int y1;
    int x2;
    int y2;
    int type;
    int x;
    int y;
  }
  /**
   * One source line, or one whole picture, of a page: kaigyou_pos holds kaigyou_max absolute y
   * positions where format may split it, page is the page it came from, ana_wx and ana_wy the
   * coordinate size its rectangle is measured in, style 1 marks a whole picture, katamuki a slope
   * in 1/10000 units, and width_right the horizontal advance added after the column it closes.
   */
  public class line_c{
    raw_object_c line_obj=new raw_object_c();
    /**
     * Nonzero closes the output column after this line; zero lets the next line continue in the
     * same column, starting 4 units higher.
     */
    int kaigyou;
    int width_right;
    int width_left;
    int kaigyou_max;
    int[] kaigyou_pos;
    int page;
    int ana_wx;
    int ana_wy;
    int style;
    int katamuki;
    int indent;
    int center;
  }
  /**
   * 1 when the current page had no usable .pag data and was loaded as a whole picture.
   */
  int is_sasie=0;
  /**
   * Entries for the previous, current and next page in that order; read_info_sub checks the
   * 1000-slot bound before writing.
   */
  line_c[] line_info=new line_c[1000];


  /**
   * Fills every line_info slot with an empty line_c; line_max_num is already 1000 here because all
   * field initializers run before the constructor body, including those written later in the
   * class.
   */
  layout(mhenv e, int view_w, int view_h) {
    mhe=e;
    ok = 0;
    for(int i=0;i<line_max_num;i++){line_info[i]=new line_c();}
  }
  /**
   * Appends three entries: a 1x1 placeholder for page file_no - 1, one entry covering the whole
   * image of page file_no, and a placeholder for page file_no + 1. The whole-image entry takes the
   * error image's size when tmpimg is null, has style 1 so format slices it into picture strips,
   * and gets a width of 20 on each side. Always returns 1.
   */
  int read_info_picture(int file_no, Bitmap tmpimg) {
    int tmpd = 20;
    set_dummy_line(file_no - 1);
    line_info[line_max] = new line_c();
    line_info[line_max].line_obj.x1 = 0;
    line_info[line_max].line_obj.y1 = 0;
    if (tmpimg != null) {
      line_info[line_max].line_obj.x2 = tmpimg.getWidth();
      line_info[line_max].line_obj.y2 = tmpimg.getHeight();
      line_info[line_max].ana_wx = tmpimg.getWidth();
      line_info[line_max].ana_wy = tmpimg.getHeight();
    }
    else {
      line_info[line_max].line_obj.x2 = mhe.mheview.novel.err_img.getWidth();
      line_info[line_max].line_obj.y2 = mhe.mheview.novel.err_img.getHeight();
      line_info[line_max].ana_wx = mhe.mheview.novel.err_img.getWidth();
      line_info[line_max].ana_wy = mhe.mheview.novel.err_img.getHeight();
    }
    line_info[line_max].kaigyou = 1;
    line_info[line_max].width_right = tmpd;
    line_info[line_max].width_left = tmpd;
    line_info[line_max].kaigyou_max = 0;
    line_info[line_max].page = file_no;
    line_info[line_max].indent = 0;
    line_info[line_max].style = 1;
    line_info[line_max].center=0;
    line_max++;
    set_dummy_line(file_no + 1);
    return 1;
  }
  /**
   * Appends a 1x1 placeholder for page f with style 0 and kaigyou 1, so format closes the column
   * after it without a width_right advance, and draw_line_info recognises the exact 0,0,1,1
   * rectangle and does not draw it. Always returns 1.
   */
  int set_dummy_line(int f) {
    line_info[line_max] = new line_c();
    int tmpd = 0;
    line_info[line_max].line_obj.x1 = 0;
    line_info[line_max].line_obj.y1 = 0;
    line_info[line_max].line_obj.x2 = 1;
    line_info[line_max].line_obj.y2 = 1;
    line_info[line_max].ana_wx = 1;
    line_info[line_max].ana_wy = 1;
    line_info[line_max].kaigyou = 1;
    line_info[line_max].width_right = tmpd;
    line_info[line_max].width_left = tmpd;
    line_info[line_max].kaigyou_max = 0;
    line_info[line_max].page = f;
    line_info[line_max].indent = 0;
    line_info[line_max].style = 0;
line_info[line_max].center=0;
    line_max++;
    return 1;
 }

  /**
   * Maps an image path to its .pag analysis file under path + "mhenv/.ana_data/": a name starting
   * with path loses that prefix first, any other name is appended whole. Example with path "/sd/":
   * "/sd/books/a.ZIP/p1.jpg" becomes "/sd/mhenv/.ana_data/books/a.$zip$/p1.jpg.pag", the archive
   * suffix being matched without regard to case and written in lower case.
   */
  String get_pag_name(String inname, String path) {
        String tmpname = inname;
        if(tmpname.indexOf(path)!=0){tmpname =path+"mhenv/.ana_data/"+inname+".pag";}else{
          tmpname=inname.substring(tmpname.indexOf(path)+path.length());
          tmpname =path+"mhenv/.ana_data/"+tmpname+".pag";
        }
	
        int l;
        // archive names inside the path are stored as escaped directories
        while((l=tmpname.toLowerCase().indexOf(".rar/"))>0){
          tmpname=tmpname.substring(0,l)+".$rar$/"+tmpname.substring(l+5);
        }
        while((l=tmpname.toLowerCase().indexOf(".zip/"))>0){
          tmpname=tmpname.substring(0,l)+".$zip$/"+tmpname.substring(l+5);
        }

    System.out.println("outname:" + tmpname + "     " + inname);

    return tmpname;
  }

  /**
   * Ten-slot cache of .pag contents shared by all layout instances; data_cacsh_no holds the file
   * name of each slot and data_cacsh_ptr the next slot to overwrite, cycling from 0 to 9.
   */
  static byte[][] data_cacsh = new byte[10][];
  static String[] data_cacsh_no = new String[10];
  static int data_cacsh_ptr = 0;
  /**
   * Empties every cached name so later lookups miss and reread their files; the byte arrays stay
   * referenced until their slots are overwritten.
   */
  static void clear_layout_cacsh() {
    for (int i = 0; i < data_cacsh_no.length; i++) {
      data_cacsh_no[i] = "";
    }
    data_cacsh_ptr = 0;
  }
  /**
   * Returns the .pag bytes for image n, looked up in the cache by its full name, file_head plus
   * picture name. On a miss it reads the file named by get_pag_name and stores it in the next slot
   * round-robin, so the eleventh distinct file replaces the first. When the read gives null it
   * calls mhe.intent_analysys with the name and number and returns null without caching, so the
   * next call tries the file again.
   */
  byte[] get_data_cacsh(int n,int sn) {
    byte[] outdata;
    String filename=mhe.mheview.novel.file_head + mhe.mheview.novel.get_image_pic_name(n);
    for (int i = 0; i < data_cacsh_no.length; i++) {
      if (filename.equals(data_cacsh_no[i])) {
        return data_cacsh[i];
      }
    }
    String dataname = get_pag_name(filename,mhenv.sd_path);
    outdata = mhe.sd.read_sd_file(dataname, mhe);
    if (outdata == null) {
      mhe.intent_analysys(filename, n);
      return null;
    }

    data_cacsh_no[data_cacsh_ptr] = ""+filename;
    data_cacsh[data_cacsh_ptr] = outdata;
    data_cacsh_ptr++;
    if (data_cacsh_ptr >= data_cacsh.length) {
      data_cacsh_ptr = 0;
    }
    return outdata;
  }

  /**
   * Parses the .pag data of image n and appends one entry per line record, tagged with page p;
   * with ft equal to 1 it also loads the page-level header fields. Returns 1, or -1 on missing or
   * short data, wrong magic or type, a record or break table outside the data, or too many lines.
   * line_max advances only at the end, so entries written before a failure stay uncounted and the
   * next loader overwrites them.
   */
  int read_info_sub(int n,int p,int ft) {
    int i;
    int tia,tib;
    byte[] data = get_data_cacsh(n, 0);
    // Size of the header and of each line record; record i starts at byte 48 * (i + 1).
    int size_mult = 48;
    if (data == null) {
      System.out.println("pic info data error");
      return -1;
    }
    if (data.length < size_mult) {
      System.out.println("format err:" + data.length + " file_no:" + n);
      return -1;
    }
    tia=data[0]&0xff;
    tib=data[1]&0xff;
    if (tia == 0x3b &&
      tib == 0x65) {
      int i_num = 0;
      type=data[2];
      if(type!=1){
        System.out.println("type error");
        return -1;
      }
      tia=data[3]&0xff;
      // Multi-byte fields are little-endian and each byte is masked after shifting so the sign of
      // a Java byte cannot spill into higher bits: bytes 0x34, 0x92 give 0x34 + 0x9200 = 37428.
      tib=(data[4]<<8)&0xff00;
      if(ft==1){
        header_obj.x1=tia+tib;
        header_obj.y1=(data[5]&0xff)+((data[6]<<8)&0xff00);
        header_obj.x2=(data[7]&0xff)+((data[8]<<8)&0xff00);
        header_obj.y2=(data[9]&0xff)+((data[10]<<8)&0xff00);
        footer_obj.x1=(data[11]&0xff)+((data[12]<<8)&0xff00);
        footer_obj.y1=(data[13]&0xff)+((data[14]<<8)&0xff00);
        footer_obj.x2=(data[15]&0xff)+((data[16]<<8)&0xff00);
        footer_obj.y2=(data[17]&0xff)+((data[18]<<8)&0xff00);
        i_num=(data[19]&0xff)+((data[20]<<8)&0xff00);
        
        color_back_r=data[21]&0xff;
        color_back_g=data[22]&0xff;
        color_back_b=data[23]&0xff;
System.out.println("read "+color_back_r+" "+color_back_g+" "+color_back_b);

        header_ed=(data[24]&0xff)+((data[25]<<8)&0xff00);
        footer_st=(data[26]&0xff)+((data[27]<<8)&0xff00);
        org_wx=(data[28]&0xff)+((data[29]<<8)&0xff00);
        org_wy=(data[30]&0xff)+((data[31]<<8)&0xff00);
        org_kakudo=(data[32]&0xff)+((data[33]<<8)&0xff00);

        // 16-bit two's complement angle
        if((org_kakudo&0x8000)!=0){    
          // Example: 0xfff6 inverted and incremented is 0xffff000a, masking leaves 10, so the
          // angle becomes -10.
          org_kakudo=~org_kakudo;
          org_kakudo++;
          org_kakudo&=0xffff;
          org_kakudo=-org_kakudo;
        }
        
        System.out.println("org kakudo:"+org_kakudo);
      }
      // Unlike the fields above, size and angle are read for every page and stored in each of its
      // lines, so each entry keeps the coordinate size and slope of its own page.
      int cwx=(data[28]&0xff)+((data[29]<<8)&0xff00);
      int cwy=(data[30]&0xff)+((data[31]<<8)&0xff00);
      int kakudo=(data[32]&0xff)+((data[33]<<8)&0xff00);

      if((kakudo&0x8000)!=0){    
        kakudo=~kakudo;
        kakudo++;
        kakudo&=0xffff;
        kakudo=-kakudo;
      }
      // The line count is read again here because the assignment above runs only when ft is 1.
      i_num=(data[19]&0xff)+((data[20]<<8)&0xff00);
      for (i=0;i<i_num; i++) {
        int p_l = i*size_mult+size_mult;
        int p_line=0;
        // Requires the data to extend beyond the end of this 48-byte record.
        if (data.length <= p_l+size_mult||p_l<0) {
          System.out.println("format err:" + p_l + " " + data.length);
          return -1;

        }
        if(line_max>=line_info.length||i+line_max>=line_info.length||i+line_max<0){
          System.out.println("line_info over:"+(i+line_max));
         return -1;}
        line_info[i+line_max]=new line_c();
        line_info[i+line_max].katamuki=kakudo;

        line_info[i+line_max].line_obj.x1=(data[p_l+0]&0xff)+((data[p_l+1]<<8)&0xff00);
        line_info[i+line_max].line_obj.y1=(data[p_l+2]&0xff)+((data[p_l+3]<<8)&0xff00);
        line_info[i+line_max].line_obj.x2=(data[p_l+4]&0xff)+((data[p_l+5]<<8)&0xff00);
        line_info[i+line_max].line_obj.y2=(data[p_l+6]&0xff)+((data[p_l+7]<<8)&0xff00);
        // A signed byte, so values 128 to 255 read as negative; format only tests it against zero.
        line_info[i+line_max].kaigyou=data[p_l+8];
        line_info[i+line_max].width_right=(data[p_l+9]&0xff)+((data[p_l+10]<<8)&0xff00);
        line_info[i+line_max].width_left=(data[p_l+11]&0xff)+((data[p_l+12]<<8)&0xff00);
        line_info[i+line_max].kaigyou_max=(data[p_l+13]&0xff)+((data[p_l+14]<<8)&0xff00);
        line_info[i+line_max].page=p;
        line_info[i+line_max].ana_wx=cwx;
        line_info[i+line_max].ana_wy=cwy;
        // 32-bit offset of this line's break table: kaigyou_max 16-bit entries, each an absolute y
        // position within the page.
        p_line=(data[p_l+15]&0xff)+((data[p_l+16]<<8)&0xff00)+((data[p_l+17]<<16)&0xff0000)+((data[p_l+18]<<24)&0xff000000);
        line_info[i+line_max].indent=(data[p_l+19]&0xff)+((data[p_l+20]<<8)&0xff00);
        line_info[i+line_max].style=0;
        line_info[i+line_max].center=(data[p_l+22]&0xff)+((data[p_l+23]<<8)&0xff00);
        // The centre value is read but then set to 0, so format places every parsed line without a
        // centre shift.
        line_info[i+line_max].center=0;
        if(line_info[i+line_max].kaigyou_max<0){
          System.out.println("format err(kaigyo pos):"+line_info[i+line_max].kaigyou_max+" "+data.length);return -1;}
        line_info[i+line_max].kaigyou_pos=new int[line_info[i+line_max].kaigyou_max];
        for(int j=0;j<line_info[i+line_max].kaigyou_max;j++){
          // Each break entry needs two bytes inside the data; a negative offset from a high top
          // byte is rejected.
          if(data.length<=p_line+1||p_line<0){
          System.out.println("format err:" + p_line + " " + data.length);return -1;}
          line_info[i+line_max].kaigyou_pos[j]=(data[p_line]&0xff)+((data[p_line+1]<<8)&0xff00);
          p_line+=2;

        }
      }

      line_max += i_num;
    }
    else {
      System.out.println("data format error:" + n + " " + (data[0] & 0xff) + " " + (data[1] & 0xff));
      return -1;
    }
    return 1;
  }
  int lastx;
  /**
   * Rebuilds line_info from scratch: image pn becomes page p - 1, image hn page p and image nn
   * page p + 1, appended in that order. A negative pn adds one placeholder tagged with page p
   * instead, and a negative nn adds nothing. A page whose data fails is loaded by
   * read_info_picture, which for the current page also adds placeholders for p - 1 and p + 1
   * around it. Always returns 1 and leaves ok at 1.
   */
  int read_info(int p,int hn,int pn,int nn) {   
    int ret;
    ok = 0;
    line_max = 0;

    if(pn>=0){
      ret=read_info_sub(pn,p-1,0);
      if(ret<0){read_info_picture(p-1, mhe.mheview.novel.get_image_pic_mode(p-1, 0));}
    } 
    else{set_dummy_line(p);}

    is_sasie=0;
    ret=read_info_sub(hn,p,1);
    // A current page without data gets empty header and footer rectangles and is_sasie set to 1.
    if(ret<0){
      read_info_picture(p, mhe.mheview.novel.get_image_pic_mode(p, 0));
        header_obj.x1=0;
        header_obj.y1=0;
        header_obj.x2=0;
        header_obj.y2=0;
        footer_obj.x1=0;
        footer_obj.y1=0;
        footer_obj.x2=0;
        footer_obj.y2=0;
        header_ed=0;
        footer_st=10000;
     is_sasie=1;
    }

    if(nn>=0){
     ret=read_info_sub(nn,p+1,0);
     if(ret<0){read_info_picture(p+1, mhe.mheview.novel.get_image_pic_mode(p+1, 0));}
    }
    ok = 1;
    return 1;
  }

  /**
   * Estimates a page's background colour as the most frequent bright colour among pixels sampled
   * every 5 pixels along the middle row and middle column. A pixel counts as bright when the mean
   * of red, green and blue exceeds 200, and its alpha is dropped. With no image, an empty image or
   * fewer than 20 bright samples it returns white, 0xffffff; otherwise the winning colour as
   * 0xRRGGBB.
   */
  int get_haikei_color(Bitmap img) {
    if (img == null) {
      return 0xffffff;
    }
    int w = img.getWidth();
    int h = img.getHeight();
    if (w <= 0 || h <= 0) {
      return 0xffffff;
    }
    // One sample per 5 pixels on each axis is at most (w + h) / 5 + 2 samples, so the array cannot
    // overflow; unused slots keep -1.
    int sample_max = (w + h) / 5 + 2;
    int[] samples = new int[sample_max];
    for (int i = 0; i < sample_max; i++) {
      samples[i] = -1;
    }
    int count = 0;
    // sample bright pixels along the middle row and the middle column
    int cy = h / 2;
    for (int px = 0; px < w; px += 5) {
      int pixel = img.getPixel(px, cy);
      if (((pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff)) / 3 > 200) {
        samples[count] = pixel & 0xffffff;
        count++;
      }
    }
    int cx = w / 2;
    for (int py = 0; py < h; py += 5) {
      int pixel = img.getPixel(cx, py);
      if (((pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff)) / 3 > 200) {
        samples[count] = pixel & 0xffffff;
        count++;
      }
    }
    if (count < 20) {
      return 0xffffff;
    }
    // Colours are never negative, so sorting moves the unused -1 slots to the front and groups
    // equal colours into runs, and s then skips those slots; with at least 20 samples s stays
    // inside the array.
    Arrays.sort(samples);
    int s;
    for (s = 0; s < sample_max && samples[s] == -1; s++) {}
    // pick the most frequent sampled color
    int color = samples[s];
    int best = -1;
    // run counts the repeats after the first element of each run, and best <= run lets a later run
    // win a tie: sorted runs of two 0xf0f0f0 and two 0xfafafa both score 1, and 0xfafafa is kept.
    while (true) {
      int e = s + 1;
      if (e >= sample_max) {
        break;
      }
      int run = 0;
      while (samples[s] == samples[e]) {
        e++;
        run++;
        if (e >= sample_max) {
          break;
        }
      }
      if (best <= run) {
        color = samples[s];
        best = run;
      }
      if (e + 1 >= sample_max) {
        break;
      }
      s = e;
    }
    System.out.println("color get:" + color);
    return color;
  }


  /**
   * Scratch objects reused by every draw call instead of allocating per entry; each call
   * overwrites them.
   */
  Paint filter_p=new Paint();
    Matrix gmtx = new Matrix();
    float[] fmtx=new float[9];
    Rect src=new Rect();
    Rect dst=new Rect();


  /**
   * Draws the whole error image scaled into a square whose side is the smaller of ww and hh, with
   * its top-left corner at xx, yy.
   */
  void draw_error_image(Canvas canvas,int xx,int yy,int ww,int hh){
    Bitmap img=mhe.mheview.novel.err_img;
    src.set(0, 0, img.getWidth(), img.getHeight());
    if(ww>hh){ww=hh;}
    dst.set(xx, yy,xx+ww,yy+ww);
        canvas.drawBitmap(img, src, dst, null);
  }
  /**
   * Draws the part of img given by ssx1, ssy1, sww, shh in analysis coordinates, where the page
   * was analysed at cwx by cwy, into the rectangle at xx, yy of size ww by hh. rx and ry turn
   * analysis units into bitmap pixels: with a 2000-pixel-wide bitmap and cwx 1000, ssx1 100
   * becomes pixel 200.
   */
  void xxxxxxdrawScaledImage(Canvas canvas, int page,Bitmap img,int xx, int yy, int ww, int hh,int ssx1,int ssy1,int sww,int shh,int cwx,int cwy){
    filter_p.setAntiAlias(true);
    filter_p.setFilterBitmap(true);
    int wx1=img.getWidth();
    int wy1=img.getHeight();
    float rx=(float)wx1/(float)cwx;
    float ry=(float)wy1/(float)cwy;
    int sx=(int)((float)ssx1*rx);
    int sy=(int)((float)ssy1*ry);
    int sx2=(int)((float)sww*rx);
    int sy2=(int)((float)shh*ry);
    src.set(sx, sy, sx+sx2, sy+sy2);
    dst.set(xx, yy,xx+ww,yy+hh);
        canvas.drawBitmap(img, src, dst, filter_p);
  }

  /**
   * Scales the source rectangle as above, tilts the drawn strip by the slope kakudo / 10000 and,
   * when haikei is set, draws it with inverted colours. For a nonzero slope the source and
   * destination grow to the bounding box of the tilted strip, the clip covers x from xx to xx + ww
   * and y from yy to the bottom of that box, and the canvas matrix becomes translate, rotate by
   * atan of the slope, translate. save and restore keep the clip and matrix from reaching later
   * drawing.
   */
  void drawScaledImage_rotate(Canvas canvas, int page,Bitmap img,int xx, int yy, int ww, int hh,int ssx1,int ssy1,int sww,int shh,int cwx,int cwy,int kakudo,boolean haikei){
    filter_p.setAntiAlias(true);
    filter_p.setFilterBitmap(true);
    canvas.save();
    // Only the vertical translation, index 5 of the matrix values, is carried into the new matrix;
    // any horizontal translation or scale of the canvas is dropped.
    canvas.getMatrix().getValues(fmtx);
    float matty=fmtx[5];
    int wx1=img.getWidth();
    int wy1=img.getHeight();
    float rx=(float)wx1/(float)cwx;
    float ry=(float)wy1/(float)cwy;
    int sx=(int)((float)ssx1*rx);
    int sy=(int)((float)ssy1*ry);
    int sx2=(int)((float)sww*rx);
    int sy2=(int)((float)shh*ry);
    // slope in 1/10000 units
    double kakudo_d=(double)kakudo;
    kakudo_d/=10000.0;
    // Unrotated source width, kept because sx2 is overwritten below.
    int sxx=(int)((float)sww*rx);
    int dst_x=xx;
    int dst_y=yy;
    int dst_w=ww;
    int dst_h=hh;
    // For a positive slope with theta = atan(slope), the source top moves down by sxx * sin(theta)
    // + 1, since cos(pi/2 - theta) equals sin(theta), and the destination moves down by ww *
    // sin(theta). Example: kakudo 100 is slope 0.01, about 0.573 degrees, so a 1000-wide strip
    // shifts down by about 10.
    if(kakudo>0){
     sy=(int)((double)sy+(double)sxx*Math.cos(Math.PI/2-Math.atan(kakudo_d))+1.0);
     sx2=(int)((double)sy2*Math.sin(Math.atan(kakudo_d))+(double)sxx*Math.cos(Math.atan(kakudo_d)));
     sy2=(int)((double)sxx*Math.sin(Math.atan(kakudo_d))+(double)sy2*Math.cos(Math.atan(kakudo_d)));
     dst_y=(int)((double)yy+(double)ww*Math.sin(Math.atan(kakudo_d)));
     dst_h=(int)((double)ww*Math.sin(Math.atan(kakudo_d))+(double)hh*Math.cos(Math.atan(kakudo_d)));
     dst_w=(int)((double)hh*Math.sin(Math.atan(kakudo_d))+(double)ww*Math.cos(Math.atan(kakudo_d)));
      
    }
    // A negative slope grows the box to the left instead: sx and dst_x move left by the height
    // times sin(-theta), and the vertical position stays.
    if(kakudo<0){
      sx=(int)((double)sx-(double)sy2*Math.sin(-Math.atan(kakudo_d)));
      sx2=(int)((double)sy2*Math.sin(-Math.atan(kakudo_d))+(double)sxx*Math.cos(-Math.atan(kakudo_d)));
     sy2=(int)((double)sy2*Math.cos(-Math.atan(kakudo_d))+(double)sxx*Math.sin(-Math.atan(kakudo_d)));
     dst_x=(int)((double)xx-(double)hh*Math.sin(-Math.atan(kakudo_d)));
     dst_w=(int)((double)hh*Math.sin(-Math.atan(kakudo_d))+(double)ww*Math.cos(-Math.atan(kakudo_d)));
     dst_h=(int)((double)hh*Math.cos(-Math.atan(kakudo_d))+(double)ww*Math.sin(-Math.atan(kakudo_d)));
    }
    src.set(sx, sy, sx+sx2, sy+sy2);
    dst.set(0,0,dst_w,dst_h);

    gmtx.reset();

    AndroidBug.clip_area_replace(canvas, xx,yy,xx+ww, dst_y+dst_h,Region.Op.REPLACE);
    double angle_deg=Math.atan(kakudo_d);
    angle_deg*=180.0;
    angle_deg/=Math.PI;
    gmtx.setTranslate(0, matty);

    // postRotate turns about the origin, so the strip is rotated before the final translation
    // places it at dst_x, dst_y.
    gmtx.postRotate((float)(angle_deg));

    gmtx.postTranslate((float)dst_x, (float)dst_y);
    canvas.setMatrix(gmtx);
    if(haikei){
 try{

    int w=src.right-src.left;
        int h=src.bottom-src.top;
        // Copies only the source rectangle into a new ARGB_8888 bitmap so src can then cover that
        // bitmap whole; on any exception or out-of-memory error the message is printed and the
        // original bitmap is drawn uninverted.
        int[] tmppix=new int[w*h];
        img.getPixels(tmppix, 0, w, src.left, src.top, w, h);
        // invert colors for the reversed background mode
        for(int ci=0;ci<tmppix.length;ci++){
          // The complement also flips alpha, so alpha is forced back to 0xff: 0xff102030 becomes
          // 0xffefdfcf.
          tmppix[ci]=0xff000000|~tmppix[ci];
          tmppix[ci]&=0xffffffff;
        }
        Bitmap workimg=Bitmap.createBitmap(tmppix, w, h, Bitmap.Config.ARGB_8888);
        if(workimg!=null){img=workimg;
          src.top=0;
          src.left=0;
          src.right=w;
          src.bottom=h;
        }
        }catch(Exception e){System.out.println("ana error:"+e);
        }catch(OutOfMemoryError me){System.out.println("ana error outofmemory:"+me);}
    }
        canvas.drawBitmap(img, src, dst, filter_p);
        canvas.restore();

  }

  /**
   * Capacity of line_info and of every format_data array; format stops once its output reaches
   * this many entries.
   */
  int line_max_num = 1000;
  /**
   * Number of output entries format produced from lines of the requested page.
   */
  int page_line_max;
  /**
   * Screen x of the leftmost entry of each column drawn by the last draw_line_info call, with
   * line_x_draw_screen_max slots in use.
   */
  int[]line_x_draw_screen = new int[500];
  int line_x_draw_screen_max = 0;

  /**
   * Output of format, one index per placed piece: x1..y2 give its size in layout units, scaled by
   * size_percent when drawn; sx1..sy2 the source rectangle in analysis coordinates; x the offset
   * of its column, larger x drawn further left; y its top; line_no its output column; type the
   * source style, 1 for pictures; style 1 for a picture strip scaled to screen height.
   */
  public class format_data_c {
    int line_max=0;
    int[] x1 = new int [line_max_num];
    int[] x2 = new int [line_max_num];
    int[] y1 = new int [line_max_num];
    int[] y2 = new int [line_max_num];
    int[] sx1 = new int [line_max_num];
    int[] sx2 = new int [line_max_num];
    int[] sy1 = new int [line_max_num];
    int[] sy2 = new int [line_max_num];
    int[] x=new int [line_max_num];
    int[] y=new int [line_max_num];
    int[] line_no =new int[line_max_num];
    int[] page = new int[line_max_num];
    int[] line_center = new int[line_max_num];
    int[] style=new int[line_max_num];
    int[] type=new int[line_max_num];
    int[] katamuki=new int[line_max_num];
    int[] orgy=new int[line_max_num];
    int[] ana_wx=new int[line_max_num];
    int[] ana_wy=new int[line_max_num];
  }
  format_data_c format_data;
  int format_ok = 0; 
  /**
   * Number of output columns of the last format.
   */
  int ver_line_max;
  /**
   * Reflows line_info into format_data as columns at most sy units high, for page file_no at zoom
   * size_percent. ofs_y is the fill height of the current column and ofs_x its offset; a text line
   * that would overflow is split at one of its break positions and continues at the top of a new
   * column. A line with nonzero kaigyou, or one followed by a line that cannot start in the space
   * left, closes the column, and each picture strip forms a column of its own. It stops with what
   * it has at line_max_num entries, and sets format_ok unless line_max is 0.
   */
  void format(int file_no,int sx,int sy,int size_percent) {
    System.out.println("scr"+sx+" "+sy);
// Width of one picture strip and of the gap before a picture: a tenth of the screen width, so 100
// for sx 1000.
int rikan_x=sx/10;


    int line_no = 0;
    int i;
    format_ok = 0;
    page_line_max = 0;
    ver_line_max = 0;
    if (line_max <= 0) {
      return;
    }
    if (ok == 0) {
      System.out.println("no format");
      format_ok = 1;
      return;
    }
    format_data = new format_data_c();
    format_data.line_max = 0;

    // A line continuing the previous column starts 4 units higher, overlapping it; a line that
    // starts fresh is moved down by its indent instead.
    int ofs_indent = 4;
    int ofs_x = 0;
    int ofs_y = 0;
    boolean f_newline=true;

    int split_y, width_right;

    for (i = 0; i < line_max; i++) {
       format_data.katamuki[format_data.line_max]=line_info[i].katamuki;
       format_data.orgy[format_data.line_max]=line_info[i].line_obj.y1-line_info[i].indent;

      if(f_newline==true){ofs_y+=line_info[i].indent;}else{
        ofs_y-=ofs_indent;
      }

      // Source height still to place; the while loop places pieces of a text line until it is used
      // up, and pictures skip it.
      int line_rest_x = line_info[i].line_obj.y2-line_info[i].line_obj.y1;
      int ed_flag1 = 0;
      width_right = line_info[i].width_right;

      int tmp_sub_ofs = 0;
      while (line_rest_x > 0 && line_info[i].style != 1) {
      if (line_rest_x+ofs_y > sy) {
        // split the line at the last break position that still fits
        int tmp_sub_y = sy-ofs_y;
        int k;

        // k stops at the first break whose next break already reaches the space left, which is the
        // last break below it, or at 0 when even the first reaches it; if none reaches it the rest
        // is placed whole below. Example: y1 0, y2 900, breaks 200, 400, 600, 800, sy 500 and an
        // empty column give k 1, a piece from 0 to 400, then 400 to 900 fitting the next column.
        for (k = 0; k < line_info[i].kaigyou_max; k++) {
          if (tmp_sub_y <= line_info[i].kaigyou_pos[k]-line_info[i].line_obj.y1-tmp_sub_ofs) {break;}
          if (k < line_info[i].kaigyou_max-1) {
            if (tmp_sub_y <= line_info[i].kaigyou_pos[k+1]-line_info[i].line_obj.y1-tmp_sub_ofs) {
              break;
            }
          }
        }
        if (k < line_info[i].kaigyou_max) {
          format_data.ana_wx[format_data.line_max]=line_info[i].ana_wx;
          format_data.ana_wy[format_data.line_max]=line_info[i].ana_wy;

          format_data.x1[format_data.line_max] = line_info[i].line_obj.x1;
          format_data.x2[format_data.line_max] = line_info[i].line_obj.x2;
          format_data.y1[format_data.line_max] = line_info[i].line_obj.y1+tmp_sub_ofs;
          format_data.y2[format_data.line_max] = line_info[i].kaigyou_pos[k];
          format_data.sx1[format_data.line_max] = format_data.x1[format_data.line_max];
          format_data.sx2[format_data.line_max] = format_data.x2[format_data.line_max];
          format_data.sy1[format_data.line_max] = format_data.y1[format_data.line_max];
          format_data.sy2[format_data.line_max] = format_data.y2[format_data.line_max];
          format_data.x[format_data.line_max] = ofs_x-line_info[i].center;
          format_data.line_center[format_data.line_max] = line_info[i].center;
          format_data.y[format_data.line_max] = ofs_y;
          format_data.page[format_data.line_max] = line_info[i].page;
          format_data.line_no[format_data.line_max] = line_no;
          format_data.style[format_data.line_max] = 0;
          format_data.type[format_data.line_max] = line_info[i].style;
          split_y = line_info[i].kaigyou_pos[k]-line_info[i].line_obj.y1;
          // A break at or above the line's top would place nothing, so split_y is raised to 1.
          if(split_y<=0){System.out.println("o hieghit");split_y=1;}

          // Only a break beyond the part already placed moves on; otherwise the message is printed
          // and the loop ends without placing the rest of this line.
          if (split_y > tmp_sub_ofs) {
            line_rest_x = line_info[i].line_obj.y2-line_info[i].line_obj.y1-split_y;
            if (line_info[i].page == file_no) {
              page_line_max++;
            }
           format_data.katamuki[format_data.line_max]=line_info[i].katamuki;
       format_data.orgy[format_data.line_max]=line_info[i].line_obj.y1-line_info[i].indent;

            format_data.line_max++;
            if (format_data.line_max >= line_max_num) {
              System.out.println("object over 1 maxkaigyo:"+line_info[i].kaigyou_max+" line:"+(line_info[i].line_obj.y2-line_info[i].line_obj.y1)+" suby:"+split_y);
              format_ok = 1;
              return;
            }
            // Closes the column at once. If any entry of this column, measured as x minus its
            // width, falls below the largest x of the previous column, the whole column shifts by
            // the difference so the two do not overlap on screen: previous maximum 300 and an
            // entry at 320 with width 40 give minx 280, so the column moves by 20.
            int maxx = -100000;
            int minx = 100000;
            for (int i1 = 0; i1 < format_data.line_max; i1++) {
              if (format_data.line_no[i1] == line_no-1) {
                if (maxx < format_data.x[i1]) {
                  maxx = format_data.x[i1];
                }
              }
              if (format_data.line_no[i1] == line_no) {
                int tmpw = format_data.x2[i1]-format_data.x1[i1];
                if (minx > format_data.x[i1]-tmpw) {
                  minx = format_data.x[i1]-tmpw;
                }
              }
            }
            int tmpofs = 0;
            if (minx < maxx) {
              tmpofs = maxx-minx;
              for (int i1 = 0; i1 < format_data.line_max; i1++) {
                if (format_data.line_no[i1] == line_no) {
                  format_data.x[i1] += tmpofs;
                }
              }
            }
            ofs_x += width_right + tmpofs;//ずらした列の次の列も同じだけずらす(ずらさないと次の列と隙間なく重なる)
            line_no++;
            // The next piece starts at the break, at the top of the new column.
            tmp_sub_ofs = split_y;
            ofs_y = 0;
            continue;
          }
          System.out.println("suby error");
          ofs_y=0;

        }
        else {
          format_data.ana_wx[format_data.line_max]=line_info[i].ana_wx;
          format_data.ana_wy[format_data.line_max]=line_info[i].ana_wy;

          format_data.x1[format_data.line_max] = line_info[i].line_obj.x1;
          format_data.x2[format_data.line_max] = line_info[i].line_obj.x2;
          format_data.y1[format_data.line_max] = line_info[i].line_obj.y1+tmp_sub_ofs;
          format_data.y2[format_data.line_max] = line_info[i].line_obj.y2;
          format_data.sx1[format_data.line_max] = format_data.x1[format_data.line_max];
          format_data.sx2[format_data.line_max] = format_data.x2[format_data.line_max];
          format_data.sy1[format_data.line_max] = format_data.y1[format_data.line_max];
          format_data.sy2[format_data.line_max] = format_data.y2[format_data.line_max];
          format_data.x[format_data.line_max] = ofs_x-line_info[i].center;
          format_data.y[format_data.line_max] = ofs_y;
          format_data.page[format_data.line_max] = line_info[i].page;
          format_data.line_center[format_data.line_max] = line_info[i].center;
          format_data.line_no[format_data.line_max] = line_no;
          format_data.style[format_data.line_max] = 0;
          format_data.type[format_data.line_max] = line_info[i].style;
          // ofs_y grows by the height placed; a piece of zero or negative height still advances it
          // by 10.
          ofs_y += line_info[i].line_obj.y2-(line_info[i].line_obj.y1+tmp_sub_ofs);
          if((line_info[i].line_obj.y2-(line_info[i].line_obj.y1+tmp_sub_ofs))<=0){System.out.println("add y is 0");
            ofs_y+=10;
          }

       format_data.katamuki[format_data.line_max]=line_info[i].katamuki;
       format_data.orgy[format_data.line_max]=line_info[i].line_obj.y1-line_info[i].indent;
          format_data.line_max++;
          if (format_data.line_max >= line_max_num) {
            System.out.println("object over 2");
            format_ok = 1;
            return;
          }

          // Look-ahead: if the next line is text whose first break already lies beyond the space
          // left, ed_flag1 closes this column after the current line even when its kaigyou is 0.
          if (i < line_max-1) {
            if (line_info[i+1].line_obj.y2-line_info[i+1].line_obj.y1 > 0 &&
              line_info[i+1].style != 1) {
              if (line_info[i+1].kaigyou_max > 0) {
                if (sy-ofs_y <= line_info[i+1].kaigyou_pos[0]-line_info[i+1].line_obj.y1) {
                  ed_flag1 = 1;
                  System.out.println("point not found kaigyou B");
                }
              }
            }
          }
        }
      }
      else {
        // The rest of the line fits and is placed whole from the last split down to y2.
        format_data.ana_wx[format_data.line_max]=line_info[i].ana_wx;
        format_data.ana_wy[format_data.line_max]=line_info[i].ana_wy;
        format_data.x1[format_data.line_max] = line_info[i].line_obj.x1;
        format_data.x2[format_data.line_max] = line_info[i].line_obj.x2;
        format_data.y1[format_data.line_max] = line_info[i].line_obj.y1+tmp_sub_ofs;
        format_data.y2[format_data.line_max] = line_info[i].line_obj.y2;
        format_data.sx1[format_data.line_max] = format_data.x1[format_data.line_max];
        format_data.sx2[format_data.line_max] = format_data.x2[format_data.line_max];
        format_data.sy1[format_data.line_max] = format_data.y1[format_data.line_max];
        format_data.sy2[format_data.line_max] = format_data.y2[format_data.line_max];
        format_data.x[format_data.line_max] = ofs_x-line_info[i].center;
        format_data.y[format_data.line_max] = ofs_y;
        format_data.page[format_data.line_max] = line_info[i].page;
        format_data.line_center[format_data.line_max] = line_info[i].center;
        format_data.line_no[format_data.line_max] = line_no;
        ofs_y += line_info[i].line_obj.y2-(line_info[i].line_obj.y1+tmp_sub_ofs);
          if((line_info[i].line_obj.y2-(line_info[i].line_obj.y1+tmp_sub_ofs))<=0){System.out.println("add y is 0");
            ofs_y+=10;
          }
        format_data.style[format_data.line_max] = 0;
        format_data.type[format_data.line_max] = line_info[i].style;
       format_data.katamuki[format_data.line_max]=line_info[i].katamuki;
       format_data.orgy[format_data.line_max]=line_info[i].line_obj.y1-line_info[i].indent;

        format_data.line_max++;
        if (format_data.line_max >= line_max_num) {
          System.out.println("object over 3");
          format_ok = 1;
          return;
        }

        // Same look-ahead as in the branch above.
        if (i < line_max-1) {
          if (line_info[i+1].line_obj.y2-line_info[i+1].line_obj.y1 > 0 &&
            line_info[i+1].style != 1) {
            if (line_info[i+1].kaigyou_max > 0) {
              if (sy-ofs_y <= line_info[i+1].kaigyou_pos[0]-line_info[i+1].line_obj.y1) {
                ed_flag1 = 1;
                System.out.println("point not found kaigyou A");
              }
            }
          }
        }
      }
        // Only a successful split continues the loop; every other path leaves it after one pass.
        break;
      
      }

      // A picture after a line with kaigyou 0 first closes that column, then starts rikan_x beyond
      // the previous column's largest x, which is further left on screen.
      if (line_info[i].style == 1) {
if(i>0){
    if(line_info[i-1].kaigyou==0){line_no++;
    System.out.println("pic be ln");
    ofs_y=0;}
}

        int maxx = -100000;
        for (int i1 = 0; i1 < format_data.line_max; i1++) {
          if (format_data.line_no[i1] == line_no-1) {
            if (maxx < format_data.x[i1]) {
              maxx = format_data.x[i1];
            }
          }

        }
        
        int pic_h = (line_info[i].line_obj.y2-line_info[i].line_obj.y1);
        int tmp_x = sy;
        int tmp_shink=0;
        int pic_y;
        // If the screen height at this zoom exceeds the picture height, the picture keeps its size
        // and is centred vertically; otherwise tmp_shink scales it to exactly sy. Example: sy
        // 1600, size_percent 100 and a picture 1000 high give pic_y (1600 - 1000) / 2 = 300.
        if(tmp_x*size_percent/100>pic_h){
          pic_y=(tmp_x*size_percent/100-pic_h)/2*100/size_percent;
          tmp_shink=0;
        }else{
          System.out.println("△△△△△△△");
          tmp_shink=1;
          pic_y=0;
        }
        ofs_x = maxx + rikan_x;

        // Picture width in layout units: divided by the zoom so drawing at size_percent restores
        // the source size, or scaled by sy / pic_h when shrunk.
        tmp_x=line_info[i].line_obj.x2*100/size_percent;
        if(tmp_shink==1){
          tmp_x= line_info[i].line_obj.x2*sy/pic_h;
        }
        int tmp_sub_sub = 0;
        // cut the picture into strips of rikan_x width
        while (tmp_x > 0) {
          if(tmp_shink==1){
            if (tmp_x-(rikan_x)-1>=0) {
              format_data.x1[format_data.line_max] = tmp_x-(rikan_x)-1;
              tmp_sub_sub = 0;
            }
            else {
              format_data.x1[format_data.line_max] = 0;
              tmp_sub_sub = rikan_x-tmp_x+1;
            }
            format_data.x2[format_data.line_max] = tmp_x;
            format_data.y1[format_data.line_max] = 0;
            format_data.y2[format_data.line_max] = sy;
            format_data.ana_wx[format_data.line_max]=line_info[i].ana_wx;
            format_data.ana_wy[format_data.line_max]=line_info[i].ana_wy;
            // Strip edges map back to source pixels by the inverse scale pic_h / sy, and the
            // source keeps the picture's full height.
            format_data.sx1[format_data.line_max] = format_data.x1[format_data.line_max]*pic_h/sy;
            format_data.sx2[format_data.line_max] = format_data.x2[format_data.line_max]*pic_h/sy;
            format_data.sy1[format_data.line_max] = line_info[i].line_obj.y1;
            format_data.sy2[format_data.line_max] = line_info[i].line_obj.y2;          

          }else{    
            
            if (tmp_x-(rikan_x)-1>=0) {
              format_data.x1[format_data.line_max] = tmp_x-(rikan_x)-1;
              tmp_sub_sub = 0;
            }
            else {
              format_data.x1[format_data.line_max] = 0;
              tmp_sub_sub = rikan_x-tmp_x+1;
            }
            format_data.x2[format_data.line_max] = tmp_x;
            // Without shrinking, y1 and y2 are divided by the zoom and the source values
            // multiplied back, so the source rectangle is the picture's own coordinates apart from
            // integer rounding.
            format_data.y1[format_data.line_max] = line_info[i].line_obj.y1*100/size_percent;
            format_data.y2[format_data.line_max] = line_info[i].line_obj.y2*100/size_percent;
            format_data.ana_wx[format_data.line_max]=line_info[i].ana_wx;
            format_data.ana_wy[format_data.line_max]=line_info[i].ana_wy;
            format_data.sx1[format_data.line_max] = format_data.x1[format_data.line_max]*size_percent/100;
            format_data.sx2[format_data.line_max] = format_data.x2[format_data.line_max]*size_percent/100;
            format_data.sy1[format_data.line_max] = format_data.y1[format_data.line_max]*size_percent/100;
            format_data.sy2[format_data.line_max] = format_data.y2[format_data.line_max]*size_percent/100;
          }

          format_data.ana_wx[format_data.line_max]=line_info[i].ana_wx;
          format_data.ana_wy[format_data.line_max]=line_info[i].ana_wy;
          format_data.x[format_data.line_max] = ofs_x-tmp_sub_sub;
          format_data.y[format_data.line_max] = pic_y;
          format_data.page[format_data.line_max] = line_info[i].page;
                    format_data.line_center[format_data.line_max] = 0;
          format_data.line_no[format_data.line_max] = line_no;
          format_data.style[format_data.line_max] = tmp_shink;
          format_data.type[format_data.line_max] = line_info[i].style;
          
       format_data.katamuki[format_data.line_max]=line_info[i].katamuki;
       format_data.orgy[format_data.line_max]=line_info[i].line_obj.y1-line_info[i].indent;
          format_data.line_max++;
          if (format_data.line_max >= line_max_num) {
            System.out.println("object over 4");
            format_ok = 1;
            return;
          }
          if (line_info[i].page == file_no) {
            page_line_max++;
          }
          line_no++;

          ofs_x += rikan_x;
          tmp_x -= rikan_x;
        }

      }

      // Remembered for the next line's start: indent after a line with kaigyou, 4-unit overlap
      // after one without.
      if(line_info[i].kaigyou!=0){f_newline=true;}else{f_newline=false;}
      // Text lines with kaigyou, or a forced end from the look-ahead, close the column with the
      // same overlap correction as a split.
      if((line_info[i].kaigyou!=0&&line_info[i].style !=1)||ed_flag1==1){
         int maxx = -100000;
        int minx=100000;
        for (int i1 = 0; i1 < format_data.line_max; i1++) {
          if (format_data.line_no[i1] == line_no-1) {
            if (maxx < format_data.x[i1]) {
              maxx = format_data.x[i1];
            }
          }
          if (format_data.line_no[i1] == line_no) {
            int tmpw = format_data.x2[i1]-format_data.x1[i1];
            if (minx > format_data.x[i1]-tmpw) {
              minx = format_data.x[i1]-tmpw;
            }
          }

        }
        int tmpofs = 0;
        if(minx<maxx){
        tmpofs = maxx-minx;
        for (int i1 = 0; i1 < format_data.line_max; i1++) {
          if (format_data.line_no[i1] == line_no) {
            format_data.x[i1] += tmpofs;
          }
        }
        }
      if (line_info[i].page == file_no) {
        page_line_max++;
      }
      ofs_x += width_right + tmpofs;//ずらした列の次の列も同じだけずらす(ずらさないと次の列と隙間なく重なる)
      line_no++;
      ofs_y = 0;
  }
      }
    // Column numbers start at 0, so this is the count of columns produced.
    ver_line_max = line_no;
    format_ok = 1;
  }


  /**
   * Draws the columns visible in a view scr_x wide, starting gyo_offset_ms columns after the first
   * column of page file_no; columns advance leftward from scr_x, positions are scaled by
   * size_percent and shifted by add_x - scroll_width and add_y. A first pass finds end_line, the
   * column before the first one that would start left of the view, and the page and column number
   * found there. With a non-null viewpoint_point it stores those two values and returns without
   * drawing entries. Only entries of pages file_no - 1, file_no and file_no + 1 are drawn.
   */
  void draw_line_info(int file_no, Canvas canvas, int gyo_offset_ms,int scr_x, int scr_y,int size_percent,int viewpoint_point[],int scroll_width,int add_x,int add_y,boolean haikei) {
    if(format_ok==0){return;}

      // last line number that may still be drawn
      int end_line=format_data.line_max;

        // The background is filled even for the viewpoint query; haikei inverts each component, so
        // 255, 250, 240 becomes 0, 5, 15.
        if(canvas!=null){canvas.drawColor(haikei?Color.argb(255,(0xff-color_back_r)&0xff,(0xff-color_back_g)&0xff,(0xff-color_back_b)&0xff):Color.argb(255,color_back_r,color_back_g,color_back_b));}

    int start=-1;
    int page_now=-1;
    int gyo_now=-1;
    int i;
    try{
    int line_no=-1;
    int k=0;
    // line_no becomes the output column of the first entry of page file_no, and start below the
    // first entry gyo_offset_ms columns after it.
    for(k=0;k<format_data.line_max;k++){
      if(format_data.page[k]==file_no){line_no=format_data.line_no[k];break;}
    }
    if(k>=format_data.line_max){
      System.out.println("page not found");return;}
    int xm=0;    
    for(k=0;k<format_data.line_max;k++){
      if(format_data.line_no[k]==line_no+gyo_offset_ms){start=k;break;}
    }
    if(start==-1){return;}

    for(i=start;i<format_data.line_max;i++){
     
      if(format_data.line_no[i]>line_no+gyo_offset_ms+1){break;}
      if(format_data.x2[i]-format_data.x1[i]>xm){
        if(format_data.line_no[i]==line_no+gyo_offset_ms+1){
          xm=format_data.x2[i]-format_data.x1[i];
        }
      }
    }

        gyo_now=gyo_offset_ms;
        page_now=file_no;
        int line_now=format_data.line_no[i];
              // Will hold the smallest screen x drawn, starting above any screen position.
              lastx=100000;
        // walk the visible lines to find the page and line shown at the left edge
        int gyo=gyo_offset_ms;
        int page=file_no;
        int last_gyo=gyo_offset_ms;
        int last_page=file_no;
        for(i=start;;i++){
          if(i>=format_data.line_max){last_gyo=gyo;break;}
          // An entry whose scaled offset from the start column puts it left of 0 ends the view:
          // end_line is the column before it and the page is the one counted before that column.
          if(scr_x-(format_data.x[i]-format_data.x[start])*size_percent/100<0){
            end_line=format_data.line_no[i]-1;
            page=last_page;
            break;
          }
          // gyo counts columns within the current page; when an entry from another page appears,
          // counting restarts at 1 for that page.
          if(line_now!=format_data.line_no[i]){
            last_gyo=gyo;
            gyo++;
            line_now=format_data.line_no[i];
            last_page=page;
          }
          if(format_data.page[i]!=page){
            if(format_data.line_no[i]!=line_now){last_page=page;}else{gyo=last_gyo;}
            page=format_data.page[i];
            line_now=format_data.line_no[i];
            last_gyo=gyo;
            gyo=1;
          }
        }
        gyo_now=last_gyo;
        page_now=page;
    }catch(Exception e){}

      // Query mode: the page and column go into elements 0 and 1, and nothing is drawn even if the
      // array is too short.
      if(viewpoint_point!=null){
        if(viewpoint_point.length>=2){
          viewpoint_point[0]=page_now;
          viewpoint_point[1]=gyo_now;  
        }
        return;
      }

    line_x_draw_screen_max=0;
    try{
    int x_start=format_data.x[start];
    int line_no_now=-10000;
    Bitmap lastimg=null;
    Bitmap nextimg=null;
    Bitmap curimg=null;
    boolean limg=false;
    boolean nimg=false;
    boolean cimg=false;
    for(i=start;i<format_data.line_max;i++){
      // Inversion applies only to text entries; pictures keep their own colours.
      boolean haikei_now=(format_data.type[i]==0)?haikei:false;
      boolean is_dummy=false;
      if(format_data.x1[i]==0&&format_data.y1[i]==0&&format_data.x2[i]==1&&format_data.y2[i]==1){haikei_now=false;is_dummy=true;}//skip dummy
      // Each entry is drawn in its own try, so a failure skips only that entry.
      try{
        // Column offset from the start column, scaled and subtracted from scr_x, so later columns
        // move left.
        int xx=scr_x-(format_data.x[i]-x_start)*size_percent/100;
        if(lastx>xx)
        lastx=xx;
        // Stops after the last column inside the view; in the column after it only shrunk picture
        // strips are still drawn.
        if(format_data.line_no[i]>=end_line+1){if(format_data.line_no[i]>=end_line+2||format_data.style[i]==0)break;}
        int yy=format_data.y[i]*size_percent/100;
        int ww=(format_data.x2[i]-format_data.x1[i])*size_percent/100;
        int hh=(format_data.y2[i]-format_data.y1[i])*size_percent/100;
        int ssx=format_data.sx1[i];
        int ssy=format_data.sy1[i];
        int sww=format_data.sx2[i]-format_data.sx1[i];
        int shh=format_data.sy2[i]-format_data.sy1[i];
        // Shifts the source x by the slope times the piece's top y, so a piece split from lower
        // down a tilted line starts further along: y1 3000 and katamuki 50 add 15.
        ssx+=format_data.y1[i]*format_data.katamuki[i]/10000;
        // Records each drawn column's leftmost screen x, opening a new slot whenever the column
        // number changes.
        if(line_no_now!=format_data.line_no[i]){
          line_x_draw_screen[line_x_draw_screen_max]=xx;
          line_x_draw_screen_max++;
          if(line_x_draw_screen_max>line_x_draw_screen.length){
            line_x_draw_screen_max=line_x_draw_screen.length;}
          line_no_now=format_data.line_no[i];
        }else{
          if(line_x_draw_screen[line_x_draw_screen_max-1]>xx)
          {line_x_draw_screen[line_x_draw_screen_max-1]=xx;}
        }

        // Each of the three page bitmaps is fetched at most once per call; a null bitmap draws the
        // error image in the entry's place.
        if(format_data.page[i]==file_no){      
          if(!cimg){curimg=mhe.mheview.novel.get_image_pic_mode(file_no, 0);cimg=true;}
          if(curimg==null){draw_error_image(canvas,xx-scroll_width+add_x,yy+add_y,ww,hh); }
         if(curimg!=null){
           if(canvas!=null&&is_dummy==false)
         drawScaledImage_rotate(canvas,format_data.page[i], curimg,(xx-scroll_width+add_x),(yy+add_y), ww, hh,ssx, ssy,sww,shh,format_data.ana_wx[i],format_data.ana_wy[i],format_data.katamuki[i],haikei_now);}
        }else{
          if(format_data.page[i]==file_no-1){
          if(!limg){lastimg=mhe.mheview.novel.get_image_pic_mode(file_no-1, 0);limg=true;}
          if(lastimg==null){draw_error_image(canvas,xx-scroll_width+add_x,yy+add_y,ww,hh); }
         if(lastimg!=null){
            if(canvas!=null&&is_dummy==false)
         drawScaledImage_rotate(canvas,format_data.page[i], lastimg,(xx-scroll_width+add_x),(yy+add_y), ww, hh,ssx, ssy,sww,shh,format_data.ana_wx[i],format_data.ana_wy[i],format_data.katamuki[i],haikei_now);
          }
          }else{
          if(format_data.page[i]==file_no+1){
          if(!nimg){nextimg=mhe.mheview.novel.get_image_pic_mode(file_no+1, 0);nimg=true;}
          if(nextimg==null){draw_error_image(canvas,xx-scroll_width+add_x,yy+add_y,ww,hh); }
         if(nextimg!=null){
              if(canvas!=null&&is_dummy==false)
         drawScaledImage_rotate(canvas,format_data.page[i], nextimg,(xx-scroll_width+add_x),(yy+add_y), ww, hh,ssx, ssy,sww,shh,format_data.ana_wx[i],format_data.ana_wy[i],format_data.katamuki[i],haikei_now);
          }
          }
        }
        }
        }catch(Exception ec){
          
        }
    }
      }catch(Exception e){}
  }
}
