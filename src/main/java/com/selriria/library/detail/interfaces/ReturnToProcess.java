/*
 * Defines a callback that receives the application and a report and acts on them.
 */
package com.selriria.library.detail.interfaces;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Report;

public interface ReturnToProcess {
    void doIt(AppOrderApplication app, Report report);
}
