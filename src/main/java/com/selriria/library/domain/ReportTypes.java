/*
 * Holds a list of report types, filters it by type and creation permission, and serializes every
 * entry inside one reportTypes element.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class ReportTypes {
    public List<ReportType> getReportTypes() {
        return reportTypes;
    }


    public List<ReportType> getReportTypes(String type, boolean mayCreate) {
        List<ReportType> ret = new ArrayList<ReportType>();
        for (ReportType rt : reportTypes) {
            // A null type matches every entry. When mayCreate is true, only entries whose
            // getMayCreate is true pass, so ("report", true) keeps the creatable report entries.
            if ((mayCreate && rt.getMayCreate() || !mayCreate) && (rt.getType().equals(type) || type == null))
                ret.add(rt);
        }
        return ret;
    }


    public void setReportTypes(List<ReportType> reportTypes) {
        this.reportTypes = reportTypes;
    }


    private List<ReportType> reportTypes = new ArrayList<ReportType>();

    public String toXML() {
        StringBuilder ret = new StringBuilder();
        ret.append("<reportTypes>");
        for (ReportType rt : reportTypes) {
            ret.append(rt.toXML());
        }
        ret.append("</reportTypes>");
        return ret.toString();
    }


}
