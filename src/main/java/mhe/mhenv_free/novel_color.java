/*
 * Keeps a table of twenty color slots, each stored as separate alpha, red, green and blue values.
 * Named fields hold the packed ARGB value of each slot for callers to read. init_novel_color fills
 * every slot, and the theme methods overwrite only the background and text slots. Each of these
 * then calls color_setting, which copies the slots into the named fields. set_no_rgba changes only
 * the arrays, so the named fields keep their old values until color_setting runs again.
 */
package mhe.mhenv_free;

public class novel_color {
	/**
	 * Component arrays indexed by the index_ constants below, which cover slots 0 to 19; an index
	 * outside that range throws ArrayIndexOutOfBoundsException.
	 */
	static int[] color_a=new int[20];
	static int[] color_r=new int[20];
	static int[] color_g=new int[20];
	static int[] color_b=new int[20];
	/**
	 * Packed copy written by set_no_rgba; color_setting does not read it and rebuilds the packed
	 * value from the component arrays through get_no_rgba.
	 */
	static int[] color_rgb=new int[20];
	static int index_back=0;
	static int index_moji=1;
	static int index_rubi=2;
	static int index_tyuu=3;
	static int index_pos=4;
	static int index_back_back=5;
	static int index_seek_bar=6;
	static int index_seek_bar_pos=7;
	static int index_seek_button_back=8;
	static int index_seek_button_moji=9;
	static int index_seek_button_waku=10;
	static int index_seek_button_sel=11;
	static int index_button_back=12;
	static int index_button_moji=13;
	static int index_button_waku=14;
	static int index_button_sel=15;
	static int index_search_button_back=16;
	static int index_search_button_moji=17;
	static int index_search_button_waku=18;
	static int index_search_button_sel=19;
	/**
	 * Packed ARGB cache filled by color_setting; each is 0, which is fully transparent black,
	 * until init_novel_color or a theme method has run.
	 */
	static int back=0;
	static int moji=0;
	static int rubi=0;
	static int tyuu=0;
	static int pos=0;
	static int back_back=0;
	static int seek_bar=0;
	static int seek_bar_pos=0;
	static int seek_button_back=0;
	static int seek_button_moji=0;
	static int seek_button_waku=0;
	static int seek_button_sel=0;
	static int button_back=0;	
	static int button_moji=0;	
	static int button_waku=0;	
	static int button_sel=0;	
	static int search_button_back=0;
	static int search_button_moji=0;
	static int search_button_waku=0;
	static int search_button_sel=0;
	static void set_no_rgba(int i,int r,int g,int b,int a){
		color_r[i]=r;
		color_g[i]=g;
		color_b[i]=b;
		color_a[i]=a;
		// Each component is masked to its low 8 bits, so a value of 256 becomes 0 instead of
		// spilling into the next byte.
		color_rgb[i]=((r<<16)&0xff0000)|((a<<24)&0xff000000)|((g<<8)&0xff00)|((b)&0xff);
	}
	static void init_novel_color(){
		set_no_rgba(index_back,255,255,255,255);
		set_no_rgba(index_moji,0,0,0,255);
		set_no_rgba(index_rubi,0,0,0,255);
		set_no_rgba(index_tyuu,255,160,0,255);
		set_no_rgba(index_pos,0,0,128,170);
		set_no_rgba(index_back_back,128,128,128,255);
		set_no_rgba(index_seek_bar,0,0,128,170);
		set_no_rgba(index_seek_bar_pos,0,0,128,220);
		set_no_rgba(index_seek_button_back,150,150,250,200);
		set_no_rgba(index_seek_button_moji,30,30,50,255);
		set_no_rgba(index_seek_button_waku,30,30,255,170);
		set_no_rgba(index_seek_button_sel,220,100,0,170);
		set_no_rgba(index_button_back,220,220,220,200);
		set_no_rgba(index_button_moji,30,30,50,255);
		set_no_rgba(index_button_waku,30,30,255,170);
		set_no_rgba(index_button_sel,220,100,0,170);
		set_no_rgba(index_search_button_back,220,220,220,200);
		set_no_rgba(index_search_button_moji,30,30,50,255);
		set_no_rgba(index_search_button_waku,30,30,255,170);
		set_no_rgba(index_search_button_sel,220,100,0,170);
		color_setting();
	}
	static void color_setting(){
		back=get_no_rgba(index_back);
		moji=get_no_rgba(index_moji);
		rubi=get_no_rgba(index_rubi);
		tyuu=get_no_rgba(index_tyuu);
		pos=get_no_rgba(index_pos);
		back_back=get_no_rgba(index_back_back);
		seek_bar=get_no_rgba(index_seek_bar);
		seek_bar_pos=get_no_rgba(index_seek_bar_pos);
		seek_button_back=get_no_rgba(index_seek_button_back);
		seek_button_moji=get_no_rgba(index_seek_button_moji);
		seek_button_waku=get_no_rgba(index_seek_button_waku);
		seek_button_sel=get_no_rgba(index_seek_button_sel);
		button_back=get_no_rgba(index_button_back);	
		button_moji=get_no_rgba(index_button_moji);
		button_waku=get_no_rgba(index_button_waku);
		button_sel=get_no_rgba(index_button_sel);
		search_button_back=get_no_rgba(index_search_button_back);
		search_button_moji=get_no_rgba(index_search_button_moji);
		search_button_waku=get_no_rgba(index_search_button_waku);
		search_button_sel=get_no_rgba(index_search_button_sel);
		// After the copy, three seek slots are overwritten in both the arrays and the fields, so
		// the values init_novel_color gives these slots never reach the fields, and every theme
		// change reapplies these fixed values.
		set_no_rgba(index_seek_button_waku,0,70,255,230);
		seek_button_waku=get_no_rgba(index_seek_button_waku);
		set_no_rgba(index_seek_bar,0,70,198,230);
		seek_bar=get_no_rgba(index_seek_bar);
		set_no_rgba(index_seek_bar_pos,0,70,148,180);
		seek_bar_pos=get_no_rgba(index_seek_bar_pos);
	}
	static int get_no_rgba(int i){
		// The masked bytes do not overlap, so + gives the same result as |; for example
		// (r0,g0,b128,a170) gives 0xAA000080, which is a negative int because the alpha byte sets
		// the sign bit.
		return ((color_a[i]<<24)&0xff000000)+
		((color_r[i]<<16)&0xff0000)+
		((color_g[i]<<8)&0xff00)+
		(color_b[i]&0xff);
	}
	/**
	 * Each theme method sets only the background, text and ruby slots (plus tyuu in the other
	 * themes), then refreshes every named field through color_setting.
	 */
	static void white_color(){
		set_no_rgba(index_back,255,255,255,255);
		set_no_rgba(index_moji,0,0,0,255);
		set_no_rgba(index_rubi,0,0,0,255);
		color_setting();
	}
	static void black_color(){
		set_no_rgba(index_back,0,0,0,255);
		set_no_rgba(index_moji,230,230,230,255);
		set_no_rgba(index_rubi,230,230,230,255);
		set_no_rgba(index_tyuu,255,160,0,255);
		color_setting();
	}
	static void yellow_color(){
		set_no_rgba(index_back,235,220,190,255);
		set_no_rgba(index_moji,15,15,35,255);
		set_no_rgba(index_rubi,15,15,35,255);
		set_no_rgba(index_tyuu,255,160,0,255);
		color_setting();
	}
	static void black_red(){
		set_no_rgba(index_back,0,0,0,255);
		set_no_rgba(index_moji,255,0,0,255);
		set_no_rgba(index_rubi,255,0,0,255);
		set_no_rgba(index_tyuu,255,160,0,255);
		color_setting();
	}
	static void blue_white(){
		set_no_rgba(index_back,0,0,120,255);
		set_no_rgba(index_moji,255,255,255,255);
		set_no_rgba(index_rubi,255,255,255,255);
		set_no_rgba(index_tyuu,255,160,0,255);
		color_setting();
	}

}
