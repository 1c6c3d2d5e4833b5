/*
 * Handles incoming Firebase push messages by reading the JSON string under the "message" data key
 * and acting on two kinds of payload: one-time passwords and unbind requests. When
 * Params.isBackground is true, the result goes into default shared preferences: the OTP under
 * Params.OTP, or a true flag under Params.UNBIND. A background OTP also posts a notification that
 * opens DikeActivity with the OTP as an extra. Otherwise the value goes straight to
 * RegistrationIntentService. JSON errors and UnsatisfiedLinkError are logged and the message is
 * dropped.
 */
package it.soltaria.mobile.dike;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.soltaria.mobile.dike.push.RegistrationIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final static String TAG = "MyGcmListenerService";
    /**
     * The channel is created under this ID on Android O and later, and the builder must use the
     * same ID for the notification to land in that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "my_notification_channel";
    /**
     * A fixed ID, so each new OTP notification replaces the one already shown instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        TLog.d(TAG, "onMessageReceived");
        TLog.d(TAG, message.getData().toString());
        TLog.d(TAG, message.getNotification() != null ? message.getNotification().getBody() : "NULL");
        TLog.d(TAG, "Sent Time:" + message.getSentTime());
        // Starts empty so a message without data skips parsing; get can also return null when the
        // key is absent, which the check below covers.
        String json = "";
        if (message!=null && message.getData()!=null) {
           json = message.getData().get(Params.MESSAGE);
        }
        if (json!=null && json.length() > 0) {
            try {
                JSONObject otpObj = new JSONObject(json);
                // A payload with no "action" key is an OTP.
                if (!otpObj.has(Params.ACTION) || otpObj.get(Params.ACTION).equals("otp")) {
                // A payload that passes the action test but has no "otp" key is ignored.
                if (otpObj.has("otp") ) {
                    if (Params.isBackground) {
                        TLog.d(TAG, "App is in background or not running");
                        // toString turns a numeric or string value into text, e.g. 123456 becomes
                        // "123456".
                        String otp = otpObj.get("otp").toString();
                        showNotificationPopupNew(
                                getString(R.string.otp_notification_title),
                                getString(R.string.otp_notification_text, otp),
                                otp);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString(Params.OTP, otp);
                        editor.apply();
                    } else {
                        TLog.d(TAG, "Notification is delivering to cpp");
                        RegistrationIntentService.otpReceived(otpObj.get("otp").toString());
                    }
                }
                }
                // An "unbind" action fails the OTP test above, so at most one branch runs per
                // payload; any other action value runs neither.
                if (otpObj.has(Params.ACTION) && otpObj.get(Params.ACTION).equals("unbind")) {
                    if (Params.isBackground) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putBoolean(Params.UNBIND, true);
                        editor.apply();
                    } else {
                        RegistrationIntentService.unbindGenerator();
                    }
                }
            } catch (JSONException e) {
                TLog.e(TAG, "Wrong notification format", e.toString());
            }
            catch (UnsatisfiedLinkError e){
                TLog.e(TAG,"Link error",e.toString());
            }
        }
    }

    /**
     * Posts a high-importance notification whose tap opens DikeActivity carrying the OTP as the
     * "otp" extra.
     */
    public void showNotificationPopupNew(String aTitle, String aContentText, String aOTP){
        Intent intent = new Intent (getApplicationContext(),DikeActivity.class);
        intent.putExtra("otp",aOTP);
        // Intents with different actions do not match, so each distinct OTP gets its own
        // PendingIntent. A repeated OTP reuses the existing one, with its extras updated by
        // FLAG_UPDATE_CURRENT.
        intent.setAction(aOTP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose ID already exists does not
        // change its importance, so settings below take effect only the first time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "Dike notifications";
            String Description = "PushreceiverChannel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            // The pattern means no delay, vibrate 150 ms, pause 150 ms, then vibrate 150 ms.
            mChannel.setVibrationPattern(new long[]{0, 150, 150, 150});
            mChannel.enableVibration(true);
            if (mgr != null) {
                mgr.createNotificationChannel(mChannel);
            }
        }

        Bitmap large_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
        Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On API 26 and later, the channel's vibration and sound apply, so setVibrate and setSound
        // here only affect older versions.
        NotificationCompat.Builder
                mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setVibrate(new long[]{0, 200, 200, 200})
                .setColor(color)
                .setSmallIcon(R.drawable.ic_notifica)
                .setLargeIcon(large_icon)
                .setContentTitle(aTitle)
                .setContentText(aContentText)
                .setAutoCancel(true)
                .setSound(soundURI)
                .setContentIntent(pi);

        if (mgr != null) {
            mgr.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Uses the fixed ID Params.NOTIFY_ID, so each call replaces its previous notification. The
     * PendingIntent can be sent only once.
     */
    public void showNotificationPopup(String aTitle, String aContentText){
        Intent notificationIntent = new Intent(getApplicationContext(), DikeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        // The large icon is decoded from the same drawable used as the small icon.
        Bitmap large_icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notifica);
        int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
        Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder
                mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_notifica)
                .setLargeIcon(large_icon)
                .setContentTitle(aTitle)
                .setContentText(aContentText)
                .setAutoCancel(true)
                .setSound(soundURI)
                .setContentIntent(intent);

        // Category is set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Params.NOTIFY_ID, mBuilder.build());
        TLog.d(TAG, "Show notify");
    }


}
