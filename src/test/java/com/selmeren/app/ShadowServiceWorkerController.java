/*
 * The host's part for the tests: Robolectric has no service-worker controller, and Capacitor's
 * Bridge.loadWebView asks for one, so this shadow hands out one that only keeps its client.
 */
package com.selmeren.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            ServiceWorkerClient client;

            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
        };
    }
}
