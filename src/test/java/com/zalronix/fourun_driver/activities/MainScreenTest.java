/*
 * Tests the main drawer screen, mostly after openMainScreen has signed in and waited for six
 * synced orders and the init settings. The tests check what the first sync stores (vendors,
 * reasons, order statuses and the last update mark) and that location tracking starts. They also
 * cover refresh, the next_screen extra, drawer items and home shortcuts opening fragments, the
 * home counts and the about text. The rest covers settings, language, logout and how an
 * overlay-permission result is routed. Server-side changes are made by editing the stub's JSON
 * state in place and then triggering a refresh.
 */
package com.zalronix.fourun_driver.activities;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalronix.fourun_driver.AppTestSupport;
import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.ReasonsRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.database.Repositories.VendorRepository;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.fragments.AboutUsFragment;
import com.zalronix.fourun_driver.fragments.HomeFragment;
import com.zalronix.fourun_driver.fragments.LoadOrdersFragment;
import com.zalronix.fourun_driver.fragments.OrdersListFragment;
import com.zalronix.fourun_driver.services.LocationManagerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestSupport {

    @Test
    public void startSyncsSettingsAndOrdersAndStartsTracking() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        assertEquals(2, new VendorRepository(app).getVendors().size());
        assertEquals(5, new ReasonsRepository(app).getAll().size());
        // After the sync, order 104 must carry NOT_DELIVERED, so status strings from the server
        // must map onto OrderStatus.
        assertEquals(OrderStatus.NOT_DELIVERED, new OrderRepository(app).getById(104).getStatus());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof HomeFragment);
        // The first service recorded as started on the application must be the location tracker.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationManagerService.class.getName(), service.getComponent().getClassName());
        // The stored sync mark must equal the version of the first order in the stub state; the
        // empty default fails the comparison if nothing was saved.
        String timestamp = PreferenceManager.getDefaultSharedPreferences(app).getString("ORDER_LAST_UPDATE_TIME", "");
        assertEquals(server.state().getAsJsonArray("orders").get(0).getAsJsonObject().get("version").getAsString(), timestamp);
    }

    @Test
    public void refreshRemovesTakenOrdersAndLoadsConfirmedOnes() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        // Edits the stub's live state: order 101 gets a new status, and order 102 moves from
        // driver 7 to driver 8. Both get version 1000, so a refresh that works from the stored
        // mark sees them as changed.
        for (com.google.gson.JsonElement element : server.state().getAsJsonArray("orders")) {
            com.google.gson.JsonObject order = element.getAsJsonObject();
            if (order.get("id").getAsInt() == 101) {
                order.addProperty("status", "OUT_FOR_DELIVERY");
                order.addProperty("version", 1000);
            } else if (order.get("id").getAsInt() == 102) {
                order.addProperty("driverId", 8);
                order.addProperty("previousDriverId", 7);
                order.addProperty("version", 1000);
            }
        }
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // A refresh must drop an order now held by another driver; the status of 101 is checked
        // only after this wait.
        waitFor(() -> new OrderRepository(app).getById(102) == null);
        assertEquals(OrderStatus.OUT_FOR_DELIVERY, new OrderRepository(app).getById(101).getStatus());
        TextView toLoad = activity.findViewById(R.id.tvOrdersToLoad);
        // The count falls from 4, as shown on a fresh home screen, to 2: order 101 leaves it by
        // going out for delivery, and order 102 leaves it by being removed.
        assertEquals("2", toLoad.getText().toString());
    }

    @Test
    public void nextScreenOpensTheLoadScreenAndTheDrawerOpensEachScreen() throws Exception {
        signIn("driver", "secret");
        // No openMainScreen here: the extra alone decides the first fragment, checked right after
        // setup without waiting for any sync.
        Intent intent = new Intent(app, NavigationDrawerActivity.class).putExtra("next_screen", "nav_load_orders");
        NavigationDrawerActivity activity = Robolectric.buildActivity(NavigationDrawerActivity.class, intent).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof LoadOrdersFragment);
        // show idles the looper and lays out, so the replacement fragment is already in flContent
        // when it is read.
        assertTrue(show(activity, R.id.nav_deliver_orders) instanceof OrdersListFragment);
        assertTrue(show(activity, R.id.nav_about_us) instanceof AboutUsFragment);
    }

    @Test
    public void homeCountsOrdersAndItsShortcutsOpenScreens() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        HomeFragment home = (HomeFragment) show(activity, R.id.nav_home);
        // With six synced orders, home counts four to load and three to deliver; 4 plus 3 exceeds
        // 6, so at least one order counts in both.
        assertEquals("4", ((TextView) home.getView().findViewById(R.id.tvOrdersToLoad)).getText().toString());
        assertEquals("3", ((TextView) home.getView().findViewById(R.id.tvOrdersToDeliver)).getText().toString());
        home.getView().findViewById(R.id.btnDeliverOrders).performClick();
        // The shortcut's fragment change is posted, so the looper runs before the container is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof OrdersListFragment);
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        AboutUsFragment about = (AboutUsFragment) show(activity, R.id.nav_about_us);
        assertEquals("Version 1.0", ((TextView) about.getView().findViewById(R.id.textViewAppVersion)).getText().toString());
    }

    @Test
    public void settingsLanguageAndLogout() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        activity.selectDrawerItem(R.id.nav_settings);
        assertEquals(ConfirmationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.selectDrawerItem(R.id.nav_language);
        // The language item switches the stored LANG from its default en to ar.
        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(app).getString("LANG", "en"));
        activity.selectDrawerItem(R.id.nav_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(new UserRepository(app).getUser());
        assertTrue(new OrderRepository(app).getOrders().isEmpty());
        assertEquals("the next sign-in syncs from the start", "", PreferenceManager.getDefaultSharedPreferences(app).getString("ORDER_LAST_UPDATE_TIME", ""));
    }

    @Test
    public void overlayPermissionGrantReachesOnlyTheScreenShown() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        activity.selectedOrder = new OrderRepository(app).getById(103);
        // The selected order is set before the details screen is shown, so its navigate button has
        // an order. The click starts a permission screen, and its OK result, with overlays now
        // allowed, must lead to a google.navigation intent.
        show(activity, R.id.nav_order_details).getView().findViewById(R.id.ivNavigate).performClick();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("google.navigation:"));

        // Second case: with the map screen shown, checkDrawOverlayPermission(1) asks again.
        // Granting it must not start navigation for the order still selected from the details
        // screen.
        ShadowSettings.setCanDrawOverlays(false);
        show(activity, R.id.nav_map);
        activity.checkDrawOverlayPermission(1);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Null means nothing at all was started after the grant.
        assertNull("no navigation to the details screen's order", shadowOf(activity).getNextStartedActivity());
    }
}
