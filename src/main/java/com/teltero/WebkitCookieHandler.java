package com.teltero;

import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Shares cookies between API requests and the WebView: requests carry the WebView's cookies for
 * their address, and cookies that the API sets are handed to the WebView.
 */
public class WebkitCookieHandler extends CookieHandler {

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        String cookie = CookieManager.getInstance().getCookie(uri.toString());
        if (cookie == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(uri.toString(), cookie);
                }
            }
        }
    }
}
