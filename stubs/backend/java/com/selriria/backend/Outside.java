// Part of the backend stand-in (see Backend): answers for the app's other outside calls, which a setting can point
// at this server: RSS 2.0 feeds (RssReader's URL), Twitter's app-only token and search API as twitter4j 3.0.6 calls
// them (twitter4j.restBaseURL=http://127.0.0.1:8765/1.1/, twitter4j.oauth2.tokenURL=http://127.0.0.1:8765/oauth2/token),
// the "forgot password" page Login opens in a WebView, and the reverse geocoding of Yahoo PlaceFinder (findlocation)
// and GeoNames (findNearestAddress), whose fixed http hosts the tests send here. All of it is built from the stored
// reports and users.
package com.selriria.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

final class Outside {
	private Outside() {
	}

	// rss/all, or rss/<report type id, name or report name>[.xml|.rss]: the newest reports first
	static String rss(Store s, String name, String base) {
		String key = name.replaceAll("\\.(xml|rss)$", "");
		ReportTypeDef rt = null;
		if (!key.equalsIgnoreCase("all")) {
			for (ReportTypeDef t : s.types.values()) {
				if (t.id.equals(key) || key.equalsIgnoreCase(t.name) || key.equalsIgnoreCase(t.reportName)) {
					rt = t;
				}
			}
			if (rt == null) {
				throw new Store.Failure(404, "No feed named " + name);
			}
		}
		List<StoredReport> list = s.find(rt == null ? null : rt.id, null, null, null, null, null, null);
		s.sort(list, "Newest", null, null);
		String appName = s.startupField("appName");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		Xml.el(sb, "title", rt == null ? appName : appName + ": " + rt.name);
		Xml.el(sb, "link", base + "rss/" + name);
		Xml.el(sb, "description", (rt == null ? "All reports" : rt.name) + " of " + appName);
		Xml.el(sb, "lastBuildDate", Dates.rfc822(new Date()));
		for (StoredReport r : list) {
			ReportTypeDef t = s.types.get(r.reportType);
			sb.append("<item>");
			Xml.el(sb, "title", r.counter);
			Xml.el(sb, "link", base + "report/getXml?id=" + r.id);
			StringBuilder d = new StringBuilder();
			d.append("<p>").append(Xml.esc(t.reportName)).append(" (").append(Xml.esc(r.status)).append(")</p>");
			if (r.address != null) {
				d.append("<p>").append(Xml.esc(r.address)).append("</p>");
			}
			for (StoredDetail detail : r.details) {
				ReportTypeDef.DetailTypeDef dt = t.detailType(detail.detailType);
				String text = s.display(t, detail);
				if (dt != null && text.length() > 0 && !text.equals(r.counter) && !text.equals(r.address)) {
					d.append("<p>").append(Xml.esc(dt.name)).append(": ").append(Xml.esc(text)).append("</p>");
				}
			}
			Xml.cdata(sb, "description", d.toString());
			Xml.el(sb, "pubDate", Dates.rfc822(r.dateCreated));
			Xml.el(sb, "guid", base + "report/getXml?id=" + r.id);
			sb.append("</item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	static String token(Store s, Query form) {
		// Only grant_type is checked and the Authorization header is never read, whereas Twitter's
		// app-only token endpoint also requires HTTP Basic authentication with the application's
		// consumer key and secret.
		if (!"client_credentials".equals(form.get("grant_type"))) {
			throw new Store.Failure(403, "{\"errors\":[{\"code\":170,\"label\":\"forbidden_missing_parameter\",\"message\":\"Missing required parameter: grant_type\"}]}");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		s.tokens.add(token);
		return "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}";
	}

	private static final class Tweet {
		long id;
		Date date;
		String text;
		User user;
	}

	// Statuses made from the reports and activity notes whose text holds every word of q (a leading # or @ is ignored).
	static String search(Store s, Query q, String authorization, String base) {
		if (authorization == null || !authorization.startsWith("Bearer ") || !s.tokens.contains(authorization.substring(7).trim())) {
			throw new Store.Failure(401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token\"}]}");
		}
		String query = q.get("q") == null ? "" : q.get("q");
		List<Tweet> tweets = new ArrayList<Tweet>();
		for (StoredReport r : s.find(null, null, null, null, null, null, null)) {
			ReportTypeDef rt = s.types.get(r.reportType);
			StringBuilder text = new StringBuilder(rt.reportName).append(": ").append(r.counter).append(" (").append(r.status).append(')');
			if (r.address != null) {
				text.append(" at ").append(r.address);
			}
			if (all(query, text.toString()) || all(query, searchable(s, r))) {
				Tweet t = new Tweet();
				t.id = 1000000L + Long.parseLong(r.id);
				t.date = r.dateCreated;
				t.text = text.toString();
				t.user = s.user(r.createdBy);
				tweets.add(t);
			}
			for (Task task : r.tasks) {
				if (task.note != null) {
					String taskText = task.name + " on " + r.counter + ": " + task.note;
					if (all(query, taskText)) {
						Tweet t = new Tweet();
						t.id = 2000000L + Long.parseLong(task.id);
						t.date = task.assignedDate;
						t.text = taskText;
						t.user = s.user(task.createdBy);
						tweets.add(t);
					}
				}
			}
		}
		Collections.sort(tweets, new Comparator<Tweet>() {
			public int compare(Tweet a, Tweet b) {
				return b.date.compareTo(a.date);
			}
		});
		// Only q and count are read, so since_id, max_id, result_type and the other search
		// parameters Twitter honours are ignored; count also has no upper bound here, unlike
		// Twitter's search, which caps it at 100.
		int count = q.num("count", 15);
		if (tweets.size() > count) {
			tweets = tweets.subList(0, count);
		}
		StringBuilder sb = new StringBuilder("{\"statuses\":[");
		long maxId = 0;
		for (Tweet t : tweets) {
			if (maxId > 0) {
				sb.append(',');
			}
			maxId = Math.max(maxId, t.id);
			String text = t.text.length() > 140 ? t.text.substring(0, 137) + "..." : t.text;
			sb.append("{\"created_at\":").append(Xml.json(Dates.twitter(t.date)));
			sb.append(",\"id\":").append(t.id).append(",\"id_str\":\"").append(t.id).append('"');
			sb.append(",\"text\":").append(Xml.json(text));
			sb.append(",\"source\":\"web\",\"truncated\":false,\"favorited\":false,\"retweeted\":false,\"retweet_count\":0");
			// The entities are always empty, unlike Twitter, which lists the hashtags, URLs and
			// user mentions found in the tweet's text.
			sb.append(",\"lang\":\"en\",\"entities\":{\"hashtags\":[],\"urls\":[],\"user_mentions\":[]}");
			sb.append(",\"user\":").append(user(s, t.user, base));
			sb.append('}');
		}
		sb.append("],\"search_metadata\":{\"completed_in\":0.01,\"max_id\":").append(maxId).append(",\"max_id_str\":\"").append(maxId)
				.append("\",\"query\":").append(Xml.json(q.raw("q") == null ? "" : q.raw("q"))).append(",\"refresh_url\":")
				.append(Xml.json("?since_id=" + maxId + "&q=" + query)).append(",\"count\":").append(count)
				.append(",\"since_id\":0,\"since_id_str\":\"0\"}}");
		return sb.toString();
	}

	private static String searchable(Store s, StoredReport r) {
		StringBuilder sb = new StringBuilder();
		ReportTypeDef rt = s.types.get(r.reportType);
		for (StoredDetail d : Store.flatten(r.details)) {
			sb.append(' ').append(s.display(rt, d));
		}
		return sb.toString();
	}

	private static boolean all(String query, String text) {
		String lower = text.toLowerCase();
		for (String word : query.toLowerCase().split("\\s+")) {
			word = word.replaceAll("^[#@]", "");
			if (word.length() > 0 && !lower.contains(word)) {
				return false;
			}
		}
		return true;
	}

	private static String user(Store s, User u, String base) {
		String id = u == null ? "0" : u.id;
		String name = u == null ? "Unknown" : u.displayName();
		String screen = u == null || u.username == null ? "user" + id : u.username;
		String image = base + "r/icons/" + s.avatar;
		// The follower, friend, listed, favourite and status counts are fixed at 0, and created_at
		// is one fixed time for every user, whereas Twitter reports each account's real counts and
		// creation time.
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"name\":" + Xml.json(name) + ",\"screen_name\":" + Xml.json(screen)
				+ ",\"location\":\"\",\"description\":" + Xml.json(u == null ? "" : u.description == null ? "" : u.description)
				+ ",\"url\":null,\"protected\":false,\"followers_count\":0,\"friends_count\":0,\"listed_count\":0"
				+ ",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2024\",\"favourites_count\":0,\"utc_offset\":null,\"time_zone\":null"
				+ ",\"geo_enabled\":false,\"verified\":false,\"statuses_count\":0,\"lang\":\"en\""
				+ ",\"profile_image_url\":" + Xml.json(image) + ",\"profile_image_url_https\":" + Xml.json(image) + "}";
	}

	static String forgotPassword(Store s, Query q) {
		String appName = s.startupField("appName");
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"/>");
		sb.append("<title>Forgot password</title></head><body><h2>").append(Xml.esc(appName)).append("</h2>");
		String name = q.get("username");
		if (name != null) {
			User found = null;
			for (User u : s.users.values()) {
				if (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email)) {
					found = u;
				}
			}
			if (found == null || found.email == null) {
				sb.append("<p>There is no account with an email address for \"").append(Xml.esc(name)).append("\".</p>");
			} else {
				String e = found.email;
				int at = e.indexOf('@');
				String masked = at > 1 ? e.charAt(0) + "***" + e.substring(at) : e;
				sb.append("<p>A link to reset the password of ").append(Xml.esc(found.username)).append(" was sent to ")
						.append(Xml.esc(masked)).append(".</p>");
			}
		}
		sb.append("<p>Enter your user name or email address.</p><form method=\"get\" action=\"forgot_password\">");
		sb.append("<input type=\"text\" name=\"username\"/> <input type=\"submit\" value=\"Send\"/></form></body></html>");
		return sb.toString();
	}

	// Yahoo PlaceFinder's findlocation?q=<lat>,<lon>&gflags=R: a ResultSet with the address nearest the point (Found 0
	// when no stored address has coordinates).
	static String yahooAddress(Store s, Query q) {
		String[] point = (q.get("q") == null ? "" : q.get("q")).split(",");
		Store.Address a = point.length == 2 ? nearest(s, point[0], point[1]) : null;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResultSet version=\"1.0\">");
		sb.append("<Found>").append(a == null ? 0 : 1).append("</Found>");
		if (a != null) {
			sb.append("<Result>");
			Xml.el(sb, "latitude", a.latitude);
			Xml.el(sb, "longitude", a.longitude);
			Xml.el(sb, "house", a.number);
			Xml.el(sb, "street", a.street);
			Xml.el(sb, "postal", a.zip);
			Xml.el(sb, "city", a.city);
			Xml.el(sb, "state", a.state);
			sb.append("</Result>");
		}
		return sb.append("</ResultSet>").toString();
	}

