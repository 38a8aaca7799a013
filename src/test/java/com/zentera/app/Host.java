/*
 * Registers a WebView package with the Robolectric shadow, then builds MainActivity and runs it
 * through setup(), which takes it through creation up to a resumed, visible state.
 */
package com.zentera.app;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The host's part of a start under Robolectric: a WebView package, then the launch of MainActivity. */
final class Host {

    private Host() {
    }

    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.0.0";
        // The package is set before the activity is built, because setup() runs the activity's
        // whole creation at once.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
