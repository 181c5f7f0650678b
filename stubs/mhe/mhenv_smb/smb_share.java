/*
 * Exposes one local folder as a share in place of the mhe_aidl service. Path "/" lists only that
 * folder. Paths under "/<folder name>" map to files inside it through local(), which returns null
 * for anything outside the share, so callers get null or -1 there.
 */
package mhe.mhenv_smb;

import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

// stubs/: 連携アプリmhe.mhenv_smbのSMBサービス(mhe_aidl)のかわり
// ローカルのフォルダ1つを共有フォルダとして出す: パス"/"にはフォルダ名の共有が1つ、"/名前/…"はフォルダの中
public class smb_share extends mhe_aidl.Stub {
	File dir;

	public smb_share(File dir){
		this.dir = dir;
	}

	//共有のパスをローカルのファイルに 共有の外ならnull
	File local(String path){
		if(path == null) return null;
		String top = "/" + dir.getName();
		if(path.equals(top) || path.equals(top + "/")) return dir;
		if(!path.startsWith(top + "/")) return null;
		return new File(dir, path.substring(top.length() + 1));
	}

	static String date(long t){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日 "
				+ c.get(Calendar.HOUR_OF_DAY) + "時" + c.get(Calendar.MINUTE) + "分";
	}

	//フォルダの中身 フォルダは"/"で終わる
	File[] files(String path){
		if("/".equals(path)) return new File[]{dir};
		File f = local(path);
		return (f == null) ? null : f.listFiles();
	}

	static String name(File f){
		return f.isDirectory() ? f.getName() + "/" : f.getName();
	}

	@Override
	public void samba_ac() throws RemoteException {
		if(!dir.isDirectory()) throw new RemoteException("share not found:" + dir);
	}

	@Override
	public String[] get_file_list(String path){
		File[] fl = files(path);
		if(fl == null) return null;
		String[] ret = new String[fl.length];
		for(int i = 0; i < fl.length; i++) ret[i] = name(fl[i]);
		return ret;
	}

	//"名前\n大きさ\n日時"
	@Override
	public String[] get_file_list2(String path){
		File[] fl = files(path);
		if(fl == null) return null;
		String[] ret = new String[fl.length];
		for(int i = 0; i < fl.length; i++) ret[i] = name(fl[i]) + "\n" + fl[i].length() + "\n" + date(fl[i].lastModified());
		return ret;
	}

	@Override
	public byte[] read_file(String path){
		File f = local(path);
		try{
			return (f == null) ? null : Files.readAllBytes(f.toPath());
		}catch(IOException e){
			return null;
		}
	}

	//共有のsrcをこの端末のdst(フルパス)へ写す
	@Override
	public int copy_file(String src, String dst){
		File f = local(src);
		if(f == null || !f.isFile()) return -1;
		try{
			new File(dst).getParentFile().mkdirs();
			Files.copy(f.toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return 1;
		}catch(IOException e){
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public boolean exist_file(String path){
		File f = local(path);
		return f != null && f.exists();
	}

	@Override
	public String get_file_date(String path){
		File f = local(path);
		return (f == null || !f.exists()) ? null : date(f.lastModified());
	}

	@Override
	public long get_file_size(String path){
		File f = local(path);
		return (f == null || !f.exists()) ? -1 : f.length();
	}

	@Override
	public String get_file_date_direct(String path){
		return get_file_date(path);
	}

	@Override
	public long get_file_size_direct(String path){
		return get_file_size(path);
	}
}
