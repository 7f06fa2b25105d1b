/*
 * Runs as a foreground service that tracks the device with the fused location provider, saves each
 * changed position on the user record and uploads it to the server on a repeating timer. Live
 * location callbacks and the cached last fix both go to onNewLocation, which keeps the newest
 * changed fix in locationModel and sets isToSend. The send timer posts that model when
 * checkTimeInterval allows, or saves it locally when there is no network. A second timer posts a
 * periodic alive ping with the GPS state, and each changed fix is also checked against the
 * warehouse coordinates to report entering or leaving. onCreate builds these parts in order, and
 * onDestroy removes the updates, the receiver and both timers.
 */
package com.zalronix.fourun_driver.services;

import android.Manifest;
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
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

public class LocationUpdatesService extends Service {
    private static final String TAG = "LocationUpdatesService";

    private FusedLocationProviderClient fusedLocationProviderClient;

    private LocationRequest mLocationRequest;

    private LocationCallback mLocationCallback;

    /**
     * The last fix that passed the change check in onNewLocation. Fixes are compared by exact
     * latitude and longitude, so a fix at the same coordinates is ignored even if its accuracy
     * differs.
     */
    private Location lastLocation;

    public static final String NEW_LOCATION = "NEW_LOCATION";

    private UserRepository userRepository;
    private UserModel userModel;
    private BroadcastReceiver providerReceiver;

    private Handler locationHandler;
    private Runnable locationRunnable;
    private Handler aliveHandler;
    private Runnable aliveRunnable;

    private InitAppRepository initAppRepository;
    private InitAppModel initAppModel;

    /**
     * The newest location waiting for upload. It is replaced on each changed fix, so when several
     * fixes arrive between two timer ticks only the last one is posted.
     */
    private LocationModel locationModel;

    /**
     * Set by onNewLocation and cleared by the send timer after posting, so the same locationModel
     * is not posted twice when no new fix arrives between ticks.
     */
    private boolean isToSend = false;
    /**
     * Cached warehouse state. It is loaded from the "insideWarehouse" preference in onCreate and
     * written back only after the server answers OK, so it survives a service restart.
     */
    private boolean insideWarehouse;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    private LocationRepository locationRepository;
    /**
     * Keeps at most one warehouse request in flight. It is reset in the response listener, in the
     * error listener and when building the request throws.
     */
    private boolean requestInProcess = false;

    NotificationManager mNotificationManager;

    /**
     * Id of the foreground notification; startForeground and stopForeground(true) both refer to
     * this notification.
     */
    private final int NOTIFICATION_ID = 74319758;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. No work happens
        // here because all setup is done in onCreate.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            // The user record is read once and kept in userModel. Later code changes this same
            // object and writes it back through userRepository.
            userRepository = new UserRepository(LocationUpdatesService.this);
            userModel = userRepository.getUser();

            initAppRepository = new InitAppRepository(LocationUpdatesService.this);

            String CHANNEL_ID = "fourun_location_service";

            Intent notificationIntent = new Intent(this, LauncherActivity.class);
            // Tapping the notification opens LauncherActivity; the request code and flags are both
            // 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

            // Notification channels exist only from Android O on. On older versions the builder
            // ignores the channel id and mNotificationManager stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.location_service_title);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            mBuilder.setSmallIcon(R.drawable.transparent_logo)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setContentTitle(getResources().getString(R.string.fourun_driver_app))
                    .setContentText(getResources().getString(R.string.location_service))
                    .setContentIntent(pendingIntent);

            // Moves the service to the foreground with the notification built above, which lets
            // tracking continue while the app is in the background.
            startForeground(NOTIFICATION_ID, mBuilder.build());


            // With no stored user, or without both fine and coarse location permission, the
            // service removes its notification and asks to stop itself.
            if (userModel == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                  || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

                stopForeground(true);
                stopSelf();
            }



            // Shows or hides the GPS-off notification once at start to match the current state;
            // the receiver below keeps it in step after that.
            if (!Helper.isGPSEnabled(this)) {
                Helper.showGPSOffNotification(this);
            } else {
                Helper.hideGPSOffNotification(this);
            }

