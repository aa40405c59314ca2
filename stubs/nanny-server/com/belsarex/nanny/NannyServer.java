// A stand-in replacement for the nanny web server www.nanny-app.example, which
// can't be reached here. Plain JDK only. Serves nanny photos from
// <folder>/images/nannies/<id>.jpg and stores multipart uploads from
// POST /upload under <folder>/uploads/.
// Run: java stubs/nanny-server/com/belsarex/nanny/NannyServer.java [port] [folder]
package com.belsarex.nanny;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NannyServer {
	private static final String IMAGES = "/images/nannies/";
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;\\s]+)");

	private final HttpServer server;
	private final File folder;

	private NannyServer(HttpServer server, File folder) {
		this.server = server;
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File folder = new File(args.length > 1 ? args[1] : "nanny-files");
		NannyServer s = start(port, folder);
		System.out.println("Nanny server on port " + s.getPort() + ", folder " + folder.getAbsolutePath());
	}

	// port 0 picks a free port, see getPort()
	public static NannyServer start(int port, File folder) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		NannyServer s = new NannyServer(http, folder);
		http.createContext("/", s::handle);
		http.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public File getFolder() {
		return folder;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (method.equals("GET") && path.startsWith(IMAGES) && path.endsWith(".jpg")) {
				serveImage(ex, path.substring(IMAGES.length(), path.length() - 4));
			} else if (method.equals("POST") && path.equals("/upload")) {
				upload(ex);
			} else {
				send(ex, 404, "Not found\n");
			}
		} catch (RuntimeException | IOException e) {
			send(ex, 500, "Server error: " + e + "\n");
		} finally {
			ex.close();
		}
	}

	private void serveImage(HttpExchange ex, String id) throws IOException {
		File file = new File(folder, "images/nannies/" + id + ".jpg");
		if (id.isEmpty() || id.contains("..") || id.contains("/") || id.contains("\\") || !file.isFile()) {
			send(ex, 404, "No such image\n");
			return;
		}
		send(ex, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
	}

	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = BOUNDARY.matcher(type == null ? "" : type);
		if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || !m.find()) {
			send(ex, 400, "Expected multipart/form-data with a boundary\n");
			return;
		}
		String boundary = m.group(2) != null ? m.group(2) : m.group(1);
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

		Map<String, String> fields = new LinkedHashMap<>();
		Map<String, Integer> files = new LinkedHashMap<>();
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			pos += delim.length;
			// "--" after the delimiter ends the body
			if (pos + 1 >= body.length || (body[pos] == '-' && body[pos + 1] == '-')) break;
			int headStart = indexOf(body, "\r\n".getBytes(), pos) + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(), headStart);
			if (headStart < 2 || headEnd < 0) break;
			int end = indexOf(body, nextDelim, headEnd + 4);
			if (end < 0) break;
			String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
			String name = param(headers, "name");
			String filename = param(headers, "filename");
			if (filename != null) {
				// base name only
				String base = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
				if (!base.isEmpty() && !base.equals(".") && !base.equals("..")) {
					File dir = new File(folder, "uploads");
					dir.mkdirs();
					Files.write(new File(dir, base).toPath(), content);
					files.put(base, content.length);
				}
			} else if (name != null) {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}

		if (files.isEmpty()) {
			send(ex, 400, "No file part in upload\n");
			return;
		}
		String from = fields.getOrDefault("MQTT_CLIENTID", "(no MQTT_CLIENTID)");
		StringBuilder reply = new StringBuilder();
		files.forEach((f, n) -> reply.append("Received ").append(f).append(" (").append(n)
				.append(" bytes) from ").append(from).append('\n'));
		send(ex, 200, reply.toString());
	}

	// value of name= / filename= in the Content-Disposition header
	private static String param(String headers, String key) {
		Matcher m = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?;\\s*" + key
				+ "=(\"([^\"]*)\"|[^;\\r\\n]*)").matcher(headers);
		if (!m.find()) return null;
		return m.group(2) != null ? m.group(2) : m.group(1).trim();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
	}
}
