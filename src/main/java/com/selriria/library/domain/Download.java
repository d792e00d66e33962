/*
 * Base for one sync download step tied to a SyncReportType. Subclasses implement download, plus
 * updateVersion and unUpdateVersion to copy a version value between this step's report type and
 * another one. Each step counts its failures by exception message in errors, and forceRefresh does
 * nothing unless a subclass overrides it.
 */
package com.selriria.library.domain;

import android.content.Context;

import com.selriria.library.AppOrderApplication;

import java.util.HashMap;
import java.util.Map;

public abstract class Download {
    protected SyncReportType reportType;
    /**
     * Maps each exception message to the number of times that message has been recorded.
     */
    protected Map<String, Long> errors = new HashMap<String, Long>();

    public Download(SyncReportType rt) {
        reportType = rt;
    }

    public SyncReportType getReportType() {
        return reportType;
    }

    public void setReportType(SyncReportType reportType) {
        this.reportType = reportType;
    }

    abstract public void download(Context context, SyncData sd) throws Exception;

    abstract public void updateVersion(SyncReportType oldReportType);

    abstract public void unUpdateVersion(SyncReportType oldReportType);

    public Map<String, Long> getErrors() {
        return errors;
    }

    public void setErrors(Map<String, Long> errors) {
        this.errors = errors;
    }

    /**
     * Two failures with the message "timeout" leave {"timeout"=2}. HashMap accepts a null key, so
     * exceptions without a message are counted together under null.
     */
    protected void addErrors(Exception e) {
        if (errors.containsKey(e.getMessage())) {
            errors.put(e.getMessage(), errors.get(e.getMessage()) + 1);
        } else {
            errors.put(e.getMessage(), 1L);
        }
    }

    public void forceRefresh(AppOrderApplication app) {
    }
}
