/*
 * Keeps a video detail as one value string in the form id###title###desc. getValue splits that
 * string into its fields, and setYouTubeId and setValue rebuild it. setValue reads the title and
 * description from the activity's edit fields and fills "none" for blanks. It stores an empty id
 * segment until an id is set. The review swaps the default value text for a panel with the title,
 * the description and, when a local uri is held, a video thumbnail.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.activity.detail.DetailYouTubeVideo;
import com.selriria.library.domain.DetailType;
import com.selriria.library.utility.Utilities;

import java.util.List;

@SuppressWarnings("rawtypes")
public class YouTubeVideo extends Wrapper {
	
	/**
	 * String.split reads this as a regex; the # character has no special meaning there, so it
	 * matches literally.
	 */
	public static final String DELIMITER = "###";
	public static final String YTV_DELIMITER = "*YTV*";
	
	private Uri uri = null;
	private String youTubeId = null;
	private String title = "";
	private String desc = "";
	
	public Uri getUri() {
		return uri;
	}
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	public String getYouTubeId() {
		return youTubeId;
	}
	public void setYouTubeId(String youTubeId) {
		this.youTubeId = youTubeId;
		// Setting an id clears the local uri, so the review then shows no thumbnail. The value is
		// rebuilt from the current title and desc, so with the defaults "abc" becomes "abc######".
		uri = null; // Please never have both set...
		value=youTubeId + DELIMITER + title + DELIMITER + desc;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		// Changes only the field; value keeps the old title until setYouTubeId or setValue
		// rebuilds it.
		this.title = title;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public YouTubeVideo(DetailType detailType) {
		super(detailType);
		this.activityClass = DetailYouTubeVideo.class;
	}

	@Override
	public boolean getValue(Activity current) {
		
		boolean found = false;
		if (value != null) {
			// This particular detail type has all the values separated by
			// this delimiter : DELIMITER
			String values[] =  value.split(DELIMITER);
			if (values.length > 0)
				youTubeId = values[0];
			if (values.length > 1)
				title = values[1];
			if (values.length > 2)
				desc = values[2];			
			// Any non-null value counts as found, even an empty string.
			found = true;
		}
		return found;
	}

	@Override
	public void setValue(Activity current) {

		// A blank title or description is stored as "none", so this path never writes an empty
		// middle or end segment.
		title = ((EditText)current.findViewById(R.id.title)).getText().toString();
		if (title == null || title.trim().equals(""))
			title = "none";
		desc = ((EditText)current.findViewById(R.id.description)).getText().toString();
		if (desc == null || desc.trim().equals(""))
			desc = "none";
		value = null;
		if (youTubeId != null) {
			value=youTubeId + DELIMITER + title + DELIMITER + desc;
		}
		else {
			// no code set yet, store local information until it is set.
			value=DELIMITER + title + DELIMITER + desc;
		}
	}

	@Override
	public String getValueText(Activity current) {
		// Shows the title and the description on separate lines, with no id.
		return String.format("%s\n%s", title, desc);
	}

	@Override
	public List<View> getReview(SherlockFragmentActivity current) {
		List<View> ret = super.getReview(current);
		
		// Relies on the superclass returning at least one row that contains R.id.value and
		// R.id.right.
		ret.get(0).findViewById(R.id.value).setVisibility(View.GONE); // clear the default.
		ViewGroup right = (ViewGroup)View.inflate(current, R.layout.review_video_right, null);
		
		if (uri != null) {
			// The uri is turned into a file path because createVideoThumbnail takes a path; it can
			// return null, and the ImageView then shows nothing.
			String url = Utilities.getRealPathFromURI(current, uri);
			Bitmap bm = ThumbnailUtils.createVideoThumbnail(url, 
					 MediaStore.Images.Thumbnails.MINI_KIND);
			ImageView image = (ImageView)right.findViewById(R.id.thumbnail);
			image.setImageBitmap(bm);
		}

		// These locals hide the fields, so this.title and this.desc refer to the stored strings.
		TextView title = (TextView)right.findViewById(R.id.title);
		title.setText(this.title);
		TextView desc = (TextView)right.findViewById(R.id.description);
		desc.setText(this.desc);
		
		ViewGroup rightParent = (ViewGroup) ret.get(0).findViewById(R.id.right);
		rightParent.addView(right);
		
		return ret;
	}
}
