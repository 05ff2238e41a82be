package com.elvero.mos;

import static com.elvero.mos.Host.app;
import static com.elvero.mos.Host.message;
import static com.elvero.mos.Host.posted;
import static com.elvero.mos.Host.text;
import static com.elvero.mos.Host.title;
import static com.elvero.mos.Host.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 and 5, and a push while MainActivity is in the foreground (job 2). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static final String ACTIONS = "[{\"a\":\"approve\",\"t\":\"Approuver\"},{\"a\":\"reject\",\"t\":\"Refuser\"},{\"a\":\"later\",\"t\":\"Plus tard\"}]";

    private MosMessagingService service;

    @Before
    public void setUp() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(MosMessagingService.class).create().get();
    }

    private int count() {
        return app().getSystemService(NotificationManager.class).getActiveNotifications().length;
    }

    @Test
    public void displaysADecisionWithTwoButtons() {
        service.onMessageReceived(message("title", "Bon de commande 12", "body", "Montant : 400 €",
                "link", "#/decisions/12", "tag", "bc-12", "channel", "mos_decisions", "level", "orange",
                "nid", "12", "actions", ACTIONS));
        assertEquals(1, count());
        Notification n = posted("bc-12");
        assertEquals("mos_decisions", n.getChannelId());
        assertEquals("Bon de commande 12", title(n));
        assertEquals("Montant : 400 €", text(n));
        assertEquals(Notification.PRIORITY_MAX, n.priority);
        assertEquals(2, n.actions.length);

        assertEquals("Approuver", n.actions[0].title);
        Intent approve = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(NotificationActionReceiver.class.getName(), approve.getComponent().getClassName());
        assertEquals("12", approve.getStringExtra("nid"));
        assertEquals("approve", approve.getStringExtra("action"));
        assertEquals("bc-12", approve.getStringExtra("tag"));
        assertEquals("Bon de commande 12", approve.getStringExtra("title"));
        assertEquals("#/decisions/12", approve.getStringExtra("link"));

        assertEquals("Refuser", n.actions[1].title);
        for (Intent open : new Intent[]{shadowOf(n.actions[1].actionIntent).getSavedIntent(),
                shadowOf(n.contentIntent).getSavedIntent()}) {
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("#/decisions/12", open.getStringExtra("link"));
        }
    }

    @Test
    public void channelPriorityButtonsAndTitleFollowTheRules() {
        service.onMessageReceived(message("title", "a", "tag", "t1", "channel", "inconnu"));
        assertEquals("alertes_mos", posted("t1").getChannelId());
        assertEquals(Notification.PRIORITY_HIGH, posted("t1").priority);

        service.onMessageReceived(message("title", "b", "tag", "t2", "actions", ACTIONS));
        service.onMessageReceived(message("title", "c", "tag", "t3", "actions", ACTIONS, "nid", "abc"));
        assertNull(posted("t2").actions);
        assertNull(posted("t3").actions);

        service.onMessageReceived(message("title", "d", "tag", "t4", "channel", "mos_infos"));
        assertEquals(Notification.PRIORITY_LOW, posted("t4").priority);
        service.onMessageReceived(message("title", "e", "tag", "t5", "channel", "mos_reunions"));
        assertEquals(Notification.CATEGORY_EVENT, posted("t5").category);
        assertEquals(Notification.CATEGORY_MESSAGE, posted("t4").category);

        service.onMessageReceived(message("title", "f", "tag", "t1"));
        assertEquals("f", title(posted("t1")));
        service.onMessageReceived(message("body", "sans titre", "tag", "t6"));
        assertEquals("MOS", title(posted("t6")));
        assertEquals(6, count());

        shadowOf((Application) app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("title", "g", "tag", "t7"));
        assertNull(posted("t7"));
    }

    @Test
    public void belowApi26TheServersChannelStillSetsQuietAndEvent() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            service.onMessageReceived(message("title", "a", "tag", "t1", "channel", "mos_infos"));
            service.onMessageReceived(message("title", "b", "tag", "t2", "channel", "mos_reunions"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Notification.PRIORITY_LOW, posted("t1").priority);
        assertEquals(0, posted("t1").defaults);
        assertEquals(Notification.CATEGORY_EVENT, posted("t2").category);
        assertEquals(Notification.DEFAULT_ALL, posted("t2").defaults);
    }

    @Test
    public void dismissRemovesTheNamedNotifications() {
        for (String tag : new String[]{"t1", "t2", "t3"}) service.onMessageReceived(message("title", tag, "tag", tag));
        service.onMessageReceived(message("type", "dismiss", "tags", "t1,t2"));
        assertEquals(1, count());
        assertNotNull(posted("t3"));
    }

    @Test
    public void inTheForegroundThePageIsToldInstead() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        service.onMessageReceived(message("title", "a", "tag", "t1"));
        assertEquals(0, count());
        assertEquals("window.dispatchEvent(new Event('mos-notification'))",
                shadowOf(web(c.get())).getLastEvaluatedJavascript());
        c.pause().destroy();
    }
}
