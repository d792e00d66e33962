package com.selriria.library.xml;

import android.content.Context;

import com.selriria.R;
import com.selriria.library.domain.SpecialMapLocation;
import com.selriria.library.domain.SpecialMapLocations;

public class SpecialMapLocationsParser extends Parser {

    public SpecialMapLocationsParser () {
        // Maps the special map location list and its entries to their domain classes.
        super(new String[]{"detailTypes", "constraints"}, new String[][] {{"constraints", "constraints_"}});
        elementToClass.put("specialMapLocations", SpecialMapLocations.class);
        elementToClass.put("specialMapLocation", SpecialMapLocation.class);
    }

    /**
     * Get map marker special locations from server for a given location.
     * @param context - Caller's context
     * @param userId - User id
     * @param lat - Latitude of map's center.
     * @param lon - Longitude of map's center.
     * @return List of special locations
     */
    public SpecialMapLocations getData (Context context, String userId, String lat, String lon) {
        // lat and lon are inserted exactly as given, and this URL is not logged.
        String url = String.format("%sapplication/xmlMapSpecial?userId=%s&lat=%s&lon=%s", context.getString(R.string.app_order_url), userId, lat, lon);
        return (SpecialMapLocations) getObjectFromUrl(url);
    }
}
