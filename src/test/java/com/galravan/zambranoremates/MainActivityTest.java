package com.galravan.zambranoremates;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servidor.ServidorRemates;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ServidorRemates servidor;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (servidor != null) {
            servidor.stop();
        }
    }

    private MainActivity iniciar() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        AppTestSupport.esperar(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void startDownloadsAndListsUpcomingRemates() throws Exception {
        servidor = AppTestSupport.servidor(AppTestSupport.DATOS);
        MainActivity activity = iniciar();

        assertEquals("Remates", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView lista = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.layout_container)).getChildAt(0);
        assertEquals(5, lista.getAdapter().getItemCount());
        lista.measure(0, 0);
        lista.layout(0, 0, 480, 3000);
        TextView titulo = (TextView) lista.getChildAt(0).findViewById(R.id.list_nombre);
        assertEquals("Remate por pantalla de invernada", titulo.getText().toString());
    }
}
