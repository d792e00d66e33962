/*
 * Holds one page of records for a report type along with paging, search and facet values, and
 * finds records by id. toXML writes only the report type id, the timestamp and the records, and
 * fileName names that output after the report type id.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class Reports implements ToXml {
    public Reports() {
    }

    /**
     * Keeps the given list itself rather than a copy, so addReport also changes the caller's list.
     */
    public Reports(List<Report> reports) {
        this.reports = reports;
    }

    public List<Report> getReports() {
        return reports;
    }

    public void setReports(List<Report> reports) {
        this.reports = reports;
    }


    public void addReport(Report report) {
        reports.add(report);
    }


    public Long getQty() {
        // Falls back to the list size when no count was set: with qty unset and three reports,
        // this returns 3.
        return qty != null ? qty : reports.size();
    }


    public void setQty(Long qty) {
        this.qty = qty;
    }


    public Long getOff() {
        // An unset offset reads as 0.
        return off != null ? off : 0;
    }


    public void setOff(Long off) {
        this.off = off;
    }


    public String getSearchText() {
        return searchText;
    }


    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }


    public String getParentId() {
        return parentId;
    }


    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(String reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }


    public Report find(String id) {
        return Reports.findReport(reports, id);
    }


    /**
     * Scans the list in order and returns the first report whose id equals the argument, so
     * duplicates resolve to the earliest one. A null id returns null without scanning.
     */
    public static Report findReport(List<Report> reports, String id) {
        if (id != null)
            for (Report report : reports)
                if (id.equals(report.getId()))
                    return report;
        return null;
    }


    public List<Facet> getFacets() {
        return facets;
    }


    public void setFacets(List<Facet> facets) {
        this.facets = facets;
    }


    private String searchText = "";
    private String parentId = null;
    private List<Report> reports = new ArrayList<Report>();
    private List<Facet> facets = new ArrayList<Facet>();
    private String reportTypeId;
    private Long qty;
    private Long off;
    private Long timestamp;


    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<reports>");
        // Both values go through String.format without null checks, so unset fields appear as the
        // text null. Search text, parent id, paging and facets are not written.
        sb.append(String.format("<reportTypeId>%s</reportTypeId>", reportTypeId));
        sb.append(String.format("<timestamp>%d</timestamp>", timestamp));
        for (Report report : reports)
            sb.append(report.toXML());
        sb.append("</reports>");
        return sb.toString();
    }


    @Override
    public String fileName() {
        // A reportTypeId of 12 gives 12.records.
        return reportTypeId + FILE_SUFFIX;
    }

    public static final String FILE_SUFFIX = ".records";


}
