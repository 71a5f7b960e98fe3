/*
 * Reuses RematesFragment's view, layout switching and reload receiver, but fills the list from the
 * results table by overriding both adapter hooks with AdapterResultadosRemates.
 */
package com.galravan.zambranoremates;

import android.support.v7.widget.RecyclerView;

import com.galravan.zambranoremates.adapters.AdapterResultadosRemates;
import com.galravan.zambranoremates.utils.DBHelper;

/**
 * Lists the results of past remates; layout switching and reloading are RematesFragment's.
 */
public class ResultadosRematesFragment extends RematesFragment {

    /**
     * Hides the parent's private adapter; because both hooks are overridden, the parent's field
     * stays null in this subclass.
     */
    private AdapterResultadosRemates adapter;

    @Override
    protected RecyclerView.Adapter crearAdapter(DBHelper helper) {
        adapter = new AdapterResultadosRemates(getActivity(), helper.getResultadoRemateRuntimeDao().queryForAll());
        return adapter;
    }

    @Override
    protected void recargar(DBHelper helper) {
        adapter.setNewValues(helper.getResultadoRemateRuntimeDao().queryForAll());
    }
}
