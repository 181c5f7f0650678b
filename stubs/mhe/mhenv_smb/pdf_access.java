/*
 * Keeps one open PDF at a time: every PDF method goes through doc(), which reuses the document
 * while the file name matches and otherwise closes it and loads the new one, hence the
 * synchronized methods. Fonts stay cached by path until DeleteFT_java, while each RAR call opens
 * its archive anew.
 */
package mhe.mhenv_smb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

// stubs/: 連携アプリmhe.mhenv_smbのプラグインクラスのかわり(mhenv本体のplugin.javaがjarから読み込み、リフレクションで呼ぶ)
// 本物はMuPDF/unrar/FreeTypeのネイティブ部品 ここではPDFはApache PDFBox、RARはjunrar、文字はJDKのフォントで処理する
// テストのクラスパスには置かず、pom.xmlがtarget/companion/mhenv_smb.jar(assets/libmupdf.zipも入れる)にする
// 座標はページ単位で左上が原点 soはプラグインが展開したライブラリのパス(本物はこれを読み込む ここでは有無だけ調べる)
// searchPage: 一致ごとに "x1 y1 x2 y2\n\0"  getOutlineInternal: 見出しごとに "段階\tページ(0から)\t題\n"
// getPageLinksInternal: リンクごとに "x1 y1 x2 y2 ページ\n"
public class pdf_access {
	String doc_fn;
	PDDocument doc;
	PDFRenderer renderer;
	HashMap<String, Font> fonts = new HashMap<String, Font>();

	//ライブラリがなければ本物と同じく使えない
	static void need(String so) throws IOException {
		if(so == null || !new File(so).isFile()) throw new IOException("library not found:" + so);
	}

	//開いている文書 別のファイルなら開き直す
	synchronized PDDocument doc(String fn, String so) throws IOException {
		need(so);
		if(doc != null && fn.equals(doc_fn)) return doc;
		destroy();
		doc = Loader.loadPDF(new File(fn));
		renderer = new PDFRenderer(doc);
		doc_fn = fn;
		return doc;
	}

	public synchronized void destroy(){
		try{
			if(doc != null) doc.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		doc = null;
		renderer = null;
		doc_fn = null;
	}

	//アセットのzip(またはAPK)からentryをdstへ取り出す
	public int copy_library(String dst, String src, String entry, Context c){
		try(ZipFile z = new ZipFile(src)){
			ZipEntry e = z.getEntry(entry);
			if(e == null) return -1;
			File f = new File(dst);
			f.getParentFile().mkdirs();
			try(InputStream in = z.getInputStream(e); OutputStream out = new FileOutputStream(f)){
				in.transferTo(out);
			}
			return 0;
		}catch(IOException e){
			e.printStackTrace();
			return -1;
		}
	}

	public synchronized int get_page_max(String fn, String so){
		try{
			return doc(fn, so).getNumberOfPages();
		}catch(IOException e){
			e.printStackTrace();
			return -1;
		}
	}

	public synchronized Boolean needsPasswordInternal(String fn, String so){
		try{
			doc(fn, so);
			return false;
		}catch(InvalidPasswordException e){
			return true;
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}

	static PointF size(PDPage p){
		PDRectangle r = p.getCropBox();
		if(p.getRotation() % 180 != 0) return new PointF(r.getHeight(), r.getWidth());
		return new PointF(r.getWidth(), r.getHeight());
	}

	public synchronized PointF get_page_size(String fn, int page, String so) throws IOException {
		return size(doc(fn, so).getPage(page));
	}

	//ページをpw×phに拡大した画像の(px,py)からbw×bhをbmpに描く
	public synchronized int draw_page(String fn, int page, Bitmap bmp, int pw, int ph, int px, int py, int bw, int bh, String so) throws IOException {
		// Returns the fixed value 1 whenever drawing finishes; failures leave as exceptions.
		PointF s = size(doc(fn, so).getPage(page));
		bw = Math.min(bw, bmp.getWidth());
		bh = Math.min(bh, bmp.getHeight());
		BufferedImage img = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		//PDFBoxは背景色でページを消してから描く
		g.setBackground(Color.WHITE);
		g.clearRect(0, 0, bw, bh);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.translate(-px, -py);
		renderer.renderPageToGraphics(page, g, pw / s.x, ph / s.y);
		g.dispose();
		int[] pix = img.getRGB(0, 0, bw, bh, null, 0, bw);
		bmp.setPixels(pix, 0, bw, 0, 0, bw, bh);
		return 1;
	}

	//ページの文字と位置(区切りはnull)
	class page_text extends PDFTextStripper {
		StringBuilder sb = new StringBuilder();
		List<TextPosition> pos = new ArrayList<TextPosition>();
		@Override
		protected void writeString(String text, List<TextPosition> tps){
			for(TextPosition tp : tps){
				for(int i = 0; i < tp.getUnicode().length(); i++){
					sb.append(tp.getUnicode().charAt(i));
					pos.add(tp);
				}
			}
		}
		@Override
		protected void writeWordSeparator(){
			sb.append(' ');
			pos.add(null);
		}
		@Override
		protected void writeLineSeparator(){
			sb.append('\n');
			pos.add(null);
		}
	}

	public synchronized String searchPage(String fn, String word, int page, String so) throws IOException {
		PDDocument d = doc(fn, so);
		if(word == null || word.length() == 0) return null;
		page_text t = new page_text();
		t.setSortByPosition(true);
		t.setStartPage(page + 1);
		t.setEndPage(page + 1);
		t.getText(d);
		StringBuilder ret = new StringBuilder();
		String s = t.sb.toString();
		for(int i = 0; i + word.length() <= s.length(); i++){
			if(!s.regionMatches(true, i, word, 0, word.length())) continue;
			float x1 = Float.MAX_VALUE, y1 = Float.MAX_VALUE, x2 = -Float.MAX_VALUE, y2 = -Float.MAX_VALUE;
			for(int j = i; j < i + word.length(); j++){
				TextPosition tp = t.pos.get(j);
				if(tp == null) continue;
				x1 = Math.min(x1, tp.getXDirAdj());
				y1 = Math.min(y1, tp.getYDirAdj() - tp.getHeightDir());
				x2 = Math.max(x2, tp.getXDirAdj() + tp.getWidthDirAdj());
				y2 = Math.max(y2, tp.getYDirAdj());
			}
			ret.append(x1 + " " + y1 + " " + x2 + " " + y2 + "\n\0");
		}
		return ret.length() == 0 ? null : ret.toString();
	}

	int dest_page(PDDestination dst) throws IOException {
		if(dst instanceof PDNamedDestination) dst = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination)dst);
		if(!(dst instanceof PDPageDestination)) return -1;
		return ((PDPageDestination)dst).retrievePageNumber();
	}

