/*
 * Displays a web page in a WebView under a toolbar whose up arrow closes the screen. The page URL
 * and the title come from the "page" and "title" intent extras, and each one replaces its default
 * only when present. The title is set through Utilities.setTitle before loadUrl is called.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HelpActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.help_activity);
        setupActionBar();

        // Without extras this is the help screen
        String page = "https://www.sitefinder.example/mobile/help.php";
        // The two extras are checked separately, so a title without a page keeps the default page.
        String title = "Help";
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("page") != null)
                page = intent.getStringExtra("page");
            if (intent.getStringExtra("title") != null)
                title = intent.getStringExtra("title");
        }
        Utilities.setTitle(this, title);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(page);
    }

    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow and its finish() listener are wired only when the toolbar became the
        // support action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = (float) 1;
        applyOverrideConfiguration(config);
        super.attachBaseContext(newBase);
    }
}
