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
    public interface PhoneChange {
        void changePhoneState(String state);
    }
    private static PhoneChange phoneChange;

    /**
     * Each broadcast registers a new listener with no order, so it tracks state flags but never
     * saves a call itself.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        MyPhoneStateListener phoneListener = new MyPhoneStateListener();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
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
