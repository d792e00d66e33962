// Stand-in for android-rss (org.mcsoxford.rss, not served by any registry): the items of an RSS 2.0 feed.
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {
	private final List<RSSItem> items = new ArrayList<RSSItem>();

	public List<RSSItem> getItems() {
		return items;
	}

	void addItem(RSSItem item) {
		items.add(item);
	}
}
