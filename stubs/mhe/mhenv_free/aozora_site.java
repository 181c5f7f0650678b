package mhe.mhenv_free;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// 青空文庫サイトの代わり(テストと起動用): JDKのcom.sun.net.httpserverで127.0.0.1のフォルダを配る静的サーバ
// 配るもの: stubs/aozora/ (作家索引・作家ページ・図書カード・ランキング・新着・目録)
// .htmlの中の https://www.aozora.gr.jp/ はこのサーバのアドレスに書き換えて返す
// 「名前.zip」というフォルダは中身をzipにして返す(目録のzipと作品のzip)
public class aozora_site implements HttpHandler {
	static final String site = "https://www.aozora.gr.jp/";
	HttpServer server;
	File root;
	String base;//"http://127.0.0.1:port/"

	static aozora_site start(File root) throws IOException {
		aozora_site s = new aozora_site();
		s.root = root.getCanonicalFile();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.server.createContext("/", s);
		s.server.start();
		s.base = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
		return s;
	}

	void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
		byte[] b = null;
		if(f.getPath().startsWith(root.getPath())){
			if(f.isFile()){
				b = Files.readAllBytes(f.toPath());
				if(f.getName().endsWith(".html")) b = new String(b, "UTF-8").replace(site, base).getBytes("UTF-8");
			}else if(f.isDirectory() && f.getName().endsWith(".zip")){
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				try(ZipOutputStream z = new ZipOutputStream(bo)){
					for(File e : f.listFiles()){
						z.putNextEntry(new ZipEntry(e.getName()));
						z.write(Files.readAllBytes(e.toPath()));
						z.closeEntry();
					}
				}
				b = bo.toByteArray();
			}
		}
		ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
		try(OutputStream o = ex.getResponseBody()){
			if(b != null) o.write(b);
		}
	}
}
