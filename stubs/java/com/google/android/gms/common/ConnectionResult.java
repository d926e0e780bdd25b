// Stand-in for Google Play services (stubs/): the outcome of a connection to the Play services app.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** This stand-in offers no way for the user to resolve a failure. */
    public boolean hasResolution() {
        return false;
    }
}
