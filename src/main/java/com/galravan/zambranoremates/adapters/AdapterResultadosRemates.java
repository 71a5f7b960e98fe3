/*
 * Binds ResultadoRemate items to the same row layout the auction list uses, showing the image,
 * title and day-and-month label but no badge. onBindViewHolder stores each item's id in its
 * ViewHolder, and tapping the row opens RemateDetailActivity with that id and type 1. The
 * constructor resolves the theme's selectable background once, and onCreateViewHolder applies it
 * to every row. setNewValues only swaps the list, so callers must notify the adapter before any
 * rows change.
 */
package com.galravan.zambranoremates.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galravan.zambranoremates.R;
import com.galravan.zambranoremates.RemateDetailActivity;
import com.galravan.zambranoremates.dominio.ResultadoRemate;
import com.galravan.zambranoremates.utils.Utils;

import java.util.List;

public class AdapterResultadosRemates extends RecyclerView.Adapter<AdapterResultadosRemates.ViewHolder> {

    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    private List<ResultadoRemate> mValues;
    private Context context;

    public AdapterResultadosRemates(Context context, List<ResultadoRemate> items) {
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        mValues = items;
        this.context = context;
    }

    public void setNewValues(List<ResultadoRemate> newValues) {
        mValues = newValues;
    }

    /**
     * Reads the current list, so positions are valid only against the list that was set last.
     */
    public ResultadoRemate getValueAt(int position) {
      return mValues.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.list_item_remates, parent, false);
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ResultadoRemate remate = mValues.get(position);
        holder.mBoundId = remate.getId();

        int mesRemate = 0;
        // Characters 4 and 5 of orden are the month, so "20170315" gives 3. Any failure here is
        // swallowed silently and the month stays 0.
        try{ mesRemate = Integer.parseInt(remate.getOrden().substring(4, 6)); }catch(Exception ex){}


        holder.mTxtTitulo.setText(remate.getTitulo());
        String orden = remate.getOrden();

        // Keeps the last two characters as the day, so "20170315" shows "15" followed by the month
        // name.
        if(orden.length() > 2){
            orden = orden.substring(orden.length() - 2);
        }

        holder.mTxtFecha.setText(orden + " " + Utils.getMesFromInt(mesRemate));

        // Glide shows the placeholder, loads a 20% thumbnail first, caches the original on disk,
        // and does not animate when the view is recycled.
        Glide.with(holder.mView.getContext())
          .load(remate.getUrlImagen())
          .dontAnimate()
          .placeholder(R.drawable.placeholder_2)
          .thumbnail(0.2f)
          .diskCacheStrategy(DiskCacheStrategy.SOURCE)
          .into(holder.mImageView);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTxtTitulo;
        public final TextView mTxtFecha;
        /**
         * Rewritten on every bind because holders are reused, and read by onClick.
         */
        public int mBoundId;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.list_remates_imagen);
            mTxtTitulo = (TextView) view.findViewById(R.id.list_nombre);
            mTxtFecha = (TextView) view.findViewById(R.id.list_fecha_remate);
            view.setOnClickListener(this);
        }

        @Override
        public String toString() {
            return mTxtTitulo.getText().toString();
        }

        @Override
        public void onClick(View v) {
            // Uses the context of the row view, the one that inflated it, instead of a context
            // stored by the adapter.
            Intent intent = new Intent(v.getContext(), RemateDetailActivity.class);
            intent.putExtra("REMATE_ID", mBoundId);
            // Type 1 marks result items; the auction list sends 0.
            intent.putExtra("REMATE_TIPO", 1);
            v.getContext().startActivity(intent);
        }
    }
}
