/*
 * Models one node in a tree of report details, holding a type, a value, a selection, an optional
 * refersTo link and child details. toXml serialises the node and its children recursively.
 * findDetail and findRefersTo search the tree depth-first from this node and return the first
 * match in pre-order, or null when nothing matches.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class Detail {
    static final String TAG = Detail.class.toString();
    /**
     * Null means no link. In that case toXml leaves out the element and findRefersTo never matches
     * this node.
     */
    private String refersTo = null;
    private String id;
    private String detailType;
    private String value;
    private String selection;
    private String audioClip;
    private String placeholderReportId = null;
    private List<Detail> details = new ArrayList<Detail>();

    public Detail() {
    }

    public Detail(String detailType, String value) {
        this.detailType = detailType;
        this.value = value;
    }

    public String getPlaceholderReportId() {
        return placeholderReportId;
    }

    public void setPlaceholderReportId(String placeholderReportId) {
        this.placeholderReportId = placeholderReportId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDetailType() {
        return detailType;
    }

    public void setDetailType(String detailType) {
        this.detailType = detailType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public String getAudioClip() {
        return audioClip;
    }

    public void setAudioClip(String audioClip) {
        this.audioClip = audioClip;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    public String getRefersTo() {
        return refersTo;
    }

    public void setRefersTo(String refersTo) {
        this.refersTo = refersTo;
    }

    /**
     * Only the value is wrapped in CDATA, and a null field prints as the text "null". The
     * <details> wrapper appears only when there are children. The id, audioClip and
     * placeholderReportId fields are not written.
     */
    public String toXml() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<detail>");
        sb.append(String.format("<detailType>%s</detailType>", detailType));
        sb.append(String.format("<value><![CDATA[%s]]></value>", value));
        sb.append(String.format("<selection>%s</selection>", selection));
        if (refersTo != null) {
            sb.append(String.format("<refersTo>%s</refersTo>", refersTo));
        }
        if (details.size() > 0) {
            sb.append("<details>");
            for (Detail d : details) {
                sb.append(d.toXml());
            }
            sb.append("</details>");
        }
        sb.append("</detail>");
        return sb.toString();
    }

    /**
     * Returns this node when its detailType equals the argument. Otherwise it recurses into the
     * children in order and stops at the first non-null result. Example: with root "A" having
     * children "B" (which has child "C") and "C", findDetail("C") returns the grandchild under B.
     * Every node visited must have a non-null detailType.
     */
    public Detail findDetail(final String detailTypeId) {
        Detail ret = this;
        if (!detailType.equals(detailTypeId)) {
            ret = null;
            for (Detail detail : details) {
                ret = detail.findDetail(detailTypeId);
                if (ret != null) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Uses the same pre-order search as findDetail, but a node with a null refersTo is treated as
     * a non-match instead of being compared.
     */
    public Detail findRefersTo(final String id) {
        Detail ret = this;
        if (refersTo == null || !refersTo.equals(id)) {
            ret = null;
            for (Detail detail : details) {
                ret = detail.findRefersTo(id);
                if (ret != null) {
                    break;
                }
            }
        }
        return ret;
    }
}
