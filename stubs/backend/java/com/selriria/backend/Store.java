// Part of the backend stand-in (see Backend): the server's state, loaded from /backend/seed.xml and then
// changed only by what the app sends. Every method is called with the Store's lock held (Backend.handle).
package com.selriria.backend;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

final class Store {
	static final String SEED = "/backend/seed.xml";

	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static final class Address {
		String text;
		String latitude;
		String longitude;
		String number;
		String street;
		String city;
		String state;
		String zip;
	}

	String appId;
	String appCode;
	String submitAudio;
	String avatar;
	Element startup;
	Element syncData;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, ReportTypeDef> types = new LinkedHashMap<String, ReportTypeDef>();
	final Map<String, StoredReport> reports = new LinkedHashMap<String, StoredReport>();
	final Map<String, StoredFile> photos = new LinkedHashMap<String, StoredFile>();
	final Map<String, StoredFile> audio = new LinkedHashMap<String, StoredFile>();
	final List<Punch> punches = new ArrayList<Punch>();
	final List<Punch> checkins = new ArrayList<Punch>();
	final Set<String> tokens = new HashSet<String>();
	int usersVersion = 1;
	String dontRun;
	String newVersion;
	private long nextUser = 1;
	private long nextReport = 1;
	private long nextTask = 1;
	private long nextFile = 1;
	private final Random random = new Random();

