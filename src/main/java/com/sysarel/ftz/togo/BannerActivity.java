/*
 * Shows a WebView that loads the URL passed in the intent extra "url". The plain WebViewClient
 * keeps followed links inside this view instead of handing them to a browser.
 */
package com.sysarel.ftz.togo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BannerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);

        WebView banner_wb = findViewById(R.id.banner_wb);
        banner_wb.setWebViewClient(new WebViewClient());
        banner_wb.loadUrl(getIntent().getStringExtra("url"));
    }
}
