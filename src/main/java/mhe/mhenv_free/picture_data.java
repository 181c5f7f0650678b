/*
 * Builds a list of the picture files in the folder of a given file and sets now_page to that
 * file's position in the list. get_flip_bmp loads the image at now_page through the image cache,
 * and next_page and before_page move now_page within the list bounds. initial_data must run first,
 * because get_flip_bmp reads list without a null check.
 */
package mhe.mhenv_free;

import java.util.ArrayList;
import java.util.List;

//画像ページ切替用データを取得するクラス
public class picture_data extends page_flip_data {
	List<pic_data> list;
	String data_path;
	//画像ファイルかどうかを判定
	int check_pic_name(String p){
		// Names must be longer than 4 characters, so "a.jpg" is checked and "x.jp" returns -1 at
		// once.
		if(p.length()>4){
			if(novel_data.check_pic_name(p)==1)return 1;
		}
		return -1;
	}
	class pic_data{
		String fn;
		int wx;
		int wy;
	}
	//画像ページ切替用データ数を取得（ファイル数）
	int get_size(){
		int siz=0;
		if(list!=null)siz=list.size();
		return siz;
	}
	//初期データをセット
	//画像の場合→ファイルの個数　のみ　//小説の場合→総行数などを
	//さらにカレントページが初期になるようにセット
	//引数には、現在見ている画像の名前が入っている
	//渡されたファイルのフォルダ内の画像ファイル名のリスト（ArrayList）を作成
	void initial_data(String fn){
		list=new ArrayList<pic_data>();
		String path="";
		// For "dir/sub/a.png" the slash is at 7, giving path "dir/sub/" and fn "a.png"; without a
		// slash, path stays "" and fn is unchanged.
		int dlen=fn.lastIndexOf("/");
		if(dlen>=0){
			path=fn.substring(0,dlen+1);
			fn=fn.substring(dlen+1);
		}
		data_path=path;
		String[] fna=mhenv.sd.get_sd_file_list(path,mhenv);
		if(fna==null){
			System.out.println("no picture");
			return;
		}
		for(int i=0;i<fna.length;i++){
			if(check_pic_name(fna[i])>0){
				pic_data p=new pic_data();
				p.fn=fna[i];
				// -1 marks a size that has not been measured yet.
				p.wx=-1;
				p.wy=-1;
				list.add(p);
				System.out.println(i+":"+fna[i]+"  "+path);
				// now_page takes the list index, not the index in fna; if no name matches,
				// now_page keeps its previous value.
				if(fn.equals(fna[i])){
					//画像リスト内での位置をカレントページにする
					now_page=list.size()-1;
				}
			}
		}
	}
	//表示ページのデータを得る
	flip_page_bitmap get_flip_bmp(){
		// An empty list returns null.
		if(list.size()<=0)return null;
		flip_page_bitmap fpb=new flip_page_bitmap();
		fpb.bmp=mhenv.mheview.novel.imgcsh.get_image(data_path+list.get(now_page).fn,0);
		if(fpb.bmp==null)return null;
		fpb.x1=0;
		fpb.y1=0;
		fpb.x2=fpb.bmp.getWidth();
		fpb.y2=fpb.bmp.getHeight();
		return fpb;
	}
	//次のページに進めたベージデータを取得する
	int next_page(){
		int ret=1;
		now_page++;
		// With 3 pictures and now_page 2, the increment gives 3, which is clamped back to 2 and
		// returns -1; with an empty list, now_page ends at 0.
		if(now_page>=get_size()){
			ret=-1;
			now_page=get_size()-1;
			if(now_page<0)now_page=0;
		}
		now_pos=0;
		return ret;
	}
	//前のページに戻したベージデータを取得する
	int before_page(){
		int ret=1;
		now_page--;
		if(now_page<0){
			ret=-1;
			now_page=0;
		}
		now_pos=0;
		return ret;
	}

}
