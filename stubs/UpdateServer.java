/*
 * Stand-in for the app's update server, which is not to be had here; it is not that server.
 * Run as: java stubs/UpdateServer.java PORT APK_FILE VERSION_CODE UPDATE_TYPE UPDATE_LOG
 * A POST to /update answers the update check's JSON built from these arguments, as UTF-8 with its
 * charset declared, its url pointing back at this server's /download/ path for the file's name; a
 * GET of that path sends the file's bytes with their length; anything else is a 404.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path apk = Paths.get(args[1]);
		String download = "/download/" + apk.getFileName();
		int versionCode = Integer.parseInt(args[2]);
		int updateType = Integer.parseInt(args[3]);
		String updateLog = args[4].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			int status = 200;
			byte[] body;
			if ("POST".equals(method) && "/update".equals(path)) {
				String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + download;
				body = String.format("{\"data\":{\"versionCode\":%d,\"updateLog\":\"%s\",\"url\":\"%s\",\"updateType\":%d}}",
						versionCode, updateLog, url, updateType).getBytes(UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			} else if ("GET".equals(method) && download.equals(path)) {
				body = Files.readAllBytes(apk);
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			} else {
				status = 404;
				body = "not found".getBytes(UTF_8);
			}
			System.out.println(method + " " + path + " -> " + status);
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.out.println("update server on http://127.0.0.1:" + port + "/update, offering " + download
				+ " as versionCode " + versionCode);
	}
}
