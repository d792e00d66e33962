/*
 * Carries the inputs and results of a search: a paging count and offset, the search text, the
 * matching Reports and the facets. It has no logic beyond its accessors.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class Search {
    private Long qty;
    private Long off;
    private String searchText = "";
    private Reports reports;
    private List<Facet> facets = new ArrayList<Facet>();


    /**
     * Unlike those in Reports, these getters apply no defaults, so an unset count or offset comes
     * back as null.
     */
    public Long getQty() {
        return qty;
    }


    public void setQty(Long qty) {
        this.qty = qty;
    }


    public Long getOff() {
        return off;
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


    public Reports getReports() {
        return reports;
    }


    public void setReports(Reports reports) {
        this.reports = reports;
    }


    public List<Facet> getFacets() {
        return facets;
    }


    public void setFacets(List<Facet> facets) {
        this.facets = facets;
    }


}
