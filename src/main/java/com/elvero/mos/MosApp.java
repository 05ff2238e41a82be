package com.elvero.mos;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * Application : crée IMPÉRATIVEMENT les canaux de notification avant tout
 * affichage. Sur Android, aucune notification ne peut s'afficher tant que son
 * canal n'existe pas — le créer au démarrage (et non à la première réception
 * FCM) élimine le cas "notification ignorée car canal absent".
 */
public class MosApp extends Application {

    /** Canal par défaut, aussi celui des notifications de la page. */
    static final String CHANNEL_ID = "alertes_mos";

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver of the process is
        // created, so the channels exist before the first notify.
        createChannel(this);
    }

    /** Crée les canaux MOS : appelable depuis le service et le démarrage. */
    static void createChannel(Context ctx) {
        // Channels exist only from API 26. Below that, this method does nothing and each
        // notification carries its own priority and defaults.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Canaux avec SON : un canal existant n'est PAS modifiable (sur Android
        // on ne change jamais son importance après création) — on crée donc
        // chaque canal une fois, et on ne touche jamais à ceux déjà créés.
        loud(nm, CHANNEL_ID, ctx.getString(R.string.channel_name), ctx.getString(R.string.channel_desc));
        loud(nm, "mos_decisions", "Décisions à prendre", "Paiements, bons de commande, congés, recrutements et documents à approuver, avec les boutons Approuver / Refuser.");
        loud(nm, "mos_courrier", "Courrier et parapheur", "Courriers imputés et documents à viser ou signer.");
        loud(nm, "mos_reunions", "Réunions et rappels", "Convocations, rappels une heure avant, actions de réunion.");
        // Canal SILENCIEUX pour les informations et confirmations.
        if (nm.getNotificationChannel("mos_infos") == null) {
            NotificationChannel ch = new NotificationChannel("mos_infos", "Informations", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Résumés, mouvements et informations : sans son ni vibration.");
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        }
    }

    /** Canal avec son et vibration ; créé une seule fois (jamais modifié ensuite). */
    private static void loud(NotificationManager nm, String id, String name, String desc) {
        // An existing channel is left as it is, so the user's own settings for it are kept. The
        // values below apply only on first creation.
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(desc);
        ch.enableVibration(true);
        // Timings in ms: no delay, buzz 250, pause 150, buzz 250.
        ch.setVibrationPattern(new long[]{0, 250, 150, 250});
        ch.enableLights(true);
        ch.setLightColor(0xFFE4521A);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ch.setShowBadge(true);
        // Son de notification par défaut.
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        nm.createNotificationChannel(ch);
    }

    /** Canal à utiliser : celui envoyé par le serveur s'il existe (donc créé), sinon le défaut. */
    static String channelOrDefault(Context ctx, String channel) {
        // Below API 26 the system ignores channel ids, so the default is returned. An unknown id
        // also falls back to the default, because a notification posted to a channel that does not
        // exist is not shown.
        if (channel == null || Build.VERSION.SDK_INT < 26) return CHANNEL_ID;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(channel) != null) return channel;
        return CHANNEL_ID;
    }
}
