/*
 * Turns a broadcast carrying remateId, title and message extras into a system notification that
 * opens MainActivity when tapped. Nothing is shown when the key_notifications preference is off;
 * the preference defaults to on. A key is built from the remate id plus one of two Utils offsets
 * chosen by title. Keys are kept in a comma-separated preference list, so each key is notified at
 * most once.
 */
package com.galravan.zambranoremates;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galravan.zambranoremates.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Notificacion", "entro con intent " + intent.toString());
        if(Utils.obtenerBooleanDeSharedPreferences(context,"key_notifications",true)) {
            //  Get the data on the intent

            String id = intent.getStringExtra("remateId");
            String title = intent.getStringExtra("title");
            // A missing or non-numeric remateId makes parseLong throw NumberFormatException, and a
            // missing title throws on the next line.
            long idLong = Long.parseLong(id);

            // The two title kinds get different offsets, so the same remate can be notified once
            // under each. For example, id 42 becomes either 42 + requestCodeNotificationTime or 42
            // + requestCodeNotification.
            if (title.equals("Esta comenzando!")){
                idLong += Utils.requestCodeNotificationTime;
            }else{
                idLong += Utils.requestCodeNotification;
            }

            id = ""+idLong;


            //Si una notificacion ya fue mostrada no la muestro de nuevo.

            String notificacionesIdsString = Utils.obtenerStringDeSharedPreferences(context, "notificaciones_remates_ids_2","");
            // An empty preference splits into one empty string. After the first key X, the list is
            // ['', 'X'], Arrays.toString gives '[, X]', and stripping brackets and spaces stores
            // ',X'.
            String[] notificacionesIdsArray = notificacionesIdsString.split(",");
            ArrayList<String> notificationIdsList = new ArrayList<>(Arrays.asList(notificacionesIdsArray));
            if(!notificationIdsList.contains(id)) {

                notificationIdsList.add(id);
                //Convert it to string again
                notificacionesIdsString = Arrays.toString(notificationIdsList.toArray())
                        .replace("[", "")
                        .replace("]", "")
                        .replace(" ","");

                Utils.guardarEnSharedPreferences(context, notificacionesIdsString, "notificaciones_remates_ids_2");

                //  PendingIntent that opens MainActivity when the notification is tapped.
                Intent intent2 = new Intent(context, MainActivity.class);
                // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // notification.
                PendingIntent contentIntent = PendingIntent.getActivity(context, Utils.requestCodeNotification, intent2, PendingIntent.FLAG_UPDATE_CURRENT);


                //  Create a new Builder for constructing Notification
                NotificationCompat.Builder b = new NotificationCompat.Builder(context);

                String message = intent.getStringExtra("message");

                // In the builder chain below, the second setDefaults call replaces the first,
                // leaving only sound and lights as defaults.
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);


                //  Set properties of the builder

                b.setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.notificationicon)
                        .setLargeIcon(bm)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        .setContentIntent(contentIntent);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Every notification uses id 1, so a new one replaces any that is still on screen.
                notificationManager.notify(1, b.build());
            }
        }
    }
}
