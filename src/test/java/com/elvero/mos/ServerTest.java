package com.elvero.mos;

import static com.elvero.mos.Host.app;
import static com.elvero.mos.Host.await;
import static com.elvero.mos.Host.message;
import static com.elvero.mos.Host.posted;
import static com.elvero.mos.Host.text;
import static com.elvero.mos.Host.title;
import static com.elvero.mos.Host.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.webkit.CookieManager;

import com.elvero.mos.stub.MosServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3 and 6, against the MOS server's stand-in (stubs/) reached at https://app.example. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private MosServer server;
    private MosMessagingService service;

    @Before
    public void setUp() throws Exception {
        server = new MosServer(new File(System.getProperty("javax.net.ssl.trustStore")), "changeit", 443);
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(MosMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void signIn() {
        CookieManager.getInstance().setCookie("https://app.example", "session=alice");
    }

    private static String kept() {
        return app().getSharedPreferences("mos", 0).getString("fcm_token", null);
    }

    @Test
    public void newTokenIsKeptAndSentWithTheSession() throws Exception {
        signIn();
        service.onNewToken("jeton-1");
        assertEquals("jeton-1", kept());
        await(() -> "jeton-1".equals(server.tokens.get("alice")));
    }

    @Test
    public void tokenFromBeforeSignInIsSentOnceThePageHasLoaded() throws Exception {
        service.onNewToken("jeton-2");
        assertEquals("jeton-2", kept());
        Thread.sleep(300);
        assertTrue(server.tokens.isEmpty());

        signIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(web(c.get())).getWebViewClient().onPageFinished(web(c.get()), BuildConfig.START_URL);
        await(() -> "jeton-2".equals(server.tokens.get("alice")));
        c.pause().destroy();
    }

    @Test
    public void actionButtonReplacesTheNotificationByTheServersAnswer() throws Exception {
        signIn();
        service.onMessageReceived(message("title", "Congé de Paul", "tag", "cg-5", "channel", "mos_decisions",
                "nid", "5", "actions", PushTest.ACTIONS));
        PendingIntent approve = posted("cg-5").actions[0].actionIntent;

        approve.send();
        await(() -> "✅ Action « approve » enregistrée.".equals(title(posted("cg-5"))));
        Notification n = posted("cg-5");
        assertEquals("mos_infos", n.getChannelId());
        assertEquals("Congé de Paul", text(n));

        approve.send();
        await(() -> "⚠ Déjà traitée (« approve »).".equals(title(posted("cg-5"))));

        server.stop();
        approve.send();
        await(() -> "⚠ Pas de connexion : ouvrez MOS pour terminer.".equals(title(posted("cg-5"))));
    }
}
