/*
 * Either shows the page named by the "URL" extra in a WebView that fills the screen, or, when
 * there is no extra, puts EmpresaFragment in the content area.
 */
package com.galravan.zambranoremates;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads the "URL" extra in a WebView; without it, shows the company info through EmpresaFragment.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("URL");
        if (url != null) {
            WebView webView = new WebView(this);
            // With a WebViewClient set, links are followed inside this WebView instead of being
            // handed to another app.
            webView.setWebViewClient(new WebViewClient());
            setContentView(webView);
            webView.loadUrl(url);
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new EmpresaFragment())
                    .commit();
        }
    }
}
