package com.zalronix.fourun_driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Class to monitor phone calls.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private TelephonyManager telephonyManager;
    private static MyPhoneStateListener phoneListener;
    public interface PhoneChange {
        void changePhoneState(String state);
    }
    private static PhoneChange phoneChange;

    /**
     * The first broadcast registers one listener with no order, kept for the later ones, so it
     * tracks state flags but never saves a call itself.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneListener == null) {
            phoneListener = new MyPhoneStateListener();
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // The raw state string, such as RINGING or IDLE, is forwarded to whichever handler was set
        // last.
        String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        if (phoneChange != null) {
            phoneChange.changePhoneState(state);
        }

    }

    /**
     * Set class to handle the change of phone state.
     * @param _phoneChange handler notified with the new phone state.
     */
    public static void setPhoneChange(PhoneChange _phoneChange) {
        // Only one handler is kept; setting a new one replaces the previous, and null disables
        // notification.
        phoneChange = _phoneChange;
    }

}
