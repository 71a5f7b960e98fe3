/*
 * Restores reminders after the device restarts. On the boot-completed broadcast, it loads every
 * stored Remate through the ORMLite helper and passes each one to Utils.remind. A partial wake
 * lock keeps the CPU running during this work, and both the helper and the lock are released
 * before onReceive returns.
 */
package com.galravan.zambranoremates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.galravan.zambranoremates.dominio.Remate;
import com.galravan.zambranoremates.utils.DBHelper;
import com.galravan.zambranoremates.utils.Utils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

/**
 * The App needs to create the notifications after BOOT_COMPLETED.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    private DBHelper databaseHelper = null;

    /**
     * Gets the shared helper lazily. onReceive releases it and resets the field, so each broadcast
     * acquires it at most once.
     */
    public DBHelper getHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();


        // For other actions, only the wake lock is taken and released. A null action would throw
        // here.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            List<Remate> listaRemates = getHelper(context).getRematesRuntimeDao().queryForAll();
            if (listaRemates != null) {
                for (int i = 0; i < listaRemates.size(); i++) {
                    Utils.remind(context, listaRemates.get(i));
                }

            }
        }
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }

        wl.release();
    }
}
