package com.fenromex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NotificationsService extends FirebaseMessagingService {

    static final String CANAL = "rendez_vous";

    @Override
    public void onNewToken(String token) {
        // Rien à faire ici : le jeton est lu via FenromexCoque.jeton.
    }

    /**
     * Crée le canal « Rendez-vous » s'il n'existe pas encore ; appelé aussi dès le
     * démarrage de l'appli (MainActivity) pour qu'il apparaisse dans les réglages.
     */
    static void creerCanal(Context ctx) {
        try {
            // Channels exist only from API 26; earlier versions skip this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                // Created only once, so later calls leave the user's changes to the channel
                // untouched.
                if (nm != null && nm.getNotificationChannel(CANAL) == null) {
                    NotificationChannel ch = new NotificationChannel(
                        CANAL, "Rendez-vous", NotificationManager.IMPORTANCE_HIGH);
                    ch.setDescription("Une cliente réserve en ligne, annule ou déplace son rendez-vous.");
                    nm.createNotificationChannel(ch);
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        try {
            // Filet de sécurité si le canal n'a pas encore été créé par MainActivity.
            creerCanal(this);

            RemoteMessage.Notification n = msg.getNotification();
            Map<String, String> data = msg.getData();
            // Priorité à la notification native, repli sur le payload data.
            String titre = n != null && n.getTitle() != null ? n.getTitle() : data.get("titre");
            String texte = n != null && n.getBody() != null ? n.getBody() : data.get("texte");
            // Nothing is shown when both title and text are missing or empty.
            if ((titre == null || titre.isEmpty()) && (texte == null || texte.isEmpty())) return;

            Intent open = new Intent(this, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward through
            // onNewIntent instead of stacking a new copy.
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Le lien des données (ex. «/dashboard/rdv») voyage jusqu'à l'ouverture de l'appli.
            if (data.get("lien") != null) open.putExtra("lien", data.get("lien"));
            // Masking keeps the low 31 bits of the clock, so the id is never negative. A distinct
            // request code gives each notification its own PendingIntent, so FLAG_UPDATE_CURRENT
            // does not overwrite an earlier lien. Two messages in the same millisecond share an
            // id.
            int id = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
            // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 and above.
            PendingIntent pi = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_fenromex)
                .setColor(0xFF0D7377)
                .setContentTitle(titre)
                .setContentText(texte)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texte))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

            NotificationManagerCompat.from(this).notify(id, b.build());
        } catch (Throwable ignored) {}
    }
}
