// Replacement for the Minenia cloud server (https://apps.server.example/web/php/ and the dev http://apps.dev-server.example/web/php/): in-memory, for tests and the start.
package com.minenia.stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One listening socket on 127.0.0.1 that Java's proxy settings point at. It answers
 * <ul>
 * <li>CONNECT apps.server.example:443 with 200, then TLS (key from the keystore in
 * javax.net.ssl.trustStore) and the HTTP request inside;</li>
 * <li>plain proxied requests (absolute-form, http://apps.dev-server.example/...);</li>
 * <li>direct requests http://127.0.0.1:port/img/... for the images it keeps.</li>
 * </ul>
 * The API lives under /web/php/NAME.php (posted form-encoded, or multipart for the chip upload);
 * every reply is {"result":"ok"|"ng","token":..} plus "err" on "ng". Dates on the wire are
 * "yyyy-MM-dd HH:mm:ss" in UTC shifted by the request's time_diff (default +0:00).
 * <p>
 * The state is kept in the public fields below; read it inside synchronized (server) { ... }
 * while the app may still be talking to it.
 */
public class MineniaServer {

	/** CruiseConfig.CRUISE_MINENIA_ID and CRUISE_BOOK_ID: the cruise book holding every share. */
	public static final String CRUISE_MINENIA_ID = "L0000011ai347e1kkjuj";
	public static final int CRUISE_BOOK_ID = 1;
	/** CruiseConfig.CRUISE_SHARE_BOOK_TPL: a user's share book is found by this template. */
	public static final String SHARE_BOOK_TPL = "00150002";
	public static final String THUMBNAIL_S = "0015small";
	public static final String THUMBNAIL_M = "0015medium";
	public static final String PICT_ORIGINAL = "original";

	private static final String HOST = "apps.server.example";
	private static final String DEV_HOST = "apps.dev-server.example";
	private static final String[] PROXY_PROPS = {"https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort"};

	// ---- state ----
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final List<Book> books = new ArrayList<Book>();
	public final Map<Long, Chip> chips = new LinkedHashMap<Long, Chip>();
	public final Map<Long, Mark> marks = new LinkedHashMap<Long, Mark>();
	public final List<Report> reports = new ArrayList<Report>();
	/** Image bytes by path (/img/CHIPID/KIND.jpg). */
	public final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	/** Every API call received, oldest first. */
	public final List<Call> calls = new ArrayList<Call>();
	/** An endpoint whose next call is taken and its answer lost: held unanswered until the client drops it. */
	public volatile String loseAnswer;
	/** An endpoint whose next call hands its caller a new token, as the service may; the old one is refused after. */
	public volatile String renewToken;

	private final Map<String, Integer> themes = new HashMap<String, Integer>();
	private long chipSeq;
	private long sutekiSeq;
	private int userSeq;
	private final SecureRandom random = new SecureRandom();

	public static class User {
		public String mineniaId;
		public int themeId;
		public String token;
		public String loginId;
		public String name;
	}

	public static class Book {
		public String ownerId;
		public int bookId;
		public String templateId;
		public int openLevel;
		public String title;
		public String description;
		public long registDate;
	}

	/** Counts shared by a share and its copy in the cruise book. */
	public static class Stat {
		public long viewCount;
		/** Suteki id by the minenia id of the user who gave it. */
		public final Map<String, Long> suteki = new LinkedHashMap<String, Long>();
	}

	public static class Chip {
		public long chipId;
		public String ownerId;
		public int bookId;
		/** The share's copy in the cruise book, or for that copy the share; 0 when none. */
		public long linkChipId;
		/** The user who shared it. */
		public String posterId;
		public String chipType = "";
		public int shareType;
		public String title = "";
		public String detail = "";
		public long memoryDate;
		public long registDate;
		public long changeDate;
		public double latitude;
		public double longitude;
		public int star;
		/** Image urls by kind (THUMBNAIL_S, THUMBNAIL_M, PICT_ORIGINAL); shared with the linked chip. */
		public Map<String, String> thumbnail = new LinkedHashMap<String, String>();
		public Stat stat = new Stat();
	}

	public static class Mark {
		public long chipId;
		public String ownerId;
		public int bookId;
		public String title = "";
		public String detail = "";
		public double latitude, longitude;
		/** latitude1/longitude1 the south-west corner, latitude2/longitude2 the north-east one. */
		public double latitude1, longitude1, latitude2, longitude2;
		public long memoryDate;
		public long changeDate;
	}

	public static class Report {
		public String reporterId;
		public String ownerId;
		public long chipId;
		public String title;
		public String reportUser;
		public long date;
	}

	public static class Call {
		public String endpoint;
		public Map<String, String> params;
		/** Names of the file parts (multipart only). */
		public List<String> files;
	}

	// ---- life cycle ----
	private ServerSocket mServer;
	private ExecutorService mPool;
	private SSLSocketFactory mTls;
	private final Map<String, String> mOldProps = new HashMap<String, String>();

	public MineniaServer() {
		User cruise = new User();
		cruise.mineniaId = CRUISE_MINENIA_ID;
		cruise.name = "CRUISE";
		users.put(cruise.mineniaId, cruise);
		Book b = new Book();
		b.ownerId = CRUISE_MINENIA_ID;
		b.bookId = CRUISE_BOOK_ID;
		b.templateId = "00150001";
		b.title = "CRUISE";
		b.description = "";
		b.registDate = now();
		books.add(b);
	}

	/**
	 * Starts a server on a free 127.0.0.1 port and points https.proxyHost/Port and
	 * http.proxyHost/Port at it (stop() puts the old values back).
	 */
	public static MineniaServer startLocal() throws IOException {
		MineniaServer s = new MineniaServer();
		s.start();
		s.proxyHere();
		return s;
	}

	/**
	 * Points the proxy settings at this server again (a run under Robolectric may hold one server
	 * in each of its sandboxes).
	 */
	public void proxyHere() {
		for (String k : PROXY_PROPS) {
			mOldProps.putIfAbsent(k, System.getProperty(k));
			System.setProperty(k, k.endsWith("Host") ? "127.0.0.1" : String.valueOf(port()));
		}
	}

	public void start() throws IOException {
		mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "MineniaServer");
			t.setDaemon(true);
			return t;
		});
		mPool.execute(() -> {
			while (!mServer.isClosed()) {
				try {
					final Socket s = mServer.accept();
					mPool.execute(() -> serve(s));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	public int port() {
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
			// already closed
		}
		mPool.shutdownNow();
		for (Map.Entry<String, String> e : mOldProps.entrySet()) {
			if (e.getValue() == null) System.clearProperty(e.getKey());
			else System.setProperty(e.getKey(), e.getValue());
		}
		mOldProps.clear();
	}

	// ---- inspection ----
	public synchronized User user(String mineniaId) {
		return users.get(mineniaId);
	}

	public synchronized User userByLogin(String loginId) {
		for (User u : users.values())
			if (loginId.equals(u.loginId)) return u;
		return null;
	}

	public synchronized Book book(String ownerId, int bookId) {
		for (Book b : books)
			if (b.ownerId.equals(ownerId) && b.bookId == bookId) return b;
		return null;
	}

	public synchronized Book bookByTemplate(String ownerId, String templateId) {
		Book found = null;
		for (Book b : books)
			if (b.ownerId.equals(ownerId) && b.templateId.equals(templateId)) found = b;
		return found;
	}

	public synchronized List<Chip> chipsOf(String ownerId, int bookId) {
		List<Chip> list = new ArrayList<Chip>();
		for (Chip c : chips.values())
			if (c.ownerId.equals(ownerId) && c.bookId == bookId) list.add(c);
		return list;
	}

	public synchronized List<Mark> marksOf(String ownerId) {
		List<Mark> list = new ArrayList<Mark>();
		for (Mark m : marks.values())
			if (m.ownerId.equals(ownerId)) list.add(m);
		return list;
	}

	/** The last call to an endpoint (e.g. "app_gps_upload2.php"), or null. */
	public synchronized Call lastCall(String endpoint) {
		for (int i = calls.size() - 1; i >= 0; i--)
			if (calls.get(i).endpoint.equals(endpoint)) return calls.get(i);
		return null;
	}

	// ---- transport ----
	private static final class Req {
		String method;
		String target;
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body;
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Req r = readHead(in);
			if (r == null) return;
			if ("CONNECT".equals(r.method)) {
				String host = r.target.replaceFirst(":\\d+$", "");
				if (!HOST.equalsIgnoreCase(host)) {
					respond(out, 502, "Bad Gateway", "text/plain", ("no route to " + r.target).getBytes(StandardCharsets.UTF_8));
					return;
				}
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// The client sends nothing more before this answer, so nothing is left in the buffer.
				SSLSocket ssl = (SSLSocket) tls().createSocket(s, host, s.getPort(), true);
				ssl.setUseClientMode(false);
				ssl.startHandshake();
				InputStream sin = new BufferedInputStream(ssl.getInputStream());
				OutputStream sout = ssl.getOutputStream();
				Req inner = readHead(sin);
				if (inner != null) handle(inner, sin, sout);
				ssl.close();
			} else {
				handle(r, in, out);
			}
		} catch (Exception e) {
			if (!mServer.isClosed()) System.err.println("MineniaServer: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	private synchronized SSLSocketFactory tls() throws Exception {
		if (mTls == null) {
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null) throw new IOException("javax.net.ssl.trustStore is not set");
			char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
			KeyStore ks = KeyStore.getInstance(new File(path), pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, pw);
			// Java's own TLS, whatever provider a test may have put first.
			SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(kmf.getKeyManagers(), null, null);
			mTls = ctx.getSocketFactory();
		}
		return mTls;
	}

	private static Req readHead(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) return null;
		String[] rl = line.split(" ");
		if (rl.length < 2) return null;
		Req r = new Req();
		r.method = rl[0];
		r.target = rl[1];
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int i = line.indexOf(':');
			if (i > 0) r.headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
		}
		return r;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') b.write(c);
		}
		if (c == -1 && b.size() == 0) return null;
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static byte[] readBody(Req r, InputStream in, OutputStream out) throws IOException {
		if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			while (true) {
				String size = readLine(in);
				if (size == null) break;
				int n = Integer.parseInt(size.replaceFirst(";.*", "").trim(), 16);
				if (n == 0) {
					while ((size = readLine(in)) != null && !size.isEmpty()) {
						// trailer lines
					}
					break;
				}
				b.write(in.readNBytes(n));
				readLine(in);
			}
			return b.toByteArray();
		}
		String len = r.headers.get("content-length");
		return (len == null) ? new byte[0] : in.readNBytes(Integer.parseInt(len));
	}

	private static void respond(OutputStream out, int code, String reason, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nCache-Control: no-cache, no-store\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private void handle(Req r, InputStream in, OutputStream out) throws IOException {
		String path = r.target;
		String query = null;
		if (path.startsWith("http://") || path.startsWith("https://")) {
			URI u = URI.create(path);
			String host = u.getHost();
			if (!DEV_HOST.equalsIgnoreCase(host) && !"127.0.0.1".equals(host) && !"localhost".equalsIgnoreCase(host)) {
				respond(out, 502, "Bad Gateway", "text/plain", ("no route to " + host).getBytes(StandardCharsets.UTF_8));
				return;
			}
			path = u.getRawPath();
			query = u.getRawQuery();
		} else {
			int q = path.indexOf('?');
			if (q >= 0) {
				query = path.substring(q + 1);
				path = path.substring(0, q);
			}
		}
		byte[] body = readBody(r, in, out);

		if (path.startsWith("/img/")) {
			byte[] img;
			synchronized (this) {
				img = images.get(path);
			}
			if (img == null) respond(out, 404, "Not Found", "text/plain", new byte[0]);
			else respond(out, 200, "OK", "image/jpeg", img);
			return;
		}
		if (!path.startsWith("/web/php/")) {
			respond(out, 404, "Not Found", "text/plain", new byte[0]);
			return;
		}
		String name = path.substring("/web/php/".length());
		Map<String, String> params = new LinkedHashMap<String, String>();
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		if (query != null) parseForm(query, params);
		String type = r.headers.getOrDefault("content-type", "");
		if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			parseMultipart(type, body, params, files);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), params);
		}
		Object reply = call(name, params, files);
		if (name.equals(loseAnswer)) {
			loseAnswer = null;
			while (in.read() != -1) {
				// until the client gives up
			}
		} else if (reply == null) {
			respond(out, 404, "Not Found", "text/plain", ("no endpoint " + name).getBytes(StandardCharsets.UTF_8));
		} else {
			respond(out, 200, "OK", "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			into.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static final Pattern P_BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern P_NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern P_FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private static void parseMultipart(String type, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
		Matcher m = P_BOUNDARY.matcher(type);
		if (!m.find()) return;
		byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
			start += 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0) break;
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
			Matcher mn = P_NAME.matcher(head);
			if (mn.find()) {
				if (P_FILENAME.matcher(head).find()) files.put(mn.group(1), data);
				else params.put(mn.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- API ----
	private static final class ApiError extends Exception {
		final int code;

		ApiError(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	/** Request parameters with typed reads; a bad number or date is error -1. */
	private static final class P {
		final Map<String, String> m;
		final long tz;

		P(Map<String, String> m) throws ApiError {
			this.m = m;
			tz = zone(m.get("time_diff"));
		}

		boolean has(String k) {
			return m.get(k) != null && !m.get(k).isEmpty();
		}

		String str(String k, String def) {
			return has(k) ? m.get(k) : def;
		}

		long l(String k, long def) throws ApiError {
			try {
				return has(k) ? Long.parseLong(m.get(k).trim()) : def;
			} catch (NumberFormatException e) {
				throw new ApiError(-1);
			}
		}

		int i(String k, int def) throws ApiError {
			return (int) l(k, def);
		}

		double d(String k, double def) throws ApiError {
			try {
				return has(k) ? Double.parseDouble(m.get(k).trim()) : def;
			} catch (NumberFormatException e) {
				throw new ApiError(-1);
			}
		}

		/** A date in this request's zone as epoch millis (epoch millis are taken as they are). */
		long date(String k, long def) throws ApiError {
			if (!has(k)) return def;
			String s = m.get(k).trim();
			try {
				if (s.matches("\\d+")) return Long.parseLong(s);
				return fmt().parse(s).getTime() - tz;
			} catch (ParseException | NumberFormatException e) {
				throw new ApiError(-1);
			}
		}

		String date(long t) {
			return fmt().format(new java.util.Date(t + tz));
		}

		/** "+9:00", "-5:30" to millis. */
		static long zone(String s) throws ApiError {
			if (s == null || s.isEmpty()) return 0;
			Matcher mz = Pattern.compile("([+-]?)(\\d{1,2}):?(\\d{2})?").matcher(s.trim());
			if (!mz.matches()) throw new ApiError(-1);
			long t = Long.parseLong(mz.group(2)) * 3600000L + (mz.group(3) == null ? 0 : Long.parseLong(mz.group(3)) * 60000L);
			return "-".equals(mz.group(1)) ? -t : t;
		}

		static SimpleDateFormat fmt() {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			f.setLenient(false);
			return f;
		}
	}

	/** Runs one endpoint; null for an unknown one. */
	synchronized Object call(String name, Map<String, String> params, Map<String, byte[]> files) {
		Call c = new Call();
		c.endpoint = name;
		c.params = params;
		c.files = new ArrayList<String>(files.keySet());
		calls.add(c);
		User[] who = new User[1];
		try {
			P p = new P(params);
			Map<String, Object> reply;
			switch (name) {
			case "app_login.php": reply = login(p, who); break;
			case "app_book_list.php": reply = bookList(p, auth(p, who)); break;
			case "app_book_regist.php": reply = bookRegist(p, auth(p, who)); break;
			case "app_gps_upload2.php":
			case "app_chip_list.php": reply = chipList(p, auth(p, who)); break;
			case "app_chip_get.php": reply = chipGet(p, auth(p, who)); break;
			case "app_cruise_chip_regist.php": reply = chipRegist(p, files, auth(p, who)); break;
			case "app_cruise_chip_delete.php": reply = chipDelete(p, auth(p, who)); break;
			case "app_chip_suteki.php": reply = suteki(p, auth(p, who)); break;
			case "app_report_violation.php": reply = report(p, auth(p, who)); break;
			case "app_lmark_regist.php": reply = markRegist(p, auth(p, who)); break;
			case "app_lmark_update.php": reply = markUpdate(p, auth(p, who)); break;
			case "app_lmark_delete.php": reply = markDelete(p, auth(p, who)); break;
			case "app_lmark_list.php": reply = markList(p, auth(p, who)); break;
			default: return null;
			}
			if (name.equals(renewToken)) {
				renewToken = null;
				who[0].token = new java.math.BigInteger(128, random).toString(16);
			}
			Map<String, Object> ok = Json.obj("result", "ok", "token", who[0].token);
			ok.putAll(reply);
			return ok;
		} catch (ApiError e) {
			// -3 (account not confirmed) hands back no token.
			String token = (who[0] != null && e.code != -3) ? who[0].token : "";
			return Json.obj("result", "ng", "token", token, "err", e.code);
		}
	}

	/** The caller: minenia_id, theme_id and token must match an account, else -3. */
	private User auth(P p, User[] who) throws ApiError {
		User u = users.get(p.str("minenia_id", ""));
		if (u == null || u.token == null || !u.token.equals(p.str("token", ""))
				|| !String.valueOf(u.themeId).equals(p.str("theme_id", ""))) {
			throw new ApiError(-3);
		}
		who[0] = u;
		return u;
	}

	private Book needBook(String ownerId, int bookId) throws ApiError {
		if (!users.containsKey(ownerId)) throw new ApiError(-2);
		Book b = book(ownerId, bookId);
		if (b == null) throw new ApiError(-401);
		return b;
	}

	private Chip needChip(Book b, long chipId) throws ApiError {
		Chip c = chips.get(chipId);
		if (c == null || !c.ownerId.equals(b.ownerId) || c.bookId != b.bookId) throw new ApiError(-601);
		return c;
	}

	private long now() {
		return System.currentTimeMillis() / 1000 * 1000;
	}

	private String base() {
		return "http://127.0.0.1:" + port();
	}

	/**
	 * app_login.php (the sign-in stand-in): login_id, app_id; when minenia_id, theme_id and token
	 * confirm an account, that account gets the login id (an empty one is refused); otherwise (none
	 * sent, or an account no longer valid: the app signs in again after -3) a new account is made,
	 * with no login id when it is empty. Answers minenia_id, theme_id, token, login_id.
	 */
	private Map<String, Object> login(P p, User[] who) throws ApiError {
		String loginId = p.str("login_id", "");
		User u;
		try {
			u = auth(p, who);
		} catch (ApiError e) {
			u = newUser(p.str("app_id", ""));
		}
		if (loginId.isEmpty() && u == who[0]) throw new ApiError(-1);
		u.loginId = loginId;
		u.name = loginId;
		who[0] = u;
		return Json.obj("minenia_id", u.mineniaId, "theme_id", u.themeId, "login_id", u.loginId);
	}

	private User newUser(String appId) {
		Integer theme = themes.get(appId);
		if (theme == null) {
			theme = themes.size() + 1;
			themes.put(appId, theme);
		}
		User u = new User();
		u.mineniaId = String.format("L%07d%s", ++userSeq, Long.toString((random.nextLong() >>> 2) | (1L << 61), 36)).substring(0, 20);
		u.themeId = theme;
		u.token = new java.math.BigInteger(128, random).toString(16);
		users.put(u.mineniaId, u);
		return u;
	}

	/** app_book_list.php: look_minenia_id (the owner; default the caller). */
	private Map<String, Object> bookList(P p, User u) throws ApiError {
		User owner = users.get(p.str("look_minenia_id", u.mineniaId));
		if (owner == null) throw new ApiError(-2);
		List<Object> list = new ArrayList<Object>();
		for (Book b : books) {
			if (b.ownerId.equals(owner.mineniaId)) {
				list.add(Json.obj("book_id", b.bookId, "template_id", b.templateId, "title", b.title,
						"description", b.description, "open_level", b.openLevel, "regist_date", p.date(b.registDate)));
			}
		}
		return Json.obj("owner_name", owner.name, "book_list", list);
	}

	/** app_book_regist.php: template_id, open_level, title, description; a new book of the caller. */
	private Map<String, Object> bookRegist(P p, User u) throws ApiError {
		if (!p.has("template_id")) throw new ApiError(-1);
		Book b = new Book();
		b.ownerId = u.mineniaId;
		for (Book o : books)
			if (o.ownerId.equals(u.mineniaId)) b.bookId = Math.max(b.bookId, o.bookId);
		b.bookId++;
		b.templateId = p.str("template_id", "");
		b.openLevel = p.i("open_level", 0);
		b.title = p.str("title", "");
		b.description = p.str("description", "");
		b.registDate = now();
		books.add(b);
		return Json.obj("template_id", b.templateId, "book_id", b.bookId);
	}

	/**
	 * A chip as the list and get endpoints answer it; "thumbnail" holds only the kinds named in
	 * thumbnail_kind (comma separated), every kind without it.
	 */
	private Map<String, Object> chipJson(Chip c, User viewer, P p) {
		Long mine = c.stat.suteki.get(viewer.mineniaId);
		Map<String, Object> thumbnail = new LinkedHashMap<String, Object>(c.thumbnail);
		if (p.has("thumbnail_kind")) thumbnail.keySet().retainAll(Arrays.asList(p.str("thumbnail_kind", "").split("\\s*,\\s*")));
		return Json.obj("chip_id", c.chipId, "link_chip_id", c.linkChipId, "minenia_id", c.posterId,
				"title", c.title, "detail", c.detail,
				"memory_date", p.date(c.memoryDate), "regist_date", p.date(c.registDate), "change_date", p.date(c.changeDate),
				"latitude", c.latitude, "longitude", c.longitude, "thumbnail", thumbnail,
				"view_count", c.stat.viewCount, "suteki_num", c.stat.suteki.size(), "suteki_my_id", mine == null ? 0 : mine,
				"star", c.star);
	}

	/**
	 * app_gps_upload2.php (ApiCruiseList) and app_chip_list.php (ApiChipList): the chips of book
	 * look_minenia_id/book_id as "chip_list".
	 * <ul>
	 * <li>area, when latitude1 is sent: latitude2 &lt;= latitude &lt;= latitude1 and longitude1 &lt;=
	 * longitude &lt;= longitude2 (longitude1 &gt; longitude2 wraps over 180);</li>
	 * <li>order 1 memory_date, 2 suteki count, 3 regist_date, 4 view count (then chip id);
	 * before_flag 0 ascending, 1 descending;</li>
	 * <li>start date: memory_date (order 1) or regist_date (order 3): ascending takes the chips
	 * after it, descending those at or before it;</li>
	 * <li>change_date: only chips changed at or after it;</li>
	 * <li>no (1-based first index, default 1), num (count, default 100).</li>
	 * </ul>
	 */
	private Map<String, Object> chipList(P p, User u) throws ApiError {
		Book b = needBook(p.str("look_minenia_id", u.mineniaId), p.i("book_id", 0));
		final int order = p.i("order", 1);
		if (order < 1 || order > 4) throw new ApiError(-1);
		final boolean asc = p.i("before_flag", 1) == 0;
		boolean area = p.has("latitude1");
		double lat1 = p.d("latitude1", 0), lat2 = p.d("latitude2", 0);
		double lng1 = p.d("longitude1", 0), lng2 = p.d("longitude2", 0);
		long start = (order == 1) ? p.date("memory_date", -1) : (order == 3) ? p.date("regist_date", -1) : -1;
		boolean hasStart = (order == 1 && p.has("memory_date")) || (order == 3 && p.has("regist_date"));
		long changed = p.date("change_date", Long.MIN_VALUE);

		List<Chip> list = new ArrayList<Chip>();
		for (Chip c : chips.values()) {
			if (!c.ownerId.equals(b.ownerId) || c.bookId != b.bookId) continue;
			if (area) {
				if (c.latitude > lat1 || c.latitude < lat2) continue;
				boolean inLng = (lng1 <= lng2) ? (c.longitude >= lng1 && c.longitude <= lng2)
						: (c.longitude >= lng1 || c.longitude <= lng2);
				if (!inLng) continue;
			}
			if (hasStart) {
				long k = key(c, order);
				if (asc ? k <= start : k > start) continue;
			}
			if (c.changeDate < changed) continue;
			list.add(c);
		}
		Comparator<Chip> cmp = new Comparator<Chip>() {
			@Override
			public int compare(Chip a, Chip o) {
				int r = Long.compare(key(a, order), key(o, order));
				return (r != 0) ? r : Long.compare(a.chipId, o.chipId);
			}
		};
		Collections.sort(list, asc ? cmp : cmp.reversed());
		int no = Math.max(1, p.i("no", 1));
		int num = Math.max(0, p.i("num", 100));
		List<Object> page = new ArrayList<Object>();
		for (int i = no - 1; i < list.size() && i < no - 1 + num; i++)
			page.add(chipJson(list.get(i), u, p));
		return Json.obj("chip_list", page);
	}

	private static long key(Chip c, int order) {
		switch (order) {
		case 1: return c.memoryDate;
		case 2: return c.stat.suteki.size();
		case 3: return c.registDate;
		default: return c.stat.viewCount;
		}
	}

	/**
	 * app_chip_get.php: look_minenia_id, book_id, chip_id as "chip". A fetch by anyone but the
	 * user who shared it counts as a view.
	 */
	private Map<String, Object> chipGet(P p, User u) throws ApiError {
		Chip c = needChip(needBook(p.str("look_minenia_id", u.mineniaId), p.i("book_id", 0)), p.l("chip_id", 0));
		if (!u.mineniaId.equals(c.posterId)) c.stat.viewCount++;
		return Json.obj("chip", chipJson(c, u, p));
	}

	/**
	 * app_cruise_chip_regist.php (multipart): a new share puts a chip in the caller's share book
	 * and a linked copy in the book look_minenia_id/book_id; with my_chip_id &gt; 0 it edits that
	 * share and its copy. Fields: detail, title, memory_date, latitude, longitude, chip_type,
	 * share_type, thumbnail1_kind, thumbnail2_kind, time_diff; files photo, thumbnail1,
	 * thumbnail2 (needed for a new share: photo). Answers chip_id (the copy), my_chip_id and
	 * thumbnail.
	 * A new share's create_date (the app's send date) is its regist_date, else the time it came.
	 */
	private Map<String, Object> chipRegist(P p, Map<String, byte[]> files, User u) throws ApiError {
		Book cruise = needBook(p.str("look_minenia_id", CRUISE_MINENIA_ID), p.i("book_id", CRUISE_BOOK_ID));
		Book share = bookByTemplate(u.mineniaId, SHARE_BOOK_TPL);
		if (share == null) throw new ApiError(-401);
		long myChipId = p.l("my_chip_id", 0);
		long t = now();
		Chip mine;
		Chip copy;
		if (myChipId > 0) {
			mine = needChip(share, myChipId);
			copy = chips.get(mine.linkChipId);
		} else {
			if (!files.containsKey("photo")) throw new ApiError(-1);
			mine = new Chip();
			mine.chipId = ++chipSeq;
			mine.ownerId = u.mineniaId;
			mine.bookId = share.bookId;
			copy = new Chip();
			copy.chipId = ++chipSeq;
			copy.ownerId = cruise.ownerId;
			copy.bookId = cruise.bookId;
			copy.stat = mine.stat;
			copy.thumbnail = mine.thumbnail;
			mine.linkChipId = copy.chipId;
			copy.linkChipId = mine.chipId;
			for (Chip c : new Chip[] {mine, copy}) {
				c.posterId = u.mineniaId;
				c.registDate = p.date("create_date", t);
				c.memoryDate = t;
				c.chipType = p.str("chip_type", "");
				c.shareType = p.i("share_type", 0);
				chips.put(c.chipId, c);
			}
		}
		for (Chip c : new Chip[] {mine, copy}) {
			if (c == null) continue;
			if (p.m.containsKey("detail")) c.detail = p.str("detail", "");
			if (p.m.containsKey("title")) c.title = p.str("title", "");
			c.memoryDate = p.date("memory_date", c.memoryDate);
			c.latitude = p.d("latitude", c.latitude);
			c.longitude = p.d("longitude", c.longitude);
			c.changeDate = t;
		}
		String[][] parts = {{"photo", PICT_ORIGINAL}, {"thumbnail1", p.str("thumbnail1_kind", THUMBNAIL_S)},
				{"thumbnail2", p.str("thumbnail2_kind", THUMBNAIL_M)}};
		for (String[] part : parts) {
			byte[] data = files.get(part[0]);
			if (data != null) {
				String path = "/img/" + mine.chipId + "/" + part[1] + ".jpg";
				images.put(path, data);
				mine.thumbnail.put(part[1], base() + path);
			}
		}
		// A share sent without its thumbnails shows the photo in their place.
		for (String kind : new String[] {parts[1][1], parts[2][1]}) {
			if (!mine.thumbnail.containsKey(kind)) mine.thumbnail.put(kind, mine.thumbnail.get(PICT_ORIGINAL));
		}
		return Json.obj("chip_id", copy == null ? 0 : copy.chipId, "my_chip_id", mine.chipId,
				"thumbnail", new LinkedHashMap<String, Object>(mine.thumbnail));
	}

	/**
	 * app_cruise_chip_delete.php: look_minenia_id, book_id, chip_id; only the user who shared it
	 * (or the book's owner) may; the linked chip and the images go too.
	 */
	private Map<String, Object> chipDelete(P p, User u) throws ApiError {
		Chip c = needChip(needBook(p.str("look_minenia_id", u.mineniaId), p.i("book_id", 0)), p.l("chip_id", 0));
		if (!u.mineniaId.equals(c.posterId) && !u.mineniaId.equals(c.ownerId)) throw new ApiError(-603);
		Chip link = chips.get(c.linkChipId);
		for (Chip d : new Chip[] {c, link}) {
			if (d == null) continue;
			chips.remove(d.chipId);
			for (Iterator<String> it = images.keySet().iterator(); it.hasNext();) {
				if (it.next().startsWith("/img/" + d.chipId + "/")) it.remove();
			}
		}
		return Json.obj();
	}

	/**
	 * app_chip_suteki.php: look_minenia_id, book_id, chip_id, suteki_flag (1 give, 0 take back),
	 * suteki_id. -703 when the caller already gave one, -701 when there is none to take back.
	 * Answers suteki_id (0 after taking back) and suteki_num; male_num and female_num are not kept.
	 */
	private Map<String, Object> suteki(P p, User u) throws ApiError {
		Chip c = needChip(needBook(p.str("look_minenia_id", u.mineniaId), p.i("book_id", 0)), p.l("chip_id", 0));
		boolean on = p.i("suteki_flag", 0) == 1;
		Long have = c.stat.suteki.get(u.mineniaId);
		long id = 0;
		if (on) {
			if (have != null) throw new ApiError(-703);
			id = ++sutekiSeq;
			c.stat.suteki.put(u.mineniaId, id);
		} else {
			if (have == null) throw new ApiError(-701);
			c.stat.suteki.remove(u.mineniaId);
		}
		return Json.obj("suteki_id", id, "suteki_num", c.stat.suteki.size());
	}

	/** app_report_violation.php: look_minenia_id, chip_id (a chip of that owner), title, report_user. */
	private Map<String, Object> report(P p, User u) throws ApiError {
		String owner = p.str("look_minenia_id", "");
		Chip c = chips.get(p.l("chip_id", 0));
		if (c == null || !c.ownerId.equals(owner)) throw new ApiError(-601);
		Report r = new Report();
		r.reporterId = u.mineniaId;
		r.ownerId = owner;
		r.chipId = c.chipId;
		r.title = p.str("title", "");
		r.reportUser = p.str("report_user", "");
		r.date = now();
		reports.add(r);
		return Json.obj();
	}

	/** The caller's location-mark book look_minenia_id/book_id. */
	private Book markBook(P p, User u) throws ApiError {
		Book b = needBook(p.str("look_minenia_id", u.mineniaId), p.i("book_id", 0));
		if (!b.ownerId.equals(u.mineniaId)) throw new ApiError(-403);
		return b;
	}

	private Mark needMark(P p, User u) throws ApiError {
		Mark m = marks.get(p.l("chip_id", 0));
		if (m == null || !m.ownerId.equals(u.mineniaId)) throw new ApiError(-501);
		return m;
	}

	private void fill(Mark m, P p) throws ApiError {
		m.title = p.str("title", "");
		m.detail = p.str("detail", "");
		m.latitude = p.d("latitude", 0);
		m.longitude = p.d("longitude", 0);
		m.latitude1 = p.d("latitude1", 0);
		m.longitude1 = p.d("longitude1", 0);
		m.latitude2 = p.d("latitude2", 0);
		m.longitude2 = p.d("longitude2", 0);
		m.memoryDate = p.date("memory_date", now());
		m.changeDate = now();
	}

	/** app_lmark_regist.php: title, detail, latitude, longitude, latitude1..longitude2, memory_date; answers chip_id, change_date. */
	private Map<String, Object> markRegist(P p, User u) throws ApiError {
		Book b = markBook(p, u);
		Mark m = new Mark();
		m.chipId = ++chipSeq;
		m.ownerId = u.mineniaId;
		m.bookId = b.bookId;
		fill(m, p);
		marks.put(m.chipId, m);
		return Json.obj("chip_id", m.chipId, "change_date", p.date(m.changeDate));
	}

	/** app_lmark_update.php: chip_id plus the fields of app_lmark_regist.php; -501 when gone. */
	private Map<String, Object> markUpdate(P p, User u) throws ApiError {
		markBook(p, u);
		Mark m = needMark(p, u);
		fill(m, p);
		return Json.obj("chip_id", m.chipId, "change_date", p.date(m.changeDate));
	}

	/** app_lmark_delete.php: chip_id; -501 when gone. */
	private Map<String, Object> markDelete(P p, User u) throws ApiError {
		markBook(p, u);
		marks.remove(needMark(p, u).chipId);
		return Json.obj();
	}

	/** app_lmark_list.php: the marks of the book as "chip_list". */
	private Map<String, Object> markList(P p, User u) throws ApiError {
		Book b = markBook(p, u);
		List<Object> list = new ArrayList<Object>();
		for (Mark m : marks.values()) {
			if (!m.ownerId.equals(u.mineniaId) || m.bookId != b.bookId) continue;
			list.add(Json.obj("chip_id", m.chipId, "title", m.title, "detail", m.detail,
					"latitude", m.latitude, "longitude", m.longitude,
					"latitude1", m.latitude1, "longitude1", m.longitude1, "latitude2", m.latitude2, "longitude2", m.longitude2,
					"memory_date", p.date(m.memoryDate), "change_date", p.date(m.changeDate)));
		}
		return Json.obj("chip_list", list);
	}

	// ---- seed ----
	/**
	 * Adds count shares of a seed user (login id "seed") around lat/lng, one day apart, each with
	 * small generated JPEGs, through the same upload as the app's. Returns that user.
	 */
	public synchronized User seedSamples(double lat, double lng, int count) throws IOException {
		User u = newUser("0015");
		u.loginId = "seed";
		u.name = "seed";
		Map<String, String> bp = new HashMap<String, String>();
		bp.put("minenia_id", u.mineniaId);
		bp.put("theme_id", String.valueOf(u.themeId));
		bp.put("token", u.token);
		Map<String, String> book = new HashMap<String, String>(bp);
		book.put("template_id", SHARE_BOOK_TPL);
		call("app_book_regist.php", book, new HashMap<String, byte[]>());
		long day = 24L * 3600 * 1000;
		for (int i = 0; i < count; i++) {
			Color col = Color.getHSBColor(i / (float) Math.max(count, 1), 0.6f, 0.9f);
			Map<String, String> f = new HashMap<String, String>(bp);
			f.put("look_minenia_id", CRUISE_MINENIA_ID);
			f.put("book_id", String.valueOf(CRUISE_BOOK_ID));
			f.put("detail", "Sample photo " + (i + 1));
			f.put("memory_date", P.fmt().format(new java.util.Date(now() - (i + 1) * day)));
			f.put("latitude", String.valueOf(lat + ((i % 3) - 1) * 0.005));
			f.put("longitude", String.valueOf(lng + ((i / 3) % 3 - 1) * 0.005));
			Map<String, byte[]> img = new LinkedHashMap<String, byte[]>();
			img.put("photo", jpeg(320, 240, col));
			img.put("thumbnail1", jpeg(100, 75, col));
			img.put("thumbnail2", jpeg(200, 150, col));
			call("app_cruise_chip_regist.php", f, img);
		}
		return u;
	}

	/** A small JPEG: a coloured field with a lighter disc. */
	public static byte[] jpeg(int w, int h, Color c) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.brighter());
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