            // The system sends PROVIDERS_CHANGED_ACTION when a location provider is turned on or
            // off, and GPS is checked again each time.
            providerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                        if (!Helper.isGPSEnabled(LocationUpdatesService.this)) {
                            Helper.showGPSOffNotification(LocationUpdatesService.this);
                        } else {
                            Helper.hideGPSOffNotification(LocationUpdatesService.this);
                        }
                    }
                }
            };

            // Registered here and unregistered in onDestroy.
            registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

            preferences = PreferenceManager.getDefaultSharedPreferences(LocationUpdatesService.this);
            // Restores the warehouse state saved by an earlier run; without a saved value the
            // driver counts as outside.
            insideWarehouse = preferences.getBoolean("insideWarehouse", false);
            editor = preferences.edit();
            locationRepository = new LocationRepository(LocationUpdatesService.this);
            // The warehouse coordinates and both timer intervals come from this model. When it is
            // null, the warehouse check and both timers do nothing.
            initAppModel = initAppRepository.getInitAppModel();

            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

            // The callback and the request must exist before requestLocationUpdates uses them.
            createLocationCallback();
            createLocationRequest();

            // Sends the cached last known fix to onNewLocation at once, so a location is ready for
            // the first timer tick before any live update arrives.
            getLastLocation();
            requestLocationUpdates();

            initTimerToSendLocations();
            initTimerToSendAlive();

        } catch (Exception e) {
            // A failure during setup is reported with the current user and logged. The service
            // keeps whatever parts were set up before the failure.
            Helper.reportException(e, userModel);
            Log.e(TAG, "onCreate: ", e);
        }
    }

    /**
     * Connects the fused provider to onNewLocation. From each result batch, only the most recent
     * location is passed on.
     */
    private void createLocationCallback() {
        try {
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    onNewLocation(locationResult.getLastLocation());
                }
            };
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "createLocationCallback: ", e);
        }
    }

    /**
     * With these settings a device that stands still gets no updates, because the 10 m
     * displacement filter applies whatever the time interval.
     */
    private void createLocationRequest() {
        try {
            mLocationRequest = new LocationRequest();

            // Sets the desired interval for active location updates. This interval is
            // inexact. You may not receive updates at all if no location sources are available, or
            // you may receive them slower than requested. You may also receive updates faster than
            // requested if other applications are requesting location at a faster interval.
            mLocationRequest.setInterval(10000);

            // Priority of location request. You can use these values
            //  PRIORITY_HIGH_ACCURACY
            //  PRIORITY_BALANCED_POWER_ACCURACY
            //  PRIORITY_LOW_POWER
            //  PRIORITY_NO_POWER
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            mLocationRequest.setFastestInterval(5000);

            // Points distance to trigger new location
            mLocationRequest.setSmallestDisplacement(10f);

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "createLocationRequest: ", e);
        }
    }

    /**
     * Called from the live callback and from getLastLocation. Null fixes are skipped, and nothing
     * happens until a user is loaded.
     */
    private void onNewLocation(Location newLocation) {
        try {
            if (newLocation != null && userModel != null) {
                //Check if new location lat and lng equal last post locations lat and lng
                if (lastLocation == null || (newLocation.getLatitude() != lastLocation.getLatitude() || newLocation.getLongitude() != lastLocation.getLongitude())) {
                    // Stored before the upload model is built, so the next fix is compared against
                    // this one.
                    lastLocation = newLocation;

                    locationModel = new LocationModel();
                    locationModel.setLatitude(newLocation.getLatitude());
                    locationModel.setLongitude(newLocation.getLongitude());
                    locationModel.setAccuracy(newLocation.getAccuracy());

                    // Marks the new model for the send timer; the upload itself happens later in
                    // initTimerToSendLocations.
                    isToSend = true;

                    //Save last user location
                    userModel.setLatitude(newLocation.getLatitude());
                    userModel.setLongitude(newLocation.getLongitude());
                    userModel.setLocationDate(new Date());
                    userModel.setLocationType("NORMAL");
                    // Saves the latest position on the user record for every changed fix, whether
                    // or not the scan window allows uploading.
                    userRepository.update(userModel);

                    // 500 is the warehouse radius in metres; monitorEnteringWarehouse adds a 10 m
                    // band around it.
                    monitorEnteringWarehouse(newLocation, 500);
                }
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "onNewLocation: ", e);
        }
    }

    /**
     * Reports crossing the warehouse boundary to the server. A 10 m band on each side stops
     * repeated flips: with 500, a driver outside counts as entering below 490 m, and a driver
     * inside counts as leaving above 510 m. Distances from 490 to 510 never send a request.
     */
    private void monitorEnteringWarehouse(Location location, double enteringDistance) {
        try {

            if (initAppModel == null) {
                return;
            }

            // distanceBetween writes the distance in metres into results[0]. One element is enough
            // because the bearings are not needed.
            float[] results = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    initAppModel.getWarehouseLatitude(), initAppModel.getWarehouseLongitude(),
                    results);

            float distance = results[0];
            // While a request is pending, new fixes are skipped rather than queued. The next
            // crossing check happens on a later fix after the reply.
            if (!requestInProcess) {
                // && binds tighter than ||, so this reads as (closer than the band and not yet
                // inside) or (farther than the band and currently inside).
                if (distance < enteringDistance - 10 && !insideWarehouse ||
                    distance > enteringDistance + 10 && insideWarehouse) {
                    try {
                        requestInProcess = true;
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/monitor_driver_entering_warehouse",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            Log.d(TAG + ", response", response);
                                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                            // The state changes only on an OK reply. On any other
                                            // status insideWarehouse stays the same, and the next
                                            // fix beyond the band sends the request again.
                                            if (dataResponse.getStatus().equals("OK")) {
                                                // distance is the value captured when the request
                                                // was built, so the new state matches the action
                                                // that was sent. For example, 480 m sends "entered"
                                                // and sets insideWarehouse to true.
                                                if (distance > enteringDistance) {
                                                    insideWarehouse = false;
                                                    Log.d(TAG, TAG + " Driver exited warehouse");
                                                } else {
                                                    insideWarehouse = true;
                                                    Log.d(TAG, TAG + " Driver entered warehouse");
                                                }

                                                // commit writes synchronously, so the saved state is
                                                // stored before this listener returns.
                                                editor.putBoolean("insideWarehouse", insideWarehouse).commit();
                                            } else {Log.d(TAG, "request failed, " + dataResponse.getStatus());}
                                        }
                                        catch (Exception e) {
                                            Helper.reportException(e, userModel);
                                            Log.e(TAG, "onResponse: ", e);
                                        }

                                        // Cleared after the try block, so a failure while parsing
                                        // still allows the next request.
                                        requestInProcess = false;

                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Cleared first, so a failure while logging cannot leave the guard
                                // set.
                                requestInProcess = false;
                                try {
                                    Log.w("VolleyHelper: ", error);
                                } catch (Exception e) {
                                    Helper.reportException(e, userModel);
                                    error.printStackTrace();
                                }
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> params = new HashMap<>();
                                params.put("token", userModel.getToken());
                                params.put("lat", String.valueOf(location.getLatitude()));
                                params.put("lng", String.valueOf(location.getLongitude()));
                                // Uses the same threshold as the state change above, so the action
                                // sent and the local state agree.
                                if (distance > enteringDistance) {
                                    params.put("action", "exited");
                                } else {
                                    params.put("action", "entered");
                                }

                                return params;
                            }
                        };

                        // 60 s timeout, one retry, and a backoff multiplier of 1, so the retry
                        // also waits 60 s.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
                        RequestQueue.getInstance(this).addToRequestQueue(stringRequest);

                    } catch (Exception e) {
                        // Resets the guard because no listener will run for a request that was
                        // never queued.
                        requestInProcess = false;
                        Helper.reportException(e, userModel);
                        Log.e(TAG, "postLoginDataToServer: ", e);
                    }
                }
            }

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "monitorEnteringWarehouse: ", e);
        }
    }

    /**
     * Starts the repeating upload timer. scanInterval is in seconds, so 30 becomes 30000 ms. A
     * zero or negative interval, or a missing initAppModel, leaves no timer running.
     */
    private void initTimerToSendLocations() {
        try {
            // The Handler is bound to the looper of the thread running onCreate.
            // requestLocationUpdates is also called from onCreate with Looper.myLooper(), so
            // location callbacks and this timer run on the same thread.
            locationHandler = new Handler();

            if (initAppModel == null) {
                return;
            }
            final int delay = initAppModel.getScanInterval() * 1000;

            if (delay > 0) {

                locationRunnable = new Runnable() {
                    public void run() {
                        if (locationModel != null) {
                            // Both conditions must hold: the time is inside the configured scan
                            // window, and there is a fix not yet posted. The timestamp is the send
                            // time, not the time of the fix.
                            if (checkTimeInterval() && isToSend) {
                                locationModel.setTimeStamp(Helper.mobileDateFormat(System.currentTimeMillis()));
                                postLocationToServer(locationModel);
                                // Cleared as soon as the post is queued or the location is saved
                                // locally, whatever the server later answers.
                                isToSend = false;
                            }
                        }
                        // Reschedules itself on every run, including runs that send nothing;
                        // onDestroy removes the pending run.
                        locationHandler.postDelayed(this, delay);
                    }
                };

                // The first run happens after one full interval, not at once.
                locationHandler.postDelayed(locationRunnable, delay);
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "initTimerToSendLocations: ", e);
        }
    }

    /**
     * Works like the location timer, but aliveInterval is in minutes: 5 becomes 5 × 60 × 1000 =
     * 300000 ms.
     */
    private void initTimerToSendAlive() {
        try {
            aliveHandler = new Handler();

            if (initAppModel == null) {
                return;
            }

            final int delay = initAppModel.getAliveInterval() * 60 * 1000;
            if (delay > 0) {
                aliveRunnable = new Runnable() {
                    public void run() {
                        // postDriverAlive returns without sending when offline or when no user is
                        // loaded; the timer keeps running in both cases.
                        postDriverAlive();
                        aliveHandler.postDelayed(this, delay);
                    }
                };

                aliveHandler.postDelayed(aliveRunnable, delay);
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "initTimerToSendAlive: ", e);
        }
    }

    /**
     * Asks once for the cached last known location. The task completes later, and its result can
     * be null when no fix is cached; in that case only a warning is logged.
     */
    private void getLastLocation() {
        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.getLastLocation()
                        .addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    onNewLocation(task.getResult());
                                } else {
                                    Log.w(TAG, "Failed to get location.");
                                }
                            }
                        });
            }
        } catch (SecurityException unlikely) {
            // SecurityException is thrown when location permission is missing at the time of the
            // call.
            Log.e(TAG, "Lost location permission." + unlikely);
        } catch (Exception e) {
            Helper.reportException(e, userModel);
        }
    }

    /**
     * Starts live updates with mLocationRequest and mLocationCallback. Results are delivered on
     * the looper of the calling thread, which is the service's main thread when called from
     * onCreate.
     */
    public void requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates");

        try {
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        } catch (Exception e) {
            Helper.reportException(e, userModel);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called when the configuration changes.
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the GPS notification and the receiver first, then location updates and both timers.
     * The receiver step has its own try, so a failure there does not skip the cleanup after it.
     */
    @Override
    public void onDestroy() {

        try {
            Helper.hideGPSOffNotification(this);
            unregisterReceiver(providerReceiver);
        } catch (Exception e) {
            Helper.reportException(e, userModel);
        }

        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }

        // The handlers and runnables stay null when onCreate stopped early or an interval was not
        // positive; removal is then skipped.
        if (locationHandler != null && locationRunnable != null) {
            locationHandler.removeCallbacks(locationRunnable);
        }

        if (aliveHandler != null && aliveRunnable != null) {
            aliveHandler.removeCallbacks(aliveRunnable);
        }

        super.onDestroy();
    }

    /**
     * Used when there is no network at upload time; stores the model through locationRepository.
     */
    private void saveDataLocally(LocationModel location) {
        try {
            locationRepository.create(location);

            Log.d(TAG, TAG + " Location saved locally " + location.getTimeStamp());

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "saveDataLocally: ", e);
        }
    }

    /**
     * Posts one location as a JSON array in a multipart body, or stores it locally when there is
     * no network. Nothing happens when no user is loaded.
     */
    private void postLocationToServer (final LocationModel location) {
        try {

            if (userModel != null) {
                if (Helper.isNetworkConnected(LocationUpdatesService.this) ) {
                    // The locationList field holds a list, so even a single location is wrapped in
                    // a list before Gson serializes it.
                    ArrayList<LocationModel> groupList = new ArrayList<>();
                    groupList.add(location);
                    String locationList = new Gson().toJson(groupList);

                    Map<String, StringBody> map = new HashMap<>();
                    try {
                        map.put("token", new StringBody("" + userModel.getToken(), ContentType.APPLICATION_JSON));
                        map.put("locationList", new StringBody(new String(locationList.getBytes("UTF-8"), "UTF-8"), ContentType.APPLICATION_JSON));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // MultiPartRequest takes the error listener before the success listener.
                    MultiPartRequest multiPartRequest = new MultiPartRequest(userModel.getBaseUrl() + "mobile/driver_api/save_driver_location",
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(TAG + ", error", error.toString());
                                }
                            }, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG + ", response", response);
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            // Checks for null first, so a reply that fails to deserialize is only
                            // logged. A location whose upload fails is not saved locally on this
                            // path.
                            if (dataResponse != null && "OK".equals(dataResponse.getStatus())) {
                                Log.d(TAG, TAG + " Location sent " + location.getTimeStamp());
                            } else {
                                if (dataResponse != null && dataResponse.getMessage() != null) {
                                    Log.e(TAG, "Uploader failed, " + dataResponse.getMessage());
                                }
                            }
                        }
                    },
                            null, null, map);

                    RequestQueue.getInstance(this).addToRequestQueue(multiPartRequest);

                } else {
                    saveDataLocally(location);
                }

            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "postLocationToServer: ", e);
        }
    }

    /**
     * Sends a heartbeat with the token, the GPS state as "1" or "0", and the send time. It is
     * skipped when offline or when no user is loaded.
     */
    private void postDriverAlive() {
        try {
            if (userModel == null || !Helper.isNetworkConnected(this)) {
                return;
            }

            StringRequest stringRequest = new StringRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/save_driver_alive",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Log.d(TAG + ", response", response);
                                DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                // The reply only affects logging; neither status changes any
                                // state.
                                if (dataResponse.getStatus().equals("FAIL")) {
                                    Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                } else {
                                    Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                }
                            }
                            catch (Exception e) {
                                Helper.reportException(e, userModel);
                                Log.e(TAG, "onResponse: ", e);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w("VolleyHelper: ", error);
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", userModel.getToken());
                    // The GPS state is read when Volley builds the body, so it reflects the moment
                    // of sending.
                    params.put("gps", Helper.isGPSEnabled(LocationUpdatesService.this)? "1" : "0");
                    params.put("timestamp", Helper.mobileDateFormat(System.currentTimeMillis()));

                    return params;
                }
            };

            // Same retry policy as the warehouse request: 60 s timeout and one retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
            RequestQueue.getInstance(this).addToRequestQueue(stringRequest);

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "postDriverAlive: ", e);
        }
    }

    /**
     * Decides whether an upload is allowed now. initAppModel is reloaded on every call, so changed
     * settings apply on the next tick, and the reloaded model also replaces the one that
     * monitorEnteringWarehouse reads. "ALWAYS" allows every tick, and "SCHEDULED" allows only
     * times inside the start–end window.
     */
    private boolean checkTimeInterval() {
        try {
            initAppModel = initAppRepository.getInitAppModel();

            if (initAppModel != null) {
                // A null scan behaviour ends in the catch block, and the method returns false.
                if (initAppModel.getScanBehavior().equals("ALWAYS")) {
                    return true;
                }

                if (initAppModel.getStartTime() != null && initAppModel.getEndTime() != null) {
                    if (initAppModel.getScanBehavior().equals("SCHEDULED")) {
                        //init datetime
                        Calendar currentCalendar = Calendar.getInstance();
                        Calendar startCalendar = initAppModel.getStart();
                        Calendar endCalendar = initAppModel.getEnd();

                        // Window spans midnight: shift one end by a day
                        if (endCalendar.before(startCalendar)) {
                            if (currentCalendar.after(startCalendar)) {
                                endCalendar.add(Calendar.DATE, 1);
                            }
                            else {
                                startCalendar.add(Calendar.DATE, -1);
                            }
                        }

                        // Both bounds are exclusive, so a time exactly equal to start or end
                        // counts as outside.
                        if (currentCalendar.after(startCalendar) && currentCalendar.before(endCalendar)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "checkTimeInterval: ", e);
        }

        // Reached for "SCHEDULED" outside the window, for missing times, for any other behaviour,
        // for a null model or after an exception.
        return false;
    }

}
