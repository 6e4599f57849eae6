/*
 * Feeds NotificationsService.onMessageReceived with RemoteMessages built from bundles and inspects
 * what the shadow NotificationManager posted. One case shows a notification payload on the
 * rendez_vous channel whose tap opens MainActivity with the lien extra. The other covers the
 * fallback to the data keys titre and texte, and the case where both are empty and nothing is
 * shown.
 */
package com.fenromex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push as Firebase hands it to NotificationsService.onMessageReceived. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsServiceTest {

    private final NotificationsService service = Robolectric.setupService(NotificationsService.class);
    /**
     * The shadow of the service's NotificationManager collects every notification the service
     * posts.
     */
    private final ShadowNotificationManager nm = shadowOf(service.getSystemService(NotificationManager.class));

    /** Keys gcm.n.* make the notification payload; the others are the data payload. */
    private Notification recevoir(String... cles) {
        Bundle b = new Bundle();
        // Arguments alternate key and value, so an even count is expected.
        for (int i = 0; i < cles.length; i += 2) b.putString(cles[i], cles[i + 1]);
        service.onMessageReceived(new RemoteMessage(b));
        // Returns null when nothing was posted; the second test relies on this before sending its
        // second message.
        return nm.size() == 0 ? null : nm.getAllNotifications().get(0);
    }

    @Test
    public void push_montree_et_touchee_ouvre_l_appli_avec_le_lien() {
        // gcm.n.title and gcm.n.body win over the data key titre, while lien from the data payload
        // still reaches the tap intent.
        Notification n = recevoir("gcm.n.e", "1", "gcm.n.title", "Nouveau rendez-vous", "gcm.n.body", "Mardi 10 h",
            "titre", "ignoré", "lien", "/dashboard/rdv/7");
        assertEquals("rendez_vous", n.getChannelId());
        assertEquals(R.drawable.ic_stat_fenromex, n.getSmallIcon().getResId());
        assertEquals("Nouveau rendez-vous", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mardi 10 h", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // contentIntent is a PendingIntent; its saved Intent shows the target activity and the
        // lien extra.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("/dashboard/rdv/7", i.getStringExtra("lien"));
    }

    @Test
    public void repli_sur_les_donnees_et_rien_sans_titre_ni_texte() {
        // Empty titre and texte with no notification payload post nothing.
        assertEquals(null, recevoir("titre", "", "texte", ""));
        Notification n = recevoir("titre", "Annulation", "texte", "Jeudi 9 h");
        assertEquals("Annulation", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jeudi 9 h", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
