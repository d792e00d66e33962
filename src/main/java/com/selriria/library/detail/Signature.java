/*
 * Captures a hand-drawn signature from the Signature activity's drawing view. setDrew records
 * whether anything was drawn; setValue then snapshots the view into a JPEG in app-private storage
 * and keeps the file name in `filePath`. The review row, the icon and the ImageHolder lists all
 * read that file back, so they show nothing until a save succeeds. The required check looks only
 * at the drawn flag.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.detail.detail.ImageHolder;
import com.selriria.library.domain.DetailType;
import com.selriria.library.utility.Utilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Signature extends Wrapper implements ImageHolder {
	public Signature(DetailType detailType) {
		super(detailType);
		this.activityClass = com.selriria.library.activity.detail.Signature.class;
	}
	/**
	 * Nothing is saved by setValue, and required keeps failing, until this flag is true.
	 */
	public void setDrew(boolean b) {
		drew = b;
	}
	private boolean drew = false;
	public String required(Activity activity) {
		String ret = null;
		if (getDetailType().getRequired() && drew == false) {
			ret = String.format("%s is required.", getDetailType().getName() );
		}
		return ret;		
	}
	/**
	 * The activity must be the Signature activity, otherwise the cast throws ClassCastException. A
	 * null drawing cache or a failed copy logs an error and leaves any earlier filePath as it was.
	 */
	@Override
	public void setValue(Activity activity) {
		// take the bitmap on view and save it to a file
		if (drew) {
			com.selriria.library.activity.detail.Signature signature = (com.selriria.library.activity.detail.Signature) activity;
			com.selriria.library.activity.detail.Signature.MyView v = signature.getMyView();
			v.buildDrawingCache();
			if (v.getDrawingCache() == null) {
				Log.e(TAG, "drawing cache is null");
				return;
			}
			// The copy is a separate mutable RGB_565 bitmap, so recycling it below does not touch
			// the view's cache. JPEG stores no alpha anyway.
			Bitmap bm = v.getDrawingCache().copy(Bitmap.Config.RGB_565, true);
			if (bm == null) {
				Log.e(TAG, "drawing cache is null");
				return;
			}
			FileOutputStream outStream = null;
			// The name is the current millisecond count plus ".jpg", for example 12345.jpg, so
			// each save writes a new file.
			filePath = System.currentTimeMillis() + ".jpg"; 
			try {
			    outStream = 
				    activity.openFileOutput(filePath, Context.MODE_PRIVATE);

				// Quality 100 is the highest JPEG setting, giving the least loss.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);      

				long length = activity.getFileStreamPath(filePath).length();
				Log.d(TAG, "signature - wrote bytes: " + length);
			} catch (Exception e) {
				// On any failure filePath is cleared, so the review row and the image lists do not
				// refer to a partly written file.
				filePath = null;
				Log.e(TAG, e.toString());
			} finally {
				// The pixel memory is freed whatever the outcome; an error while closing the
				// stream is ignored.
				bm.recycle();
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
					}
				}

			}
		}
	}

	private String filePath = null;
	/**
	 * The named row is always returned. A decoded preview is added to its right side only when a
	 * file was saved, with 150 passed to Utilities.decodeFile.
	 */
	@Override
	public List<View> getReview(SherlockFragmentActivity activity) {
		List<View> ret = new ArrayList<View>();
		ViewGroup row = getRowWithName(activity);
		ret.add(row);
		if (filePath != null) {
			Log.d(TAG, "filePath: " + filePath);
			Bitmap bm = Utilities.decodeFile(activity.getFileStreamPath(filePath), 150);
			ImageView iv = new ImageView(activity);
			iv.setImageBitmap(bm);
			ViewGroup right = (ViewGroup) row.findViewById(R.id.right);
			right.addView(iv);
		}
		return ret;
	}
	@Override
	public void toXML(StringBuilder ret) {		
	}
	/**
	 * Adds itself before delegating, so a signature is reported alongside any holders the
	 * superclass finds.
	 */
	protected void findImageHolders(List<ImageHolder> ret) {
		ret.add(this);
		super.findImageHolders(ret);
	}

	public List<String> getImages() {
		List<String> ret = new ArrayList<String>(); 
		if (filePath != null) {
			ret.add(filePath);
		}
		return ret;
	}

	/**
	 * Holds one null note per image, so this list stays the same length as getImages.
	 */
	public List<String> getImageNotes() {
		List<String> ret = new ArrayList<String>(); 
		if (filePath != null) {
			ret.add(null);
		}
		return ret;
	}
	public Wrapper getWrapper() {
		return this;
	}
	/**
	 * The icon is made visible and sized 100 by 100 even when no file exists. This relies on the
	 * icon having LinearLayout parameters, otherwise the cast throws.
	 */
	public void maybeAddIcon(Activity activity, ViewGroup row) {
		ImageView iv = (ImageView)row.findViewById(R.id.icon);
		if (filePath != null) {
			Bitmap bm = Utilities.decodeFile(activity.getFileStreamPath(filePath), 60);
			iv.setImageBitmap(bm);
		}
		iv.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
		lp.width = 100;
		lp.height = 100;
		iv.setLayoutParams(lp);
	}
	private static final String TAG = Signature.class.toString();
}
