/*
 * Opens the detail screen for one stored remate or remate result. onCreate reads an id and a type
 * from the launching intent, fetches the matching row through a DBHelper taken from
 * OpenHelperManager, and hands its fields to mostrar, which fills the title, a formatted date, the
 * image and the HTML body. The helper is acquired in onCreate and released in onDestroy, so each
 * getHelper here is paired with one releaseHelper.
 */
package com.galravan.zambranoremates;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galravan.zambranoremates.dominio.Remate;
import com.galravan.zambranoremates.dominio.ResultadoRemate;
import com.galravan.zambranoremates.utils.DBHelper;
import com.galravan.zambranoremates.utils.Utils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.nio.charset.Charset;

/**
 * Shows one remate ("REMATE_TIPO" 0) or result (1) read from the database by "REMATE_ID".
 */
public class RemateDetailActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy; the null check there ensures the helper is
     * released only once.
     */
    private DBHelper databaseHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remate_detail);

        // A missing extra gives id 0; when no row has the id, queryForId returns null and the
        // screen keeps its empty layout.
        int id = getIntent().getIntExtra("REMATE_ID", 0);
        databaseHelper = OpenHelperManager.getHelper(this, DBHelper.class);
        // Any REMATE_TIPO other than 1, including a missing one, reads the remates table.
        if (getIntent().getIntExtra("REMATE_TIPO", 0) == 1) {
            ResultadoRemate resultado = databaseHelper.getResultadoRemateRuntimeDao().queryForId(id);
            if (resultado != null) {
                mostrar(resultado.getTitulo(), resultado.getOrden(), resultado.getHora(),
                        resultado.getUrlImagen(), resultado.getHtml());
            }
        } else {
            Remate remate = databaseHelper.getRematesRuntimeDao().queryForId(id);
            if (remate != null) {
                mostrar(remate.getTitulo(), remate.getOrden(), remate.getHora(),
                        remate.getUrlImagen(), remate.getHtml());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * The date is shown as "day Month year", from orden in yyyyMMdd form, followed by the time
     * when the remate has one.
     */
    private void mostrar(String titulo, String orden, String hora, String urlImagen, String html) {
        setTitle(titulo);
        ((TextView) findViewById(R.id.detalle_titulo)).setText(titulo);

        // Starts as the raw orden so that any exception below leaves it unformatted: "20240315"
        // becomes "15 ", the name Utils.getMesFromInt gives for 3, then " 2024", while "2024"
        // fails at substring(6, 8) and is shown as "2024".
        String fecha = orden;
        try {
            fecha = orden.substring(6, 8) + " " + Utils.getMesFromInt(Integer.parseInt(orden.substring(4, 6)))
                    + " " + orden.substring(0, 4);
        } catch (Exception e) {
        }
        if (hora != null && !hora.isEmpty()) {
            fecha += ", " + hora + " hs";
        }
        ((TextView) findViewById(R.id.detalle_fecha)).setText(fecha);

        Glide.with(this)
                .load(urlImagen)
                .placeholder(R.drawable.placeholder_2)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into((ImageView) findViewById(R.id.detalle_imagen));

        WebView webView = (WebView) findViewById(R.id.detalle_html);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Encoding the UTF-8 bytes as base64 lets characters such as '#', '%' and accented letters
        // reach the WebView intact, since unencoded loadData content is read as URL syntax.
        webView.loadData(Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT),
                "text/html; charset=utf-8", "base64");
    }
}
