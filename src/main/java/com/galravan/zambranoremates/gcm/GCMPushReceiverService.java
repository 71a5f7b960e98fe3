/*
 * Turns each incoming GCM push into a status-bar notification. onMessageReceived takes the
 * "message" text from the payload, and sendNotification builds a notification whose tap reopens
 * MainActivity. Every notification is posted under the same id, so a new push replaces the one
 * still showing.
 */
package com.galravan.zambranoremates.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.galravan.zambranoremates.MainActivity;
import com.galravan.zambranoremates.R;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * GCM
 */
public class GCMPushReceiverService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundle.getString returns null when the payload has no "message" key, and that null then
        // becomes the notification text.
        String message = data.getString("message");

        sendNotification(message);
    }

    private void sendNotification(String message) {

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and closes the activities above
        // it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
        // The second setDefaults call replaces the first, so the notification uses only the
        // default sound and lights.
        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(this)
                .setDefaults(Notification.DEFAULT_ALL)
                        //icono a la izquierda
                .setSmallIcon(R.drawable.notificationicon)// Setting the Notification's Small icon
                .setLargeIcon(bm).setContentTitle("Remates Ejemplo")// Setting the Notification Content title
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentText(message)// Setting the Notification content text
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        //le asigno el pending intent a la notificacion
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, noBuilder.build());
    }
}
