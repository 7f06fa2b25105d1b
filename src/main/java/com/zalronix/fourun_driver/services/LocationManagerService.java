/*
 * Runs a foreground service that collects platform location fixes and periodically reports them,
 * plus a heartbeat, to the driver API. onCreate exits early without a stored user or location
 * permission. Otherwise it watches GPS on/off to show or hide a notice, subscribes to location
 * updates and starts two Handler loops. Each fix overwrites locationModel, updates the stored user
 * and sets isToSend. The location loop posts the latest fix only when isToSend is set and the scan
 * schedule allows it, saving it locally when offline. The alive loop posts the token, GPS state
 * and time.
 */
package com.zalronix.fourun_driver.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.LauncherActivity;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.InitAppRepository;
import com.zalronix.fourun_driver.database.Repositories.LocationRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.InitAppModel;
import com.zalronix.fourun_driver.models.LocationModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.zalronix.fourun_driver.utilities.MultiPartRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

public class LocationManagerService extends Service implements LocationListener {
    private static final String TAG = LocationManagerService.class.getSimpleName();
    /**
     * Set by each new fix and cleared after a post, so a timer tick with no fix since the last
     * send uploads nothing; fixes arriving between ticks overwrite each other and only the latest
     * is sent.
     */
    private boolean isToSend = false;
    private LocationManager locationManager;
    private LocationModel locationModel;
    private UserModel userModel;
    private Handler locationHandler, aliveHandler;
    private Runnable locationRunnable, aliveRunnable;
    private BroadcastReceiver providerReceiver;
    public SharedPreferences.Editor editor;
    public SharedPreferences preferences;
    private UserRepository userRepository;
    private InitAppRepository initAppRepository;
    private InitAppModel initAppModel;
    NotificationManager mNotificationManager;
    private final int NOTIFICATION_ID = 74319758;
    private LocationRepository locationRepository;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; all setup
        // happens in onCreate, so the intent, which may then be null, is never read.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        userRepository = new UserRepository(this);
        userModel = userRepository.getUser();
        initAppRepository = new InitAppRepository(this);
        Intent notificationIntent = new Intent(this, LauncherActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.location_service_title);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Android 8.0 and later require a notification channel; the builder below uses the
            // same channel id, which earlier versions ignore.
            NotificationChannel channel = new NotificationChannel("fourun_location_service", name, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(this, "fourun_location_service")
                .setSmallIcon(R.drawable.transparent_logo)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentTitle(getResources().getString(R.string.fourun_driver_app))
                .setContentText(getResources().getString(R.string.location_service))
                .setContentIntent(pendingIntent)
                .build();

        // Foreground starts before the user and permission checks; on the early exit below,
        // stopForeground(true) drops it and removes this notification.
        startForeground(NOTIFICATION_ID, notification);

        // Without a stored user, or with either location permission missing, the service stops
        // itself and none of the receiver, repository, location manager or timers are set up,
        // which the null checks and try block in onDestroy must tolerate.
        if (userModel == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopForeground(true);
            stopSelf();
            return;
        }
        // The GPS notice is set once here for the current state, since the receiver below only
        // reacts to later changes.
        if (!Helper.isGPSEnabled(this)) {
            Helper.showGPSOffNotification(this);
        } else {
            Helper.hideGPSOffNotification(this);
        }
        // Keeps the GPS-off notification in step with provider changes for as long as the service
        // lives; it is unregistered in onDestroy.
        providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
                    if (!Helper.isGPSEnabled(LocationManagerService.this)) {
                        Helper.showGPSOffNotification(LocationManagerService.this);
                    } else {
                        Helper.hideGPSOffNotification(LocationManagerService.this);
                    }
                }
            }
        };
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        locationRepository = new LocationRepository(this);
        // initAppModel supplies the scan and alive intervals, which the two timers below read
        // once; checkTimeInterval rereads it on every tick.
        initAppModel = initAppRepository.getInitAppModel();

        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        } else {
            Criteria criteria = new Criteria();
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            // With enabledOnly true, getBestProvider returns null when no matching provider is
            // enabled, so the network provider is used instead.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider == null) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            // Updates arrive at most every 10000 ms and only after at least 10 metres of movement.
            locationManager.requestLocationUpdates(provider, 10000, 10, this);
            // The last known fix seeds the stored user's position straight away without setting
            // locationModel or isToSend, so nothing is uploaded until a fresh fix arrives.
            Location lastLocation = locationManager.getLastKnownLocation(provider);
            if (lastLocation != null) {
                userModel.setLongitude(lastLocation.getLongitude());
                userModel.setLatitude(lastLocation.getLatitude());
                userRepository.update(userModel);
            }
            initTimerToSendLocations();
            initTimerToSendAlive();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        handleNewLocation(location);
    }

    /**
     * Any exception here is reported and logged rather than thrown back into the LocationManager
     * callback.
     */
    private void handleNewLocation(Location location) {
        try {
            locationModel = new LocationModel();
            locationModel.setLatitude(location.getLatitude());
            locationModel.setLongitude(location.getLongitude());
            locationModel.setAccuracy(location.getAccuracy());
            isToSend = true;
            userModel.setLatitude(location.getLatitude());
            // The stored user carries the newest fix even while the schedule keeps uploads paused.
            userModel.setLongitude(location.getLongitude());
            userModel.setLocationDate(new Date());
            userModel.setLocationType("NORMAL");
            userRepository.update(userModel);
        } catch (Exception ex) {
            Helper.reportException(ex, userModel);
            Log.e(TAG, "handleNewLocation: ", ex);
        }
    }

    private void initTimerToSendLocations() {
        try {
            locationHandler = new Handler();
            // The scan interval is in seconds: for example, 30 gives a 30000 ms period. Zero or a
            // negative value disables the upload loop, and a null initAppModel throws here and is
            // reported instead.
            final int delay = initAppModel.getScanInterval() * 1000;
            if (delay > 0) {
                locationRunnable = new Runnable() {
                    public void run() {
                        // The runnable reschedules itself on every tick, whether or not it sent
                        // anything, so the loop runs until onDestroy removes its callback.
                        if (locationModel != null && checkTimeInterval() && isToSend) {
                            // The timestamp is the send time, not the time of the fix.
                            locationModel.setTimeStamp(Helper.mobileDateFormat(System.currentTimeMillis()));
                            postLocationToServer(locationModel);
                            isToSend = false;
                        }
                        locationHandler.postDelayed(this, delay);
                    }
                };
                locationHandler.postDelayed(locationRunnable, delay);
            }
        } catch (Exception ex) {
            Helper.reportException(ex, userModel);
            Log.e(TAG, "initTimerToSendLocations: ", ex);
        }

    }

    private void initTimerToSendAlive() {
        try {
            aliveHandler = new Handler();
            // The alive interval is in minutes: for example, 5 gives 5 * 60 * 1000 = 300000 ms. As
            // above, zero or less starts no heartbeat.
            final int delay = initAppModel.getAliveInterval() * 60 * 1000;
            if (delay > 0) {
                aliveRunnable = new Runnable() {
                    public void run() {
                        postDriverAlive();
                        aliveHandler.postDelayed(this, delay);
                    }
                };
                aliveHandler.postDelayed(aliveRunnable, delay);
            }
        } catch (Exception ex) {
            Helper.reportException(ex, userModel);
            Log.e(TAG, "initTimerToSendAlive: ", ex);
        }
    }

    private void postLocationToServer(final LocationModel locationModel) {
        try {
            if (userModel != null) {
                // Offline, the location is kept in LocationRepository. Online, it is sent as a
                // one-element JSON list in a multipart request, and a failed or rejected upload is
                // only logged, not stored locally.
                if (Helper.isNetworkConnected(this)) {
                    List<LocationModel> locationList = new ArrayList<>();
                    locationList.add(locationModel);
                    String jsonToSend = new Gson().toJson(locationList);
                    Map<String, ContentBody> data = new HashMap<>();
                    try {
                        data.put("token", new StringBody(userModel.getToken() + "", ContentType.APPLICATION_JSON));
                        data.put("locationList", new StringBody(new String(jsonToSend.getBytes("UTF-8"), "UTF-8"), ContentType.APPLICATION_JSON));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    MultiPartRequest multipartRequest = new MultiPartRequest(userModel.getBaseUrl() + "mobile/driver_api/save_driver_location"
                            , new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG + ", error", error.toString());
                        }
                    }, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG + ", response", response);
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            // Success only produces a log line; a missing or non-OK status logs
                            // the server message when one is present.
                            if (dataResponse != null && "OK".equals(dataResponse.getStatus())) {
                                Log.d(TAG, TAG + " Location sent " + locationModel.getTimeStamp());
                            } else {
                                if (dataResponse != null && dataResponse.getMessage() != null) {
                                    Log.e(TAG, "Uploader failed, " + dataResponse.getMessage());
                                }
                            }
                        }
                    }, null, null, data);

                    RequestQueue.getInstance(LocationManagerService.this).addToRequestQueue(multipartRequest);
                } else {
                    saveDataLocally(locationModel);
                }
            }
        } catch (Exception ex) {
            Helper.reportException(ex, userModel);
            Log.e(TAG, "postLocationToServer: ", ex);
        }
    }

    @Override
    public void onDestroy() {
        try {
            Helper.hideGPSOffNotification(this);
            // unregisterReceiver throws IllegalArgumentException when onCreate exited before
            // registering, so it sits in the try block; the remaining cleanup is guarded by null
            // checks for the same early-exit case.
            unregisterReceiver(providerReceiver);
        } catch (Exception ex) {
            Helper.reportException(ex, userModel);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (locationHandler != null && locationRunnable != null) {
            locationHandler.removeCallbacks(locationRunnable);
        }
        if (aliveHandler != null && aliveRunnable != null) {
            aliveHandler.removeCallbacks(aliveRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    private void postDriverAlive() {
        try {
            // The heartbeat is skipped entirely when offline; unlike locations, nothing is stored
            // for later.
            if (userModel != null && Helper.isNetworkConnected(this)) {
                StringRequest postRequest = new StringRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/save_driver_alive",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG + ", response", response);
                                DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                // The alive response is only logged; OK and any other status take
                                // no further action.
                                if (dataResponse == null) {
                                    return;
                                }
                                if ("OK".equals(dataResponse.getStatus())) {

                                } else {
                                    if ("FAIL".equals(dataResponse.getStatus())) {
                                        Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                    } else {
                                        Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.w("VolleyHelper: ", error);
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Volley reads these parameters to build the form-encoded body, with gps
                        // sent as 1 or 0.
                        Map<String, String> params = new HashMap<>();
                        params.put("token", userModel.getToken());
                        params.put("gps", Helper.isGPSEnabled(LocationManagerService.this) ? "1" : "0");
                        params.put("timestamp", Helper.mobileDateFormat(System.currentTimeMillis()));
                        return params;
                    }
                };

                // Each attempt waits up to 60000 ms, with one retry and a backoff multiplier of
                // 1.0, so the retry keeps the same timeout.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
                RequestQueue.getInstance(this).addToRequestQueue(postRequest);
            }
        } catch (Exception ex) {
            Helper.reportException(ex, userModel);
            Log.e(TAG, "postDriverAlive: ", ex);
        }
    }

    /**
     * Store the location in the local repository.
     * @param locationModel location to store.
     */
    private void saveDataLocally(LocationModel locationModel) {
        // Locations are written here only when offline; this service itself does not read them
        // back.
        locationRepository.create(locationModel);
        Log.d(TAG, TAG + " Location saved locally " + locationModel.getTimeStamp());
    }

    /**
     * Returns true under the ALWAYS behavior, or under SCHEDULED when now falls strictly between
     * the start and end times. Any other behavior, a missing start or end, a null model or an
     * exception gives false.
     */
    private boolean checkTimeInterval() {
        try {
            // Rereads the model on every tick, so schedule changes stored in InitAppRepository
            // apply without restarting the service.
            initAppModel = initAppRepository.getInitAppModel();
            if (initAppModel != null) {
                if (initAppModel.getScanBehavior().equals("ALWAYS")) {
                    return true;
                } else {
                    if (initAppModel.getStartTime() == null || initAppModel.getEndTime() == null || !initAppModel.getScanBehavior().equals("SCHEDULED")) {
                        return false;
                    }
                    Calendar currentTime = Calendar.getInstance();
                    Calendar startTime = initAppModel.getStart();
                    Calendar endTime = initAppModel.getEnd();
                    // A window whose end precedes its start spans midnight. Take start 22:00 and
                    // end 06:00 on today's date. At 23:00, now is after start, so end moves to
                    // 06:00 the next day and 23:00 lies inside. At 03:00, now is not after start,
                    // so start moves back to 22:00 the previous day and 03:00 lies inside.
                    if (endTime.before(startTime)) {
                        if (currentTime.after(startTime)) {
                            // Interval crosses midnight: move the end to the next day
                            endTime.add(Calendar.DATE, 1);
                        } else {
                            // Interval crosses midnight: move the start to the previous day
                            startTime.add(Calendar.DATE, -1);
                        }
                    }
                    // Both comparisons are strict, so an instant exactly at the start or end falls
                    // outside the window.
                    if (currentTime.after(startTime) && currentTime.before(endTime)) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            Helper.reportException(ex, userModel);
            Log.e(TAG, "checkTimeInterval: ", ex);
        }
        return false;
    }
}
