package com.fenromex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's part under Robolectric: a WebView package, a ServiceWorkerController, and the site's calls. */
final class Hote {

    private static int appels;

    /** Robolectric has no ServiceWorkerController; the bridge only hands it a client (robolectric.properties). */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    static ActivityController<MainActivity> lancer(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Posts the site's call to FenromexCoque on androidBridge and returns the script the page gets back. */
    static String appeler(MainActivity activite, String methode) throws InterruptedException {
        WebView wv = activite.getBridge().getWebView();
        String id = String.valueOf(++appels);
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"FenromexCoque\",\"methodName\":\""
                + methode + "\",\"options\":{}}");
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + methode);
    }
}
