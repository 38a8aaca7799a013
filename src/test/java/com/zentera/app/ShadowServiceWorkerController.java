/*
 * Replaces the static ServiceWorkerController.getInstance() for tests that enable this shadow,
 * returning a controller that holds no state.
 */
package com.zentera.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setting, not app code: Robolectric has no WebView provider, so ServiceWorkerController.getInstance()
 * throws there. This hands Capacitor's Bridge a controller that does nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call returns a new anonymous instance. The settings getter answers null, so a
        // caller that dereferences it would throw, and the client setter discards its argument.
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
