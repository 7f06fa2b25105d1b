/*
 * When the messaging service issues a new registration token, reads the stored user and passes the
 * token, this service and that user to Helper.sendNotificationTokenToServer.
 */
package com.zalronix.fourun_driver.FCM;

import android.util.Log;

import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";
    private UserModel userModel;
    private UserRepository userRepository;

    @Override
    public void onTokenRefresh() {
        String refreshToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshToken);
        this.userRepository = new UserRepository(this);
        this.userModel = this.userRepository.getUser();
        // With no stored user the upload is skipped and the token is only logged.
        if (this.userModel != null) {
            Helper.sendNotificationTokenToServer(refreshToken, this, this.userModel);
        }
    }
}
