/*
 * Checks one launch end to end: the WebView loads the Bridge's local URL, the Bridge's local
 * server answers a hand-built GET for the root with the app's HTML page, AndroidSpeech is
 * registered, and the navigation bar is transparent.
 */
package com.zentera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchBuildsTheBridgeServesThePageAndRegistersAndroidSpeech() {
        MainActivity activity = Host.launch().get();
        Bridge bridge = activity.getBridge();

        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Calls the local server's interceptor directly, as the WebView would for a main-frame
        // load, since no real page request happens under Robolectric.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(get(bridge.getLocalUrl() + "/"));
        assertEquals(200, page.getStatusCode());
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        String html = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("<title>Zentera</title>"));
        assertNotNull(shadowOf(bridge.getWebView()).getJavascriptInterface("AndroidSpeech"));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
    }

    private static WebResourceRequest get(String url) {
        // A minimal request: a main-frame GET with no redirect, no gesture and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
