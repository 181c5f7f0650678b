package mhe.mhenv_free;

import android.content.res.AssetManager;

import java.io.InputStream;

public class aozora_gaiji {
	static String[] gaiji_char;
	static String[] gaiji_tyuki;
	static int gaiji_max;
	static int gaiji_ok;

	// [plane][row][cell] -> unicode
	static int[][][] gaiji_jis_all = new int[2][0x5e][0x5e];
	static int gaiji_jis_all_ok = 0;
	
	
	static void get_gaiji_table_jis_all(mhenv env){
		if(gaiji_jis_all_ok != 0){
			return;
		}
		gaiji_jis_all_ok = 1;

		AssetManager ass = env.getResources().getAssets();
		byte[] by = new byte[0x1b7f9];
		InputStream in = null;
		try{
			in = ass.open("ju_table.dat");
			if(in.read(by) < by.length){
				System.out.println("asset read error");
				try{
					in.close();
				} catch(Exception e){
					System.out.println("file close error");
				}
				return;
			}
		} catch(Exception e){
			System.out.println("gaiji_table.dat open error");
			if(in != null){
				try{
					in.close();
				} catch(Exception e2){
				}
			}
			return;
		}
		try{in.close();}catch(Exception e){System.out.println("file close error");}
		String tmp;
		try{
			tmp = new String(by, "UTF-8");
		} catch(Exception e){
			System.out.println("gaiji decode error");
			return;
		}
		int max = tmp.length();
		int ofs = 0;
		while(ofs < max){
			int ofs2 = tmp.indexOf("\n", ofs);
			if(ofs2 < 0){
				break;
			}
			int ofs3 = tmp.indexOf("\t", ofs);
			if((ofs3 < 0) || (ofs3 >= ofs2)){
				break;
			}
			try{
				int code1 = Integer.parseInt(tmp.substring(ofs,ofs3),0x10) ;
				int code2 = Integer.parseInt(tmp.substring(ofs3+1,ofs2),0x10) ;
				int p;
				if(code1 >= 0x8000){
					code1 -= 0x8080;
					p = 1;
				} else {
					p = 0;
				}
				int x = ((code1 >> 0) & 0xff) - 0x20 - 1;
				int y = ((code1 >> 8) & 0xff) - 0x20 - 1;
				gaiji_jis_all[p][y][x] = code2;
				
			} catch(Exception e){
				System.out.println("gaiji error code:" + tmp.substring(ofs,ofs2));
				e.printStackTrace();
				break;
			}
			ofs = ofs2 + 1;
		}
	}

	
	static void get_gaiji_table(mhenv env){

		if(gaiji_ok != 0){
			return;
		}
		gaiji_ok = 1;
		AssetManager ass = env.getResources().getAssets();
		byte[] by = new byte[0x1c2ea];
		InputStream in = null;
		try{
			in = ass.open("gaiji_table.dat");
			if(in.read(by) < by.length){
				System.out.println("asset read error");
				try{
					in.close();
				} catch(Exception e){
					System.out.println("file close error");
				}
				return;
			}
		} catch(Exception e){
			System.out.println("gaiji_table.dat open error");
			if(in != null){
				try{
					in.close();
				} catch(Exception e2){
				}
			}
			return;
		}
		try{in.close();}catch(Exception e){System.out.println("file close error");}
		String tmp;
		try{
			tmp = new String(by, "UTF-8");
		} catch(Exception e){
			System.out.println("gaiji decode error");
			return;
		}
		gaiji_char = new String[3800];
		gaiji_tyuki = new String[3800];
		gaiji_max = 0;
		int max = tmp.length() - 2;
		int ofs2;
		for(int ofs=0;ofs<max;ofs=ofs2+1){
			ofs2 = tmp.indexOf("\n", ofs);
			if(ofs2 < 0){
				break;
			}
			gaiji_char[gaiji_max] = tmp.substring(ofs,ofs+1);
			gaiji_tyuki[gaiji_max] = tmp.substring(ofs+2, ofs2);
			gaiji_max++;
			if(gaiji_max >= 3800){
				break;
			}
		}
	}

