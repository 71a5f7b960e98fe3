/*
 * Binds one switch to the boolean preference "key_notifications". The switch starts from the
 * stored value, or on when nothing is stored, and every toggle writes the new value at once.
 */
package com.galravan.zambranoremates;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.galravan.zambranoremates.utils.Utils;

/**
 * Turns the remate notifications on and off; NotificationReceiver reads "key_notifications".
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SwitchCompat switchNotificaciones = (SwitchCompat) findViewById(R.id.switch_notificaciones);
        // The checked state is set before the listener is attached, so showing the stored value
        // does not write it back.
        switchNotificaciones.setChecked(Utils.obtenerBooleanDeSharedPreferences(this, "key_notifications", true));
        switchNotificaciones.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.guardarEnSharedPreferences(SettingsActivity.this, isChecked, "key_notifications");
            }
        });
    }
}
