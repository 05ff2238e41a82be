package com.elvero.mos;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Réception des notifications FCM. Le renderer est SERVEUR-COMMANDÉ :
 * {type,title,body,link,channel,actions,nid,level} — les actions
 * (Approuver/Refuser) s'exécutent serveur-side via NotificationActionReceiver
 * sans ouvrir la PWA. type:"dismiss" retire une notif (décision prise sur le
 * web). Si l'application est au premier plan, elle est seulement prévenue.
 */
public class MosMessagingService extends FirebaseMessagingService {

    static final String PREFS = "mos";
    static final String TOKEN = "fcm_token";


    @Override
    public void onNewToken(String token) {
        // The token is stored before the upload, so it is kept locally even when the upload below
        // is skipped or fails.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(TOKEN, token).apply();
        register(this, token);
    }

    /** Inscrit le jeton sur le serveur MOS — avec la session web (cookie). */
    static void register(Context ctx, String token) {
        // Network I/O is not allowed on the main thread, so the request runs on its own thread.
        new Thread(() -> {
            try {
                String cookie = CookieManager.getInstance().getCookie("https://" + BuildConfig.HOST);
                // Without a WebView session cookie there is no user to attach the token to, so
                // nothing is sent.
                if (cookie == null || cookie.isEmpty()) return;
                HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/api/auth/push/fcm").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(15000); c.setReadTimeout(15000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("X-Mayele", "1");
                c.setRequestProperty("X-Mayele-Ctx", "app");
                c.setRequestProperty("Cookie", cookie);
                // Quotes are removed so the token cannot break this hand-built JSON string.
                byte[] b = ("{\"token\":\"" + token.replace("\"", "") + "\"}").getBytes(StandardCharsets.UTF_8);
                try (OutputStream o = c.getOutputStream()) { o.write(b); }
                // Reading the status forces the request to be sent. The status itself is not
                // checked, and any failure is swallowed.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) { }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        // Dismiss serveur-piloté : décision prise sur le web → on retire la notif.
        if ("dismiss".equals(d.get("type"))) {
            String tags = d.get("tags");
            if (tags != null) {
                for (String t : tags.split(",")) {
                    // Id 1 matches the id used in show(), so the pair (tag, 1) selects exactly the
                    // notification posted under that tag.
                    if (!t.isEmpty()) NotificationManagerCompat.from(this).cancel(t, 1);
                }
            }
            return;
        }
        String title = d.containsKey("title") ? d.get("title") : (msg.getNotification() != null ? msg.getNotification().getTitle() : "MOS");
        String body = d.containsKey("body") ? d.get("body") : (msg.getNotification() != null ? msg.getNotification().getBody() : "");
        String link = d.containsKey("link") ? d.get("link") : "#/notifications";
        // When there is no tag, the current time makes each message a separate notification
        // instead of replacing an earlier one.
        String tag = d.containsKey("tag") ? d.get("tag") : String.valueOf(System.currentTimeMillis());
        // L'application est au premier plan : on la prévient seulement.
        if (MainActivity.visible) { MainActivity.notifyInApp(); return; }
        int nid = 0;
        // A missing or non-numeric nid becomes 0, and show() then adds no action buttons.
        try { nid = Integer.parseInt(d.containsKey("nid") ? d.get("nid") : "0"); } catch (NumberFormatException ignored) {}
        show(this, title, body, link, tag, "orange".equals(d.get("level")),
                d.containsKey("channel") ? d.get("channel") : MosApp.CHANNEL_ID, d.get("actions"), nid);
    }

    static void show(Context ctx, String title, String body, String link,
                     String tag, boolean orange) {
        show(ctx, title, body, link, tag, orange, MosApp.CHANNEL_ID, null, 0);
    }

    /**
     * Affiche une notification. channel (serveur) choisit le canal (importance,
     * son) ; actions = JSON [{a,t}] → boutons "Approuver"/"Refuser" dans la
     * notif, exécutés serveur-side via NotificationActionReceiver SANS ouvrir
     * la PWA (le receveur remplace la notif par la confirmation).
     */
    static void show(Context ctx, String title, String body, String link,
                     String tag, boolean orange, String channel, String actions, int nid) {
        // From API 33, posting needs the runtime permission. Without it the message is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        MosApp.createChannel(ctx); // filet : le canal doit exister avant le notify

        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra("link", link)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the tag, so notifications with different tags keep their own
        // link. For the same tag, FLAG_UPDATE_CURRENT updates the extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, tag.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher);

        // Canal envoyé par le serveur s'il existe (donc créé) ; défaut sinon.
        String chan = MosApp.channelOrDefault(ctx, channel);
        // For mos_infos the priority is low and no defaults are set, so the notification stays
        // quiet before API 26 as well. The server's channel is read, since chan is always the
        // default there.
        boolean quiet = "mos_infos".equals(channel);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, chan)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(icon)
                .setColor(ContextCompat.getColor(ctx, R.color.brand))
                .setContentTitle(title != null && !title.isEmpty() ? title : "MOS")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(quiet ? NotificationCompat.PRIORITY_LOW
                        : orange ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
                // Un rappel de réunion est un ÉVÉNEMENT, pas un message.
                .setCategory("mos_reunions".equals(channel) ? NotificationCompat.CATEGORY_EVENT
                        : NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(pi);
        if (!quiet) b.setDefaults(NotificationCompat.DEFAULT_ALL);
        // Buttons need a positive nid, because the receiver posts the action to the server under
        // that id.
        if (actions != null && !actions.isEmpty() && nid > 0) {
            try {
                JSONArray arr = new JSONArray(actions);
                // Only the first two entries become buttons.
                for (int i = 0; i < Math.min(2, arr.length()); i++) {
                    JSONObject ac = arr.getJSONObject(i);
                    String a = ac.getString("a");
                    // "Refuser" ouvre la notif → le refus se motive dans la
                    // PWA ; les autres actions s'exécutent directement.
                    PendingIntent ap;
                    if ("reject".equals(a)) {
                        ap = pi;
                    } else {
                        Intent ai = new Intent(ctx, NotificationActionReceiver.class)
                                .putExtra("nid", String.valueOf(nid))
                                .putExtra("action", a).putExtra("tag", tag)
                                .putExtra("title", title).putExtra("link", link);
                        // Adding the action to the request code keeps each button's extras
                        // separate. With a shared code, FLAG_UPDATE_CURRENT would give both
                        // buttons the same action.
                        ap = PendingIntent.getBroadcast(ctx, (tag + a).hashCode(), ai,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                    // A malformed entry stops the loop. Buttons added before it stay.
                    b.addAction(0, ac.getString("t"), ap);
                }
            } catch (Exception ignored) { }
        }
        try {
            // The tag with fixed id 1 is the key: a later notification with the same tag replaces
            // this one.
            NotificationManagerCompat.from(ctx).notify(tag, 1, b.build());
        } catch (SecurityException ignored) { }
    }
}
