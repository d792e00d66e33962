// Part of the backend stand-in (see Backend): an uploaded photo or audio clip and the sizes made from it.
package com.selriria.backend;

import java.util.HashMap;
import java.util.Map;

final class StoredFile {
	String id;
	String reportId;
	String detailTypeId;
	String note;
	String s3id;
	String userId;
	String seconds;
	byte[] bytes;
	Map<Integer, byte[]> sizes = new HashMap<Integer, byte[]>();
}
