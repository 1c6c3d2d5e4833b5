/*
 * Customises WebView navigation and TLS prompts. Page start and finish go to an optional
 * ETWebClientCallback, and tel: links open the dialer. A client-certificate request is answered by
 * asking for a PIN and proceeding with an ETPrivateKey and the BTManagerDike chain. It is
 * cancelled when btMng is not connected or holds no certificate. SSL errors are shown in a dialog
 * where the user picks proceed or cancel.
 */
package it.soltaria.mobile.dike.etbrowser.etweb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import it.soltaria.mobile.dike.R;
import it.soltaria.mobile.dike.TLog;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManager;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManagerDike;
import it.soltaria.mobile.dike.etbrowser.etjce.ETPrivateKey;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class ETWebViewClient extends WebViewClient {
    private static final String TAG = "ETWEBVIEWCLIENT";
    private final int PAGE_STARTED = 1;
    private final int PAGE_REDIRECTED = 2;
    private ETWebClientCallback etWebClientCallback;
    private int webViewPreviousState;
    /**
     * Rebuilt on each confirmed PIN and passed to request.proceed.
     */
    private ETPrivateKey etPrivateKey;
    private BTManager btMng;
    private String pin;
    private X509Certificate[] certChain;

    /**
     * Lets the hosting screen react to load state. Its methods are called only when a callback was
     * given to the constructor.
     */
    public interface ETWebClientCallback {
        void startLoading();

        void finishLoading(WebView view, String url);
    }

    public ETWebViewClient(ETWebClientCallback cb) {
        this.etWebClientCallback = cb;
    }
    /**
     * Leaves the callback null, so page events are not reported. ETWebView uses this form.
     */
    public ETWebViewClient() {
        super();
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (etWebClientCallback != null) {
            etWebClientCallback.startLoading();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (etWebClientCallback != null) {
            etWebClientCallback.finishLoading(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // tel: URLs go to the dialer through ACTION_DIAL, and returning true stops the WebView
        // from loading them. Other URLs get the default handling.
        if (request.getUrl().toString().startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, request.getUrl());
            view.getContext().startActivity(intent);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
        TLog.d(TAG, Arrays.toString(request.getKeyTypes()));
        AlertDialog.Builder pinDialog = new AlertDialog.Builder(view.getContext());
        // Captured before the dialog, so the log event names the host of the page that asked even
        // if confirmation comes later.
        final String url = view.getUrl();
        btMng = BTManagerDike.getInstance();
        // Both checks are needed: a connected btMng with an empty certificate array still takes
        // the warning branch.
        if (btMng.isConnected() && btMng.getCertificate().length > 0) {
            pinDialog.setView(R.layout.user_input_dialog_box);
            pinDialog.setPositiveButton(view.getResources().getString(R.string.confirm), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog da = (AlertDialog) dialog;
                    EditText editUserInput = da.findViewById(R.id.userInputDialog);
                    // The cast on the next line requires the view to be an ETWebView. The stored
                    // pin is what TaskDown.onPreExecute reads back.
                    pin = editUserInput.getText().toString();
                    ((ETWebView) view).setLastPin(pin);
                    // The key gets only the PIN at construction. Its algorithm and modulus are set
                    // afterwards from the leaf certificate's RSA public key, the same values
                    // TaskDown gives its constructor.
                    etPrivateKey = new ETPrivateKey(pin);
                    etPrivateKey.setAlgorithm("RSA");
                    X509Certificate[] chain = ((BTManagerDike) btMng).getCertificateAsX509();
                    RSAPublicKey publicKey = (RSAPublicKey) chain[0].getPublicKey();
                    etPrivateKey.setModulus(publicKey.getModulus());
                    Log.d(TAG, url);
                    try {
                        // A malformed page URL only skips the log event, and the request still
                        // proceeds.
                        ETBrowserActivity.logEvent(new URL(url).getHost(), chain[0].toString());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    request.proceed(etPrivateKey, chain);
                }
            });

            pinDialog.setNegativeButton(view.getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel ends the request without supplying a certificate.
                    request.cancel();
                }
            });
        } else {
            // The log names which check failed. This dialog offers only confirm, which cancels the
            // request.
            TLog.w(TAG, "WirelessKey not connected or certificate not present: " + (!btMng.isConnected() ? "WK not connected" : "certificate not valid/found"));
            pinDialog.setView(R.layout.auth_cert_warn_dialog_box );
            pinDialog.setPositiveButton(view.getResources().getString(R.string.confirm), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    request.cancel();
                }
            });

        }
        // Not cancelable, so the certificate request is answered only through one of the buttons.
        pinDialog.setCancelable(false);
        pinDialog.show();
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        TLog.e(TAG, "Error: " + description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Logs the numeric value of each SslError constant, so the primary error printed next can
        // be read against them.
        TLog.e(TAG, "Possible Errors:\n" +
                "\t SSL_UNTRUSTED: " + SslError.SSL_UNTRUSTED + "\n" +
                "\t SSL_EXPIRED: " + SslError.SSL_EXPIRED + "\n" +
                "\t SSL_IDMISMATCH: " + SslError.SSL_IDMISMATCH + "\n" +
                "\t SSL_NOTYETVALID: " + SslError.SSL_NOTYETVALID + "\n" +
                "\t SSL_DATE_INVALID: " + SslError.SSL_DATE_INVALID + "\n" +
                "\t SSL_INVALID: " + SslError.SSL_INVALID);
        TLog.e(TAG, error.toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        String message = "";
        // Maps the primary error to a message. Any other code gets the default text.
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = "The certificate authority is not trusted.";
                break;
            case SslError.SSL_EXPIRED:
                message = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "The certificate Hostname mismatch.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "The certificate is not yet valid.";
                break;
            case SslError.SSL_DATE_INVALID:
                message = "The date of the certificate is invalid";
                break;
            case SslError.SSL_INVALID:
                message = "A generic error occurred";
                break;
            default:
                message = "SSL Certificate error.";
                break;
        }
        // Every message ends with the same question, which the two buttons answer.
        message += " Do you want to continue anyway?";

        builder.setTitle("SSL Certificate Error");
        builder.setMessage(message);
        // continue calls handler.proceed and cancel calls handler.cancel, so the page loads only
        // if the user picks continue.
        builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

}
