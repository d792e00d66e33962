package com.selriria.library;

import android.content.Intent;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * What the tests ask the backend stand-in over HTTP (its own routes for test data and checks), and the XML it
 * answers.
 */
public class Server {
	/**
	 * Marks that the handler factory is installed, since the JVM allows only one. A system
	 * property, unlike a static field, is shared by every class loader in the JVM.
	 */
	private static final String REDIRECTED = "selriria.outside.redirected";

	/** The answer to a GET of a backend path. */
	public static String get(String path) {
		return utf8(request(path, null));
	}

	public static byte[] bytes(String path) {
		return request(path, null);
	}

	/** The answer to a POST of the body to a backend path. */
	public static String post(String path, byte[] body) {
		return utf8(request(path, body));
	}

	// the backend's answer, which must be 200 OK
	private static byte[] request(String path, byte[] body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/" + path).openConnection();
			if (body != null) {
				// With output enabled, HttpURLConnection sends a POST instead of a GET.
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = c.getResponseCode();
			// For a status of 400 or more, getInputStream() throws, so the error stream is read
			// and its body reaches the assertion message.
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// Any status but 200, even another 2xx, fails the request.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new AssertionError(path + ": HTTP " + status + " " + utf8(bytes.toByteArray()));
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(path, e);
		}
	}

	private static String utf8(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this is not reached.
			throw new RuntimeException(e);
		}
	}

	/** A JPEG of the size, as a photo the app uploads. */
	public static byte[] jpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// RGB with no alpha, which the JPEG writer takes. The pixels are all black.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** What the backend holds about its users. */
	public static String users() {
		return get("application/xmlAppUsers");
	}

	/** Uploads a report as the user through the backend's phone/report route; returns its id. */
	public static String upload(String userId, String reportXml) throws Exception {
		String response = post("phone/report?userid=" + userId, reportXml.getBytes("UTF-8"));
		return find("<ReportId>(\\d+)</ReportId>", response);
	}

	/** A report of type 1 (Incidents) with a title and, if lat is given, the device location. */
	public static String incident(String userId, String title, Double lat, Double lon) throws Exception {
		// The location is written only when lat is given. For example, 45.5 and -122.6 become
		// "<location>45.5,-122.6</location>". The title sits in CDATA, so < and & need no
		// escaping.
		return upload(userId, "<Report reportType=\"1\">" + (lat == null ? "" : "<location>" + lat + "," + lon + "</location>")
				+ "<Detail detailType=\"101\"><![CDATA[" + title + "]]></Detail></Report>");
	}

	/** The number of reports of the type the backend holds (all users, all statuses). */
	public static int stored(String reportTypeId) {
		String xml = get("report/getXmlList?userid=1&reportTypeId=" + reportTypeId + "&off=0&qty=1&scope=2");
		// The count comes from the answer's <qty>, so one listed entry from offset 0 is enough.
		return Integer.parseInt(find("<qty>(\\d+)</qty>", xml));
	}

	/** Waits for the broadcast of a finished report upload. */
	public static Intent completed() {
		if (!AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.broadcast("com.selriria.intent.UPLOAD_COMPLETE") != null;
			}
		})) {
			// waitFor gives false when the broadcast never came.
			throw new AssertionError("the report was not uploaded");
		}
		return AppDriver.broadcast("com.selriria.intent.UPLOAD_COMPLETE");
	}

	/** Waits until the upload is complete; the report as the backend stored it (report/getXml). */
	public static String storedReport() {
		return get("report/getXml?id=" + completed().getStringExtra("reportId"));
	}

	public static String find(String regex, String text) {
		// DOTALL lets . span lines. Only the first match counts, and the regex needs a capturing
		// group.
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		if (!m.find()) {
			throw new AssertionError("no " + regex + " in " + text);
		}
		return m.group(1);
	}

	/** The <tag>..</tag> element of the xml whose child <id> is the given one. */
	public static String element(String xml, String tag, String id) {
		// Matches only a bare opening tag with <id> directly after it. The element ends at the
		// first closing tag, so a nested element of the same tag would cut it short.
		for (String part : xml.split("<" + tag + ">")) {
			if (part.startsWith("<id>" + id + "</id>")) {
				return part.substring(0, part.indexOf("</" + tag + ">"));
			}
		}
		throw new AssertionError("no " + tag + " " + id + " in " + xml);
	}

	public static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))
				.getDocumentElement();
	}

	/** The stored detail of the given detail type (searched through nested details). */
	public static Element detail(Element report, String detailTypeId) {
		// Searches all descendants in document order, so nested details are found and the first
		// match wins. Null when none matches.
		NodeList l = report.getElementsByTagName("detail");
		for (int i = 0; i < l.getLength(); i++) {
			Element d = (Element) l.item(i);
			if (detailTypeId.equals(text(d, "detailType"))) {
				return d;
			}
		}
		return null;
	}

	/** The text of a direct child element (value, selection, refersTo...), or null. */
	public static String text(Element e, String name) {
		// Taking null lets a missing detail(...) result pass through as null.
		if (e == null) {
			return null;
		}
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				return n.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Outside hosts that the app reaches by fixed URLs: YouTube's (the client's root URL https://www.googleapis.com/
	 * is set only in code), Yahoo PlaceFinder's and GeoNames' (http, in xml.YahooAddressParser and
	 * xml.GeonamesParser). The test host sends the JVM's requests for them to the backend stand-in, and any other http
	 * or https request to the JDK's own handler.
	 */
	public static void redirectOutsideHosts() throws IOException {
		if (System.getProperty(REDIRECTED) == null) {
			final List<String> outside = Arrays.asList("www.googleapis.com", "gws2.maps.yahoo.com", "api.geonames.org");
			// made before the factory: they keep the JDK's handlers
			final URL http = new URL("http://localhost/");
			final URL https = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					// Null for other protocols leaves them with the default handlers.
					return !"http".equals(protocol) && !"https".equals(protocol) ? null : new URLStreamHandler() {
						protected URLConnection openConnection(URL u) throws IOException {
							return outside.contains(u.getHost())
									? new URL(http, "http://127.0.0.1:" + AppDriver.PORT + u.getFile()).openConnection()
									: new URL(u.getProtocol().equals("http") ? http : https, u.toExternalForm()).openConnection();
						}
					};
				}
			});
			System.setProperty(REDIRECTED, "true");
		}
	}
}
