/*
 * Manages the photos attached to one report detail. Photos already saved on the report
 * (report.getPhotos keyed by the detail type id) come first, followed by photo files captured
 * locally into the app's private file area. Every view uses one combined position: positions below
 * the report's photo count address report photos by URL, and later positions address local files
 * after that count is subtracted. getReview builds a summary row showing up to two photos with a
 * "more" button. ImageAdapter supplies gallery and detail views, and setBigImage drives the
 * single-photo screen and its edit buttons. addPhoto keeps photos, photoNotes and
 * photoOrientations index-aligned, and clear replaces all of them together.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ViewPhotos;
import com.selriria.library.activity.Web;
import com.selriria.library.activity.detail.DetailPhotos;
import com.selriria.library.detail.detail.ImageHolder;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.fragment.dialog.PhotoDialog;
import com.selriria.library.utility.Gallery;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Photos extends Wrapper implements ImageHolder {

    /**
     * Number of photos shown inline in the review row; any more adds a button showing the total
     * count.
     */
    private final static int MAX_DISPLAY_PHOTOS = 2;

    private final static String TAG = Photos.class.toString();

    /**
     * File names resolved through the activity's file stream path; each index matches photoNotes
     * and photoOrientations.
     */
    protected List<String> photos = new ArrayList<String>();

    protected List<String> photoNotes = new ArrayList<String>();

    protected List<Integer> photoOrientations = new ArrayList<Integer>();

    private ImageAdapter imageAdapter;

    /**
     * Saved report whose photos precede the local ones; null for a new report, in which case only
     * local files count.
     */
    private Report report;

    /**
     * Preloaded bitmaps for local photos, indexed like photos; setImage uses one when present and
     * otherwise decodes the file.
     */
    private List<Bitmap> thumbNails = new ArrayList<Bitmap>();

    /**
     * Total is local files plus the report's photos for this detail type; e.g. 2 local and 3 saved
     * give 5. With no report, only local files count.
     */
    public int getQtyPhotos() {
	return report != null ? getImages().size()
		+ report.getPhotos(detailType.getId().toString()).size() : getImages()
		.size();
    }

    public Photos(DetailType detailType) {
	super(detailType);
	activityClass = DetailPhotos.class;
    }

    @Override
    public String required(Activity activity) {
	// The check is skipped when editing a saved report; otherwise a required detail with no local
	// photo returns the message. Null means satisfied.
	String ret = null;
	if (report != null) {
	    ret = null;
	} else if (getDetailType().getRequired()
		&& photos.size() == 0) {
	    ret = "A photo is required.";
	}
	return ret;
    }

    @Override
    public List<String> getImages() {
	return photos;
    }

    public List<Bitmap> getThumbNails() {
        return thumbNails;
    }

    public void setThumbNails(List<Bitmap> thumbNails) {
        this.thumbNails = thumbNails;
    }

    @Override
    public List<View> getReview(final SherlockFragmentActivity activity) {
	final AppOrderApplication app = (AppOrderApplication) activity.getApplication();
	// Refreshes report from the working report type first, so the count and URLs below match the
	// report being edited.
	report = app.getWorkingReportType().getReport();
	List<View> ret = new ArrayList<View>();
	ViewGroup row = getRowWithName(activity);
	LinearLayout group = new LinearLayout(activity);
	group.setLayoutParams(new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));

	group.setOrientation(LinearLayout.VERTICAL);
	// Reuses the cached adapter with this activity as its context, or creates one.
	imageAdapter = getImageAdapter(activity);

	// Builds at most MAX_DISPLAY_PHOTOS rows; e.g. with 5 photos, rows 0 and 1 are built and the
	// more button reads "5 photos".
	for (int i = 0; i < Math.min(imageAdapter.getCount(), MAX_DISPLAY_PHOTOS); ++i) {
	    LinearLayout photo_row = new LinearLayout(activity);

	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp.setMargins(0, 0, 0, 0);
	    lp.gravity = Gravity.CENTER_VERTICAL;
	    photo_row.setLayoutParams(lp);
	    photo_row.setGravity(Gravity.CENTER_VERTICAL);
	    photo_row.setOrientation(LinearLayout.HORIZONTAL);

	    group.addView(photo_row);
	    // group is not a Gallery, so this returns the detail-style view with its tap and
	    // long-press handlers.
	    View view = imageAdapter.getView(i, null, group);

	    photo_row.addView(view);
	    TextView tv = new TextView(activity);
	    tv.setTextColor(activity.getResources().getColor(
		    android.R.color.primary_text_light));
	    // The guard covers positions with no note entry; such rows get an empty text view.
	    if (i < photoNotes.size()) {
		tv.setText(photoNotes.get(i));
	    }
	    photo_row.addView(tv);
	}
	if (imageAdapter.getCount() > MAX_DISPLAY_PHOTOS) {
	    View view = View.inflate(activity,
		    R.layout.more_detail_button, null);
	    TextView tv = (TextView) view.findViewById(R.id.more_text);
	    tv.setText(String.format("%d photos", imageAdapter.getCount()));
	    view.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		    Intent intent = new Intent(activity, ViewPhotos.class);
		    // Marks this detail as current so ViewPhotos knows whose photos to show.
		    app.getWorkingReportType().setCurrent(Photos.this);
		    activity.startActivity(intent);
		}
	    });
	    group.addView(view);
	}
	((ViewGroup) row.findViewById(R.id.right)).addView(group);
	ret.add(row);
	return ret;
    }

    public void toXML(StringBuilder ret) {

    }

    @Override
    protected void findImageHolders(List<ImageHolder> ret) {
	// Adds itself before delegating, so callers that collect image holders include this detail.
	ret.add(this);
	super.findImageHolders(ret);
    }

    public ImageAdapter getImageAdapter(SherlockFragmentActivity c) {
	// One adapter is kept across calls and only its context is swapped; releaseImageAdapter drops
	// it so the next call builds a new one.
	if (imageAdapter == null) {
	    imageAdapter = new ImageAdapter(c);

	} else {
	    imageAdapter.setContext(c);
	}
	return imageAdapter;
    }

    public void releaseImageAdapter() {
	imageAdapter = null;
    }

    public class ImageAdapter extends BaseAdapter {
	private SherlockFragmentActivity mContext;

	public ImageAdapter(SherlockFragmentActivity context) {
	    mContext = context;
	}

	public void setContext(SherlockFragmentActivity context) {
	    mContext = context;
	}

	@Override
	public int getCount() {
	    // Recomputed on each call from the live lists and report, so added photos change the count
	    // at once.
	    return getQtyPhotos();
	}

	@Override
	public Object getItem(int position) {
	    return position;
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	final public View getView(final int position, View convertView,
		ViewGroup parent) {
	    // Gallery parents get small framed items loaded at size 90; any other parent gets the
	    // inflated detail_photo row loaded at 640.
	    return parent instanceof Gallery ? getGalleryView(position)
		    : getDetailView(position, convertView);
	}

	private View getGalleryView(int position) {
	    ImageView imageView = new ImageView(mContext);
	    imageView.setAdjustViewBounds(true);
	    android.widget.Gallery.LayoutParams params = new android.widget.Gallery.LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
	    imageView.setLayoutParams(params);
	    imageView.setBackgroundResource(R.drawable.picture_frame);
	    setImage(mContext, imageView, position, 90);
	    return imageView;
	}

	private View getDetailView(final int position, View convertView) {
	    View view;
	    // Only positions greater than the count yield null; otherwise a supplied convertView is
	    // reused instead of inflating.
	    if (position > getCount()) {
		view = null;
	    } else {
		view = convertView;
		if (view == null) {
		    view = View.inflate(mContext,
			    R.layout.detail_photo, null);
		}
		view.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			Log.d(TAG, "image " + position);

			// A tap opens the photo full-screen in Web with zoom enabled; the report counter is
			// passed as subject when editing a saved report.
			String url = photoUrl(position);
			Intent intent = new Intent(mContext, Web.class);
			intent.putExtra("url", url);
			intent.putExtra("noTitleBar", "true");
			intent.putExtra("zoom", true);
			intent.putExtra("photo", true);
			if (report != null) {
			    intent.putExtra("subject",
			    report.getCounter());
			}
			mContext.startActivity(intent);
		    }
		});
		view.setOnLongClickListener(new OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
			// A long press shows PhotoDialog for the same URL; exceptions from show are printed,
			// and returning true still consumes the press.
			FragmentManager fm = mContext.getSupportFragmentManager();
			PhotoDialog dialog = new PhotoDialog(photoUrl(position),
									   report != null ? report.getCounter() : null);
			try {
			    dialog.show(fm, "");
			} catch (Exception ignore) { ignore.printStackTrace();}
			return true;
		    }
		});
		ImageView iv = (ImageView) view
			.findViewById(R.id.detailSelectIcon);
		setImage(mContext, iv, position, 640);
	    }
	    return view;
	}

	/**
	 * Maps a combined position to a URL: report photos use their remote URL at size 640, and local
	 * ones a file URI. E.g. with 3 report photos, position 4 gives local file index 1.
	 */
	private String photoUrl(int position) {
	    String url;
	    if (position < reportPhotosSize()) {
		url = report
			.getPhotos(detailType.getId().toString()).get(position)
			.getUrl(mContext, 640);
	    } else {
		String fn = getImages().get(position - reportPhotosSize());
		url = mContext.getFileStreamPath(fn).toURI().toString();
	    }
	    return url;
	}

    }

    /**
     * Loads the image at a combined position. Report photos are fetched by URL on another thread
     * at the requested size. Local photos use a cached thumbnail when one exists and are otherwise
     * decoded from their file.
     */
    private void setImage(Context context, ImageView imageView, int position,
		    int size) {
	if (position < reportPhotosSize()) {
	    String photoUrl = report
			    .getPhotos(detailType.getId().toString())
			    .get(position).getUrl(context, size);
	    AppOrderApplication app = (AppOrderApplication) ((Activity) context)
			    .getApplication();
	    app.getDrawableManager()
			    .fetchDrawableOnThread(photoUrl, imageView, false);
	} else if (getThumbNails().size() > position - reportPhotosSize()) {
	    imageView.setImageDrawable(new BitmapDrawable(null, getThumbNails().get(position - reportPhotosSize())));
	} else if (getImages().size() > 0) {
		String fn = getImages().get(position - reportPhotosSize());
		Bitmap bm = Utilities.decodeFile(context.getFileStreamPath(fn), 60);
		imageView.setImageBitmap(bm);
	} else {
		// Reached when there is no report photo, thumbnail or local file, e.g. maybeAddIcon on an
		// empty detail with no report.
		Log.d(TAG, "no photos");
	}
    }

    /**
     * Count of report photos that precede the local ones; zero without a report.
     */
    private int reportPhotosSize() {
	return report == null ? 0 : report.getPhotos(detailType.getId().toString()).size();
    }

    @Override
    public void reset(Context ctx) {
	super.reset(ctx);
	// Deletes each local photo file before the lists are cleared; a failed delete is only logged.
	for (String fn : photos) {
	    boolean b = ctx.getFileStreamPath(fn).delete();
	    if (!b) {
		Log.e(TAG, "could not delete " + fn);
	    }
	}

	clear();
    }

    public void clear() {
	// New lists replace the old ones, so lists already handed out by the getters keep their
	// previous contents.
	photos = new ArrayList<String>();
	photoNotes = new ArrayList<String>();
	photoOrientations = new ArrayList<Integer>();
	thumbNails = new ArrayList<Bitmap>();
    }

    @Override
    public String getValueText(Activity activity) {
	// Yields e.g. "1 photo" or "3 photos", counting local plus report photos.
	int cnt = photos.size();
	if (report != null) {
	    cnt += report.getPhotos(detailType.getId().toString()).size();
	}
	return String.format("%d photo%s",
		cnt, cnt == 1 ? "" : "s");
    }

    @Override
    protected void setValue(Map<String, Detail> values, Report report) {
	// The report is stored only when a values map is given; with null values the previous report
	// stays.
	if (values != null) {
	    this.report = report;
	}
    }

    /**
     * Converts a combined position to a local list index; e.g. 4 with 3 report photos gives 1, and
     * report positions give negative results.
     */
    public int adjustedPosition(int position) {
	return report != null ? position - report.getPhotos(detailType.getId().toString())
		.size() : position;
    }

    public void setBigImage(final Activity activity, ImageSwitcher is,
		    int position) {
	// Retake is shown unless the "source" constraint equals "2".
	if (getDetailType().findConstraint("source") == null ||
		!getDetailType().findConstraint("source").equals("2")) {
	    activity.findViewById(R.id.retake).setVisibility(View.VISIBLE);
	}

	String nb = getDetailType().findConstraint("noteButton");

	// Annotate is shown when "noteButton" is absent or "1".
	if (nb == null || nb.equals("1")) {
	    activity.findViewById(R.id.annotate).setVisibility(View.VISIBLE);
	}
	activity.findViewById(R.id.delete_take).setVisibility(View.VISIBLE);
	activity.findViewById(R.id.rotate_left).setVisibility(View.VISIBLE);
	activity.findViewById(R.id.rotate_right).setVisibility(View.VISIBLE);

	if (report != null) {

	    // A report photo is fetched into the switcher by URL, and all edit buttons are hidden,
	    // since only local photos are edited here.
	    if (position < report.getPhotos(detailType.getId().toString())
			    .size()) {
		String photoUrl = report
				.getPhotos(detailType.getId().toString())
				.get(position).getUrl(activity, 640);
		AppOrderApplication app = (AppOrderApplication) activity
				.getApplication();
		app.getDrawableManager().fetchDrawableOnThread(photoUrl, is);
		activity.findViewById(R.id.retake).setVisibility(View.GONE);
		activity.findViewById(R.id.annotate).setVisibility(View.GONE);
		activity.findViewById(R.id.delete_take).setVisibility(View.GONE);
		activity.findViewById(R.id.rotate_left).setVisibility(View.GONE);
		activity.findViewById(R.id.rotate_right).setVisibility(View.GONE);

		return;
	    }

	    // From here on, position indexes the local photos list.
	    position -= report.getPhotos(detailType.getId().toString()).size();
	}

	Log.i(TAG, "setBigImage " + position + ", " + report);

	// With no photos, the buttons are hidden again and a placeholder drawable is shown.
	if (getQtyPhotos() == 0) {
	    is.setImageDrawable(null);
	    activity.findViewById(R.id.retake).setVisibility(View.GONE);
	    activity.findViewById(R.id.annotate).setVisibility(View.GONE);
	    activity.findViewById(R.id.delete_take).setVisibility(View.GONE);
	    activity.findViewById(R.id.rotate_left).setVisibility(View.GONE);
	    activity.findViewById(R.id.rotate_right).setVisibility(View.GONE);
	    is.setImageResource(R.drawable.vector_landscape);
	} else {
	    // Loads the local file by URI from the private file area.
	    String fn = photos.get(position);
	    is.setImageURI(Uri.parse(activity.getFileStreamPath(fn)
			    .toString()));
	}
    }

    @Override
    protected int getIcon() {
	return R.drawable.ic_menu_camera;
    }


    @Override
    public List<String> getImageNotes() {
	return photoNotes;
    }

    @Override
    public Wrapper getWrapper() {
	return this;
    }

    @Override
    public void releaseActivityData() {
	releaseImageAdapter();
    }

    private String defaultNote = null;

    public String getDefaultNote() {
	return defaultNote;
    }

    public void setDefaultNote(String defaultNote) {
	this.defaultNote = defaultNote;
    }

    /**
     * Appends to all three parallel lists together, giving the new photo the current default note
     * (possibly null) so the indices stay aligned.
     */
    public void addPhoto(String fileName, Integer photoOrientation) {
	photos.add(fileName);
	photoNotes.add(defaultNote);
	photoOrientations.add(photoOrientation);
    }

    private String PHOTO_SUFFIX = ".640.jpg";
    public List<Integer> getPhotoOrientations() {
	return photoOrientations;
    }

    public void setPhotoOrientations(List<Integer> photoOrientations) {
	this.photoOrientations = photoOrientations;
    }

    @Override
    public void maybeAddIcon(Activity activity, ViewGroup row) {
	ImageView iv = (ImageView) row.findViewById(R.id.icon);
	// Uses the first combined photo, loaded at size 90, as the row icon, sized to 100 by 100.
	setImage(activity, iv, 0, 90);
	iv.setVisibility(View.VISIBLE);
	LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) iv.getLayoutParams();
	params.width = 100;
	params.height = 100;
	iv.setLayoutParams(params);
    }
}
