/*
 * Static helpers for the app's Android plumbing: preference storage, notification alarms for
 * upcoming auctions (Remate), date arithmetic, bitmap scaling and device-token registration. The
 * preference getters and setters all open the same private file named by
 * R.string.preference_file_key, so a value saved by one overload is read back by the matching
 * getter with the same key. remind() turns an auction's yyyyMMdd date and optional HH:mm time into
 * up to two AlarmManager broadcasts to NotificationReceiver, using daysBetween() and getDatePart()
 * to count whole days. A group of static fields keeps in-memory state for the process lifetime
 * through plain getters and setters.
 */
package com.galravan.zambranoremates.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.galravan.zambranoremates.NotificationReceiver;
import com.galravan.zambranoremates.R;
import com.galravan.zambranoremates.dominio.Remate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utils {


    /**
     * Base request codes for the two alarm kinds; remind() adds the auction id to each, so codes
     * for different auctions stay distinct and the two ranges don't overlap while ids stay below
     * 100000.
     */
    public static int requestCodeNotification = 100000;
    public static int requestCodeNotificationTime = 200000;

    /**
     * Held only in memory, these values reset when the process ends; nothing here persists them.
     */
    private static boolean hotspotRunning;
    private static Intent serviceIntent;
    private static String ssid, key;
    private static int signalLevel = 0;

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String PREFS_NAME = "TokenStore";

    public static float latitud = 0;
    public static float longitud = 0;
    public static final String BROADCAST_ACTION_LIST_UPDATED = "com.galravan.tramituy.listupdated";
    public static final String BROADCAST_ACTION_PUSH_UPDATE = "com.galravan.tramituy.pushupdated";


    /**
     * Private constructor, since the class only offers static members.
     */
    private Utils(){

    }


    public static void guardarEnSharedPreferences(Context context, String valor, String key){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key,valor);
        // commit() writes synchronously, so the value is on disk when the method returns; the same
        // holds for the other two overloads.
        editor.commit();
    }
    public static void guardarEnSharedPreferences(Context context, boolean valor, String key){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key,valor);
        editor.commit();
    }
    public static void guardarEnSharedPreferences(Context context, int valor, String key){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key,valor);
        editor.commit();
    }

    public static String obtenerStringDeSharedPreferences(Context context, String key, String defValue){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getString(key,defValue);
    }
    public static int obtenerIntDeSharedPreferences(Context context,String key,int defValue){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getInt(key,defValue);
    }

    public static boolean obtenerBooleanDeSharedPreferences(Context context,String key,boolean defValue){
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key,defValue);
    }

    /**
     * Returns true once an "IdUsuario" int other than the -1 default has been stored, i.e. after a
     * user id was saved.
     */
    public static boolean firstTimeYaLogeado(Context context){
        Log.i("UserId",""+Utils.obtenerIntDeSharedPreferences(context, "IdUsuario", -1));
        return Utils.obtenerIntDeSharedPreferences(context, "IdUsuario", -1) != -1;
    }


    /**
     * Returns true whenever the host name resolves; any lookup exception leaves it false. It does
     * network I/O, so it blocks the calling thread.
     */
    public static boolean isInternetAvailable() {
        boolean response = false;
        try {
            response = !InetAddress.getByName("google.com").equals("");
        } catch (Exception e) {
        }
        return response;
    }

    public static String getTipoTramiteSegunId(int idTipoTramite){
       return "Registro de Obras";
    }

    public static String getSsid() {
        return ssid;
    }

    public static void setSsid(String ssid) {
        Utils.ssid = ssid;
    }

    public static String getKey() {
        return key;
    }

    public static void setKey(String key) {
        Utils.key = key;
    }

    public static int getSignalLevel() {
        return signalLevel;
    }

    public static void setSignalLevel(int signalLevel) {
        Utils.signalLevel = signalLevel;
    }

    public static boolean isHotspotRunning() {
        return hotspotRunning;
    }

    public static void setHotspotRunning(boolean hotspotRunning) {
        Utils.hotspotRunning = hotspotRunning;
    }

    public static Intent getServiceIntent() {
        return serviceIntent;
    }

    public static void setServiceIntent(Intent serviceIntent) {
        Utils.serviceIntent = serviceIntent;
    }



    /**
     * Maps 1 to 12 to Spanish month names; any other value, including the 0 remind() uses when
     * parsing fails, falls back to "Enero".
     */
    public static String getMesFromInt(int numeroMes){
        String mes="";
        switch (numeroMes){
            case 1:
                mes="Enero";
                break;
            case 2:
                mes="Febrero";
                break;
            case 3:
                mes="Marzo";
                break;
            case 4:
                mes="Abril";
                break;
            case 5:
                mes="Mayo";
                break;
            case 6:
                mes="Junio";
                break;
            case 7:
                mes="Julio";
                break;
            case 8:
                mes="Agosto";
                break;
            case 9:
                mes="Setiembre";
                break;
            case 10:
                mes="Octubre";
                break;
            case 11:
                mes="Noviembre";
                break;
            case 12:
                mes="Diciembre";
                break;
            default:
                mes="Enero";
                break;
        }

        return mes;
    }


    /**
     * Cancels the broadcast registered under the base request code, and both alarms of each
     * auction id that remind() recorded under "alarmas_remates_ids", with the same receiver and
     * flags; any exception from the cancel is swallowed.
     */
    public static void cancelAllAlarms(Context context){
        Intent alarmIntent = new Intent(context, NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodeNotification, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(pendingIntent);
            for (String id : obtenerStringDeSharedPreferences(context, "alarmas_remates_ids", "").split(",")) {
                if (!id.isEmpty()) {
                    alarmManager.cancel(PendingIntent.getBroadcast(context, requestCodeNotification + Integer.parseInt(id), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    alarmManager.cancel(PendingIntent.getBroadcast(context, requestCodeNotificationTime + Integer.parseInt(id), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
            guardarEnSharedPreferences(context, "", "alarmas_remates_ids");
        }catch (Exception e){

        }
    }

    public static void remind(Context context, Remate remate){


        //Este metodo lanza la alarma de la notificacion si el remate esta para los proximos dias, si es el dia del remate actual actualiza el link vivo con el del recently watching
        String format="yyyyMMdd";
        // Both dates go through this yyyyMMdd format, so only the calendar day counts here; the
        // time is handled later.
        SimpleDateFormat sdf=new SimpleDateFormat(format);
        try {
            Date date=sdf.parse(remate.getOrden());
            // Formatting and re-parsing the current time strips it to midnight, so today compares
            // as equal to an auction dated today.
            Date now=sdf.parse(sdf.format(new Date()));

            // Gives -1 when the auction day is already past, 0 for today, otherwise the count of
            // whole days ahead.
            long dateBetween=Utils.daysBetween(now,date);

                // On the auction day, stores a live-stream URL under "UrlRecentVivo", chosen by
                // the first flag that is set; when no flag matches and the auction has no vivoweb
                // URL, the stored value is left unchanged.
                if(dateBetween==0){
                    //HOY ES RECENTLY VIDEO

                    if(remate.isCampotv() || remate.isCampotvweb() ){
                        Utils.guardarEnSharedPreferences(context,"http://www.campotv.tv","UrlRecentVivo");
                    }
                    else if(remate.isGzhd() || remate.isVivoweb() ){
                        Utils.guardarEnSharedPreferences(context,"http://video.example/canal","UrlRecentVivo");
                    }
                    else if(remate.isGrupo_uno() ){
                        Utils.guardarEnSharedPreferences(context,"https://rematesagrouno.com/","UrlRecentVivo");
                    }
                    else if(remate.isPlaza_rural()) {
                        Utils.guardarEnSharedPreferences(context,"http://hostevideo.com/moplay.html","UrlRecentVivo");
                    }
                    else if(remate.getVivoweb_url()!=null && !remate.getVivoweb_url().equals("")){
                        Utils.guardarEnSharedPreferences(context,remate.getVivoweb_url(),"UrlRecentVivo");
                    }


                }


            // Past auctions (-1) get no alarms at all.
            if(dateBetween>=0) {
                // Pulling the count back by one makes the reminder fire a day early. Example: 3
                // days ahead becomes 2, giving 172800 seconds from now, measured from the current
                // time of day rather than midnight.
                if(dateBetween>0)
                    dateBetween--;


                //Se convierte a segundos el tiempo que falta para el dia del remate.
                long segundosHastaAlarma =dateBetween*24*60*60;

                // For an auction today the delay would be 0, so it becomes 1 second and the
                // reminder fires almost at once.
                if(dateBetween==0&&segundosHastaAlarma==0)
                    segundosHastaAlarma=1;

                Intent alarmIntent = new Intent(context, NotificationReceiver.class);


                String when="";
                if(remate.getDiaLetra()!=null&&!remate.getDiaLetra().isEmpty()) {
                    when += remate.getDiaLetra();
                    int mes=0;
                    try{
                        // Characters 4 to 6 of the yyyyMMdd date are the month, e.g. "07" gives 7
                        // and "Julio"; a short or non-numeric date leaves 0.
                        mes=Integer.parseInt(remate.getOrden().substring(4,6));
                    }catch (Exception e){

                    }

                    when+=" "+Utils.getMesFromInt(mes);
                    if(remate.getHora()!=null&&!remate.getHora().isEmpty())
                        when+=", " + remate.getHora() + " hs";
                }

                alarmIntent.putExtra("message", remate.getTitulo() + " " + when);
                alarmIntent.putExtra("title", "Próximo remate");
                alarmIntent.putExtra("remateId", "" + remate.getId());




                // FLAG_UPDATE_CURRENT with a per-auction code means calling remind() again for the
                // same auction replaces its earlier day reminder instead of adding another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodeNotification+remate.getId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME_WAKEUP counts from device boot, so the delay is added to
                // elapsedRealtime() and is unaffected by wall-clock changes.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+(1000*segundosHastaAlarma),pendingIntent);
                // Recorded so that cancelAllAlarms() can cancel this auction's alarms.
                guardarEnSharedPreferences(context, obtenerStringDeSharedPreferences(context, "alarmas_remates_ids", "") + "," + remate.getId(), "alarmas_remates_ids");


                //************************INICIA LAS NOTIFICACIONES 15MIN ANTES*************************************
                if(remate.getHora()==null||remate.getHora().isEmpty())
                    return;


                String format2="yyyyMMdd HH:mm";
                SimpleDateFormat sdf2 = new SimpleDateFormat(format2);

                // Parses the date and the hora in HH:mm form together to get the exact start; if
                // this parse fails, the catch below skips the second alarm while the day reminder
                // is already set.
                Date date2 = sdf2.parse(remate.getOrden()+" "+remate.getHora());
                long diff = date2.getTime() - new Date().getTime();


                //une fecha del remate con la hora del remate para obtener la fecha exacta, luego compara con la fecha actual en una diferencia de milisegundos
                //la cual convierte a segundos para añadirlos prox al alarmservice con el elapsedrealtime.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

                // If the start time has already passed, no "starting" alarm is set.
                if(seconds<0)
                    return;

                // 900 seconds moves the alarm to 15 minutes before the start. Example: an auction
                // 20 minutes away gives 1200 - 900 = 300 seconds; one 10 minutes away gives -300,
                // which the next check raises to 1 second.
                seconds-=900;


                if(seconds<=0)
                    seconds=1;


                Intent alarmIntent2 = new Intent(context, NotificationReceiver.class);
                alarmIntent2.putExtra("message", remate.getTitulo() + " " + when);
                alarmIntent2.putExtra("title", "Esta comenzando!");
                alarmIntent2.putExtra("remateId", "" + remate.getId());


                // Uses the second code range so this alarm does not replace the day reminder
                // registered above for the same auction.
                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, requestCodeNotificationTime + remate.getId(), alarmIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                long tiempoTotal=SystemClock.elapsedRealtime()+ (1000*seconds);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,tiempoTotal ,pendingIntent2);
                Log.i("Notificacion","se guardo con diferencia segundos "+seconds+" y en total " + tiempoTotal);

            }


        }catch (Exception e){
            // Any parse or scheduling exception is only printed, so callers never see a failure
            // from remind().
            e.printStackTrace();
        }

    }


    /**
     * Counts forward one calendar day at a time from start to end after both are cut to midnight,
     * so times of day are ignored; it gives -1 when start is later, and 0 for the same day.
     * Runtime grows with the gap in days.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        long daysBetween = 0;

        Calendar sDate = getDatePart(startDate);
        Calendar eDate = getDatePart(endDate);
        if (sDate.after(eDate)) {
            daysBetween=-1;
        }
        else {
            while (sDate.before(eDate)) {
                sDate.add(Calendar.DAY_OF_MONTH, 1);
                daysBetween++;
            }
        }

        return daysBetween;
    }



    /**
     * Both dates are cut to midnight by getDatePart() before counting, so any time of day in the
     * inputs has no effect and each hour between them counts 60 minutes; a later start gives -1.
     */
    public static long minutesBetween(Date startDate, Date endDate) {
        long minutesBetween = 0;
        Calendar sDate = getDatePart(startDate);
        Calendar eDate = getDatePart(endDate);

        if (sDate.after(eDate)) {
            minutesBetween=-1;
        }
        else {
            while (sDate.before(eDate)) {
                sDate.add(Calendar.HOUR_OF_DAY, 1);
                minutesBetween += 60;
            }
            while (sDate.before(eDate)) {
                sDate.add(Calendar.MINUTE, 1);
                minutesBetween++;
            }
        }

        return minutesBetween;
    }
    /**
     * Uses the default time zone and locale of Calendar.getInstance(), so "midnight" is local
     * midnight.
     */
    public static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }


    /**
     * Divides both sides by scaleRatio with integer division, e.g. 300x200 with ratio 2 gives
     * 150x100; a ratio of 0 throws ArithmeticException. The decoded original is recycled after
     * scaling, so only the returned bitmap stays usable; with a ratio of 1 scaling returns the
     * original itself, which is then kept.
     */
    public static Bitmap flattenImageToBitmap(Resources res,int drawableResource,int scaleRatio){
        Bitmap unscaledBitmap = BitmapFactory.decodeResource(res,drawableResource);

        Bitmap bitmap = Bitmap.createScaledBitmap(unscaledBitmap, unscaledBitmap.getWidth()/scaleRatio, unscaledBitmap.getHeight()/scaleRatio, true);
        if (bitmap != unscaledBitmap)
            unscaledBitmap.recycle();
        return bitmap;
    }

    /**
     * Writes to the SharedPreferences passed in, not to the preference_file_key file the other
     * helpers use; getDeviceToken reads the same "deviceToken" key and returns "" when it was
     * never stored.
     */
    public static void persistStorage(SharedPreferences settings,String ts){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("deviceToken", ts);
        editor.commit();
    }
    public static String getDeviceToken(SharedPreferences settings){
        return settings.getString("deviceToken","");
    }

    /**
     * Sends the token and the device type as form parameters in an asynchronous POST; the call
     * returns at once.
     */
    public static void saveDeviceTokenToServer(String token) {
        AsyncHttpClient cliente=new AsyncHttpClient();
        RequestParams params=new RequestParams();
        params.put("device_token",token);
        params.put("device_type","android");

        cliente.post("http://www.remates.example/home/push/savetoken",params,new AsyncHttpResponseHandler(){

            // Both callbacks are empty, so the outcome of the upload is ignored and nothing is
            // retried or recorded.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }
}
