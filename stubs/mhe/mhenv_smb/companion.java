/*
 * Installs the companion package into Robolectric's package manager with a fixed signature, copied
 * onto this app's package info so the two match.
 */
package mhe.mhenv_smb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import dalvik.system.BaseDexClassLoader;

// stubs/: 連携アプリmhe.mhenv_smbを端末に入れる(Robolectricのパッケージマネージャとサービス接続)
// APKのかわりはtarget/companion/mhenv_smb.jar(pdf_accessとassets/libmupdf.zip)、SMBサービスはsmb_share
public class companion {
	public static final String pkg = "mhe.mhenv_smb";
	public static final File apk = new File("target/companion/mhenv_smb.jar").getAbsoluteFile();

	//shareを共有フォルダとして入れる dex_loaderを@Config(shadows=…)に入れておくこと
	public static void install(File share){
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.sourceDir = apk.getPath();
		//端末では連携アプリもこのアプリと同じ鍵で署名されている
		pi.signatures = new Signature[]{new Signature("6d68656e76")};
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = pi.signatures;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ShadowApplication sa = shadowOf(app);
		sa.setComponentNameAndServiceForBindService(new ComponentName(pkg, pkg + ".smb_service"), new smb_share(share.getAbsoluteFile()));
		sa.setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	// 端末がAPKのクラスを読み込む部分のかわり: PathClassLoader(APK, 親)はAPKのクラスをjarから読む
	// 親はサンドボックスのクラスローダ(アプリと同じandroid.graphics.Bitmapなどが見える)
	@Implements(BaseDexClassLoader.class)
	public static class dex_loader {
		ClassLoader apk_loader;

		/**
		 * Unlike Android's loader, which reads dex files, this opens dex_path as a jar and ignores
		 * opt, lib_path and parent. Its findClass asks the sandbox loader first, through
		 * loadClass.
		 */
		@Implementation
		protected void __constructor__(String dex_path, File opt, String lib_path, ClassLoader parent){
			try{
				apk_loader = new URLClassLoader(new URL[]{new File(dex_path).toURI().toURL()}, dex_loader.class.getClassLoader());
			}catch(Exception e){
				throw new IllegalArgumentException(dex_path, e);
			}
		}

		@Implementation
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			return apk_loader.loadClass(name);
		}
	}
}
