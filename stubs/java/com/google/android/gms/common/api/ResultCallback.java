// Stand-in for Google Play services (stubs/): receives the result of a Play services call.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
