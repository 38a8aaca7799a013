/*
 * Launches MainActivity the way the tests do and prints the URL the WebView loaded and whether
 * AndroidSpeech was registered; it asserts nothing, so it passes whatever comes up.
 */
package com.zentera.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The README's start: launches MainActivity in Robolectric, the Android host here, and prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Host.launch().get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        System.out.println("Loaded " + webView.getLastLoadedUrl());
        // A null from the shadow means the interface was never added to the WebView.
        System.out.println("AndroidSpeech registered: " + (webView.getJavascriptInterface("AndroidSpeech") != null));
    }
}