	static String[] gaiji_jis_char;
	static String[] gaiji_jis_tyuki;
	static int gaiji_jis_max;
	static int gaiji_jis_ok;
	
	
	static void get_gaiji_jis_table(mhenv env){

		if(gaiji_jis_ok != 0){
			return;
		}
		gaiji_jis_ok = 1;
		AssetManager ass = env.getResources().getAssets();
		byte[] by = new byte[0x12118];
		InputStream in = null;
		try{
			in = ass.open("gaiji_jis.dat");
			if(in.read(by) < by.length){
				System.out.println("asset read error");
				try{
					in.close();
				} catch(Exception e){
					System.out.println("file close error");
				}
				return;
			}
		} catch(Exception e){
			System.out.println("gaiji_jis.dat open error");
			if(in != null){
				try{
					in.close();
				} catch(Exception e2){
				}
			}
			return;
		}
		try{in.close();}catch(Exception e){System.out.println("file close error");}
		String tmp;
		try{
			tmp = new String(by, "UTF-8");
		} catch(Exception e){
			System.out.println("gaiji decode error");
			return;
		}
		gaiji_jis_char = new String[4000];
		gaiji_jis_tyuki = new String[4000];
		gaiji_jis_max = 0;
		int max = tmp.length() - 2;
		int ofs2;
		for(int ofs=0;ofs<max;ofs=ofs2+1){
			ofs2 = tmp.indexOf("\n", ofs);
			if(ofs2 < 0){
				break;
			}
			gaiji_jis_char[gaiji_jis_max] = tmp.substring(ofs,ofs+1);
			gaiji_jis_tyuki[gaiji_jis_max] = tmp.substring(ofs+2, ofs2);
			gaiji_jis_max++;
			if(gaiji_jis_max >= 4000){
				break;
			}
		}
	}

	static String get_gaiji_table(String text){
		text = cut_page_gyou(text);
		for(int i = 0;i<gaiji_max;i++){
			if(text.compareTo(gaiji_tyuki[i]) == 0){
				return gaiji_char[i];
			}
		}
		return null;
	}

	static String get_gaiji_jis(String text){
		int ofs = text.lastIndexOf("第");
		if(ofs < 0){
			return null;
		}
		int ofs2 = text.lastIndexOf("水準");
		if(ofs2 < 0){
			return null;
		}
		if(ofs > ofs2){
			return null;
		}
		ofs2 += 2;
		int length = text.length();
		while(ofs2 < length &&
				(text.charAt(ofs2) == '-'|| ((text.charAt(ofs2) <= '9') && (text.charAt(ofs2) >= '0'))
				)
		){
			ofs2++;
		}
		text = text.substring(ofs,ofs2);
		for(int i = 0;i<gaiji_jis_max;i++){
			if(text.compareTo(gaiji_jis_tyuki[i]) == 0){
				return gaiji_jis_char[i];
			}
		}
		return null;
	}
	
	static String get_gaiji(String gaiji_moji){
		String chr = null;

		if(gaiji_moji.indexOf("水準") >= 0){
			if(gaiji_moji.indexOf("第") >= 0){
				chr = get_gaiji_jis(gaiji_moji);
			}
		}
		if(chr != null){
			return chr;
		}
		return get_gaiji_table(gaiji_moji);
	}


	static String[] gaiji_jis_0213_char;
	static String[] gaiji_jis_0213_tyuki;
	static int gaiji_jis_0213_ok = 0;
	static int gaiji_jis_0213_max = 0;
	
	static void get_gaiji_jis_0213_table(mhenv env){

		if(gaiji_jis_0213_ok != 0){
			return;
		}
		gaiji_jis_0213_ok = 1;
		AssetManager ass = env.getResources().getAssets();
		byte[] by = new byte[0x8694];
		InputStream in = null;
		try{
			in = ass.open("gaiji_jis0213.dat");
			if(in.read(by) < by.length){
				System.out.println("asset read error");
				try{
					in.close();
				} catch(Exception e){
					System.out.println("file close error");
				}
				return;
			}
		} catch(Exception e){
			System.out.println("gaiji_jis0213.dat open error");
			if(in != null){
				try{
					in.close();
				} catch(Exception e2){
				}
			}
			return;
		}
		try{in.close();}catch(Exception e){System.out.println("file close error");}
		String tmp;
		try{
			tmp = new String(by, "UTF-8");
		} catch(Exception e){
			System.out.println("gaiji decode error");
			return;
		}
		gaiji_jis_0213_char = new String[2000];
		gaiji_jis_0213_tyuki = new String[2000];
		gaiji_jis_0213_max = 0;
		int max = tmp.length() - 2;
		int ofs2;
		for(int ofs=0;ofs<max;ofs=ofs2+1){
			ofs2 = tmp.indexOf("\n", ofs);
			if(ofs2 < 0){
				break;
			}
			int ofs3;
			// an entry starting with a backslash runs up to the first space
			if(tmp.charAt(ofs) == '\\'){
				ofs3 = tmp.indexOf(" ",ofs);
				if(ofs3 >= ofs2){
					break;
				}
			} else {
				ofs3 = ofs + 1;
			}
			gaiji_jis_0213_char[gaiji_jis_0213_max] = tmp.substring(ofs,ofs3);
			gaiji_jis_0213_tyuki[gaiji_jis_0213_max] = tmp.substring(ofs3+1, ofs2);
			gaiji_jis_0213_max++;
			if(gaiji_jis_0213_max >= gaiji_jis_0213_char.length){
				break;
			}
		}
		System.out.println("gaiji table 0213 read:"+ gaiji_jis_0213_max);
	}


