/*
 * Turns a JSON list of meetings into local reminder alarms, one hour before each start. schedule
 * sets one wake-up alarm per future meeting and saves the keys it set in the "mos" preferences. On
 * the next call it cancels alarms whose keys are no longer listed. When an alarm fires, onReceive
 * builds the text from the intent's extras and shows it on "mos_reunions" with tag "rappel-<key>".
 * Scheduling, cancelling and showing all derive from the same "rappel-"+key string, so each key
 * maps to one alarm and one notification.
 */
package com.elvero.mos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rappel LOCAL de réunion : une alarme est programmée pour chaque
 * convocation (1 h avant), affichée sur le canal "Réunions". Indépendant du
 * réseau et de la PWA.
 */
public class ReminderReceiver extends BroadcastReceiver {

    private static final String KEYS = "reminder_keys";
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long BEFORE = 60L * 60 * 1000;

    @Override
    public void onReceive(Context ctx, Intent in) {
        String title = in.getStringExtra("title");
        String when = in.getStringExtra("when");
        String place = in.getStringExtra("place");
        // For example, when "14h30" and place "Salle A" give "À 14h30 — Salle A". An empty or null
        // place gives just "À 14h30".
        String body = "À " + when + (place == null || place.isEmpty() ? "" : " — " + place);
        // The orange flag gives maximum priority. Reusing the key's tag replaces any earlier
        // reminder for the same meeting.
        MosMessagingService.show(ctx,
                "Dans 1 heure : " + (title == null ? "réunion" : title),
                body, in.getStringExtra("link"), "rappel-" + in.getStringExtra("key"),
                true, "mos_reunions", null, 0);
    }

    /**
     * Request code and target class depend only on the key. With FLAG_UPDATE_CURRENT, rescheduling
     * a key swaps its extras. Intent matching ignores extras, so the bare intent built for cancel
     * finds the same alarm.
     */
    private static PendingIntent intent(Context ctx, String key, Intent extras) {
        Intent in = extras == null ? new Intent(ctx, ReminderReceiver.class) : extras;
        in.setClass(ctx, ReminderReceiver.class);
        return PendingIntent.getBroadcast(ctx, ("rappel-" + key).hashCode(), in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Pose les alarmes depuis la liste JSON {key,title,at(ISO),place,link}. */
    static void schedule(Context ctx, String json) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // On mémorise les clés posées : un rappel absent de la nouvelle liste
        // est annulé.
        SharedPreferences prefs = ctx.getSharedPreferences(MosMessagingService.PREFS, Context.MODE_PRIVATE);
        // Copied, because the set returned by getStringSet must not be modified.
        Set<String> previous = new HashSet<>(prefs.getStringSet(KEYS, new HashSet<>()));
        Set<String> posees = new HashSet<>();
        try {
            JSONArray arr = new JSONArray(json);
            // Formats in the device's time zone, for example "09h05".
            SimpleDateFormat hm = new SimpleDateFormat("HH'h'mm", Locale.FRANCE);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                Date at = parse(r.getString("at"));
                // A meeting with a date that cannot be parsed, or one starting within the hour, is
                // not added to posees. Any alarm it had from before is therefore cancelled below.
                if (at == null) continue;
                long fire = at.getTime() - BEFORE; // 1 h avant
                if (fire <= System.currentTimeMillis()) continue;
                String key = r.getString("key");
                Intent extras = new Intent().putExtra("key", key)
                        .putExtra("title", r.optString("title"))
                        .putExtra("when", hm.format(at))
                        .putExtra("place", r.isNull("place") ? "" : r.optString("place"))
                        .putExtra("link", r.optString("link", "#/notifications"));
                // Déclenchable même en Doze.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, intent(ctx, key, extras));
                posees.add(key);
            }
        } catch (Exception ignored) {
            // A malformed list leaves the stored keys and older alarms untouched. Alarms already
            // set earlier in this loop stay set.
            return;
        }
        for (String key : previous) {
            if (!posees.contains(key)) am.cancel(intent(ctx, key, null));
        }
        // Only the keys set in this call are remembered.
        prefs.edit().putStringSet(KEYS, posees).apply();
    }

    /** Date ISO en UTC ("…Z" ou "…+00:00") → Date. */
    private static Date parse(String iso) {
        try {
            // Strips fractional seconds and a "Z" or "+00:00" suffix, then parses the rest as UTC.
            // For example, "…T09:00:00.250Z" becomes "…T09:00:00".
            String s = iso.replaceAll("\\.\\d+", "").replace("Z", "").replace("+00:00", "");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s);
        } catch (Exception e) {
            return null;
        }
    }
}
