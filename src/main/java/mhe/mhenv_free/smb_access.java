/*
 * Gives the app blocking access to a file service in a separate package over a bound Binder
 * interface, with a local fallback for reads. Each remote call first checks the
 * mhenv.mhenv_smb_exsist flag. Then, if no interface is held, it starts a bind unless one is
 * pending and polls for about five seconds until the connection callback arrives. Three volatile
 * flags are shared between the caller's thread and the connection callbacks: mService holds the
 * interface, init_ok records a successful connect and initing marks a bind still in flight.
 * Failures are logged and turned into null or -1 rather than thrown.
 */
package mhe.mhenv_free;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import mhe.mhenv_smb.mhe_aidl;

public class smb_access
{
	/**
	 * Written by the connection callbacks and read by calling threads, hence volatile; null means
	 * the next remote call must bind first.
	 */
	volatile mhe_aidl mService = null;
	/**
	 * Becomes true only when onServiceConnected receives a usable interface; wait_bind polls it.
	 */
	volatile boolean init_ok = false;
	volatile boolean initing = false;

	/**
	 * Polls init_ok every 200 ms and gives up once the summed sleep passes 5000 ms, which is after
	 * the 26th sleep (26 × 200 = 5200). It returns nothing, so callers check mService again
	 * themselves. If the bind was rejected, init_ok never changes and the whole wait is spent.
	 */
	void wait_bind()
	{
		long tm;
		tm = 0;

		while(init_ok == false){
			System.out.println("smb init wait");			
			try{
				Thread.sleep(200);
			}
			catch (Exception e){}
			tm += 200;
			if(tm > 5000){
				System.out.println("time out!!!");
				break;
			}
		}	
		if(init_ok == true){
			System.out.println("bind ok!!!");
		}
	}

	/**
	 * Returns at once without waiting for the started call_api_th thread.
	 */
	void samba_init()
	{
		call_api_th cath = new call_api_th();
		cath.start();
	}

	private ServiceConnection mConnection = null;

	/**
	 * Returns false without binding when mhenv.mhenv_smb_exsist is false; otherwise returns what
	 * bindService reports.
	 */
	boolean start_service()
	{
		initing = false;

		if(mhenv.mhenv_smb_exsist == false){
			return false;		
		}
	
		// Cleared before binding so that wait_bind cannot succeed on a flag left over from an
		// earlier connection.
		init_ok = false;

		// The connection of an earlier bind is released before a new one is made.
		if(mConnection != null) end_service();
		mConnection = new ServiceConnection()
		{
			// The framework delivers this callback on the main thread, so the lazy-bind paths only
			// see it arrive while they wait if they are called from another thread.
			public void onServiceConnected(ComponentName className,IBinder service)
			{
				mService = mhe_aidl.Stub.asInterface(service);

				if(mService != null){
					init_ok = true;
				}
				else{
					init_ok = false;
				}
				initing = false;
			}

			// Only mService is cleared and init_ok keeps its value. Because initing was cleared on
			// connect, the next remote call binds again.
			public void onServiceDisconnected(ComponentName className)
			{
				mService = null;
			}	
		};

		// The action is the interface's full name, and setPackage pins the target package, which
		// makes this an explicit intent.
		Intent sit = new Intent(mhe_aidl.class.getName());
		sit.setPackage("mhe.mhenv_smb");

		boolean ret = mhenv.apl_context.bindService(sit, mConnection, Context.BIND_AUTO_CREATE);

		// Normally still null here, because onServiceConnected is delivered later.
		System.out.println("bind:" + mService);
	
		// Set after bindService so that the lazy-bind paths skip a second bind while this one is
		// pending. onServiceConnected clears it. A rejected bind leaves it false, so the next call
		// binds again.
		initing = ret;

		return ret;
	}

	/**
	 * Exceptions from unbindService, such as unbinding a connection that is not registered, are
	 * caught and logged.
	 */
	void end_service()
	{
		try{
			mhenv.apl_context.unbindService(mConnection);
		}
		catch (Exception e){
			System.out.println("unbind error:" + e);
		}
	}

