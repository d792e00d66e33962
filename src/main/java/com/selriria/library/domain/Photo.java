/*
 * Holds a photo's ids and note and builds a URL for fetching the image. When s3id is non-blank,
 * getUrl returns a presigned S3 GET URL for an object in the configured bucket; otherwise it
 * returns a URL under the server's documents path built from id. The S3 URL is cached in the three
 * s3photo fields and reused while the size matches and the URL has not expired.
 */
package com.selriria.library.domain;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.selriria.R;

import java.util.Date;

public class Photo {

    String id;
    String detailTypeId;
    String note;
    String s3id;
    /**
     * Cache for the last presigned URL, together with the size it was built for and its expiry
     * time in epoch milliseconds.
     */
    String s3photoUrl;
    int s3photoSize;
    long s3photoExpires;


    private String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDetailTypeId() {
        return detailTypeId;
    }

    public void setDetailTypeId(String detailTypeId) {
        this.detailTypeId = detailTypeId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getS3id() {
        return s3id;
    }

    public void setS3id(String s3id) {
        this.s3id = s3id;
    }

    /**
     * In both branches a size above zero selects a sized variant of the image, and zero or a
     * negative size selects the plain one.
     */
    public String getUrl(Context context, int size) {
        String url;
        if (s3id != null && !s3id.trim().equals("")) {
            url = getS3Url(context, size);
        } else {
            url = getLocalUrl(context, size);
        }
        return url;
    }

    private String getS3Url(Context context, int size) {
        // presigned URL is cached for its size until it expires
        if (s3photoUrl != null && s3photoSize == size && System.currentTimeMillis() < s3photoExpires) return s3photoUrl;
        AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(context.getString(R.string.S3_ACCESS_KEY_ID), context.getString(R.string.S3_SECRET_KEY)));
        String key = s3id + ".jpg";
        // With s3id "abc", size 200 gives the key "abc.200.jpg" and size 0 gives "abc.jpg".
        if (size > 0) key = String.format("%s.%d.jpg", s3id, size);
        ResponseHeaderOverrides override = new ResponseHeaderOverrides();
        override.setContentType("image/jpeg");
        GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(context.getString(R.string.S3_BUCKET_NAME), key);
        // The URL stays valid for 1000*60*15 = 900000 ms, which is fifteen minutes from now.
        urlRequest.setExpiration(new Date(System.currentTimeMillis() + 1000 * 60 * 15));
        urlRequest.setResponseHeaders(override);
        s3photoUrl = s3Client.generatePresignedUrl(urlRequest).toExternalForm();
        s3photoSize = size;
        s3photoExpires = urlRequest.getExpiration().getTime();
        return s3photoUrl;
    }

    /**
     * Adds no separator before "r/documents/", so app_order_url must end with a slash. With size
     * 200 and id "7", the URL ends in "r/documents/7.200.jpg".
     */
    private String getLocalUrl(Context context, int size) {
        String url;
        if (size > 0) {
            url = String.format("%sr/documents/%s.%d.jpg", context.getString(R.string.app_order_url), id, size);
        } else {
            url = String.format("%sr/documents/%s.jpg", context.getString(R.string.app_order_url), id);
        }
        return url;
    }
}
