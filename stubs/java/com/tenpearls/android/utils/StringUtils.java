// Stand-in for the com.tenpearls.android framework library (not available): string helpers.
package com.tenpearls.android.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String join(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(orEmpty(part));
        }
        return joined.toString();
    }
}
