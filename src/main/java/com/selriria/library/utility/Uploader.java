/*
 * Writes XML text to a uniquely named file in app storage and POSTs such a file to a URL as a
 * single multipart/form-data part named file. The body is streamed with a fixed length. A 2xx
 * reply's body is returned as UTF-8 text; any other status or I/O error returns null, is logged,
 * and is passed to the Upload's error method when one is given.
 */
package com.selriria.library.utility;

import android.content.Context;
import android.util.Log;

import com.selriria.library.domain.Upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Uploader {
	private static final String TAG = Uploader.class.toString();
	private static final String CRLF = "\r\n";
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 120000;

	/**
	 * The name check and the write run under the class lock, so two calls cannot claim the same
	 * name. With extension ".xml" and time 1000, an existing 1000.xml makes the name 1001.xml. A
	 * fileName passed in is overwritten as it is.
	 */
	public static synchronized String saveXml(Context context, String xml, String extension, String fileName) {
		if (fileName == null) {
			long time = System.currentTimeMillis();
			fileName = time + extension;
			while (context.getFileStreamPath(fileName).exists()) {
				time++;
				fileName = time + extension;
			}
		}
		Utilities.writeStringToFile(context.getFileStreamPath(fileName), xml);
		return fileName;
	}

	public static String multiPartUpload(Context context, String fileName, String url) {
		return multiPartUpload(context, fileName, url, null);
	}

	public static String multiPartUpload(Context context, String fileName, String url, Upload upload) {
		String ret = null;
		String msg = null;
		HttpURLConnection connection = null;
		InputStream in = null;
		Log.i(TAG, "POST " + fileName + " to " + url);
		try {
			File file = context.getFileStreamPath(fileName);
			in = new FileInputStream(file);
			// A random UUID makes it practically impossible for the boundary to appear inside the
			// file's bytes.
			String boundary = UUID.randomUUID().toString();
			byte[] head = ("--" + boundary + CRLF
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + CRLF
					+ "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8");
			byte[] tail = (CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The declared length must equal the bytes written below (head, file, tail), or the
			// write or close throws. Since the file's length is read before streaming, the file
			// must not change during the upload.
			connection.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			OutputStream out = connection.getOutputStream();
			out.write(head);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.write(tail);
			out.close();

			// Bodies of non-2xx replies are not read; only the status line is kept for the error
			// message.
			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) {
				ret = read(connection.getInputStream());
				Log.i(TAG, "response: " + ret);
			} else {
				msg = String.format("HTTP %d %s", code, connection.getResponseMessage());
			}
		} catch (IOException e) {
			msg = e.toString();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Both failure paths set msg and leave ret null, so to callers null means failure; a 2xx
		// reply with an empty body returns "".
		if (msg != null) {
			Log.e(TAG, "upload of " + fileName + " failed: " + msg);
			if (upload != null) {
				upload.error(msg);
			}
		}
		return ret;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
