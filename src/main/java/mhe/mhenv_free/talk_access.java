package mhe.mhenv_free;

import java.util.Locale;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

// 読み上げ TextToSpeechでページごとに読み、読み終えたら次のページへ
public class talk_access implements TextToSpeech.OnInitListener {
	mhenv_view v;
	TextToSpeech tts;
	boolean ready;
	int serial;//ページの終わりを知るための番号

	talk_access(mhenv_view v){
		this.v = v;
	}

	void start(){
		v.talk_in_f = 1;
		setting.set_screen_item(v.mhe);
		if(tts == null){
			tts = new TextToSpeech(v.mhe, this);
			tts.setOnUtteranceCompletedListener(id -> v.post(() -> done(id)));
		}else if(ready){
			speak_page();
		}
	}

	@Override
	public void onInit(int status){
		if(status != TextToSpeech.SUCCESS){
			Toast.makeText(v.mhe, "読み上げを使えません", Toast.LENGTH_SHORT).show();
			stop();
			return;
		}
		ready = true;
		tts.setLanguage(Locale.JAPANESE);
		if(v.talk_in_f != 0) speak_page();
	}

	//今のページを読む 読点で切るときは読点ごとに分けて読む 空のページは飛ばす
	void speak_page(){
		String s = v.page_text();
		while(s.trim().length() == 0){
			if(v.next_page() < 0){
				stop();
				return;
			}
			s = v.page_text();
		}
		String[] parts = v.touten_cut_f ? s.split("(?<=、)") : new String[]{s};
		serial++;
		for(int i = 0; i < parts.length; i++){
			tts.speak(parts[i], (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, (i == parts.length - 1) ? "page" + serial : "part");
		}
	}

	//ページを読み終えたら次のページ
	void done(String id){
		if(v.talk_in_f == 0 || !id.equals("page" + serial)) return;
		if(v.getVisibility() != android.view.View.VISIBLE || v.next_page() < 0){
			stop();
			return;
		}
		speak_page();
	}

	void stop(){
		v.talk_in_f = 0;
		if(tts != null) tts.shutdown();
		tts = null;
		ready = false;
		setting.set_screen_item(v.mhe);
		v.invalidate();
	}
}
