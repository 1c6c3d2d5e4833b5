/*
 * Hosts the secure browser screen. onCreate wires an ETWebView to an ETDownloadListener and to an
 * ETWebViewClient that reports page start and finish back here to show and hide the progress bar.
 * logEvent is static and records certificate logins to Firebase Analytics.
 */
package it.soltaria.mobile.dike.etbrowser.etweb;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.soltaria.mobile.dike.R;
import it.soltaria.mobile.dike.TLog;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManagerDike;

/**
 * Secure browser: an ETWebView that logs in with the device's certificate and hands its downloads
 * to ETDownloadListener. Loads the intent's uri, else the home page.
 */
public class ETBrowserActivity extends Activity implements ETWebViewClient.ETWebClientCallback {
    private static final String TAG = "ETBrowserActivity";
    /**
     * Static so that logEvent can reach it without an activity instance. It is set in onCreate, so
     * logEvent needs an ETBrowserActivity to have been created first.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etbrowser);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        progressBar = findViewById(R.id.progressBar);
        ETWebView webView = findViewById(R.id.webView);
        webView.setDownloadListener(new ETDownloadListener(BTManagerDike.getInstance(), this, webView));
        webView.setWebViewClient(new ETWebViewClient(this));
        Uri uri = getIntent().getData();
        // An intent without data opens BTManagerDike.HOME_PAGE.
        String url = uri != null ? uri.toString() : BTManagerDike.HOME_PAGE;
        TLog.d(TAG, "loading " + url);
        webView.loadUrl(url);
    }

    /**
     * Called by ETWebViewClient when a page begins loading.
     */
    @Override
    public void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the bar again once ETWebViewClient reports the page loaded.
     */
    @Override
    public void finishLoading(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Logs a certificate login: the site's host and the certificate used.
     */
    public static void logEvent(String host, String certificate) {
        Bundle bundle = new Bundle();
        bundle.putString("host", host);
        bundle.putString("certificate", certificate);
        firebaseAnalytics.logEvent("certificate_login", bundle);
    }
}