	static Store load() throws IOException {
		InputStream in = Store.class.getResourceAsStream(SEED);
		if (in == null) {
			throw new IOException(SEED + " is not on the classpath");
		}
		Store store = new Store();
		store.seed(Xml.parse(new String(readAll(in), "UTF-8")));
		return store;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	// null for null, blank and the text "null" (what String.format prints for a missing value)
	static String clean(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		return s.length() == 0 || s.equals("null") ? null : s;
	}

	private static long number(String s, long dflt) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	static boolean truth(String s) {
		s = clean(s);
		return s != null && (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on"));
	}

	static Double coordinate(String s) {
		try {
			double d = Double.parseDouble(s.trim());
			return d == 0 ? null : Double.valueOf(d);
		} catch (Exception e) {
			return null;
		}
	}

	private void seed(Element app) {
		appId = Xml.attr(app, "id");
		appCode = Xml.attr(app, "code");
		submitAudio = Xml.attr(app, "submitAudio");
		avatar = Xml.attr(app, "avatar");
		startup = Xml.child(app, "startup");
		syncData = Xml.child(app, "syncData");
		for (Element e : Xml.children(Xml.child(app, "users"), "user")) {
			User u = new User();
			u.id = Xml.field(e, "id");
			u.username = Xml.field(e, "username");
			u.password = Xml.field(e, "password");
			u.name = Xml.field(e, "name");
			u.email = Xml.field(e, "email");
			u.phone = Xml.field(e, "phone");
			if (Xml.field(e, "roles") != null) {
				u.roles = Xml.field(e, "roles");
			}
			u.performer = "true".equals(Xml.field(e, "performer"));
			u.registered = true;
			u.userType = Xml.field(e, "userType");
			u.description = Xml.field(e, "description");
			u.statusId = Xml.field(e, "statusId");
			if (u.statusId == null) {
				u.statusId = firstPunchClockStatus();
			}
			u.jobId = Xml.field(e, "jobId");
			u.taskId = Xml.field(e, "taskId");
			users.put(u.id, u);
			nextUser = Math.max(nextUser, number(u.id, 0) + 1);
		}
		for (Element e : Xml.children(Xml.child(app, "reportTypes"), "reportType")) {
			ReportTypeDef rt = new ReportTypeDef(e);
			types.put(rt.id, rt);
		}
		List<Element> seeds = Xml.children(Xml.child(app, "reports"), "Report");
		for (Element e : seeds) {
			nextReport = Math.max(nextReport, number(Xml.attr(e, "id"), 0) + 1);
		}
		for (Element e : seeds) {
			saveReport(e, Xml.attr(e, "userid"), true);
		}
	}

	String startupField(String name) {
		return startup == null ? null : Xml.field(startup, name);
	}

	private String firstPunchClockStatus() {
		Element statuses = startup == null ? null : Xml.child(startup, "punchClockStatuses");
		List<Element> l = Xml.children(statuses, "punchClockStatus");
		return l.isEmpty() ? null : Xml.field(l.get(0), "id");
	}

	// ------------------------------------------------------------------ users

	User user(String id) {
		return id == null ? null : users.get(id.trim());
	}

	User requireUser(String id) {
		User u = user(id);
		if (u == null) {
			throw new Failure(404, "Unknown user " + id);
		}
		return u;
	}

	// A device keeps its anonymous account; a new device gets a new one.
	User deviceUser(String udid, String pnId) {
		if (udid != null) {
			for (User u : users.values()) {
				if (udid.equals(u.udid) && !u.registered) {
					if (pnId != null) {
						u.pnId = pnId;
					}
					return u;
				}
			}
		}
		User u = newUser();
		u.username = "guest" + u.id;
		u.password = Long.toHexString(random.nextLong() & 0xffffffffffL);
		u.udid = udid;
		u.pnId = pnId;
		return u;
	}

	private User newUser() {
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.statusId = firstPunchClockStatus();
		users.put(u.id, u);
		usersVersion++;
		return u;
	}

	private User byUsername(String username) {
		for (User u : users.values()) {
			if (u.username != null && u.username.equalsIgnoreCase(username)) {
				return u;
			}
		}
		return null;
	}

	String login(String username, String password) {
		if (username != null && password != null) {
			User u = byUsername(username);
			if (u == null && username.indexOf(':') >= 0) {
				u = byUsername(username.substring(username.indexOf(':') + 1));
			}
			if (u != null && password.equals(u.password)) {
				return u.id;
			}
		}
		return "-1";
	}

	// The app sends the password of the device's account (userProfile.xml) whoever is logged in on it.
	boolean credentialOk(User u, String pwd) {
		if (u == null || pwd == null) {
			return false;
		}
		if (pwd.equals(u.password)) {
			return true;
		}
		for (User other : users.values()) {
			if (other.udid != null && pwd.equals(other.password)) {
				return true;
			}
		}
		return false;
	}

	String register(String code, String username, String password, String name, String email, String phone,
			String userType, String role, String udid, boolean notify) {
		if (code != null && appCode != null && !appCode.equalsIgnoreCase(code)) {
			return "<invalidCode/>";
		}
		if (username == null || password == null) {
			return "<failed>A username and a password are required.</failed>";
		}
		if (byUsername(username) != null) {
			return "<nameInUse/>";
		}
		User u = newUser();
		u.username = username;
		u.password = password;
		u.name = name;
		u.email = email;
		u.phone = phone;
		u.userType = userType;
		if (role != null && role.startsWith("ROLE_")) {
			u.roles = role;
		}
		u.udid = udid;
		u.registered = true;
		u.notify = notify;
		return "<success>" + u.id + "</success>";
	}

	String updateProfile(Query q) {
		User u = user(q.get("id"));
		if (u == null) {
			return "failed:Unknown user " + q.get("id");
		}
		if (!credentialOk(u, q.raw("pwd"))) {
			return "failed:Wrong password";
		}
		if (q.get("name") != null) {
			u.name = q.get("name");
		}
		if (q.get("email") != null) {
			u.email = q.get("email");
		}
		if (q.get("phone") != null) {
			u.phone = q.get("phone");
		}
		u.version++;
		usersVersion++;
		return "success";
	}

	String updatePnId(Query q) {
		User u = user(q.get("id"));
		if (u == null) {
			return "failed:Unknown user " + q.get("id");
		}
		if (!credentialOk(u, q.raw("pwd"))) {
			return "failed:Wrong password";
		}
		u.pnId = q.get("pnId");
		return "success";
	}

	int punch(Element root) {
		List<Element> list = root.getTagName().equalsIgnoreCase("punch") ? Collections.singletonList(root) : Xml.children(root, "punch");
		int n = 0;
		for (Element e : list) {
			Punch p = new Punch();
			p.userId = clean(Xml.field(e, "userId", "user"));
			p.statusId = clean(Xml.field(e, "statusId", "status"));
			p.jobId = clean(Xml.field(e, "jobId", "job"));
			p.taskId = clean(Xml.field(e, "taskId", "task"));
			p.time = clean(Xml.field(e, "time", "date"));
			p.latitude = clean(Xml.field(e, "latitude", "lat"));
			p.longitude = clean(Xml.field(e, "longitude", "lon"));
			User u = user(p.userId);
			if (u == null) {
				continue;
			}
			u.statusId = p.statusId;
			u.jobId = p.jobId;
			u.taskId = p.taskId;
			punches.add(p);
			n++;
		}
		return n;
	}

	void checkin(Query q) {
		Punch p = new Punch();
		p.userId = q.get("userId");
		p.latitude = q.get("lat");
		p.longitude = q.get("lon");
		p.accuracy = q.get("acc");
		p.time = Dates.sdf(new Date());
		checkins.add(p);
	}

	// ------------------------------------------------------------------ report types

	ReportTypeDef type(String id) {
		ReportTypeDef rt = id == null ? null : types.get(id.trim());
		if (rt == null) {
			throw new Failure(404, "Unknown report type " + id);
		}
		return rt;
	}

	void bumpReportType(long id) {
		type(String.valueOf(id)).version++;
	}

	String defaultReportType() {
		for (ReportTypeDef rt : types.values()) {
			if (!rt.isRecord() && "true".equals(Xml.field(rt.element, "mayCreate"))) {
				return rt.id;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ reports

	StoredReport report(String id) {
		StoredReport r = id == null ? null : reports.get(id.trim());
		return r == null || r.deleted ? null : r;
	}

	StoredReport requireReport(String id) {
		StoredReport r = report(id);
		if (r == null) {
			throw new Failure(404, "Report " + id + " not found");
		}
		return r;
	}

	// Creates or (with a reportId attribute) updates a report from the <Report> XML of phone/report; the seed
	// uses the same form plus the attributes id, userid and dateCreated.
	StoredReport saveReport(Element rep, String userId, boolean seed) {
		ReportTypeDef rt = type(Xml.attr(rep, "reportType"));
		String existing = clean(Xml.attr(rep, "reportId"));
		StoredReport r;
		if (existing != null) {
			r = requireReport(existing);
		} else {
			String id = seed ? clean(Xml.attr(rep, "id")) : null;
			r = new StoredReport(id != null ? id : String.valueOf(nextReport++));
			r.reportType = rt.id;
			r.createdBy = clean(userId);
			String created = seed ? Xml.attr(rep, "dateCreated") : null;
			r.dateCreated = created != null ? Dates.seed(created) : new Date();
		}
		Map<String, String> newRecords = new HashMap<String, String>();
		List<String> unnamedRecords = new ArrayList<String>();
		for (Element child : Xml.children(rep, "Report")) {
			StoredReport record = saveReport(child, userId, seed);
			String field = clean(Xml.field(child, "refersToFieldId"));
			if (field != null) {
				newRecords.put(field, record.id);
			} else {
				unnamedRecords.add(record.id);
			}
		}
		List<StoredDetail> details = new ArrayList<StoredDetail>();
		for (Element d : Xml.children(rep, "Detail")) {
			details.add(readDetail(d, newRecords, unnamedRecords));
		}
		// audio arrives by phone/audio, after the report: an edit keeps the clips
		for (StoredDetail old : flatten(r.details)) {
			if (old.audioClip != null) {
				StoredDetail now = find(details, old.detailType);
				if (now == null) {
					now = new StoredDetail();
					now.detailType = old.detailType;
					details.add(now);
				}
				if (now.audioClip == null) {
					now.audioClip = old.audioClip;
				}
			}
		}
		r.details = details;
		if (clean(Xml.field(rep, "uuid")) != null) {
			r.uuid = clean(Xml.field(rep, "uuid"));
		}
		String path = clean(Xml.field(rep, "owningReportPath"));
		if (path != null) {
			r.owningReport = resolveOwner(path);
		}
		if (clean(Xml.field(rep, "parent")) != null) {
			r.parentId = clean(Xml.field(rep, "parent"));
		}
		if (clean(Xml.field(rep, "performBy")) != null) {
			r.assignedTo = clean(Xml.field(rep, "performBy"));
		}
		derive(r, rt, clean(Xml.field(rep, "location")));
		reports.put(r.id, r);
		Element done = Xml.child(rep, "CompletedActivities");
		for (Element a : Xml.children(done, "Activity")) {
			Task t = task(r, Xml.attr(a, "id"));
			if (t != null) {
				t.completed = true;
				t.dateCompleted = Dates.sdf(new Date());
			}
		}
		for (Element a : Xml.children(done, "Reschedule")) {
			Task t = task(r, Xml.attr(a, "id"));
			if (t != null && clean(Xml.attr(a, "date")) != null) {
				t.date = normalizeDate(Xml.attr(a, "date"), false);
			}
		}
		s3Photos(rep, r, userId);
		for (Element t : Xml.children(rep, "Task")) {
			saveTask(t, r, userId, seed);
		}
		if ("true".equals(Xml.field(rep, "close"))) {
			r.status = "closed";
		}
		touch(rt);
		return r;
	}

	private StoredDetail readDetail(Element e, Map<String, String> newRecords, List<String> unnamedRecords) {
		StoredDetail d = new StoredDetail();
		d.detailType = clean(Xml.attr(e, "detailType"));
		d.selection = clean(Xml.attr(e, "selection"));
		d.refersTo = clean(Xml.attr(e, "refersTo"));
		if ("new".equals(d.refersTo)) {
			String id = newRecords.remove(d.detailType);
			if (id == null && !unnamedRecords.isEmpty()) {
				id = unnamedRecords.remove(0);
			}
			d.refersTo = id;
		}
		d.value = clean(Xml.ownText(e));
		for (Element child : Xml.children(e, "Detail")) {
			d.details.add(readDetail(child, newRecords, unnamedRecords));
		}
		return d;
	}

	// "12/34/UUID:abc": the last owner is the report's owning report; a UUID names a report the app made earlier.
	private String resolveOwner(String path) {
		String[] parts = path.split("/");
		String last = parts[parts.length - 1].trim();
		if (last.startsWith("UUID:")) {
			StoredReport owner = byUuid(last.substring(5));
			return owner == null ? null : owner.id;
		}
		return last;
	}

	StoredReport byUuid(String uuid) {
		for (StoredReport r : reports.values()) {
			if (!r.deleted && uuid.equals(r.uuid)) {
				return r;
			}
		}
		return null;
	}

	private void s3Photos(Element parent, StoredReport r, String userId) {
		for (Element p : Xml.children(Xml.child(parent, "photos"), "photo")) {
			StoredFile f = new StoredFile();
			f.id = String.valueOf(nextFile++);
			f.reportId = r.id;
			f.detailTypeId = clean(Xml.field(p, "detailTypeId"));
			f.note = clean(Xml.field(p, "description", "note"));
			f.s3id = clean(Xml.field(p, "s3id"));
			f.userId = clean(userId);
			photos.put(f.id, f);
			r.photos.add(f);
		}
	}

	private void touch(ReportTypeDef rt) {
		if (rt.isRecord()) {
			rt.recordsVersion++;
		}
	}

	// Fields the lists show, computed from the details: the title (counter), address and coordinates, the reporter.
	private void derive(StoredReport r, ReportTypeDef rt, String deviceLocation) {
		r.counter = null;
		for (StoredDetail d : r.details) {
			String text = display(rt, d);
			if (text.length() > 0) {
				r.counter = text;
				break;
			}
		}
		if (r.counter == null) {
			r.counter = rt.reportName + " " + r.id;
		}
		String lat = null;
		String lon = null;
		Address a = locationAddress(rt, r.details);
		if (a != null) {
			r.address = a.text;
			lat = a.latitude;
			lon = a.longitude;
		}
		if (coordinate(lat) == null || coordinate(lon) == null) {
			lat = null;
			for (StoredDetail d : flatten(r.details)) {
				ReportTypeDef.DetailTypeDef dt = rt.detailType(d.detailType);
				if (dt != null && "coordinates".equals(dt.type) && d.value != null && d.value.split(",").length == 2) {
					lat = d.value.split(",")[0].trim();
					lon = d.value.split(",")[1].trim();
					break;
				}
			}
		}
		if ((coordinate(lat) == null || coordinate(lon) == null) && deviceLocation != null && deviceLocation.split(",").length == 2) {
			lat = deviceLocation.split(",")[0].trim();
			lon = deviceLocation.split(",")[1].trim();
		}
		if (coordinate(lat) != null && coordinate(lon) != null) {
			r.latitude = lat;
			r.longitude = lon;
		}
		User u = user(r.createdBy);
		r.reporterName = reporterField(r, rt, "userName", u == null ? null : u.name);
		r.reporterEmail = reporterField(r, rt, "userEmail", u == null ? null : u.email);
		r.reporterPhone = reporterField(r, rt, "userPhone", u == null ? null : u.phone);
	}

	// The address of the first location detail, or null.
	static Address locationAddress(ReportTypeDef rt, List<StoredDetail> details) {
		for (StoredDetail d : flatten(details)) {
			ReportTypeDef.DetailTypeDef dt = rt.detailType(d.detailType);
			if (dt != null && "location".equals(dt.type) && d.value != null && d.value.startsWith("<address")) {
				return address(d.value);
			}
		}
		return null;
	}

	private String reporterField(StoredReport r, ReportTypeDef rt, String subType, String dflt) {
		ReportTypeDef.DetailTypeDef dt = rt.bySubType(subType);
		StoredDetail d = dt == null ? null : find(r.details, dt.id);
		return d != null && d.value != null ? d.value : dflt;
	}

	static Address address(String xml) {
		Address a = new Address();
		try {
			Element e = Xml.parse(xml);
			a.number = clean(Xml.field(e, "streetNumber"));
			a.street = clean(Xml.field(e, "streetName"));
			a.city = clean(Xml.field(e, "city"));
			a.state = clean(Xml.field(e, "state"));
			a.zip = clean(Xml.field(e, "zipCode"));
			a.text = join(", ", join(" ", a.number, a.street), a.city, join(" ", a.state, a.zip));
			a.latitude = clean(Xml.field(e, "latitude"));
			a.longitude = clean(Xml.field(e, "longitude"));
		} catch (Failure f) {
			a.text = xml;
		}
		return a;
	}

	private static String join(String sep, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (p != null && p.length() > 0) {
				if (sb.length() > 0) {
					sb.append(sep);
				}
				sb.append(p);
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	// The text a person reads for a detail: the referred record's title, the address, the chosen item's name...
	String display(ReportTypeDef rt, StoredDetail d) {
		ReportTypeDef.DetailTypeDef dt = rt.detailType(d.detailType);
		String type = dt == null ? null : dt.type;
		if (d.refersTo != null) {
			StoredReport ref = report(d.refersTo);
			return ref != null ? ref.counter : d.value != null ? d.value : d.refersTo;
		}
		if (d.value != null) {
			if (d.value.startsWith("<address")) {
				String text = address(d.value).text;
				return text == null ? "" : text;
			}
			if ("hasMany".equals(type) && d.value.startsWith("[") && d.value.endsWith("]")) {
				List<String> names = new ArrayList<String>();
				for (String id : d.value.substring(1, d.value.length() - 1).split(",")) {
					StoredReport ref = report(id.trim());
					if (ref != null) {
						names.add(ref.counter);
					}
				}
				String s = join(", ", names.toArray(new String[names.size()]));
				return s == null ? "" : s;
			}
			return d.value;
		}
		if (d.selection != null && !d.selection.equals("-1")) {
			ReportTypeDef.DetailTypeDef sel = rt.detailType(d.selection);
			if (sel != null && sel.name != null) {
				return sel.name;
			}
		}
		if ("selectMany".equals(type)) {
			List<String> names = new ArrayList<String>();
			for (StoredDetail item : d.details) {
				ReportTypeDef.DetailTypeDef it = rt.detailType(item.detailType);
				if (it != null && item.value != null && (item.value.equals("YES") || item.value.equals("on"))) {
					names.add(it.name);
				}
			}
			String s = join(", ", names.toArray(new String[names.size()]));
			return s == null ? "" : s;
		}
		return "";
	}

	static List<StoredDetail> flatten(List<StoredDetail> details) {
		List<StoredDetail> ret = new ArrayList<StoredDetail>();
		for (StoredDetail d : details) {
			ret.add(d);
			ret.addAll(flatten(d.details));
		}
		return ret;
	}

	static StoredDetail find(List<StoredDetail> details, String detailType) {
		for (StoredDetail d : flatten(details)) {
			if (detailType != null && detailType.equals(d.detailType)) {
				return d;
			}
		}
		return null;
	}

	String delete(String reportId, String uid, String pwd) {
		StoredReport r = report(reportId);
		if (r == null) {
			return "Not Found:Report " + reportId + " does not exist.";
		}
		ReportTypeDef rt = type(r.reportType);
		if (!rt.enableDeletion) {
			return "Not Allowed:" + rt.name + " may not be deleted from the phone.";
		}
		if (!credentialOk(user(uid), pwd)) {
			return "Not Authorized:Unknown user or password.";
		}
		r.deleted = true;
		touch(rt);
		return "OK";
	}

	StoredFile addPhoto(Query q, byte[] bytes) {
		StoredFile f = new StoredFile();
		f.id = String.valueOf(nextFile++);
		f.reportId = q.get("reportId");
		f.detailTypeId = q.get("detailId");
		f.note = q.get("note");
		f.userId = q.get("userId");
		f.bytes = bytes;
		photos.put(f.id, f);
		StoredReport r = report(f.reportId);
		if (r != null) {
			r.photos.add(f);
			touch(type(r.reportType));
		}
		return f;
	}

	StoredFile addAudio(Query q, byte[] bytes) {
		StoredFile f = new StoredFile();
		f.id = String.valueOf(nextFile++);
		f.reportId = q.get("reportId");
		f.detailTypeId = q.get("detailId");
		f.seconds = q.get("seconds");
		f.userId = q.get("userid");
		f.bytes = bytes;
		audio.put(f.id, f);
		StoredReport r = report(f.reportId);
		if (r != null) {
			StoredDetail d = find(r.details, f.detailTypeId);
			if (d == null) {
				d = new StoredDetail();
				d.detailType = f.detailTypeId;
				r.details.add(d);
			}
			d.audioClip = f.id;
			touch(type(r.reportType));
		}
		return f;
	}

	// ------------------------------------------------------------------ tasks (activities)

	Task task(StoredReport r, String id) {
		for (Task t : r.tasks) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	private Task taskById(String id) {
		for (StoredReport r : reports.values()) {
			Task t = task(r, id);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private String normalizeDate(String s, boolean seed) {
		Date d = seed ? Dates.seed(s) : Dates.parseSdf(s);
		return d == null ? s : Dates.sdf(d);
	}

	// A <Task> of task/xmlAdd, task/xmlEdit or inside a <Report>: with a task id it changes that task, otherwise it
	// adds one. Its type's name decides the report's status: "Close" closes, "Reopen" reopens, "Reassign"/"Refer"
	// hand the report over, any other activity opens a new report.
	Task saveTask(Element e, StoredReport enclosing, String uploader, boolean seed) {
		StoredReport r = enclosing;
		if (r == null) {
			r = requireReport(clean(Xml.field(e, "reportId", "report")));
		}
		ReportTypeDef rt = type(r.reportType);
		String taskId = clean(Xml.field(e, "taskId", "id"));
		Task t;
		if (taskId != null) {
			t = task(r, taskId);
			if (t == null) {
				t = taskById(taskId);
			}
			if (t == null) {
				throw new Failure(404, "Activity " + taskId + " not found");
			}
		} else {
			String typeId = clean(Xml.field(e, "taskTypeId", "typeId", "taskType", "type"));
			ReportTypeDef.TaskTypeDef tt = rt.taskType(typeId);
			if (tt == null) {
				for (ReportTypeDef other : types.values()) {
					if (tt == null) {
						tt = other.taskType(typeId);
					}
				}
			}
			if (tt == null) {
				throw new Failure(400, "Unknown activity type " + typeId);
			}
			t = new Task();
			t.id = String.valueOf(nextTask++);
			t.reportId = r.id;
			t.taskTypeId = tt.id;
			t.name = tt.name;
			t.schedule = tt.schedule;
			t.createdBy = clean(Xml.field(e, "userId", "user", "createdBy"));
			if (t.createdBy == null) {
				t.createdBy = clean(uploader);
			}
			String assigned = seed ? Xml.field(e, "assignedDate") : null;
			t.assignedDate = assigned != null ? Dates.seed(assigned) : new Date();
			t.date = Dates.sdf(t.assignedDate);
			r.tasks.add(t);
		}
		String assignedTo = clean(Xml.field(e, "assignedToId", "assignedTo"));
		if (assignedTo != null) {
			t.assignedTo = assignedTo;
		}
		String email = clean(Xml.field(e, "email"));
		if (email != null) {
			t.email = email;
		}
		String due = clean(Xml.field(e, "dueDate", "date"));
		if (due != null) {
			t.date = normalizeDate(due, seed);
		}
		String note = clean(Xml.field(e, "note", "notes"));
		if (note != null) {
			t.note = note;
		}
		String minutes = clean(Xml.field(e, "minutes"));
		if (minutes != null) {
			t.minutes = (int) number(minutes, t.minutes);
		}
		if (truth(Xml.field(e, "completed"))) {
			t.completed = true;
			String done = clean(Xml.field(e, "completedDate", "dateCompleted"));
			t.dateCompleted = done != null ? normalizeDate(done, seed) : Dates.sdf(new Date());
		}
		String n = t.name.toLowerCase();
		if (n.equals("close")) {
			r.status = "closed";
		} else if (n.equals("reopen")) {
			r.status = "open";
		} else {
			if ((n.equals("reassign") || n.equals("refer")) && assignedTo != null) {
				r.assignedTo = assignedTo;
			}
			if (r.status.equals("new")) {
				r.status = "open";
			}
		}
		s3Photos(e, r, uploader);
		touch(rt);
		return t;
	}

	// Messages of a user, newest first: activities with a note that the user wrote or was given, or that are on a
	// report the user made or was given.
	List<Task> chat(String userId) {
		List<Task> ret = new ArrayList<Task>();
		for (StoredReport r : reports.values()) {
			if (r.deleted) {
				continue;
			}
			boolean mine = userId.equals(r.createdBy) || userId.equals(r.assignedTo);
			for (Task t : r.tasks) {
				if (t.note != null && (mine || userId.equals(t.createdBy) || userId.equals(t.assignedTo))) {
					ret.add(t);
				}
			}
		}
		Collections.sort(ret, new Comparator<Task>() {
			public int compare(Task a, Task b) {
				int c = b.assignedDate.compareTo(a.assignedDate);
				return c != 0 ? c : (int) (number(b.id, 0) - number(a.id, 0));
			}
		});
		return ret;
	}

	// Scheduled activities of a day (M/d/yy) given to the user or to nobody.
	List<Task> activitiesForDate(String userId, String reportTypeId, String mdyy) {
		List<Task> ret = new ArrayList<Task>();
		for (StoredReport r : reports.values()) {
			if (r.deleted || (reportTypeId != null && !reportTypeId.equals(r.reportType))) {
				continue;
			}
			for (Task t : r.tasks) {
				Date d = Dates.parseSdf(t.date);
				if (t.schedule && d != null && Dates.mdyy(d).equals(mdyy)
						&& (t.assignedTo == null || t.assignedTo.equals(userId))) {
					ret.add(t);
				}
			}
		}
		Collections.sort(ret, new Comparator<Task>() {
			public int compare(Task a, Task b) {
				return a.date.compareTo(b.date);
			}
		});
		return ret;
	}

	// ------------------------------------------------------------------ queries

	List<StoredReport> find(String reportTypeId, String userId, String scope, String search, String zone, String ownerPath,
			String parentId) {
		String owner = ownerPath == null ? null : resolveOwner(ownerPath);
		List<StoredReport> ret = new ArrayList<StoredReport>();
		for (StoredReport r : reports.values()) {
			if (r.deleted || (reportTypeId != null && !reportTypeId.equals(r.reportType))) {
				continue;
			}
			boolean open = !r.status.equals("closed");
			if ("0".equals(scope) && !(open && userId != null && (userId.equals(r.createdBy) || userId.equals(r.assignedTo)))) {
				continue;
			}
			if ("1".equals(scope) && !open) {
				continue;
			}
			if (ownerPath != null && (owner == null || !owner.equals(r.owningReport))) {
				continue;
			}
			if (parentId != null && !parentId.equals(r.parentId)) {
				continue;
			}
			if (zone != null && !inZone(r, zone)) {
				continue;
			}
			if (search != null && !matches(r, search)) {
				continue;
			}
			ret.add(r);
		}
		return ret;
	}

	private boolean inZone(StoredReport r, String zone) {
		for (StoredDetail d : flatten(r.details)) {
			StoredReport ref = d.refersTo == null ? null : report(d.refersTo);
			if (ref != null && zone.equalsIgnoreCase(ref.counter)) {
				return true;
			}
		}
		return false;
	}

	boolean matches(StoredReport r, String search) {
		String s = search.toLowerCase();
		if (contains(r.counter, s) || contains(r.address, s) || contains(r.status, s)) {
			return true;
		}
		ReportTypeDef rt = types.get(r.reportType);
		for (StoredDetail d : flatten(r.details)) {
			if (contains(display(rt, d), s)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(String text, String lowerSearch) {
		return text != null && text.toLowerCase().contains(lowerSearch);
	}

	// Nearest first when lat/lon are given, else Newest (default), Oldest, Name(asc), Name(desc).
	void sort(List<StoredReport> list, String sort, String lat, String lon) {
		final Double la = coordinate(lat);
		final Double lo = coordinate(lon);
		final String s = sort == null ? "" : sort.toLowerCase();
		Collections.sort(list, new Comparator<StoredReport>() {
			public int compare(StoredReport a, StoredReport b) {
				if (la != null && lo != null) {
					return Double.compare(distance(a, la, lo), distance(b, la, lo));
				}
				if (s.startsWith("name")) {
					int c = a.counter.compareToIgnoreCase(b.counter);
					return s.contains("desc") ? -c : c;
				}
				int c = a.dateCreated.compareTo(b.dateCreated);
				if (c == 0) {
					c = Long.valueOf(number(a.id, 0)).compareTo(Long.valueOf(number(b.id, 0)));
				}
				return s.startsWith("oldest") ? c : -c;
			}
		});
	}

	// metres; reports without coordinates sort last
	static double distance(StoredReport r, double lat, double lon) {
		Double rl = coordinate(r.latitude);
		Double ro = coordinate(r.longitude);
		if (rl == null || ro == null) {
			return Double.MAX_VALUE;
		}
		double dLat = Math.toRadians(rl - lat);
		double dLon = Math.toRadians(ro - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(rl)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	List<String> autoComplete(String reportTypeId, String detailTypeId, String search) {
		Set<String> values = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (StoredReport r : reports.values()) {
			if (r.deleted || (reportTypeId != null && !reportTypeId.equals(r.reportType))) {
				continue;
			}
			for (StoredDetail d : flatten(r.details)) {
				if (d.value != null && d.value.equals(d.value.trim()) && !d.value.startsWith("<") && d.detailType != null
						&& d.detailType.equals(detailTypeId) && (search == null || contains(d.value, search.toLowerCase()))) {
					values.add(d.value);
				}
			}
		}
		List<String> ret = new ArrayList<String>(values);
		return ret.size() > 20 ? ret.subList(0, 20) : ret;
	}

	// The record selId mapped onto the report type that holds the location detail dtId (SetLocation's copy-from):
	// the location gets the record's address, details referring to the record's type point at it, copyFrom
	// children take the record's values of the same detail type, other top-level details of the same name and type
	// take the record's value.
	StoredReport copyFrom(String rtId, String dtId, String selId) {
		StoredReport src = requireReport(selId);
		ReportTypeDef srcType = type(src.reportType);
		ReportTypeDef target = null;
		for (ReportTypeDef rt : types.values()) {
			if (target == null && rt != srcType && rt.detailType(dtId) != null) {
				target = rt;
			}
		}
		if (target == null) {
			target = type(rtId);
		}
		StoredReport ret = new StoredReport(src.id);
		ret.reportType = target.id;
		ret.counter = src.counter;
		ret.address = src.address;
		ret.latitude = src.latitude;
		ret.longitude = src.longitude;
		ret.status = src.status;
		ret.dateCreated = src.dateCreated;
		ret.uuid = src.uuid;
		for (ReportTypeDef.DetailTypeDef dt : target.detailTypes.values()) {
			StoredDetail d = null;
			if (dt.id.equals(dtId)) {
				for (StoredDetail sd : flatten(src.details)) {
					ReportTypeDef.DetailTypeDef st = srcType.detailType(sd.detailType);
					if (d == null && st != null && "location".equals(st.type) && sd.value != null) {
						d = copy(sd, dt.id);
						d.value = sd.value.replaceAll("<copyFrom>[^<]*</copyFrom>", "").replace("</address>",
								"<copyFrom>" + src.id + "</copyFrom></address>");
					}
				}
			} else if (srcType.id.equals(dt.refersTo) && ("refersTo".equals(dt.type) || "hasMany".equals(dt.type))) {
				d = new StoredDetail();
				d.detailType = dt.id;
				if ("refersTo".equals(dt.type)) {
					d.refersTo = src.id;
					d.value = src.counter;
				} else {
					d.value = "[" + src.id + "]";
				}
			} else if (dt.parent != null && "copyFrom".equals(dt.parent.type) && srcType.id.equals(dt.parent.refersTo)) {
				StoredDetail sd = find(src.details, dt.id);
				d = sd == null ? null : copy(sd, dt.id);
			} else if (dt.parent == target.root && target.root != null) {
				for (StoredDetail sd : src.details) {
					ReportTypeDef.DetailTypeDef st = srcType.detailType(sd.detailType);
					if (d == null && st != null && st.name != null && st.name.equalsIgnoreCase(dt.name) && st.type.equals(dt.type)
							&& sd.selection == null) {
						d = copy(sd, dt.id);
					}
				}
			}
			if (d != null) {
				ret.details.add(d);
			}
		}
		return ret;
	}

	private static StoredDetail copy(StoredDetail sd, String detailType) {
		StoredDetail d = new StoredDetail();
		d.detailType = detailType;
		d.value = sd.value;
		d.refersTo = sd.refersTo;
		return d;
	}

	// Nearest located records, for the map's special locations; side is where the record lies from the point.
	List<StoredReport> nearbyRecords(String lat, String lon, int max) {
		List<StoredReport> ret = new ArrayList<StoredReport>();
		for (StoredReport r : reports.values()) {
			ReportTypeDef rt = types.get(r.reportType);
			if (!r.deleted && rt.isRecord() && coordinate(r.latitude) != null && coordinate(r.longitude) != null) {
				ret.add(r);
			}
		}
		sort(ret, null, lat, lon);
		return ret.size() > max ? ret.subList(0, max) : ret;
	}
}
