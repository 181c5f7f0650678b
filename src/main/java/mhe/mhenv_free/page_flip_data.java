/*
 * Holds the current page and position, plus two independent snapshot pairs, for the page-flip
 * animation. The base data methods return fixed values (an empty bitmap, -1 or 0), and subclasses
 * override them.
 */
package mhe.mhenv_free;

//ページ切替時に、切替アニメに必要なデータをまとめたクラス
public class page_flip_data {
	/**
	 * picture_data dereferences this, so it must be assigned before that subclass is used.
	 */
	mhenv mhenv;
	int now_page;
	int now_pos;
	int org_page;
	int org_pos;
	int save_page;
	int save_pos;
	//表示ページのデータを得る
	flip_page_bitmap get_flip_bmp(){
		return new flip_page_bitmap();
	}
	//表示ページ（見開き）のデータをセーブ
	void save_page(){
		save_page=now_page;
		save_pos=now_pos;
	}
	//表示ページ（見開き）のデータをロード
	void load_page(){
		now_pos=save_pos;
		now_page=save_page;
	}
	//表示ページ（見開き）のデータをセーブ
	void save_org_page(){
		org_page=now_page;
		org_pos=now_pos;
	}
	//表示ページ（見開き）のデータをロード
	void load_org_page(){
		now_pos=org_pos;
		now_page=org_page;
	}
	//現在のページデータをカレントページにセット
	int set_page(){
		// -1 is the base result for every navigation method.
		return -1;
	}
	//次のページに進めたベージデータを取得
	int next_page(){
		return -1;
	}
	//前のページに戻したベージデータを取得
	int before_page(){
		return -1;
	}
	//データ個数の取得（画像の場合は個数、小説の場合は総行数）
	int get_size(){
		return 0;
	}
	//初期データをセット
	//画像の場合→ファイルの個数を
	//小説の場合→総行数などを
	//さらにカレントページが初期になるようにセット
	//引数には、現在見ている画像の名前、
	//または見ている小説のパラメータが入っている
	void initial_data(String fn){
		
	}

}
