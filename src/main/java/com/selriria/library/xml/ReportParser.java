package com.selriria.library.xml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Photo;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.Utilities;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Parse report information
 */
public class ReportParser extends Parser {
    private static final String TAG = ReportParser.class.toString();

    /**
     * Maps each XML element name to the domain class built from it. "OpenReports" and "reports"
     * both yield Reports, so either root parses as a report list.
     */
    public ReportParser() {
        super(new String[]{"details", "notes", "photos"}, null);
        elementToClass.put("OpenReports", Reports.class);
        elementToClass.put("reports", Reports.class);
        elementToClass.put("dateDetail", DateDetail.class);
        elementToClass.put("report", Report.class);
        elementToClass.put("detail", Detail.class);
        elementToClass.put("photo", Photo.class);
    }

    /**
     * Get reports from app order server for given report type in a seperate thread and broadcast when completed.
     *
     * @param activity   - The UI thread handling the request
     * @param searchText - Search text
     */
    public void getReportsTask(final Activity activity, final String searchText) {
        // The application object is taken on the calling thread. The user id and report type are
        // read inside run, so they are the values current when the worker runs.
        final AppOrderApplication app = (AppOrderApplication) activity.getApplication();
        // The fetch runs off the UI thread. The result is stored on the working report type before
        // the broadcast, so receivers read the list from there; the intent only carries the type
        // id.
        Thread t = new Thread() {
            public void run() {
                String userid = app.getStartupData().getUser();
                // Always fetches the first page (offset 0) with no parent. This overload passes a
                // null qty, so the page size falls back to app.getPerPage().
                Reports reports = getReportsFromServer(activity, app, userid, app.getReportType().getId() + "", 0L, searchText, null);
                app.getWorkingReportType().setReports(reports);
                Intent intent = new Intent();
                intent.putExtra("REPORT_TYPE_ID", app.getReportType().getId() + "");
                // The package name and suffix are joined with no separator, e.g. "a.b" gives
                // "a.bINTENT_REPORT_LIST_UPDATED". Receivers must register exactly this string.
                intent.setAction(activity.getPackageName() + "INTENT_REPORT_LIST_UPDATED");
                activity.sendBroadcast(intent);
            }
        };
        t.start();
    }

    /**
     * Get reports from app order server given a search
     *
     * @param context      - The calling android context
     * @param app          - AppOrder application object
     * @param userId       - User id
     * @param reportTypeId - Report type id
     * @param off          - Offset
     * @param searchText   - Search text
     * @return The requested page of report summaries
     */

    public Reports getReportsFromServerPlus(Context context, AppOrderApplication app, String userId, String reportTypeId, Long off, String searchText) {
        // Null, empty or whitespace-only search text adds no search parameter.
        String search = "";
        if (searchText != null && !searchText.trim().equals("")) {
            search = String.format("&search=%s", Utilities.encode(searchText));
        }

        String gps = "";
        int _qty = app.getPerPage();

        String ownersPath = "";
        // "op" is sent only when the working report type has an owner path.
        if (app.getWorkingReportType().getOwnerPath(app) != null) {
            ownersPath = String.format("&op=%s", app.getWorkingReportType().getOwnerPath(app));
        }

        // Set geographic location
        String coordinates = "";
        // Location is optional, and lat/lon are omitted without a fix. Doubles are appended as
        // Java prints them, e.g. 45.5 gives "45.5".
        Location location = app.getLocation();
        if (location != null) {
            coordinates = String.format("&lat=%s&lon=%s", "" + location.getLatitude(), "" + location.getLongitude());
        }

        // Every optional piece is either empty or starts with "&", so they can be appended back to
        // back. Page size is always app.getPerPage() here.
        String url = String.format("%sreport/getXmlListPlus?userid=%s&reportTypeId=%s&off=%d&qty=%d%s%s%s%s",
                context.getString(R.string.app_order_url), userId, reportTypeId, off, _qty, search, gps, ownersPath, coordinates);
        Log.d(TAG, url);

        // The cast requires the response root to map to Reports ("OpenReports" or "reports").
        return (Reports) getObjectFromUrl(url);
    }

