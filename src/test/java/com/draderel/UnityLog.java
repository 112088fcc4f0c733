package com.draderel;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the stand-ins logged in this test, such as every message Unity received. */
public class UnityLog {
    public static List<String> of(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> unity() {
        return of("Unity");
    }
}
