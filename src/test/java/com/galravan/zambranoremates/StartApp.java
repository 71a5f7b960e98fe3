package com.galravan.zambranoremates;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app's MainActivity under Robolectric, its host here, waits for the first download
 * and prints what the screen shows. Not part of the test run: start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        AppTestSupport.esperarDescarga(activity);

        StringBuilder pantalla = new StringBuilder("\n== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " ==\n");
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null) {
            pantalla.append(((TextView) dialogo.findViewById(android.R.id.message)).getText()).append('\n');
        }
        RecyclerView lista = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.layout_container)).getChildAt(0);
        lista.measure(0, 0);
        lista.layout(0, 0, 480, 8000);
        for (int i = 0; i < lista.getChildCount(); i++) {
            View fila = lista.getChildAt(i);
            pantalla.append(((TextView) fila.findViewById(R.id.list_fecha_remate)).getText()).append("  ")
                    .append(((TextView) fila.findViewById(R.id.list_nombre)).getText()).append('\n');
        }
        System.out.println(pantalla);
        controller.pause().stop().destroy();
    }
}