    /**
     * Get reports from app order server
     *
     * @param context      - The calling android context
     * @param app          - AppOrder application object
     * @param userId       - User id
     * @param reportTypeId - Report type id
     * @param qty          - Number of reports per page
     * @param searchText   - Search text
     * @return The requested page of report summaries
     */

    public Reports getReportsFromServer(Context context, AppOrderApplication app, String userId, String reportTypeId, Integer qty, String searchText) {
        // Starts at offset 0 with no parent or explicit location. A non-null qty overrides the app
        // page size.
        return getReportsFromServer(context, app, userId, reportTypeId, 0L, searchText, null, null, null, qty);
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
     * @param parentId     - Parent id
     * @return The requested page of report summaries
     */
    public Reports getReportsFromServer(Context context, AppOrderApplication app, String userId, String reportTypeId, Long off, String searchText, String parentId) {
        // qty is null, so the page size falls back to app.getPerPage().
        return getReportsFromServer(context, app, userId, reportTypeId, off, searchText, parentId, null, null, null);
    }

    /**
     * Get records from app order server near a location.
     *
     * @param activity     - The caller's activity
     * @param reportTypeId - Report type id for records
     * @param latLng       - Search location
     * @return The requested page of records
     */

    public Reports getRecordsFromServer(Activity activity, String reportTypeId, LatLng latLng) {
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();
        String userId = app.getStartupData().getUser();
        // Set geographic location
        int off = 0;
        // Always the first page of 20 with scope forced to SCOPE_ALL, whatever the working report
        // type's scope is.
        String lat = "" + latLng.latitude;
        String lon = "" + latLng.longitude;
        String coordinates;
        coordinates = String.format("&lat=%s&lon=%s", lat, lon);
        String scope = "&scope=" + WorkingReportType.SCOPE_ALL;
        String url = String.format("%sreport/getXmlList?userid=%s&reportTypeId=%s&off=%d&qty=%d%s%s",
                activity.getString(R.string.app_order_url), userId,
                reportTypeId, off, 20, coordinates, scope);
        Log.d(TAG, url);

        return (Reports) getObjectFromUrl(url);
    }

    /**
     * Get public records closest to a location with a filter
     *
     * @param activity     - The UI Activity
     * @param reportTypeId - Report type id
     * @param latLng       - Search location
     * @param filter       - Filter text
     * @return List of matching public records
     */
    public Reports getPublicRecords(Activity activity, String reportTypeId, LatLng latLng, String filter) {
        return getPublicRecords(activity, reportTypeId, latLng, filter, false);
    }

    /**
     * Get public records closest to a location with a filter
     *
     * @param activity     - The UI Activity
     * @param reportTypeId - Report type id
     * @param latLng       - Search location
     * @param filter       - Filter text
     * @param full         - True if full data returned
     * @return List of matching public records
     */
    public Reports getPublicRecords(Activity activity, String reportTypeId, LatLng latLng, String filter, boolean full) {
        int off = 0;
        int qty = 20;
        try {
            // URLEncoder throws NullPointerException on a null filter, so this overload needs a
            // non-null one. Form encoding turns spaces into "+".
            filter = URLEncoder.encode(filter, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        ;
        String full_ = "";
        if (full) {
            full_ = "&full=true";
        }
        // filter, lat and lon are always sent, even when the filter is empty. latLng must be
        // non-null.
        String url = String.format("%sws/publicReports?rid=%s&off=%d&qty=%d&filter=%s&lat=%s&lon=%s%s",
                activity.getString(R.string.app_order_url),
                reportTypeId, off, qty, filter, "" + latLng.latitude, "" + latLng.longitude, full_);
        Log.d(TAG, url);

        return (Reports) getObjectFromUrl(url);
    }

    /**
     * Delete a report from the application server
     *
     * @param activity - The calling activity
     * @param reportId - Report id
     * @return The server's response, or null if the request failed
     */
    public String deleteReport(Activity activity, String reportId) {
        String ret = null;
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();

        // The password is URL-encoded; the report id and user id are inserted as given.
        String url = String.format("%sws/deleteReport?reportId=%s&uid=%s&pwd=%s", activity.getString(R.string.app_order_url),
                reportId, app.getStartupData().getUser(), Utilities.encode(app.getStartupData().getPassword()));
        // The password is masked by replacing the same encoded text that was inserted, so the
        // pattern matches the URL exactly.
        Log.d(TAG, url.replace("&pwd=" + Utilities.encode(app.getStartupData().getPassword()), "&pwd=***"));

        // Any failure, whether network or server, comes back as null, so callers cannot tell
        // causes apart.
        try {
            ret = Utilities.readUrl(url);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Get public records from a report type.
     *
     * @param activity     - Application context
     * @param reportTypeId - Report type id to get data from
     * @param filter       - Text filter to apply to data
     * @param sort         - Sort column
     * @param asc          - True for ascending sort
     * @param off          - Row to start retrieving data
     * @param qty          - Number of rows to return
     * @return Public records
     */
    public Reports getPublicRecords(Context activity, String reportTypeId, String filter, String sort, boolean asc, int off, int qty) {
        return getPublicRecords(activity, reportTypeId, filter, sort, asc, off, qty, false);
    }

    /**
     * Get public records from a report type.
     *
     * @param activity     - Application context
     * @param reportTypeId - Report type id to get data from
     * @param filter       - Text filter to apply to data
     * @param sort         - Sort column
     * @param asc          - True for ascending sort
     * @param off          - Row to start retrieving data
     * @param qty          - Number of rows to return
     * @param full         - True if results to include all field data
     * @return Public records
     */
    public Reports getPublicRecords(Context activity, String reportTypeId, String filter, String sort, boolean asc, int off, int qty, boolean full) {
        // Each optional parameter is either empty or begins with "&", keeping the URL well-formed
        // whatever combination is present.
        String full_s = "";
        if (full) {
            full_s = "&full=true";
        }
        String filter_ = "";
        // A null filter omits the parameter. If encoding fails, the error is logged and the
        // unencoded filter is sent.
        if (filter != null) {
            try {
                filter = URLEncoder.encode(filter, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
                Log.e(TAG, ignore.toString());
            }
            ;
            filter_ = "&filter=" + filter;
        }
        String sort_ = "";
        // order is sent only with sort. For example, sort "name" with asc true gives
        // "&sort=name&order=asc", and with asc false gives "&order=desc".
        if (sort != null) {
            try {
                sort = URLEncoder.encode(sort, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
                Log.e(TAG, ignore.toString());
            }
            ;
            sort_ = "&sort=" + sort + "&order=" + (asc ? "asc" : "desc");
        }
        // Unlike the location overload, this sends no lat/lon.
        String url = String.format("%sws/publicReports?rid=%s%s&off=%d&qty=%d%s%s",
                activity.getString(R.string.app_order_url),
                reportTypeId, full_s, off, qty, filter_, sort_);

        return (Reports) getObjectFromUrl(url);
    }

    /**
     * Get logged in user records from a report type.
     *
     * @param context - Application context
     * @param uid     - User id
     * @param pwd     - User password
     * @param rid     - Report type id to get data from
     * @param off     - Row to start retrieving data
     * @param qty     - Number of rows to return
     * @return My records
     */

    public Reports getMyReportsFromServer(Context context, String uid, String pwd, String rid, int off, int qty) {
        // Only the password is encoded. The log line masks it by matching that encoded form.
        String url = String.format("%sws/myReports?uid=%s&pwd=%s&rid=%s&off=%d&qty=%d",
                context.getString(R.string.app_order_url),
                uid, Utilities.encode(pwd), rid, off, qty);
        Log.d(TAG, url.replace("&pwd=" + Utilities.encode(pwd), "&pwd=***"));

        return (Reports) getObjectFromUrl(url);
    }

    /**
     * Get a page of reports from app order server, sorted and scoped by the working report type's settings.
     */
    public Reports getReportsFromServer(Context context, AppOrderApplication app, String userId, String reportTypeId, Long off, String searchText, String parentId, String lat, String lon, Integer qty) {
        String search = "";
        if (searchText != null && !searchText.trim().equals("")) {
            search = String.format("&search=%s", Utilities.encode(searchText));
        }

        String sort = "";
        LatLng latLng = app.getLatLng();
        // With nearby sort, an explicit lat/lon wins over the app's position, and lon is assumed
        // present whenever lat is. With neither, no sort or location parameter is sent at all.
        if (app.getWorkingReportType().getSort() == WorkingReportType.SORT_NEARBY) {
            if (lat != null) {
                sort = String.format("&lat=%s&lon=%s", lat, lon);
            } else {
                if (latLng != null) {
                    sort = String.format("&lat=%s&lon=%s", "" + latLng.latitude, "" + latLng.longitude);
                }
            }
        } else {
            // The sort value is used as an index into SORT_SOLR, so it must be a valid index for
            // that array.
            sort = String.format("&sort=%s", WorkingReportType.SORT_SOLR[app.getWorkingReportType().getSort()]);
        }
        int _qty = app.getPerPage();
        // A non-null qty overrides the app's per-page setting.
        if (qty != null) {
            _qty = qty;
        }
        String zone = "";
        String scope = "";
        // rt is dereferenced, so the report type must resolve. A zone record type takes
        // precedence: zone is sent and scope is omitted.
        ReportType rt = app.getReportType(reportTypeId, context);
        if (rt.getZoneRecordTypeId() != null) {
            zone = String.format("&zone=%s", rt.getZone());
        } else {
            scope = String.format("&scope=%d", app.getWorkingReportType().getScope());
            // Report types of type "record" always use SCOPE_ALL, overriding the working report
            // type's scope. getType() must be non-null.
            if (rt.getType().equals("record")) {
                scope = "&scope=" + WorkingReportType.SCOPE_ALL;
            }
        }

        String ownersPath = "";
        if (app.getWorkingReportType().getOwnerPath(app) != null) {
            ownersPath = String.format("&op=%s", app.getWorkingReportType().getOwnerPath(app));
        }

        // Parameter order is search, sort or location, zone, scope, owner path. Each is empty or
        // starts with "&".
        String url = String.format("%sreport/getXmlList?userid=%s&reportTypeId=%s&off=%d&qty=%d%s%s%s%s%s",
                context.getString(R.string.app_order_url), userId,
                reportTypeId, off, _qty, search, sort, zone, scope, ownersPath);
        Log.d(TAG, url);
        Reports ret = (Reports) getObjectFromUrl(url);
        return ret;
    }

    /**
     * Get full records for a report type from the server.
     *
     * @param context      - Calling activity's context.
     * @param reportTypeId - Single report type id to get.
     * @return Full reports, or null on failure.
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    public Reports getFullReportsFromServer(Context context, String reportTypeId) throws MalformedURLException, URISyntaxException {
        String url = String.format("%sreport/getXmlRecords?reportTypeId=%s", context.getString(R.string.app_order_url),
                reportTypeId);
        Log.d(TAG, url);

        Reports ret = null;
        try {
            // Any exception from the fetch or the cast is printed and yields null.
            ret = (Reports) getObjectFromUrlRaw(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get full records for a report type from local disk.
     *
     * @param context      - Calling activity's context.
     * @param reportTypeId - Single report type id to get.
     * @return Full reports, or null if no file exists.
     */
    public Reports getFullReportsFromDisk(Context context, String reportTypeId) {
        Reports ret = null;
        // Cached in the app's private files directory as the id plus ".records", e.g. id "12"
        // gives "12.records". A missing file gives null.
        File file = new File(context.getFilesDir(), reportTypeId + ".records");
        if (file.exists()) {
            ret = (Reports) getObject(file.toURI());
        }
        return ret;
    }

    /**
     * Get one full report from disk.
     *
     * @param context    - Calling activity's context.
     * @param fileName   - Report file name and extension.
     * @return Report detail
     */
    public Report getReportFromDisk(Context context, String fileName) {
        Report ret = null;
        File file = new File(context.getFilesDir(), fileName);
        Log.d(TAG, "xml__ read:" + file.getAbsolutePath() + " " + file.getName());
        if (file.exists()) {
            // The cast requires the file's root element to map to Report.
            ret = (Report) getObject(file.toURI());
        }
        return ret;
    }

    /**
     * Get reports at the specified location.
     *
     * @param context   - The calling activity.
     * @param rtId      - Report type id
     * @param latLng    - Center of location
     * @param radiusFt  - Number of feet to extend from center's point.
     * @return list of records matching the search criteria.
     */

    public Reports getReportsAtLocation(Context context, String rtId, LatLng latLng, int radiusFt) {
        // loc packs latitude, longitude and radius into one comma-separated value, e.g. 1.5, 2.5
        // and 100 gives "loc=1.5,2.5,100".
        String url = String.format("%sreport/getXmlListAtLocation?rtId=%s&loc=%s,%s,%d",
                context.getString(R.string.app_order_url), rtId, (latLng.latitude) + "",  (latLng.longitude) + "", radiusFt);
        Log.d(TAG, url);
        Reports ret = (Reports) getObjectFromUrl(url);
        return ret;
    }

    /**
     * Get one full report from the server.
     *
     * @param context      - Calling activity's context.
     * @param reportId     - Report id.
     * @return Full report
     */

    public Report getReportFromServer(Context context, String reportId) {
        String url = String.format("%sreport/getXml?id=%s", context.getString(R.string.app_order_url), reportId);
        Log.d(TAG, url);
        Report ret = (Report) getObjectFromUrl(url);
        return ret;
    }

    /**
     * Get data to copy to a new report of given reportTypeId from a record.
     * @param context      - Calling activity's context
     * @param reportTypeId - Report type id of new report to populate data for.
     * @param detailTypeId - Detail type id of the new report data is to be placed in.
     * @param selId        - Id of the record data is to be copied from.
     * @return Full report
     */

    public Report getCopyFromRecordFromServer(Context context, String reportTypeId, String detailTypeId, String selId) {
        String url = String.format("%sreport/getXmlForCopyFrom?rtId=%s&dtId=%s&selId=%s", context.getString(R.string.app_order_url), reportTypeId, detailTypeId, selId);
        Log.d(TAG, url);
        Report ret = (Report) getObjectFromUrl(url);
        return ret;
    }

    /**
     * Get public reports from app order server in a separate thread, store them and broadcast when completed.
     *
     * @param reportTypeId - Report type to retrieve
     * @param activity     - The UI thread handling the request
     * @param filter       - Filter
     * @param off          - Offset
     * @param qty          - Page size
     * @param sort         - Sort column
     * @param asc          - True for ascending sort, false otherwise
     */
    public void getPublicReportsTask(final String reportTypeId, final Activity activity, final String filter, final int off, final int qty, final String sort, final boolean asc) {
        // Same pattern as getReportsTask, but the result is stored on the working report type for
        // the given id, and full data is never requested.
        final AppOrderApplication app = (AppOrderApplication) activity.getApplication();
        Thread t = new Thread() {
            public void run() {
                Reports reports = getPublicRecords(activity, reportTypeId, filter, sort, asc, off, qty);
                app.getWorkingReportType(reportTypeId).setReports(reports);
                Intent intent = new Intent();
                // The report type id is sent as given, so receivers can tell which list changed.
                intent.putExtra("REPORT_TYPE_ID", reportTypeId);
                intent.setAction(activity.getPackageName() + "INTENT_REPORT_LIST_UPDATED");
                activity.sendBroadcast(intent);
            }
        };
        t.start();
    }

}
