/*
 * Holds a text position (line and character) plus page layout and talk-range counters. The
 * constructor zeroes only some of the fields, while copy overwrites every field from another
 * instance.
 */
package mhe.mhenv_free;

public class c_line_pos {
	int line;
	int pos;

	int screen_line;
	int line_max;
	int line_w;
	int kai_page;
	int koku_pos;
	int pos_save;
	int serial;
	int empty_page;
	int talk_count;
	int talk_start;
	int talk_end;

	int next_page_mode;
	
	c_line_pos(){
		line = 0;
		pos = 0;
		pos_save =0;
		serial = 0;
		empty_page = 0;

		talk_count =0;
		talk_start = 0;
		talk_end = 0;
	}
	
	void copy(c_line_pos c){
		line = c.line;
		pos = c.pos;
		screen_line = c.screen_line;
		line_max = c.line_max;
		line_w = c.line_w;
		kai_page = c.kai_page;
		koku_pos = c.koku_pos;
		pos_save = c.pos_save;
		serial = c.serial;
		empty_page = c.empty_page;

		next_page_mode = c.next_page_mode;
		
		talk_count = c.talk_count;
		talk_start = c.talk_start;
		talk_end = c.talk_end;
		
		empty_page = c.empty_page;
		next_page_mode = c.next_page_mode;
	}
}
