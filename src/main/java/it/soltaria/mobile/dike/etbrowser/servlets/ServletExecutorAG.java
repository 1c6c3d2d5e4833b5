/*
 * Drives a digital-signature flow that a JNLP file configures. initWithJNLP parses the file into a
 * key/value map and selects the DS certificate on the BTManagerDike singleton. For each listed
 * file it then fetches a BTS value from the data URL with a GET that carries the token, the file
 * id and the Base64 certificate. The collected files go into the shared quadraData request, and a
 * PIN dialog starts FirmaAsyncAtask2. That task signs each file's decoded BTS through the
 * Bluetooth manager, POSTs the signatures with function creaP7M, shows the outcome and selects the
 * CNS certificate again. HttpReq performs both requests, and HttpResponse carries the status and
 * body back.
 */
package it.soltaria.mobile.dike.etbrowser.servlets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.soltaria.mobile.dike.R;
import it.soltaria.mobile.dike.TLog;
import it.soltaria.mobile.dike.Utils;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManager;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManagerDike;
import it.soltaria.mobile.dike.etbrowser.bluetooth.CertType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * @brief Simple Class for executing servlet
 */
public class ServletExecutorAG implements ServletExeutor {


    private static final String TAG = "ServletExecutorAG";

    /**
     * Shared request state. initWithJNLP fills it, HttpReq reads its session cookie on every
     * request, and the signing tasks read its token. The same instance is reused across calls
     * rather than created per call.
     */
    QuadraRequest quadraData = new QuadraRequest();

