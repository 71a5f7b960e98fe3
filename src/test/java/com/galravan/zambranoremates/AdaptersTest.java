/*
 * Robolectric tests that drive the two list adapters directly, without MainActivity. Each test
 * builds an adapter over one item, creates and binds its single ViewHolder, and checks the date
 * text, the TV badge chosen from the remate's flags and the intent started by a tap on that badge.
 */
package com.galravan.zambranoremates;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galravan.zambranoremates.adapters.AdapterRemates;
import com.galravan.zambranoremates.adapters.AdapterResultadosRemates;
import com.galravan.zambranoremates.dominio.Remate;
import com.galravan.zambranoremates.dominio.ResultadoRemate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Used only as a context and to capture started intents; SettingsActivity needs nothing but
     * preferences to start.
     */
    private final Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    /**
     * orden goes in third place and is the only value the date checks vary.
     */
    private static Remate remate(String orden) {
        return new Remate("R", "", orden, "", "", "", "");
    }

    private AdapterRemates.ViewHolder fila(Remate remate) {
        AdapterRemates adapter = new AdapterRemates(activity, Arrays.asList(remate));
        AdapterRemates.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    private static int insignia(AdapterRemates.ViewHolder holder) {
        ImageView tv = holder.mImageViewTV;
        // Returns 0 when no badge drawable is set, otherwise the resource id the drawable was
        // created from.
        return tv.getDrawable() == null ? 0 : shadowOf(tv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowTheDayAndTheMonthOfOrden() {
        assertEquals("15 Marzo", fila(remate("20240315")).mTxtFecha.getText().toString());
        assertEquals("24 Enero", fila(remate("2024")).mTxtFecha.getText().toString());

        AdapterResultadosRemates adapter = new AdapterResultadosRemates(activity,
                Arrays.asList(new ResultadoRemate("R", "", "20231209", "", "", "", "")));
        AdapterResultadosRemates.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("09 Diciembre", holder.mTxtFecha.getText().toString());
    }

    @Test
    public void theFirstFlagPicksTheBadgeAndAWebUrlAloneOpensItself() {
        Remate todos = remate("20240315");
        todos.setVivoweb(true);
        todos.setGzhd(true);
        todos.setCampotvweb(true);
        // With vivoweb, gzhd and campotvweb all set, campoweb is shown; clearing campotvweb shows
        // gzhd, and with no flag there is no badge, so these checks fix an order of priority among
        // the flags.
        assertEquals(R.drawable.campoweb, insignia(fila(todos)));
        todos.setCampotvweb(false);
        assertEquals(R.drawable.gzhd, insignia(fila(todos)));
        assertEquals(0, insignia(fila(remate("20240315"))));

        Remate web = remate("20240315");
        web.setVivoweb_url("http://web.example/vivo");
        AdapterRemates.ViewHolder holder = fila(web);
        // A vivoweb_url alone, with no flag set, is enough to show the gzhd badge, and tapping the
        // badge starts a view of that URL.
        assertEquals(R.drawable.gzhd, insignia(holder));
        holder.mImageViewTV.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://web.example/vivo", intent.getDataString());
    }
}
