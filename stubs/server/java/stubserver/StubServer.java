// Stub replacement of the app's server, which can't be had here: the app API under
// https://app.videoapp.example/api/ (and the dev base https://dev.videoapp.example/SchoolCut/services/),
// the IM and push endpoints the io.rong / cn.jpush stand-ins use, and the files under /files/,
// all on 127.0.0.1:80 and, over TLS with the test key the build makes (stubserver.keystore), :443; plus 127.0.0.1:9999, the streaming cloud ps.zhiboyun.com:9999, which takes
// a published stream's title (POST /record) and answers 200 to anything else. Plain JDK HttpServer,
// state in memory (State), seed data in seed.json.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** What the server holds now; reset() replaces it with the seed state. */
	public static State state;

	/** The scheme ("http" or "https") each path was last asked over. */
	public static final Map<String, String> schemes = new ConcurrentHashMap<String, String>();

	private static HttpServer app;
	private static HttpsServer tls;
	private static HttpServer cloud;
	private static ExecutorService pool;

	interface Handler {
		JsonObject handle(Req r) throws Exception;
	}

	/** The app API, by path after the base ("social/card" also takes "social/card/5"). */
	private static final Map<String, Handler> api = new LinkedHashMap<String, Handler>();
	/** IM and push, by full path. */
	private static final Map<String, Handler> root = new HashMap<String, Handler>();

	static {
		api.put("user/token", Api::token);
		api.put("user/authcode", Api::authcode);
		api.put("user/create", Api::create);
		api.put("user/login", Api::login);
		api.put("user/resetpwd", Api::resetpwd);
		api.put("user/pic", Api::pic);
		api.put("user/imput", Api::imput);
		api.put("user/info", Api::card);
		api.put("user/complete", Api::complete);
		api.put("user/regim", Api::regim);
		api.put("collect/device", Api::device);
		api.put("user/createChatRoom", Api::createChatRoom);
		api.put("video/videoList", Api::videoList);
		api.put("video/videoByUserId", Api::videoByUserId);
		api.put("liveUser/refreshLiveStatus", Api::refreshLiveStatus);
		api.put("liveUser/userAccess", Api::userAccess);
		api.put("liveUser/liveLike", Api::liveLike);
		api.put("liveUser/userExit", Api::userExit);
		api.put("liveUser/refreshPraiseNum", Api::refreshPraiseNum);
		api.put("social/follow", Api::follow);
		api.put("social/card", Api::card);
		api.put("social/followlist", Api::followList);
		api.put("social/fanlist", Api::fanList);
		api.put("pub/splash", Api::splash);
		api.put("pub/update", Api::update);
		api.put("pub/conf", Api::conf);
		api.put("collect/feedback", Api::feedback);
		api.put("video/videoEnd", Api::videoEnd);
		api.put("active/activeList", Api::activeList);
		api.put("report/report", Api::report);
		api.put("search/1/school", Api::school);
		root.put("/im/connect", ImPush::connect);
		root.put("/im/join", ImPush::join);
		root.put("/im/quit", ImPush::quit);
		root.put("/im/send", ImPush::send);
		root.put("/im/poll", ImPush::poll);
		root.put("/push/register", ImPush::register);
		root.put("/push/poll", ImPush::pushPoll);
	}

	/** Starts both listeners (once; later calls do nothing). */
	public static synchronized void start() {
		if (app != null) {
			return;
		}
		if (state == null) {
			reset();
		}
		try {
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			app = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			app.createContext("/", StubServer::serve);
			app.setExecutor(pool);
			tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
			tls.createContext("/", StubServer::serve);
			tls.setExecutor(pool);
			cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999), 0);
			cloud.createContext("/", ex -> send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8)));
			cloud.createContext("/record", StubServer::record);
			cloud.setExecutor(pool);
			// started from a daemon thread, so their dispatcher threads are daemons and don't keep the JVM alive
			Thread starter = new Thread(() -> {
				app.start();
				tls.start();
				cloud.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (IOException | InterruptedException | GeneralSecurityException e) {
			throw new IllegalStateException("stub server", e);
		}
	}

	/** TLS with the key pair in the keystore the build makes (system property stubserver.keystore, password stubpass). */
	private static SSLContext tlsContext() throws IOException, GeneralSecurityException {
		char[] password = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.keystore")))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public static synchronized void stop() {
		if (app != null) {
			app.stop(0);
			tls.stop(0);
			cloud.stop(0);
			pool.shutdownNow();
			app = null;
		}
	}

	/** Back to the seed state. */
	public static synchronized void reset() {
		state = State.load();
	}

	/** The code OBTAIN_CODE last sent to this phone (what the SMS would say), or null. */
	public static synchronized String smsCode(String phone) {
		return state.codes.get(phone);
	}

	/** A text message from a user to a user ("PRIVATE") or a room ("CHATROOM"); returns its id. */
	public static synchronized long imSend(String fromUserId, String type, String targetId, String contentJson) {
		return ImPush.store(fromUserId, type, targetId, "RC:TxtMsg", contentJson).messageId;
	}

	/** A push to a device ("message" or "notification"); returns its id. */
	public static synchronized long push(String regId, String kind, String title, String message, String extrasJson) {
		return ImPush.addPush(regId, kind, title, message, extrasJson).id;
	}

	private static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			schemes.put(path, ex instanceof HttpsExchange ? "https" : "http");
			if (path.startsWith("/files/")) {
				files(ex, path.substring("/files/".length()));
				return;
			}
			Handler h = root.get(path);
			String[] params = new String[0];
			String rest = path.startsWith("/api/") ? path.substring(5)
					: path.startsWith("/SchoolCut/services/") ? path.substring(20) : null;
			for (Map.Entry<String, Handler> e : api.entrySet()) {
				String key = e.getKey();
				if (rest != null && (rest.equals(key) || rest.startsWith(key + "/"))) {
					h = e.getValue();
					params = rest.substring(key.length()).replaceAll("^/+|/+$", "").split("/+");
				}
			}
			if (h == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Req r = new Req(ex, params);
			JsonObject body;
			synchronized (StubServer.class) {
				try {
					body = h.handle(r);
				} catch (Refused x) {
					body = answer(x.code);
					body.addProperty("reason", x.getMessage());
				}
			}
			send(ex, 200, "application/json;charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The streaming cloud learns a published stream's title (form field title). */
	private static void record(HttpExchange ex) throws IOException {
		String title = new Req(ex, new String[0]).form("title");
		synchronized (StubServer.class) {
			Api.streamTitle(title);
		}
		send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	/** Uploaded files, the html pages of the seed, and pictures / streams / the apk made up by name. */
	private static void files(HttpExchange ex, String name) throws IOException {
		byte[] uploaded;
		String page;
		synchronized (StubServer.class) {
			uploaded = state.files.get(name);
			page = state.pages.get(name);
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		boolean jpg = ext.equals("jpg") || ext.equals("jpeg");
		if (uploaded != null) {
			send(ex, 200, jpg ? "image/jpeg" : "image/png", uploaded);
		} else if (page != null) {
			send(ex, 200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		} else if (jpg || ext.equals("png")) {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					image.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, jpg ? "jpg" : "png", out);
			send(ex, 200, jpg ? "image/jpeg" : "image/png", out.toByteArray());
		} else if (ext.equals("m3u8")) {
			String list = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + name.replaceAll(".*/", "").replace(".m3u8", ".ts") + "\n#EXT-X-ENDLIST\n";
			send(ex, 200, "application/vnd.apple.mpegurl", list.getBytes(StandardCharsets.UTF_8));
		} else if (ext.equals("mp4") || ext.equals("flv") || ext.equals("ts")) {
			State.Video v;
			synchronized (StubServer.class) {
				v = state.video(name.replaceAll(".*/|\\.[^.]*$", ""));
			}
			// a recorded video is as long as its duration at 512 kbit/s; a live stream is a short piece
			stream(ex, "video/" + ext, v != null && v.state == 3 ? (long) (Double.parseDouble(v.duration) * 64000) : 8192);
		} else if (ext.equals("apk")) {
			byte[] apk = new byte[4096];
			apk[0] = 'P';
			apk[1] = 'K';
			send(ex, 200, "application/vnd.android.package-archive", apk);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) {
				out.write(body);
			}
		}
	}

	/** length zero bytes, sent in chunks */
	private static void stream(HttpExchange ex, String type, long length) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(200, head || length == 0 ? -1 : length);
		byte[] chunk = new byte[8192];
		try (OutputStream out = ex.getResponseBody()) {
			for (long left = head ? 0 : length; left > 0; left -= chunk.length) {
				out.write(chunk, 0, (int) Math.min(left, chunk.length));
			}
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** {"resCode":code,"respTime":"yyyy-MM-dd HH:mm:ss"} */
	static JsonObject answer(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("resCode", code);
		o.addProperty("respTime", now());
		return o;
	}

	static JsonObject ok(JsonElement content) {
		JsonObject o = answer(200);
		if (content != null) {
			o.add("content", content);
		}
		return o;
	}

	static JsonObject okList(JsonElement list) {
		JsonObject o = answer(200);
		o.add("contentList", list);
		return o;
	}

	/** A refused request: answered with this resCode and the message as "reason". */
	static class Refused extends RuntimeException {
		final int code;

		Refused(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	/** One request: path parameters, form and query fields, the token header. */
	static class Req {
		final String[] params;
		final String token;
		final Map<String, String> form = new HashMap<String, String>();

		Req(HttpExchange ex, String[] params) throws IOException {
			this.params = params;
			String t = ex.getRequestHeaders().getFirst("token");
			token = t == null ? "" : t.trim();
			fields(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;) {
					buf.write(b, 0, n);
				}
			}
			fields(new String(buf.toByteArray(), StandardCharsets.UTF_8));
		}

		private void fields(String text) throws IOException {
			if (text == null || text.isEmpty()) {
				return;
			}
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		String form(String name) {
			String v = form.get(name);
			return v == null ? "" : v;
		}

		int param(int i) {
			try {
				return Integer.parseInt(params[i]);
			} catch (RuntimeException e) {
				throw new Refused(1001, "参数错误");
			}
		}

		/** postparam as plain JSON */
		JsonObject plain() {
			try {
				return JsonParser.parseString(form("postparam")).getAsJsonObject();
			} catch (RuntimeException e) {
				throw new Refused(1001, "参数错误");
			}
		}

		/** postparam as 3DES text */
		JsonObject des() {
			try {
				Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("SchoolCut3DesProtocolKey".getBytes(StandardCharsets.US_ASCII), "DESede"));
				byte[] json = cipher.doFinal(Base64.getDecoder().decode(form("postparam").trim()));
				return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (Exception e) {
				throw new Refused(1001, "参数错误");
			}
		}

		/** the signed-in user the token names; otherwise 1006 */
		State.User user() {
			Integer id = state.tokens.get(token);
			if (id == null) {
				throw new Refused(1006, "token无效");
			}
			return state.users.get(id);
		}

		/**
		 * For calls a signed-out app makes too: no token or the device's own default_token (digits
		 * only) gives null, a user token gives the user, any other token 1006.
		 */
		State.User guest() {
			return token.matches("\\d*") ? null : user();
		}

		/** the key a viewer has in a room: the user id, or the guest's token */
		Object viewer() {
			State.User u = guest();
			return u == null ? token : (Object) u.externalId;
		}
	}
}
