// Part of the backend stand-in (see Backend): a report type of the seed, served as is by reportType/xmlShow,
// with the index of its detail types, activity types and status icons that the server's computations use.
package com.selriria.backend;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReportTypeDef {
	final String id;
	final Element element;
	int version = 1;
	int recordsVersion = 1;
	String type;
	String name;
	String reportName;
	boolean enableDeletion;
	List<String> listFields = new ArrayList<String>();
	DetailTypeDef root;
	Map<String, DetailTypeDef> detailTypes = new LinkedHashMap<String, DetailTypeDef>();
	List<TaskTypeDef> taskTypes = new ArrayList<TaskTypeDef>();
	Map<String, String> statusIcons = new LinkedHashMap<String, String>();

	static final class DetailTypeDef {
		String id;
		String name;
		String type;
		String subType;
		String refersTo;
		DetailTypeDef parent;
		List<DetailTypeDef> children = new ArrayList<DetailTypeDef>();
	}

	static final class TaskTypeDef {
		String id;
		String name;
		boolean schedule;
	}

	ReportTypeDef(Element e) {
		element = e;
		id = Xml.attr(e, "id");
		type = Xml.field(e, "type");
		if (type == null) {
			type = "report";
		}
		name = Xml.field(e, "name");
		reportName = Xml.field(e, "reportName");
		if (reportName == null) {
			reportName = name;
		}
		enableDeletion = "true".equals(Xml.field(e, "enableMobileRecordDeletion"));
		String lf = Xml.attr(e, "listFields");
		if (lf != null) {
			for (String s : lf.split("\\s*,\\s*")) {
				if (s.length() > 0) {
					listFields.add(s);
				}
			}
		}
		Element dt = Xml.child(e, "detailType");
		if (dt != null) {
			root = index(dt, null);
		}
		for (Element tt : Xml.children(Xml.child(e, "taskTypes"), "taskType")) {
			TaskTypeDef t = new TaskTypeDef();
			t.id = Xml.field(tt, "id");
			t.name = Xml.field(tt, "name");
			t.schedule = "true".equals(Xml.field(tt, "schedule"));
			taskTypes.add(t);
		}
		for (Element si : Xml.children(Xml.child(e, "statusIcons"), "statusIcon")) {
			statusIcons.put(Xml.field(si, "status"), Xml.field(si, "iconFileName"));
		}
	}

	private DetailTypeDef index(Element e, DetailTypeDef parent) {
		DetailTypeDef d = new DetailTypeDef();
		d.id = Xml.attr(e, "id");
		d.name = Xml.field(e, "name");
		d.type = Xml.field(e, "type");
		d.subType = Xml.field(e, "subType");
		d.refersTo = Xml.field(e, "refersTo");
		d.parent = parent;
		if (!detailTypes.containsKey(d.id)) {
			detailTypes.put(d.id, d);
		}
		for (Element child : Xml.children(Xml.child(e, "detailTypes"), "detailType")) {
			d.children.add(index(child, d));
		}
		return d;
	}

	boolean isRecord() {
		return "record".equals(type);
	}

	DetailTypeDef detailType(String id) {
		return id == null ? null : detailTypes.get(id);
	}

	DetailTypeDef bySubType(String subType) {
		for (DetailTypeDef d : detailTypes.values()) {
			if (subType.equals(d.subType)) {
				return d;
			}
		}
		return null;
	}

	TaskTypeDef taskType(String id) {
		for (TaskTypeDef t : taskTypes) {
			if (t.id != null && t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}
}
