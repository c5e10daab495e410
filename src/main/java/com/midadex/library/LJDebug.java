package com.midadex.library;

public class LJDebug
{
    /**
     * Names the calling method as "Class::method", for log lines.
     */
    public static String GetMethodName()
    {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String szClassName = caller.getClassName();
        return szClassName.substring(szClassName.lastIndexOf('.') + 1) + "::" + caller.getMethodName();
    }
}
