// A small stand-in for Flickr's REST API, OAuth sign-in and static picture host, plus the app maker's
// update server, for tests and the start command. Its answers are real ones, computed from the JPEG
// files in stubs/photos (id = file name, title and owner from their EXIF).
package stubs;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.*;
import com.drew.metadata.exif.*;
import com.drew.metadata.jpeg.JpegDirectory;
import com.sun.net.httpserver.*;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import org.conscrypt.Conscrypt;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class FlickrStandIn {
	// when true every request on both servers answers 503 with an empty body
	public static volatile boolean offline;
	// folder the update host serves files from
	public static volatile File updateDir = new File(System.getProperty("user.dir"), "stubs/update");
	// form bodies posted to dev.php
	public static final List<String> reports = Collections.synchronizedList(new ArrayList<>());

	static final String SERVER = "65535";
	// suffix, label, longest edge (0: original), sizes page path part
	static final String[][] SIZES = {{"s", "Square", "75", "sq"}, {"q", "Large Square", "150", "q"},
		{"t", "Thumbnail", "100", "t"}, {"m", "Small", "240", "s"}, {"n", "Small 320", "320", "n"},
		{"z", "Medium 640", "640", "z"}, {"c", "Medium 800", "800", "c"}, {"b", "Large", "1024", "l"},
		{"o", "Original", "0", "o"}};
	// metadata-extractor tag names whose Flickr label differs
	static final Map<String, String> LABELS = Map.of("Exposure Time", "Exposure", "F-Number", "Aperture",
		"ISO Speed Ratings", "ISO Speed", "Exposure Bias Value", "Exposure Bias", "Lens Model", "Lens",
		"Date/Time Original", "Date and Time (Original)", "Date/Time", "Date and Time (Modified)");
	static final Pattern PIC = Pattern.compile("/" + SERVER + "/(\\d+)_(\\w+)_(\\w)\\.jpg");
	static final SecureRandom RND = new SecureRandom();

	static HttpsServer https;
	static HttpServer http;
	static ExecutorService pool;
	static Map<String, Photo> photos = new TreeMap<>();
	// request token -> {secret, callback, verifier}
	static final Map<String, String[]> requests = new ConcurrentHashMap<>();
	// access token -> its favourites
	static final Map<String, Set<String>> favs = new ConcurrentHashMap<>();
	static final Map<String, byte[]> cache = new ConcurrentHashMap<>();
	static final Map<String, Integer> views = new ConcurrentHashMap<>();

	record Photo(String id, String secret, String owner, String name, String title, File file, int w, int h,
		Directory ifd0, Directory sub) {}

	record J(String s) {
		public String toString() { return s; }
	}

	public static synchronized void start() {
		if (https != null) return;
		try {
			System.setProperty("java.awt.headless", "true");
			File root = new File(System.getProperty("user.dir"));
			photos = load(new File(root, "stubs/photos"));
			char[] pw = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance(new File(root, "stubs/stand-in.p12"), pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			// a JDK context fails silently under Robolectric, which installs Conscrypt first
			SSLContext ctx = Conscrypt.isAvailable() ? SSLContext.getInstance("TLS", Conscrypt.newProvider())
				: SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
			https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.flickr.com"), 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ctx));
			https.createContext("/", ex -> serve(ex, FlickrStandIn::flickr));
			https.setExecutor(pool);
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.appmaker.example"), 80), 50);
			http.createContext("/", ex -> serve(ex, FlickrStandIn::update));
			http.setExecutor(pool);
			https.start();
			http.start();
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("stand-in did not start", e);
		}
	}

	public static synchronized void stop() {
		if (https != null) https.stop(0);
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
		https = null;
		http = null;
		pool = null;
	}

	static Map<String, Photo> load(File dir) throws Exception {
		Map<String, Photo> m = new TreeMap<>();
		File[] fs = dir.listFiles((d, n) -> n.matches("\\d+\\.jpg"));
		for (File f : fs == null ? new File[0] : fs) {
			String id = f.getName().replace(".jpg", "");
			Metadata md = ImageMetadataReader.readMetadata(f);
			Directory i = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
			Directory s = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			JpegDirectory j = md.getFirstDirectoryOfType(JpegDirectory.class);
			String name = str(i, ExifIFD0Directory.TAG_ARTIST);
			String title = str(i, ExifIFD0Directory.TAG_IMAGE_DESCRIPTION).split("\\R")[0].trim();
			String nsid = (10000000 + Math.floorMod(name.hashCode(), 89999999)) + "@N00";
			byte[] md5 = MessageDigest.getInstance("MD5").digest(id.getBytes(UTF_8));
			m.put(id, new Photo(id, String.format("%032x", new BigInteger(1, md5)).substring(0, 10), nsid, name, title, f, j.getImageWidth(),
				j.getImageHeight(), i, s));
		}
		return m;
	}

	static String str(Directory d, int tag) {
		String s = d == null ? null : d.getDescription(tag);
		return s == null ? "" : s.trim();
	}

	static String random() {
		return String.format("%020x", new BigInteger(80, RND));
	}

	// runs a handler; outage, errors (500) and closing are handled here
	static void serve(HttpExchange ex, HttpHandler h) {
		try {
			if (offline) send(ex, 503, "", null);
			else h.handle(ex);
		} catch (Throwable t) {
			try {
				send(ex, 500, String.valueOf(t), "text/plain");
			} catch (Exception ignored) {}
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, Object body, String type) throws IOException {
		byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(UTF_8);
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		// -1: no body, sent as Content-Length: 0 (0 would mean chunked)
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) ex.getResponseBody().write(b);
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), UTF_8);
	}

	// query, urlencoded form body and OAuth Authorization header, merged
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery(), a = ex.getRequestHeaders().getFirst("Authorization");
		for (String s : ((q == null ? "" : q) + "&" + body(ex)).split("&")) {
			String[] kv = s.split("=", 2);
			if (!kv[0].isEmpty()) m.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
		}
		if (a != null && a.startsWith("OAuth ")) for (String s : a.substring(6).split(",")) {
			String[] kv = s.trim().split("=", 2);
			if (kv.length > 1) m.putIfAbsent(dec(kv[0]), dec(kv[1].replace("\"", "")));
		}
		return m;
	}

	static String dec(String s) {
		return URLDecoder.decode(s, UTF_8);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20");
	}

	// api.flickr.com, live.staticflickr.com and www.flickr.com, told apart by path
	static void flickr(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), text = "text/plain; charset=UTF-8";
		Map<String, String> p = params(ex);
		Matcher pic = PIC.matcher(path);
		String t = p.getOrDefault("oauth_token", ""), r[] = requests.get(t);
		// Answers with bare JSON whatever format or nojsoncallback says, and accepts calls without
		// an api_key. Flickr's REST endpoint rejects a missing or invalid key, and wraps JSON
		// output in a jsonFlickrApi callback unless nojsoncallback=1 is given.
		if (path.equals("/services/rest") || path.equals("/services/rest/")) {
			send(ex, 200, rest(p), "application/json");
		} else if (path.equals("/services/oauth/request_token")) {
			String rt = random(), rs = random();
			requests.put(rt, new String[] {rs, p.getOrDefault("oauth_callback", "oob"), null});
			send(ex, 200, "oauth_callback_confirmed=true&oauth_token=" + rt + "&oauth_token_secret=" + rs, text);
		} else if (path.equals("/services/oauth/authorize") && r != null) {
			r[2] = random();
			ex.getResponseHeaders().set("Location", r[1] + (r[1].contains("?") ? "&" : "?") + "oauth_token="
				+ enc(t) + "&oauth_verifier=" + r[2]);
			send(ex, 302, "", null);
		} else if (path.equals("/services/oauth/authorize")) {
			send(ex, 400, "Unknown request token", text);
		} else if (path.equals("/services/oauth/access_token") && r != null && p.get("oauth_verifier") != null
			&& p.get("oauth_verifier").equals(r[2])) {
			requests.remove(t);
			String at = random(), as = random();
			favs.put(at, ConcurrentHashMap.newKeySet());
			// Every exchange returns the same fixed user. The access secret is not stored, so
			// later calls are matched on the token alone and never checked against a signature,
			// unlike on Flickr.
			send(ex, 200, "fullname=Test%20User&oauth_token=" + at + "&oauth_token_secret=" + as
				+ "&user_nsid=12345678%40N00&username=tester", text);
		} else if (path.equals("/services/oauth/access_token")) {
			send(ex, 401, "oauth_problem=token_rejected", text);
		} else if (pic.matches() && photos.containsKey(pic.group(1)) && size(pic.group(3)) != null
			&& photos.get(pic.group(1)).secret.equals(pic.group(2))) {
			Photo ph = photos.get(pic.group(1));
			String[] z = size(pic.group(3));
			byte[] b = cache.computeIfAbsent(ph.id + z[0], k -> picture(ph, z));
			views.merge(ph.id, 1, Integer::sum);
			send(ex, 200, b, "image/jpeg");
		} else {
			send(ex, 404, "Not found", text);
		}
	}

	// www.appmaker.example: update files and device reports
	static void update(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File f = new File(updateDir, path);
		if (ex.getRequestMethod().equals("POST") && path.equals("/android/dev.php")) {
			reports.add(body(ex));
			send(ex, 200, "1", "text/plain");
		} else if (ex.getRequestMethod().equals("GET") && !path.contains("..") && f.isFile()) {
			send(ex, 200, Files.readAllBytes(f.toPath()), path.endsWith(".apk")
				? "application/vnd.android.package-archive" : "text/plain");
		} else {
			send(ex, 404, "Not found", "text/plain");
		}
	}

	static String[] size(String suffix) {
		for (String[] z : SIZES) if (z[0].equals(suffix)) return z;
		return null;
	}

	// size of the copy served for a size row, no larger than the original
	static int[] dims(Photo p, String[] z) {
		int e = Integer.parseInt(z[2]), l = Math.max(p.w, p.h);
		if (e == 0) return new int[] {p.w, p.h};
		if (z[1].endsWith("Square")) return new int[] {e, e};
		e = Math.min(e, l);
		return new int[] {Math.round(p.w * e / (float) l), Math.round(p.h * e / (float) l)};
	}

	// the JPEG the static host serves: s and q centre square crops, o the file as is
	static byte[] picture(Photo p, String[] z) {
		try {
			if (z[0].equals("o")) return Files.readAllBytes(p.file.toPath());
			BufferedImage src = ImageIO.read(p.file);
			int[] d = dims(p, z);
			int c = Math.min(p.w, p.h);
			if (z[1].endsWith("Square")) src = src.getSubimage((p.w - c) / 2, (p.h - c) / 2, c, c);
			BufferedImage out = new BufferedImage(d[0], d[1], BufferedImage.TYPE_INT_RGB);
			out.createGraphics().drawImage(src.getScaledInstance(d[0], d[1], Image.SCALE_AREA_AVERAGING), 0, 0, null);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(out, "jpg", o);
			return o.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// JSON object from key, value pairs: Strings quoted, numbers and nested J as they are
	static J o(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "," : "").append(v(kv[i])).append(':').append(v(kv[i + 1]));
		return new J(b.append('}').toString());
	}

	static J a(List<?> l) {
		return new J(l.stream().map(FlickrStandIn::v).collect(Collectors.joining(",", "[", "]")));
	}

	static String v(Object x) {
		if (!(x instanceof String)) return String.valueOf(x);
		StringBuilder b = new StringBuilder("\"");
		for (char c : ((String) x).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : c);
		return b.append('"').toString();
	}

	static J fail(int code, String message) {
		return o("stat", "fail", "code", code, "message", message);
	}

	static J rest(Map<String, String> p) {
		String m = p.getOrDefault("method", ""), id = p.getOrDefault("photo_id", "");
		Photo ph = photos.get(id);
		if (m.equals("flickr.interestingness.getList")) {
			List<Photo> all = new ArrayList<>(photos.values());
			int per = Math.max(1, Integer.parseInt(p.getOrDefault("per_page", "100"))), n = all.size();
			int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
			List<J> l = new ArrayList<>();
			for (Photo x : all.subList(Math.min(n, (page - 1) * per), Math.min(n, page * per)))
				l.add(o("id", x.id, "owner", x.owner, "secret", x.secret, "server", SERVER, "farm", 66, "title", x.title,
					"ispublic", 1, "isfriend", 0, "isfamily", 0, "ownername", x.name));
			return o("photos", o("page", page, "pages", Math.max(1, (n + per - 1) / per), "perpage", per, "total", n,
				"photo", a(l)), "stat", "ok");
		}
		if (m.equals("flickr.favorites.add") || m.equals("flickr.favorites.remove")) {
			Set<String> f = favs.get(p.getOrDefault("oauth_token", ""));
			if (f == null) return fail(98, "Invalid auth token");
			if (m.endsWith("add")) {
				if (ph == null) return fail(1, "Photo not found");
				if (!f.add(id)) return fail(3, "Photo is already in favorites");
			} else if (!f.remove(id)) {
				return fail(1, "Photo not in favorites");
			}
			return o("stat", "ok");
		}
		if (!Set.of("flickr.photos.getSizes", "flickr.photos.getExif", "flickr.photos.getInfo").contains(m))
			return fail(112, "Method \"" + m + "\" not found");
		if (ph == null) return fail(1, "Photo not found");
		String page = "https://www.flickr.com/photos/" + ph.owner + "/" + id + "/";
		List<J> l = new ArrayList<>();
		if (m.equals("flickr.photos.getSizes")) {
			for (String[] z : SIZES) {
				int[] d = dims(ph, z);
				if (Math.max(d[0], d[1]) < Integer.parseInt(z[2])) continue;
				l.add(o("label", z[1], "width", d[0], "height", d[1], "source", "https://live.staticflickr.com/"
					+ SERVER + "/" + id + "_" + ph.secret + "_" + z[0] + ".jpg", "url", page + "sizes/" + z[3] + "/",
					"media", "photo"));
			}
			return o("sizes", o("canblog", 0, "canprint", 0, "candownload", 1, "size", a(l)), "stat", "ok");
		}
		if (m.equals("flickr.photos.getExif")) {
			for (Directory d : Arrays.asList(ph.ifd0, ph.sub)) if (d != null) for (Tag t : d.getTags()) {
				String name = t.getTagName(), raw = t.getDescription();
				l.add(o("tagspace", d == ph.ifd0 ? "IFD0" : "ExifIFD", "tagspaceid", 0, "tag",
					name.replaceAll("[^A-Za-z0-9]", ""), "label", LABELS.getOrDefault(name, name), "raw",
					o("_content", raw == null ? "" : raw)));
			}
			String camera = (str(ph.ifd0, ExifIFD0Directory.TAG_MAKE) + " " + str(ph.ifd0, ExifIFD0Directory.TAG_MODEL)).trim();
			return o("photo", o("id", id, "secret", ph.secret, "server", SERVER, "farm", 66, "camera", camera,
				"exif", a(l)), "stat", "ok");
		}
		// flickr.photos.getInfo
		String posted = String.valueOf(ph.file.lastModified() / 1000);
		String taken = str(ph.sub, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL).replaceFirst("^(\\d+):(\\d+):", "$1-$2-");
		if (taken.isEmpty()) taken = String.format("%tF %<tT", ph.file.lastModified());
		String words = str(ph.ifd0, ExifIFD0Directory.TAG_WIN_KEYWORDS);
		for (String w : (words.isEmpty() ? ph.title : words).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty()) l.add(o("id", id + "-" + w, "author", ph.owner, "authorname", ph.name, "raw", w,
				"_content", w, "machine_tag", 0));
		return o("photo", o("id", id, "secret", ph.secret, "server", SERVER, "farm", 66, "dateuploaded", posted,
			"owner", o("nsid", ph.owner, "username", ph.name, "realname", ph.name),
			"title", o("_content", ph.title),
			"description", o("_content", str(ph.sub, ExifSubIFDDirectory.TAG_USER_COMMENT)),
			"dates", o("posted", posted, "taken", taken, "takengranularity", 0, "lastupdate", posted),
			"views", String.valueOf(views.getOrDefault(id, 0)), "tags", o("tag", a(l)),
			"urls", o("url", a(List.of(o("type", "photopage", "_content", page))))), "stat", "ok");
	}
}
