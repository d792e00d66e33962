/*
 * Mutable holder for a list of DateDetail entries that starts empty; the setter replaces the whole
 * list reference.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class DateDetails {
    private List<DateDetail> dateDetails = new ArrayList<DateDetail>();

    public List<DateDetail> getDateDetails() {
        return dateDetails;
    }

    public void setDateDetails(List<DateDetail> dateDetails) {
        this.dateDetails = dateDetails;
    }
}
