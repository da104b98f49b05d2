// Stand-in for the com.tenpearls.android framework library (not available): flushes buffered file logs.
package com.tenpearls.android.components;

public class FileLogsHelper {

    public static void flush() {
        // AppLog writes straight to android.util.Log: nothing is buffered
    }
}
