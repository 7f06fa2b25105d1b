/*
 * Robolectric tests that take order 103 through the delivery screens: the deliver list and its
 * tabs, the order details actions (start, arrive, fail), the arrive-to-customer screen with
 * payment, photo and signature, and the failed screen with its reasons. Each test opens the main
 * screen and either sets activity.selectedOrder or edits the stored order through OrderRepository.
 * It then shows a drawer fragment by its menu id and clicks views. Results are checked in the
 * local repository and in the JSON state kept by the test server, with waitFor used before checks
 * that depend on background work.
 */
package com.zalronix.fourun_driver.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalronix.fourun_driver.AppTestSupport;
import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.activities.SignatureActivity;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeliveryTest extends AppTestSupport {

    /**
     * Scans the server's "orders" array and returns the first entry whose "id" matches. It throws
     * AssertionError when none does, so a wrong id fails with a readable message instead of a null
     * pointer further on.
     */
    private JsonObject serverOrder(int id) {
        for (JsonElement order : server.state().getAsJsonArray("orders")) {
            if (order.getAsJsonObject().get("id").getAsInt() == id) {
                return order.getAsJsonObject();
            }
        }
        throw new AssertionError("no order " + id);
    }

    /**
     * Loads a fresh copy of the order from the repository into selectedOrder before the details
     * fragment is shown, so the fragment sees any update made just before. Each call builds a new
     * view; failNeedsACallMadeToday relies on this to pick up a changed call date.
     */
    private View details(NavigationDrawerActivity activity, int orderId) {
        activity.selectedOrder = new OrderRepository(app).getById(orderId);
        return show(activity, R.id.nav_order_details).getView();
    }

    @Test
    public void deliverListShowsTheTabsAndOpensAnOrder() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        OrderModel lastYears = new OrderRepository(app).getById(103);
        // The date is written as "31/12/" plus the previous year, so order 103 falls in the past
        // whatever day the test runs. The row for AWB1003 is then expected to have the alphaBlue
        // background.
        lastYears.setDeliveryDate("31/12/" + (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1));
        new OrderRepository(app).update(lastYears);
        ((android.support.design.widget.TabLayout) show(activity, R.id.nav_load_orders).getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The load screen is shown first with its second tab selected. The check below that the
        // deliver screen opens on tab 0 therefore proves the selection is not carried over from
        // the load screen.
        View screen = show(activity, R.id.nav_deliver_orders).getView();
        RecyclerView list = screen.findViewById(R.id.rvModels);
        assertEquals(2, list.getChildCount());
        View lateRow = LoadOrdersTest.row(list, R.id.tvAWB, "AWB1003");
        assertEquals(app.getColor(R.color.alphaBlue), ((android.graphics.drawable.ColorDrawable) lateRow.findViewById(R.id.llRoot).getBackground()).getColor());
        android.support.design.widget.TabLayout tabs = screen.findViewById(R.id.tabLayout);
        assertEquals("opens on In vehicle whatever the load screen showed", 0, tabs.getSelectedTabPosition());
        TextView inVehicle = tabs.getTabAt(0).getCustomView().findViewById(R.id.tvTabName);
        assertEquals("In vehicle (2)", inVehicle.getText().toString());
        // Counts the children of the tab's parent view that carry the tvTabName id. Exactly one
        // such child guards against the label being added to the tab twice.
        android.view.ViewGroup tabView = (android.view.ViewGroup) inVehicle.getParent();
        int labels = 0;
        for (int i = 0; i < tabView.getChildCount(); i++) {
            labels += tabView.getChildAt(i).getId() == R.id.tvTabName ? 1 : 0;
        }
        assertEquals("the tab shows its label once", 1, labels);
        // Clicking a row must both set selectedOrder to that order and replace the flContent
        // container with OrderDetailsFragment. Both are read only after layOut.
        LoadOrdersTest.row(list, R.id.tvAWB, "AWB1003").performClick();
        layOut(activity);
        assertEquals(103, activity.selectedOrder.getId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof OrderDetailsFragment);
    }

    @Test
    public void startThenArriveAfterConfirmingTheDistance() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        View screen = details(activity, 103);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llStart).getVisibility());
        screen.findViewById(R.id.llStart).performClick();
        // Start only changes the order's status in the repository to DRIVING_TO_CUSTOMER, so the
        // test waits on that status before checking that the Arrived button has appeared.
        waitFor(() -> new OrderRepository(app).getById(103).getStatus() == OrderStatus.DRIVING_TO_CUSTOMER);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llArrived).getVisibility());

        screen.findViewById(R.id.llArrived).performClick();
        // Arriving first asks for confirmation, with the distance to the customer in the dialog
        // title. Only the positive button sends ARRIVED to the server, after which the two-button
        // bar (llTwoBtns) is shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are 2 km away", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "ARRIVED".equals(serverOrder(103).get("status").getAsString()));
        waitFor(() -> screen.findViewById(R.id.llTwoBtns).getVisibility() == View.VISIBLE);
    }

    @Test
    public void detailsFollowTheStoredStatusOverTheHeldOrder() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        // selectedOrder is loaded before the stored row is changed, so the held copy still has the
        // old status. The fragment must show Arrived and hide Start, which proves it reads the
        // status from the repository.
        activity.selectedOrder = new OrderRepository(app).getById(103);
        OrderModel stored = new OrderRepository(app).getById(103);
        stored.setStatus(OrderStatus.DRIVING_TO_CUSTOMER);
        new OrderRepository(app).update(stored);
        View screen = show(activity, R.id.nav_order_details).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llArrived).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llStart).getVisibility());
    }

    @Test
    public void failNeedsACallMadeToday() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        OrderModel order = new OrderRepository(app).getById(103);
        // One call is recorded, but on a past date (01/01/2020). Failing the order must therefore
        // be refused with the no_calls_made dialog, because no call was made today.
        order.setNumberOfCalls(1);
        order.setLastCalledDate("01/01/2020");
        new OrderRepository(app).update(order);
        details(activity, 103).findViewById(R.id.llFailed).performClick();
        assertEquals(app.getString(R.string.no_calls_made), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Helper.dateFormat of the current time gives today's date in the stored format, so the
        // call now counts. The flow moves on to the distance confirmation, and its positive button
        // opens FailedFragment.
        order.setLastCalledDate(Helper.dateFormat(System.currentTimeMillis()));
        new OrderRepository(app).update(order);
        details(activity, 103).findViewById(R.id.llFailed).performClick();
        assertEquals("You are 2 km away", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        layOut(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FailedFragment);
    }

    @Test
    public void deliverWithThePaidAmountAndASignature() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        activity.selectedOrder = new OrderRepository(app).getById(103);
        View screen = show(activity, R.id.nav_arrive_to_customer).getView();
        EditText paid = screen.findViewById(R.id.tvPayment);
        assertTrue("the switch shows cash", ((android.widget.Switch) screen.findViewById(R.id.PaymentMethodSwitch)).isChecked());

        // Checks the delivered button's validation in three steps. An empty amount gives
        // enter_paid_amount; 70 against an expected 80.0 gives the expected-amount toast; and text
        // that is not a number gives enter_valid_money_amount.
        screen.findViewById(R.id.btnDelivered).performClick();
        assertEquals(app.getString(R.string.enter_paid_amount), ShadowToast.getTextOfLatestToast());
        paid.setText("70");
        screen.findViewById(R.id.btnDelivered).performClick();
        assertEquals("Expected amount: 80.0", ShadowToast.getTextOfLatestToast());
        paid.setText("eighty");
        screen.findViewById(R.id.btnDelivered).performClick();
        assertEquals(app.getString(R.string.enter_valid_money_amount), ShadowToast.getTextOfLatestToast());

        // Tapping ivId starts a camera intent. A cancelled result must delete the content URI that
        // was passed as MediaStore.EXTRA_OUTPUT, so no empty image is left behind.
        screen.findViewById(R.id.ivId).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_CANCELED, null);
        assertTrue("the camera's empty gallery entry is removed",
                shadowOf(app.getContentResolver()).getDeletedUris().contains(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)));

        // The signature tap opens a list dialog, and item 1 starts SignatureActivity. That
        // activity is built from the captured intent, and a down event followed by a move draws a
        // stroke on the pad, so Save has a signature to return.
        screen.findViewById(R.id.ivSignature).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent request = shadowOf(activity).getNextStartedActivity();
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, request).setup().get();
        layOut(signature);
        View pad = ((FrameLayout) signature.findViewById(R.id.signaturePad)).getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 120, 0));
        signature.findViewById(R.id.btnSave).performClick();
        // Feeds SignatureActivity's result intent back to the main activity, as if it had
        // returned, before the delivery is confirmed.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, shadowOf(signature).getResultIntent());

        paid.setText("80");
        screen.findViewById(R.id.btnDelivered).performClick();
        // Completion is detected by the signature image upload (save_order_img). The checks then
        // cover the server's status, amount and payment method, images[0] with type "signature"
        // and a positive image id, and the local status of DELIVERED.
        waitFor(() -> served("save_order_img", 1));
        assertEquals("DELIVERED", serverOrder(103).get("status").getAsString());
        assertEquals(80.0, serverOrder(103).get("paidAmount").getAsDouble(), 0);
        assertEquals("CASH", serverOrder(103).get("paymentMethod").getAsString());
        JsonObject image = server.state().getAsJsonArray("images").get(0).getAsJsonObject();
        assertEquals("signature", image.get("type").getAsString());
        assertTrue(image.get("image").getAsInt() > 0);
        assertEquals(OrderStatus.DELIVERED, new OrderRepository(app).getById(103).getStatus());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof OrdersListFragment);
    }

    @Test
    public void failedWithAReasonTriesAgainLater() throws Exception {
        NavigationDrawerActivity activity = openMainScreen();
        activity.selectedOrder = new OrderRepository(app).getById(103);
        activity.selectedOrder.setVendorId(99);
        View failed = show(activity, R.id.nav_failed).getView();
        assertEquals("0 Attempts", ((TextView) failed.findViewById(R.id.tvNumberOfAttempts)).getText() + " " + ((TextView) failed.findViewById(R.id.tvAttempts)).getText());
        failed.findViewById(R.id.btnMoreAttempt).performClick();
        layOut(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView reasons = dialog.findViewById(R.id.rvReasons);
        // Measures and lays out the dialog's decor view at 1080x1920. A RecyclerView only creates
        // child rows during layout, so without this step getChildCount would return 0.
        dialog.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        dialog.getWindow().getDecorView().layout(0, 0, 1080, 1920);
        assertEquals(3, reasons.getChildCount());
        assertEquals("Other", ((TextView) reasons.getChildAt(2).findViewById(R.id.tvName)).getText().toString());

        // Pressing OK with no reason selected must only show a toast. The dialog has to stay open
        // so a reason can still be picked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        layOut(activity);
        assertEquals(app.getString(R.string.warning_you_should_select_reason_first), ShadowToast.getTextOfLatestToast());
        assertTrue("the reasons stay to choose from", dialog.isShowing());

        // The second reason row maps to reasonId 2 on the server, and the note text is sent with
        // it. The local attempts count is filled in asynchronously, so the test waits until it is
        // non-null and then expects 1.
        reasons.getChildAt(1).performClick();
        ((EditText) dialog.findViewById(R.id.etNote)).setText("gate locked");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "NOT_DELIVERED".equals(serverOrder(103).get("status").getAsString()));
        assertEquals(2, serverOrder(103).get("reasonId").getAsInt());
        assertEquals("gate locked", serverOrder(103).get("note").getAsString());
        waitFor(() -> new OrderRepository(app).getById(103).getAttempts() != null);
        assertEquals(Integer.valueOf(1), new OrderRepository(app).getById(103).getAttempts());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof OrdersListFragment);
    }
}
