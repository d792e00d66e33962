// Stand-in for android-rss (org.mcsoxford.rss, not served by any registry): load(url) fetches the feed with
// HttpURLConnection and reads the title, link and description of each RSS 2.0 <item> with Android's
// XmlPullParser.
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RSSReader {
	private static final String TAG = RSSReader.class.toString();

	public RSSFeed load(String uri) throws RSSReaderException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new RSSReaderException(String.format("%s: HTTP %d %s", uri, status,
						connection.getResponseMessage()));
			}
			InputStream in = connection.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RSSReaderException(uri + ": " + e.getMessage(), e);
		} catch (XmlPullParserException e) {
			throw new RSSReaderException(uri + ": " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private RSSFeed parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		RSSFeed feed = new RSSFeed();
		RSSItem item = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			// Only the title, link and description of each item are read; android-rss also reads
			// the channel's own fields and each item's publication date and categories, which this
			// stub drops.
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("item".equals(name)) {
					item = new RSSItem();
				} else if (item != null && "title".equals(name)) {
					item.setTitle(parser.nextText().trim());
				} else if (item != null && "link".equals(name)) {
					item.setLink(Uri.parse(parser.nextText().trim()));
				} else if (item != null && "description".equals(name)) {
					item.setDescription(parser.nextText());
				}
			} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
				feed.addItem(item);
				item = null;
			}
			event = parser.next();
		}
		Log.d(TAG, feed.getItems().size() + " items");
		return feed;
	}
}