	static String get_gaiji_unicode(String gaiji_moji){
		int ofs1,ofs2;
		int length;
		long code = 0;

		ofs1 = gaiji_moji.indexOf("U+");
		if(ofs1 < 0){
			ofs1 = gaiji_moji.indexOf("u+");
		}
		if(ofs1 < 0){
			return null;
		}
		length = gaiji_moji.length();
		ofs2 = ofs1+2;
		while(ofs2 < length){
			char chr1 =  gaiji_moji.charAt(ofs2);
			if(((chr1 >= '0') && (chr1 <= '9'))||
					((chr1 >= 'a') && (chr1 <= 'f'))||
					((chr1 >= 'A') && (chr1 <= 'F'))){
			} else {
				break;
			}
			ofs2++;
			if(ofs2 > (ofs1+17)){
				break;
			}
		}
		if(ofs2 > (ofs1+2)){
			try{
				code = Long.parseLong(gaiji_moji.substring(ofs1+2,ofs2),0x10);
			} catch(Exception e){
				System.out.println("gaiji unicode error");
				return null;
			}

			if(code < 0x10000){
				char[] c = new char[1];
				c[0] = (char)code;
				return new String(c);
			} else {
				if(code <= 0x10ffff){
					return new String(Character.toChars((int)code));
				}
				{
					char[] c = new char[4];
					c[0] = (char)(0xffff & code);
					c[1] = (char)(0xffff & (code >> 16));
					c[2] = (char)(0xffff & (code >> 32));
					c[3] = (char)(0xffff & (code >> 48));
					return new String(c);
				}
			}
		}
		return null;
	}

	static String cut_page_gyou(String text){
		int ofs3 = text.lastIndexOf("、");
		if(ofs3 > 0){
			if( text.lastIndexOf("-") < ofs3 ){
				ofs3 = -1;
			}
		}
		if(ofs3 < 0){
			ofs3 = text.lastIndexOf("］");
			if(ofs3 < 0){
				return text;
			}
		}
		int ofs2 = text.indexOf("［＃");
		if(ofs2 < 0){
			return text;
		}
		if(ofs2 >= ofs3){
			return text;
		}
		return text.substring(ofs2+2,ofs3);
	}

