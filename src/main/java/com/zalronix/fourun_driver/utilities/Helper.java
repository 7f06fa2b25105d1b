/*
 * Static helpers used across the driver app: dialogs and toasts that replace any earlier instance,
 * Volley POST requests to the driver backend, date formatting, device and permission checks,
 * phone-call tracking, and scheduling of the background location service. Every backend sender
 * builds its form parameters around the user's token and sets a 60-second timeout with one retry.
 * Parse and runtime failures go to reportException instead of reaching the caller. The only shared
 * state is the telephony manager and call listener: makeCall sets them and saveCall later reads
 * them, so saveCall does nothing unless makeCall has registered a listener first. Most dialog
 * helpers cast the given Context to Activity and skip their work while that activity is finishing.
 */
package com.zalronix.fourun_driver.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatCheckBox;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.InitAppRepository;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.interfaces.DialogCallbackInterface;
import com.zalronix.fourun_driver.interfaces.ETAResultListener;
import com.zalronix.fourun_driver.interfaces.OnUpdateCallback;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.GoogleApi.Data;
import com.zalronix.fourun_driver.models.GoogleApi.Element;
import com.zalronix.fourun_driver.models.GoogleApi.GoogleApiResponse;
import com.zalronix.fourun_driver.models.GoogleApi.Row;
import com.zalronix.fourun_driver.models.InitAppModel;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.OrderVolleyModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.receiver.GeneralBroadcastReceiver;
import com.zalronix.fourun_driver.receiver.MyPhoneStateListener;
import com.zalronix.fourun_driver.services.LocationManagerService;
import com.zalronix.fourun_driver.services.LocationUpdatesService;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class Helper {

    private final static String TAG = Helper.class.getSimpleName();
    /**
     * Set by makeCall and read by saveCall. It is kept in a static field so the listener
     * registered when a call starts can be unregistered later from a different method.
     */
    private static TelephonyManager telephonyManager;
    /**
     * Listener that makeCall registers for call-state changes. saveCall treats a non-null value as
     * the sign that a tracked call was started, unregisters it through telephonyManager and clears it.
     */
    private static MyPhoneStateListener phoneListener;
    /**
     * Serves as both the notification id and the PendingIntent request code. This lets
     * hideGPSOffNotification cancel exactly the notification that showGPSOffNotification posted.
     */
    private static final int GPS_OFF_NOTIFICATION_ID = 87319758;
    /**
     * Request code passed to startResolutionForResult. The activity compares the request code it
     * receives against this value to learn the user's answer to the location settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 8000;
    /**
     * Request code for handle Google Play services errors.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Fetches the image through the shared Volley ImageLoader and writes the bitmap straight into
     * imageView. progressBar may be null in both callbacks.
     */
    public static void loadImageURL(final Context context, String avatarURL, final ImageView imageView, final ProgressBar progressBar) {
        try {
            final NetworkImageView networkImageView = new NetworkImageView(context);
            if (avatarURL != null) {

                ImageLoader imageLoader = RequestQueue.getInstance(context).getImageLoader();
                imageLoader.get(avatarURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        try {
                            // Volley may call onResponse first with isImmediate true and no bitmap
                            // when the image is not cached yet. For that reason the bitmap is set,
                            // and the spinner hidden, only once a real bitmap arrives.
                            if (response.getBitmap() != null) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                imageView.setImageBitmap(response.getBitmap());
                            }
                        } catch (Exception e) {
                            reportException(e, new UserRepository(context).getUser());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the spinner is hidden, and the ImageView keeps whatever
                        // it showed before.
                        error.printStackTrace();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }

                    }
                });
                networkImageView.setImageUrl(avatarURL, imageLoader);
            } else {
                // A null URL skips the network entirely and only changes visibility.
                progressBar.setVisibility(View.GONE);
                networkImageView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            reportException(e, new UserRepository(context).getUser());
            e.printStackTrace();
        }

    }


    /**
     * Replaces loadingDialog with a fresh indeterminate dialog that shows message, dismissing the
     * old one first so two never stack. The new dialog is not shown; the caller must call show()
     * itself. While the activity is finishing, the passed dialog comes back unchanged. Any
     * exception, such as a context that is not an Activity, yields null.
     */
    public static ProgressDialog getProgressDialog(ProgressDialog loadingDialog, Context context, String message) {
        try {
            ProgressDialog mProgressDialog = loadingDialog;
            // Creating or dismissing a dialog on a finishing activity can fail, so the work is
            // skipped in that state.
            if (!((Activity) context).isFinishing()) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(message);
            }

            return mProgressDialog;
        } catch (Exception e) {
            reportException(e, new UserRepository(context).getUser());
            Log.e(TAG, "getProgressDialog: ", e);
            return null;
        }
    }


    /**
     * Single-button variant. It dismisses any previous dialog, builds a new one with the given
     * theme style, shows it at once and returns it so the caller can pass it back next time. The
     * button runs callback only when callback is not null, and the dialog closes on click either
     * way. Returns the old dialog when the activity is finishing and null on any exception.
     */
    public static AlertDialog alertDialog(AlertDialog alertDialog, Context context, int style, String title, String message, Boolean cancelable, String textButton, final DialogCallbackInterface callback) {
        try {
            AlertDialog mAlertDialog = alertDialog;
            if (!((Activity) context).isFinishing()) {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                mAlertDialog = new AlertDialog.Builder(context, style)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(textButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        })
                        .setCancelable(cancelable).setIconAttribute(android.R.attr.alertDialogIcon).show();
            }
            return mAlertDialog;
        } catch (Exception e) {
            reportException(e, new UserRepository(context).getUser());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Two-button variant with the same replace-and-show rules. Each button runs its own callback
     * if one is present. cancelable decides whether back or an outside touch may dismiss the
     * dialog, which then runs neither callback.
     */
    public static AlertDialog alertDialog(AlertDialog alertDialog, Context context, int style, String title, String message, Boolean cancelable, String yesButtonText, String noButtonText, final DialogCallbackInterface callbackYes, final DialogCallbackInterface callbackNo) {
        try {
            AlertDialog mAlertDialog = alertDialog;
            if (!((Activity) context).isFinishing()) {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                mAlertDialog = new AlertDialog.Builder(context, style)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yesButtonText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (callbackYes != null) {
                                    callbackYes.run();
                                }
                            }
                        })
                        .setNegativeButton(noButtonText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (callbackNo != null) {
                                    callbackNo.run();
                                }
                            }
                        })
                        .setCancelable(cancelable).setIconAttribute(android.R.attr.alertDialogIcon).show();
            }
            return mAlertDialog;
        } catch (Exception e) {
            reportException(e, new UserRepository(context).getUser());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the given order status changes to the backend. On an OK answer it stores the server
     * timestamp, so the next call sends that timestamp back. A REQUEST_DONE flag in the default
     * preferences lets only one such request be in flight; a call made while the flag is false
     * returns without doing anything. A call that fails before its request is queued sets the flag
     * back.
     */
    public static void updateOrderStatus(final Context context, final ProgressDialog progressDialog, final List<OrderVolleyModel> orderVolleyModels, final OnUpdateCallback callback) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The flag defaults to true, so the very first call goes through. It is cleared with
            // commit, which writes synchronously, before the request is queued, and both listeners
            // set it back to true.
            boolean requestDone = sharedPreferences.getBoolean("REQUEST_DONE", true);
            if (requestDone) {
                sharedPreferences.edit().putBoolean("REQUEST_DONE", false).commit();

                // The caller's dialog is reused and shown here. Both listeners dismiss it again
                // unless the activity is finishing by then.
                if (progressDialog != null) {
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(context.getResources().getString(R.string.loading));
                    progressDialog.show();
                }

                final UserModel userModel = new UserRepository(context).getUser();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/update_order_status",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    if (progressDialog != null && !((Activity) context).isFinishing()) {
                                        progressDialog.dismiss();
                                    }
                                    Log.d(TAG + ", " + "response", response);
                                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                    // The flag is reset before the status check, so both OK and
                                    // non-OK answers release the lock.
                                    sharedPreferences.edit().putBoolean("REQUEST_DONE", true).commit();
                                    if (dataResponse.getStatus().equals("OK")) {
                                        // Gson deserialises an untyped payload as a LinkedTreeMap,
                                        // so the timestamp is read as a map entry and stored as
                                        // text.
                                        Object timeStamp = ((LinkedTreeMap) dataResponse.getPayload()).get("timestamp");
                                        if (timeStamp != null) {
                                            sharedPreferences.edit().putString("ORDER_LAST_UPDATE_TIME", timeStamp.toString()).commit();
                                        }
                                        if (callback != null) {
                                            callback.onChange();
                                        }

                                    } else {
                                        // A non-OK answer shows the server message, if there is
                                        // one, and reports onFail. A network error, handled below,
                                        // instead shows a generic connectivity toast and calls
                                        // neither callback method.
                                        if (dataResponse.getMessage() != null) {
                                            Toast.makeText(context, dataResponse.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                        if (callback != null) {
                                            callback.onFail();
                                        }
                                    }
                                } catch (Exception e) {
                                    reportException(e, userModel);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w("VolleyHelper: ", error);
                        sharedPreferences.edit().putBoolean("REQUEST_DONE", true).commit();
                        Toast.makeText(context, context.getResources().getString(R.string.warning_internet_isse), Toast.LENGTH_LONG).show();
                        if (progressDialog != null && !((Activity) context).isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("timestamp", sharedPreferences.getString("ORDER_LAST_UPDATE_TIME", ""));
                        params.put("token", userModel.getToken());
                        // The whole list goes out as one JSON array string in the orders form
                        // field.
                        params.put("orders", new Gson().toJson(orderVolleyModels));
                        return params;
                    }
                };
                // 60-second timeout with one retry. With the default backoff multiplier of 1 the
                // timeout is doubled for the retry, so the second attempt gets 120 seconds.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
            }
        } catch (Exception e) {
            reportException(e, new UserRepository(context).getUser());
            Log.e(TAG, "updateOrderStatus: ", e);
            // a request that was never queued must not keep the next updates waiting
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("REQUEST_DONE", true).commit();
            if (progressDialog != null && !((Activity) context).isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Formats epoch milliseconds as day/month/year plus a 24-hour time in GMT. Minutes and seconds
     * are zero-padded but the hour is not, so 9:05:07 GMT prints as 9:05:07.
     */
    public static String mobileDateFormatInGMT(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Works only for a BitmapDrawable; any other Drawable fails the cast. The bitmap is re-encoded
     * as WebP at quality 80 and the raw bytes are returned.
     */
    public static byte[] getFileDataFromDrawable(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reports a finished customer call for orderId to the backend, and does nothing when userModel
     * is null. The parameters are built once, up front. The timestamp is therefore the moment of
     * this call, in device local time through mobileDateFormat, and duration is sent as the
     * decimal text of the given long.
     */
    public static void saveCustomerCall(Context context, final int orderId, final UserModel userModel, final long duration) {
        if (userModel != null) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", userModel.getToken() + "");
                params.put("duration", duration + "");
                params.put("timestamp", mobileDateFormat(System.currentTimeMillis()));
                params.put("orderId", orderId + "");

                String url = userModel.getBaseUrl() + "mobile/driver_api/save_call_customer";

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The result is only logged; callers get no signal of success or
                                // failure.
                                try {
                                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                    if (dataResponse.getStatus().equals("OK")) {
                                        Log.d(TAG, "onResponse: save customer call success");
                                    } else {
                                        Log.e(TAG, "onResponse: Failed to save customer call");
                                    }
                                } catch (Exception e) {
                                    Helper.reportException(e, userModel);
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
                        return params;
                    }
                };
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
            } catch (Exception e) {
                reportException(e, userModel);
                Log.e(TAG, "saveCustomerCall: ", e);
            }
        }
    }

    /**
     * A null analytics instance makes this a no-op. An exception from logging is reported rather
     * than thrown, so analytics never interrupts the caller.
     */
    public static void logEvent(FirebaseAnalytics firebaseAnalytics, String id, Bundle bundle, UserModel userModel) {
        if (firebaseAnalytics != null) {
            try {
                firebaseAnalytics.logEvent(id, bundle);
            } catch (Exception e) {
                reportException(e, userModel);
            }
        }
    }

    /**
     * Records the exception with Crashlytics as a non-fatal and writes it to logcat. If reporting
     * itself throws, that is only logged, so this method never passes an Exception back to the
     * caller.
     */
    public static void reportException(Exception e, UserModel userModel) {
        try {
            Crashlytics.logException(e);
            Log.e(TAG, "reportException: ", e);
        } catch (Exception ex) {
            Log.e(TAG, "reportException: ", ex);
        }
    }

    /**
     * Same reporting path, for callers that have no user model at hand.
     */
    public static void reportException(Exception e) {
        try {
            Crashlytics.logException(e);
            Log.e(TAG, "reportException: ", e);
        } catch (Exception ex) {
            Log.e(TAG, "reportException: ", ex);
        }
    }

    /**
     * Offline estimate: the straight-line distance from Haversine is multiplied by 1.25 and turned
     * into minutes at an assumed 40 km/h. Both labels use localized unit strings. With a null
     * userModel the callback is never called.
     */
    public static void getETA(Context context, final UserModel userModel, final OrderModel orderModel, ETAResultListener callback) {
        if (userModel != null) {
            Double kilometers = Haversine(orderModel.getLatitude(), orderModel.getLongitude(), userModel.getLatitude(), userModel.getLongitude());
            kilometers = kilometers * 1.25;
            // Example: a 32 km straight line becomes 40 km, and 40 * 60 / 40 gives 60 minutes,
            // which falls into the hours branch.
            Double minutes = (kilometers * 60) / 40.0d;
            String etaValue;
            // The distance label truncates, so 9.99 km shows as 9 km.
            String distance = kilometers.intValue() + " " + context.getResources().getString(R.string.km);
            // Under an hour, the whole minutes are shown, so 45.9 prints as 45. Otherwise the
            // whole minutes are divided by 60 and shown with one decimal in the default locale: 60
            // minutes gives 1.0, and 75 gives 1.25, which rounds half-up to 1.3.
            if ((minutes) < 60) {
                etaValue = (minutes.intValue()) + " " + context.getResources().getString(R.string.minutes);
            } else {
                etaValue = (String.format("%.1f", (minutes.intValue()) / 60.0)) + " " + context.getResources().getString(R.string.hours);
            }
            callback.onETAResult(etaValue, distance);
        }
    }
    /**
     * Asks APIsImplementation.getETA for travel from the driver's position to the order, then
     * passes the duration and distance texts of the first element to callback. A non-OK status, an
     * error, or a null userModel passes null for both values, so callers must handle nulls. A
     * missing duration or distance inside an OK element becomes an empty string instead.
     */
    public static void getGoogleETA(final Context context, final UserModel userModel, final OrderModel orderModel, final ETAResultListener callback) {
        if (userModel != null) {
            APIsImplementation.getETA(context, userModel.getLatitude(), userModel.getLongitude(), orderModel.getLatitude(), orderModel.getLongitude(), new APIsImplementation.ResponseListener() {
                @Override
                public void onResponse(Object response) {
                    try {
                        GoogleApiResponse googleApiResponse = (GoogleApiResponse) response;
                        // Only the first row and its first element are read. If either list is
                        // empty, the exception is reported and callback is not called at all.
                        Row row = googleApiResponse.getRows().get(0);
                        Element element = row.getElements().get(0);
                        if (element.getStatus().equalsIgnoreCase("OK")) {
                            String durationText = "";
                            String distanceText = "";

                            Data duration = element.getDuration();
                            Data distance = element.getDistance();

                            if (duration != null) {
                                durationText = duration.getText();
                            }
                            if (distance != null) {
                                distanceText = distance.getText();
                            }

                            callback.onETAResult(durationText, distanceText);
                        } else {
                            callback.onETAResult(null, null);
                        }
                    } catch (Exception e) {
                        Helper.reportException(e, userModel);
                    }
                }

                @Override
                public void onError(String message) {
                    callback.onETAResult(null, null);
                }
            });
        } else {
            callback.onETAResult(null, null);
        }
    }

    /**
     * Registers the device's push token with the backend for this user. userModel must not be
     * null, because its token and base URL are read right away. Results are only logged, and there
     * is no callback.
     */
    public static void sendNotificationTokenToServer(final String notificationToken, final Context context, final UserModel userModel) {
        Map<String, String> params = new HashMap<>();
        params.put("token", userModel.getToken() + "");
        params.put("notificationToken", notificationToken);

        String url = userModel.getBaseUrl() + "mobile/common_api/save_notification_token";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            if (!dataResponse.getStatus().equals("OK")) {
                                Log.e(TAG, "Save failed, " + dataResponse.getStatus());
                            }
                        } catch (Exception e) {
                            Helper.reportException(e, userModel);
                            Log.w("VolleyHelper: ", e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.w("VolleyHelper: ", error);
                } catch (Exception e) {
                    Helper.reportException(e, userModel);
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Reads this package's versionCode from the package manager.
     */
    public static int getApplicationVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info.versionCode;
    }

    public static String getApplicationVersionName(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception in an unchecked one, so this method either returns the
            // name or throws.
            throw new RuntimeException("version name is missing!", e);
        }
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }

    /**
     * True only when an active network exists and reports itself connected. No active network at
     * all, as in airplane mode, gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Checks only the GPS provider, so a device that has only network-based location turned on
     * still returns false.
     */
    public static boolean isGPSEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Converts density-independent pixels to whole pixels using the display metrics. At density
     * 2.0, 16 dp gives 32 px, and fractional results are rounded to the nearest integer.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Blocking download and decode of an image, so it must run off the main thread, where network
     * I/O is refused. The connection is wrapped by Firebase Performance so the request is
     * measured. Returns null when the data cannot be decoded as a bitmap.
     */
    public static Bitmap loadImageFromURL(String link) throws IOException {
        URL url = new URL(link);
        URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        InputStream input = connection.getInputStream();
        Bitmap b = BitmapFactory.decodeStream(input);
        input.close();
        return b;
    }

    /**
     * view only supplies the window token, so any view attached to the target window will do.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Uses the device time zone and, unlike mobileDateFormatInGMT, does not pad minutes or
     * seconds, so 9:05:07 prints as 9:5:7. saveCustomerCall sends this form to the server.
     */
    public static String mobileDateFormat(long timeStamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy H:m:s", Locale.ENGLISH);
        return simpleDateFormat.format(timeStamp);
    }

    /**
     * Day, month and year only, in the device time zone. saveCall stores this text as the order's
     * last-called date.
     */
    public static String dateFormat(long timeStamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        return simpleDateFormat.format(timeStamp);
    }

    /**
     * Parses dd/MM/yyyy in the device time zone and returns local midnight of that day in epoch
     * milliseconds. A null or unparseable text returns 0.
     */
    public static long timeMilliseconds(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        long milliseconds = 0;
        try {
            if (date != null) {
                Date d = simpleDateFormat.parse(date);
                milliseconds = d.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return milliseconds;
    }

    /**
     * Reads a dd-MM-yyyy HH:mm:ss text as GMT and returns only the clock time, in the device zone
     * and in 12-hour form. For example, 14:30:00 GMT on a device at GMT+3 gives 05:30 PM, with the
     * AM/PM marker following the default locale. Unparseable text yields the literal 00:00:00.
     */
    public static String timeFromDate(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = format.parse(timestamp);
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            timeFormat.setTimeZone(TimeZone.getDefault());
            return timeFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "00:00:00";
    }

    /**
     * Returns true only when Play services report SUCCESS. If showErrorDialog is set and the user
     * can fix the problem, an error dialog is shown for an Activity context, or a system
     * notification for any other context. Every non-success path, including an exception, returns
     * false.
     */
    public static boolean checkPlayServices(Context context, boolean showErrorDialog) {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }
            if (showErrorDialog && googleApiAvailability.isUserResolvableError(resultCode)) {
                if (context instanceof Activity) {
                    Dialog dialog = googleApiAvailability.getErrorDialog((Activity) context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                    dialog.show();
                } else {
                    // Use Active Notification
                    googleApiAvailability.showErrorNotification(context, resultCode);
                }
                Log.i(TAG, "This device is not supported.");
            }
        } catch (Exception e) {
            reportException(e);
        }
        return false;
    }

    /**
     * Plain cache lookup; null means the key was never stored or has been evicted.
     */
    public static Bitmap getBitmapFromMemCache(LruCache<String, Bitmap> lruCache, String key) {
        return lruCache.get(key);
    }

    /**
     * Size in pixels of the default display, filled into a new Point.
     */
    public static Point getDeviceScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Uniform value from 100 to 199 inclusive: nextInt(100) gives 0 to 99, and 100 is added.
     */
    private static int randomInt() {
        Random r = new Random();
        return r.nextInt(200 - 100) + 100;
    }

    /**
     * Shows a dialog offering to open a system-manager protect screen, on every call, until the
     * user ticks the checkbox. The flag skipProtectedAppsMessage in the ProtectedApps preferences
     * file then stops the dialog from appearing again.
     */
    public static void ifHuaweiAlert(final Context context) {
        final String SHOWN_PREF = "skipProtectedAppsMessage";

        SharedPreferences sharedPreferences = context.getSharedPreferences("ProtectedApps", Activity.MODE_PRIVATE);
        boolean skipMessage = sharedPreferences.getBoolean(SHOWN_PREF, false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
            // If no activity on the device answers this explicit intent, the flag is set, so the
            // lookup is not repeated on later calls.
            if (isCallable(context, intent)) {
                final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(context);
                dontShowAgain.setText(context.getResources().getString(R.string.warning_dont_show_again));
                // Each toggle writes the choice at once, whichever button is pressed afterwards.
                // Unticking before closing therefore restores the prompt for next time.
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        editor.putBoolean(SHOWN_PREF, isChecked);
                        editor.apply();
                    }
                });


                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(context.getResources().getString(R.string.huwawei_proteced))
                        .setMessage(String.format("%s %s.%n",
                                context.getString(R.string.app_name),
                                context.getString(R.string.warning_huwawei_proteced_recuired)))
                        .setView(dontShowAgain)
                        .setPositiveButton(context.getResources().getString(R.string.protected_apps), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen is opened through a shell am start command rather
                                // than by calling startActivity with the intent built above.
                                huaweiProtectedApps(context);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            } else {
                editor.putBoolean(SHOWN_PREF, true);
                editor.apply();
            }
        }
    }

    /**
     * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY, so starting it
     * would find a handler.
     */
    private static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * On API 17 and later, the command names the current user with --user and the serial from
     * getUserSerial. An IOException from starting the process is only printed.
     */
    private static void huaweiProtectedApps(Context context) {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial(context);
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Looks up the serial number of the user the app runs as, through reflection on
     * Process.myUserHandle and the user manager's getSerialNumberForUser. Returns an empty string
     * if the service is missing, the serial is null, or any reflective step fails.
     */
    private static String getUserSerial(Context context) {
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
            ignored.printStackTrace();
        }
        return "";
    }

    /**
     * Runs only on Android 6.0 and later, where runtime permissions exist. If any of the six
     * permissions checked is missing, all seven, including VIBRATE, are requested together. The
     * outcome arrives in the activity's onRequestPermissionsResult with requestCode as the request
     * code.
     */
    public static void initPermissions(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.CALL_PHONE, Manifest.permission.VIBRATE},
                        requestCode);
            }
        }
    }

    /**
     * Grey background plus disabled state. enableButton is the counterpart and restores the
     * primary colour and enabled state.
     */
    public static void disableButton(Context context, Button button) {
        button.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGrey));
        button.setEnabled(false);
    }

    public static void enableButton(Context context, Button button) {
        button.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        button.setEnabled(true);
    }

    /**
     * Non-cancelable dialog with only a Settings button. The user cannot dismiss it with back or
     * an outside touch, only by pressing Settings, which opens the location settings screen.
     */
    public static void showSettingsAlert(final Context context) {
        Log.d("****", "showSettingsAlert: Alert");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.gps_settings);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.warning_gps_disabled);

        // On pressing Settings button
        alertDialog.setPositiveButton(R.string.settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                });

        alertDialog.setCancelable(false);

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Runs after a call placed by makeCall. It stops listening for call states, increments the
     * order's call count, stamps today's date and saves the order locally. The call is reported to
     * the server only when a network is connected. Does nothing unless makeCall registered a
     * listener since the last saved call.
     */
    public static void saveCall(long duration, Context context, OrderModel orderModel) {
        if (phoneListener != null) {
            // telephonyManager is non-null here, because makeCall assigns it before it ever
            // creates a listener.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
            OrderRepository orderRepository = new OrderRepository(context);
            orderModel.setNumberOfCalls(orderModel.getNumberOfCalls() + 1);
            orderModel.setLastCalledDate(dateFormat(System.currentTimeMillis()));
            orderRepository.update(orderModel);
            if (isNetworkConnected(context)) {
                Helper.saveCustomerCall(context, orderModel.getId(), new UserRepository(context).getUser(), duration);
            }
        }
    }

    /**
     * Places a call to the order's phone number, registering a call-state listener first so the
     * call can be tracked. Silently does nothing without CALL_PHONE permission, with no SIM, or
     * with a null or empty phone number.
     */
    public static void makeCall(Context activity, OrderModel orderModel) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            String phone = orderModel.getPhone();
            telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                if (phone != null) {
                    if (!phone.isEmpty()) {
                        phoneListener = new MyPhoneStateListener(activity, orderModel);
                        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // Needed because activity may be any Context, and starting an activity
                        // from a non-Activity context requires a new task.
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Numbers that start with 966 get 00 prepended; all others are dialled
                        // exactly as stored.
                        callIntent.setData(Uri.parse("tel:" + (phone.startsWith("966") ? "00" + phone : phone)));
                        activity.startActivity(callIntent);
                    }
                }
            }
        }
    }

    /**
     * Asks Play services whether the current location settings satisfy a high-accuracy request
     * with 10-second updates and a 5-second fastest interval. If not, and the user can fix it, the
     * system resolution dialog is started for REQUEST_CHECK_SETTINGS. The client connects
     * asynchronously, the settings check is queued against it, and the client is disconnected once
     * the check has answered.
     */
    public static void displayLocationSettingsRequest(final Activity activity) {
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Marks location as required for the request, which affects how the resolution dialog is
        // presented.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                try {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            Log.i(TAG, "All location settings are satisfied.");
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result
                                // in onActivityResult().
                                status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                Log.i(TAG, "PendingIntent unable to execute request.");
                            }
                            break;
                        // The settings cannot be changed through a dialog here, so the result is
                        // only logged and nothing else happens.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                            break;
                    }
                } catch (Exception e) {
                    Helper.reportException(e, new UserRepository(activity).getUser());
                }
                // the client was made for this one check
                googleApiClient.disconnect();
            }
        });
    }

    /**
     * Posts logId and fieldDict, together with the token, to the caller-supplied url. Unlike the
     * other senders, it does not build the URL from the user's base URL. Every response outcome is
     * only logged.
     */
    public static void postUpdateNotificationLog(final Context context, String url, final String token, final String logId, final String fieldDict) {
        try {
            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, ", " + "response " + response);
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            if (dataResponse == null) {
                                return;
                            }
                            if ("OK".equals(dataResponse.getStatus())) {
                                Log.d(TAG, "Uploader succeeded, " + dataResponse.getStatus());
                            } else if ("FAIL".equals(dataResponse.getStatus())) {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                            } else {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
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
                    Map<String, String> params = new HashMap<>();
                    params.put("token", token);
                    params.put("logId", logId);
                    params.put("fieldDict", fieldDict);
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            reportException(e, new UserRepository(context).getUser());
            Log.e(TAG, "postUpdateNotificationLog: ", e);
        }
    }

    /**
     * Non-negative int taken from the lower 28 bits of the current time in milliseconds. It
     * repeats every 2^28 ms, about 74.6 hours, and two calls in the same millisecond return the
     * same value.
     */
    public static int getRandomInt() {
        return (int) (System.currentTimeMillis() & 0xfffffff);
    }

    /**
     * Cancels the previous toast before showing the new one, so messages replace each other
     * instead of queueing. The caller must keep the returned toast and pass it back on the next
     * call.
     */
    public static Toast showToast(Toast toast, Context context, String message, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, duration);
        toast.show();
        return toast;
    }

    /**
     * Starts, stops or schedules uploadService according to the stored init settings, and does
     * nothing when there is no init model or no logged-in user. ALWAYS starts the service now.
     * SCHEDULED with both times set starts or stops it depending on whether now falls inside the
     * window, then sets daily alarms for the next start and end. Any other case stops both
     * location services.
     */
    public static void startOrScheduleLocationService(Context context, Class uploadService) {
        try {
            InitAppRepository initAppRepository = new InitAppRepository(context);
            InitAppModel initAppModel = initAppRepository.getInitAppModel();
            if (initAppModel != null && new UserRepository(context).getUser() != null) {
                if (initAppModel.getScanBehavior().equals("ALWAYS")) {
                    // From Android 8.0, a background start must use startForegroundService, and
                    // the started service must then call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, uploadService));
                    } else {
                        context.startService(new Intent(context, uploadService));
                    }
                } else if (initAppModel.getStartTime() != null && initAppModel.getEndTime() != null && initAppModel.getScanBehavior().equals("SCHEDULED")) {
                    Calendar now = Calendar.getInstance();
                    Calendar startCalendar = initAppModel.getStart();
                    Calendar endCalendar = initAppModel.getEnd();
                    // Handles a window that crosses midnight, such as 22:00 to 06:00. At 23:00 the
                    // end moves to tomorrow 06:00; at 03:00 the start moves to yesterday 22:00.
                    // Either way, now falls inside the window.
                    if (endCalendar.before(startCalendar)) {
                        if (now.after(startCalendar)) {
                            endCalendar.add(Calendar.DATE, 1);
                        } else {
                            startCalendar.add(Calendar.DATE, -1);
                        }
                    }

                    // Outside the window, the two location services are stopped by their own
                    // classes, whichever class was passed as uploadService.
                    if (now.after(startCalendar) && now.before(endCalendar)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, uploadService));
                        } else {
                            context.startService(new Intent(context, uploadService));
                        }
                    } else {
                        context.stopService(new Intent(context, LocationUpdatesService.class));
                        context.stopService(new Intent(context, LocationManagerService.class));
                    }

                    Intent startIntent = new Intent(context, uploadService);
                    PendingIntent pendingStartIntent = null;
                    // A fixed request code gives the same PendingIntent on each run, so the alarm
                    // cancelled below is the one set last time. The stop broadcast uses the next
                    // code up.
                    int requestId = 9865346;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pendingStartIntent = PendingIntent.getForegroundService(context, requestId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pendingStartIntent = PendingIntent.getService(context, requestId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    Intent breakIntent = new Intent(context, GeneralBroadcastReceiver.class);
                    breakIntent.setAction("STOP_LOCATION_SERVICE");
                    PendingIntent pendingBreakIntent = PendingIntent.getBroadcast(context, ++requestId, breakIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    if (alarmManager != null) {
                        // The first start alarm must lie in the future. In the 03:00 example the
                        // start was moved to yesterday 22:00; here it moves to today 22:00 and
                        // then repeats daily.
                        if (now.after(startCalendar)) {
                            startCalendar.add(Calendar.DATE, +1);
                        }
                        long startPeriod = startCalendar.getTimeInMillis();
                        // Cancelling first removes any earlier alarm for the same PendingIntent
                        // before the new daily schedule is set.
                        alarmManager.cancel(pendingStartIntent);
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startPeriod, AlarmManager.INTERVAL_DAY, pendingStartIntent);

                        // Likewise, the end alarm moves to tomorrow if today's end has already
                        // passed. It fires the STOP_LOCATION_SERVICE broadcast on
                        // GeneralBroadcastReceiver.
                        if (now.after(endCalendar)) {
                            endCalendar.add(Calendar.DATE, +1);
                        }
                        long breakPeriod = endCalendar.getTimeInMillis();
                        alarmManager.cancel(pendingBreakIntent);
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, breakPeriod, AlarmManager.INTERVAL_DAY, pendingBreakIntent);
                    }
                } else {
                    context.stopService(new Intent(context, LocationUpdatesService.class));
                    context.stopService(new Intent(context, LocationManagerService.class));
                }
            }
        } catch (Exception e) {
            reportException(e, new UserRepository(context).getUser());
            Log.e(TAG, "startLocationService: ", e);
        }
    }

    /**
     * Posts an ongoing, high-importance notification asking the user to turn on GPS; tapping it
     * opens the location settings. On Android 8.0 and later the channel must exist before notify
     * is called, and creating an existing channel again is allowed. The fixed id means a repeated
     * call updates the same notification instead of adding another.
     */
    public static void showGPSOffNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "fourun_location_service";               // The id of the channel.
            CharSequence contentTitle = context.getString(R.string.location_service_title); // The user-visible name of the channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, contentTitle, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "fourun_location_service")
                        .setSmallIcon(R.drawable.transparent_logo)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .setContentTitle(context.getString(R.string.fourun_driver_app))
                        .setContentText(context.getString(R.string.turn_on_gps_from_settings))
                        .setSound(alarmSound)
                        .setOngoing(true);

        Intent intentLaunchApp = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code and refreshes its
        // intent on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), GPS_OFF_NOTIFICATION_ID, intentLaunchApp, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(GPS_OFF_NOTIFICATION_ID, notification);
    }

    public static void hideGPSOffNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not currently showing has no effect.
        mNotificationManager.cancel(GPS_OFF_NOTIFICATION_ID);
    }

    public static View.OnTouchListener imageOnTouchListener() {
        // Darkens the image while it is pressed
        return new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // v must be an ImageView that has a drawable, or the cast or the getDrawable call
                // fails.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageView view = (ImageView) v;
                        // ARGB colour with alpha 0x77 over black. SRC_ATOP tints only the
                        // drawable's opaque pixels.
                        view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageView view = (ImageView) v;
                        view.getDrawable().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so click listeners on the view
                // still fire.
                return false;
            }
        };
    }

    /**
     * Great-circle distance in kilometres between two points given in degrees, on a sphere of
     * radius 6371 km. Example: one degree of latitude at equal longitude gives a of about 7.6e-5,
     * c of about 0.01745 rad, and a result of about 111.2 km.
     */
    public static double Haversine(Double lat1, Double lon1, Double lat2, Double lon2) {
        Double R = 6371.0;
        Double dLat = (lat2 - lat1) * Math.PI / 180;
        Double dLon = (lon2 - lon1) * Math.PI / 180;
        Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians, which is then
        // multiplied by R.
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        Double d = R * c;
        return d;
    }

    /**
     * True when millis falls on an earlier calendar day than today in the device time zone,
     * whatever the hour; today or any future day gives false. The year is compared first to handle
     * the turn of the year: day 365 of the previous year counts as earlier than day 1 of the
     * current one.
     */
    public static boolean isPreviousDay(long millis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        boolean isPreviousDay = false;
        int currentDay = now.get(Calendar.DAY_OF_YEAR);
        int currentYear = now.get(Calendar.YEAR);
        int dateDay = date.get(Calendar.DAY_OF_YEAR);
        int dateYear = date.get(Calendar.YEAR);
        if (dateYear < currentYear || (dateYear == currentYear && dateDay < currentDay)) {
            isPreviousDay = true;
        }

        return isPreviousDay;
    }
}
