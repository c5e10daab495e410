package com.midadex.library;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines the native stand-in logged in this test, "Class.method(arguments)" each.
 */
final class NativeLog
{
    static List<String> lines()
    {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native-activity"))
            lines.add(item.msg);
        return lines;
    }

    static boolean has(String szLine)
    {
        return lines().contains(szLine);
    }
}
