package com.selriria.library.domain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The upload queue. UploadService works through it while the UI lists it.
 */
public class Uploads {
	/**
	 * CopyOnWriteArrayList iterates over a snapshot, so the UI can list while UploadService
	 * removes; every write copies the list.
	 */
	private List<Upload> uploads = new CopyOnWriteArrayList<Upload>();

	public List<Upload> getUploads() {
		return uploads;
	}
}
