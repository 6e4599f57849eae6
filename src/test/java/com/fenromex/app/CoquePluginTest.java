/*
 * Drives the FenromexCoque plugin methods through the bridge of a real MainActivity, each test
 * posting a call with Hote and reading the page's answer as JSON. Notification permission and the
 * notification switch are steered through Robolectric shadows. The permission dialog's outcome is
 * fed back by calling onRequestPermissionsResult by hand. FirebaseApp instances are cleared after
 * every test so that one that initializes Firebase does not leave pret true for the next.
 */
package com.fenromex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The site's calls to FenromexCoque, through the bridge of a launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CoquePluginTest {

    /**
     * JUnit makes a new instance per test method, so each test gets a freshly launched activity
     * and bridge.
     */
    private final MainActivity app = Hote.lancer(new Intent()).get();

    @After
    public void oublierFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Toggles the app-level notification switch that etat reports on; switched off without a
     * refusal, receive reads prompt.
     */
    private void notifications(boolean actives) {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(actives);
    }

    @Test
    public void etat_accorde_sans_firebase() throws Exception {
        // The shadow starts with notifications enabled, so receive is granted. pret is false
        // because no FirebaseApp was initialized here.
        JSONObject r = Hote.appeler(app, "etat");
        assertEquals("granted", r.getString("receive"));
        assertFalse(r.getBoolean("pret"));
    }

    @Test
    public void etat_coupe_mais_pas_refuse_demande() throws Exception {
        notifications(false);
        assertEquals("prompt", Hote.appeler(app, "etat").getString("receive"));
    }

    /** demander opens the system dialog; the user's answer (the host's part) settles the call. */
    private String demanderEtRepondre(boolean accepte) throws Exception {
        // Switching notifications off first makes demander go to the system dialog instead of
        // answering granted at once.
        notifications(false);
        // poster rather than appeler: the call stays pending until the permission result arrives,
        // so its id is kept to read the answer afterwards.
        String id = Hote.poster(app, "demander");
        // The request is made off the main thread, so attendre idles the main looper until the
        // shadow has recorded it.
        PermissionsRequest q = Hote.attendre(() -> shadowOf(app).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, q.requestedPermissions[0]);
        if (accepte) {
            // Both the grant and the enabled switch are set so the state seen after the result
            // matches a real acceptance.
            shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            notifications(true);
        }
        // The requestCode and permission names are echoed from the recorded request so the result
        // reaches the pending call.
        app.onRequestPermissionsResult(q.requestCode, q.requestedPermissions,
            new int[] { accepte ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        return Hote.reponse(app, id).getString("receive");
    }

    @Test
    public void demander_accepte() throws Exception {
        assertEquals("granted", demanderEtRepondre(true));
    }

    @Test
    public void demander_refuse_puis_etat_refuse() throws Exception {
        assertEquals("denied", demanderEtRepondre(false));
        // A refusal sticks: a later etat reports denied rather than prompt, though the switch is
        // still off.
        assertEquals("denied", Hote.appeler(app, "etat").getString("receive"));
    }

    @Test
    public void demander_deja_accorde_repond_sans_dialogue() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // When already granted, demander answers within the same call, and no permission request
        // is recorded.
        assertEquals("granted", Hote.appeler(app, "demander").getString("receive"));
        assertNull(shadowOf(app).getLastRequestedPermission());
    }

    @Test
    public void jeton_avec_firebase_sans_services_google() throws Exception {
        // With Firebase initialized pret is true, but without Google services under Robolectric no
        // token is obtained, so the answer has no token key.
        FirebaseApp.initializeApp(app.getApplication());
        JSONObject r = Hote.appeler(app, "jeton");
        assertTrue(r.getBoolean("pret"));
        assertFalse(r.has("token"));
    }

    @Test
    public void jeton_sans_firebase() throws Exception {
        assertFalse(Hote.appeler(app, "jeton").getBoolean("pret"));
    }

    @Test
    public void ouvrir_reglages_notifications() throws Exception {
        Hote.appeler(app, "ouvrirReglagesNotifications");
        // The settings screen is started with the app's package as extra and
        // FLAG_ACTIVITY_NEW_TASK set.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.fenromex.app", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void a_ouvrir_donne_le_lien_une_fois() throws Exception {
        // deposer stores a link as a notification tap would; aOuvrir hands it back once, then
        // returns an empty string, so the same link is not given twice.
        CoquePlugin.deposer(app, "/dashboard/rdv/42");
        assertEquals("/dashboard/rdv/42", Hote.appeler(app, "aOuvrir").getString("lien"));
        assertEquals("", Hote.appeler(app, "aOuvrir").getString("lien"));
    }
}
