package mhe.mhenv_free;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

// stubs: 外部サイト(GlyphWikiなど)の代わりに、フォルダの中のファイルをそのまま返す127.0.0.1のHTTPサーバ
// ないファイルは404 テストから new static_server(dir, 0)、手で動かすときは java stubs/mhe/mhenv_free/static_server.java DIR PORT
public class static_server {
	HttpServer hs;

	public static_server(final File dir, int port) throws Exception {
		hs = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		hs.createContext("/", ex -> {
			File f = new File(dir, ex.getRequestURI().getPath());
			boolean ok = f.isFile() && f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
			byte[] b = ok ? Files.readAllBytes(f.toPath()) : new byte[0];
			ex.sendResponseHeaders(ok ? 200 : 404, ok ? b.length : -1);
			try(OutputStream o = ex.getResponseBody()){ o.write(b); }
		});
		hs.start();
	}

	//"http://127.0.0.1:port/"
	public String url(){
		return "http://127.0.0.1:" + hs.getAddress().getPort() + "/";
	}

	public void stop(){
		hs.stop(0);
	}

	public static void main(String[] a) throws Exception {
		static_server s = new static_server(new File(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 0);
		System.out.println(s.url());
	}
}
