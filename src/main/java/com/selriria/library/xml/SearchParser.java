package com.selriria.library.xml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Facet;
import com.selriria.library.domain.Photo;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.Search;
import com.selriria.library.utility.Utilities;

/**
 * Parse report search results
 */
public class SearchParser extends Parser {
    private static final String TAG = ReportParser.class.toString();

    /**
     * Maps the search result elements. "search" is the root that wraps the report list.
     */
    public SearchParser() {
        super(new String[]{"details", "notes", "photos"}, new String[][]{{"blah", "blah_"}});
        elementToClass.put("search", Search.class);
        elementToClass.put("reports", Reports.class);
        elementToClass.put("dateDetail", DateDetail.class);
        elementToClass.put("report", Report.class);
        elementToClass.put("facet", Facet.class);
        elementToClass.put("detail", Detail.class);
        elementToClass.put("photo", Photo.class);
    }

    /**
     * Get reports from app order server in a seperate thread and broadcast when completed.
     *
     * @param activity   - The UI thread handling the request
     * @param searchText - Search text
     */
    public void getReportsTask(final Activity activity, final String searchText) {
        Thread t = new Thread() {
            public void run() {
                // The application object is read inside the worker thread here, along with the
                // user and report type.
                AppOrderApplication app = (AppOrderApplication) activity.getApplication();
                String userid = app.getStartupData().getUser();
                Reports reports = getReportsFromServer(activity, app, userid, app.getReportType().getId() + "", 0L, searchText);
                app.getWorkingReportType().setReports(reports);
                Intent intent = new Intent();
                // Unlike ReportParser's task, no REPORT_TYPE_ID extra is sent, so receivers of
                // this broadcast must not depend on it.
                intent.setAction(activity.getPackageName() + "INTENT_REPORT_LIST_UPDATED");
                activity.sendBroadcast(intent);
            }
        };
        t.start();
    }

    /**
     * Get reports from app order server
     *
     * @param context      - The calling android context
     * @param app          - AppOrder application object
     * @param userId       - User id
     * @param reportTypeId - Report type id
     * @param off          - Offset
     * @param searchText   - Search text
     * @return The requested page of report summaries
     */

    public Reports getReportsFromServer(Context context, AppOrderApplication app, String userId, String reportTypeId, Long off, String searchText) {
        String search = "";
        // Null, empty or whitespace-only search text adds no search parameter.
        if (searchText != null && !searchText.trim().equals("")) {
            search = String.format("&search=%s", Utilities.encode(searchText));
        }

        String gps = "";
        int _qty = app.getPerPage();

        String ownersPath = "";
        if (app.getWorkingReportType().getOwnerPath(app) != null) {
            ownersPath = String.format("&op=%s", app.getWorkingReportType().getOwnerPath(app));
        }

        // Set geographic location
        String coordinates = "";
        Location location = app.getLocation();
        if (location != null) {
            coordinates = String.format("&lat=%s&lon=%s", "" + location.getLatitude(), "" + location.getLongitude());
        }

        // Same parameters as the list request, but against the search endpoint, whose root element
        // is "search".
        String url = String.format("%sreport/getXmlSearch?userid=%s&reportTypeId=%s&off=%d&qty=%d%s%s%s%s",
                context.getString(R.string.app_order_url), userId, reportTypeId, off, _qty, search, gps, ownersPath, coordinates);
        Log.d(TAG, url);

        // Results arrive wrapped in Search. Paging qty and offset are copied onto the inner
        // Reports so callers find them on the list. Both the Search and its reports must be
        // non-null.
        Search search_ = (Search) getObjectFromUrl(url);
        Reports ret = search_.getReports();
        ret.setQty(search_.getQty());
        ret.setOff(search_.getOff());
        return ret;
    }

}
