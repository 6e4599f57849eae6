package com.fenromex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarrage_pont_avec_plugin_canal_et_zoom_coupe() {
        MainActivity a = Hote.lancer(new Intent()).get();
        assertNotNull(a.getBridge().getPlugin("FenromexCoque"));
        NotificationChannel canal = a.getSystemService(NotificationManager.class).getNotificationChannel("rendez_vous");
        assertEquals("Rendez-vous", canal.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.getImportance());
        WebSettings s = a.getBridge().getWebView().getSettings();
        assertFalse(s.supportZoom());
        assertFalse(s.getBuiltInZoomControls());
    }
}
