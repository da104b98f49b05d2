// Stand-in for Google Play services' CommonStatusCodes (not served here): the status codes the stand-in answers with.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