    @Override
    public void initWithJNLP(File JNLPFile, Context context) {
        // Stays null when parsing throws, so the whole flow is skipped and the user sees no
        // dialog.
        HashMap<String, String> values = null;
        //Parse del file jnlp
        try {
            values = Utils.parsingOfJNLP(JNLPFile);
        } catch (Exception e) {
            TLog.e(TAG, "Impossibile aprire il file jnlp! Error = %s", e.getMessage());
            e.printStackTrace();
        }

        if (values != null) {

            TLog.e(TAG, "JNLP map %s", values.toString());

            BTManager btManager;

            try {
                //otteniamo una sessione di comunicazione con certificato di firma digitale
                btManager = BTManagerDike.getInstance();
                // DS is selected before getCertificate below so that the certificate sent to the
                // servlet is the signing one. FirmaAsyncAtask2 switches back to CNS once it has
                // shown a result.
                btManager.selectCertificate(CertType.DS);
                //ServletExecutor	fill	data	array	

                //SERVLET INFO
                quadraData.setDataUrl(values.containsKey("dataurl") ? values.get("dataurl") : null);

                //FILES INFO
                int numfile = Integer.parseInt(values.containsKey("numfile") ? values.get("numfile") : "1");
                // Only files whose BTS request answered 200 are added. When "numfile" is absent
                // the count defaults to 1, so only the idFile_1, nomeFile_1 and descrizioneFile_1
                // keys are read.
                ArrayList<FileModel> files = new ArrayList<>();

                //CERTIFICATE INFO
                String b64Cert = Base64.encodeToString(btManager.getCertificate() , Base64.DEFAULT);
                // Base64.DEFAULT inserts line breaks in long output. They survive because the
                // value is URL-encoded before it is put in a query or body.
                quadraData.setUserCertificateBase64(b64Cert);

                quadraData.setToken(values.get("token"));
                // Read without a containsKey check, so an absent key gives null. HttpReq then
                // sends no Cookie header.
                quadraData.setSessionIDCookies( values.get("SessionIDCookies") );
                
                TLog.d(TAG , "PEM = %s" + b64Cert.toString());
                TLog.d(TAG , "Num of files = " + numfile);
                // Keys are numbered from 1. With numfile=2 the loop reads idFile_1 and then
                // idFile_2.
                for (int i = 1; i <= numfile; i++) {
                    FileModel file = new FileModel();
                    file.setIdFile(values.containsKey("idFile_" + i)  ? values.get("idFile_" + i) : null );
                    file.setFilename(values.containsKey("nomeFile_" + i)  ? values.get("nomeFile_" + i) : null );
                    file.setDescription(values.containsKey("descrizioneFile_" + i)  ? values.get("descrizioneFile_" + i) : null );

                    //Encoding dei parametri della richiesta
                    StringBuilder sb = new StringBuilder();
                    // The query begins with "?" because it is appended directly to dataUrl. A
                    // dataUrl of X becomes X?funzione=getBTS&token=...&fileID=...&certificate=....
                    sb.append("?");
                    sb.append(URLEncoder.encode("funzione", "UTF-8")).append("=").append(URLEncoder.encode("getBTS", "UTF-8")).append("&");
                    sb.append(URLEncoder.encode("token", "UTF-8")).append("=").append(URLEncoder.encode(quadraData.getToken(), "UTF-8")).append("&");
                    sb.append(URLEncoder.encode("fileID", "UTF-8")).append("=").append(URLEncoder.encode(file.getIdFile(), "UTF-8")).append("&");
                    sb.append(URLEncoder.encode("certificate", "UTF-8")).append("=").append(URLEncoder.encode(quadraData.getUserCertificateBase64(), "UTF-8"));

                    URL connectionUrl = new URL(quadraData.getDataUrl() + sb.toString());
                    // A null second argument makes HttpReq send a GET. get() blocks the calling
                    // thread until the background request finishes, so the files are fetched one
                    // at a time, in order.
                    HttpResponse result = new HttpReq().execute(connectionUrl.toString() , null).get();

                    // A status of -1 also lands here. HttpReq reports -1 when any IOException
                    // occurs, including an HTTP error status. The method then returns, abandoning
                    // the remaining files and never showing the PIN prompt.
                    if (result == null || result.getStatus() != 200) {
                        TLog.d(TAG , "ERROR = " + result.getStatus() + " " + result.getBody());
                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                .setView(R.layout.user_result_dialog_box)
                                .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                ).create();
                        alertDialog.setTitle("Firma digitale");
                        // The dialog's views are looked up only after show(), because before that
                        // an AlertDialog has not inflated its content and findViewById would
                        // return null.
                        alertDialog.show();

                        ProgressBar pb = alertDialog.findViewById(R.id.spinnerFirma);
                        if (pb != null) {
                            // The spinner is hidden because nothing is in progress in this error
                            // case.
                            pb.setVisibility(View.GONE);
                        }
                        TextView resultText = alertDialog.findViewById(R.id.textView);
                        if (resultText != null) {
                            resultText.setText("Si è verificato un errore durante il processo di firma.");
                        }
                        return;
                    } else {
                        // The body is stored as the file's BTS. FirmaAsyncAtask2 decodes it as
                        // Base64 before signing.
                        file.setBTS(result.getBody());
                        files.add(file);
                    }
                }
                // Reached only after every file's request succeeded, so quadraData never holds a
                // partial list.
                quadraData.setFiles(files);

                //Presento dialogBOX per far inserire il PIN all'utente 
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(R.layout.user_input_dialog_box);
                builder.setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The PIN is passed on exactly as typed. An empty entry is not
                                // rejected here.
                                EditText userInputDialogEditText = ((AlertDialog) dialog).findViewById(R.id.userInputDialog);
                                String pin = userInputDialogEditText.getText().toString();
                                Log.d(TAG, "pin inserito");
                                //Avanzo passando informazioni per ottenere la firma
                                new FirmaAsyncAtask2(btManager, quadraData , context , pin).execute();
                            }
                        });
                builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling starts no signing, and the DS certificate remains
                                // selected.
                                dialog.dismiss();
                            }
                        });
                builder.show();

            } catch (MalformedURLException mURLe) {

                // This and the catches below only log. No dialog tells the user that the flow
                // stopped.
                TLog.e(TAG, mURLe.getMessage());

            } catch (IOException e) {

                // Also catches UnsupportedEncodingException from URLEncoder, since it is a
                // subclass of IOException.
                TLog.e(TAG, e.getMessage());

            } catch (InterruptedException e) {
                // InterruptedException and ExecutionException come from the blocking get() on
                // HttpReq.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean isJNLP(File item) {
        HashMap<String, String> result = null;
        try {
            // Any exception during parsing counts as not JNLP. A successful parse counts only when
            // it returns a non-null map.
            result = Utils.parsingOfJNLP(item);
        } catch (Exception e) {
            TLog.e(TAG, "File: " + item.getName() + " is not JNLP");
            return false;
        }
        return result != null;
    }


    /**
     * Takes exactly two arguments: urls[0] is the full URL, and urls[1] is an optional form body.
     * A null body means GET, a non-null one means POST.
     */
    private class HttpReq extends AsyncTask<String, Void, HttpResponse>{

        @Override
        protected void onPreExecute(){ super.onPreExecute( );}

        @Override
        protected HttpResponse doInBackground(String... urls) {
            StringBuffer buffer = new StringBuffer( );
            BufferedReader br = null;
            // Remains -1 if an IOException occurs before the response code is read. Callers then
            // see -1 together with whatever body was read so far.
            int code = -1;
            HttpURLConnection httpConnection = null;
            InputStreamReader isr = null;
            try {
                httpConnection = (HttpURLConnection) new URL(urls[0]).openConnection( );

                //Settiamo il sessionCookie se diverso da null
                String cookie = quadraData.getSessionIDCookies( );
                // The header is sent only for a non-empty cookie.
                if (cookie != null && !"".equalsIgnoreCase(cookie)) {
                    httpConnection.setRequestProperty("Cookie", cookie);
                }

                TLog.i(TAG, "Request: \n" + httpConnection.getRequestProperties( ).toString( ));

                // 10 s each for connect and read, set before getOutputStream connects.
                httpConnection.setConnectTimeout(10 * 1000);
                httpConnection.setReadTimeout(10 * 1000);

                // GET is the default. Supplying a body switches the method to POST and enables
                // output, and both must happen before getOutputStream opens the connection.
                httpConnection.setRequestMethod("GET");
                //set parametri del body
                if (urls[1] != null) {
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setDoOutput(true);
                    OutputStreamWriter osr = new OutputStreamWriter(httpConnection.getOutputStream( ));
                    osr.write(urls[1]);
                    osr.flush( );
                }

                //leggiamo la risposta dalla servlet
                InputStream is = httpConnection.getInputStream( );
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);

                // Lines are joined without separators, so a body of "a", newline, "b" arrives as
                // "ab".
                String line = br.readLine( );
                while ( line != null ) {
                    buffer.append(line);
                    line = br.readLine();
                }
                // The code is read after the body, so it is recorded only when the whole body was
                // read without error.
                code = httpConnection.getResponseCode();
                TLog.i(TAG, "Response: \n" + httpConnection.getResponseCode() + " " + httpConnection.getResponseMessage());
            } catch ( IOException ioe ) {
                TLog.e(TAG, ioe.getMessage() );
            } finally {

                // The reader is closed before the stream reader it wraps, and then the connection
                // is dropped. Errors while closing are only logged.
                try{
                    if(br != null) br.close();
                    if(isr != null) isr.close();
                    if(httpConnection != null) httpConnection.disconnect();
                } catch (IOException e ){
                    TLog.e(TAG, e.getMessage() );
                }
            }
            // A response object is always returned, never null. Failures show up only through
            // status -1.
            return new HttpResponse(code , buffer.toString( ) );
        }

        @Override
        protected void  onPostExecute(HttpResponse result) { }
    }

    /**
     * Holds the status and body that HttpReq produces for the blocking callers in initWithJNLP and
     * the signing tasks.
     */
    private class HttpResponse{
        private String body;
        private int status;

        public HttpResponse(int status , String body){
            this.body = body;
            this.status = status;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * Signs every file in the request on a background thread. It publishes each FileModel as
     * progress so the dialog can name the file being signed, and its result BTDataModel carries
     * the error code that drives the final message.
     */
    private class FirmaAsyncAtask2 extends AsyncTask<Void , FileModel , BTDataModel> {

        BTManager btManager;
        private final QuadraRequest quadraRequest;
        private final Context ctx;
        ProgressBar progressBar;
        TextView resultMessageText;
        AlertDialog resultDialog;
        String pin;
        int total;
        /**
         * A 1-based counter for the "(n di total)" suffix. It advances only when total > 1.
         */
        int cnt = 1;
        public FirmaAsyncAtask2( BTManager btManager , QuadraRequest quadraRequest , Context ctx , String pin){
            this.btManager = btManager;
            this.ctx =  ctx;
            this.quadraRequest = quadraRequest;
            this.pin = pin;
            // The total is fixed when the task is constructed, from the list that initWithJNLP
            // stored.
            total = quadraRequest.getFiles( ).size( );
        }

        @Override
        protected void onProgressUpdate( FileModel... values ){
            // With three files the second update reads "File <name>" followed by "(2 di 3)". With
            // one file no counter is shown.
            String message = "Firma con la Wireless Key in corso..." +
                    "\nFile " + values[0].getFilename( );
            if (total > 1){
                message+= "\n (" + cnt + " di " + total + ")";
                cnt++;
            }

            resultMessageText.setText( message );
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog and its views are created here, on the UI thread, before doInBackground
            // runs. onProgressUpdate and onPostExecute depend on resultMessageText and progressBar
            // already being set.
            resultDialog = new AlertDialog.Builder(ctx)
                    .setView(R.layout.user_result_dialog_box)
                    .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();

            resultDialog.setTitle("Firma digitale");
            resultDialog.show();
            progressBar =  resultDialog.findViewById(R.id.spinnerFirma);
            // The close button stays disabled until onPostExecute re-enables it, so the dialog
            // cannot be closed while signing is running.
            resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            resultMessageText = resultDialog.findViewById(R.id.textView);
            resultMessageText.setText("Firma con la Wireless Key in corso...");
        }

        @Override
        protected BTDataModel doInBackground(Void... params) {
            BTDataModel data = new BTDataModel();
            // 0 means that every file was signed. Any caught exception overwrites it.
            data.setErrorCode(0);

            for( FileModel file : quadraRequest.getFiles( )){
                try {
                    publishProgress( file );
                    // The BTS is Base64-decoded, signed with "RSA" and the PIN, and the signature
                    // is Base64-encoded again. It is stored on the FileModel, which onPostExecute
                    // reads.
                    String base64SignedHash = Base64.encodeToString(btManager.sign("RSA", Base64.decode(file.getBTS() , Base64.DEFAULT), this.pin ), Base64.DEFAULT);
                    file.setSignature( base64SignedHash );
                } catch (Exception e) {
                    // Other exceptions set code 1 and the loop moves on to the next file, so the
                    // overall result still counts as failed.
                    data.setErrorCode(1);
                    String error = e.getMessage();
                    System.out.println("dike " + error);
                    // only errors reported by the BT manager stop the signing of the remaining files
                    if (error != null && error.startsWith("JNI_BTMANAGER_ERROR:")) {
                        try {
                            // The code after the first colon is parsed: "JNI_BTMANAGER_ERROR:-4"
                            // gives -4. A suffix that is not numeric gives code 2.
                            error = error.substring(error.indexOf(":") + 1);
                            System.out.println("dike code= " + error);
                            data.setErrorCode(Integer.parseInt(error));
                        } catch (Exception r) {
                            data.setErrorCode(2);
                        }
                        // Files after this one are left unsigned.
                        break;
                    }
                }
            }

            return data;
        }

        @Override
        protected void onPostExecute(BTDataModel btDataModel) {
            HttpResponse result = null;
            String resultMsg = "PIN errato.";
            // a failed request leaves the dialog as it is
            boolean requestFailed = false;
            try {
                // The creaP7M request is sent only when the error code is 0. Any other code goes
                // straight to choosing the message in finally.
                if(btDataModel.getErrorCode() == 0){
                    //firma avvenuta ora avanziamo verso la servlet
                    //per la generazione del file p7m
                    //Encoding dei parametri della richiesta
                    StringBuilder sb = new StringBuilder();
                    // "funzione" and "creaP7M" are written without encoding. The token and
                    // certificate are URL-encoded.
                    sb.append("funzione=").append("creaP7M").append("&");
                    sb.append("token=").append(URLEncoder.encode(quadraData.getToken(), "UTF-8")).append("&");
                    sb.append(URLEncoder.encode("certificate", "UTF-8")).append("=").append(URLEncoder.encode(quadraRequest.getUserCertificateBase64(), "UTF-8"));

                    for( FileModel file : quadraRequest.getFiles( )){
                        // When the error code is 0, every file received a signature, so this check
                        // admits all files.
                        if(file != null && file.getSignature() != null){
                            sb.append("&");
                            sb.append(URLEncoder.encode("fileID", "UTF-8")).append("=").append(URLEncoder.encode(file.getIdFile(), "UTF-8")).append("&");
                            // Each file adds a fileID=<id> pair and a signature_<id>=<sig> pair.
                            // For id 7 that is "&fileID=7&signature_7=...", so fileID repeats once
                            // per file.
                            sb.append(URLEncoder.encode("signature_", "UTF-8") + URLEncoder.encode(file.getIdFile(), "UTF-8")).append("=").append(URLEncoder.encode(file.getSignature(), "UTF-8"));
                        }
                    }
                    
                    String query = sb.toString();

                    // Posts to dataUrl with no query string, because all the parameters travel in
                    // the POST body. get() blocks this thread until the response arrives.
                    URL connectionUrl = new URL(quadraRequest.getDataUrl());
                    result = new HttpReq( ).execute( connectionUrl.toString( ) , query ).get( );
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                TLog.e(TAG, "Exception: " + e.getMessage());
                requestFailed = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                TLog.e(TAG, "Exception: " + e.getMessage());
                requestFailed = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                TLog.e(TAG, "Exception: " + e.getMessage());
                requestFailed = true;
            } catch (ExecutionException e) {
                e.printStackTrace();
                TLog.e(TAG, "Exception: " + e.getMessage());
                requestFailed = true;
            } finally {

                if (!requestFailed) {
                    // Message selection: code -4 keeps the initial "PIN errato." text, and any
                    // other nonzero code gives the generic error. With code 0, only status 200 and
                    // a body starting with "OK-SignedData built" give the success text, and
                    // everything else gives the generic error.
                    if(btDataModel == null || btDataModel.getErrorCode() == 0 || ( btDataModel.getErrorCode() != -4 ) ){
                        resultMsg = "Si è verificato un errore durante il processo di firma.";
                    }

                    if(btDataModel != null && btDataModel.getErrorCode() != 0 ){
                        if(btDataModel.getErrorCode() != -4 ){
                            resultMsg = "Si è verificato un errore durante il processo di firma.";
                        }
                    } else if(result != null && result.getStatus() == 200 && result.getBody() != null){
                        if(result.getBody().startsWith("OK-SignedData built")){
                            resultMsg = "Firma eseguita con successo.";
                        } else{
                            resultMsg = "Si è verificato un errore durante il processo di firma.";
                        }
                    }

                    resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    resultMessageText.setText(resultMsg);
                    // CNS is selected again only on this path, so a failed request leaves DS
                    // selected.
                    btManager.selectCertificate(CertType.CNS);
                }
            }
        }
    }


    /**
     * Signs a single BTS whose caller supplies the number of that file and the total. It posts
     * creaP7M only after the last file, identified by currentFileNumber == totalNumFiles.
     */
    private class FirmaAsyncAtask extends AsyncTask<Void, Void, BTDataModel> {

        String base64bts;
        BTManager btManager;
        String pin, fileName;
        String base64SignedHash, base;
        ProgressBar progressBar;
        TextView resultMessageText;
        AlertDialog resultDialog;
        String base64CertifcateFinal;
        private final int currentFileNumber;
        int totalNumFiles;
        private final Context ctx;


        public FirmaAsyncAtask(BTManager btManager, String base64bts, String base64CertificateFinal ,String base, String pin, Context ctx, String fileName, int currentFileNumber, int totalNumFiles) {
            this.base = base;
            this.base64bts = base64bts;
            this.base64CertifcateFinal = base64CertificateFinal;
            this.btManager = btManager;
            this.pin = pin;
            this.ctx = ctx;
            this.fileName = fileName;
            this.currentFileNumber = currentFileNumber;
            this.totalNumFiles = totalNumFiles;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The field starts null for every new task, so each instance builds and shows its own
            // dialog.
            if (resultDialog == null) {
                resultDialog = new AlertDialog.Builder(ctx)
                        .setView(R.layout.user_result_dialog_box)
                        .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create();

                resultDialog.setTitle("Firma digitale");
                resultDialog.show();
                progressBar = resultDialog.findViewById(R.id.spinnerFirma);
                resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            }

            resultMessageText = resultDialog.findViewById(R.id.textView);
            String message = "Firma con la Wireless Key in corso...\n";
            message += " File " + this.fileName;
            // Example: file 2 of 3 gets " (2 di 3)". A single file, or a number above the total,
            // gets no counter.
            if(currentFileNumber <= totalNumFiles){
                if( totalNumFiles > 1){
                    message +=" (" + currentFileNumber + " di " + totalNumFiles + ")";
                }

            }
            resultMessageText.setText(message);
        }

        @Override
        protected BTDataModel doInBackground(Void... params) {

            BTDataModel data = new BTDataModel();

            data.setErrorCode(0);

            try {
                // The signature is kept in base64SignedHash. Unlike the multi-file task, there is
                // no loop here to break out of when a BT manager error occurs.
                base64SignedHash = Base64.encodeToString(btManager.sign("RSA", Base64.decode(this.base64bts, Base64.DEFAULT), this.pin), Base64.DEFAULT);
            } catch (Exception e) {
                data.setErrorCode(1);
                String error = e.getMessage();
                System.out.println("dike " + error);
                if (error != null && error.startsWith("JNI_BTMANAGER_ERROR:")) {
                    try {
                        error = error.substring(error.indexOf(":") + 1);
                        System.out.println("dike code= " + error);

                        data.setErrorCode(Integer.parseInt(error));
                    } catch (Exception r) {
                        data.setErrorCode(2);
                    }
                }
            }


            return data;
        }

        @Override
        protected void onPostExecute(BTDataModel btDataModel) {
            String resultMsg = "PIN errato.";
            HttpResponse result = null;
            // a failed request leaves the dialog as it is
            boolean requestFailed = false;

            try {
                // Earlier files send no request. result then stays null, so with code 0 the
                // generic error text is chosen below.
                if (btDataModel.getErrorCode() == 0 && this.currentFileNumber == totalNumFiles) {

                    //Encoding dei parametri della richiesta
                    StringBuilder sb = new StringBuilder();

                    sb.append("funzione=").append("creaP7M").append("&");
                    sb.append("token=").append(URLEncoder.encode(quadraData.getToken() , "UTF-8")).append("&");
                    sb.append(URLEncoder.encode("certificatea", "UTF-8")).append("=").append(URLEncoder.encode(base64CertifcateFinal, "UTF-8"));

                    String query = sb.toString();

                    // Posts to the URL given as base, with the parameters in the body.
                    URL connectionUrl = new URL(this.base);
                    result = new HttpReq().execute(connectionUrl.toString(), query).get();

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                TLog.e(TAG, "Exception: " + e.getMessage());
                requestFailed = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                TLog.e(TAG, "Exception: " + e.getMessage());
                requestFailed = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                TLog.e(TAG, "Exception: " + e.getMessage());
                requestFailed = true;
            } catch (ExecutionException e) {
                e.printStackTrace();
                TLog.e(TAG, "Exception: " + e.getMessage());
                requestFailed = true;
            } finally {
                if (!requestFailed) {
                    // Same message selection as in FirmaAsyncAtask2: -4 keeps "PIN errato.",
                    // success requires status 200 with an "OK-SignedData built" body, and every
                    // other case gets the generic error.
                    if (btDataModel == null || btDataModel.getErrorCode() == 0 || (btDataModel.getErrorCode() != -4)) {
                        resultMsg = "Si è verificato un errore durante il processo di firma.";
                    }

                    if (btDataModel != null && btDataModel.getErrorCode() != 0) {
                        if (btDataModel.getErrorCode() != -4) {
                            resultMsg = "Si è verificato un errore durante il processo di firma.";
                        }
                    } else if (result != null && result.getStatus() == 200 && result.getBody() != null) {
                        if (result.getBody().startsWith("OK-SignedData built")) {
                            resultMsg = "Firma eseguita con successo.";
                        } else {
                            resultMsg = "Si è verificato un errore durante il processo di firma.";
                        }
                    }

                    resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    resultMessageText.setText(resultMsg);
                    btManager.selectCertificate(CertType.CNS);
                }

            }
        }

    }

}