	//ページのリンク {x1,y1,x2,y2,行き先のページ}
	List<float[]> links(String fn, int page, String so) throws IOException {
		PDPage p = doc(fn, so).getPage(page);
		PDRectangle c = p.getCropBox();
		List<float[]> ret = new ArrayList<float[]>();
		for(PDAnnotation a : p.getAnnotations()){
			if(!(a instanceof PDAnnotationLink)) continue;
			PDAnnotationLink l = (PDAnnotationLink)a;
			PDDestination dst = l.getDestination();
			if(dst == null && l.getAction() instanceof PDActionGoTo) dst = ((PDActionGoTo)l.getAction()).getDestination();
			int to = dest_page(dst);
			if(to < 0) continue;
			PDRectangle r = l.getRectangle();
			ret.add(new float[]{r.getLowerLeftX() - c.getLowerLeftX(), c.getUpperRightY() - r.getUpperRightY(),
					r.getUpperRightX() - c.getLowerLeftX(), c.getUpperRightY() - r.getLowerLeftY(), to});
		}
		return ret;
	}

	public synchronized Integer getPageLink(String fn, int page, float x, float y, String so) throws IOException {
		for(float[] l : links(fn, page, so)){
			if(x >= l[0] && y >= l[1] && x <= l[2] && y <= l[3]) return (int)l[4];
		}
		return -1;
	}

	public synchronized String getPageLinksInternal(String fn, int page, String so) throws IOException {
		StringBuilder sb = new StringBuilder();
		for(float[] l : links(fn, page, so)) sb.append(l[0] + " " + l[1] + " " + l[2] + " " + l[3] + " " + (int)l[4] + "\n");
		return sb.toString();
	}

	void outline(PDOutlineNode n, int lv, StringBuilder sb) throws IOException {
		for(PDOutlineItem it : n.children()){
			PDPage p = it.findDestinationPage(doc);
			sb.append(lv).append('\t').append(p == null ? -1 : doc.getPages().indexOf(p)).append('\t').append(it.getTitle()).append('\n');
			outline(it, lv + 1, sb);
		}
	}

	public synchronized String getOutlineInternal(String fn, String so) throws IOException {
		PDDocument d = doc(fn, so);
		if(d.getDocumentCatalog().getDocumentOutline() == null) return null;
		StringBuilder sb = new StringBuilder();
		outline(d.getDocumentCatalog().getDocumentOutline(), 0, sb);
		return sb.toString();
	}

	public synchronized Boolean hasOutlineInternal(String fn, String so) throws IOException {
		String s = getOutlineInternal(fn, so);
		return s != null && s.length() > 0;
	}

