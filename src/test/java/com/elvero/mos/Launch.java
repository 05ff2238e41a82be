package com.elvero.mos;

import static com.elvero.mos.Host.app;
import static com.elvero.mos.Host.web;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README), not a test: Robolectric does Android's part, builds MainActivity
 * through the manifest (with -Dlink=… as a notification's link) and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent open = new Intent(app(), MainActivity.class);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) open.putExtra("link", link);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        System.out.println("Page : " + shadowOf(web(a)).getLastLoadedUrl());
        for (NotificationChannel ch : app().getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Canal : " + ch.getId() + " (" + ch.getName() + ")");
        }
    }
}
