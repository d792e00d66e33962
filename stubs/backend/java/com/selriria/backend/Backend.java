// Stands in for the app's own backend (R.string.app_order_url), which cannot be had: a plain JDK HTTP server on
// 127.0.0.1 that answers every call the app makes under that URL with the paths, parameters and replies the app's
// parsers expect. Its state (users, report types, reports, photos, audio, activities, punches, check-ins) starts
// from the seed /backend/seed.xml and changes only with what the app sends; every answer is computed from the
// request and that state. The same server answers the other outside calls a setting can point here (Outside,
// YouTube).
package com.selriria.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class Backend {
	private static final Pattern DOCUMENT = Pattern.compile("r/documents/(\\d+)(?:\\.(\\d+))?\\.jpg");
	private static final String XML = "text/xml; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final String JSON = "application/json; charset=UTF-8";

	private final HttpServer server;
	private final ExecutorService executor;
	private final Store store;
	private final YouTube youTube = new YouTube();
	private String failNext;

	private static final class Reply {
		int status = 200;
		String type;
		byte[] body;
		Map<String, String> headers = new HashMap<String, String>();

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		Reply(String type, String body) {
			this(type, utf8(body));
		}
	}

	private Backend(HttpServer server, ExecutorService executor, Store store) {
		this.server = server;
		this.executor = executor;
		this.store = store;
	}

	public static Backend start(int port) throws IOException {
		Store store = Store.load();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ExecutorService executor = Executors.newCachedThreadPool();
		final Backend backend = new Backend(server, executor, store);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				backend.handle(exchange);
			}
		});
		server.setExecutor(executor);
		server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// Test hook: a new version of the report type (reportTypeVersion in the sync answer, reportVersion in the type).
	public void bumpReportType(long id) {
		synchronized (store) {
			store.bumpReportType(id);
		}
	}

	// Test hook: the bytes of a video uploaded to YouTube (null for an unknown id).
	public byte[] youTubeVideo(String id) {
		synchronized (store) {
			return youTube.videos.get(id);
		}
	}

	// Test hook: the push notification (GCM) id held for the user.
	public String pnId(String userId) {
		synchronized (store) {
			return store.user(userId).pnId;
		}
	}

	// Test hook: the sync answer's dontRun (kill switch); null or blank clears it.
	public void setDontRun(String dontRun) {
		synchronized (store) {
			store.dontRun = dontRun;
		}
	}

	// Test hook: the sync answer's newVersion ("true" turns the kill switch into the update prompt).
	public void setNewVersion(String newVersion) {
		synchronized (store) {
			store.newVersion = newVersion;
		}
	}

	// Test hook: the next request for this path fails (500), as when the server or the network breaks down.
	public void failNext(String path) {
		synchronized (store) {
			failNext = path;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Backend backend = start(port);
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + backend.getPort() + "/");
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			byte[] body = Store.readAll(exchange.getRequestBody());
			String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
			Query q = new Query(exchange.getRequestURI().getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
			synchronized (store) {
				if (path.equals(failNext)) {
					failNext = null;
					throw new Store.Failure(500, "Failed: " + path);
				}
				reply = route(exchange, path, q, body, base);
			}
		} catch (Store.Failure f) {
			reply = new Reply(f.getMessage().startsWith("{") ? JSON : TEXT, f.getMessage());
			reply.status = f.status;
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(TEXT, e.toString());
			reply.status = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Reply route(HttpExchange exchange, String path, Query q, byte[] body, String base) throws IOException {
		// registration, login, users, profile
		if (path.equals("application/xmlCreateUser")) {
			User u = store.deviceUser(q.get("udid"), q.get("pnId"));
			return new Reply(TEXT, "success:" + u.id + "," + u.password);
		} else if (path.equals("application/xmlUnRegisteredUser")) {
			User u = store.user(q.get("userId"));
			if (u == null) {
				u = store.deviceUser(q.get("udid"), q.get("pnId"));
			}
			return new Reply(TEXT, "user:" + u.id);
		} else if (path.equals("application/getUserId")) {
			return new Reply(XML, "<userid>" + store.login(q.raw("username"), q.raw("password")) + "</userid>");
		} else if (path.equals("application/getUserDescription")) {
			User u = store.requireUser(q.get("id"));
			StringBuilder sb = new StringBuilder();
			Xml.el(sb, "userDescription", u.description != null ? u.description : u.displayName());
			return new Reply(XML, sb.toString());
		} else if (path.equals("pendingUser/register2")) {
			return new Reply(XML, store.register(q.get("p1"), q.get("p2"), q.get("p3"), q.get("p4"), q.get("p5"), q.get("p9"),
					q.get("p6"), q.get("p7"), null, "true".equals(q.get("p10"))));
		} else if (path.equals("pendingUser/register")) {
			String username = q.get("p4");
			if (username != null && username.indexOf(':') >= 0) {
				username = Store.clean(username.substring(username.indexOf(':') + 1));
			}
			return new Reply(XML, store.register(q.get("code"), username, q.get("p5"), q.get("p2"), null, q.get("p3"), null, null,
					q.get("p6"), false));
		} else if (path.equals("pendingUser/forgot_password")) {
			return new Reply("text/html; charset=UTF-8", Outside.forgotPassword(store, q));
		} else if (path.equals("user/wsUpdatePnId")) {
			return new Reply(TEXT, store.updatePnId(q));
		} else if (path.equals("user/wsUpdate")) {
			return new Reply(TEXT, store.updateProfile(q));
		} else if (path.equals("application/xmlAppUsers")) {
			StringBuilder sb = new StringBuilder();
			Render.users(sb, store);
			return new Reply(XML, sb.toString());
		}
		// startup, sync and configuration
		else if (path.equals("application/xmlUserStartup") || path.equals("application/xmlUserSync")) {
			return new Reply(XML, Render.startup(store, store.requireUser(q.get("userId"))));
		} else if (path.equals("application/xmlUserFastSync")) {
			return new Reply(XML, Render.sync(store, store.requireUser(q.get("userId"))));
		} else if (path.equals("reportType/xmlShow")) {
			return new Reply(XML, Render.reportType(store, store.type(q.get("id")), base));
		} else if (path.equals("report/getXmlRecords")) {
			ReportTypeDef rt = store.type(q.get("reportTypeId"));
			List<StoredReport> list = store.find(rt.id, null, null, null, null, null, null);
			store.sort(list, "Name(asc)", null, null);
			return new Reply(XML, Render.reports(store, rt.id, list, list.size(), 0, null, Render.FULL));
		} else if (path.equals("userLocation/checkin")) {
			store.checkin(q);
			return new Reply(TEXT, "success");
		}
		// activity types, map specials
		else if (path.equals("reportType/xmlShowTaskTypes")) {
			return new Reply(XML, Render.taskTypes(store.type(q.get("id"))));
		} else if (path.equals("application/xmlMapSpecial")) {
			return new Reply(XML, Render.specialMapLocations(store, store.nearbyRecords(q.get("lat"), q.get("lon"), 10), q.get("lat"),
					q.get("lon")));
		}
		// lists, search, paging, single reports
		else if (path.equals("report/getXmlList") || path.equals("report/getXmlListPlus") || path.equals("report/getXmlSearch")) {
			String rtId = q.get("reportTypeId");
			store.type(rtId);
			List<StoredReport> all = store.find(rtId, q.get("userid"), q.get("scope"), q.get("search"), q.get("zone"), q.get("op"),
					q.get("parentId"));
			store.sort(all, q.get("sort"), q.get("lat"), q.get("lon"));
			int off = q.num("off", 0);
			List<StoredReport> page = page(all, off, q.num("qty", 20));
			if (path.equals("report/getXmlSearch")) {
				return new Reply(XML, Render.search(store, rtId, all, page, off, q.get("search")));
			}
			return new Reply(XML, Render.reports(store, rtId, page, all.size(), off, q.get("search"), Render.LIST));
		} else if (path.equals("ws/publicReports")) {
			String rtId = q.get("rid");
			store.type(rtId);
			List<StoredReport> all = store.find(rtId, null, null, q.get("filter"), null, null, null);
			String sort = q.get("sort");
			if (q.get("lat") != null) {
				store.sort(all, null, q.get("lat"), q.get("lon"));
			} else if (sort != null && (sort.toLowerCase().contains("name") || sort.toLowerCase().contains("counter"))) {
				store.sort(all, "desc".equalsIgnoreCase(q.get("order")) ? "Name(desc)" : "Name(asc)", null, null);
			} else {
				store.sort(all, "asc".equalsIgnoreCase(q.get("order")) ? "Oldest" : "Newest", null, null);
			}
			int off = q.num("off", 0);
			return new Reply(XML, Render.reports(store, rtId, page(all, off, q.num("qty", 20)), all.size(), off, q.get("filter"),
					"true".equals(q.get("full")) ? Render.FULL : Render.LIST));
		} else if (path.equals("ws/myReports")) {
			User u = store.requireUser(q.get("uid"));
			if (!store.credentialOk(u, q.raw("pwd"))) {
				throw new Store.Failure(403, "Wrong password");
			}
			List<StoredReport> mine = new ArrayList<StoredReport>();
			for (StoredReport r : store.find(q.get("rid"), null, null, null, null, null, null)) {
				if (u.id.equals(r.createdBy)) {
					mine.add(r);
				}
			}
			store.sort(mine, "Newest", null, null);
			int off = q.num("off", 0);
			return new Reply(XML, Render.reports(store, q.get("rid"), page(mine, off, q.num("qty", 20)), mine.size(), off, null, Render.LIST));
		} else if (path.equals("report/getXmlListAtLocation")) {
			String[] loc = (q.get("loc") == null ? "" : q.get("loc")).split(",");
			if (loc.length < 2 || Store.coordinate(loc[0]) == null || Store.coordinate(loc[1]) == null) {
				throw new Store.Failure(400, "loc must be lat,lon[,radius in feet]");
			}
			double feet = loc.length > 2 ? Double.parseDouble(loc[2].trim()) : 500;
			List<StoredReport> near = new ArrayList<StoredReport>();
			for (StoredReport r : store.find(q.get("rtId"), null, null, null, null, null, null)) {
				if (Store.distance(r, Store.coordinate(loc[0]), Store.coordinate(loc[1])) <= feet * 0.3048) {
					near.add(r);
				}
			}
			store.sort(near, null, loc[0], loc[1]);
			return new Reply(XML, Render.reports(store, q.get("rtId"), near, near.size(), 0, null, Render.LIST));
		} else if (path.equals("report/getXml")) {
			StringBuilder sb = new StringBuilder();
			Render.report(sb, store, store.requireReport(q.get("id")), Render.FULL);
			return new Reply(XML, sb.toString());
		} else if (path.equals("report/getXmlForCopyFrom")) {
			StringBuilder sb = new StringBuilder();
			Render.report(sb, store, store.copyFrom(q.get("rtId"), q.get("dtId"), q.get("selId")), Render.FULL);
			return new Reply(XML, sb.toString());
		} else if (path.equals("report/getXmlAutoComplete")) {
			StringBuilder sb = new StringBuilder("<autoComplete><values>");
			for (String v : store.autoComplete(q.get("reportTypeId"), q.get("detailTypeId"), q.get("search"))) {
				Xml.el(sb, "value", v);
			}
			return new Reply(XML, sb.append("</values></autoComplete>").toString());
		} else if (path.equals("report/getXmlActivities")) {
			return new Reply(XML, Render.dateDetails(store, store.requireReport(q.get("reportId")).tasks, false));
		} else if (path.equals("report/getXmlActivitiesForDate")) {
			return new Reply(XML, Render.dateDetails(store, store.activitiesForDate(q.get("userId"), q.get("reportTypeId"), q.get("date")), true));
		}
		// uploads and deletion
		else if (path.equals("phone/report")) {
			Element rep = Xml.parse(new String(upload(exchange, body), "UTF-8"));
			if (!rep.getTagName().equalsIgnoreCase("Report")) {
				return new Reply(XML, Render.failedResponse("Expected <Report>, got <" + rep.getTagName() + ">"));
			}
			StoredReport r;
			try {
				r = store.saveReport(rep, q.get("userid"), false);
			} catch (Store.Failure f) {
				return new Reply(XML, Render.failedResponse(f.getMessage()));
			}
			return new Reply(XML, Render.response(r, r.counter));
		} else if (path.equals("phone/photo")) {
			StoredFile f = store.addPhoto(q, upload(exchange, body));
			return new Reply(XML, "<success photoId=\"" + f.id + "\"/>");
		} else if (path.equals("phone/audio")) {
			StoredFile f = store.addAudio(q, upload(exchange, body));
			return new Reply(XML, "<success audioId=\"" + f.id + "\"/>");
		} else if (path.equals("ws/deleteReport")) {
			return new Reply(TEXT, store.delete(q.get("reportId"), q.get("uid"), q.raw("pwd")));
		}
		// activities, chat, punch clock
		else if (path.equals("task/xmlAdd") || path.equals("task/xmlEdit")) {
			Element e = Xml.parse(new String(upload(exchange, body), "UTF-8"));
			StoredReport r;
			String taskId = "";
			if (e.getTagName().equalsIgnoreCase("NoTask")) {
				r = store.requireReport(Store.clean(Xml.field(e, "ReportId", "reportId")));
			} else {
				Task t = store.saveTask(e, null, null, false);
				r = store.report(t.reportId);
				taskId = t.id;
			}
			return new Reply(XML, "<success taskId=\"" + taskId + "\" reportStatus=\"" + r.status + "\"/>");
		} else if (path.equals("ws/chatMessages")) {
			return new Reply(JSON, Render.chat(store, store.chat(store.requireUser(q.get("id")).id)));
		} else if (path.equals("userPunch/xmlCreate")) {
			int n = store.punch(Xml.parse(new String(upload(exchange, body), "UTF-8")));
			return new Reply(XML, "<success qty=\"" + n + "\"/>");
		}
		// static resources
		else if (path.startsWith("r/documents/")) {
			Matcher m = DOCUMENT.matcher(path);
			StoredFile f = m.matches() ? store.photos.get(m.group(1)) : null;
			if (f == null || f.bytes == null) {
				throw new Store.Failure(404, "No document " + path);
			}
			return new Reply("image/jpeg", m.group(2) == null ? f.bytes : scaled(f, Integer.parseInt(m.group(2))));
		} else if (path.startsWith("r/audio/")) {
			String name = path.substring("r/audio/".length());
			if (name.equals(store.appId + "-submit.mp3")) {
				return new Reply("audio/mpeg", resource("audio/" + store.submitAudio));
			}
			StoredFile f = store.audio.get(name.replaceFirst("\\.[^.]*$", ""));
			if (f == null) {
				throw new Store.Failure(404, "No audio " + name);
			}
			return new Reply("audio/x-caf", f.bytes);
		} else if (path.startsWith("r/icons/")) {
			return new Reply("image/png", resource("icons/" + path.substring("r/icons/".length())));
		}
		// other outside calls (Outside)
		else if (path.startsWith("rss/")) {
			return new Reply("application/rss+xml; charset=UTF-8", Outside.rss(store, path.substring(4), base));
		} else if (path.equals("oauth2/token")) {
			Query form = new Query(new String(body, "UTF-8"));
			form.add(exchange.getRequestURI().getRawQuery());
			return new Reply(JSON, Outside.token(store, form));
		} else if (path.equals("1.1/search/tweets.json")) {
			return new Reply(JSON, Outside.search(store, q, exchange.getRequestHeaders().getFirst("Authorization"), base));
		} else if (path.equals("findlocation")) {
			return new Reply(XML, Outside.yahooAddress(store, q));
		} else if (path.equals("findNearestAddress")) {
			return new Reply(XML, Outside.geonamesAddress(store, q));
		} else if (path.equals("upload/youtube/v3/videos") && q.get("upload_id") == null) {
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = Store.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
			}
			Reply reply = new Reply(JSON, "");
			reply.headers.put("Location", base + "upload/youtube/v3/videos?uploadType=resumable&upload_id="
					+ youTube.start(new String(body, "UTF-8"), exchange.getRequestHeaders().getFirst("Authorization")));
			return reply;
		} else if (path.equals("upload/youtube/v3/videos")) {
			String video = youTube.put(q.get("upload_id"), body, exchange.getRequestHeaders().getFirst("Content-Range"));
			Reply reply = new Reply(JSON, video == null ? "" : video);
			if (video == null) {
				reply.status = 308;
				reply.headers.put("Range", "bytes=0-" + (youTube.received(q.get("upload_id")) - 1));
			}
			return reply;
		}
		throw new Store.Failure(404, "No such call: " + path);
	}

	private static List<StoredReport> page(List<StoredReport> all, int off, int qty) {
		if (off >= all.size() || qty <= 0) {
			return new ArrayList<StoredReport>();
		}
		return new ArrayList<StoredReport>(all.subList(Math.max(off, 0), Math.min(all.size(), Math.max(off, 0) + qty)));
	}

	private byte[] resource(String name) throws IOException {
		if (name.contains("..")) {
			throw new Store.Failure(404, "No resource " + name);
		}
		InputStream in = Backend.class.getResourceAsStream("/backend/" + name);
		if (in == null) {
			throw new Store.Failure(404, "No resource " + name);
		}
		return Store.readAll(in);
	}

	// The file of a multipart/form-data upload: the part named "file", else the first part with a file name, else
	// the first part; a body that is not multipart is the file itself.
	private static byte[] upload(HttpExchange exchange, byte[] body) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.toLowerCase().startsWith("multipart/")) {
			return body;
		}
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!m.find()) {
			return body;
		}
		byte[] delimiter = utf8("--" + m.group(1));
		List<byte[]> parts = new ArrayList<byte[]>();
		List<String> headers = new ArrayList<String>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headerEnd = indexOf(body, utf8("\r\n\r\n"), start);
			int next = indexOf(body, delimiter, start);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			}
			headers.add(new String(body, start, headerEnd - start, "UTF-8"));
			byte[] data = new byte[Math.max(0, end - headerEnd - 4)];
			System.arraycopy(body, headerEnd + 4, data, 0, data.length);
			parts.add(data);
			at = next;
		}
		if (parts.isEmpty()) {
			return body;
		}
		for (int i = 0; i < parts.size(); i++) {
			if (headers.get(i).matches("(?is).*name=\"file\".*")) {
				return parts.get(i);
			}
		}
		for (int i = 0; i < parts.size(); i++) {
			if (headers.get(i).toLowerCase().contains("filename=")) {
				return parts.get(i);
			}
		}
		return parts.get(0);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// r/documents/<id>.<size>.jpg: the photo scaled to that width (never enlarged); the original if it is no image.
	private static byte[] scaled(StoredFile f, int size) throws IOException {
		if (!f.sizes.containsKey(size)) {
			byte[] ret = f.bytes;
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(f.bytes));
			if (src != null && src.getWidth() > 0 && size > 0) {
				int w = Math.min(size, src.getWidth());
				int h = Math.max(1, src.getHeight() * w / src.getWidth());
				BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = dst.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(src, 0, 0, w, h, null);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(dst, "jpg", out);
				ret = out.toByteArray();
			}
			f.sizes.put(size, ret);
		}
		return f.sizes.get(size);
	}
}
