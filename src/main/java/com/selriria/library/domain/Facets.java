/*
 * Holds a private list of Facet objects that starts empty and has no accessors.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class Facets {
    private List<Facet> facets = new ArrayList<Facet>();
}
