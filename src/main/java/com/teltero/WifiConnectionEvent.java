package com.teltero;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiConnectionEvent {

	/**
	 * True only for a Wi-Fi network-state broadcast whose state is CONNECTED; intermediate states
	 * such as CONNECTING or SUSPENDED match neither check.
	 */
	private static boolean shouldSendConnectEvent(Context ctx,
			Intent intent) {
		NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		return (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) &&
					ConnectivityManager.TYPE_WIFI == ni.getType() &&
					State.CONNECTED == ni.getState());
	}
	
	private static boolean shouldSendDisconnectEvent(Context ctx,
			Intent intent) {
		NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		return (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) &&
					ConnectivityManager.TYPE_WIFI == ni.getType() &&
					State.DISCONNECTED == ni.getState());
	}
	
	/**
	 * Reads the live connection, not the intent; Android usually returns a UTF-8 SSID wrapped in
	 * double quotes.
	 */
	private static String getSSID(Context ctx) {
		WifiManager wfManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wfInfo = wfManager.getConnectionInfo();
		
		return wfInfo.getSSID();
	}
	
	private static void sendConnectEvent(Context ctx, Intent intent) {
		ArrayList<JSONObject> attrList = new ArrayList<JSONObject>();
		JSONObject conEvent = new JSONObject();
		
		try {
			conEvent.put("ssid", getSSID(ctx));
			conEvent.put("event-type", "connect");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		attrList.add(conEvent);
		FlairClient.getClient(ctx).apiRequest("/api/wifi-connection-events", attrList, null, "wifi-connection-events");
	}
	
	private static void sendDisconnectEvent(Context ctx, Intent intent) {
		ArrayList<JSONObject> attrList = new ArrayList<JSONObject>();
		JSONObject disEvent = new JSONObject();
		try {
			// In org.json, putting null removes the key, so this event holds only "event-type".
			disEvent.put("ssid", null);
			disEvent.put("event-type", "disconnect");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		attrList.add(disEvent);
		FlairClient.getClient(ctx).apiRequest("/api/wifi-connection-events", attrList, null, "wifi-connection-events");
	}
	
	/**
	 * Any other intent produces no log line and no event.
	 */
	static public void sendEvent(Context ctx, Intent intent) {
		if (shouldSendConnectEvent(ctx, intent)) {
			Log.d(MainApplication.LOG_TAG, "WiFi Connected!");
			sendConnectEvent(ctx, intent);
		} else if (shouldSendDisconnectEvent(ctx, intent)) {
			Log.d(MainApplication.LOG_TAG, "WiFi Disconnected!");
			sendDisconnectEvent(ctx, intent);
		}
	}
}
