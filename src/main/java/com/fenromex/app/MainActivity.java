package com.fenromex.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * evaluateJavascript returns the result JSON-encoded, so these strings arrive wrapped in
     * double quotes.
     */
    static final String RETOUR_WEB = "(function(){try{return typeof fenromexRetour==='function'?fenromexRetour():'absent'}catch(e){return 'erreur'}})()";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes the plugin.
        registerPlugin(CoquePlugin.class);
        super.onCreate(savedInstanceState);
        // Canal de notification créé dès le démarrage : la fiche Paramètres → Notifications
        // d'Android affiche « Rendez-vous » sans attendre le 1er push reçu.
        NotificationsService.creerCanal(this);
        // Notification touchée à froid : on cherche le lien dans l'Intent de lancement.
        notificationTouchee(getIntent());
        // Page figée : bloquer le pinçage et le zoom.
        try {
            WebSettings s = getBridge().getWebView().getSettings();
            s.setSupportZoom(false);
            s.setBuiltInZoomControls(false);
        } catch (Throwable ignored) {}
        // Bouton « retour » Android : on demande d'abord au site de gérer le retour
        // (fenromexRetour()) ; sinon historique de la WebView, sinon retour normal.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                // No WebView yet: fall back to the default back behaviour.
                if (wv == null) { rendreLaMain(); return; }
                wv.evaluateJavascript(
                    RETOUR_WEB,
                    valeur -> {
                        // '"ferme"' : le site a géré le geste, ne rien faire d'autre
                        if ("\"ferme\"".equals(valeur)) return;
                        // '"absent"' : pas de logique locale → navigation par l'historique si possible
                        if ("\"absent\"".equals(valeur) && wv.canGoBack()) { wv.goBack(); return; }
                        // Any other answer, including 'erreur' or 'absent' with no history, gets
                        // the default back behaviour.
                        rendreLaMain();
                    });
            }
            private void rendreLaMain() {
                // Retour normal (fermer l'appli / l'activité précédente)
                setEnabled(false);
                MainActivity.this.getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    /** Notification touchée alors que l'activité existe déjà. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest notification's Intent.
        setIntent(intent);
        notificationTouchee(intent);
    }

    /** Lit « lien » dans l'Intent ; s'il est présent, l'enregistre et prévient le site. */
    private void notificationTouchee(Intent intent) {
        try {
            if (intent == null) return;
            String lien = intent.getStringExtra("lien");
            if (lien == null || lien.isEmpty()) return;
            CoquePlugin.deposer(this, lien);
            // Retire le lien de l'Intent puis prévient le site si la WebView existe.
            intent.removeExtra("lien");
            if (getBridge() != null && getBridge().getWebView() != null) {
                // Posted to the WebView's thread; the site then fetches the link through
                // FenromexCoque.aOuvrir.
                getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(
                    "try{window.dispatchEvent(new Event('fenromex:notification'))}catch(e){}", null));
            }
        } catch (Throwable ignored) {}
    }
}
