// Part of the backend stand-in (see Backend): writes the XML and JSON replies from the Store's state. Element
// names are the app's Java field names (its reflection parser maps element name to field).
package com.selriria.backend;

import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Render {
	static final int LIST = 0;
	static final int FULL = 1;
	static final int NESTED = 2;

	// parts of a seed report type that are computed rather than copied
	private static final Set<String> COMPUTED = new HashSet<String>(Arrays.asList("users", "statusIcons", "reportVersion"));

	private Render() {
	}

	static String startup(Store s, User u) {
		StringBuilder sb = new StringBuilder("<startup>");
		Xml.el(sb, "user", u.id);
		Xml.el(sb, "username", u.username);
		Xml.el(sb, "userRealName", u.name);
		Xml.el(sb, "registered", String.valueOf(u.registered));
		Xml.el(sb, "userType", u.userType);
		Xml.el(sb, "reportType", s.defaultReportType());
		Xml.el(sb, "status", u.statusId);
		Xml.el(sb, "jobId", u.jobId);
		Xml.el(sb, "taskId", u.taskId);
		Xml.el(sb, "appId", s.appId);
		if (s.startup != null) {
			Xml.writeChildren(sb, s.startup);
		}
		sb.append("<reportTypes>");
		for (ReportTypeDef rt : s.types.values()) {
			sb.append("<reportType id=\"").append(rt.id).append("\">");
			for (Element e : Xml.children(rt.element)) {
				if (Xml.children(e).isEmpty() && !COMPUTED.contains(e.getTagName())) {
					Xml.write(sb, e);
				}
			}
			sb.append("</reportType>");
		}
		sb.append("</reportTypes>");
		return sb.append("</startup>").toString();
	}

	static String sync(Store s, User u) {
		StringBuilder sb = new StringBuilder("<syncData>");
		Xml.el(sb, "userId", u.id);
		Xml.el(sb, "dontRun", s.dontRun);
		Xml.el(sb, "newVersion", s.newVersion);
		Xml.el(sb, "userVersion", String.valueOf(u.version));
		if (s.syncData != null) {
			Xml.writeChildren(sb, s.syncData);
		}
		Xml.el(sb, "privacyPolicyVersion", s.startupField("privacyPolicyVersion"));
		Xml.el(sb, "termsConditionsVersion", s.startupField("termsConditionsVersion"));
		sb.append("<syncReportTypes>");
		for (ReportTypeDef rt : s.types.values()) {
			sb.append("<syncReportType id=\"").append(rt.id).append("\">");
			// the type's users are part of it, so a new user is a new version of every type
			Xml.el(sb, "reportTypeVersion", rt.version + "." + s.usersVersion);
			Xml.el(sb, "reportsVersion", rt.isRecord() ? String.valueOf(rt.recordsVersion) : "-1");
			sb.append("</syncReportType>");
		}
		sb.append("</syncReportTypes>");
		return sb.append("</syncData>").toString();
	}

	static String reportType(Store s, ReportTypeDef rt, String base) {
		StringBuilder sb = new StringBuilder("<reportType id=\"").append(rt.id).append("\">");
		for (Element e : Xml.children(rt.element)) {
			if (!COMPUTED.contains(e.getTagName())) {
				Xml.write(sb, e);
			}
		}
		Xml.el(sb, "reportVersion", String.valueOf(rt.version));
		users(sb, s);
		if (!rt.statusIcons.isEmpty()) {
			sb.append("<statusIcons>");
			for (Map.Entry<String, String> e : rt.statusIcons.entrySet()) {
				sb.append("<statusIcon>");
				Xml.el(sb, "status", e.getKey());
				Xml.el(sb, "iconFileName", e.getValue());
				Xml.el(sb, "iconUrl", base + "r/icons/" + e.getValue());
				sb.append("</statusIcon>");
			}
			sb.append("</statusIcons>");
		}
		return sb.append("</reportType>").toString();
	}

	static void users(StringBuilder sb, Store s) {
		sb.append("<users>");
		for (User u : s.users.values()) {
			sb.append("<user>");
			Xml.el(sb, "id", u.id);
			Xml.el(sb, "name", u.displayName());
			Xml.el(sb, "roles", u.roles);
			Xml.el(sb, "performer", String.valueOf(u.performer));
			Xml.el(sb, "statusId", u.statusId);
			Xml.el(sb, "jobId", u.jobId);
			Xml.el(sb, "taskId", u.taskId);
			Xml.el(sb, "email", u.email);
			sb.append("</user>");
		}
		sb.append("</users>");
	}

	static String taskTypes(ReportTypeDef rt) {
		StringBuilder sb = new StringBuilder("<activityTypes>");
		for (Element e : Xml.children(Xml.child(rt.element, "taskTypes"), "taskType")) {
			Xml.write(sb, e);
		}
		return sb.append("</activityTypes>").toString();
	}

	static String reports(Store s, String reportTypeId, List<StoredReport> page, int total, int off, String search, int mode) {
		StringBuilder sb = new StringBuilder("<reports>");
		reportsBody(sb, s, reportTypeId, page, total, off, search, mode);
		return sb.append("</reports>").toString();
	}

	private static void reportsBody(StringBuilder sb, Store s, String reportTypeId, List<StoredReport> page, int total, int off,
			String search, int mode) {
		Xml.el(sb, "reportTypeId", reportTypeId);
		Xml.el(sb, "qty", String.valueOf(total));
		Xml.el(sb, "off", String.valueOf(off));
		Xml.el(sb, "searchText", search);
		Xml.el(sb, "timestamp", String.valueOf(System.currentTimeMillis()));
		for (StoredReport r : page) {
			report(sb, s, r, mode);
		}
	}

	static String search(Store s, String reportTypeId, List<StoredReport> all, List<StoredReport> page, int off, String search) {
		StringBuilder sb = new StringBuilder("<search>");
		Xml.el(sb, "qty", String.valueOf(all.size()));
		Xml.el(sb, "off", String.valueOf(off));
		Xml.el(sb, "searchText", search);
		sb.append("<reports>");
		reportsBody(sb, s, reportTypeId, page, all.size(), off, search, LIST);
		sb.append("</reports>");
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (StoredReport r : all) {
			counts.put(r.status, counts.containsKey(r.status) ? counts.get(r.status) + 1 : 1);
		}
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			sb.append("<facet>");
			Xml.el(sb, "name", "status");
			Xml.el(sb, "value", e.getKey());
			Xml.el(sb, "count", String.valueOf(e.getValue()));
			sb.append("</facet>");
		}
		return sb.append("</search>").toString();
	}

	static void report(StringBuilder sb, Store s, StoredReport r, int mode) {
		ReportTypeDef rt = s.types.get(r.reportType);
		sb.append("<report id=\"").append(r.id).append("\">");
		Xml.cdata(sb, "counter", r.counter);
		Xml.el(sb, "reportType", r.reportType);
		Xml.el(sb, "type", rt.reportName);
		Xml.el(sb, "status", r.status);
		Xml.cdata(sb, "address", r.address);
		Xml.el(sb, "latitude", r.latitude);
		Xml.el(sb, "longitude", r.longitude);
		if (r.dateCreated != null) {
			Xml.el(sb, "dateCreated", Dates.created(r.dateCreated));
		}
		Xml.el(sb, "createdById", r.createdBy);
		Xml.el(sb, "statusIcon", rt.statusIcons.get(r.status));
		for (StoredFile f : r.photos) {
			if (f.s3id == null) {
				Xml.el(sb, "mainPhoto", f.id);
				break;
			}
		}
		for (StoredFile f : r.photos) {
			if (f.s3id != null) {
				Xml.el(sb, "mainPhotoS3", f.s3id);
				break;
			}
		}
		for (int i = 0; i < 4 && i < rt.listFields.size(); i++) {
			StoredDetail d = Store.find(r.details, rt.listFields.get(i));
			if (d != null) {
				Xml.cdata(sb, "detail" + (i + 1), Xml.esc(s.display(rt, d)));
			}
		}
		Xml.el(sb, "uuid", r.uuid);
		StoredReport owner = s.report(r.owningReport);
		Xml.el(sb, "owningReport", r.owningReport);
		Xml.el(sb, "owningReportUuid", owner == null ? null : owner.uuid);
		Xml.el(sb, "assignedToId", r.assignedTo);
		StoredReport parent = s.report(r.parentId);
		if (parent != null) {
			Xml.el(sb, "parentId", parent.id);
			Xml.el(sb, "parentType", s.types.get(parent.reportType).reportName);
			Xml.el(sb, "parentName", parent.counter);
		}
		if (mode != NESTED) {
			sb.append("<dateDetails>");
			for (Task t : r.tasks) {
				if (!t.completed) {
					dateDetail(sb, s, t, false);
				}
			}
			sb.append("</dateDetails>");
		}
		if (mode == FULL) {
			Xml.el(sb, "reporterName", r.reporterName);
			Xml.el(sb, "reporterEmail", r.reporterEmail);
			Xml.el(sb, "reporterPhone", r.reporterPhone);
			sb.append("<details>");
			for (StoredDetail d : r.details) {
				detail(sb, s, rt, d);
			}
			sb.append("</details>");
			sb.append("<photos>");
			for (StoredFile f : r.photos) {
				sb.append("<photo>");
				Xml.el(sb, "id", f.id);
				Xml.el(sb, "detailTypeId", f.detailTypeId);
				Xml.el(sb, "note", f.note);
				Xml.el(sb, "s3id", f.s3id);
				sb.append("</photo>");
			}
			sb.append("</photos>");
		}
		sb.append("</report>");
	}

	private static void detail(StringBuilder sb, Store s, ReportTypeDef rt, StoredDetail d) {
		sb.append("<detail>");
		Xml.el(sb, "detailType", d.detailType);
		Xml.cdata(sb, "value", d.value == null && d.refersTo != null ? s.display(rt, d) : d.value);
		Xml.el(sb, "selection", d.selection);
		Xml.el(sb, "refersTo", d.refersTo);
		Xml.el(sb, "audioClip", d.audioClip);
		if (!d.details.isEmpty()) {
			sb.append("<details>");
			for (StoredDetail child : d.details) {
				detail(sb, s, rt, child);
			}
			sb.append("</details>");
		}
		sb.append("</detail>");
	}

	static void dateDetail(StringBuilder sb, Store s, Task t, boolean withReport) {
		sb.append("<dateDetail>");
		Xml.el(sb, "id", t.id);
		Xml.el(sb, "name", t.name);
		Xml.el(sb, "date", t.date);
		Xml.el(sb, "completed", String.valueOf(t.completed));
		Xml.el(sb, "dateCompleted", t.dateCompleted);
		Xml.el(sb, "note", t.note);
		User by = s.user(t.createdBy);
		Xml.el(sb, "user", by == null ? t.createdBy : by.displayName());
		if (withReport) {
			report(sb, s, s.reports.get(t.reportId), NESTED);
		}
		sb.append("</dateDetail>");
	}

	static String dateDetails(Store s, List<Task> tasks, boolean withReport) {
		StringBuilder sb = new StringBuilder("<dateDetails>");
		for (Task t : tasks) {
			dateDetail(sb, s, t, withReport);
		}
		return sb.append("</dateDetails>").toString();
	}

	static String chat(Store s, List<Task> tasks) {
		StringBuilder sb = new StringBuilder("[");
		for (Task t : tasks) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			StoredReport r = s.reports.get(t.reportId);
			User by = s.user(t.createdBy);
			sb.append("{\"id\":").append(Xml.json(t.id));
			sb.append(",\"note\":").append(Xml.json(t.note));
			sb.append(",\"assignedDate\":").append(Xml.json(Dates.iso(t.assignedDate)));
			sb.append(",\"assignedBy\":{\"id\":").append(Xml.json(t.createdBy)).append(",\"name\":")
					.append(Xml.json(by == null ? null : by.displayName())).append('}');
			if (t.assignedTo != null) {
				sb.append(",\"assignedTo\":{\"id\":").append(Xml.json(t.assignedTo)).append('}');
			}
			sb.append(",\"report\":{\"id\":").append(Xml.json(r.id)).append(",\"counter\":").append(Xml.json(r.counter)).append('}');
			sb.append(",\"name\":{\"id\":").append(Xml.json(t.taskTypeId)).append(",\"name\":").append(Xml.json(t.name)).append('}');
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	static String specialMapLocations(Store s, List<StoredReport> records, String lat, String lon) {
		StringBuilder sb = new StringBuilder("<specialMapLocations>");
		Double la = Store.coordinate(lat);
		Double lo = Store.coordinate(lon);
		for (StoredReport r : records) {
			sb.append("<specialMapLocation>");
			Xml.el(sb, "name", r.counter);
			Xml.el(sb, "address", r.address);
			Xml.el(sb, "latitude", r.latitude);
			Xml.el(sb, "longitude", r.longitude);
			if (la != null && lo != null) {
				double dLat = Store.coordinate(r.latitude) - la;
				double dLon = Store.coordinate(r.longitude) - lo;
				Xml.el(sb, "side", Math.abs(dLat) >= Math.abs(dLon) ? (dLat >= 0 ? "north" : "south") : (dLon >= 0 ? "east" : "west"));
			}
			sb.append("</specialMapLocation>");
		}
		return sb.append("</specialMapLocations>").toString();
	}

	static String response(StoredReport r, String message) {
		StringBuilder sb = new StringBuilder("<response>");
		Xml.el(sb, "Status", "1");
		Xml.el(sb, "ReportId", r.id);
		Xml.el(sb, "message", message);
		Xml.el(sb, "uuid", r.uuid);
		return sb.append("</response>").toString();
	}

	static String failedResponse(String message) {
		StringBuilder sb = new StringBuilder("<response>");
		Xml.el(sb, "Status", "0");
		Xml.el(sb, "message", message);
		return sb.append("</response>").toString();
	}
}
