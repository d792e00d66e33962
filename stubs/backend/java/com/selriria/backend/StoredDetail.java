// Part of the backend stand-in (see Backend): one detail value of a stored report, as the app uploaded it.
package com.selriria.backend;

import java.util.ArrayList;
import java.util.List;

final class StoredDetail {
	String detailType;
	String value;
	String selection;
	String refersTo;
	String audioClip;
	List<StoredDetail> details = new ArrayList<StoredDetail>();
}
