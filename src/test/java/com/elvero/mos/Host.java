package com.elvero.mos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests do in Android's and FCM's place. */
final class Host {
    private Host() { }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A data message as FCM hands it to the service: key, value, key, value… */
    static RemoteMessage message(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("mos@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        return b.build();
    }

    /** The notification posted under (tag, 1), or null. */
    static Notification posted(String tag) {
        for (StatusBarNotification s : app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (tag.equals(s.getTag()) && s.getId() == 1) return s.getNotification();
        }
        return null;
    }

    static String title(Notification n) {
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    static void await(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.get());
    }
}
