package com.zalronix.fourun_driver;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import android.support.v4.app.Fragment;

import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.database.Repositories.InitAppRepository;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.UserModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh stub server for each test, points the app's settings at it, and drops the app's
 * process-wide singletons that the previous test's application left behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0, "stubs/server/seed.json");
        server.start();
        System.setProperty("firebase.database.url", server.baseUrl());
        resetSingleton("com.zalronix.fourun_driver.database.DatabaseManager", "databaseHelper");
        resetSingleton("com.zalronix.fourun_driver.dataSevice.RequestQueue", "mInstance");
        resetSingleton("com.google.firebase.database.FirebaseDatabase", "instance");
        resetSingleton("com.google.firebase.iid.FirebaseInstanceId", "instance");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void resetSingleton(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Signs the driver in at the stub server, as the login screen does, and stores the user. */
    protected UserModel signIn(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "mobile/driver_api/login_driver").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        JsonObject answer = new Gson().fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"), JsonObject.class);
        UserModel user = new Gson().fromJson(answer.getAsJsonObject("payload").get("driver"), UserModel.class);
        user.setBaseUrl(server.baseUrl());
        new UserRepository(app).create(user);
        return user;
    }

    /** Signs the driver in and opens the main screen once its settings and orders are synced. */
    protected NavigationDrawerActivity openMainScreen() throws Exception {
        signIn("driver", "secret");
        NavigationDrawerActivity activity = Robolectric.setupActivity(NavigationDrawerActivity.class);
        waitFor(() -> new OrderRepository(app).getOrders().size() == 6 && new InitAppRepository(app).getInitAppModel() != null);
        return activity;
    }

    /** Opens a screen of the drawer and hands back its fragment once shown. */
    protected static Fragment show(NavigationDrawerActivity activity, int id) {
        activity.selectDrawerItem(id);
        layOut(activity);
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Runs what is pending and lays the screen out, so that lists have their rows. */
    protected static void layOut(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View decor = activity.getWindow().getDecorView();
        decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** True once the stub server has served that many requests to a path ending with the action. */
    protected boolean served(String action, int times) {
        int count = 0;
        for (String path : server.requests().toArray(new String[0])) {
            count += path.endsWith(action) ? 1 : 0;
        }
        return count >= times;
    }
}
