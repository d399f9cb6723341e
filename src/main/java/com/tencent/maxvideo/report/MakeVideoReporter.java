package com.tencent.maxvideo.report;

import java.util.ArrayList;

/**
 * Collects technical report lines until the entry hands them to the host with its result.
 */
public class MakeVideoReporter {
    private static final ArrayList<String> sReports = new ArrayList<String>();

    public static void report(String report) {
        synchronized (sReports) {
            sReports.add(report);
        }
    }

    /**
     * Copies and empties in one locked step, so each line is handed over once. Lines added
     * meanwhile wait for the next call.
     */
    public static ArrayList<String> getReports() {
        synchronized (sReports) {
            ArrayList<String> reports = new ArrayList<String>(sReports);
            sReports.clear();
            return reports;
        }
    }
}
