package com.galravan.zambranoremates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galravan.zambranoremates.utils.Utils;

import java.nio.charset.Charset;

/**
 * Shows the company info HTML cached in SharedPreferences and reloads it whenever the remate list
 * is refreshed.
 */
public class EmpresaFragment extends Fragment {

    NestedScrollView layout;
    WebView webview;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        layout = (NestedScrollView)inflater.inflate(R.layout.fragment_hotspot_list, container,false);

        webview = (WebView)layout.findViewById(R.id.webview_html);

        cargarPagina();

        return layout;
    }

    /**
     * Fires on the "listupdated" broadcast sent once MainActivity has rebuilt the database, so the
     * page shows the newly saved company info.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            cargarPagina();
        }
    };

    @Override
    public void onPause() {
        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        getActivity().registerReceiver(broadcastReceiver,
                new IntentFilter(Utils.BROADCAST_ACTION_LIST_UPDATED));
        super.onResume();
    }

    /**
     * An empty preference yields an empty page rather than an error. The content is loaded as data
     * with an explicit UTF-8 charset so accented characters render correctly, base64-encoded so
     * that a '#' or '%' in it is not read as part of a URL.
     */
    private void cargarPagina(){
        String contenidoPagina = Utils.obtenerStringDeSharedPreferences(getActivity(),"info_empresa","");
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        webview.loadData(Base64.encodeToString(contenidoPagina.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT),
                "text/html; charset=utf-8", "base64");
    }
}
