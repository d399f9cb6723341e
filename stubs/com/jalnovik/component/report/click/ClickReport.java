// Stand-in for the host's click statistics: it keeps the reported clicks in memory.
package com.jalnovik.component.report.click;

import java.util.ArrayList;
import java.util.List;

public class ClickReport {
    private static final ClickReport sInstance = new ClickReport();

    private final List<String> mClicks = new ArrayList<String>();

    public static ClickReport g() {
        return sInstance;
    }

    public synchronized void report(String actionType, String subActionType, String reserves) {
        mClicks.add(actionType + "," + subActionType + "," + reserves);
    }
}
