/*
 * Reads a queued upload from a local XML file, mapping report, task and punch elements to their
 * domain classes. The photo and audioFile elements both map to FileUpload.
 */
package com.selriria.library.xml;

import android.content.Context;

import com.selriria.library.domain.FileUpload;
import com.selriria.library.domain.Upload;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.domain.UploadTask;

import java.io.File;

public class UploadReportParser extends Parser {
	private static final String TAG = UploadReportParser.class.toString();
	
	public UploadReportParser(){
		elementToClass.put("UploadReport", UploadReport.class);
		elementToClass.put("UploadTask", UploadTask.class);
		elementToClass.put("UploadPunch", UploadPunch.class);
		elementToClass.put("photo", FileUpload.class);
		elementToClass.put("audioFile", FileUpload.class);
	}
		
	/**
	 * The mapped root is cast to Upload, so a root that maps to any other type throws
	 * ClassCastException. xmlFile must be non-null.
	 */
	public Upload getUploadReport(Context context, File xmlFile){
		return (Upload) getObject(xmlFile.toURI());
	}
}
