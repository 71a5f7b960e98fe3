/*
 * Binds a list of Remate items to RecyclerView rows that show an image, a title, a day-and-month
 * label and a broadcast badge. The adapter keeps its Context for two jobs: resolving the theme's
 * selectable background once in the constructor, and starting activities when something is tapped.
 * Each bind stores the item id in the ViewHolder. Tapping the row then opens RemateDetailActivity
 * with that id and type 0, while tapping the badge opens a web page chosen by the item's flags.
 * setNewValues only swaps the backing list and does not notify the RecyclerView, so callers must
 * request a refresh afterwards.
 */
package com.galravan.zambranoremates.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.galravan.zambranoremates.dominio.Remate;
import com.galravan.zambranoremates.utils.Utils;

import java.util.List;

public class AdapterRemates extends RecyclerView.Adapter<AdapterRemates.ViewHolder> {

    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    private List<Remate> mValues;
    private Context context;

    public AdapterRemates(Context context, List<Remate> items) {
        // Resolves selectableItemBackground once here, so every inflated row gets the theme's
        // touch-feedback drawable without looking up the attribute for each row.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        mValues = items;
        this.context = context;
    }

    public void setNewValues(List<Remate> newValues) {
        mValues = newValues;
    }

    /**
     * Indexes whatever list is current, so a position taken before a setNewValues call may point
     * at a different item or be out of range.
     */
    public Remate getValueAt(int position) {
      return mValues.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_remates, parent, false);
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Remate remate = mValues.get(position);
        // The row's click handler passes this id to the detail screen; it must be rewritten on
        // every bind because holders are reused for other items.
        holder.mBoundId = remate.getId();

        // Month 0 is the fallback when orden does not yield a month.
        int mesRemate = 0;

        try{
            // Characters 4 and 5 of orden are read as the month, so "20170315" gives "03", which
            // is 3. A shorter or non-numeric orden throws, the exception is caught, and only the
            // title is logged.
            mesRemate = Integer.parseInt(remate.getOrden().substring(4, 6));
        }catch(Exception ex){
            Log.i("Error Orden", remate.getTitulo());
        }

        holder.mTxtTitulo.setText(remate.getTitulo());
        String orden = remate.getOrden();

        // Only the last two characters are kept as the day, so "20170315" becomes "15" and the
        // label reads "15 " plus the month name for 3; an orden of two characters or fewer is
        // shown whole.
        if(orden.length() > 2){
            orden = orden.substring(orden.length() - 2);
        }

        holder.mTxtFecha.setText(orden + " " + Utils.getMesFromInt(mesRemate));

        // Glide shows the placeholder, loads a thumbnail at 20% size first, caches the original
        // source data on disk, and skips animation so a recycled view swaps images directly.
        Glide.with(holder.mView.getContext())
          .load(remate.getUrlImagen())
          .dontAnimate()
          .placeholder(R.drawable.placeholder_2)
          .thumbnail(0.2f)
          .diskCacheStrategy(DiskCacheStrategy.SOURCE)
          .into(holder.mImageView);


        // Clears the badge first because the holder may have shown another item; without this, an
        // item with no flag set would keep the previous item's badge.
        holder.mImageViewTV.setImageResource(0);

        // The first true flag wins, so this order decides the badge when several flags are set;
        // the last branch reuses the gzhd icon.
        if(remate.isCampotv()){
            holder.mImageViewTV.setImageResource(R.drawable.campotv);
        }
        else if(remate.isCampotvweb()){
            holder.mImageViewTV.setImageResource(R.drawable.campoweb);
        }
        else if(remate.isGzhd()){
            holder.mImageViewTV.setImageResource(R.drawable.gzhd);
        }
        else if(remate.isVivoweb()){
            holder.mImageViewTV.setImageResource(R.drawable.vivoweb);
        }
        else if(remate.isGrupo_uno() || remate.isPlaza_rural() ||
          (remate.getVivoweb_url() != null && !remate.getVivoweb_url().equals(""))){
            holder.mImageViewTV.setImageResource(R.drawable.gzhd);
        }

        // Each bind replaces the previous listener with one that captures this item. Its checks
        // follow nearly the same order as the badge chain, and an item that matches none of them
        // does nothing when tapped. Because the badge has its own listener, a tap on it does not
        // open the detail screen.
        holder.mImageViewTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(remate.isCampotv() || remate.isCampotvweb()){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.campotv.tv"));
                    context.startActivity(browserIntent);
                }
                else if(remate.isGzhd() || remate.isVivoweb()){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.canalexpo.tv/zambrano"));
                    context.startActivity(browserIntent);
                }
                else if(remate.isGrupo_uno()){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rematesagrouno.com/"));
                    context.startActivity(browserIntent);
                }
                else if(remate.isPlaza_rural()){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hostevideo.com/moplay.html"));
                    context.startActivity(browserIntent);
                }
                else if(remate.getVivoweb_url() != null && !remate.getVivoweb_url().equals("")){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(remate.getVivoweb_url()));
                    context.startActivity(browserIntent);
                }
            }
        });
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
        public final ImageView mImageViewTV;
        /**
         * Set in onBindViewHolder and read in onClick.
         */
        public int mBoundId;
        /**
         * This is the adapter's context rather than the row's, and it is used to start the detail
         * screen.
         */
        public Context parentContext;

        public ViewHolder(View view, Context parentContext) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.list_remates_imagen);
            mTxtTitulo = (TextView) view.findViewById(R.id.list_nombre);
            mTxtFecha = (TextView) view.findViewById(R.id.list_fecha_remate);
            mImageViewTV = (ImageView) view.findViewById(R.id.img_tv);

            this.parentContext = parentContext;

            view.setOnClickListener(this);
        }

        @Override
        public String toString() {
            return mTxtTitulo.getText().toString();
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(parentContext, RemateDetailActivity.class);
            intent.putExtra("REMATE_ID", mBoundId);
            // Type 0 marks items from this list; AdapterResultadosRemates sends the same extras
            // with type 1.
            intent.putExtra("REMATE_TIPO", 0);
            parentContext.startActivity(intent);
        }
    }
}
