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

    /** The lines logged since the last call, the activity's own layouts left out, object details cut. */
    static List<String> newCalls()
    {
        List<String> calls = new ArrayList<>();
        for (String szLine : lines())
        {
            if (!szLine.startsWith("LJAbsoluteLayout.nativeOnLayout(false"))
                calls.add(szLine.replaceAll("\\{([^{}]|\\{[^{}]*\\})*\\}|@\\w+", ""));
        }
        ShadowLog.clear();
        return calls;
    }
}
