/*
 * Heading record with position, level, text and picture name; indent gives full-width space
 * prefixes by level.
 */
package mhe.mhenv_free;

public class c_midasi {
	final static String indent[]={"","　","　　","　　　","　　　　","　　　　　","　　　　　　","　　　　　　　",
		"　　　　　　　　","　　　　　　　　","　　　　　　　　","　　　　　　　　"};
	int type = 0;
	int line;
	int pos;
	int level;
	String text;
	String pic_fn;

}