	/**
	 * Unlike the other remote calls, this one does not bind on demand; it only logs a null
	 * interface or a failure.
	 */
	void call_api()
	{
		try{
	
			if(mService != null){
				mService.samba_ac();
			}
			else{
				System.out.println("server null");
			}
		}
		catch(Exception e){
			System.out.println("samba_ac error");
		}
	}

	/**
	 * Returns the service's string array unchanged, or null when the service package is absent,
	 * binding fails or the call throws.
	 */
	String[] get_file_list(String path)
	{
		if(mhenv.mhenv_smb_exsist == false){
			return null;		
		}

		if(mService == null){
			if(initing == false){
				start_service();
			}
			wait_bind();
		
			if(mService == null){
				System.out.println("get file list");
				return null;
			}
		}

		String[] ret;

		try{
			ret = mService.get_file_list(path);
			return ret;
		}
		catch(Exception e){
			System.out.println("samba get_file_list error:" + e);
			return null;		
		}
	}


	/**
	 * Each entry from the service holds a name, a size and a date separated by newlines. For
	 * "a.txt\n1024\nX" the first newline is at 5 and the second at 10, which gives name "a.txt",
	 * size 1024 and date "X". The date takes everything after the second newline.
	 */
	file_data[] get_file_list2(String path)
	{
		if(mhenv.mhenv_smb_exsist == false){
			return null;		
		}
		int i;

		if(mService == null){
			if(initing == false){
				start_service();
			}
			wait_bind();
		
			if(mService == null){
				System.out.println("bind error in get_file_list2");

				return null;
			}
		}

		String[] ret;
		int sep;
		int sep2;

		try{
			ret = mService.get_file_list2(path);
			if(ret == null){
				System.out.println("no file in smb");
				return null;
			}

			file_data[] d = new file_data[ret.length];
			
			for(i = 0;i < ret.length;i ++){
				System.out.println(i + "/" + "file num:" + ret.length + " " + ret[i]);

				// An entry with fewer than two newlines is logged and skipped, which leaves a null
				// slot at that index in the returned array, so callers must test each element.
				sep = ret[i].indexOf("\n");
				if(sep < 0){
					System.out.println("samba get list format error1:" + ret[i]);
					continue;		
				}

				sep2 = ret[i].indexOf("\n",sep + 1);
				if(sep2 < 0){
					System.out.println("samba get list format error2:" + ret[i]);
					continue;		
				}

				d[i] = new file_data();

				System.out.println("name:" + ret[i]);

				d[i].name = ret[i].substring(0,sep);
				d[i].date = ret[i].substring(sep2 + 1);
				d[i].size = Long.parseLong(ret[i].substring(sep + 1,sep2));
			}				
			return d;
		}
		catch(RemoteException e){
			System.out.println("smb get_file_list error:" + e);
			return null;		
		}
	}

	/**
	 * Shared by all instances and never reset, so names run tmp_file0, tmp_file1 and so on for the
	 * life of the process.
	 */
	static long tmp_count;
	String get_tmp_file_name()
	{
		String name;

		name = mhenv.sd_path + "mhenv/.smb/tmp_file" + tmp_count;
		tmp_count ++;

		return name;
	}

	boolean sd_exsistfile(String file)
	{
		File check;
		try{
			check = new File(file);
			if(check.exists() == false){
				return false;
			}
			return true;
		}catch(Exception e){
			System.out.println("sd exsist error:" + file);
			return false;
		}
	}

	void sd_delfile(String file)
	{
		try{
			File del;
			del = new File(file);
			del.delete();
		}catch(Exception e){
			System.out.println("sd del error:" + file);
		}
	}

	/**
	 * Sizes the buffer from File.length and issues a single read; any exception, including a
	 * missing file, yields null.
	 */
	byte[] read_sd_file(String file)
	{
		if(file == null){
			return null;
		}

    	        try{
			// ファイルオブジェクト読込
			File objFile = new File(file);

			// バイト配列作成
			byte[] dat = new byte[(int)(objFile.length())];

			InputStream  objInput = null;
			objInput = new FileInputStream(objFile);

			objInput.read(dat);

			try{
				objInput.close();
    			}catch (Exception e){
				System.out.println("file close error");
			}

			return dat;
		}catch(Exception e){
			System.out.println("sd open error:" + e);
		}
		return null;
	}

