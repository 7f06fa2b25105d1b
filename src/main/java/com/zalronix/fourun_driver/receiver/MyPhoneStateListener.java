/*
 * Turns call state changes into a call duration and saves it for an order. OFFHOOK marks the call
 * start. The next IDLE computes the elapsed seconds and passes them to Helper.saveCall, but only
 * when an order and context have been supplied through the two-argument constructor. RINGING only
 * raises the phoneRinging flag.
 */
package com.zalronix.fourun_driver.receiver;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.utilities.Helper;

public class MyPhoneStateListener extends PhoneStateListener {

    /**
     * All fields are static, so every instance shares one call record and the last order set by
     * any constructor.
     */
    static long startTime;
    static long endTime;
    public static Boolean phoneRinging = false;
    private static OrderModel selectedOrder;
    private static Context context;
    public static boolean isPhoneCalling = false;


    public MyPhoneStateListener() {

    }

    public MyPhoneStateListener(Context context, OrderModel order) {
        MyPhoneStateListener.context = context;
        selectedOrder = order;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("DEBUG", "IDLE");
                if (isPhoneCalling && selectedOrder != null && context != null) {
                    endTime = System.currentTimeMillis();
                    // Integer division truncates: for example, 95400 ms between OFFHOOK and IDLE
                    // gives 95 seconds.
                    Helper.saveCall((endTime - startTime) / 1000, context, selectedOrder);
                    isPhoneCalling = false;
                }

                phoneRinging = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("DEBUG", "OFFHOOK");
                isPhoneCalling = true;
                startTime = System.currentTimeMillis();
                phoneRinging = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "RINGING");
                phoneRinging = true;
                break;

        }
    }
}
