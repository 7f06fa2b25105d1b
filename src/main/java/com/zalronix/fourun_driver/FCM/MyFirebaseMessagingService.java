/*
 * Handles each incoming push message. It works out a title, body, type, target screen and log id
 * from the notification and data payloads, then applies rules about who may see the message. It
 * posts a system notification that opens LauncherActivity with those values as extras, and
 * LauncherActivity later reports the open to the same log endpoints used here. For a logged-in
 * user it may also refetch init_app settings through Volley, store them, restart a location
 * service and report receipt to a notification-log endpoint. Exceptions thrown while handling are
 * reported through Helper.reportException and logged instead of being propagated.
 */
package com.zalronix.fourun_driver.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.LauncherActivity;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.InitAppRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.InitAppModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.services.LocationManagerService;
import com.zalronix.fourun_driver.services.LocationUpdatesService;
import com.zalronix.fourun_driver.utilities.Helper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final int REQUEST_CODE_PERMISSIONS = 2;
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage);
    }

    private void showNotification(RemoteMessage remoteMessage) {
        try {
            // Starts as empty strings rather than null so the final equals check works when the
            // message has no notification block; an empty title or body means no notification is
            // posted.
            String title = "";
            String body = "";
            if (remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getTitle();
                body = remoteMessage.getNotification().getBody();
            }
            String notificationType = null;
            String nextScreen = null;
            String logId = null;
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> data = remoteMessage.getData();
                notificationType = data.get("type");
                nextScreen = data.get("next_screen");
                // An explicit next_screen wins. Otherwise the type picks it: "morning" gives
                // nav_load_orders, "hourly" or "evening" give nav_deliver_orders, and any other
                // type leaves it null.
                if (nextScreen == null && notificationType != null) {
                    if (notificationType.equals("morning")) {
                        nextScreen = "nav_load_orders";
                    } else if (notificationType.equals("hourly") || notificationType.equals("evening")) {
                        nextScreen = "nav_deliver_orders";
                    }
                }
                logId = data.get("log_id");
                String dataTitle = data.get("title");
                String dataBody = data.get("body");
                // The data title and body replace the notification ones only as a pair; if just
                // one of them is present, both notification values are kept.
                if (dataTitle != null && dataBody != null) {
                    title = dataTitle;
                    body = dataBody;
                }
                final UserModel user = new UserRepository(this).getUser();
                if (user != null) {
                    // employee_id goes through Integer.parseInt, so a non-numeric value throws and
                    // lands in the outer catch, and nothing is shown. Example: stored id 7 and
                    // employee_id "9" clear the title, but the settings refresh and receipt log
                    // below still run.
                    String employeeId = data.get("employee_id");
                    String token = user.getToken();
                    Integer id = user.getId();
                    // Hide the notification when it is addressed to another employee
                    if (employeeId != null && id.intValue() != Integer.parseInt(employeeId)) {
                        title = "";
                    }
                    String adminTask = data.get("admin_task");
                    // The settings refresh runs whether or not a notification ends up visible,
                    // because it depends only on admin_task.
                    if (adminTask != null && adminTask.equals("update_location_settings")) {
                        String versionName;
                        try {
                            // The app's own version name goes into the query; if the package
                            // lookup fails, an empty string is sent instead.
                            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            versionName = "";
                        }
                        // The stored base URL is joined to the path with no separator added, so
                        // the path is appended directly to it.
                        URIBuilder uriBuilder = new URIBuilder(user.getBaseUrl() + "mobile/driver_api/init_app?");
                        uriBuilder.addParameter("token", user.getToken());
                        uriBuilder.addParameter("osVersion", Build.VERSION.RELEASE);
                        uriBuilder.addParameter("appVersion", versionName);
                        // Sends the device locale's language code, for example "en".
                        uriBuilder.addParameter("language", getResources().getConfiguration().locale.getLanguage());
                        String initAppUrl = uriBuilder.toString();
                        StringRequest request = new StringRequest(Request.Method.GET, initAppUrl, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    DataResponse deserializeResponse = new ResponseDeserializer().deserializeResponse(response);
                                    // Only an "OK" status changes anything; any other status is
                                    // dropped without a report.
                                    if (deserializeResponse.getStatus().equals("OK")) {
                                        // The payload is serialised back to JSON and parsed again
                                        // to turn it into an InitAppModel.
                                        String payload = new Gson().toJson(deserializeResponse.getPayload());
                                        InitAppModel initAppModel = new Gson().fromJson(payload, new TypeToken<InitAppModel>() {
                                        }.getType());
                                        InitAppRepository initAppRepository = new InitAppRepository(MyFirebaseMessagingService.this);
                                        // Existing stored settings are deleted before the new
                                        // model is written, so the reply replaces them instead of
                                        // adding to them.
                                        initAppRepository.deleteAll();
                                        initAppRepository.create(initAppModel);
                                        // The location service is restarted only when both fine
                                        // and coarse permission are granted. Without them the new
                                        // settings are stored, but any running service is left as
                                        // it is.
                                        if (ActivityCompat.checkSelfPermission(MyFirebaseMessagingService.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MyFirebaseMessagingService.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                                            // Both service kinds are stopped before one is
                                            // started, so after the restart only the chosen one
                                            // runs and it starts with the new settings.
                                            MyFirebaseMessagingService.this.stopService(new Intent(MyFirebaseMessagingService.this, LocationUpdatesService.class));
                                            MyFirebaseMessagingService.this.stopService(new Intent(MyFirebaseMessagingService.this, LocationManagerService.class));
                                            // LocationUpdatesService is used when Play Services
                                            // are available, LocationManagerService otherwise.
                                            if (Helper.checkPlayServices(MyFirebaseMessagingService.this, true)) {
                                                Helper.startOrScheduleLocationService(MyFirebaseMessagingService.this, LocationUpdatesService.class);
                                            } else {
                                                Helper.startOrScheduleLocationService(MyFirebaseMessagingService.this, LocationManagerService.class);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Helper.reportException(e, user);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Log.w("VolleyHelper: ", volleyError);
                            }
                        });
                        // 60-second timeout, one retry, backoff multiplier 1.0.
                        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
                        RequestQueue.getInstance(this).addToRequestQueue(request);
                    }
                    // Receipt is logged only for a logged-in user and a message carrying log_id. A
                    // typed message goes to the driver endpoint with receiving_driver_id, an
                    // untyped one to the common custom-log endpoint with receiving_employee_id,
                    // and both carry the GMT receive time.
                    if (logId != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("received_timestamp_gmt", Helper.mobileDateFormatInGMT(System.currentTimeMillis()));
                            if (notificationType != null) {
                                jsonObject.put("receiving_driver_id", id);
                            } else {
                                jsonObject.put("receiving_employee_id", id);
                            }
                        } catch (JSONException e) {
                            // A failed put is only printed, so the posted JSON may lack that
                            // field.
                            e.printStackTrace();
                        }
                        String customLogUrl = user.getBaseUrl() + "mobile/common_api/update_custom_notification_log";
                        Helper.postUpdateNotificationLog(this, notificationType != null ? user.getBaseUrl() + "mobile/driver_api/update_notification_log" : customLogUrl, token, logId, jsonObject.toString());
                    }
                } else {
                    // For a logged-out device, the message is shown only when show_if_logged_out
                    // parses as true under Boolean.parseBoolean, which ignores case. A missing
                    // value or any other text clears the title.
                    String showIfLoggedOut = data.get("show_if_logged_out");
                    if (showIfLoggedOut == null || !Boolean.parseBoolean(showIfLoggedOut)) {
                        title = "";
                    }
                }
            }
            // Both title and body must be non-empty for anything to be posted.
            if (!title.equals("") && !body.equals("")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from Android 8.0 on. Creating the same channel
                // id on every message does not duplicate it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("fourun_fcm_service", getString(R.string.notification_service_title), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "fourun_fcm_service").setSmallIcon(R.drawable.transparent_logo).setColor(getResources().getColor(R.color.colorPrimary)).setContentTitle(title).setContentText(body).setSound(defaultUri).setAutoCancel(true);
                // A tap action is attached only when there is a log id, type or screen for
                // LauncherActivity to act on.
                if (logId != null || notificationType != null || nextScreen != null) {
                    Intent intent = new Intent(this, LauncherActivity.class);
                    // A time-based action makes each intent distinct, so PendingIntents from
                    // different messages are not matched to each other and do not share extras.
                    // The random request code below helps with the same thing, and FLAG_ONE_SHOT
                    // lets each one fire once.
                    intent.setAction(Long.toString(System.currentTimeMillis()));
                    if (nextScreen != null) {
                        intent.putExtra("next_screen", nextScreen);
                    }
                    if (notificationType != null) {
                        intent.putExtra("notification_type", notificationType);
                    }
                    if (logId != null) {
                        intent.putExtra("log_id", logId);
                    }
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), Helper.getRandomInt(), intent, PendingIntent.FLAG_ONE_SHOT));
                }
                // A typed notification uses the tag package name plus type with fixed id 1, so a
                // newer message of the same type replaces the older one; for example, two "hourly"
                // pushes leave one notification. Untyped messages get a random id, so each one
                // stays.
                if (notificationType != null) {
                    String packageName;
                    try {
                        packageName = getPackageName();
                    } catch (Exception e) {
                        Helper.reportException(e, new UserRepository(this).getUser());
                        // Falls back to the package name stored in resources when getPackageName
                        // throws.
                        packageName = getResources().getString(R.string.app_package_name);
                    }
                    notificationManager.notify(packageName + notificationType, 1, notificationBuilder.build());
                    return;
                }
                notificationManager.notify(Helper.getRandomInt(), notificationBuilder.build());
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(this).getUser());
            Log.e(TAG, "FCM message: ", e);
        }
    }
}
