package com.galravan.zambranoremates;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.galravan.zambranoremates.dominio.Remate;
import com.galravan.zambranoremates.gcm.GCMPushReceiverService;
import com.galravan.zambranoremates.gcm.GCMRegistrationIntentService;
import com.galravan.zambranoremates.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import servidor.ServidorRemates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServidorRemates servidor;

    @After
    public void tearDown() {
        if (servidor != null) {
            servidor.stop();
        }
    }

    private void descargar() throws Exception {
        descargar(AppTestSupport.DATOS);
    }

    private void descargar(Path datos) throws Exception {
        if (servidor != null) {
            servidor.stop();
        }
        servidor = AppTestSupport.servidor(datos);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.esperarDescarga(controller.get());
        controller.pause().stop().destroy();
    }

    /** The scheduled alarms' intents, as "title: message". */
    private List<String> recordatorios() {
        List<String> lista = new ArrayList<>();
        for (ScheduledAlarm alarma : alarmas.getScheduledAlarms()) {
            Intent intent = shadowOf(alarma.operation).getSavedIntent();
            lista.add(intent.getStringExtra("title") + ": " + intent.getStringExtra("message"));
        }
        return lista;
    }

    private static int contar(List<String> lista, String prefijo) {
        int n = 0;
        for (String s : lista) {
            if (s.startsWith(prefijo)) {
                n++;
            }
        }
        return n;
    }

    private static Remate remate(int id, Date fecha, String hora) {
        Remate remate = new Remate("Remate " + id, "", new SimpleDateFormat("yyyyMMdd").format(fecha), hora, "", "", "Lunes 1");
        remate.setId(id);
        return remate;
    }

    @Test
    public void aDownloadSetsRemindersThatNotifyOnceAndOpenMainActivity() throws Exception {
        descargar();
        List<String> lista = recordatorios();
        assertEquals(5, contar(lista, "Próximo remate: "));
        assertTrue(lista.toString(), lista.contains("Esta comenzando!: Remate de lanares " + diaYMes(12) + ", 10:00 hs"));
        assertEquals(0, contar(lista, "Esta comenzando!: Remate de reproductores"));

        ScheduledAlarm alarma = alarmas.getScheduledAlarms().get(0);
        alarmas.fireAlarm(alarma);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notificacion = shadowOf(notificaciones).getNotification(1);
        assertEquals(shadowOf(alarma.operation).getSavedIntent().getStringExtra("message"),
                shadowOf(notificacion).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());

        notificaciones.cancelAll();
        alarma.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notificaciones).getNotification(1));
    }

    @Test
    public void aNewDownloadCancelsTheRemindersOfRematesNoLongerListed() throws Exception {
        descargar();
        descargar(AppTestSupport.datos("9\t\tUno\ta\t\t\tN\tN\tN\tN\tN\tN\t\t\t"));
        assertEquals(1, alarmas.getScheduledAlarms().size());
        assertEquals(1, contar(recordatorios(), "Próximo remate: Uno"));
    }

    private static String diaYMes(int dias) {
        Date fecha = new Date(System.currentTimeMillis() + dias * 86400000L);
        String dia = new SimpleDateFormat("EEEE d", new java.util.Locale("es")).format(fecha);
        return Character.toUpperCase(dia.charAt(0)) + dia.substring(1) + " "
                + Utils.getMesFromInt(Integer.parseInt(new SimpleDateFormat("MM").format(fecha)));
    }

    @Test
    public void bootSetsTheStoredRemindersAgain() throws Exception {
        descargar();
        int antes = alarmas.getScheduledAlarms().size();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarma : alarmas.getScheduledAlarms()) {
            manager.cancel(alarma.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(antes, alarmas.getScheduledAlarms().size());
        assertEquals(5, contar(recordatorios(), "Próximo remate: "));
    }

    @Test
    public void aPushPostsItsMessageThatOpensMainActivity() {
        Intent push = new Intent(app, GCMPushReceiverService.class)
                .putExtra("from", "remates").putExtra("message", "Nuevo remate publicado");
        Robolectric.buildService(GCMPushReceiverService.class, push).create().startCommand(0, 1);

        Notification notificacion = shadowOf(notificaciones).getNotification(0);
        assertEquals("Nuevo remate publicado", shadowOf(notificacion).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutPlayServicesStartShowsGooglesErrorNotification() throws Exception {
        descargar();
        assertEquals(1, shadowOf(notificaciones).size());
        assertTrue(servidor.tokens().isEmpty());
    }

    @Test
    public void registrationSendsKeepsAndBroadcastsTheToken() throws Exception {
        servidor = AppTestSupport.servidor(AppTestSupport.DATOS);
        final List<String> recibidos = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recibidos.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("RegistrationSuccess"));

        Robolectric.buildIntentService(GCMRegistrationIntentService.class,
                new Intent(app, GCMRegistrationIntentService.class)).create().handleIntent();
        AppTestSupport.esperar(() -> !servidor.tokens().isEmpty() && !recibidos.isEmpty());

        String token = Utils.getDeviceToken(app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE));
        assertTrue(!token.isEmpty());
        assertEquals(token, recibidos.get(0));
        Map<String, String> enviado = servidor.tokens().get(0);
        assertEquals(token, enviado.get("device_token"));
        assertEquals("android", enviado.get("device_type"));
    }

    @Test
    public void remindSetsTheDayBeforeReminderAndTheStartAlertFifteenMinutesAhead() {
        long ahora = System.currentTimeMillis();
        Utils.remind(app, remate(1, new Date(ahora + 3 * 86400000L), new SimpleDateFormat("HH:mm").format(new Date(ahora + 3 * 86400000L))));
        List<ScheduledAlarm> lista = alarmas.getScheduledAlarms();
        assertEquals(2, lista.size());
        long dia = SystemClock.elapsedRealtime() + 2 * 86400000L;
        long comienzo = SystemClock.elapsedRealtime() + 3 * 86400000L - 900000L;
        assertEquals(dia, lista.get(0).getTriggerAtMs());
        assertTrue(Math.abs(lista.get(1).getTriggerAtMs() - comienzo) < 61000);
    }

    @Test
    public void remindFloorsLateAlertsToOneSecondAndSkipsPastOrTimelessOnes() {
        long ahora = System.currentTimeMillis();
        Date enDiezMinutos = new Date(ahora + 600000L);
        Utils.remind(app, remate(2, enDiezMinutos, new SimpleDateFormat("HH:mm").format(enDiezMinutos)));
        for (ScheduledAlarm alarma : alarmas.getScheduledAlarms()) {
            assertEquals(SystemClock.elapsedRealtime() + 1000, alarma.getTriggerAtMs());
        }
        assertEquals(2, alarmas.getScheduledAlarms().size());

        Utils.remind(app, remate(3, new Date(ahora - 86400000L), "10:00"));
        Utils.remind(app, remate(4, new Date(ahora + 86400000L), ""));
        assertEquals(3, alarmas.getScheduledAlarms().size());
        assertEquals(0, contar(recordatorios(), "Esta comenzando!: Remate 4"));
    }

    @Test
    public void minutesBetweenCountsSixtyAnHour() {
        assertEquals(2 * 24 * 60, Utils.minutesBetween(new GregorianCalendar(2026, Calendar.JULY, 10, 9, 30).getTime(),
                new GregorianCalendar(2026, Calendar.JULY, 12, 9, 30).getTime()));
    }

    @Test
    public void notificationReceiverShowsEachRemateAndKindOnce() {
        NotificationReceiver receiver = new NotificationReceiver();
        receiver.onReceive(app, new Intent().putExtra("remateId", "7").putExtra("title", "Próximo remate").putExtra("message", "a"));
        receiver.onReceive(app, new Intent().putExtra("remateId", "7").putExtra("title", "Esta comenzando!").putExtra("message", "b"));
        receiver.onReceive(app, new Intent().putExtra("remateId", "7").putExtra("title", "Próximo remate").putExtra("message", "c"));

        assertEquals("b", shadowOf(shadowOf(notificaciones).getNotification(1)).getContentText());
        assertEquals("100007,200007", Utils.obtenerStringDeSharedPreferences(app, "notificaciones_remates_ids_2", "").replaceFirst("^,", ""));
    }
}
