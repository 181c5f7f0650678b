/*
 * Plain record of a character with its position, colour, font, size and bounds.
 */
package mhe.mhenv_free;

public class c_save_pos {
   int x,y,col;
   int pointer,line;
   int fontno;
   char c;
   int w,h;
   int left,top,right,bottom;
}
