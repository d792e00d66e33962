/*
 * Wraps a list of special map locations so it can be passed or set as one object.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class SpecialMapLocations {

    private List<SpecialMapLocation>    specialMapLocations;

    /**
     * The list starts empty, so the getter returns a non-null list until setSpecialMapLocations
     * replaces it.
     */
    public SpecialMapLocations() {
        this.specialMapLocations = new ArrayList<SpecialMapLocation>();
    }

    public List<SpecialMapLocation> getSpecialMapLocations() {
        return specialMapLocations;
    }

    public void setSpecialMapLocations(List<SpecialMapLocation> specialMapLocations) {
        this.specialMapLocations = specialMapLocations;
    }
}
