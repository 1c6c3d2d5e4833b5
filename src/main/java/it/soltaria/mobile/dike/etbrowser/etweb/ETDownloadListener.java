/*
 * Handles downloads started in a WebView by one of two routes. When btMng reports a connection, a
 * TaskDown AsyncTask gets a PIN (from an ETWebView or a dialog), builds a TLS client from an
 * ETPrivateKey and the certificate chain of BTManagerDike, fetches the URL with OkHttp and writes
 * it into the public Downloads folder. Otherwise the request is queued with the system
 * DownloadManager, and the receiver registered in the constructor picks up its completion. Both
 * routes first check that the target name resolves inside Downloads. Both hand files accepted by
 * ServletExecutorAG.isJNLP to initWithJNLP. downloadID and pin are the state shared between the
 * listener, the receiver and the task.
 */
package it.soltaria.mobile.dike.etbrowser.etweb;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import it.soltaria.mobile.dike.R;
import it.soltaria.mobile.dike.TLog;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManager;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManagerDike;
import it.soltaria.mobile.dike.etbrowser.etjce.ETPrivateKey;
import it.soltaria.mobile.dike.etbrowser.servlets.ServletExecutorAG;
import it.soltaria.mobile.dike.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ETDownloadListener implements DownloadListener {
    private static final String TAG = "ETDOWNLOADLISTENER";
    private Context ctx;
    /**
     * Id of the latest DownloadManager request enqueued by onDownloadStart. The receiver ignores
     * completion broadcasts for any other id. It starts at 0, and each enqueue overwrites it, so
     * only the most recent queued download is followed up.
     */
    private long downloadID;
    /**
     * Written on the UI thread by TaskDown.onPreExecute or its dialog, and read in doInBackground
     * only after the latch opens. It is shared by every TaskDown of this listener.
     */
    private String pin;
    private BTManager btMng;
    private WebView wv;
    /**
     * Each listener registers its own receiver for download-complete broadcasts on ctx, so each
     * instance reacts only to the download it last enqueued.
     */
    ETDownloadListener(final BTManager btmng, final Context ctx,final WebView wv) {
        super();
        TLog.d(TAG, "Constructor called with" );
        this.btMng=btmng;
        this.ctx=ctx;
        this.wv=wv;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing extra yields 0, which matches downloadID only while nothing has been
                // enqueued yet.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(id!=downloadID) {
                    TLog.d(TAG, "Ingnoring unrelated download " + id);
                    return;
                }
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(id);

                Cursor c = manager.query(q);

                // The cursor is closed on every exit path. An empty result means the system has no
                // row for this id.
                if(!c.moveToFirst()){
                    TLog.e(TAG,"Empty row");
                    c.close();
                    return;
                }

                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if(DownloadManager.STATUS_SUCCESSFUL!=status){
                    TLog.e(TAG,"Download Failed");
                    c.close();
                    return;
                }
                // COLUMN_LOCAL_URI holds a URI, so Uri.parse(...).getPath() turns it into the
                // filesystem path handed to isJNLP.
                String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                c.close();
                File toFile=new File(Uri.parse(filePath).getPath());
                // Only files accepted by isJNLP get further handling here. Other successful
                // downloads stay where DownloadManager stored them.
                if(new ServletExecutorAG().isJNLP(toFile)) {
                    new ServletExecutorAG().initWithJNLP(toFile, ctx);
                }
            }
        }, filter);
    }

    /**
     * Picks the file name, refuses names that escape Downloads, then routes the download: TaskDown
     * when btMng exists and is connected, DownloadManager otherwise.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // mimeTypeInferred comes from the URL, while mimetype is the type the WebView reported.
        // The extension is looked up from the inferred type.
        String mimeTypeInferred = FileUtils.getMimeType(url);
        String newFileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeTypeInferred);
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        TLog.d(TAG, "MimeType received: " + mimetype);
        TLog.d(TAG, "MimeType evaluated: " + mimeTypeInferred);
        TLog.d(TAG, "File Extension evaluated on evaluated MimeType: " + newFileExtension);
        // For example, a guessed name report.bin whose inferred type maps to pdf becomes
        // report.pdf. Names not ending in .bin, or with no known extension, are kept as guessed.
        if(filename.endsWith(".bin") && newFileExtension != null) {
            //if download fails to recognize the extension now the "base" name will be maintained, but the correct extension will be added
            filename = filename.substring(0, filename.lastIndexOf('.')) + "." + newFileExtension;
        }
        // The guessed name can come from the Content-Disposition header. It is therefore resolved
        // canonically and refused if it would land outside Downloads, for example a name
        // containing ../.
        if (!isInDownloadsDir(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename))) {
            TLog.e(TAG, "Invalid file name: " + filename);
            Toast.makeText(ctx, "Download failed", Toast.LENGTH_LONG).show();
            return;
        }
        // Cookies the WebView holds for this URL go to both routes, so the server sees the same
        // session. The value may be null.
        String cookieString = CookieManager.getInstance().getCookie(url);
        DownloadManager mgr=(DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        // TaskDown later casts btMng to BTManagerDike, so this route expects that concrete type.
        if(btMng!=null && btMng.isConnected()) {
            new TaskDown() {
                @Override
                protected void onPostExecute(String filePathName) {
                    // doInBackground returns null on a non-2xx status, an invalid output path or
                    // any caught exception.
                    if (filePathName == null) {
                        Toast.makeText(ctx, "Download failed", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        File fileToOpen = new File(filePathName);
                        if (fileToOpen.exists()) {
                            long fileSize = fileToOpen.length();
                            // Files accepted by isJNLP go to initWithJNLP instead of being
                            // registered as a completed download.
                            if(new ServletExecutorAG().isJNLP(fileToOpen)){
                                new ServletExecutorAG().initWithJNLP(fileToOpen, ctx);
                            } else {
                                Toast.makeText(ctx, "File Downloaded in: " + filePathName, Toast.LENGTH_LONG).show();
                                // register the file in the system downloads, preferring the inferred mime type unless it is generic
                                mgr.addCompletedDownload(fileToOpen.getName(), "download completed", true,
                                        !mimeTypeInferred.equals("application/octet-stream") ? mimeTypeInferred : mimetype,
                                        filePathName, fileSize, true);
                            }
                        } else {
                            // Reached when doInBackground returned a path it never wrote, which
                            // happens when the response has no body.
                            Toast.makeText(ctx, "Download failed", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }.execute(url, cookieString, userAgent, filename);
        } else {
            TLog.d("Download manager will download: " + filename + " from: " + url);
            DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // This is the same Downloads path that isInDownloadsDir checked above.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.addRequestHeader("Cookie", cookieString);
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimetype);
            // The stored id lets the constructor's receiver recognise this download's completion.
            // Starting another download before this one finishes replaces it.
            downloadID=mgr.enqueue(request);
            TLog.d("Download manager generated id: " + downloadID);
        }
    }

    /**
     * Resolves both paths canonically, following .. and symlinks. The file's path must start with
     * the Downloads path plus a separator, so neither Downloads itself nor a sibling such as
     * Downloads2 passes. An IOException while resolving counts as outside.
     */
    private static boolean isInDownloadsDir(File file) {
        try {
            String base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs in three steps. onPreExecute on the UI thread gets the PIN, doInBackground waits for it
     * and performs the client-authenticated fetch, and the caller's onPostExecute consumes the
     * returned path or null. The params must be url, cookie, user agent and file name, in that
     * order.
     */
    public class TaskDown extends AsyncTask<String, Void, String> {
        /**
         * Opened once a PIN is available. doInBackground blocks on it, so on the dialog route the
         * fetch starts only after the user confirms.
         */
        private final CountDownLatch pinEntered = new CountDownLatch(1);

        @Override
        protected void onPreExecute() {
            //an ETWebView already holds the pin entered for the client certificate
            //otherwise the user is prompted to insert his pin, and the download waits for it
            if (wv instanceof ETWebView) {
                // getLastPin is null until a client-certificate PIN has been stored, and it is
                // passed on as is.
                pin = ((ETWebView) wv).getLastPin();
                pinEntered.countDown();
            } else {
                AlertDialog.Builder pinDialog = new AlertDialog.Builder(ctx);
                pinDialog.setView(R.layout.user_input_dialog_box);
                pinDialog.setPositiveButton(ctx.getResources().getString(R.string.confirm), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog da = (AlertDialog) dialog;
                        EditText editUserInput = da.findViewById(R.id.userInputDialog);
                        pin = editUserInput.getText().toString();
                        pinEntered.countDown();
                    }
                });
                // The dialog is not cancelable and has no negative button, so confirming is the
                // only way the latch is released.
                pinDialog.setCancelable(false);
                pinDialog.show();

            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                pinEntered.await();
                // After load(null, null) the key store is empty. It then gets one entry, built
                // from the PIN and the modulus of the first certificate's RSA public key, so
                // chain[0] must carry an RSA key.
                KeyStore keyStore = KeyStore.getInstance("ETKeyStore", "ET");
                keyStore.load(null, null);
                X509Certificate[] chain = ((BTManagerDike) btMng).getCertificateAsX509();
                BigInteger modulus = ((RSAPublicKey) chain[0].getPublicKey()).getModulus();
                ETPrivateKey privateKey = new ETPrivateKey(pin, modulus);
                privateKey.setAlgorithm("RSA");
                keyStore.setKeyEntry("et_priv_key", privateKey, null, ((BTManagerDike) btMng).getCertificateAsX509());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The null password matches the null password given to setKeyEntry.
                kmf.init(keyStore, null);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust managers come from the same key store, and the first one is passed to
                // OkHttp together with the socket factory.
                tmf.init(keyStore);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(kmf.getKeyManagers(), null, null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                URL url = new URL(params[0]);
                String cookie = params[1];
                String userAgent = params[2];
                String fileName = params[3];
                TLog.d("ETDOWNLOADLISTENER", "will download: " + fileName);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // A spec based on COMPATIBLE_TLS with all enabled versions and cipher suites lets
                // OkHttp use whatever the platform socket enables.
                builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]).connectionSpecs(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS).allEnabledTlsVersions().allEnabledCipherSuites().build()));
                OkHttpClient client = builder.build();

                Request.Builder reqBuilder = new Request.Builder().url(url).addHeader("User-Agent", userAgent);
                // The Cookie header is sent only when the WebView had cookies for the URL.
                if (cookie != null)
                    reqBuilder.addHeader("Cookie", cookie);

                Response response = client.newCall(reqBuilder.build()).execute();
                // A non-2xx response gives null, and the caller shows Download failed.
                if (!response.isSuccessful()) {
                    response.close();
                    return null;
                }

                String absoluteOutputFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName;
                File outputFile = new File(absoluteOutputFilePath);
                // Inserts a counter before the last dot until a free name is found. With
                // report.pdf present it tries report (1).pdf, then report (2).pdf. A name with no
                // dot, or whose only dot is first, gets the counter at the end, as in .config (1).
                // Each try is built from the original fileName.
                int counter = 1;
                while (outputFile.exists()) {
                    TLog.d(TAG, "Destination exists! File will be ranemed");
                    int dot = fileName.lastIndexOf('.');
                    String newFileName = dot > 0 ? fileName.substring(0, dot) + " (" + counter + ")" + fileName.substring(dot) : fileName + " (" + counter + ")";
                    absoluteOutputFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + newFileName;
                    outputFile = new File(absoluteOutputFilePath);
                    TLog.d(TAG, "File renamed to " + newFileName);
                    counter++;
                }
                // Checked again on the final candidate, because the renamed path is the one that
                // gets written.
                if (!isInDownloadsDir(outputFile)) {
                    TLog.e(TAG, "Invalid file name: " + fileName);
                    return null;
                }
                // A missing body returns the path without creating the file, and onPostExecute
                // then reports failure.
                if (response == null || response.body() == null) {
                    return absoluteOutputFilePath;
                }
                // body.bytes() loads the whole response into memory before writing. The
                // try-with-resources closes both the body and the stream.
                try (ResponseBody body = response.body(); FileOutputStream fos = new FileOutputStream(outputFile)) {
                    // Store the body in the file
                    fos.write(body.bytes());
                    // Flush the stream
                    fos.flush();
                }
                return absoluteOutputFilePath;

            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchProviderException | KeyManagementException | UnrecoverableKeyException | InterruptedException e) {
                TLog.e(TAG, "Error in Download Task: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
    }
}
