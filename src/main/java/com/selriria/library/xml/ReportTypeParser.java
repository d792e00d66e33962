package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.R;
import com.selriria.library.domain.Constraint;
import com.selriria.library.domain.Default;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.ReportTypes;
import com.selriria.library.domain.StatusIcon;
import com.selriria.library.domain.StatusIcons;
import com.selriria.library.domain.SubReportType;
import com.selriria.library.domain.TaskType;
import com.selriria.library.domain.TaskTypes;
import com.selriria.library.domain.User;
import com.selriria.library.domain.Users;

import java.io.File;

/**
 * Parse information for a report type
 */
public class ReportTypeParser extends Parser {
    private static final String TAG = ReportTypeParser.class.toString();

    /**
     * Maps the report type element names to their domain classes, including nested task types,
     * users and status icons.
     */
    public ReportTypeParser() {
        super(new String[]{"detailTypes", "constraints", "defaults"}, new String[][] {{"constraints", "constraints_"}});
        elementToClass.put("reportTypes", ReportTypes.class);
        elementToClass.put("reportType", ReportType.class);
        elementToClass.put("detailType", DetailType.class);
        elementToClass.put("constraint", Constraint.class);
        elementToClass.put("default", Default.class);
        elementToClass.put("subReportType", SubReportType.class);
        elementToClass.put("taskTypes", TaskTypes.class);
        elementToClass.put("taskType", TaskType.class);
        elementToClass.put("users", Users.class);
        elementToClass.put("user", User.class);
        elementToClass.put("statusIcons", StatusIcons.class);
        elementToClass.put("statusIcon", StatusIcon.class);

    }

    /**
     * Get report type from app order server
     * @param context  - The calling android context
     * @param reportTypeId - Report type id
     * @param userId - User id, sent as "user" if given.
     * @param rUserId - User id sent as "ruser" when userId is null.
     * @return The requested report type
     */

    public ReportType getReportTypeFromServer(Context context, String reportTypeId, String userId, String rUserId) throws Exception {
        // userId takes precedence. ruser is sent only when userId is null, and with both null no
        // user parameter is sent.
        String user = "";
        if (userId != null) {
            user = String.format("&user=%s", userId);
        } else if (rUserId != null) {
            user = String.format("&ruser=%s", rUserId);
        }
        // The app id from resources is always sent with the request.
        String url = String.format("%sreportType/xmlShow?id=%s%s&app=%s", context.getString(R.string.app_order_url),
                reportTypeId, user, context.getString(R.string.app_id));
        Log.i(TAG, url);

        // Unlike the disk read, failures here propagate to the caller through the throws clause.
        ReportType ret = (ReportType) getObjectFromUrlRaw(url);

        return ret;
    }

    /**
     * Get report type from local disk
     * @param context  - The calling android context
     * @param reportTypeId - Report type id
     * @return The requested report type, or null if no file exists
     */

    public ReportType getReportTypeFromDisk(Context context, String reportTypeId) {
        ReportType ret = null;
        // Cached as the id plus ".rt" in the app's files directory, e.g. "7.rt". A missing file
        // gives null.
        File file = new File(context.getFilesDir(), reportTypeId + ".rt");
        if (file.exists()) {
            ret = (ReportType) getObject(file.toURI());
        }

        return ret;
    }

}
