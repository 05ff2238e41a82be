/*
 * Runs a notification's action button without opening the app. The button's broadcast carries the
 * notification number, the action, and the original tag, title and link. A background thread posts
 * the action as JSON to the server's endpoint for that notification, sending the WebView session
 * cookie. The server's answer, or a connection failure, then becomes a quiet "mos_infos"
 * notification under the same tag and id, which replaces the one the user tapped.
 */
package com.elvero.mos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Réception du tap sur une action dans une notification : exécute l'action
 * serveur-side via la session des cookies WebView, puis remplace la
 * notification par la confirmation — sans ouvrir la PWA. En cas de refus du
 * serveur, son message d'erreur est affiché.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // goAsync : l'appel réseau peut déborder l'onReceive synchrone.
        PendingResult result = goAsync();
        // These extras are set by MosMessagingService.show, which only adds this receiver's
        // buttons when nid is above zero.
        String nid = intent.getStringExtra("nid");
        String action = intent.getStringExtra("action");
        String tag = intent.getStringExtra("tag");
        String title = intent.getStringExtra("title");
        String link = intent.getStringExtra("link");
        new Thread(() -> {
            String msg;
            try {
                String cookie = CookieManager.getInstance().getCookie("https://" + BuildConfig.HOST);
                HttpURLConnection c = (HttpURLConnection) new URL(
                        "https://app.example/api/notifications/" + nid + "/act").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(15000); c.setReadTimeout(20000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("X-Mayele", "1");
                c.setRequestProperty("X-Mayele-Ctx", "app");
                // Without a cookie the request still goes out, and the server's answer decides
                // which message is shown.
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                byte[] b = new JSONObject().put("action", action).toString()
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream o = c.getOutputStream()) { o.write(b); }
                int code = c.getResponseCode();
                // Codes below 400 read the success stream and others the error stream. The error
                // stream can be null, and read turns that into an empty string.
                String body = read(code < 400 ? c.getInputStream() : c.getErrorStream());
                // An empty body gives an empty object, so optString falls back to the default
                // texts. For example, a 403 answer with {"error":"X"} shows "⚠ X".
                JSONObject j = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                msg = code < 400
                        ? "✅ " + j.optString("message", "Fait.")
                        : "⚠ " + j.optString("error", "Action impossible : ouvrez MOS.");
                c.disconnect();
            } catch (Exception e) {
                // A timeout, an I/O error or a body that is not JSON all end here.
                msg = "⚠ Pas de connexion : ouvrez MOS pour terminer.";
            }
            // Confirmation réutilise le tag → remplace la notif d'origine.
            MosMessagingService.show(ctx, msg, title, link, tag, false, "mos_infos", null, 0);
            // finish must come after show, because goAsync keeps the broadcast alive only until
            // this call.
            result.finish();
        }).start();
    }

    /**
     * Collects the stream in 4 KB chunks until read returns 0 or less, then decodes it as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toString("UTF-8");
    }
}
