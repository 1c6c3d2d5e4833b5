package it.soltaria.mobile.dike.push;

/**
 * Holds only native entry points into the "dike_gui" library.
 */
public class RegistrationIntentService {

    private static final String TAG = "RegIntentService";

    static {
        // A load failure is only logged, so any later native call here throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("dike_gui");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
        }
    }

    /**
     * Raw push token
     *
     * @param token raw push token
     * @return result
     */
    public static native int tokenReceived(String token);


    /**
     * ICDevice Id
     *
     * @param device_id device id
     * @return result
     */
    public static native int deviceId(String device_id);

    /**
     * Raw otp info
     *
     * @param otpInfo otp info
     * @return result
     */
    public static native int otpReceived(String otpInfo);

    /**
     * Unbind token
     *
     * @return result
     */
    public static native int unbindGenerator();

    /**
     * Remove account
     *
     * @param email account to remove
     * @return result
     */
    public static native int removeAccount(String email);


}
