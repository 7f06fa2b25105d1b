/*
 * Entry screen that routes at once and then finishes itself: to NavigationDrawerActivity when a
 * user is stored, otherwise to LoginActivity. When it is opened from a push notification, its
 * extras carry next_screen, which is passed on, and log_id; with a log id and a session token, it
 * reports the open time to the notification-log endpoint. Errors while handling extras are
 * reported but still lead to the drawer, while an error reading the user falls back to login.
 */
package com.zalronix.fourun_driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = LauncherActivity.class.getSimpleName();
    private Intent intent;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_launcher);
        try {
            UserModel user = new UserRepository(this).getUser();
            if (user != null) {
                this.intent = new Intent(this, NavigationDrawerActivity.class);
                try {
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        String token = user.getToken();
                        String logId = extras.getString("log_id");
                        String notificationType = extras.getString("notification_type");
                        String nextScreen = extras.getString("next_screen");
                        String customLogUrl = user.getBaseUrl() + "mobile/common_api/update_custom_notification_log";
                        // A type present selects the driver endpoint and no type selects the
                        // custom-log endpoint, matching the choice made when the message was
                        // received.
                        String logUrl = notificationType != null ? user.getBaseUrl() + "mobile/driver_api/update_notification_log" : customLogUrl;
                        // Forwarded even when null, so the drawer receives the key either way.
                        this.intent.putExtra("next_screen", nextScreen);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("opened_timestamp_gmt", Helper.mobileDateFormatInGMT(System.currentTimeMillis()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The open is reported only when both a log id and a session token are
                        // present.
                        if (logId != null && token != null) {
                            Helper.postUpdateNotificationLog(this, logUrl, token, logId, jsonObject.toString());
                        }
                    }
                } catch (Exception e) {
                    Helper.reportException(e, user);
                    Log.e(TAG, "oncreate intent: ", e);
                }
            } else {
                this.intent = new Intent(this, LoginActivity.class);
            }
        } catch (Exception e) {
            // the stored user is not read again here, since reading it may be what failed
            Helper.reportException(e);
            Log.e(TAG, "onCreate: ", e);
            this.intent = new Intent(this, LoginActivity.class);
        }
        // Every branch above, including the catch, has assigned this.intent before this point.
        navigateTo(this.intent);
    }

    private void navigateTo(Intent intent) {
        // CLEAR_TOP removes activities above an existing instance of the target, and finish keeps
        // this screen out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
