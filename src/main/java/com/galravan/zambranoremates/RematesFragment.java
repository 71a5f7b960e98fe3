/*
 * Shows the upcoming remates from the database in a RecyclerView built in code, switchable between
 * a one-column list and a two-column staggered grid. crearAdapter and recargar are the hooks a
 * subclass overrides to show another table. onCreateView calls crearAdapter with the hosting
 * MainActivity's helper, and a receiver registered only between onResume and onPause calls
 * recargar when Utils.BROADCAST_ACTION_LIST_UPDATED arrives. The chosen layout is kept in
 * currentLayout and reapplied each time the view is created.
 */
package com.galravan.zambranoremates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galravan.zambranoremates.adapters.AdapterRemates;
import com.galravan.zambranoremates.dominio.LayoutType;
import com.galravan.zambranoremates.utils.DBHelper;
import com.galravan.zambranoremates.utils.LayoutSwitchable;
import com.galravan.zambranoremates.utils.Utils;

/**
 * Lists the upcoming remates stored in the database, as a list or a staggered grid, and reloads
 * them when MainActivity has rebuilt the database.
 */
public class RematesFragment extends Fragment implements LayoutSwitchable {

    RecyclerView recyclerView;
    /**
     * Starts as a list and lives on the fragment, not the view, so a recreated view gets the last
     * choice back through aplicarLayout.
     */
    private LayoutType currentLayout = LayoutType.LIST_VIEW;
    private AdapterRemates adapter;

    /**
     * Must both build the adapter and store it in the field that recargar updates, so recargar
     * only works after onCreateView.
     */
    protected RecyclerView.Adapter crearAdapter(DBHelper helper) {
        adapter = new AdapterRemates(getActivity(), helper.getRematesRuntimeDao().queryForAll());
        return adapter;
    }

    protected void recargar(DBHelper helper) {
        adapter.setNewValues(helper.getRematesRuntimeDao().queryForAll());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setAdapter(crearAdapter(((MainActivity) getActivity()).getHelper()));
        aplicarLayout();
        return recyclerView;
    }

    /**
     * Registered only while the fragment is resumed, so a broadcast sent while it is paused is
     * missed and not replayed later.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            recargar(((MainActivity) getActivity()).getHelper());
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        getActivity().registerReceiver(broadcastReceiver,
                new IntentFilter(Utils.BROADCAST_ACTION_LIST_UPDATED));
        super.onResume();
    }

    @Override
    public void switchLayout() {
        // Toggles between the two types, e.g. LIST_VIEW becomes STAGGERED_VIEW and a second call
        // brings back LIST_VIEW.
        currentLayout = currentLayout == LayoutType.LIST_VIEW ? LayoutType.STAGGERED_VIEW : LayoutType.LIST_VIEW;
        aplicarLayout();
    }

    @Override
    public LayoutType getCurrentLayout() {
        return currentLayout;
    }

    private void aplicarLayout() {
        // switchLayout may run before onCreateView; the choice is still recorded and applied when
        // the view is created.
        if (recyclerView == null) {
            return;
        }
        if (currentLayout == LayoutType.LIST_VIEW) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }
    }
}
