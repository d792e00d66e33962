/*
 * Download step for the report type definition itself. It passes the report type and the SyncData
 * to Downloader.downloadReportType, counts and rethrows any failure, and tracks the report type
 * version rather than the reports version.
 */
package com.selriria.library.domain;

import android.content.Context;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Downloader;

public class DownloadReportType extends Download {
    public DownloadReportType(SyncReportType rt) {
        super(rt);
    }

    @Override
    public void download(Context context, SyncData sd) throws Exception {
        Downloader downloader = new Downloader(context);
        try {
            downloader.downloadReportType(reportType, sd);
        } catch (Exception e) {
            addErrors(e);
            throw e;
        }
    }

    @Override
    public void updateVersion(SyncReportType oldReportType) {
        // Copies this step's report type version onto oldReportType, which must not be null.
        oldReportType.setReportTypeVersion(reportType.getReportTypeVersion());
    }


    @Override
    public void unUpdateVersion(SyncReportType oldReportType) {
        // Restores this step's report type version from the old type, and skips the restore when
        // there is no old type.
        if (oldReportType != null) {
            reportType.setReportTypeVersion(oldReportType.getReportTypeVersion());
        }
    }

    @Override
    public void forceRefresh(AppOrderApplication app) {
        // Turns the numeric id into a string by concatenation, so id 42 is passed as "42".
        app.forceReportTypeRefresh("" + getReportType().getId());
    }
}
