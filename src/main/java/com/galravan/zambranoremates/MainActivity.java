/*
 * Hosts the main screen: a navigation drawer, a toolbar with a layout switcher, and a container
 * showing either the upcoming remates or their results. Until a load has succeeded, each resume
 * starts AgendasTask. That task fetches remates and results from the server on a background
 * thread, empties and rebuilds the local database through the ORMLite helper, and broadcasts
 * Utils.BROADCAST_ACTION_LIST_UPDATED so listening screens reload. A splash overlay covers the
 * screen while the task runs. Drawer items are dispatched by key to fragments, other apps or
 * WebViewActivity, and push registration starts when Google Play services is available.
 */
package com.galravan.zambranoremates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galravan.zambranoremates.adapters.NavListAdapter;
import com.galravan.zambranoremates.dominio.LayoutType;
import com.galravan.zambranoremates.dominio.NavItem;
import com.galravan.zambranoremates.dominio.NavItemType;
import com.galravan.zambranoremates.dominio.Remate;
import com.galravan.zambranoremates.dominio.ResultadoRemate;
import com.galravan.zambranoremates.gcm.GCMRegistrationIntentService;
import com.galravan.zambranoremates.utils.ConexionServidor;
import com.galravan.zambranoremates.utils.DBHelper;
import com.galravan.zambranoremates.utils.LayoutSwitchable;
import com.galravan.zambranoremates.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {


    /**
     * Receives the RegistrationSuccess and RegistrationError local broadcasts. It is registered in
     * onResume and unregistered in onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Hidden while the splash overlay covers the screen. It is shown again whenever AgendasTask
     * reaches onPostExecute.
     */
    private AppBarLayout appBar;
    //Flag para saber si ya hice la primer carga a la base
    private boolean cargadaInicial;
    /**
     * MenuItem para la cambiar el layout del menu de Agendas
     */
    private MenuItem layoutMenuItem;


    DrawerLayout mDrawerLayout;
    LinearLayout mDrawerView;
    ListView navList;
    Button btnSetting;
    NavListAdapter navListAdapter;

    ActionBarDrawerToggle mDrawerToggle;

    /**
     * The fragment the layout switcher acts on. It is set by loadRemates and loadRematesResultado,
     * so it is non-null from onCreate onward.
     */
    private LayoutSwitchable currentSwitchableLayout;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    private String mActivityTitle;
    RematesFragment rematesFragment;
    ResultadosRematesFragment resultadosRematesFragment;

    private LinearLayout layoutContainer;

    private LinearLayout progress;
    private ListView mDrawerList;
    /**
     * The load currently running, or null. Each new load cancels the task stored here before
     * replacing it.
     */
    private AgendasTask mAgendasTask;

    // HELPER DATABASE
    private DBHelper databaseHelper = null;

    /**
     * Releases the helper only if getHelper acquired one. Clearing the field makes a later
     * getHelper call acquire it again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Cancelling with interruption leaves cargadaInicial false, so the next onResume restarts the
     * load from the beginning.
     */
    @Override
    protected void onPause() {
        if(mAgendasTask != null){
            Log.i("Task", "Pause - Cancelando");
            mAgendasTask.cancel(true);
        }
        super.onPause();
        // LocalBroadcastManager drops every filter registered for this receiver, which undoes both
        // registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Only a successful AgendasTask sets cargadaInicial. A cancelled or failed load is
        // therefore retried on every resume, while a completed one is not fetched again when the
        // user returns.
        if(!cargadaInicial){
            Log.i("Task", "Resume - Relanzando");
            if(mAgendasTask != null)
                mAgendasTask.cancel(true);
            mAgendasTask = new AgendasTask();
            mAgendasTask.execute();
        }
        // The same receiver object is registered once per action. Its onReceive tells the two
        // apart by checking the action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("RegistrationSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("RegistrationError"));
    }

    /**
     * Gets the helper lazily, and onDestroy releases it. AgendasTask calls this from its
     * background thread to rebuild the database.
     */
    public DBHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DBHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        appBar = (AppBarLayout)findViewById(R.id.appbar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progress = (LinearLayout) findViewById(R.id.progress_bar);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(Utils.flattenImageToBitmap(getResources(),
                R.drawable.splash_flatten, 5));
        // View.setBackground exists only from API 16, so API 15 and below use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            progress.setBackgroundDrawable(bitmapDrawable);
        } else {
            progress.setBackground(bitmapDrawable);
        }

        ProgressBar spinner = (ProgressBar)findViewById(R.id.progress_bar_item);
        // MULTIPLY blends the spinner's indeterminate drawable with the given ARGB color instead
        // of replacing it.
        spinner.getIndeterminateDrawable().setColorFilter(0xFFBB1A19, PorterDuff.Mode.MULTIPLY);



        // Because this is false after a fresh creation, the first onResume always launches
        // AgendasTask.
        cargadaInicial = false;
        // Must run before onResume, which registers the receiver that this call creates.
        configurePushNotification();

        // Shows RematesFragment by default. layoutMenuItem is still null at this point, so the
        // switcher icon is left as inflated.
        loadRemates();

        initDrawerView();

    }

    /**
     * Builds the registration receiver, then checks Google Play services. On SUCCESS it starts
     * GCMRegistrationIntentService. On a user-recoverable error it posts the platform's error
     * notification. On any other error it does nothing.
     */
    private void configurePushNotification(){
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("RegistrationSuccess")) {
                    String token = intent.getStringExtra("token");
                } else if (intent.getAction().equals("RegistrationError")) {

                }
            }
        };
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());

        // Are we running on a device where we can get Google Push Notifications?
        if(resultCode != ConnectionResult.SUCCESS) {
            // No we cannot so display an error message
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Show an error notification
                GooglePlayServicesUtil.showErrorNotification(resultCode, this.getApplicationContext());
            }
        }
        else {
            // Yes we can so go ahead and register
            Intent intent = new Intent(MainActivity.this, GCMRegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Wires the drawer: the item list, the settings button that opens SettingsActivity, and the
     * toggle that makes the home button open and close the drawer.
     */
    private void initDrawerView(){
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mActivityTitle = getTitle().toString();

        mDrawerView = (LinearLayout) findViewById(R.id.drawer_view);

        navList = (ListView)findViewById(R.id.nav_list);
        btnSetting = (Button)findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);

            }
        });
        addDrawerItems();
        navList.setOnItemClickListener(new DrawerItemClickListener());
        // Passing null for the toolbar makes the toggle drive the support action bar set in
        // onCreate. The two overrides only defer to the base behaviour.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null, R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // The toggle must be the drawer's listener so that its indicator follows the open and
        // closed states.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu);

        // These make the home button visible and clickable, so its taps reach
        // mDrawerToggle.onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Each item's first argument is the key that selectItem matches on. The two SECOND_LEVEL
     * entries follow the Remates entry in list order.
     */
    private void addDrawerItems() {

        List<NavItem> navListItems = new ArrayList<NavItem>();
        navListItems.add(new NavItem("envivo","Remate en vivo",R.drawable.recurso_2,false,false,true, NavItemType.FIRST_LEVEL));
        navListItems.add(new NavItem("remates","Remates",R.drawable.recurso_3,false,false,false,NavItemType.FIRST_LEVEL));
        navListItems.add(new NavItem("prox","Proximos",R.drawable.recurso_3,false,true,true, NavItemType.SECOND_LEVEL));
        navListItems.add(new NavItem("result","Resultados",R.drawable.recurso_3,false,true,true, NavItemType.SECOND_LEVEL));
        navListItems.add(new NavItem("empresa","Empresa",R.drawable.recurso_10,false,false,true,NavItemType.FIRST_LEVEL));
        navListItems.add(new NavItem("contact","Contactos",R.drawable.recurso_4,false,false,true,NavItemType.FIRST_LEVEL));
        navListItems.add(new NavItem("clima","Clima",R.drawable.recurso_5,false,false,true,NavItemType.FIRST_LEVEL));
        navListItems.add(new NavItem("llamar","Llamar",R.drawable.recurso_6,false,false,true,NavItemType.FIRST_LEVEL));
        navListItems.add(new NavItem("escrib","Escribinos",R.drawable.recurso_7,false,false,true,NavItemType.FIRST_LEVEL));
        navListItems.add(new NavItem("zamprop","Inmobiliaria Demo",R.drawable.recurso_8,false,false,true,NavItemType.FIRST_LEVEL));
        navListItems.add(new NavItem("ofertas","Ofertas GZ",R.drawable.recurso_20,false,false,true,NavItemType.FIRST_LEVEL));
        navListAdapter = new NavListAdapter(this,navListItems);
        navList.setAdapter(navListAdapter);
    }


    /**
     * Reads the clicked row view's tag as the item key. A row without a tag would throw on
     * toString().
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.i("View Tag",view.getTag().toString());
            selectItem(view.getTag().toString(),position);
        }
    }

    /**
     * Dispatches on the item key. 'prox' and 'result' swap the fragment in the container, and
     * 'envivo', 'llamar' and 'escrib' hand off to other apps. The remaining keys open
     * WebViewActivity with either a URL or HTML taken from preferences. Any other key only runs
     * the two final steps.
     */
    private void selectItem(String tag,int position) {
        if(tag == "envivo"){
            // An empty or missing UrlRecentVivo preference means there is no live broadcast, so a
            // dialog is shown instead of opening a browser.
            String url = Utils.obtenerStringDeSharedPreferences(MainActivity.this,"UrlRecentVivo","");
            if(url.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.no_hay_vivo));
                builder.setMessage(getString(R.string.no_hay_vivo_description));
                builder.setNeutralButton("OK", null);
                builder.show();
            }else{
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }else if (tag == "prox"){
            loadRemates();
        }else if (tag == "result"){
            loadRematesResultado();
        }else if (tag == "empresa"){
            // The company page is passed as HTML text from the info_empresa preference, the same
            // value that EmpresaFragment renders.
            startWebViewForHtml(Utils.obtenerStringDeSharedPreferences(this,"info_empresa",""));
        }else if (tag == "contact"){
            startWebViewForUrl("http://www.remates-demo.example/home/contacto/");
        }else if (tag == "clima"){
            startWebViewForUrl("https://espanol.wunderground.com/global/stations/86580.html");
        }else if (tag == "llamar"){
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            String url = "tel:+59800000000";
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(dialIntent);
        }else if (tag == "escrib"){
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            String[] recipients = {"contacto@remates-demo.example"};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Choose an Email client"));
        }else if (tag == "zamprop"){
            startWebViewForUrl("http://inmobiliaria-demo.example/");
        }else if (tag == "ofertas"){
            startWebViewForUrl("http://www.ofertas-demo.example/ganado.php?t=vacuno");
        }
        // Runs for every key, including those that leave the app, so the tapped row stays checked
        // and the drawer closes.
        navList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerView);
    }

    /**
     * WebViewActivity receives either a URL extra or an HTML extra, and each helper sets only one
     * of the two.
     */
    private void startWebViewForUrl(String URL){

        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("URL", URL);
        startActivity(intent);
    }

    private void startWebViewForHtml(String HTML){

        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("HTML", HTML);
        startActivity(intent);
    }

    /**
     * Replaces whatever is in layout_container with a new RematesFragment and makes that fragment
     * the target of the layout switcher.
     */
    private void loadRemates(){
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction= fragmentManager.beginTransaction();
        rematesFragment = new RematesFragment();
        fragmentTransaction.replace(R.id.layout_container, rematesFragment,"Remates");
        fragmentTransaction.commit();
        getSupportActionBar().setTitle("Remates");

        // The icon is refreshed only after a first tap on the switcher has captured
        // layoutMenuItem. Before that, the icon stays as inflated.
        currentSwitchableLayout = rematesFragment;
        if (layoutMenuItem != null) {
            changeLayoutIconBasedOnCurrentLayout(layoutMenuItem);
        }
    }

    /**
     * Same steps as loadRemates, but for the results fragment, with its own tag and title.
     */
    private void loadRematesResultado(){
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction= fragmentManager.beginTransaction();
        resultadosRematesFragment = new ResultadosRematesFragment();
        fragmentTransaction.replace(R.id.layout_container, resultadosRematesFragment,"Remates Resultados");
        fragmentTransaction.commit();
        getSupportActionBar().setTitle("Resultados Remates");

        currentSwitchableLayout = resultadosRematesFragment;
        if (layoutMenuItem != null) {
            changeLayoutIconBasedOnCurrentLayout(layoutMenuItem);
        }
    }

    /**
     * The icon shows the layout the next tap switches to. LIST_VIEW gets the grid icon, and any
     * other LayoutType gets the list icon.
     */
    private void changeLayoutIconBasedOnCurrentLayout(MenuItem item) {
        LayoutType layoutType = currentSwitchableLayout.getCurrentLayout();
        if (layoutType == LayoutType.LIST_VIEW) {
            item.setIcon(R.drawable.grid_layout_2);
        } else {
            item.setIcon(R.drawable.list_layout_2);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The switcher toggles the current fragment and then redraws the icon from that fragment's
        // new layout. The first tap also stores this MenuItem so that later fragment swaps can
        // update it.
        if (item.getItemId() == R.id.layout_switcher) {
            currentSwitchableLayout.switchLayout();
            changeLayoutIconBasedOnCurrentLayout(item);
            if (layoutMenuItem == null) {
                layoutMenuItem = item;
            }
            return true;
        } else if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the layout_switcher item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.drawer_view, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either request code returning RESULT_OK restarts the full load even after an earlier
        // success. AgendasTask then empties the database before rebuilding it.
        if((requestCode == 1020 || requestCode == 5645)&& resultCode == RESULT_OK){
            //Borrar base y cargar app como si fuera la primera vez(Como cuando no hay cuenta registrada)
            cargadaInicial = false;
            if(mAgendasTask != null)
                mAgendasTask.cancel(true);
            mAgendasTask = new AgendasTask();
            mAgendasTask.execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Tarea que obtiene los remates y sus resultados del servidor y
     * vuelve a crear la base con ellos.
     */
    class AgendasTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Set only when the server returned a pair. doInBackground reads them back for the
         * rebuild.
         */
        List<Remate> listaRemates;
        List<ResultadoRemate> listaResultadosRemates;

        /**
         * Covers the screen with the splash overlay and hides the toolbar until onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("Task", "Pre Execute");
            progress.setVisibility(View.VISIBLE);
            appBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Returns TRUE when the server answered, FALSE when getRematesInfo gave null, and null
         * when anything threw. onPostExecute maps these to a refresh, a server-error dialog, and a
         * generic-error dialog respectively.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Log.i("Task", "Obteniendo Remates");
                Pair<List<Remate>,List<ResultadoRemate>> resultadoHistorial = ConexionServidor.getInstance().getRematesInfo(MainActivity.this);
                if(resultadoHistorial != null){
                    listaRemates =  resultadoHistorial.first;
                    listaResultadosRemates = resultadoHistorial.second;
                }
                // Skipped when onPause has cancelled the task in the meantime, so the stored data
                // is only replaced by a load still wanted. vaciarBase always runs before
                // crearBase.
                if(resultadoHistorial != null  && !this.isCancelled()){
                    getHelper().vaciarBase();
                    getHelper().crearBase(listaRemates,listaResultadosRemates,MainActivity.this);
                }
                return resultadoHistorial != null;
            } catch (Exception e) {
                // Any exception, whether from the server call or from the database rebuild, is
                // reported as null.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            Log.i("Task", "Post Execute");
            if (this.isCancelled()) {
            }else {
                // Success marks the load done. Both failure paths leave cargadaInicial false, so
                // the next resume retries.
                if (resultado != null) { //Comprobacion del Exception
                    if (resultado) { //Comprobacion de servidor contesto
                        // Must be a global broadcast, because EmpresaFragment listens through
                        // Activity.registerReceiver, which LocalBroadcastManager broadcasts do not
                        // reach.
                        sendBroadcast(new Intent(Utils.BROADCAST_ACTION_LIST_UPDATED));
                        cargadaInicial = true;
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                            appBar.setVisibility(View.VISIBLE);
                        }
                    } else { //Comprobacion de servidor contesto

                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                            appBar.setVisibility(View.VISIBLE);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getString(R.string.error_title));
                        builder.setMessage(getString(R.string.error_server));
                        builder.setNeutralButton("OK", null);
                        builder.show();
                    }
                } else {

                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                        appBar.setVisibility(View.VISIBLE);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.error_title));
                    builder.setMessage(getString(R.string.error_generic_error));
                    builder.setNeutralButton("OK", null);
                    builder.show();

                }

            }
            // Clearing the field means onPause finds no finished task to cancel.
            mAgendasTask = null;
        }

        @Override
        protected void onCancelled() {
            Log.i("Task", "Cancelled");
            // Only this task is cleared: onResume may already have put a new one in its place.
            if (mAgendasTask == this)
                mAgendasTask = null;
            super.onCancelled();
        }
    }
}
