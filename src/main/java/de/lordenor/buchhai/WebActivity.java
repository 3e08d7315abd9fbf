/*
 * Shows an offer's page at its portal inside the app: the "Platform" extra becomes the toolbar
 * title, the "URL" extra is loaded into the WebView, and the toolbar's navigation icon closes the
 * screen.
 */
package de.lordenor.buchhai;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Zeigt die Seite des Angebots beim Portal; Extras "URL" und "Platform" aus BookViewActivity
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.web_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar here only because setSupportActionBar ran just
        // before.
        getSupportActionBar().setTitle(getIntent().getStringExtra("Platform"));

        // Backward-Navigation
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Weiterleitungen bleiben in der WebView
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is off by default in a WebView and is switched on here for the portal pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
