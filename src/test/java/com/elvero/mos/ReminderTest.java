package com.elvero.mos;

import static com.elvero.mos.Host.app;
import static com.elvero.mos.Host.posted;
import static com.elvero.mos.Host.text;
import static com.elvero.mos.Host.title;
import static com.elvero.mos.Host.web;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Job 7 and the page's own notification (job 8), called as the page calls MainActivity's object. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        main.pause().destroy();
        TimeZone.setDefault(zone);
    }

    /** The page's call: window.MOSAndroid.name(args…). */
    private void page(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(main.get())).getJavascriptInterface("MOSAndroid");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** A meeting in the days ahead at 14:30 UTC. */
    private static String at(int days) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(days) + "T14:30:00.000Z";
    }

    @Test
    public void remindersAreSetAnHourBeforeAndShowWhenTheyFire() throws Exception {
        page("scheduleReminders", "[{\"key\":\"r1\",\"title\":\"Comité\",\"at\":\"" + at(2) + "\",\"place\":\"Salle A\",\"link\":\"#/reunions/1\"},"
                + "{\"key\":\"r2\",\"title\":\"Bilan\",\"at\":\"" + at(3) + "\",\"place\":null},"
                + "{\"key\":\"r0\",\"title\":\"Passée\",\"at\":\"2020-01-01T09:00:00Z\"}]");
        assertEquals(2, alarms().size());
        for (ScheduledAlarm a : alarms()) {
            String key = shadowOf(a.operation).getSavedIntent().getStringExtra("key");
            long meeting = Instant.parse(at(key.equals("r1") ? 2 : 3)).toEpochMilli();
            assertEquals(meeting - 3600_000L, a.getTriggerAtMs());
            a.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Notification r1 = posted("rappel-r1");
        assertEquals("Dans 1 heure : Comité", title(r1));
        assertEquals("À 14h30 — Salle A", text(r1));
        assertEquals("mos_reunions", r1.getChannelId());
        assertEquals("À 14h30", text(posted("rappel-r2")));

        page("scheduleReminders", "[{\"key\":\"r1\",\"title\":\"Comité\",\"at\":\"" + at(2) + "\"}]");
        assertEquals(1, alarms().size());
        assertEquals("r1", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("key"));
        page("scheduleReminders", "pas une liste");
        assertEquals(1, alarms().size());
    }

    @Test
    public void thePagesOwnNotificationIsPostedOnAlerts() throws Exception {
        page("showNotification", "Document signé", "Le contrat est prêt.", "#/documents/3", "doc-3", true);
        Notification n = posted("doc-3");
        assertEquals("alertes_mos", n.getChannelId());
        assertEquals("Document signé", title(n));
        assertEquals(Notification.PRIORITY_MAX, n.priority);
    }
}
