/*
 * Holds the shared string keys for push data, stored preferences and events, plus two mutable
 * static values read across the app.
 */
package it.soltaria.mobile.dike;

public class Params {
    public static final String OLDTOKEN = "oldtoken";
    public static final String TOKEN = "token";
    public static final String MESSAGE = "message";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String TOKEN_CHANGE = "tokenchanged";
    public static final String ONPUSH = "onpush";
    public static final String ACTION = "action";
    public static final String UNBIND = "unbind";
    public static final String ERROR_DESCRIPTOR = "errorDescriptor";
    public static final String OTP = "otpsaved";
    /**
     * Starts true, so until it is changed, the push service treats the app as in the background.
     */
    public static boolean isBackground = true;
    /**
     * ID of the notification of showNotificationPopup, cancelled when DikeActivity resumes.
     */
    public static int NOTIFY_ID = 27431;
}
