/*
 * Sends one video to YouTube with the Data API client in a single blocking call. It builds the
 * title, description and tag metadata, wraps the caller's stream as the media body, and runs a
 * resumable insert that reports progress to the caller's listener.
 */
package com.selriria.library.utility;

import android.util.Log;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class YouTubeVideoUpload {
	private static final String TAG = YouTubeVideoUpload.class.toString();
	private static final String VIDEO_FILE_FORMAT = "video/*";

	/**
	 * Uploads the video with the YouTube Data API (videos.insert, resumable).
	 * @return the id of the new video
	 */
	public static String upload(YouTube youtube, InputStream fileInputStream, long fileSize, String keyWord,
			String title, String desc, MediaHttpUploaderProgressListener progressListener) throws IOException {
		VideoSnippet snippet = new VideoSnippet();
		snippet.setTitle(title);
		snippet.setDescription(desc);
		// The video gets exactly one tag, the keyword.
		snippet.setTags(Collections.singletonList(keyWord));
		Video video = new Video();
		video.setSnippet(snippet);

		InputStreamContent mediaContent = new InputStreamContent(VIDEO_FILE_FORMAT, new BufferedInputStream(fileInputStream));
		// A stream has no known size, so the caller's fileSize is given as the media length, the
		// total that the resumable upload and its progress work against.
		mediaContent.setLength(fileSize);

		// Only the snippet part is sent and returned.
		YouTube.Videos.Insert videoInsert = youtube.videos().insert("snippet", video, mediaContent);
		MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
		// With direct upload off, the uploader uses the resumable protocol and calls the listener
		// as the upload advances.
		uploader.setDirectUploadEnabled(false);
		uploader.setProgressListener(progressListener);

		// Blocks until the upload ends; network or API errors reach the caller as IOException.
		Video returnedVideo = videoInsert.execute();
		Log.i(TAG, "uploaded video " + returnedVideo.getId());
		return returnedVideo.getId();
	}
}
