/*
 * Robolectric tests for the informational drawer screens: stores (saving a customer's location by
 * client code), the map toggles, notifications, the KPI dashboard and today's delivered orders.
 * The stores tests control whether the driver's location counts as fresh through
 * UserModel.locationDate. A fresh date saves directly; a missing or hour-old date opens a map
 * dialog. While offline, a save is queued in CustomerLocationRepository and sent the next time the
 * stores screen is shown online. The other tests show a screen, wait for its data to arrive, and
 * read the counts and labels it renders.
 */
package com.zalronix.fourun_driver.fragments;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalronix.fourun_driver.AppTestSupport;
import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.database.Repositories.CustomerLocationRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.UserModel;
import com.github.mikephil.charting.charts.PieChart;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoScreensTest extends AppTestSupport {

    /**
     * Asks the grid's adapter to build the view for a position without attaching it, then reads
     * its tvCount text. This works even before the GridView has laid out any children.
     */
    private static String cell(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tvCount)).getText().toString();
    }

    /**
     * Stamps the stored user's locationDate with the current time, so the stores screen treats the
     * location as fresh and saves without opening the map dialog.
     */
    private NavigationDrawerActivity openWithFreshLocation() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        UserModel user = new UserRepository(app).getUser();
        user.setLocationDate(new Date());
        new UserRepository(app).update(user);
        return activity;
    }

    @Test
    public void storesSavesACustomerLocationAndCountsTheCustomers() throws Exception {
        NavigationDrawerActivity activity = openWithFreshLocation();
        View screen = show(activity, R.id.nav_stores).getView();
        GridView grid = screen.findViewById(R.id.gridview);
        // Cell 5 is filled from the server, so the test waits for it to read 2. Cell 6 starts at
        // 0, and after one save both cells 6 and 7 read 1.
        waitFor(() -> "2".equals(cell(grid, 5)));
        assertEquals("0", cell(grid, 6));

        ((EditText) screen.findViewById(R.id.et_client_code)).setText("G-100");
        screen.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "1".equals(cell(grid, 6)));
        assertEquals("1", cell(grid, 7));
        assertEquals("G-100", server.state().getAsJsonArray("savedCustomers").get(0).getAsJsonObject().get("clientCode").getAsString());
    }

    @Test
    public void storesAsksForTheMapWhenTheLocationIsOld() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        View screen = show(activity, R.id.nav_stores).getView();
        ((EditText) screen.findViewById(R.id.et_client_code)).setText("S-200");
        screen.findViewById(R.id.btnSave).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The user has no locationDate yet, and that alone is enough to make the save open the map
        // dialog.
        assertTrue("a fix with no date counts as old", dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnSaveMap) != null);
        dialog.dismiss();
        UserModel user = new UserRepository(app).getUser();
        // A location one hour old must also open the dialog. The check reads the dialog object
        // captured earlier, so the screen shows the same dialog again instead of a new one.
        user.setLocationDate(new Date(System.currentTimeMillis() - 3600000));
        new UserRepository(app).update(user);
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnSaveMap).performClick();
        // Saving from the map before picking a point only warns. Tapping the map view's first
        // child supplies a point, and the customer is then saved with locationType "OLD".
        assertEquals(app.getString(R.string.warning_locate_your_self_first), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((android.view.ViewGroup) dialog.findViewById(R.id.mapView)).getChildAt(0).performClick();
        dialog.findViewById(R.id.btnSaveMap).performClick();
        waitFor(() -> served("save_customer", 1));
        assertEquals("OLD", server.state().getAsJsonArray("savedCustomers").get(0).getAsJsonObject().get("locationType").getAsString());
    }

    @Test
    public void storesKeepsALocationWhileOffline() throws Exception {
        NavigationDrawerActivity activity = openWithFreshLocation();
        View screen = show(activity, R.id.nav_stores).getView();
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = connectivityManager.getActiveNetworkInfo();
        // With no active network, the save is written to CustomerLocationRepository instead of
        // being sent to the server.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        ((EditText) screen.findViewById(R.id.et_client_code)).setText("X-9");
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("X-9", new CustomerLocationRepository(app).getAll().get(0).getClientCode());

        // Restoring the network and showing the stores screen again flushes the queue. The local
        // table empties and the server holds exactly one saved customer, not a duplicate.
        shadowOf(connectivityManager).setActiveNetworkInfo(online);
        show(activity, R.id.nav_stores);
        waitFor(() -> new CustomerLocationRepository(app).getAll().isEmpty());
        assertEquals("the queued code reaches the server once", 1, server.state().getAsJsonArray("savedCustomers").size());

        // With the server stopped, the request fails and the new code is still kept locally. It is
        // expected as the first and only queued entry.
        server.stop();
        View again = show(activity, R.id.nav_stores).getView();
        ((EditText) again.findViewById(R.id.et_client_code)).setText("Y-1");
        again.findViewById(R.id.btnSave).performClick();
        waitFor(() -> !new CustomerLocationRepository(app).getAll().isEmpty());
        assertEquals("a code the server never got waits on the device", "Y-1", new CustomerLocationRepository(app).getAll().get(0).getClientCode());
    }

    @Test
    public void mapDrawsTheCustomersAndOrders() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        View screen = show(activity, R.id.nav_map).getView();
        layOut(activity);
        // Each toggle's label carries the count of what it shows on the map. The test waits on the
        // groceries label because the counts arrive after the screen is shown.
        waitFor(() -> ((ToggleButton) screen.findViewById(R.id.tbGroceries)).getText().toString().equals("Groceries (2)"));
        assertEquals("Subscribers (1)", ((ToggleButton) screen.findViewById(R.id.tbSubscribers)).getText().toString());
        assertEquals("Orders (6)", ((ToggleButton) screen.findViewById(R.id.tbOrders)).getText().toString());
    }

    @Test
    public void notificationsListTheDriversOwn() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        View screen = show(activity, R.id.nav_notifications).getView();
        RecyclerView list = screen.findViewById(R.id.rvNotifications);
        // Waits for the adapter to hold two notifications, then lays out so that row 0 exists and
        // can be read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        layOut(activity);
        assertEquals("Reminder", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void kpiDashboardChartsTodaysOrders() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        View screen = show(activity, R.id.nav_dashboard).getView();
        PieChart status = screen.findViewById(R.id.pieChartDeliveredOrdersStatus);
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        // The status chart's first two entries are expected to hold 1 and 3. The second chart's
        // first entry is expected to hold 60.
        assertEquals(1f, status.getData().getDataSet().getEntries().get(0).getValue(), 0);
        assertEquals(3f, status.getData().getDataSet().getEntries().get(1).getValue(), 0);
        PieChart cash = screen.findViewById(R.id.pieChartDeliveredOrdersCount);
        assertEquals(60f, cash.getData().getDataSet().getEntries().get(0).getValue(), 0);
        assertEquals("0 Calls", ((TextView) screen.findViewById(R.id.tvNumberOfCalls)).getText().toString());
    }

    @Test
    public void kpiDashboardClosesItsDialogOnARefusalAndAfterItIsLeft() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        UserModel user = new UserRepository(app).getUser();
        // Replaces only the token, by converting the user to a JSON tree and back with Gson. The
        // dashboard request is refused, and its progress dialog must close.
        JsonObject expired = new Gson().toJsonTree(user).getAsJsonObject();
        expired.addProperty("token", "expired");
        new UserRepository(app).update(new Gson().fromJson(expired, UserModel.class));
        show(activity, R.id.nav_dashboard);
        Dialog refused = ShadowDialog.getLatestDialog();
        waitFor(() -> !refused.isShowing());

        new UserRepository(app).update(user);
        // Opens the dashboard and at once switches to the about-us screen. A second get_driver_kpi
        // request must be served, and the dialog must still be dismissed after the screen is left.
        activity.selectDrawerItem(R.id.nav_dashboard);
        activity.selectDrawerItem(R.id.nav_about_us);
        layOut(activity);
        Dialog left = ShadowDialog.getLatestDialog();
        waitFor(() -> served("get_driver_kpi", 2) && !left.isShowing());

        // With the server stopped, the failed request must also close the dialog.
        server.stop();
        activity.selectDrawerItem(R.id.nav_dashboard);
        activity.selectDrawerItem(R.id.nav_about_us);
        layOut(activity);
        Dialog failed = ShadowDialog.getLatestDialog();
        waitFor(() -> !failed.isShowing());
    }

    @Test
    public void deliveredOrdersListTodays() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        View screen = show(activity, R.id.nav_delivered_orders).getView();
        // The title carries the count of today's delivered orders, so it shows that the list has
        // loaded. Its first row is AWB1005.
        waitFor(() -> "Delivered orders (1)".equals(activity.getTitle().toString()));
        layOut(activity);
        RecyclerView list = screen.findViewById(R.id.rvModels);
        assertEquals("AWB1005", ((TextView) list.getChildAt(0).findViewById(R.id.tvAWB)).getText().toString());
    }
}
