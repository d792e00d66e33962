/*
 * Download step that fetches the reports for its report type through Downloader. A failure is
 * counted in errors and then rethrown, so the caller still sees it. The version this step tracks
 * is the reports version.
 */
package com.selriria.library.domain;

import android.content.Context;

import com.selriria.library.utility.Downloader;

public class DownloadRecords extends Download {
    public DownloadRecords(SyncReportType rt) {
        super(rt);
    }

    @Override
    public void download(Context context, SyncData sd) throws Exception {
        Downloader downloader = new Downloader(context);
        try {
            downloader.downloadReports(reportType);
        } catch (Exception e) {
            addErrors(e);
            throw e;
        }
    }

    @Override
    public void updateVersion(SyncReportType oldReportType) {
        // Copies this step's reports version onto oldReportType, which must not be null.
        oldReportType.setReportsVersion(reportType.getReportsVersion());
    }

    @Override
    public void unUpdateVersion(SyncReportType oldReportType) {
        // Does the reverse of updateVersion by restoring this step's version from the old type,
        // and does nothing when no old type was given.
        if (oldReportType != null) {
            reportType.setReportsVersion(oldReportType.getReportsVersion());
        }
    }

}
