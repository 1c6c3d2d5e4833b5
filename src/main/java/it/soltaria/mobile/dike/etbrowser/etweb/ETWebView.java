/*
 * A WebView set up for client-certificate browsing. Construction registers ETProvider, enables
 * remote debugging from KitKat, allows mixed content in compatibility mode, applies ASWP_JSCRIPT,
 * disables the cache, extends the default user agent and installs an ETWebViewClient without a
 * callback.
 */
package it.soltaria.mobile.dike.etbrowser.etweb;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import it.soltaria.mobile.dike.etbrowser.etjce.ETProvider;

public class ETWebView extends WebView {
    final private static String TAG = "ETWEBVIEW";
    static boolean ASWP_JSCRIPT = true;  //attiva l'interprete javascript
    static boolean ASWP_CAMUPLOAD = true;
    static boolean ASWP_ONLYCAM = false;  //visualizzalo sono la camera per la foto
    static boolean ASWP_FUPLOAD = true;  //attiva l'upload di files
    static boolean ASWP_MULFILE = false;  //permetti l'upload di piu' files
    static String ASWV_F_TYPE = "*/*";
    /**
     * Set by ETWebViewClient when the user confirms a PIN, and null until then.
     * ETDownloadListener.TaskDown reads it to avoid asking again.
     */
    private String lastPin;
    public ETWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.setWebContentsDebuggingEnabled(true);
        }
        ETProvider.initProvider();
        WebSettings webSettings = this.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setJavaScriptEnabled(ASWP_JSCRIPT);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUserAgentString("Dike 6 Mobile Browser on Android - " + webSettings.getUserAgentString());
        this.setWebViewClient(new ETWebViewClient());
    }

    public String getLastPin() {
        return lastPin;
    }

    public void setLastPin(String lastPin) {
        this.lastPin = lastPin;
    }
}
