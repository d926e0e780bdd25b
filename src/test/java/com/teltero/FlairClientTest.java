/*
 * Checks how FlairClient posts JSON:API resources: cookie sharing with the WebView in both
 * directions, the device relationship, and logging of an error answer.
 */
package com.teltero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class FlairClientTest extends AppTest {

    @Test
    public void oneAttributeSetIsPostedAsJsonApiWithTheWebViewsCookies() throws Exception {
        boot();
        write("device-id", "dev-1");
        CookieManager.getInstance().setCookie(API_URL, "web-session=7");
        FlairClient client = FlairClient.getClient(app);
        // An empty attribute list sends nothing: only the second call reaches the server, as
        // assertNoRequest confirms.
        client.apiRequest("/api/things", List.of(), null, "things");
        client.apiRequest("/api/things", List.of(new JSONObject().put("name", "a")), null, "things");

        Request request = nextRequest("/api/things");
        assertEquals("web-session=7", request.cookie());
        JSONObject data = request.body().getJSONObject("data");
        assertEquals("things", data.getString("type"));
        assertEquals("a", data.getJSONObject("attributes").getString("name"));
        JSONObject device = data.getJSONObject("relationships").getJSONObject("device").getJSONObject("data");
        assertEquals("devices", device.getString("type"));
        assertEquals("dev-1", device.getString("id"));
        // With null as the third argument, the device is the only relationship.
        assertEquals(1, data.getJSONObject("relationships").length());

        // Once the answer is handled, the server's Set-Cookie has reached the WebView's cookie
        // store.
        awaitLog("Response:");
        assertTrue(CookieManager.getInstance().getCookie(API_URL).contains("api-session=1"));
        assertNoRequest();
    }

    @Test
    public void serverErrorIsLoggedWithItsBody() throws Exception {
        boot();
        FlairClient.getClient(app).apiRequest("/api/rejected", List.of(new JSONObject()), null, "things");
        nextRequest("/api/rejected");
        // The body of the 422 answer is logged after Error:.
        awaitLog("Error: {\"errors\":[{\"detail\":\"not valid\"}]}");
    }
}
