/*
 * Describes a configurable item type as a tree. Each node holds a name, type and subtype strings,
 * display text, Boolean flags, a list of typed constraints, defaults and nested child types. toXML
 * writes the whole subtree as XML. findDetailType finds a node by its numeric id through a
 * depth-first search, and findConstraint and constraintEquals look up constraint values by type
 * name.
 */
package com.selriria.library.domain;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class DetailType implements ToXml {

    private String name;
    private String type;
    private String subType;
    private String value;
    private String suggested;
    private String description;
    private String iconFileName;
    private String refersTo;
    private Long id;
    private String refersToName;
    private String subText;
    private String filterFrom;

    /**
     * setDetailTypes can set this to null. getDetailTypes re-creates the list in that case, but
     * toXML and findDetailType read the field directly.
     */
    private List<DetailType> detailTypes = new ArrayList<DetailType>();
    private List<Constraint> constraints_ = new ArrayList<Constraint>();
    private List<Default> defaults = new ArrayList<Default>();
    /**
     * Null means no selection, and toXML then leaves out the <selection> element.
     */
    private Long selection = null;
    /**
     * The flags default to false, except phone, which defaults to true. toXML always writes each
     * flag with %b, which prints a null Boolean as "false".
     */
    private Boolean sticky = false;
    private Boolean required = false;
    private Boolean displayOnly = false;
    private Boolean phone = true;
    private Boolean integrated = false;
    private Boolean fromOwner = false;
    private Boolean filterFollowing = false;
    private Boolean endWizard = false;

    public DetailType() {
    }

    public DetailType(String name) {
        this.name = name;
    }

    public Boolean getFromOwner() {
        return fromOwner;
    }

    public void setFromOwner(Boolean fromOwner) {
        this.fromOwner = fromOwner;
    }

    public Boolean getFilterFollowing() {
        return filterFollowing;
    }

    public void setFilterFollowing(Boolean filterFollowing) {
        this.filterFollowing = filterFollowing;
    }

    public List<Constraint> getConstraints_() {
        return constraints_;
    }


    /**
     * Compares each constraint's trimmed type, ignoring case, against the name argument, which is
     * not trimmed. The loop keeps scanning, so with duplicates the last match wins: given
     * "max"→"5" and " MAX "→"9", findConstraint("max") returns "9". Returns null when no
     * constraint matches.
     */
    public String findConstraint(String name) {
        String ret = null;
        for (Constraint c : constraints_) {
            if (c.getType().trim().equalsIgnoreCase(name)) {
                ret = c.getValue();
            }
        }
        return ret;
    }

    /**
     * The value comparison is exact and case-sensitive, and the result is false when the
     * constraint is absent. With "max"→"10", ("max","10") is true and ("max","010") is false.
     */
    public boolean constraintEquals(String constraint, String value) {
        String c = findConstraint(constraint);
        return (c != null) && c.equals(value);
    }

    public Long getId() {
        return id;
    }

    /**
     * Replaces a null list with an empty one, so callers of this getter always receive a list they
     * can add to.
     */
    public List<DetailType> getDetailTypes() {
        if (detailTypes == null) {
            detailTypes = new ArrayList<DetailType>();
        }
        return detailTypes;
    }

    public void setDetailTypes(List<DetailType> detailTypes) {
        this.detailTypes = detailTypes;
    }

    public String getName() {
        return name;
    }

    public String getSubText() {
        return subText;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getValue() {
        return value;
    }

    public Long getSelection() {
        return selection;
    }

    public Boolean getSticky() {
        return sticky;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getSuggested() {
        return suggested;
    }

    public String getDescription() {
        return description;
    }

    public String getRefersTo() {
        return refersTo;
    }

    public String getRefersToName() {
        return refersToName;
    }

    public Boolean getPhone() {
        return phone;
    }

    public void setPhone(Boolean phone) {
        this.phone = phone;
    }

    public List<Default> getDefaults() {
        return defaults;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public void setIconFileName(String iconFileName) {
        this.iconFileName = iconFileName;
    }

    public Boolean getIntegrated() {
        return integrated;
    }

    public void setIntegrated(Boolean integrated) {
        this.integrated = integrated;
    }

    public Boolean getDisplayOnly() {
        return displayOnly;
    }

    public void setDisplayOnly(Boolean displayOnly) {
        this.displayOnly = displayOnly;
    }

    public Boolean getEndWizard() {
        return endWizard;
    }

    public void setEndWizard(Boolean endWizard) {
        this.endWizard = endWizard;
    }

    public String getFilterFrom() {
        return filterFrom;
    }

    public void setFilterFrom(String filterFrom) {
        this.filterFrom = filterFrom;
    }

    @Override
    public String toXML() {
        StringWriter sw = new StringWriter();
        sw.append(String.format("<detailType id='%d'>", id));
        sw.append(String.format("<name><![CDATA[%s]]></name>", name));
        if (subText != null) sw.append(String.format("<subText><![CDATA[%s]]></subText>", subText));
        if (suggested != null)
            sw.append(String.format("<suggested><![CDATA[%s]]></suggested>", suggested));
        sw.append(String.format("<type><![CDATA[%s]]></type>", type));
        if (subType != null)
            sw.append(String.format("<subType><![CDATA[%s]]></subType>", subType));
        if (value != null) sw.append(String.format("<value><![CDATA[%s]]></value>", value));
        if (selection != null) sw.append(String.format("<selection>%d</selection>", selection));
        if (refersTo != null) {
            sw.append(String.format("<refersTo>%s</refersTo>", refersTo));
            sw.append(String.format("<refersToName>%s</refersToName>", refersToName));
        }
        if (iconFileName != null)
            sw.append(String.format("<iconFileName>%s</iconFileName>", iconFileName));
        sw.append(String.format("<sticky>%b</sticky>", sticky));
        sw.append(String.format("<phone>%b</phone>", phone));
        sw.append(String.format("<required>%b</required>", required));
        sw.append(String.format("<displayOnly>%b</displayOnly>", displayOnly));
        sw.append(String.format("<integrated>%b</integrated>", integrated));
        sw.append(String.format("<fromOwner>%b</fromOwner>", fromOwner));
        sw.append(String.format("<filterFollowing>%b</filterFollowing>", filterFollowing));
        sw.append(String.format("<description><![CDATA[%s]]></description>", description));
        sw.append(String.format("<filterFrom>%s</filterFrom>", filterFrom));
        sw.append(String.format("<endWizard>%b</endWizard>", endWizard));
        if (constraints_.size() > 0) {
            sw.append("<constraints>");
            for (Constraint c : constraints_) {
                sw.append(c.toXML());
            }
            sw.append("</constraints>");
        }

        if (defaults.size() > 0) {
            sw.append("<defaults>");
            for (Default d : defaults) {
                sw.append(d.toXML());
            }
            sw.append("</defaults>");
        }
        if (detailTypes.size() > 0) {
            sw.append("<detailTypes>");
            for (DetailType dt : detailTypes) {
                sw.append(dt.toXML());
            }
            sw.append("</detailTypes>");
        }
        sw.append("</detailType>");
        return sw.toString();
    }

    @Override
    public String fileName() {
        return null;
    }

    /**
     * Returns this node when its id matches, otherwise the first match in a pre-order search of
     * the children, or null. Long.equals compares by value, so large ids match even though they
     * are separate Long objects. The argument must be non-null, and a node whose own id is null
     * never matches.
     */
    public DetailType findDetailType(Long id) {
        DetailType ret = this;
        if (!id.equals(this.id)) {
            ret = null;
            for (DetailType child : detailTypes) {
                ret = child.findDetailType(id);
                if (ret != null) {
                    break;
                }
            }
        }
        return ret;
    }

}
