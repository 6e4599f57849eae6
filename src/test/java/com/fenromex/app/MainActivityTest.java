/*
 * Checks MainActivity's own behaviour. At start-up it registers the FenromexCoque plugin, creates
 * the high-importance rendez_vous channel and turns zoom off in the WebView. A lien extra from a
 * tapped notification, at cold start or through a new intent, is removed from the intent,
 * announced to the page with a fenromex:notification event, and fetched with aOuvrir. A back press
 * runs MainActivity.RETOUR_WEB in the page and acts on the string it returns.
 */
package com.fenromex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarrage_pont_avec_plugin_canal_et_zoom_coupe() {
        MainActivity a = Hote.lancer(new Intent()).get();
        assertNotNull(a.getBridge().getPlugin("FenromexCoque"));
        // The channel exists right after launch, before any push has arrived.
        NotificationChannel canal = a.getSystemService(NotificationManager.class).getNotificationChannel("rendez_vous");
        assertEquals("Rendez-vous", canal.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.getImportance());
        WebSettings s = a.getBridge().getWebView().getSettings();
        assertFalse(s.supportZoom());
        assertFalse(s.getBuiltInZoomControls());
    }

    private static Intent touchee(String lien) {
        return new Intent().putExtra("lien", lien);
    }

    /** The site is told, then fetches the link through FenromexCoque.aOuvrir. */
    private static String lienRecu(MainActivity a) throws Exception {
        // Idling the main looper first lets anything queued by the launch or the new intent run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.getIntent().hasExtra("lien"));
        assertTrue(shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript().contains("fenromex:notification"));
        return Hote.appeler(a, "aOuvrir").getString("lien");
    }

    @Test
    public void notification_touchee_a_froid() throws Exception {
        // A relative path is kept as is; an absolute link to another host is still announced, but
        // aOuvrir yields an empty lien.
        assertEquals("/dashboard/rdv/7", lienRecu(Hote.lancer(touchee("/dashboard/rdv/7")).get()));
        assertEquals("", lienRecu(Hote.lancer(touchee("https://ailleurs.example/dashboard")).get()));
    }

    @Test
    public void notification_touchee_appli_ouverte() throws Exception {
        ActivityController<MainActivity> c = Hote.lancer(new Intent());
        // newIntent hands the tap to the already running activity, as happens when the app is
        // open.
        c.newIntent(touchee("/dashboard/agenda"));
        assertEquals("/dashboard/agenda", lienRecu(c.get()));
    }

    /** Presses back and hands the site's answer to the WebView's callback. */
    private static ShadowWebView retour(MainActivity a, String reponseDuSite) {
        // Back goes through the dispatcher, so the activity's own callback runs and asks the page
        // instead of finishing at once.
        a.getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView wv = shadowOf(a.getBridge().getWebView());
        assertEquals(MainActivity.RETOUR_WEB, wv.getLastEvaluatedJavascript());
        // The page's answer comes back JSON-encoded, hence the quotes inside each reponseDuSite
        // string.
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue(reponseDuSite);
        return wv;
    }

    @Test
    public void retour_recule_dans_l_historique_du_site() {
        MainActivity a = Hote.lancer(new Intent()).get();
        // With history available and the answer absent, the WebView goes back once and the
        // activity stays.
        shadowOf(a.getBridge().getWebView()).setCanGoBack(true);
        assertEquals(1, retour(a, "\"absent\"").getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    @Test
    public void retour_selon_la_reponse_du_site() {
        MainActivity a = Hote.lancer(new Intent()).get();
        // With the answer ferme and no history, neither goBack nor finish happens.
        assertEquals(0, retour(a, "\"ferme\"").getGoBackInvocations());
        assertFalse(a.isFinishing());
        // erreur, and absent without history, both finish the activity; resetIsFinishing clears
        // the flag between the two checks.
        retour(a, "\"erreur\"");
        assertTrue(a.isFinishing());
        shadowOf(a).resetIsFinishing();
        retour(a, "\"absent\"");
        assertTrue(a.isFinishing());
    }
}