	/**
	 * Asks the service first and looks for a copy under the local .smb directory only when the
	 * service returns null. For path "/a/b.txt" that copy is sd_path + "/mhenv/.smb/a/b.txt". An
	 * exception from the service gives null without trying the local copy.
	 */
	byte[] read_file(String path)
	{
		if(mhenv.mhenv_smb_exsist == false){
			return null;		
		}

		if(mService == null){
			if(initing == false){
				start_service();
			}
			wait_bind();
		
			if(mService == null){
				System.out.println("bind error in read_file");
				return null;
			}
		}

		byte[] ret;
		String path_local;

		try{
			path_local = mhenv.sd_path + "/mhenv/.smb" + path;

			ret = mService.read_file(path);

			if(ret == null){
	                	if(sd_exsistfile(path_local) == true){
					return read_sd_file(path_local);
				}
			}
			return ret;
		}
		catch(Exception e){
			System.out.println("samba read_file error:" + path + " :" + e);
			return null;		
		}
	}

	String get_file_date(String path)
	{
		if(mhenv.mhenv_smb_exsist == false){
			return null;		
		}

		if(mService == null){
			if(initing == false){
				start_service();
			}
			wait_bind();
		
			if(mService == null){
				System.out.println("bind error in get file date");
				return null;
			}
		}

		String ret;

		try{
			ret = mService.get_file_date(path);
			System.out.println("date:" + ret);
			return ret;
		}
		catch(Exception e){
			System.out.println("samba get_file_date error:" + path + " :" + e);
			return null;		
		}
	}

	/**
	 * -1 stands for each local failure: service package absent, no binding, or a thrown call.
	 */
	long get_file_size(String path)
	{
		if(mhenv.mhenv_smb_exsist == false){
			return -1;		
		}

		if(mService == null){
			if(initing == false){
				start_service();
			}
			wait_bind();
		
			if(mService == null){
				System.out.println("bind error in get file size");
				return -1;
			}
		}

		long ret;

		try{
			ret = mService.get_file_size(path);
			System.out.println("size:" + ret);
			return ret;
		}
		catch(Exception e){
			System.out.println("samba get_file_size error:" + path + " :" + e);
			return -1;		
		}
	}

	/**
	 * Same bind-then-call sequence as get_file_date, differing only in the remote method invoked.
	 */
	String get_file_date_direct(String path)
	{
		if(mhenv.mhenv_smb_exsist == false){
			return null;		
		}

		if(mService == null){
			if(initing == false){
				start_service();
			}
			wait_bind();
		
			if(mService == null){
				System.out.println("bind error in get file date direct");
				return null;
			}
		}

		String ret;

		try{
			ret = mService.get_file_date_direct(path);
			System.out.println("date:" + ret);
			return ret;
		}
		catch(Exception e){
			System.out.println("samba get_file_date direct error:" + path + " :" + e);
			return null;		
		}
	}

	long get_file_size_direct(String path)
	{
		if(mhenv.mhenv_smb_exsist == false){
			return -1;		
		}

		if(mService == null){
			if(initing == false){
				start_service();
			}
			wait_bind();
		
			if(mService == null){
				System.out.println("bind error in get file size direct");
				return -1;
			}
		}

		long ret;

		try{
			ret = mService.get_file_size_direct(path);
			System.out.println("size:" + ret);
			return ret;
		}
		catch(Exception e){
			System.out.println("samba get_file_size direct error:" + path + " :" + e);
			return -1;		
		}
	}


	/**
	 * Returns the service's int result unchanged; -1 also stands for an absent service package, a
	 * failed bind or a thrown call.
	 */
	int copy_file(String src,String dst)
	{
		if(mhenv.mhenv_smb_exsist == false){
			return -1;		
		}

		if(mService == null){
			if(initing == false){
				start_service();
			}
			wait_bind();
		
			if(mService == null){
				System.out.println("bind error in copy file");
				return -1;
			}
		}

		int ret;

		try{
			ret = mService.copy_file(src,dst);
			return ret;
		}
		catch(Exception e){
			System.out.println("copy_file smb_access error :" + src + " :" + e);
			return -1;		
		}
	}


	class call_api_th extends Thread
	{
		public void run()
		{
		}
	}
}
