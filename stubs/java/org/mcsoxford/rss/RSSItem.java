// Stand-in for android-rss (org.mcsoxford.rss, not served by any registry): one <item> of an RSS 2.0 feed.
package org.mcsoxford.rss;

import android.net.Uri;

public class RSSItem {
	private String title;
	private Uri link;
	private String description;

	public String getTitle() {
		return title;
	}

	public Uri getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	void setTitle(String title) {
		this.title = title;
	}

	void setLink(Uri link) {
		this.link = link;
	}

	void setDescription(String description) {
		this.description = description;
	}
}
