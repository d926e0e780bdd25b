/*
 * Receives broadcasts and passes the context and intent unchanged to
 * WifiConnectionEvent.sendEvent, doing nothing else itself.
 */
package com.teltero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlairBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiConnectionEvent.sendEvent(context, intent);
    }
}
