/*
 * Stand-in for the LLPractice web service, which can't be had here. It serves what the app's code
 * asks of it: HTTPS on 127.0.0.1:443 for the
 * m.*.example hosts and HTTP on 127.0.0.1:80 for pages.example. Its state is kept in memory, loaded
 * at start from data.txt beside it; the files it serves are in files/.
 *
 * Run from the project folder, after the build made target/stub-key.p12:
 *   java stubs/api/ApiServer.java [--until-stdin-closes]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
	record User(int id, String name, String hash, String avatar) {}

	static class Live {
		String id, name, artist, cover, state, updateTime, info, bgimg, bgm, map, youku;
		int level, clicks, uploader, category;
		boolean memberonly, featured;
	}

	record Comment(int id, String liveId, int uid, String content, String date) {}

	record Notice(String content, String time, int type, String liveId, Integer pubUid) {}

	static final Path BASE = Path.of("stubs", "api");
	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Map<Integer, String> categories = new LinkedHashMap<>();
	static final Map<String, Live> lives = new LinkedHashMap<>();
	static final List<Comment> comments = new ArrayList<>();
	static final Map<Integer, List<Notice>> notices = new HashMap<>();
	static final Map<Integer, Integer> unread = new HashMap<>();
	static final Map<Integer, Set<String>> favorites = new HashMap<>();
	static final Map<String, Set<Integer>> likes = new HashMap<>();
	static final Map<String, Integer> sessions = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	static String faq = "";

	public static void main(String[] args) throws Exception {
		load();
		char[] pass = System.getProperty("stub.storepass", "llpractice").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-key.p12"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", ApiServer::handle);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", ApiServer::handle);
		https.start();
		http.start();
		System.out.println("API stand-in listening on 127.0.0.1:443 and 127.0.0.1:80");
		if (args.length > 0 && args[0].equals("--until-stdin-closes")) {
			while (System.in.read() != -1) {
			}
			System.exit(0);
		}
	}

	static void load() throws IOException {
		for (String line : Files.readAllLines(BASE.resolve("data.txt"))) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "user" -> users.put(Integer.parseInt(f[1]), new User(Integer.parseInt(f[1]), f[2], f[3], f[4]));
				case "category" -> categories.put(Integer.parseInt(f[1]), f[2]);
				case "live" -> {
					Live l = new Live();
					l.id = f[1]; l.name = f[2]; l.artist = f[3]; l.level = Integer.parseInt(f[4]); l.cover = f[5];
					l.memberonly = Boolean.parseBoolean(f[6]); l.clicks = Integer.parseInt(f[7]); l.state = f[8];
					l.updateTime = f[9]; l.info = f[10]; l.uploader = Integer.parseInt(f[11]);
					l.category = Integer.parseInt(f[12]); l.featured = Boolean.parseBoolean(f[13]);
					l.bgimg = f[14]; l.bgm = f[15]; l.map = f[16]; l.youku = f[17];
					lives.put(l.id, l);
				}
				case "comment" -> comments.add(new Comment(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), f[4], f[5]));
				case "notice" -> notify(Integer.parseInt(f[1]),
						new Notice(f[2], f[3], Integer.parseInt(f[4]), f[5], f[6].isEmpty() ? null : Integer.valueOf(f[6])));
				case "favorite" -> favorites.computeIfAbsent(Integer.parseInt(f[1]), k -> new LinkedHashSet<>()).add(f[2]);
				case "like" -> likes.computeIfAbsent(f[2], k -> new LinkedHashSet<>()).add(Integer.parseInt(f[1]));
				case "faq" -> faq = f[1].replace("\\n", "\n");
				default -> throw new IOException("unknown record: " + line);
			}
		}
	}

	static void notify(int uid, Notice n) {
		notices.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, n);
		unread.merge(uid, 1, Integer::sum);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object reply;
			synchronized (ApiServer.class) {
				reply = route(path, q, body);
			}
			if (reply instanceof byte[] bytes)
				send(ex, 200, bytes);
			else if (reply == null)
				send(ex, 404, "not found".getBytes());
			else
				send(ex, 200, json(reply).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes());
		}
	}

	static Object route(String path, Map<String, String> q, String body) throws IOException {
		Integer me = sessions.get(q.get("logincookie"));
		if (path.startsWith("/upload/") || path.equals("/images/default_avatar.jpg"))
			return file(path.substring(path.lastIndexOf('/') + 1));
		if (path.startsWith("/API/parse_youku/")) {
			String tag = path.substring("/API/parse_youku/".length());
			if (file(tag + ".mp4") == null)
				return fail();
			return ok(Map.of("videoSrc", "https://m.api.example/upload/" + tag + ".mp4"));
		}
		switch (path) {
			case "/LLPractice_Publish/android/FAQ.txt":
				return Map.of("FAQ", faq);
			case "/API/login": {
				Map<String, String> b = flatJson(body);
				for (User u : users.values())
					if (u.name.equals(b.get("username")) && u.hash.equals(b.get("password"))) {
						String cookie = hex(16);
						sessions.put(cookie, u.id);
						return ok(map("uid", u.id, "username", u.name, "token", hex(16), "role", "user", "logincookie", cookie));
					}
				return fail();
			}
			case "/API/user_info": {
				User u = users.get(Integer.parseInt(q.getOrDefault("uid", "0")));
				if (u == null)
					return fail();
				int posts = 0, clicks = 0;
				for (Live l : lives.values())
					if (l.uploader == u.id) {
						posts++;
						clicks += l.clicks;
					}
				long said = comments.stream().filter(c -> c.uid == u.id).count();
				return ok(map("id", u.id, "username", u.name, "avatar_path", u.avatar, "total_comment", said,
						"post_count", posts, "total_click", clicks));
			}
			case "/API/checkLogin":
				return Map.of("succeed", me != null);
			case "/API/getcategory": {
				List<Object> list = new ArrayList<>();
				categories.forEach((id, name) -> list.add(map("id", id, "name", name)));
				return ok(list);
			}
			case "/API/getlivelist": {
				String type = q.getOrDefault("type", "");
				int uid = Integer.parseInt(q.getOrDefault("uid", "0"));
				int cat = Integer.parseInt(q.getOrDefault("catagory", "0"));
				List<Live> list = new ArrayList<>();
				for (Live l : lives.values())
					if (type.equals("user") ? l.uploader == uid
							: type.equals("user_public") ? l.uploader == uid && l.state.equals("public")
							: cat == -1 ? l.featured : cat == -2 || l.category == cat)
						list.add(l);
				if (type.isEmpty() && cat == -2)
					list.sort(Comparator.comparing((Live l) -> l.updateTime).reversed());
				return page(list, q);
			}
			case "/API/getlive": {
				Live l = lives.get(q.get("live_id"));
				if (l == null)
					return fail();
				if (l.memberonly && me == null)
					return map("succeed", false, "message", 1);
				l.clicks++;
				Map<String, Object> setting = map("bgimg", l.bgimg, "bgm", l.bgm, "map", l.map);
				if (!l.youku.isEmpty())
					setting.put("youku", l.youku);
				Map<String, Object> item = item(l);
				item.put("like_count", likes.getOrDefault(l.id, Set.of()).size());
				item.put("live_setting", json(setting));
				return ok(item);
			}
			case "/API/fo": {
				Live l = lives.get(q.get("live_id"));
				String f = q.get("file_id");
				return l != null && f != null && List.of(l.bgimg, l.bgm, l.map).contains(f) ? file(f) : null;
			}
			case "/API/getcomments": {
				List<Object> items = new ArrayList<>();
				for (Comment c : comments)
					if (c.liveId.equals(q.get("live_id")))
						items.add(map("id", c.id, "content", c.content, "comment_date", c.date, "user", user(c.uid)));
				return ok(map("items", items));
			}
			case "/API/postcomment": {
				Map<String, String> b = flatJson(body);
				Live l = lives.get(b.get("live_id"));
				if (me == null)
					return map("succeed", false, "message", 401);
				if (l == null || b.get("comment") == null)
					return map("succeed", false, "message", 404);
				String date = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
				comments.add(new Comment(comments.size() + 1, l.id, me, b.get("comment"), date));
				if (l.uploader != me)
					notify(l.uploader, new Notice(b.get("comment"), date, 2, l.id, me));
				Matcher m = Pattern.compile("@(\\w+)").matcher(b.get("comment"));
				while (m.find())
					for (User u : users.values())
						if (u.name.equals(m.group(1)))
							notify(u.id, new Notice(b.get("comment"), date, 1, l.id, me));
				return Map.of("succeed", true);
			}
			case "/API/unread_count":
				return me == null ? fail() : ok(map("count", unread.getOrDefault(me, 0)));
			case "/API/get_notification": {
				if (me == null)
					return fail();
				List<Object> list = new ArrayList<>();
				for (Notice n : notices.getOrDefault(me, List.of())) {
					Live l = lives.get(n.liveId);
					Map<String, Object> o = map("content", n.content, "time", n.time, "type", n.type, "live_id", n.liveId,
							"live_name", l == null ? "" : l.name);
					if (n.pubUid != null)
						o.put("pub_user", user(n.pubUid));
					list.add(o);
				}
				return ok(list);
			}
			case "/API/clear_unread":
				if (me == null)
					return fail();
				unread.put(me, 0);
				return Map.of("succeed", true);
			case "/API/search": {
				String key = q.getOrDefault("keyword", "").toLowerCase();
				List<Live> list = new ArrayList<>();
				for (Live l : lives.values())
					if (l.name.toLowerCase().contains(key) || l.artist.toLowerCase().contains(key))
						list.add(l);
				return page(list, q);
			}
			case "/API/addFavorite":
				return Map.of("succeed", me != null && lives.containsKey(q.get("live_id"))
						&& favorites.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(q.get("live_id")));
			case "/API/delFavorite":
				return Map.of("succeed", me != null && favorites.getOrDefault(me, new LinkedHashSet<>()).remove(q.get("live_id")));
			case "/API/getFavorites": {
				if (me == null)
					return fail();
				List<Live> list = new ArrayList<>();
				for (String id : favorites.getOrDefault(me, Set.of()))
					list.add(lives.get(id));
				return page(list, q);
			}
			case "/API/likeLive": {
				if (me == null || !lives.containsKey(q.get("live_id")))
					return fail();
				Set<Integer> who = likes.computeIfAbsent(q.get("live_id"), k -> new LinkedHashSet<>());
				if (!who.remove(me))
					who.add(me);
				return ok(map("like_count", who.size()));
			}
			default:
				return null;
		}
	}

	static Object page(List<Live> list, Map<String, String> q) {
		int offset = Math.min(Integer.parseInt(q.getOrDefault("offset", "0")), list.size());
		int end = Math.min(offset + Integer.parseInt(q.getOrDefault("limit", "20")), list.size());
		List<Object> items = new ArrayList<>();
		for (Live l : list.subList(offset, end))
			items.add(item(l));
		return ok(map("count", list.size(), "items", items));
	}

	static Map<String, Object> item(Live l) {
		return map("live_id", l.id, "live_name", l.name, "artist", l.artist, "level", l.level, "cover_path", l.cover,
				"memberonly", l.memberonly, "click_count", l.clicks, "state", l.state, "update_time", l.updateTime,
				"info", l.info, "upload_user", user(l.uploader));
	}

	static Map<String, Object> user(int uid) {
		User u = users.get(uid);
		return map("id", uid, "username", u == null ? "" : u.name, "avatar_path", u == null ? "null" : u.avatar);
	}

	static byte[] file(String name) throws IOException {
		Path p = BASE.resolve("files").resolve(name).normalize();
		return p.startsWith(BASE.resolve("files")) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
	}

	static Map<String, Object> ok(Object content) {
		return map("succeed", true, "content", content);
	}

	static Map<String, Object> fail() {
		return map("succeed", false);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	/** The string fields of a flat JSON object, which is all the app posts. */
	static Map<String, String> flatJson(String body) {
		Map<String, String> m = new HashMap<>();
		Matcher mt = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
		while (mt.find()) {
			StringBuilder s = new StringBuilder();
			String v = mt.group(2);
			for (int i = 0; i < v.length(); i++) {
				char c = v.charAt(i);
				if (c != '\\') {
					s.append(c);
					continue;
				}
				char e = v.charAt(++i);
				switch (e) {
					case 'n' -> s.append('\n');
					case 't' -> s.append('\t');
					case 'r' -> s.append('\r');
					case 'u' -> {
						s.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16));
						i += 4;
					}
					default -> s.append(e);
				}
			}
			m.put(mt.group(1), s.toString());
		}
		return m;
	}

	static String json(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		if (o instanceof Map<?, ?> m) {
			List<String> parts = new ArrayList<>();
			m.forEach((k, v) -> parts.add(json(k) + ":" + json(v)));
			return "{" + String.join(",", parts) + "}";
		}
		if (o instanceof List<?> l) {
			List<String> parts = new ArrayList<>();
			l.forEach(v -> parts.add(json(v)));
			return "[" + String.join(",", parts) + "]";
		}
		StringBuilder s = new StringBuilder("\"");
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\')
				s.append('\\').append(c);
			else if (c < 0x20)
				s.append(String.format("\\u%04x", (int) c));
			else
				s.append(c);
		}
		return s.append('"').toString();
	}

	static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
