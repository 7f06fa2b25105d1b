/*
 * Reacts to two broadcasts. On device boot it starts one of two location services:
 * LocationUpdatesService when the Play services check passes, and LocationManagerService
 * otherwise. On the STOP_LOCATION_SERVICE action it stops both. Any exception is reported together
 * with the stored user.
 */
package com.zalronix.fourun_driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.services.LocationManagerService;
import com.zalronix.fourun_driver.services.LocationUpdatesService;
import com.zalronix.fourun_driver.utilities.Helper;

/**
 * Starts the location service on boot completed and stops it on request.
 */

public class GeneralBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            String action = intent.getAction();
            Log.d("added: ", "*****! boot completed: " + action);
            // A broadcast without an action makes getAction return null, so this equals call
            // throws and the catch below reports it.
            if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                Log.d("added: ", "*****! before start service: " + action);
                if (Helper.checkPlayServices(context, true)) {
                    // Start service.
                    Helper.startOrScheduleLocationService(context, LocationUpdatesService.class);
                } else {
                    Helper.startOrScheduleLocationService(context, LocationManagerService.class);
                }
                Log.d("added: ", "*****! after start service: " + action);

            } else if (action.equals("STOP_LOCATION_SERVICE")) {
                //stopLocationService
                Intent stopLocIntent = new Intent(context, LocationUpdatesService.class);
                // Both services are stopped because the boot branch may have started either one;
                // stopping a service that is not running has no effect.
                context.stopService(stopLocIntent);
                Intent stopLocManagerIntent = new Intent(context, LocationManagerService.class);
                context.stopService(stopLocManagerIntent);
            }
        } catch (Exception ex) {
            UserModel userModel = new UserRepository(context).getUser();
            Helper.reportException(ex, userModel);
        }
    }
}
