// A stand-in for the game's update server, which can't be had here: it answers the shell's version
// check and serves the packages of one folder. Runs with the JDK alone:
//   java stubs/UpdateServer.java <packages folder> <port> [background]
// The newest package is the file whose name, a number, is the highest version (e.g. 2.zip).
// With "background" the answer tells the shell to download without the progress dialog.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class UpdateServer {

	static final String HOST = "127.0.0.1";

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		int port = Integer.parseInt(args[1]);
		boolean background = args.length > 2 && args[2].equals("background");
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext("/check", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.putIfAbsent(pair.substring(0, eq), pair.substring(eq + 1));
			}
			String id = query.getOrDefault("id", "");
			String key = md5(md5(HOST + exchange.getRequestURI().getPath()) + id);
			if (!key.equals(query.get("key"))) {
				System.out.println("refused " + exchange.getRequestURI());
				send(exchange, 403, "wrong key".getBytes(StandardCharsets.UTF_8));
				return;
			}
			File newest = null;
			for (File file : folder.listFiles()) {
				if (newest == null || version(file) > version(newest)) newest = file;
			}
			String answer = String.format("{\"version\":%d,\"url\":\"http://%s:%d/files/%s\",\"md5\":\"%s\",\"needsDownload\":%b}",
					version(newest), HOST, port, newest.getName(), md5(Files.readAllBytes(newest.toPath())), !background);
			System.out.println("checked by " + id + ": " + answer);
			send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
			else send(exchange, 404, new byte[0]);
		});
		server.start();
		System.out.println("update server on http://" + HOST + ":" + port + "/check, packages in " + folder);
	}

	static int version(File file) {
		return Integer.parseInt(file.getName().replaceAll("\\..*", ""));
	}

	static String md5(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
