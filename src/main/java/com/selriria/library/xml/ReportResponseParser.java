package com.selriria.library.xml;

import com.selriria.library.domain.ReportResponse;

/**
 * Parse a report response
 */
public class ReportResponseParser extends Parser {
    private static final String TAG = ReportResponseParser.class.toString();
    private static final String ROOT = "response";

    /**
     * Only the "response" root is mapped, so a parse yields a ReportResponse or null.
     */
    public ReportResponseParser() {
        elementToClass.put(ROOT, ReportResponse.class);
    }

    /**
     * Parse report response string and return it as an object.
     *
     * @param s - report response xml string
     * @return Report response or null
     */

    public ReportResponse getReportResponseFromString(String s) {
        return (ReportResponse) getObject(s);
    }
}