	//---------------- 外部フォント ----------------
	Font font(String path, String so) throws Exception {
		need(so);
		Font f = fonts.get(path);
		if(f == null){
			f = Font.createFont(Font.TRUETYPE_FONT, new File(path));
			fonts.put(path, f);
		}
		return f;
	}

	//chの8bitの濃さをdstの先頭から行ごとに 末尾50byteに行数・幅・左・上(16bit big endian)
	public Integer getFontBitmap_java(byte[] dst, int ch, int style, int w, int h, int align, String path, int ex_w, int bold, int italic, String so){
		try{
			// style, align and ex_w are not used here; only h, bold and italic shape the glyph.
			Font f = font(path, so).deriveFont((bold != 0 ? Font.BOLD : 0) | (italic != 0 ? Font.ITALIC : 0), (float)h);
			FontRenderContext frc = new FontRenderContext(null, true, true);
			GlyphVector gv = f.createGlyphVector(frc, new String(Character.toChars(ch)));
			Rectangle b = gv.getPixelBounds(frc, 0, 0);
			int bw = Math.max(b.width, 0), rows = Math.max(b.height, 0);
			if(bw * rows > dst.length - 50) rows = (bw == 0) ? 0 : (dst.length - 50) / bw;
			java.util.Arrays.fill(dst, (byte)0);
			if(bw > 0 && rows > 0){
				BufferedImage img = new BufferedImage(bw, rows, BufferedImage.TYPE_BYTE_GRAY);
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.WHITE);
				g.fill(gv.getOutline(-b.x, -b.y));
				g.dispose();
				img.getRaster().getDataElements(0, 0, bw, rows, dst);
			}
			int[] v = {rows, bw, b.x, -b.y};
			for(int i = 0; i < v.length; i++){
				dst[dst.length - 2 - i * 2] = (byte)(v[i] >> 8);
				dst[dst.length - 1 - i * 2] = (byte)v[i];
			}
			return (int)Math.ceil(gv.getGlyphMetrics(0).getAdvance());
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}

	public Integer Font_Exist_java(int ch, int style, int px, String path, String so){
		try{
			// style and px are ignored; only the font file decides the answer.
			return font(path, so).canDisplay(ch) ? 1 : 0;
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}

	public Integer DeleteFT_java(String so){
		// Ignores so and clears only the font cache; an open PDF stays open.
		fonts.clear();
		return 0;
	}

	//---------------- RAR ----------------
	static String entry_name(FileHeader h){
		return h.getFileName().replace('\\', '/');
	}

	//1行に1項目 "名前のUTF-16を4桁の16進で[/]:FATの日時 大きさ \n" (SJIS)
	public byte[] rar_get_list_java(String rar, String so){
		try(Archive a = new Archive(new File(rar))){
			need(so);
			StringBuilder sb = new StringBuilder();
			Calendar t = Calendar.getInstance();
			for(FileHeader h : a.getFileHeaders()){
				for(char c : entry_name(h).toCharArray()) sb.append(String.format("%04x", (int)c));
				if(h.isDirectory()) sb.append('/');
				t.setTimeInMillis(h.getMTime() == null ? 0 : h.getMTime().getTime());
				long fat = ((long)(t.get(Calendar.YEAR) - 1980) << 25) | ((t.get(Calendar.MONTH) + 1) << 21) | (t.get(Calendar.DAY_OF_MONTH) << 16)
						| (t.get(Calendar.HOUR_OF_DAY) << 11) | (t.get(Calendar.MINUTE) << 5) | (t.get(Calendar.SECOND) / 2);
				sb.append(':').append(fat).append(' ').append(h.getFullUnpackSize()).append(" \n");
			}
			return sb.toString().getBytes("SJIS");
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	//keyは一覧の名前の部分 outがnullなら中身を返す そうでなければoutに書く
	public byte[] rar_get_data_java(String rar, byte[] key, String out, String so){
		try(Archive a = new Archive(new File(rar))){
			need(so);
			String k = new String(key, "SJIS");
			if(k.endsWith("/")) k = k.substring(0, k.length() - 1);
			char[] name = new char[k.length() / 4];
			for(int i = 0; i < name.length; i++) name[i] = (char)Integer.parseInt(k.substring(i * 4, i * 4 + 4), 16);
			for(FileHeader h : a.getFileHeaders()){
				if(!entry_name(h).equals(new String(name))) continue;
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				a.extractFile(h, bo);
				if(out != null){
					new File(out).getAbsoluteFile().getParentFile().mkdirs();
					try(OutputStream o = new FileOutputStream(out)){
						bo.writeTo(o);
					}
				}
				return bo.toByteArray();
			}
			return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
