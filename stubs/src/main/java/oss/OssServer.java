// Stand-in for OSS object storage (where com.pack uploads asset packs and configs, and whence pack_base
// downloads its init and asset-config JSON): a tiny HTTP file server. PUT /<bucket>/<key> stores the body as
// the file <oss.dir>/<bucket>/<key>; GET returns it (404 when missing). Settings (config/server.properties or
// -D): oss.port (18090), oss.dir (target/oss). Start: cd 001_extend && ./run.sh oss.OssServer
package oss;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.jalderen.core.Settings;
import com.sun.net.httpserver.HttpServer;

public class OssServer {

	public static HttpServer start() throws IOException {
		Path root = Paths.get(Settings.get("oss.dir", "target/oss"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Settings.getInt("oss.port", 18090)), 0);
		// Headers go unread, so no request signature is checked, unlike OSS, which rejects a bad
		// one with 403.
		server.createContext("/", ex -> {
			Path file = root.resolve(ex.getRequestURI().getPath().substring(1));
			byte[] body = null;
			if ("PUT".equals(ex.getRequestMethod())) {
				Files.createDirectories(file.getParent());
				Files.write(file, ex.getRequestBody().readAllBytes());
				body = new byte[0];
			} else if (Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			}
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("OSS stand-in on 127.0.0.1:" + Settings.get("oss.port", "18090") + ", files in " + Settings.get("oss.dir", "target/oss"));
	}
}
