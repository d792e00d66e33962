/*
 * Exposes a detail's image list, matching notes list, and owning Wrapper.
 */
package com.selriria.library.detail.detail;

import com.selriria.library.detail.Wrapper;

import java.util.List;

public interface ImageHolder {

	public List<String> getImages();
	public List<String> getImageNotes();
	public Wrapper getWrapper();
}
