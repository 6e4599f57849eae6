package com.fenromex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Pont entre le site et les fonctions natives, pilotées par la coque.
 *
 * Le site appelle Capacitor.Plugins.FenromexCoque.<méthode>(), tout passe ici.
 * Chaque méthode est défensive (enveloppe complète) : une erreur ne doit jamais
 * interrompre l'appli ; au pire on répond importe-quoi, le site prendra sa branche repli.
 */
@CapacitorPlugin(
    name = "FenromexCoque",
    permissions = {
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class CoquePlugin extends Plugin {

    // Shared with deposer, which writes the link that aOuvrir later reads and removes; both sides
    // must use the same file and key.
    static final String PREFS = "fenromex";
    static final String CLE_LIEN = "lienAOuvrir";

    /** Firebase est-il initialisé (sinon le site passe en repli). */
    private boolean estPret() {
        try {
            // Catching Throwable makes a missing or misconfigured Firebase report false instead of
            // crashing; an empty app list also counts as not initialised.
            return !FirebaseApp.getApps(getContext()).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /** "granted" | "denied" | "prompt". */
    private String statut() {
        boolean active = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        if (active) return "granted";
        // Pas encore accordé : "prompt" si la permission n'est pas refusée, sinon "denied".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.DENIED) {
            // Only from API 33, where POST_NOTIFICATIONS is a runtime permission, can a state that
            // is not yet refused still be asked for; below that, disabled always means denied.
            return "prompt";
        }
        return "denied";
    }

    @PluginMethod
    public void etat(PluginCall call) {
        try {
            JSObject r = new JSObject();
            r.put("receive", statut());
            r.put("pret", estPret());
            call.resolve(r);
        } catch (Throwable t) {
            call.reject("etat");
        }
    }

    /** Demande la permission système (Android 13+). Sous 13, aucune demande n'est faite. */
    @PluginMethod
    public void demander(PluginCall call) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Already granted: skip the system dialog and answer straight away with the
                // current status.
                if (getPermissionState("notifications") == PermissionState.GRANTED) {
                    apresDemande(call);
                } else {
                    // Capacitor finds the callback by this string, so it must match the
                    // apresDemande method name.
                    requestPermissionForAlias("notifications", call, "apresDemande");
                }
            } else {
                apresDemande(call);
            }
        } catch (Throwable t) {
            call.reject("demander");
        }
    }

    // Also called directly from demander, so it must settle the call itself on both paths.
    @PermissionCallback
    private void apresDemande(PluginCall call) {
        try {
            JSObject r = new JSObject();
            r.put("receive", statut());
            call.resolve(r);
        } catch (Throwable t) {
            call.reject("demander");
        }
    }

    /** Récupère le jeton FCM de l'appareil. */
    @PluginMethod
    public void jeton(PluginCall call) {
        try {
            // Without Firebase, resolve with pret false rather than reject, so the site takes its
            // fallback branch.
            if (!estPret()) {
                JSObject r = new JSObject();
                r.put("pret", false);
                call.resolve(r);
                return;
            }
            // The call is resolved in every outcome of the task; token is present only for a
            // successful, non-empty result.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
                JSObject r = new JSObject();
                r.put("pret", true);
                try {
                    if (t.isSuccessful() && t.getResult() != null && !t.getResult().isEmpty()) {
                        r.put("token", t.getResult());
                    }
                } catch (Throwable ignored) {}
                call.resolve(r);
            });
        } catch (Throwable t) {
            // A synchronous failure gives the same not-ready shape as the early return above.
            JSObject r = new JSObject();
            r.put("pret", false);
            call.resolve(r);
        }
    }

    /** Ouvre les réglages Android des notifications de l'appli. */
    @PluginMethod
    public void ouvrirReglagesNotifications(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            // NEW_TASK lets startActivity succeed even when the context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Throwable t) {
            call.reject("reglages");
        }
    }

    /**
     * Lien à ouvrir : celui d'une notification touchée, lu puis remis à zéro
     * pour qu'un prochain lancement ne le rejoue pas.
     */
    @PluginMethod
    public void aOuvrir(PluginCall call) {
        try {
            SharedPreferences sp = getContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // An empty string means no pending link.
            String lien = sp.getString(CLE_LIEN, "");
            // Removed right after reading, so each link is handed out only once.
            sp.edit().remove(CLE_LIEN).apply();
            JSObject r = new JSObject();
            r.put("lien", lien);
            call.resolve(r);
        } catch (Throwable t) {
            call.reject("aOuvrir");
        }
    }

    /** Appelé par MainActivity quand une notification est touchée. */
    static void deposer(Context ctx, String lien) {
        // N'accepter qu'un chemin interne du dashboard (jamais une URL externe injectée).
        if (lien == null || !lien.startsWith("/dashboard")) return;
        // A new link overwrites any link that has not been read yet.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CLE_LIEN, lien).apply();
    }
}
