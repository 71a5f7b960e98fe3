/*
 * Robolectric tests of MainActivity's start-up download, its error dialogs, the upcoming and
 * results lists and the layout switch. Most tests start ServidorRemates on the default data, build
 * MainActivity and wait for the download overlay to hide. lista returns the RecyclerView in the
 * layout container, measured and laid out so its rows exist as child views. tearDown stops
 * whatever a test created, and DrawerTest reuses tocarEnCajon for drawer taps by title.
 */
package com.galravan.zambranoremates;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.galravan.zambranoremates.dominio.LayoutType;
import com.galravan.zambranoremates.utils.DBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorRemates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /**
     * Needs controller to be set; returns once the overlay is hidden, whether the download
     * succeeded or failed.
     */
    private MainActivity esperarDescarga() throws Exception {
        final MainActivity activity = controller.get();
        AppTestSupport.esperarDescarga(activity);
        return activity;
    }

    private MainActivity iniciar() throws Exception {
        servidor = AppTestSupport.servidor(AppTestSupport.DATOS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return esperarDescarga();
    }

    private static RecyclerView lista(MainActivity activity) {
        // The fragment's RecyclerView is the container's first child; without the measure and
        // layout below it would have no child rows for getChildAt.
        RecyclerView lista = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.layout_container)).getChildAt(0);
        lista.measure(0, 0);
        lista.layout(0, 0, 480, 3000);
        return lista;
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    static void tocarEnCajon(MainActivity activity, String titulo) {
        ListView navList = (ListView) activity.findViewById(R.id.nav_list);
        for (int i = 0; i < navList.getCount(); i++) {
            // Builds each row through the adapter instead of reading visible children, so every
            // entry can be matched; an unknown title fails with the title as the message.
            View fila = navList.getAdapter().getView(i, null, navList);
            if (texto(fila, R.id.nav_list_title).equals(titulo)) {
                navList.performItemClick(fila, i, i);
                return;
            }
        }
        throw new AssertionError(titulo);
    }

    private static String mensajeDelDialogo() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startDownloadsAndListsUpcomingRemates() throws Exception {
        MainActivity activity = iniciar();

        assertEquals("Remates", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView lista = lista(activity);
        // The default data has five upcoming remates and two results.
        assertEquals(5, lista.getAdapter().getItemCount());
        assertEquals("Remate por pantalla de invernada", texto(lista.getChildAt(0), R.id.list_nombre));
        // Glide shows the image that the server served in place of placeholder_2.
        ImageView imagen = (ImageView) lista.getChildAt(0).findViewById(R.id.list_remates_imagen);
        // Glide loads on background threads, so esperar keeps running the main looper until the
        // loaded bitmap reaches the view.
        AppTestSupport.esperar(() -> imagen.getDrawable() instanceof GlideBitmapDrawable);
    }

    @Test
    public void aServerThatAnswersNothingGivesTheServerErrorDialog() throws Exception {
        // No server is started, so the download gets no answer and the server-error dialog
        // appears.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = esperarDescarga();

        assertEquals(activity.getString(R.string.error_server), mensajeDelDialogo());
    }

    @Test
    public void anExceptionWhileStoringGivesTheGenericErrorDialog() throws Exception {
        servidor = AppTestSupport.servidor(AppTestSupport.DATOS);
        // Only create and start run here, so the database can be closed before postCreate and
        // resume; the download then fails while storing and shows the generic error, not the
        // server error.
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        // The list has opened the database; closing it under the download makes rebuilding it throw.
        OpenHelperManager.getHelper(controller.get(), DBHelper.class).getWritableDatabase().close();
        // Releases the reference taken on the line above, leaving only the one the activity holds.
        OpenHelperManager.releaseHelper();
        controller.postCreate(null).resume().visible();
        MainActivity activity = esperarDescarga();

        assertEquals(activity.getString(R.string.error_generic_error), mensajeDelDialogo());
    }

    @Test
    public void aFailedDownloadIsRetriedOnResumeAndActivityResultReloads() throws Exception {
        // No server yet, so the first download fails and marks a retry for the next resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = esperarDescarga();
        servidor = AppTestSupport.servidor(AppTestSupport.datos("1\t\tUno\ta\t\t\tN\tN\tN\tN\tN\tN\t\t\t"));

        // The retry happens on resume, this time against a server with one row.
        controller.pause().resume();
        AppTestSupport.esperar(() -> lista(activity).getAdapter().getItemCount() == 1);
        servidor.stop();
        servidor = AppTestSupport.servidor(AppTestSupport.DATOS);
        // After a successful download, another resume does not download again: the list keeps one
        // row although the server now has five.
        controller.pause().resume();
        assertEquals(1, lista(activity).getAdapter().getItemCount());

        // This request code with RESULT_OK starts a new download, which brings in the five default
        // rows.
        activity.onActivityResult(1020, Activity.RESULT_OK, null);
        AppTestSupport.esperar(() -> lista(activity).getAdapter().getItemCount() == 5);
    }

    @Test
    public void badgeTapOpensTheStreamAndRowTapOpensTheDetail() throws Exception {
        MainActivity activity = iniciar();
        View fila = lista(activity).getChildAt(0);

        // The first default row's badge opens a stream page, while a tap elsewhere on the row
        // opens RemateDetailActivity for that remate.
        fila.findViewById(R.id.img_tv).performClick();
        Intent stream = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, stream.getAction());
        assertEquals("http://www.campotv.tv", stream.getDataString());

        fila.performClick();
        Intent detalle = shadowOf(activity).getNextStartedActivity();
        ActivityController<RemateDetailActivity> detail = Robolectric.buildActivity(RemateDetailActivity.class, detalle).setup();
        View pantalla = detail.get().getWindow().getDecorView();
        assertEquals("Remate por pantalla de invernada", texto(pantalla, R.id.detalle_titulo));
        // Only the suffix is checked; mostrar adds ", 20:00 hs" because this remate has an hour.
        assertTrue(texto(pantalla, R.id.detalle_fecha).endsWith(", 20:00 hs"));
        assertEquals("<p>3.200 vacunos de invernada, 40% terneros.</p>",
                AppTestSupport.pagina((WebView) pantalla.findViewById(R.id.detalle_html)));
        detail.pause().stop().destroy();
    }

    @Test
    public void resultadosListsPastRemates() throws Exception {
        MainActivity activity = iniciar();

        tocarEnCajon(activity, "Resultados");
        // esperar waits until the list in the container holds the two results.
        AppTestSupport.esperar(() -> lista(activity).getAdapter().getItemCount() == 2);
        View fila = lista(activity).getChildAt(0);
        assertEquals("Remate de vaquillonas", texto(fila, R.id.list_nombre));

        fila.performClick();
        Intent detalle = shadowOf(activity).getNextStartedActivity();
        // Rows in the results list open the detail with REMATE_TIPO 1, which makes
        // RemateDetailActivity read the results table.
        assertEquals(1, detalle.getIntExtra("REMATE_TIPO", 0));
        ActivityController<RemateDetailActivity> detail = Robolectric.buildActivity(RemateDetailActivity.class, detalle).setup();
        assertEquals("Remate de vaquillonas", texto(detail.get().getWindow().getDecorView(), R.id.detalle_titulo));
        detail.pause().stop().destroy();
    }

    @Test
    public void layoutSwitcherTogglesListAndGridAndItsIcon() throws Exception {
        MainActivity activity = iniciar();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.layout_switcher);

        // The first press switches to the staggered grid and sets the icon for switching back to
        // the list; the second press returns to the list and the grid icon.
        activity.onOptionsItemSelected(item);
        assertTrue(lista(activity).getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(R.drawable.list_layout_2, shadowOf(item.getIcon()).getCreatedFromResId());

        activity.onOptionsItemSelected(item);
        // MainActivity adds the upcoming-remates fragment under the tag "Remates", so it can be
        // looked up by that tag.
        assertEquals(LayoutType.LIST_VIEW, ((RematesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Remates")).getCurrentLayout());
        assertEquals(R.drawable.grid_layout_2, shadowOf(item.getIcon()).getCreatedFromResId());
    }
}
