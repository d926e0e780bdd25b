/*
 * Checks which wifi state broadcasts become posted wifi-connection-events: only a wifi connect,
 * carrying the SSID from WifiManager, and a wifi disconnect, without one.
 */
package com.teltero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiTest extends AppTest {

    @Test
    public void wifiConnectAndDisconnectAreSentOtherStatesAreNot() throws Exception {
        boot();
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("home-net");
        // The SSID is given only through WifiManager's connection info; the broadcast carries
        // none.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(connection);

        broadcast(ConnectivityManager.TYPE_WIFI, DetailedState.CONNECTED, State.CONNECTED);
        JSONObject connect = nextData("/api/wifi-connection-events");
        assertEquals("wifi-connection-events", connect.getString("type"));
        assertEquals("connect", connect.getJSONObject("attributes").getString("event-type"));
        // The posted name is in quotes that the name set above lacks.
        assertEquals("\"home-net\"", connect.getJSONObject("attributes").getString("ssid"));

        broadcast(ConnectivityManager.TYPE_WIFI, DetailedState.DISCONNECTED, State.DISCONNECTED);
        JSONObject disconnect = nextData("/api/wifi-connection-events").getJSONObject("attributes");
        assertEquals("disconnect", disconnect.getString("event-type"));
        assertFalse(disconnect.has("ssid"));

        // A wifi network still connecting and a connected mobile network both post nothing.
        broadcast(ConnectivityManager.TYPE_WIFI, DetailedState.CONNECTING, State.CONNECTING);
        broadcast(ConnectivityManager.TYPE_MOBILE, DetailedState.CONNECTED, State.CONNECTED);
        assertNoRequest();
    }

    private void broadcast(int type, DetailedState detailedState, State state) {
        // Subtype 0 and available true; only the type and the two states vary between calls.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailedState, type, 0, true, state);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Idling delivers the broadcast to the app's receivers before the caller checks requests.
        idle();
    }
}
