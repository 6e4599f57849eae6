/*
 * Stands in for the host around MainActivity: it registers a WebView package and a stub
 * ServiceWorkerController, builds the activity, and talks to the FenromexCoque plugin as the page
 * would. poster writes a JSON message into the androidBridge JavaScript interface. reponse waits
 * for the script the bridge evaluates back on the WebView and parses the JSON inside it. appeler
 * chains the two for calls that answer without user action.
 */
package com.fenromex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's part under Robolectric: a WebView package, a ServiceWorkerController, and the site's calls. */
final class Hote {

    /**
     * Source of call ids, incremented before use so the first id is 1. It is static and never
     * reset, so ids stay unique across tests and activities and an answer to an earlier call
     * cannot match a new id.
     */
    private static int appels;

    /** Robolectric has none; the bridge only hands it a client. Named in robolectric.properties. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A bare controller whose settings are null and which ignores the client it is handed.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    static ActivityController<MainActivity> lancer(Intent intent) {
        // The WebView package is registered before setup, since setup creates the bridge and its
        // WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs the activity through create, start, resume and visible, so the bridge and its
        // plugins exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Posts the site's call to FenromexCoque on androidBridge, as Capacitor's page script does; returns its id. */
    static String poster(MainActivity activite, String methode) {
        String id = String.valueOf(++appels);
        ((MessageHandler) shadowOf(activite.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"FenromexCoque\",\"methodName\":\""
                + methode + "\",\"options\":{}}");
        return id;
    }

    /** The data of the successful answer that the page gets back for call id. */
    static JSONObject reponse(MainActivity activite, String id) throws Exception {
        WebView wv = activite.getBridge().getWebView();
        // Polls until the most recently evaluated script names this callback id; only that latest
        // script is checked on each round.
        String js = attendre(() -> {
            String s = shadowOf(wv).getLastEvaluatedJavascript();
            return s != null && s.contains("\"callbackId\":\"" + id + "\"") ? s : null;
        });
        // The answer object is taken as the text between the first opening and the last closing
        // parenthesis of the evaluated script.
        JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // A failed call fails the test with the whole script as message; otherwise only data is
        // returned, null when the answer has none.
        assertTrue(js, r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    static JSONObject appeler(MainActivity activite, String methode) throws Exception {
        return reponse(activite, poster(activite, methode));
    }

    /** Runs the main looper until quoi gives something: plugin methods run on a thread of their own. */
    static <T> T attendre(Supplier<T> quoi) throws InterruptedException {
        // Up to 500 rounds of idling the main looper then sleeping 10 ms, about five seconds,
        // before failing with no answer.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = quoi.get();
            if (t != null) return t;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }
}
