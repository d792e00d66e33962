/*
 * Static helpers shared across the app. They build small XML documents with escaped elements, read
 * URLs and files into strings and write strings to files, and decode, rotate and down-scale
 * images. They also convert server UTC date text for display and walk lists of report types and
 * ids. Most helpers log failures and return null or an empty value; readFile and
 * getCorrectlyOrientedImage throw IOException instead.
 */
package com.selriria.library.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.MenuButtons;
import com.selriria.library.domain.HasId;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.SyncReportType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utilities {
	private static final String TAG = Utilities.class.toString();

	// the UTC date text the server sends and expects
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Display format without a year; unlike SDF it keeps the default time zone.
	 */
	public static final SimpleDateFormat SDF6 = new SimpleDateFormat("MMM d, h:mm a");

	static {
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private Utilities() {
	}

	/**
	 * A null value writes no element at all rather than an empty one; other values go through
	 * toString, so true and 42 become "true" and "42".
	 */
	public static void makeElement(StringBuilder sb, String name, Object value) {
		if (value != null) {
			sb.append(element(name, value));
		}
	}

	public static void makeElement(StringWriter sw, String name, Object value) {
		if (value != null) {
			sw.append(element(name, value));
		}
	}

	private static String element(String name, Object value) {
		// & is replaced first so that the & in the later &lt; and &gt; is not escaped twice; "a<b
		// & c" becomes "a&lt;b &amp; c".
		String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return String.format("<%s>%s</%s>", name, text, name);
	}

	public static void makeCdataElement(StringBuilder sb, String name, String value) {
		if (value != null) {
			// A "]]>" in the value would end the section early, so it is split across two CDATA
			// sections: "x]]>y" is written as "<![CDATA[x]]]]><![CDATA[>y]]>", which reads back as
			// "x]]>y".
			sb.append(String.format("<%s><![CDATA[%s]]></%s>", name, value.replace("]]>", "]]]]><![CDATA[>"), name));
		}
	}

	/**
	 * Form-encodes as UTF-8 for use in a URL, so "a b&c" becomes "a+b%26c"; a null input gives
	 * null.
	 */
	public static String encode(String s) {
		String ret = null;
		if (s != null) {
			try {
				ret = URLEncoder.encode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.toString());
			}
		}
		return ret;
	}

	/**
	 * Returns the body only for status 200; any other status or an I/O error is logged and gives
	 * null, and the connection is always disconnected.
	 */
	public static String readUrl(String url) {
		String ret = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					ret = read(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				} else {
					Log.e(TAG, String.format("%s: HTTP %d", url, conn.getResponseCode()));
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, url + ": " + e.toString());
		}
		return ret;
	}

	public static String readFile(String path) throws IOException {
		return read(new FileReader(path));
	}

	/**
	 * A missing file gives null without a log entry; a file that exists but cannot be read is
	 * logged and also gives null.
	 */
	public static String readFileOrNull(String path) {
		String ret = null;
		if (new File(path).exists()) {
			try {
				ret = readFile(path);
			} catch (IOException e) {
				Log.e(TAG, path + ": " + e.toString());
			}
		}
		return ret;
	}

	/**
	 * Closing the BufferedReader also closes the wrapped reader, including when a read throws.
	 */
	private static String read(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader in = new BufferedReader(reader);
		try {
			char[] buffer = new char[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				sb.append(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return sb.toString();
	}

	/**
	 * FileWriter replaces any existing content and uses the platform default charset; failures are
	 * only logged.
	 */
	public static void writeStringToFile(File file, String s) {
		try {
			FileWriter out = new FileWriter(file);
			try {
				out.write(s);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, file.getPath() + ": " + e.toString());
		}
	}

	/**
	 * @return the absolute path of fileName in the application's file area
	 */
	public static String createFile(Context context, String fileName) {
		return new File(context.getFilesDir(), fileName).getAbsolutePath();
	}

	/**
	 * @return the absolute path of fileName in directory dir (created if needed) of the application's file area
	 */
	public static String createFile(Context context, String dir, String fileName) {
		File directory = new File(context.getFilesDir(), dir);
		// If mkdirs fails it is only logged, and the path is still returned, so a later write to
		// it will fail.
		if (!directory.exists() && !directory.mkdirs()) {
			Log.e(TAG, "Could not create " + directory.getPath());
		}
		return new File(directory, fileName).getAbsolutePath();
	}

	/**
	 * Decode an image, scaled down by a power of 2 while both sides stay at least requiredSize.
	 * A requiredSize of -1 decodes the full image.
	 */
	public static Bitmap decodeFile(File f, int requiredSize) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		if (requiredSize != -1) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), bounds);
			int scale = 1;
			// Doubles the sample size while the next halving still leaves both sides at least
			// requiredSize. For 4000x3000 and 700 the scale goes 1, 2, 4, then stops because
			// 4000/8 is 500, so the image decodes at 1000x750.
			while (bounds.outWidth / scale / 2 >= requiredSize && bounds.outHeight / scale / 2 >= requiredSize) {
				scale *= 2;
			}
			o.inSampleSize = scale;
		}
		return BitmapFactory.decodeFile(f.getPath(), o);
	}

	/**
	 * Read an image from a content uri, turned upright by the orientation the media store records and
	 * scaled so that neither side is larger than maxDim.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, int maxDim) throws IOException {
		int orientation = 0;
		// Without a row or a cursor the orientation stays 0, so the image is not rotated.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				orientation = cursor.getInt(0);
			}
			cursor.close();
		}

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream is = context.getContentResolver().openInputStream(uri);
		// This first pass reads only the size; the stream cannot be rewound, so it is opened again
		// for the real decode.
		BitmapFactory.decodeStream(is, null, bounds);
		is.close();

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = 1;
		// Halves against the longer side while the result stays at least maxDim, so the decoded
		// image can still be larger. For 3000x2000 with maxDim 1000 the loop stops at 2, giving
		// 1500x1000.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (o.inSampleSize * 2) >= maxDim) {
			o.inSampleSize *= 2;
		}
		is = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, o);
		is.close();
		if (bitmap == null) {
			// A null bitmap means the data could not be decoded, and that is reported as an
			// IOException rather than returned.
			throw new IOException("Could not decode " + uri);
		}

		// Finishes the exact fit: 1500x1000 with maxDim 1000 gives a scale of about 0.667 and a
		// result of 1000x667; images already within maxDim get 1 and are not enlarged.
		float scale = Math.min(1f, (float) maxDim / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (orientation != 0 || scale < 1f) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// The matrix scales first and then rotates; createBitmap sizes the result to the
			// transformed bounds, so a 90 degree turn swaps width and height.
			matrix.postRotate(orientation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/**
	 * Write a JPEG copy of an image whose longer side is size pixels, at the given quality.
	 */
	public static File createScaledImage(Context context, File file, int size, int quality) {
		File ret = null;
		// decodeFile keeps both sides at least size, so an exact scale follows: 4000x3000 at size
		// 700 decodes to 1000x750 and is then scaled by 0.7 to 700x525.
		Bitmap bitmap = decodeFile(file, size);
		if (bitmap != null) {
			float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			// Math.max(1, ...) keeps each side at least one pixel for very thin images.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			// Written to the cache directory as size plus the source name, so "photo.jpg" at 700
			// becomes "700.photo.jpg", and a repeat call overwrites it.
			ret = new File(context.getCacheDir(), String.format("%d.%s", size, file.getName()));
			try {
				FileOutputStream out = new FileOutputStream(ret);
				try {
					if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
						throw new IOException("Could not write " + ret);
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, ret.getPath() + ": " + e.toString());
				ret = null;
			}
		}
		return ret;
	}

	public static String getRealPathFromURI(Context context, Uri uri) {
		// The uri's own path is returned when the query gives no cursor or no row.
		String ret = uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
			cursor.close();
		}
		return ret;
	}

	public static String getVersionName(Context context) {
		// Returns an empty string if the package lookup fails, so callers can concatenate the
		// result without a null check.
		String ret = "";
		try {
			ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
		return ret;
	}

	/**
	 * A new formatter on each call, with the same pattern and UTC zone as SDF.
	 */
	public static String utcTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/**
	 * A server date as local "MMM d, yyyy h:mm a", or the text itself if it does not parse.
	 */
	public static String niceDate(String dateCreated) {
		String ret = dateCreated;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// Parses the input as UTC and prints it in the device's time zone; text that does not
			// parse is returned unchanged.
			ret = new SimpleDateFormat("MMM d, yyyy h:mm a").format(sdf.parse(dateCreated));
		} catch (java.text.ParseException e) {
			Log.d(TAG, "not a date: " + dateCreated);
		}
		return ret;
	}

	/**
	 * @return the value of attribute attrName (quoted with " or ') in xml, or null
	 */
	public static String getAttribute(String attrName, String xml) {
		String ret = null;
		// Finds the first occurrence of attrName, taken literally, followed by = with optional
		// spaces and a quoted value. Group 2 holds a double-quoted value and group 3 a
		// single-quoted one, so getAttribute("id", "<r id='42'/>") gives "42".
		Matcher m = Pattern.compile(Pattern.quote(attrName) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(xml);
		if (m.find()) {
			ret = m.group(2) != null ? m.group(2) : m.group(3);
		}
		return ret;
	}

	/**
	 * @return the index of the item with the given id, 0 if there is none
	 */
	public static int findById(List<? extends HasId> list, String id) {
		int ret = 0;
		for (int i = 0; i < list.size(); i++) {
			// Null items and a null id never match, so those cases return 0, the same as a match
			// at index 0.
			if (list.get(i) != null && id != null && id.equals(list.get(i).getId())) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	public static SyncReportType findSyncReportType(List<SyncReportType> list, Long id) {
		SyncReportType ret = null;
		for (SyncReportType rt : list) {
			// Returns the first entry whose id equals the given one, or null when none does.
			if (rt.getId().equals(id)) {
				ret = rt;
				break;
			}
		}
		return ret;
	}

	/**
	 * @return the chain of report types owning rt, the top owner first and rt's own owner last
	 */
	public static List<ReportType> getOwners(AppOrderApplication app, ReportType rt) {
		List<ReportType> ret = new ArrayList<ReportType>();
		String owner = rt.getOwner_();
		// Walks owner links upward, inserting each owner at the front. If rt is owned by B and B
		// by A, the result is [A, B]. An empty, blank or literal "null" owner ends the walk.
		while (owner != null && !owner.trim().equals("") && !owner.equals("null")) {
			ReportType ownerType = app.findReportType(owner);
			ret.add(0, ownerType);
			owner = ownerType.getOwner_();
		}
		return ret;
	}

	public static Class<?> getHomeClass(Context context) {
		Class<?> ret;
		try {
			// The home activity's class name comes from a string resource; a name that does not
			// resolve falls back to MenuButtons.
			ret = Class.forName(context.getString(R.string.home_class));
		} catch (ClassNotFoundException e) {
			Log.e(TAG, e.toString());
			ret = getDefaultHomeClass(context);
		}
		return ret;
	}

	public static Class<?> getDefaultHomeClass(Context context) {
		return MenuButtons.class;
	}

	public static String makeTaskXml(String reportId, String taskId, String taskTypeId, String userId,
			String assignedToId, String email, String dueDate, boolean completed, String completedDate, String note,
			int minutes, Long started, boolean emailNotify, boolean textNotify) {
		// Null strings and a null started are left out, while the boolean and int arguments are
		// boxed and so always written; completed false becomes <completed>false</completed>.
		StringBuilder sb = new StringBuilder();
		sb.append("<Task>");
		makeElement(sb, "reportId", reportId);
		makeElement(sb, "taskId", taskId);
		makeElement(sb, "taskTypeId", taskTypeId);
		makeElement(sb, "userId", userId);
		makeElement(sb, "assignedToId", assignedToId);
		makeElement(sb, "email", email);
		makeElement(sb, "dueDate", dueDate);
		makeElement(sb, "completed", completed);
		makeElement(sb, "completedDate", completedDate);
		makeElement(sb, "note", note);
		makeElement(sb, "minutes", minutes);
		makeElement(sb, "started", started);
		makeElement(sb, "emailNotify", emailNotify);
		makeElement(sb, "textNotify", textNotify);
		sb.append("</Task>");
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		// view.setBackground exists only from Jelly Bean on; older versions use the deprecated
		// call, and the annotation silences its warning.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