	static String get_gaiji_JIS0213(String gaiji_moji){
		
		String org = gaiji_moji;
		gaiji_moji = cut_page_gyou(gaiji_moji);
		if(gaiji_moji.compareTo("感嘆符二つ") == 0){
			return "‼";
		}
		if(gaiji_moji.compareTo("疑問符二つ") == 0){
			return "⁇";
		}
		if(gaiji_moji.compareTo("疑問符感嘆符") == 0){
			return "⁈";
		}
		if(gaiji_moji.compareTo("感嘆符疑問符") == 0){
			return "⁉";
		}
		if(gaiji_moji.indexOf("に濁点") >=0){
			int ofs1 = gaiji_moji.indexOf("「");
			if(ofs1 >= 0){
				int ofs2 = gaiji_moji.indexOf("」");
				if(ofs2 > 0){
					if(ofs1 < (ofs2-1)){
						String c = gaiji_moji.substring(ofs1+1,ofs2);
						return c + "《\u000f" + "1 -2147483648 \u309b 》";
					}
				}
			}
		} else if(gaiji_moji.indexOf("半濁点付き") == 0){
			String add = null;
			if(gaiji_moji.indexOf("平仮名か") >= 0){
				add = "か";
			} else if(gaiji_moji.indexOf("平仮名き") >= 0){
				add = "き";
			} else if(gaiji_moji.indexOf("平仮名く") >= 0){
				add = "く";
			} else if(gaiji_moji.indexOf("平仮名け") >= 0){
				add = "け";
			} else if(gaiji_moji.indexOf("平仮名こ") >= 0){
				add = "こ";
			} else if(gaiji_moji.indexOf("片仮名カ") >= 0){
				add = "カ";
			} else if(gaiji_moji.indexOf("片仮名キ") >= 0){
				add = "キ";
			} else if(gaiji_moji.indexOf("片仮名ク") >= 0){
				add = "ク";
			} else if(gaiji_moji.indexOf("片仮名ケ") >= 0){
				add = "ケ";
			} else if(gaiji_moji.indexOf("片仮名コ") >= 0){
				add = "コ";
			} else if(gaiji_moji.indexOf("片仮名セ") >= 0){
				add = "セ";
			} else if(gaiji_moji.indexOf("片仮名ツ") >= 0){
				add = "ツ";
			} else if(gaiji_moji.indexOf("片仮名ト") >= 0){
				add = "ト";
			} else if(gaiji_moji.indexOf("片仮名ラ") >= 0){
				add = "ラ";
			} else if(gaiji_moji.indexOf("小書き片仮名フ") >= 0){
				return "プ《\u000f" + "1 262144 -100 》";
			}
			if(add != null){
				return add + "《\u000f" + "1 -2147483648 \u309c 》";
			}
		} else {
			String add = null;
			if(gaiji_moji.compareTo("感嘆符三つ") == 0){
				return "\u0002";
			} else if(gaiji_moji.compareTo("疑問符一つ感嘆符二つ") == 0){
				return "\u0003";
			} else if(gaiji_moji.compareTo("始め二重山括弧") == 0){
				return "\u0080";
			} else if(gaiji_moji.compareTo("終わり二重山括弧") == 0){
				return "\u0081";
			} else if(gaiji_moji.compareTo("始め角括弧") == 0){
				return "\u0082";
			} else if(gaiji_moji.compareTo("終わり角括弧") == 0){
				return "\u0083";
			} else if(gaiji_moji.compareTo("始めきっこう（亀甲）括弧") == 0){
				return "〔";
			} else if(gaiji_moji.compareTo("終わりきっこう（亀甲）括弧") == 0){
				return "〕";
			} else if(gaiji_moji.compareTo("米印") == 0){
				return "※";
			} else if(gaiji_moji.compareTo("縦線") == 0){
				return "\u0084";
			} else if(gaiji_moji.compareTo("井げた") == 0){
				return "\u0085";
			} else if(((gaiji_moji.indexOf("小書き平仮名")==0)||
					 (gaiji_moji.indexOf("小書き片仮名")==0))&&
						(gaiji_moji.length() == 7)){
				add = gaiji_moji.substring(6,7);
				return add + "《\u000f" + "1 262144 -100 》";
			} else if(gaiji_moji.compareTo("濁点付き小書き平仮名つ") == 0){
				return "づ《\u000f" + "1 262144 -100 》";
			}
		}
		for(int i = 0;i<gaiji_jis_0213_max;i++){
			if(gaiji_moji.compareTo(gaiji_jis_0213_tyuki[i]) == 0){
				return gaiji_jis_0213_char[i];
			}
		}
		return get_gaiji_jis_all(org);
	}
	
	static String get_gaiji_jis_all(String text){
		int ofs = text.lastIndexOf("、");
		if(ofs < 0){
			return null;
		}
		int ofs2 = text.indexOf("水準",ofs);
		if(ofs2 >= 0){
			ofs = ofs2+1;
		}
		ofs2 = text.indexOf("-",ofs);
		if(ofs2 < 0){
			return null;
		}
		int ofs1 = ofs2+1;
		ofs2 = text.indexOf("-",ofs1);
		if(ofs2 < 0){
			return null;
		}
		int p=-1,x=-1,y=-1;
		try{
			p = Integer.parseInt(
					text.substring(ofs+1,ofs1-1)
					) - 1;
			y = Integer.parseInt(
					text.substring(ofs1,ofs2)
					) - 1;
			x = Integer.parseInt(
					text.substring(ofs2+1,text.length()-1)
					) - 1;
			int u = gaiji_jis_all[p][y][x];
			return (u == 0) ? null : new String(Character.toChars(u));
		} catch(Exception e){
			System.out.println("gaiji error:"+text+"@"+p+"-"+y+"-"+x);
			e.printStackTrace();
		}
		return null;
	}

}
