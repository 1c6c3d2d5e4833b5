/*
 * Copies a document chosen through an Android content Uri into the app's documents folder, and
 * offers small helpers for local files. The static lookups read the provider's size, display name
 * and authority through the ContentResolver; AsyncTaskDownload calls them in its constructor, then
 * in the background checks free space, streams the content into an "Aggiunti" subfolder under a
 * name that does not clash, and reports progress and the outcome to a FilePickerEvents callback.
 * Before copying it saves "path@@@false" in the default SharedPreferences and changes it to
 * "path@@@true" after a full copy. checkLastFileState reads that entry later and deletes a file
 * still marked false. copyTo and deleteRecursive work on local File trees.
 */
package it.soltaria.mobile.dike.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.MimeTypeMap;

import it.soltaria.mobile.dike.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils
{

    private static final String TAG = "FileUtils";
    /**
     * Preferences key for the last copy's state, stored as absolute path, separator, then "true"
     * or "false".
     */
    private static final String DIKEMOB_LAST_FILE_DOWNLOAD_STATE = "DIKEMOB_LST_FILE_DWN_STATE";
    /**
     * A path that itself contains this separator splits into more than two parts, and
     * checkLastFileState then ignores the entry.
     */
    private static final String DIKEMOB_PREF_FILE_STATE_SEPARATOR = "@@@";


    /**
     * The entry is written by AsyncTaskDownload to the default shared preferences, so the caller
     * must pass that same preferences object. A missing, empty or malformed entry does nothing,
     * and any exception is logged and swallowed.
     */
    public static void checkLastFileState(final SharedPreferences sharedPref)
    {
        try
        {

            if (sharedPref.contains(DIKEMOB_LAST_FILE_DOWNLOAD_STATE))
            {
                String fileStateStr = sharedPref.getString(DIKEMOB_LAST_FILE_DOWNLOAD_STATE, "");

                // A nonzero comparison with "" means the stored value is not empty.
                if (0 != fileStateStr.compareToIgnoreCase(""))
                {
                    String[] fileState = fileStateStr.split(DIKEMOB_PREF_FILE_STATE_SEPARATOR);
                    // Exactly two parts are required, for example
                    // "/data/.../Aggiunti/a.pdf@@@false" splits into the path and "false".
                    if (2 == fileState.length)
                    {
                        String filePath = fileState[0];
                        // "false" means the copy began but was never marked complete, because the
                        // process stopped or the copy ended short, so what is on disk is partial.
                        if (0 == fileState[1].compareToIgnoreCase("false"))
                        {
                            File fileToDelete = new File(filePath);

                            //Il file è già stato scritto, lo cancello, perchè è incompleto
                            if (fileToDelete.exists())
                            {
                                Log.d(TAG, "Il file è già stato scritto, lo cancello, perchè è incompleto");
                                if(fileToDelete.delete())
                                {
                                    Log.d(TAG, "File eliminato!");
                                }
                                else
                                    Log.d(TAG, "Impossibile eliminare il file!");

                            } else
                            {
                                Log.d(TAG, "Nessun file da cancellare");
                            }
                        }
                        else
                            Log.d(TAG, "Ultimo file salvato correttamente!");
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG,"Exception in CheckLastFileState");
            ex.printStackTrace();
        }
    }


    /**
     * Queries the Uri with all columns and parses the SIZE value of the first row as an int, so a
     * provider value of "2048" gives 2048. The cursor is closed on every path before returning or
     * throwing. A null Uri or Context gives CRITICAL_INTERNAL_ERROR, and every other failure gives
     * ERROR_ON_GET_FILE_SIZE.
     */
    public static int getFileSize(Context context, Uri fileToDownload) throws FileDownloadException
    {
        if (null == fileToDownload)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "getFileSize - null Uri in input");
        }
        if (null == context)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "getFileSize - null Context in input");
        }
        int fileSize;
        ContentResolver cr = context.getContentResolver();
        if (null == cr)
        {
            throw new FileDownloadException(FileDownloadErrorCode.ERROR_ON_GET_FILE_SIZE, "getFileSize - null contentResolver");
        }
        Cursor cursor = cr.query(fileToDownload, null, null, null, null, null);
        // A null cursor or an empty result both fall into the else branch below.
        if (null != cursor && cursor.moveToFirst())
        {
            int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (!cursor.isNull(columnIndex))
            {
                String sFileSize = cursor.getString(columnIndex);
                // The cursor is closed before parsing, so the parse failure below needs no cleanup
                // of its own.
                cursor.close();
                // A non-numeric size, or one above Integer.MAX_VALUE, is reported as a size error.
                try
                {
                    fileSize = Integer.parseInt(sFileSize);
                } catch (NumberFormatException e)
                {
                    throw new FileDownloadException(FileDownloadErrorCode.ERROR_ON_GET_FILE_SIZE, "getFileSize - " + e.getMessage());
                }

            } else
            {
                cursor.close();
                Log.e(TAG, "getFileSize - Error on get file size. File size is null.");
                throw new FileDownloadException(FileDownloadErrorCode.ERROR_ON_GET_FILE_SIZE, "getFileSize - Error on get file size. File size is null.");
            }
        } else
        {
            if (null != cursor)
                cursor.close();
            Log.e(TAG, "getFileSize - Error on get file size. Cursor is null or not move to first");
            throw new FileDownloadException(FileDownloadErrorCode.ERROR_ON_GET_FILE_SIZE, "getFileSize - Error on get file size. File size is null.");
        }
        return fileSize;
    }


    /**
     * When MimeTypeMap gives no extension, the text after the last dot is used instead, so
     * "docs/b.pdf" gives "pdf". With i > 0, a name that starts with its only dot keeps an empty
     * extension, which finds no type. Any unknown extension falls back to the generic binary type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.length() == 0)
        {
            int i = url.lastIndexOf('.');
            if (i > 0) {
                extension = url.substring(i+1);
            }
        }
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        // if type is not known, set the mime type to be
        // application/octet-stream
        return (type == null) ? "application/octet-stream" : type;
    }



    /**
     * Follows the same query pattern as getFileSize but reads DISPLAY_NAME. The name is the
     * provider's display name and may not be a bare file name, so the caller keeps only its last
     * path segment.
     */
    public static String getFileName(Context context, Uri fileToDownload) throws FileDownloadException
    {
        String filename;
        if (null == fileToDownload)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "getFileName - null Uri in input");
        }
        if (null == context)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "getFileName - null Context in input");
        }
        ContentResolver cr = context.getContentResolver();
        if (null == cr)
        {
            throw new FileDownloadException(FileDownloadErrorCode.ERROR_ON_GET_FILE_NAME, "getFileName - null contentResolver");
        }
        Cursor cursor = cr.query(fileToDownload, null, null, null, null, null);
        if (null != cursor && cursor.moveToFirst())
        {
            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (!cursor.isNull(columnIndex))
            {
                filename = cursor.getString(columnIndex);
                cursor.close();

            } else
            {
                cursor.close();
                Log.e(TAG, "getFileName -  File name is null.");
                throw new FileDownloadException(FileDownloadErrorCode.ERROR_ON_GET_FILE_NAME, "getFileName -  File name is null.");
            }
        } else
        {
            if (null != cursor)
                cursor.close();
            Log.e(TAG, "getFileName - Cursor is null or not move to first");
            throw new FileDownloadException(FileDownloadErrorCode.ERROR_ON_GET_FILE_NAME, "getFileName - Cursor is null or not move to first");
        }
        return filename;
    }

    /**
     * Uri.getAuthority returns null for a Uri with no authority, and that null is logged and
     * returned unchanged.
     */
    public static String getAuthorityFromUri(Uri fileToDownload) throws FileDownloadException
    {
        if (null == fileToDownload)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "getAuthorityFromUri - null Uri in input");
        }
        String authority = fileToDownload.getAuthority();
        Log.d(TAG, "getAuthorityFromUri - Authority :  " + authority);
        return authority;
    }

    /**
     * The output of Formatter.formatFileSize depends on the context's locale, for example "1.5
     * MB".
     */
    public static String getFileSizeAsReadableString(Context context, long fileSize) throws FileDownloadException
    {
        if (null == context)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "getFileSizeAsReadableString - null Context in input");
        }
        return Formatter.formatFileSize(context, fileSize);
    }

    /**
     * Returns File.getFreeSpace for the app's files directory, that is, the unallocated bytes of
     * the partition that holds it. doInBackground compares the file size against this value.
     */
    public static long getInternalStorageFreeBytes(Context context) throws FileDownloadException
    {
        if (null == context)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "getInternalStorageFreeBytes - null Context in input");
        }
        File file = context.getFilesDir();
        if (null == file)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "getInternalStorageFreeBytes - null filesDir");
        }
        File internalstoragepath = file.getAbsoluteFile();
        if (null == internalstoragepath)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "getInternalStorageFreeBytes - null absoluteFile");
        }
        return internalstoragepath.getFreeSpace();

    }

    /**
     * Compares the authority without regard to case. A Uri with no authority makes getAuthority
     * return null, and compareToIgnoreCase then throws NullPointerException.
     */
    private static boolean isExternalStorageDocument(Uri uri) throws FileDownloadException
    {
        if (null == uri)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "isExternalStorageDocument - null Uri in input");
        }
        String EXTERNAL_STORAGE_PROVIDER_IDENTIFIER = "com.android.externalstorage.documents";
        return 0 == EXTERNAL_STORAGE_PROVIDER_IDENTIFIER.compareToIgnoreCase(uri.getAuthority());
    }

    /**
     * Matches the same authority string as isExternalStorageDocument, and also rejects a null Uri.
     */
    private static boolean isInternalStorageDocument(Uri uri) throws FileDownloadException
    {
        if (null == uri)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "isInternalStorageDocument - null Uri in input");
        }
        String EXTERNAL_STORAGE_PROVIDER_IDENTIFIER = "com.android.externalstorage.documents";
        return 0 == EXTERNAL_STORAGE_PROVIDER_IDENTIFIER.compareToIgnoreCase(uri.getAuthority());
    }

    /**
     * Same authority comparison as above, for the downloads documents provider.
     */
    private static boolean isDownloadsDocument(Uri uri) throws FileDownloadException
    {
        if (null == uri)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "isDownloadsDocument - null Uri in input");
        }
        String DOWNLOADS_DOCUMENT_PROVIDER_IDENTIFIER = "com.android.providers.downloads.documents";
        return 0 == DOWNLOADS_DOCUMENT_PROVIDER_IDENTIFIER.compareToIgnoreCase(uri.getAuthority());
    }

    /**
     * Same authority comparison as above, for the media documents provider.
     */
    private static boolean isMediaDocument(Uri uri) throws FileDownloadException
    {
        if (null == uri)
        {
            throw new FileDownloadException(FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR, "isMediaDocument - null Uri in input");
        }
        String MEDIA_DOCUMENT_PROVIDER_IDENTIFIER = "com.android.providers.media.documents";
        return 0 == MEDIA_DOCUMENT_PROVIDER_IDENTIFIER.compareToIgnoreCase(uri.getAuthority());
    }

    /**
     * Check if connection is required to download this file.
     * In order to perform this check all Uri-related document provider identifiers are analyzed.
     */
    public static boolean isConnectionRequired(Uri fileToDownload) throws FileDownloadException
    {
        // Returns true only when the authority is none of the local provider authorities above, so
        // a Uri from a cloud provider's authority gives true, while one from the downloads
        // provider gives false. doInBackground uses this flag to report a failed open as
        // ERROR_NO_NETWORK.
        return !isExternalStorageDocument(fileToDownload) && !isInternalStorageDocument(fileToDownload) &&
                !isDownloadsDocument(fileToDownload) && !isMediaDocument(fileToDownload);
    }


    /**
     * Computes the SHA-1 hash of the file as a hex string, used to avoid duplicates
     */

    public static String sha1ofFile(File file) throws NoSuchAlgorithmException, IOException {

        // The standard providers accept "SHA1" as an alias, and NoSuchAlgorithmException
        // propagates to the caller.
        MessageDigest digest = MessageDigest.getInstance("SHA1");

        // Reads the file in 1024-byte chunks, and try-with-resources closes the stream even when a
        // read throws.
        try (InputStream fis = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[1024];
            for (int numBytes; (numBytes = fis.read(buffer)) != -1; ) {
                digest.update(buffer, 0, numBytes);
            }
        }

        // For a byte argument, %02x prints the unsigned value as two lowercase digits, so -1
        // becomes "ff" and 10 becomes "0a". A SHA-1 digest therefore gives a 40-character string.
        try (java.util.Formatter formatter = new java.util.Formatter()) {
            for (byte b : digest.digest()) {
                formatter.format("%02x", b);
            }
            return formatter.toString();
        }
    }


    /***
     * Simple Asynctask used to download a file from a Uri.
     */
    public static class AsyncTaskDownload extends AsyncTask<Void, Integer, String>
    {

        /**
         * Time interval (in millisecond) between each progressviewupdate.
         */
        private static long UPDATE_DELAY = 350;

        /**
         * May return null from get() once the context has been collected, and every step of
         * doInBackground reads it through get().
         */
        private WeakReference<Context> mWeakContext; //This is a weak reference to context to avoid Activity leak
        private Uri mFileUri; //Uri with de document
        /**
         * Read once in the constructor. The copy loop uses it to compute the percentage and to
         * decide whether the copy is complete.
         */
        private int mFileSize; //File size in bytes (used to calculate download progress)
        private String mFileName;
        //Callback to calling Activty
        private FilePickerEvents mCallback;
        /**
         * Computed once in the constructor from the Uri's authority. A failed open is reported as
         * a network error only when this is true.
         */
        private boolean isConnectionRequired;

        /**
         * The streams are fields so that each early-exit branch can close whatever is open before
         * returning.
         */
        private InputStream inputStream = null;
        private OutputStream outputStream = null;

        /**
         * Starts as the target path in the save folder. It then moves to a renamed candidate,
         * becomes null after an I/O error, or is swapped for tmpFileToSave when the contents
         * match.
         */
        private File fileToSave;
        /**
         * Set only when a file with the picked name already exists, and points at that existing
         * file for the later checksum comparison.
         */
        private File tmpFileToSave;

        /**
         * Basic Constructor
         *
         * @param fileUri Uri with file.
         * @param context Context.
         * @param callback The callback used to notify result to the calling app
         * @throws FileDownloadException If error on get file size or file name occured.
         */
        public AsyncTaskDownload(Uri fileUri, Context context, FilePickerEvents callback) throws FileDownloadException
        {
            // The constructor does the provider lookups itself, so a Uri with no readable size or
            // name fails here before any task runs.
            this.mCallback = callback;
            this.mFileUri = fileUri;
            mWeakContext = new WeakReference<>(context);
            try
            {
                mFileSize = getFileSize(context, mFileUri);
            } catch (FileDownloadException Fex)
            {
                // The original code and message are replaced by FILESIZE_IS_NULL, so callers
                // cannot tell apart a null Uri, a missing column or a parse failure.
                throw new FileDownloadException(FileDownloadErrorCode.FILESIZE_IS_NULL);
            }
            try
            {
                // getName keeps only the last path segment, so a display name such as "x/y.pdf"
                // becomes "y.pdf".
                mFileName = new File(getFileName(context, mFileUri)).getName();
            } catch (FileDownloadException Fex)
            {
                throw new FileDownloadException(FileDownloadErrorCode.FILENAME_IS_NULL);
            }
            // This runs after getFileSize has already rejected a null Uri, so here it only
            // inspects the authority.
            isConnectionRequired = isConnectionRequired(mFileUri);
        }

        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "AsyncTaskDownload - onPreExecute ");
            // AsyncTask runs this on the UI thread before doInBackground, so the callback can
            // prepare its progress view.
            mCallback.onPreExecuteTask();

            // This is true only if cancel() was called before execution reached this point.
            if(isCancelled()) {
                mCallback.onCancelled();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {

            // Each publishProgress call in doInBackground passes a single int from 0 to 100.
            if (values[0] != null)
            {
                mCallback.onProgressUpdate(values[0]);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute when the task was cancelled, so the result
         * string is discarded. The super call runs the no-argument onCancelled below.
         */
        @Override
        protected void onCancelled(String s)
        {
            Log.i(TAG, "ASYNC TASK - CANCELLED (String)");
            super.onCancelled(s);

            mCallback.onCancelled();
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            Log.i(TAG, "ASYNC TASK - CANCELLED");

        }

        /**
         * Returns the saved file's absolute path on success, an error-code string for insufficient
         * storage or no network, or null for any other failure. onPostExecute turns these into
         * callback calls.
         */
        @Override
        protected String doInBackground(Void... voids)
        {
            Log.i(TAG, "AsyncTaskDownload - doInBackground ");
            try
            {
                // This local is scoped to the try block and is used only for the space check. The
                // copy loop uses the size read in the constructor.
                int mFileSize = getFileSize(mWeakContext.get(), mFileUri);
                long freeSpace = getInternalStorageFreeBytes(mWeakContext.get());

                //Utile per debug
                Log.i(TAG, "File Authority Uri: " + getAuthorityFromUri(mFileUri));
                Log.i(TAG, "File Size: " + Formatter.formatFileSize(mWeakContext.get(), mFileSize));
                Log.i(TAG, "Free Internal Space: " + Formatter.formatFileSize(mWeakContext.get(), freeSpace));

                //Controlliamo adesso che non si stia sforando lo spazio
                if (mFileSize >= freeSpace)
                {
                    return FileDownloadErrorCode.ERROR_INSUFFICIENT_STORAGE_ON_DEVICE.toString();
                }
            } catch (FileDownloadException Fex)
            {
                // A lookup failure here is only printed, and the copy goes on without the space
                // check.
                Fex.printStackTrace();
            }
            ContentResolver cr = mWeakContext.get().getContentResolver();
            // The streams have not been opened at this point in a fresh task, so this returns
            // null, which onPostExecute reports as ERROR_ON_DOWNLOAD_FILE.
            if (null == cr)
            {
                try
                {
                    if (null != inputStream)
                    {
                        inputStream.close();
                    }
                    if (null != outputStream)
                    {
                        outputStream.close();
                    }
                } catch (IOException ex1)
                {
                    Log.e(TAG, "Failed to close streams");
                    inputStream = null;
                    outputStream = null;
                }
                return null;
            }


            if (null != mFileUri)
            {
                Log.i(TAG, "AsyncTaskDownload - doInBackground. Uri: " + mFileUri);


                //path to new directory
                File dirToSave = new File( Utils.getDocumentsDir(mWeakContext.get()) + "/Aggiunti/");

                // The folder is either reused or created with any missing parents, and if creation
                // fails, the copy stops with null.
                final boolean mkdirs = dirToSave.exists() || dirToSave.mkdirs();
                if (!mkdirs)
                {
                    Log.i(TAG, "AsyncTaskDownload - doInBackground. Error on create dir for save file");
                    try
                    {
                        if (null != inputStream)
                        {
                            inputStream.close();
                        }
                        if (null != outputStream)
                        {
                            outputStream.close();
                        }
                    } catch (IOException ex1)
                    {
                        Log.e(TAG, "Failed to close streams");
                        inputStream = null;
                        outputStream = null;
                    }
                    return null;
                }

                Log.i(TAG, "DirToSave Path: " + dirToSave.getPath());
                fileToSave = new File(
                        dirToSave.getPath() + File.separator + mFileName);
                Log.i(TAG, "FileToSave Path: " + fileToSave.getPath());

                // Rejects a name that resolves outside the folder: a name of ".." resolves to the
                // folder's parent and fails this test.
                if (!isInsideDir(dirToSave, fileToSave))
                {
                    Log.e(TAG, "AsyncTaskDownload - doInBackground. File path is outside the save dir");
                    return null;
                }

                /* file already exists, keep it to compare the checksums later */
                if(fileToSave.exists()) {
                    // The existing file is kept so that, if the new copy turns out identical, the
                    // copy can be dropped and this path returned.
                    tmpFileToSave = fileToSave;
                }

                String filename, file_extension = "";

                // i > 0 skips names with no dot or only a leading dot; the whole name is then the
                // base, so "report" gives "report(1)". With "report.pdf" renames are
                // "report(1).pdf", "report(2).pdf".
                int i = mFileName.lastIndexOf('.');

                if (i > 0) {
                    file_extension = mFileName.substring(i);
                    filename = mFileName.substring(0,i);
                } else {
                    file_extension = "";
                    filename = mFileName;
                }

                i = 1;

                /* file already exists, rename */
                while( fileToSave.exists() ) {
                    String newfilename = filename+"("+i+")"+file_extension;
                    fileToSave = new File(
                            dirToSave.getPath() + File.separator + newfilename);
                    i++;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mWeakContext.get());

                SharedPreferences.Editor editor = sharedPref.edit();
                // The state is marked false before any byte is read, so a stop at any point before
                // completion leaves an entry for checkLastFileState to clean up. apply writes
                // asynchronously.
                editor.putString(DIKEMOB_LAST_FILE_DOWNLOAD_STATE, fileToSave.getAbsolutePath() + DIKEMOB_PREF_FILE_STATE_SEPARATOR + String.valueOf(false));
                editor.apply();

                try
                {
                    Log.i(TAG, "OPEN INPUT STREAMING");
                    // When the task is cancelled, the stream stays null and the null check below
                    // ends the task. Because it was cancelled, AsyncTask then calls onCancelled
                    // rather than onPostExecute.
                    if (!isCancelled())
                        inputStream = cr.openInputStream(mFileUri);
                    else {
                        try
                        {
                            if (null != inputStream)
                            {
                                inputStream.close();
                            }
                            if (null != outputStream)
                            {
                                outputStream.close();
                            }
                        } catch (IOException ex1)
                        {
                            Log.e(TAG, "Failed to close streams");
                            inputStream = null;
                            outputStream = null;
                        }
                    }
                    Log.i(TAG, "INPUT STREAMING OPENED");
                } catch (FileNotFoundException e)
                {
                    try
                    {
                        if (null != inputStream)
                        {
                            inputStream.close();
                        }
                        if (null != outputStream)
                        {
                            outputStream.close();
                        }
                    } catch (IOException ex1)
                    {
                        Log.e(TAG, "Failed to close streams");
                        inputStream = null;
                        outputStream = null;
                    }
                    // A provider that needs a connection is reported as ERROR_NO_NETWORK, and any
                    // other open failure gives null.
                    if (isConnectionRequired)
                    {
                        return FileDownloadErrorCode.ERROR_NO_NETWORK.toString();
                    }
                    return null;
                }
                if (null == inputStream)
                {
                    return null;
                }
                // Resets the progress view before the first chunk is copied.
                publishProgress(0);//posizioniamo a zero il progressview
                try
                {
                    outputStream = new FileOutputStream(fileToSave.getPath());
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    long num = 0;
                    long timeOfLastUpdate = 0;

                    int percent = 0;
                    int oldPercent = 0;

                    do
                    {
                        bytesRead = inputStream.read(buffer);
                        // Each chunk is written and counted while data keeps arriving and the task
                        // is not cancelled. A zero-length read, end of stream or a cancel falls
                        // through to the completion check.
                        if ((bytesRead > 0) && (!isCancelled()))
                        {
                            long millisFromLastUpdate = System.currentTimeMillis();


                            outputStream.write(buffer, 0, bytesRead);
                            num += bytesRead;
                            // The percentage is updated only while bytes remain. With a size of
                            // 1000, 350 bytes copied gives 35. The last chunk leaves the previous
                            // value in place, and 100 is published at the end instead.
                            if (mFileSize - num > 0)
                            {
                                percent = (int) ((num * 100) / mFileSize);
                            }

                            // This becomes the time elapsed since the last publish. Because
                            // timeOfLastUpdate starts at 0, the first check passes, and after that
                            // updates come at most every UPDATE_DELAY ms and only when the
                            // percentage has changed.
                            millisFromLastUpdate -= timeOfLastUpdate;
                            if (millisFromLastUpdate > UPDATE_DELAY)
                            {
                                if(percent != oldPercent) {
                                    publishProgress(percent);
                                    timeOfLastUpdate = System.currentTimeMillis();
                                }
                                oldPercent = percent;
                            }
                        } else
                        {
                            // Stopping short of the provider's size, for example after a cancel,
                            // returns null and leaves the entry marked false with the partial file
                            // on disk. If the provider's size is smaller than the real data, the
                            // copy still runs to end of stream.
                            if (mFileSize - num > 0)
                            {
                                Log.e(TAG, "FILE DOWNLOAD NOT COMPLETED");
                                return null;
                            }
                            else
                            {
                                Log.i(TAG, "FILE DOWNLOAD COMPLETED");
                                // Only a copy that reached at least the expected size is marked
                                // true, so checkLastFileState will keep the file.
                                editor.putString(DIKEMOB_LAST_FILE_DOWNLOAD_STATE, fileToSave.getAbsolutePath() + DIKEMOB_PREF_FILE_STATE_SEPARATOR + String.valueOf(true)).apply();
                            }
                            break;
                        }
                    }
                    while (true);

                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    // A null target makes the method return null, and the preference entry stays
                    // false for the partial file.
                    fileToSave = null;
                } catch (IOException e)
                {
                    e.printStackTrace();
                    fileToSave = null;
                }finally {
                    // The streams are closed on every exit from the copy, including the early
                    // return for an incomplete copy.
                    try {
                        if (null != inputStream) {
                            inputStream.close();
                        }
                        if (null != outputStream) {
                            outputStream.close();
                        }
                    } catch (IOException ex1) {
                        Log.e(TAG, "Failed to close streams");
                    }
                }

                // old file and new file exists compare the checksum
                if(tmpFileToSave != null && fileToSave != null) {

                    try {
                        String checksum = sha1ofFile(fileToSave);
                        String oldChecksum = sha1ofFile(tmpFileToSave);
                        Log.i(TAG, "Sha1 of newFile : " + checksum+" Sha1 of old file "+oldChecksum);
                        /* if equals delete the new file */
                        if(checksum.equals(oldChecksum)) {
                            // With identical contents, the new duplicate is deleted and the
                            // existing file's path is returned instead. The entry for the deleted
                            // path stays marked true, so checkLastFileState leaves it alone.
                            fileToSave.delete();
                            fileToSave = tmpFileToSave;
                        }


                    } catch (NoSuchAlgorithmException e) {
                        // If hashing fails, both files are kept and the new copy's path is
                        // returned.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }

                if (null != fileToSave)
                {
                    Log.i(TAG, "FILE TO SAVE IS: " + fileToSave.getAbsolutePath());
                    // Completes the progress view, because the loop never publishes 100 itself.
                    publishProgress(100);

                    return fileToSave.getAbsolutePath();
                } else
                {
                    return null;
                }
            }
            else
            {
                Log.e(TAG, "AsyncTaskDownload - doInBackground. Uri: NULL");
                try
                {
                    if (null != inputStream)
                    {
                        inputStream.close();
                    }
                    if (null != outputStream)
                    {
                        outputStream.close();
                    }
                } catch (IOException ex1)
                {
                    Log.e(TAG, "Failed to close streams");
                    inputStream = null;
                    outputStream = null;
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String result)
        {
            Log.d(TAG, "AsyncTaskDownload - onPostExecute ");
            // The network and insufficient-storage codes returned above are mapped to errors, and
            // every other non-null string is the saved file's path.
            if (null != result)
            {
                if (0 == result.compareToIgnoreCase(FileDownloadErrorCode.ERROR_NO_NETWORK.name()))
                {
                    mCallback.onErrorOccured(FileDownloadErrorCode.ERROR_NO_NETWORK);
                }
                else if (0 == result.compareToIgnoreCase(FileDownloadErrorCode.ERROR_INSUFFICIENT_STORAGE_ON_DEVICE.name()))
                {
                    mCallback.onErrorOccured(FileDownloadErrorCode.ERROR_INSUFFICIENT_STORAGE_ON_DEVICE);
                }
                else
                    mCallback.onPostExcecuteTask(result);
            } else
            {
                // A null result covers every failure except no network and insufficient storage.
                // Failures after a cancel never reach this method.
                mCallback.onErrorOccured(FileDownloadErrorCode.ERROR_ON_DOWNLOAD_FILE);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * stops "/d/Aggiunti2/x" from matching "/d/Aggiunti". When either path cannot be resolved, the
     * file is rejected.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes depth-first because a directory can only be removed once it is empty. The results of
     * delete are ignored, so whatever cannot be removed stays without an error.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }


    /**
     * A file is copied byte for byte, overwriting dest. A directory is copied by creating dest and
     * recursing into each entry, so a directory "a" holding "b.txt" gives dest/b.txt.
     */
    public static void copyTo(File source, File dest) throws IOException {

        Log.i(TAG, "Copyng - FROM: "+ source + " TO: "+ dest);

        if (!source.isDirectory())
        {
            Log.i(TAG, "SOURCE is FILE");
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest))
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // The loop stops when read returns -1 at end of file. try-with-resources closes
                // both streams even if a write throws.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }

            return;
        }
        //Source is DIR
        Log.i(TAG, "SOURCE is DIR");
        if (!dest.exists()) {
            // mkdir creates only one level, so dest's parent must already exist, and its result is
            // not checked.
            dest.mkdir();
        }

        // Each name from list() is joined to both source and dest, so the tree structure is
        // mirrored below dest.
        String [] files = source.list();
        if(source.listFiles() != null) {
            Log.i(TAG, "SOURCE files = " + source.listFiles().length);
            for (int i = 0; i < source.listFiles().length; i++) {
                Log.i(TAG, "Copying = "+files[i]);
                copyTo(new File(source, files[i]), new File(dest, files[i]));
            }
        }
    }
}
