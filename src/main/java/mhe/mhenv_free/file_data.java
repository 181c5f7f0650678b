/*
 * Holds one file's recorded name, size, date, positions and line counts, sorted by sort_key, which
 * must be non-null.
 */
package mhe.mhenv_free;

public class file_data implements Comparable<file_data> {
    String name = null;
    long size = -1;
    String date = null;
    int pos = -1;
    int line_pos;
    int linemax = -1;
    int kidokumax = -1;
    String lastaccess;
    String sort_key;
    file_data() {}

    @Override
    public int compareTo(file_data obj) {
        return sort_key.compareTo(obj.sort_key);
    }
}
