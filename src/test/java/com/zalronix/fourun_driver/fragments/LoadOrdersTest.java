/*
 * Robolectric tests for loading assigned orders into the vehicle, through both the load screen and
 * ScanOrderActivity. On the load screen, every listed order must be either ticked or marked not
 * picked up before Confirm is accepted. Ticked orders become OUT_FOR_DELIVERY and the rest are
 * logged to the server. The scanner tests send "com.scanner.broadcast" intents and read the
 * loaded, already-loaded and not-yours states. The static row helper is also used by DeliveryTest.
 */
package com.zalronix.fourun_driver.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalronix.fourun_driver.AppTestSupport;
import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.activities.ScanOrderActivity;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadOrdersTest extends AppTestSupport {

    /**
     * Searches only the RecyclerView's attached children, so the caller must have laid the list
     * out. It returns the first row whose given TextView text equals the argument, or throws
     * AssertionError.
     */
    static View row(RecyclerView list, int textViewId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(textViewId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private JsonObject serverOrder(int id) {
        for (com.google.gson.JsonElement order : server.state().getAsJsonArray("orders")) {
            if (order.getAsJsonObject().get("id").getAsInt() == id) {
                return order.getAsJsonObject();
            }
        }
        throw new AssertionError("no order " + id);
    }

    @Test
    public void confirmLoadsTheTickedOrdersAndLogsTheOnesNotPickedUp() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        View screen = show(activity, R.id.nav_load_orders).getView();
        RecyclerView list = screen.findViewById(R.id.rvDeliveries);
        // The load screen starts with two assigned orders, AWB1001 and AWB1002.
        assertEquals(2, list.getChildCount());

        row(list, R.id.tvBarCode, "AWB1001").performClick();
        screen.findViewById(R.id.btnConfirm).performClick();
        // Ticking only one of the two orders is not enough: Confirm warns that not all orders are
        // selected.
        assertEquals(app.getString(R.string.warning_not_all_orders_selected), ShadowToast.getTextOfLatestToast());

        // Marking AWB1002 as not picked up accounts for it, so Confirm now shows a dialog. After
        // the positive button, order 101 is OUT_FOR_DELIVERY both locally and on the server, and
        // 102 stays ASSIGNED.
        row(list, R.id.tvBarCode, "AWB1002").findViewById(R.id.btnNotPickedUp).performClick();
        screen.findViewById(R.id.btnConfirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> new OrderRepository(app).getById(101).getStatus() == OrderStatus.OUT_FOR_DELIVERY);
        assertEquals("OUT_FOR_DELIVERY", serverOrder(101).get("status").getAsString());
        assertEquals("ASSIGNED", serverOrder(102).get("status").getAsString());
        waitFor(() -> served("log_not_picked_up_orders", 1));
        // The log's fieldDict is a JSON string, so the test checks that it contains an awbs array
        // holding AWB1002.
        String fieldDict = server.state().getAsJsonArray("logs").get(0).getAsJsonObject().get("fieldDict").getAsString();
        assertTrue(fieldDict, fieldDict.contains("\"awbs\":[\"AWB1002\"]"));
    }

    @Test
    public void confirmNeedsASelection() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        show(activity, R.id.nav_load_orders).getView().findViewById(R.id.btnConfirm).performClick();
        assertEquals(app.getString(R.string.warning_no_orders_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingTheLastOrdersOpensTheDeliverList() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        View screen = show(activity, R.id.nav_load_orders).getView();
        RecyclerView list = screen.findViewById(R.id.rvDeliveries);
        // AWB1002 is ticked through its checkbox instead of a row click. With every assigned order
        // loaded, the screen switches to OrdersListFragment and no assigned orders are left in the
        // repository.
        row(list, R.id.tvBarCode, "AWB1001").performClick();
        row(list, R.id.tvBarCode, "AWB1002").findViewById(R.id.chIsChecekd).performClick();
        screen.findViewById(R.id.btnConfirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof OrdersListFragment);
        assertTrue(new OrderRepository(app).getAssignedOrders().isEmpty());
    }

    @Test
    public void scannerBroadcastLoadsAssignedOrdersAndReturnsTheirIds() throws Exception {
        openMainScreen();
        // An empty already-selected list means both assigned orders start as not loaded.
        Intent intent = new Intent(app, ScanOrderActivity.class).putIntegerArrayListExtra("already_selected_orders", new ArrayList<Integer>());
        ScanOrderActivity scan = Robolectric.buildActivity(ScanOrderActivity.class, intent).setup().get();
        assertEquals("2", ((TextView) scan.findViewById(R.id.tvNotLoaded)).getText().toString());

        // The trailing newline in the scanned data still matches AWB1002, so the loaded count goes
        // to 1.
        app.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("data", "AWB1002\n"));
        layOut(scan);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.llSuccess).getVisibility());
        assertEquals("1", ((TextView) scan.findViewById(R.id.tvLoaded)).getText().toString());

        // AWB1003 is reported as already loaded, and an unknown code shows the not-yours panel.
        app.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("data", "AWB1003"));
        layOut(scan);
        assertEquals(app.getString(R.string.already_loaded), ((TextView) scan.findViewById(R.id.tvWarningAlreadyLoaded)).getText().toString());
        app.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("data", "NOPE"));
        layOut(scan);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.llNotYours).getVisibility());

        // Return finishes the activity with RESULT_OK, and list_of_orders holds only the ids
        // scanned during this session (102).
        scan.findViewById(R.id.llReturn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(Arrays.asList(102), shadowOf(scan).getResultIntent().getIntegerArrayListExtra("list_of_orders"));

        // The activity is started without the already_selected_orders extra and is still expected
        // to count a scanned order as loaded.
        ScanOrderActivity unselected = Robolectric.buildActivity(ScanOrderActivity.class, new Intent(app, ScanOrderActivity.class)).setup().get();
        app.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("data", "AWB1001"));
        layOut(unselected);
        assertEquals("an empty load screen passes no list", "1", ((TextView) unselected.findViewById(R.id.tvLoaded)).getText().toString());
    }
}
