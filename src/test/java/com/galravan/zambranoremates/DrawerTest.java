/*
 * Robolectric tests of MainActivity's navigation drawer entries and its settings screen. Each test
 * starts ServidorRemates on port 80 with the default data or with given rows, starts MainActivity
 * and waits until its download overlay is gone. It then taps a drawer entry by title and inspects
 * the intent MainActivity started, opening that activity when needed. tearDown destroys any opened
 * activity, then MainActivity, then stops the server, so every test must call iniciar first.
 */
package com.galravan.zambranoremates;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galravan.zambranoremates.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import servidor.ServidorRemates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private ServidorRemates servidor;
    private ActivityController<MainActivity> controller;
    /**
     * The one extra activity a test opened through abrir, destroyed first in tearDown; null when
     * there is none.
     */
    private ActivityController<?> abierta;

    @After
    public void tearDown() {
        if (abierta != null) {
            abierta.pause().stop().destroy();
        }
        controller.pause().stop().destroy();
        servidor.stop();
    }

    private MainActivity iniciar(String... filas) throws Exception {
        // With no rows, the shared data folder is served as is; otherwise a temporary folder with
        // only these rows is used.
        servidor = AppTestSupport.servidor(filas.length == 0 ? AppTestSupport.DATOS : AppTestSupport.datos(filas));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        AppTestSupport.esperarDescarga(activity);
        return activity;
    }

    private Intent tocar(MainActivity activity, String titulo) {
        MainActivityTest.tocarEnCajon(activity, titulo);
        // Returns null when the tap started no activity, as when a dialog is shown instead.
        return shadowOf(activity).getNextStartedActivity();
    }

    private <T extends android.app.Activity> T abrir(Class<T> clase, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when returned.
        ActivityController<T> c = Robolectric.buildActivity(clase, intent).setup();
        abierta = c;
        return c.get();
    }

    @Test
    public void enVivoOpensTodaysStream() throws Exception {
        MainActivity activity = iniciar();

        Intent vivo = tocar(activity, "Remate en vivo");
        assertEquals(Intent.ACTION_VIEW, vivo.getAction());
        assertEquals("http://www.campotv.tv", vivo.getDataString());
    }

    @Test
    public void enVivoWithoutARemateTodayShowsNoHayVivo() throws Exception {
        // The only row is not for today, so the live entry starts nothing and shows the no-live
        // dialog instead.
        MainActivity activity = iniciar("1\t20:00\tMañana\ta.jpg\tHereford\t<p>x</p>\tY\tN\tN\tN\tN\tN\t\t\t");

        assertEquals(null, tocar(activity, "Remate en vivo"));
        TextView mensaje = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_hay_vivo_description), mensaje.getText().toString());
    }

    @Test
    public void empresaShowsTheCompanyInfoAndReloadsItOnListUpdated() throws Exception {
        MainActivity activity = iniciar();

        WebViewActivity empresa = abrir(WebViewActivity.class, tocar(activity, "Empresa"));
        WebView webView = (WebView) empresa.findViewById(R.id.webview_html);
        // The page must match the empresa.html that the download stored, ignoring leading and
        // trailing whitespace.
        assertEquals(new String(Files.readAllBytes(AppTestSupport.DATOS.resolve("empresa.html")), "UTF-8").trim(),
                AppTestSupport.pagina(webView).trim());

        // After the stored HTML changes, the list-updated broadcast must make the page reload it
        // from preferences; esperar polls because delivery goes through the main looper.
        Utils.guardarEnSharedPreferences(empresa, "<p>Nueva</p>", "info_empresa");
        empresa.sendBroadcast(new Intent(Utils.BROADCAST_ACTION_LIST_UPDATED));
        AppTestSupport.esperar(() -> AppTestSupport.pagina(webView).equals("<p>Nueva</p>"));
    }

    @Test
    public void webPagesOpenInWebViewActivity() throws Exception {
        MainActivity activity = iniciar();
        String[][] paginas = {
                {"Contactos", "http://www.remates-demo.example/home/contacto/"},
                {"Clima", "https://espanol.wunderground.com/global/stations/86580.html"},
                {"Inmobiliaria Demo", "http://inmobiliaria-demo.example/"},
                {"Ofertas GZ", "http://www.ofertas-demo.example/ganado.php?t=vacuno"}};
        // Each entry must start WebViewActivity with a URL whose WebView, the only child of the
        // content view, loads exactly that URL; each activity is torn down before the next entry
        // is tried.
        for (String[] pagina : paginas) {
            Intent intent = tocar(activity, pagina[0]);
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
            WebView webView = (WebView) ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(pagina[1], shadowOf(webView).getLastLoadedUrl());
            web.pause().stop().destroy();
        }
    }

    @Test
    public void llamarDialsAndEscribinosOffersAnEmailChooser() throws Exception {
        MainActivity activity = iniciar();

        Intent llamar = tocar(activity, "Llamar");
        assertEquals(Intent.ACTION_DIAL, llamar.getAction());
        assertEquals("tel:+59800000000", llamar.getDataString());

        // The inner ACTION_SEND with its fixed recipient is read from the chooser's EXTRA_INTENT.
        Intent chooser = tocar(activity, "Escribinos");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"contacto@remates-demo.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void settingsSwitchTurnsNotificationsOffAndOn() throws Exception {
        MainActivity activity = iniciar();
        // The settings button starts SettingsActivity, and its switch is on because no value has
        // been stored yet.
        activity.findViewById(R.id.btn_setting).performClick();
        SettingsActivity settings = abrir(SettingsActivity.class, shadowOf(activity).getNextStartedActivity());
        SwitchCompat interruptor = (SwitchCompat) settings.findViewById(R.id.switch_notificaciones);
        assertTrue(interruptor.isChecked());
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // setChecked fires the listener, which writes the preference at once; while it is off,
        // NotificationReceiver posts nothing under notification id 1.
        interruptor.setChecked(false);
        assertFalse(Utils.obtenerBooleanDeSharedPreferences(app, "key_notifications", true));
        new NotificationReceiver().onReceive(app, recordatorio("7"));
        assertEquals(null, shadowOf(manager).getNotification(1));

        // Turned back on, the same reminder posts notification 1 with the "message" extra as its
        // text.
        interruptor.setChecked(true);
        new NotificationReceiver().onReceive(app, recordatorio("7"));
        assertEquals("Remate", shadowOf(shadowOf(manager).getNotification(1)).getContentText());
    }

    /**
     * Builds the extras NotificationReceiver reads: remate id, title and message.
     */
    private static Intent recordatorio(String id) {
        return new Intent().putExtra("remateId", id).putExtra("title", "Próximo remate").putExtra("message", "Remate");
    }
}
