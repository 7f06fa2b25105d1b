/*
 * Robolectric tests for the app's background work: push messages handled by
 * MyFirebaseMessagingService, token refresh, the location service and its schedule, boot and stop
 * broadcasts, and counting calls to customers. Tests sign in first where a stored user is needed,
 * store location settings through storeSettings, and then drive time with the main looper (idle
 * and idleFor) to fire timers. Posted notifications, started and stopped services, scheduled
 * alarms and repository rows are read through Robolectric shadows. Server-side effects are awaited
 * with waitFor and served.
 */
package com.zalronix.fourun_driver.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalronix.fourun_driver.AppTestSupport;
import com.zalronix.fourun_driver.FCM.MyFirebaseInstanceIDService;
import com.zalronix.fourun_driver.FCM.MyFirebaseMessagingService;
import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.database.Repositories.InitAppRepository;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.InitAppModel;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.receiver.GeneralBroadcastReceiver;
import com.zalronix.fourun_driver.utilities.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobsTest extends AppTestSupport {

    /**
     * Deletes every stored settings row before creating the new one, so getInitAppModel sees
     * exactly these values. Only the scan behavior and the start and end times vary between tests.
     */
    private void storeSettings(String scanBehavior, String startTime, String endTime) {
        InitAppModel settings = new InitAppModel(1, 1, 1, false, false, InitAppModel.SILENT, 30, 600, 5,
                24.7, 46.7, startTime, endTime, scanBehavior, null, null);
        new InitAppRepository(app).deleteAll();
        new InitAppRepository(app).create(settings);
    }

    /**
     * Formats the hour and minute as HH:mm:00. Calendar rolls over midnight, so at 23:30, for
     * example, an offset of +1 gives "00:30:00".
     */
    private static String hoursFromNow(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return String.format("%02d:%02d:00", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Sets the messaging-event action on the intent and runs one startCommand, so the message is
     * handled through the service's own intent path.
     */
    private void push(Intent intent) {
        Robolectric.buildService(MyFirebaseMessagingService.class, intent.setAction("com.google.firebase.MESSAGING_EVENT")).create().startCommand(0, 1);
    }

    /**
     * Returns the first notification the NotificationManager holds, or null when none has been
     * posted.
     */
    private Notification latestNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushMessageIsShownRoutedAndLogged() throws Exception {
        signIn("driver", "secret");
        // Type "morning" makes the notification open the load-orders screen. A log_id triggers
        // update_notification_log, whose fieldDict carries receiving_driver_id 7.
        push(new Intent().putExtra("title", "Orders ready").putExtra("body", "Load your orders").putExtra("type", "morning").putExtra("log_id", "9"));
        Notification notification = latestNotification();
        assertEquals("Orders ready", shadowOf(notification).getContentTitle().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("nav_load_orders", opened.getStringExtra("next_screen"));
        waitFor(() -> served("driver_api/update_notification_log", 1));
        assertTrue(server.state().getAsJsonArray("logs").get(0).getAsJsonObject().get("fieldDict").getAsString().contains("\"receiving_driver_id\":7"));
    }

    @Test
    public void pushMessageHiddenForAnotherEmployeeOrWhenLoggedOut() throws Exception {
        // With no one signed in, a message is dropped unless show_if_logged_out is "true".
        push(new Intent().putExtra("title", "Hello").putExtra("body", "Anyone"));
        assertNull(latestNotification());
        push(new Intent().putExtra("title", "Hello").putExtra("body", "Anyone").putExtra("show_if_logged_out", "true"));
        assertEquals("Hello", shadowOf(latestNotification()).getContentTitle().toString());

        signIn("driver", "secret");
        // Clears the earlier notification so the null check can only pass if the message for
        // employee 8 was not shown.
        app.getSystemService(NotificationManager.class).cancelAll();
        push(new Intent().putExtra("title", "Hi").putExtra("body", "Not you").putExtra("employee_id", "8"));
        assertNull(latestNotification());
    }

    @Test
    public void pushAdminTaskRefreshesTheSettingsAndRestartsTracking() throws Exception {
        signIn("driver", "secret");
        // The update_location_settings task must fetch settings into InitAppRepository and then
        // start LocationManagerService.
        push(new Intent().putExtra("admin_task", "update_location_settings"));
        waitFor(() -> new InitAppRepository(app).getInitAppModel() != null);
        assertEquals(LocationManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tokenRefreshIsSentForAStoredUserOnly() throws Exception {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        // The first refresh runs before sign-in and must send nothing. Exactly one
        // save_notification_token request in total proves that only the second refresh was sent.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        signIn("driver", "secret");
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        waitFor(() -> served("save_notification_token", 1));
        assertEquals(1, server.requests().stream().filter(path -> path.endsWith("save_notification_token")).count());
    }

    @Test
    public void locationServiceUploadsFixesAndPingsAndKeepsThemOffline() throws Exception {
        signIn("driver", "secret");
        storeSettings(InitAppModel.ALWAYS_SCAN, null, null);
        Robolectric.buildService(LocationManagerService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.75);
        fix.setLongitude(46.71);
        // A GPS fix is written to the stored user's latitude as soon as the looper has run.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24.75, new UserRepository(app).getUser().getLatitude(), 0);

        // After 31 more seconds of looper time the fix is uploaded, with its longitude. Five
        // further minutes bring a save_driver_alive request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> served("save_driver_location", 1));
        assertEquals(46.71, server.state().getAsJsonArray("locations").get(0).getAsJsonObject().get("longitude").getAsDouble(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> served("save_driver_alive", 1));

        // With the network off, a new fix still updates the user. After the upload interval, the
        // fix is kept as one row in the location table instead of being sent.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Location offlineFix = new Location(LocationManager.GPS_PROVIDER);
        offlineFix.setLatitude(24.76);
        offlineFix.setLongitude(46.71);
        offlineFix.setTime(System.currentTimeMillis() + 600000);
        offlineFix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(offlineFix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24.76, new UserRepository(app).getUser().getLatitude(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, new DatabaseManager().getHelper(app).getLocationDao().countOf());
    }

    @Test
    public void locationServiceSendsNothingOutsideTheScheduledWindow() throws Exception {
        signIn("driver", "secret");
        storeSettings(InitAppModel.SCHEDULED_SCAN, hoursFromNow(1), hoursFromNow(2));
        Robolectric.buildService(LocationManagerService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.75);
        fix.setLongitude(46.71);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The window starts an hour from now, so no location may be sent. The short sleep gives
        // any background request time to arrive before served is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Thread.sleep(200);
        assertFalse(served("save_driver_location", 1));
    }

    @Test
    public void scheduleStartsTrackingInsideTheWindowAndStopsItOutside() throws Exception {
        signIn("driver", "secret");
        // Inside the window the service starts at once, and two alarms are scheduled.
        storeSettings(InitAppModel.SCHEDULED_SCAN, hoursFromNow(-1), hoursFromNow(1));
        Helper.startOrScheduleLocationService(app, LocationManagerService.class);
        assertEquals(LocationManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(2, shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

        // Outside the window nothing starts and LocationUpdatesService is stopped.
        storeSettings(InitAppModel.SCHEDULED_SCAN, hoursFromNow(1), hoursFromNow(2));
        Helper.startOrScheduleLocationService(app, LocationManagerService.class);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        storeSettings(InitAppModel.NEVER_SCAN, null, null);
        // Clears the services started earlier so the null check reflects only the NEVER_SCAN call.
        shadowOf(app).clearStartedServices();
        Helper.startOrScheduleLocationService(app, LocationManagerService.class);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsTrackingAndTheStopAlarmStopsIt() throws Exception {
        signIn("driver", "secret");
        storeSettings(InitAppModel.ALWAYS_SCAN, null, null);
        // Boot starts tracking under ALWAYS_SCAN, and STOP_LOCATION_SERVICE stops
        // LocationUpdatesService and then LocationManagerService, in that order.
        new GeneralBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LocationManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        new GeneralBroadcastReceiver().onReceive(app, new Intent("STOP_LOCATION_SERVICE"));
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationManagerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callIsCountedAndReportedOnHangUp() throws Exception {
        signIn("driver", "secret");
        OrderModel order = new OrderModel();
        order.setId(103);
        order.setPhone("0511110003");
        new OrderRepository(app).createOrUpdate(order);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // A ready SIM lets makeCall start the tel: activity. The call is counted when the call
        // state goes from off-hook back to idle: the local count becomes 1, today's date is
        // stored, and the server's third order gets numberOfCalls 1.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        Helper.makeCall(app, order);
        assertEquals("tel:0511110003", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        OrderModel stored = new OrderRepository(app).getById(103);
        assertEquals(1, stored.getNumberOfCalls());
        assertEquals(Helper.dateFormat(System.currentTimeMillis()), stored.getLastCalledDate());
        waitFor(() -> served("save_call_customer", 1));
        assertEquals(1, server.state().getAsJsonArray("orders").get(2).getAsJsonObject().get("numberOfCalls").getAsInt());

        // A ringing broadcast marks the next call as incoming. The off-hook and idle states that
        // follow must leave the call count at 1.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("a call the app did not place is not counted", 1, new OrderRepository(app).getById(103).getNumberOfCalls());
    }
}
