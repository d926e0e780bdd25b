/*
 * Sends JSON:API style POST requests to Constants.API_URL plus a given path through one shared
 * Volley queue. wrapJSONAPIRequest turns a list of attribute objects, an optional relationships
 * object and a type into a single "data" object or an array. It also adds a "device" relationship
 * built from the device id in FlairPreferences. The queue and the process-wide cookie handler are
 * created on the first request. Responses are only logged; errors log the server body when one
 * came back.
 */
package com.teltero;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.CookieHandler;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlairClient {
    /**
     * Created by the first getClient call and kept with that call's context for every later
     * caller.
     */
    private static FlairClient singleton;
    private RequestQueue requestQueue;
    private Context ctx;

    public FlairClient (Context ctx) {
        this.ctx = ctx;
    }


    public static synchronized FlairClient getClient(Context ctx) {
        if (singleton == null) {
            singleton = new FlairClient(ctx);
        }
        return singleton;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Sets WebkitCookieHandler as the process-wide default CookieHandler just before the
            // queue is first built.
            CookieHandler.setDefault(new WebkitCookieHandler());
            requestQueue = Volley.newRequestQueue(ctx);
        }
        return requestQueue;
    }

    public void apiRequest (String url, List<JSONObject> attributes, JSONObject relationship, String type) {
        try {
            JSONObject requestBody = wrapJSONAPIRequest(attributes, relationship, type);
            Log.d(MainApplication.LOG_TAG, "Request:");
            // Null means the attribute list was empty, so nothing is sent.
            if (requestBody != null) {
                JsonObjectRequest req = new JsonObjectRequest(
                        Request.Method.POST,
                        Constants.API_URL + url,
                        requestBody,
                        new Response.Listener<JSONObject>() { @Override public void onResponse(JSONObject response) { Log.d(MainApplication.LOG_TAG, "Response:"); } },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // networkResponse exists only when the server answered, so its
                                // body is decoded and logged; otherwise the error object itself is
                                // logged.
                                if (error.networkResponse != null) {
                                    String errorMessage = new String(error.networkResponse.data);
                                    Log.e(MainApplication.LOG_TAG, "Error: " + errorMessage);
                                } else {
                                    Log.e(MainApplication.LOG_TAG, "Error: " + error);
                                }
                            }
                        });
                getRequestQueue().add(req);
            }
        } catch (JSONException e) {
            // The request is dropped when its body cannot be built, and nothing is queued.
            e.printStackTrace();
        }

    }

    private JSONObject assembleObject (JSONObject attributes, JSONObject relationships, String type) throws JSONException {
        JSONObject assembly = new JSONObject();
        assembly.put("attributes", attributes);
        assembly.put("relationships", relationships);
        assembly.put("type", type);
        return assembly;
    }
    
    private JSONObject wrapJSONAPIRequest (List<JSONObject> attributes, JSONObject relationship, String type) throws JSONException {
        JSONObject requestObj = new JSONObject();

        // A caller's relationships object is changed in place by adding "device"; with null, a new
        // object holds only "device".
        JSONObject rel = relationship;
        if (rel == null) {
            rel = deviceRelationship();
        } else {
            rel.put("device", deviceData());
        }

        // Example: one attribute object gives {"data": {...}}; two give {"data": [{...}, {...}]},
        // with both elements sharing the same relationships object and type.
        if (attributes.isEmpty()) {
            requestObj = null;
        } else if (attributes.size() == 1) {
            requestObj.put("data", assembleObject(attributes.get(0), rel, type));
        } else {
            JSONArray assembled = new JSONArray();
            for (JSONObject attributeSet : attributes) {
                assembled.put(assembleObject(attributeSet, rel, type));
            }
            requestObj.put("data", assembled);
        }

        return requestObj;
    }

    private JSONObject deviceData () throws JSONException {
        // With no stored id this is null, and org.json put removes a key given null, so "id" is
        // left out of the device object.
        String deviceId = FlairPreferences.getPreferences(ctx).getDeviceId();
        JSONObject devObj = new JSONObject();
        JSONObject devDataObj = new JSONObject();
        devObj.put("type", "devices");
        devObj.put("id", deviceId);
        devDataObj.put("data", devObj);
        return devDataObj;
    }

    private JSONObject deviceRelationship() throws JSONException {
        JSONObject relObj = new JSONObject();
        relObj.put("device", deviceData());
        return relObj;
    }
}
