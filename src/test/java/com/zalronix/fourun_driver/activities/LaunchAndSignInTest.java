/*
 * Exercises the launcher's routing and the login screen against the stub server that
 * AppTestSupport starts. The launch tests check which activity the launcher opens with and without
 * a stored user, and that a notification intent's extras are forwarded and reported back. The
 * sign-in tests drive the login form through typeCredentials. They check the stored user, the
 * push-token upload, field validation, refusals shown as toasts and the no-network dialog.
 * Asynchronous results are awaited with waitFor and counted on the server with served.
 */
package com.zalronix.fourun_driver.activities;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.zalronix.fourun_driver.AppTestSupport;
import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchAndSignInTest extends AppTestSupport {

    @Test
    public void launchWithoutUserOpensLogin() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // Nothing is signed in here, so the launcher must route to login and finish itself.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void launchFromNotificationOpensDrawerAndLogsTheOpening() throws Exception {
        signIn("driver", "secret");
        // The three extras stand for a tapped notification: next_screen must reach the drawer
        // unchanged, and log_id is the value the launcher reports to the notification log
        // endpoint.
        Intent intent = new Intent(app, LauncherActivity.class)
                .putExtra("log_id", "55").putExtra("notification_type", "morning").putExtra("next_screen", "nav_load_orders");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("nav_load_orders", next.getStringExtra("next_screen"));
        // The log report arrives asynchronously, so the test waits until the stub has served it
        // once before reading the stored logs.
        waitFor(() -> served("driver_api/update_notification_log", 1));
        assertEquals("55", server.state().getAsJsonArray("logs").get(0).getAsJsonObject().get("logId").getAsString());

        UserModel user = new UserRepository(app).getUser();
        // Second part: appending carriers/ to the stored base URL checks that the launcher builds
        // its request URLs from the user's stored base URL; a finished-request listener on the
        // app's shared Volley queue detects this.
        user.setBaseUrl(server.baseUrl() + "carriers/");
        new UserRepository(app).update(user);
        AtomicBoolean answered = new AtomicBoolean();
        RequestQueue.getInstance(app).getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains("/carriers/")) {
                answered.set(true);
            }
        });
        // A fresh launcher with the same intent. Only the URL of its request is checked, because
        // Volley's finished listener fires whether the request succeeded or failed.
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        waitFor(answered::get);
    }

    private LoginActivity typeCredentials(String carrier, String username, String password) {
        // Each call sets up a new LoginActivity, so successive calls in one test never share typed
        // text or field errors.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.input_carrier_code)).setText(carrier);
        ((EditText) login.findViewById(R.id.input_username)).setText(username);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void signInStoresTheUserSendsThePushTokenAndOpensTheDrawer() throws Exception {
        LoginActivity login = typeCredentials("demo", "driver", "secret");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(NavigationDrawerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        UserModel user = new UserRepository(app).getUser();
        // These values come from the stub's seed for demo/driver: id 7 and a COURIER carrier, with
        // the base URL resolved to the stub server itself.
        assertEquals(7, user.getId());
        assertEquals(server.baseUrl(), user.getBaseUrl());
        assertEquals("COURIER", user.getCarrierType());
        // The push-token upload is a separate request, so it gets its own wait even after the
        // drawer has opened.
        waitFor(() -> served("save_notification_token", 1));
        assertNotNull(server.state().getAsJsonArray("drivers").get(0).getAsJsonObject().get("notificationToken"));
    }

    @Test
    public void signInRefusals() throws Exception {
        // The waits match on the latest toast text, so each refusal step must give a message
        // different from the one before, or its wait would pass at once.
        typeCredentials("nowhere", "driver", "secret");
        waitFor(() -> "Carrier code not found".equals(ShadowToast.getTextOfLatestToast()));

        typeCredentials("demo", "driver", "wrong");
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in must leave no user stored.
        assertNull(new UserRepository(app).getUser());

        LoginActivity login = typeCredentials("demo", "", "secret");
        waitFor(() -> ((EditText) login.findViewById(R.id.input_username)).getError() != null);
        assertEquals("Enter the user name", ((EditText) login.findViewById(R.id.input_username)).getError().toString());
        // The earlier steps may account for at most one login_driver request, so a count below two
        // means the empty user name sent none.
        assertTrue("an empty user name never reaches the backend", !served("login_driver", 2));

        LoginActivity noCarrier = typeCredentials("", "driver", "secret");
        // String.valueOf turns a missing error into the text null, so the comparison fails instead
        // of throwing.
        assertEquals("Enter the carrier code", String.valueOf(((EditText) noCarrier.findViewById(R.id.input_carrier_code)).getError()));

        typeCredentials("demo.north", "driver", "secret");
        // Asserted with no wait, so this refusal must be shown during the click itself, before any
        // server answer could be delivered.
        assertEquals("Carrier code not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInWithoutNetworkWarns() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // With no active network the app must treat the device as offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        typeCredentials("demo", "driver", "secret");
        assertEquals(app.getString(R.string.warning_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The warning comes before any request, so the stub server records none.
        assertTrue(server.requests().isEmpty());
    }
}
