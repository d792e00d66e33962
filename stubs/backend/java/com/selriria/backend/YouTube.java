// Part of the backend stand-in (see Backend): the YouTube Data API v3 resumable upload as google-api-client 1.20 makes
// it for videos.insert (tests send the client's https://www.googleapis.com/ here). The POST (its JSON metadata may come
// gzipped) opens a session whose URL is answered in Location; each PUT adds the bytes of its Content-Range and is
// answered 308 with the Range received until the last, which answers the video resource: the metadata sent with a new
// id made from what was received.
package com.selriria.backend;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class YouTube {
	private static final Pattern TITLE = Pattern.compile("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

	private static final class Session {
		String metadata;
		ByteArrayOutputStream media = new ByteArrayOutputStream();
	}

	private final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, byte[]> videos = new LinkedHashMap<String, byte[]>();

	// videos.insert, uploadType=resumable: the new session's id
	String start(String metadata, String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			throw new Store.Failure(401, error("global", "required", 401, "Login Required"));
		}
		Matcher title = TITLE.matcher(metadata);
		if (!title.find() || title.group(1).replaceAll("\\\\(u....|.)", "x").length() > 100) {
			throw new Store.Failure(400, error("youtube.video", "invalidTitle", 400,
					"The request metadata specifies an invalid or empty video title."));
		}
		Session s = new Session();
		s.metadata = metadata.trim();
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, s);
		return id;
	}

	// A PUT to the session: the video resource once every byte is in, else null (answered 308 with received()).
	String put(String uploadId, byte[] body, String contentRange) {
		Session s = sessions.get(uploadId);
		if (s == null) {
			throw new Store.Failure(404, error("global", "notFound", 404, "No upload session " + uploadId));
		}
		Matcher m = RANGE.matcher(contentRange == null ? "" : contentRange);
		long total = body.length;
		if (m.find()) {
			total = Long.parseLong(m.group(3));
			if (Long.parseLong(m.group(1)) == s.media.size()) {
				s.media.write(body, 0, body.length);
			}
		} else {
			s.media.write(body, 0, body.length);
		}
		if (s.media.size() < total) {
			return null;
		}
		sessions.remove(uploadId);
		String id = newId(s);
		videos.put(id, s.media.toByteArray());
		return "{\"kind\":\"youtube#video\",\"id\":\"" + id + "\",\"status\":{\"uploadStatus\":\"uploaded\",\"privacyStatus\":\"public\"},"
				+ s.metadata.substring(1);
	}

	long received(String uploadId) {
		return sessions.get(uploadId).media.size();
	}

	// 11 characters of base64url, as YouTube's: from the metadata, the bytes and the number of videos before
	private String newId(Session s) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(String.valueOf(videos.size()).getBytes("UTF-8"));
			sha.update(s.metadata.getBytes("UTF-8"));
			sha.update(s.media.toByteArray());
			return Base64.getUrlEncoder().encodeToString(sha.digest()).substring(0, 11);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String error(String domain, String reason, int code, String message) {
		return "{\"error\":{\"errors\":[{\"domain\":\"" + domain + "\",\"reason\":\"" + reason + "\",\"message\":" + Xml.json(message)
				+ "}],\"code\":" + code + ",\"message\":" + Xml.json(message) + "}}";
	}
}
