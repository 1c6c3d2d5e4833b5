/*
 * Callbacks for a background file task: start, percent progress, output URI, cancellation, or
 * error code.
 */
package it.soltaria.mobile.dike.utils;

public interface FilePickerEvents {

    void onPreExecuteTask();

    void onPostExcecuteTask(String outputFileUri);

    void onCancelled();

    void onProgressUpdate(int currenPercent);

    void onErrorOccured(FileDownloadErrorCode fileDownloadErrorCode);

}