	// GeoNames' findNearestAddress?lat=&lng=: the address nearest the point, or the status "no address found" when no
	// stored address has coordinates.
	static String geonamesAddress(Store s, Query q) {
		Store.Address a = nearest(s, q.get("lat"), q.get("lng"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><geonames>");
		if (a == null) {
			return sb.append("<status message=\"no address found\" value=\"15\"/></geonames>").toString();
		}
		sb.append("<address>");
		Xml.el(sb, "street", a.street);
		Xml.el(sb, "streetNumber", a.number);
		Xml.el(sb, "lat", a.latitude);
		Xml.el(sb, "lng", a.longitude);
		Xml.el(sb, "postalcode", a.zip);
		Xml.el(sb, "placename", a.city);
		Xml.el(sb, "adminName1", a.state);
		return sb.append("</address></geonames>").toString();
	}

	// The address with coordinates of the stored report or record nearest the point, or null.
	private static Store.Address nearest(Store s, String lat, String lon) {
		if (Store.coordinate(lat) == null || Store.coordinate(lon) == null) {
			return null;
		}
		List<StoredReport> list = s.find(null, null, null, null, null, null, null);
		s.sort(list, null, lat, lon);
		for (StoredReport r : list) {
			Store.Address a = Store.locationAddress(s.types.get(r.reportType), r.details);
			if (a != null && Store.coordinate(a.latitude) != null && Store.coordinate(a.longitude) != null) {
				return a;
			}
		}
		return null;
	}
}
