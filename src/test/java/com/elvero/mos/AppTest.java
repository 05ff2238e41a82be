package com.elvero.mos;

import static com.elvero.mos.Host.app;
import static com.elvero.mos.Host.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: the app's start and its main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final NotificationManager nm = app().getSystemService(NotificationManager.class);

    @Test
    public void startCreatesTheFiveChannels() {
        assertTrue(app() instanceof MosApp);
        assertEquals(5, nm.getNotificationChannels().size());
        NotificationChannel alerts = nm.getNotificationChannel("alertes_mos");
        assertEquals("Alertes MOS", alerts.getName());
        assertEquals(app().getString(R.string.channel_desc), alerts.getDescription());
        for (String id : new String[]{"alertes_mos", "mos_decisions", "mos_courrier", "mos_reunions"}) {
            assertEquals(id, NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(id).getImportance());
            assertTrue(id, nm.getNotificationChannel(id).shouldVibrate());
        }
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("mos_infos").getImportance());
    }

    @Test
    public void existingChannelIsLeftAsItWas() {
        nm.deleteNotificationChannel("mos_courrier");
        nm.createNotificationChannel(new NotificationChannel("mos_courrier", "Courrier", NotificationManager.IMPORTANCE_LOW));
        MosApp.createChannel(app());
        assertEquals("Courrier", nm.getNotificationChannel("mos_courrier").getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("mos_courrier").getImportance());
    }

    @Test
    public void mainScreenShowsTheWebAppAndIsVisibleWhileResumed() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(BuildConfig.START_URL, shadowOf(web(c.get())).getLastLoadedUrl());
        assertTrue(web(c.get()).getSettings().getJavaScriptEnabled());
        assertTrue(MainActivity.visible);
        c.pause();
        assertFalse(MainActivity.visible);
        c.destroy();
    }

    @Test
    public void mainScreenShowsTheNotificationLink() {
        Intent open = new Intent(app(), MainActivity.class).putExtra("link", "#/notifications");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals("https://app.example/?source=apk#/notifications", shadowOf(web(c.get())).getLastLoadedUrl());
        c.newIntent(new Intent(app(), MainActivity.class).putExtra("link", "#/decisions/7"));
        assertEquals("https://app.example/?source=apk#/decisions/7", shadowOf(web(c.get())).getLastLoadedUrl());
        c.pause().destroy();
    }
}
