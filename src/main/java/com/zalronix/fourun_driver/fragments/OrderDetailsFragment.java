/*
 * Shows one delivery order taken from the host NavigationDrawerActivity, with its name, barcode,
 * address, call count, vendor image and an ETA, and lets the driver move the order through its
 * statuses. Start and Arrived each send a one-order status update through
 * Helper.updateOrderStatus. Only when that update succeeds is the order saved to OrderRepository,
 * its id written under IN_TRANSIT_ORDER_ID in the default shared preferences, and the buttons
 * redrawn. Before Start updates the selected order, it returns any other order still driving or
 * arrived to OUT_FOR_DELIVERY. Delivered, Failed and Return only switch drawer items, and
 * updateButtons maps the current status to the visible buttons.
 */
package com.zalronix.fourun_driver.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.database.Repositories.InitAppRepository;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.database.Repositories.VendorRepository;
import com.zalronix.fourun_driver.enums.FirebaseCustomParam;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.interfaces.DialogCallbackInterface;
import com.zalronix.fourun_driver.interfaces.ETAResultListener;
import com.zalronix.fourun_driver.interfaces.OnUpdateCallback;
import com.zalronix.fourun_driver.models.InitAppModel;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.OrderVolleyModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.models.VendorModel;
import com.zalronix.fourun_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailsFragment extends Fragment implements NavigationDrawerActivity.DrawOverAppPermission, View.OnClickListener{
    private static final String TAG = OrderDetailsFragment.class.getSimpleName();
    /**
     * Request code handed to the activity's checkDrawOverlayPermission when the navigate icon is
     * pressed.
     */
    private static final int REQUEST_CODE_DRAW_OVERLAY = 1;
    /**
     * Root layout. It is inflated once in onCreateView and reused when the view is recreated, so
     * initView re-binds the view fields from it each time.
     */
    private View view;
    private TextView tvName, tvCode, tvAddress1, tvNumberOfCalls, tvTime, tvDistance;
    private LinearLayout llArrived, llStart, llDelivered, llFailed, llReturn, llTwoBtns;
    /**
     * The order on screen. It is copied from the activity in onCreate and again in initView, and
     * its status is overwritten from the database in initView and by the success callbacks.
     */
    private OrderModel selectedOrder;
    private ImageView ivNavigate, ivCall, ivVendor;
    private NavigationDrawerActivity navigationDrawerActivity;
    /**
     * Holds the arrive and fail distance thresholds used by the Arrived and Failed buttons. It is
     * read once in onCreate and may be null; in that case those buttons do nothing beyond logging.
     */
    private InitAppModel initAppModel;
    /**
     * Driver read once in onCreate and used for analytics, exception reports and the distance
     * checks in onClick. The status updates read a fresh user from UserRepository instead, so they
     * send the latest stored coordinates.
     */
    private UserModel userModel;
    /**
     * Order found under IN_TRANSIT_ORDER_ID by handleStartEvent. reverseInTransitStatus reads it,
     * so it must be set before that call.
     */
    OrderModel inTransitOrder = null;
    /**
     * Shared with the activity, not created here. Every dismiss is guarded by a null check and by
     * the activity not finishing, because callbacks may arrive after the screen is gone.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Passed back into Helper.showToast, and the toast it returns is kept for the next call.
     */
    private Toast mToast = null;
    private SharedPreferences sharedPreferences;
    private static final long PERIOD = 60000;
    /**
     * Last dialog built by Helper.alertDialog. It is passed back in on each call, and the Ok and
     * cancel callbacks cancel whatever this field holds when they run.
     */
    private AlertDialog alertDialog = null;

    /**
     * Creates the fragment with the section number stored in its argument bundle under
     * section_number. The order itself comes from the host activity, not from these arguments.
     */
    public static OrderDetailsFragment newInstance(int sectionNumber) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number",sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a NavigationDrawerActivity; any other host throws
        // ClassCastException here.
        navigationDrawerActivity = (NavigationDrawerActivity)getActivity();
        // Registers this fragment as the activity's draw-over-apps listener, which is the route by
        // which onPermissionGranted gets called.
        navigationDrawerActivity.setDrawOverAppPermission(this);
        this.selectedOrder = navigationDrawerActivity.selectedOrder;
        this.progressDialog = navigationDrawerActivity.progressDialog;
        // The default preferences hold IN_TRANSIT_ORDER_ID. Start reads it, and a successful Start
        // or Arrive writes it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity);
        //initialize user and app info
        initAppModel = new InitAppRepository(navigationDrawerActivity).getInitAppModel();
        userModel = new UserRepository(navigationDrawerActivity).getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on first creation; later calls reuse the cached view. Either way, initView
        // re-binds and refills it.
        if(view==null){
            view = inflater.inflate(R.layout.fragment_order_details,container,false);
        }
        initView();
        return view;
    }

    /**
     * Binds the views, fills them from the selected order, wires the click listeners and then
     * calls refreshView. Any exception, including an order id missing from the database, is
     * reported and logged. The rest of the binding is then skipped, so any listeners set after the
     * failing line stay unset.
     */
    private void initView() {
        try {
            /* Bind views */
            this.ivVendor = view.findViewById(R.id.ivVendor);
            this.ivCall = view.findViewById(R.id.ivCall);
            this.tvName = view.findViewById(R.id.tvName);
            this.tvCode = view.findViewById(R.id.tvCode);
            this.tvTime = view.findViewById(R.id.tvTime);
            this.tvDistance = view.findViewById(R.id.tvDistance);
            this.tvAddress1 = view.findViewById(R.id.tvAddress1);
            this.tvNumberOfCalls = view.findViewById(R.id.tvNumberOfCalls);
            this.llStart = view.findViewById(R.id.llStart);
            this.llArrived = view.findViewById(R.id.llArrived);
            this.llDelivered = view.findViewById(R.id.llDelivered);
            this.llFailed = view.findViewById(R.id.llFailed);
            this.ivNavigate = view.findViewById(R.id.ivNavigate);
            this.llReturn = view.findViewById(R.id.llReturn);
            this.llTwoBtns = view.findViewById(R.id.llTwoBtns);
            // Re-read here because the activity may have changed its selected order since
            // onCreate.
            this.selectedOrder = navigationDrawerActivity.selectedOrder;

            if (selectedOrder != null) {
                // A coordinate of exactly 0 marks the location as unknown. The navigate icon is
                // then tinted red, and onClick shows a call-the-customer dialog instead of
                // navigating.
                if(selectedOrder.getLatitude() == 0
                        || selectedOrder.getLongitude() == 0)
                    ivNavigate.setColorFilter(getResources().getColor(R.color.red));
                else
                    ivNavigate.clearColorFilter();

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
                ivNavigate.setAnimation(anim);
                tvName.setText(selectedOrder.getName());
                tvCode.setText(selectedOrder.getBarcode());
                tvAddress1.setText(selectedOrder.getAddress1());
                // The call count is shown only when at least one call was made; a count of 0 or
                // less hides the badge.
                if (selectedOrder.getNumberOfCalls() > 0) {
                    tvNumberOfCalls.setText("" + selectedOrder.getNumberOfCalls());
                    tvNumberOfCalls.setVisibility(View.VISIBLE);
                } else {
                    tvNumberOfCalls.setVisibility(View.GONE);
                }
                // The held order takes its status from the order as re-read from the database by
                // id, because the object held by the activity may be stale; the buttons and the
                // ETA row follow it. A null result would throw here and be reported by the catch
                // below.
                selectedOrder.setStatus(getOrdersRepository().getById(selectedOrder.getId()).getStatus());
                updateButtons(selectedOrder);
                // The vendor image loads only when the vendor id is found locally; otherwise the
                // icon keeps its layout default.
                VendorModel vendorModel = new VendorRepository(navigationDrawerActivity).getById(selectedOrder.getVendorId());
                if(vendorModel != null)
                    Helper.loadImageURL(navigationDrawerActivity, vendorModel.getImage(), ivVendor, null);

                // The press effect is attached only when both coordinates are non-zero, while the
                // click listener below is attached in every case.
                if(selectedOrder.getLatitude() != 0 && selectedOrder.getLongitude() != 0){
                    ivNavigate.setOnTouchListener(Helper.imageOnTouchListener());
                }
            }
            ivCall.setOnTouchListener(Helper.imageOnTouchListener());
            ivCall.setOnClickListener(this);
            llStart.setOnClickListener(this);
            llArrived.setOnClickListener(this);
            llReturn.setOnClickListener(this);
            llDelivered.setOnClickListener(this);
            ivNavigate.setOnClickListener(this);
            llFailed.setOnClickListener(this);
            refreshView();

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "initView: ", e);
        }
    }

    /**
     * Refreshes the call count, ETA and buttons every time the fragment resumes, in addition to
     * the refresh at the end of initView.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * Redraws the call badge, requests a fresh ETA for orders still in progress and reapplies the
     * button layout. It works from the in-memory order only and does not re-read the status from
     * the database as initView does.
     */
    public void refreshView() {
        try {
            if (selectedOrder != null) {
                if (selectedOrder.getNumberOfCalls() > 0) {
                    tvNumberOfCalls.setText("" + selectedOrder.getNumberOfCalls());
                    tvNumberOfCalls.setVisibility(View.VISIBLE);
                } else {
                    tvNumberOfCalls.setVisibility(View.GONE);
                }
                // DELIVERED and REFUSED need no ETA. For those, no ETA is requested and the
                // duration and distance row is made INVISIBLE, which keeps its space in the
                // layout.
                if (!selectedOrder.getStatus().equals(OrderStatus.DELIVERED) && !selectedOrder.getStatus().equals(OrderStatus.REFUSED)) {
                    // Fetch the duration and distance to the customer
                    Helper.getETA(navigationDrawerActivity, new UserRepository(navigationDrawerActivity).getUser(),
                            selectedOrder, new ETAResultListener() {
                                @Override
                                public void onETAResult(String duration, String distance) {

                                    if(duration != null){
                                        // Each lowercase letter followed by whitespace gets a line
                                        // break after that whitespace, so the time wraps per unit.
                                        // For example, "1 hour 5 mins" becomes "1 hour " and then
                                        // "5 mins" on a new line. A digit followed by a space is
                                        // not matched, so each number stays with its unit.
                                        String modifiedDuration = duration.replaceAll("[a-z]\\s+", "$0\n");
                                        tvTime.setText(modifiedDuration);
                                    } else {
                                        // A null value shows a fixed placeholder rather than
                                        // leaving the previous ETA on screen.
                                        tvTime.setText("ooo");
                                    }
                                    if(distance != null){
                                        tvDistance.setText(distance);
                                    } else {
                                        tvDistance.setText("ooo");
                                    }
                                }
                            });
                } else {
                    view.findViewById(R.id.ll_duration_distance)
                            .setVisibility(View.INVISIBLE);
                }
                // The buttons change now, while the ETA text views are filled later by the
                // listener once the result arrives.
                updateButtons(selectedOrder);
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "refreshView: ", e);
        }
    }

    /**
     * Returns a new repository on every call; the fragment keeps no repository instance.
     */
    private OrderRepository getOrdersRepository(){
        return new OrderRepository(navigationDrawerActivity);
    }

    /**
     * Dispatches on the pressed view's id. Call logs its analytics event only when a call is made,
     * and Start and Failed log only when an order is present. Navigate, Arrived, Delivered and
     * Return log on every press, even when the action stops at a dialog or does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCall:
                // Both an order and the CALL_PHONE permission are needed. A missing order also
                // shows the permission toast, and the permission is not requested from here.
                if (selectedOrder != null
                        && ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // Permission has already been granted
                    Helper.makeCall(navigationDrawerActivity, selectedOrder);
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                            FirebaseCustomParam.PRESS_BUTTON_CALL.getValue(), null,
                            userModel);
                } else {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, "Missing Call Phone Permission", Toast.LENGTH_LONG);
                }
                break;
            case R.id.ivNavigate:
                // When the overlay permission check returns false, nothing is opened here.
                // onPermissionGranted applies the same known-location check when the activity
                // reports the grant.
                if (navigationDrawerActivity.checkDrawOverlayPermission(REQUEST_CODE_DRAW_OVERLAY)) {
                    if (selectedOrder != null
                            && selectedOrder.getLatitude() != 0
                            && selectedOrder.getLongitude() != 0) {
                        navigationDrawerActivity.handleGo(selectedOrder);
                    } else {
                        // An unknown location (a zero coordinate) or a missing order leads to this
                        // dialog, whose only button cancels it.
                        alertDialog = Helper.alertDialog(
                                alertDialog, navigationDrawerActivity,
                                0,
                                getString(R.string.call_customer_for_location),
                                getString(R.string.order_location_unknwon_call_customer),
                                true,
                                "Ok",
                                new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                });
                    }
                }
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_NAVIGATE.getValue(), null,
                        userModel);
                break;
            case R.id.llStart:
                if (selectedOrder != null) {
                    handleStartEvent();
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                            FirebaseCustomParam.PRESS_BUTTON_START.getValue(), null,
                            userModel);
                }
                break;
            case R.id.llArrived:
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_ARRIVED.getValue(), null,
                        userModel);
                // If the order, the app settings or the user is missing, the press is only logged
                // and the status stays as it is.
                if(selectedOrder != null && initAppModel != null && userModel != null){
                    Double distance = Helper.Haversine(selectedOrder.getLatitude(), selectedOrder.getLongitude(), userModel.getLatitude(), userModel.getLongitude());
                    // Confirmation is asked only when the driver is farther than the arrive
                    // threshold and the order's location is known. For example, with a threshold
                    // of 200 and a computed distance of 350.7, the dialog shows 350 because
                    // intValue truncates, and Confirm calls handleArriveEvent. With a distance of
                    // 150, handleArriveEvent runs at once. An order with a zero coordinate skips
                    // the check entirely.
                    if(initAppModel.getArriveDistance() < distance
                            && selectedOrder.getLatitude() != 0
                            && selectedOrder.getLongitude() != 0){
                        alertDialog = Helper.alertDialog(
                                alertDialog, navigationDrawerActivity,
                                0,
                                String.format(getString(R.string.distance_confirmation), distance.intValue()),
                                getString(R.string.arrive_confirmation),
                                true,
                                getString(R.string.confirm),
                                getString(R.string.cancel),
                                new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        handleArriveEvent();
                                    }
                                },new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                });
                    }else{
                        handleArriveEvent();
                    }
                }
                break;
            case R.id.llDelivered:
                // handleDeliveredEvent opens the next page when online or shows a warning when
                // offline. The flag below is written in both cases.
                handleDeliveredEvent();
                // Tell the next page that the user did not come from the map
                PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity)
                        .edit()
                        .putBoolean("FROM_MAP", false)
                        .apply();
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_DELIVERED.getValue(), null,
                        userModel);
                break;
            case R.id.llFailed:
                if (selectedOrder != null) {
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                            FirebaseCustomParam.PRESS_BUTTON_FAILED.getValue(), null,
                            userModel);
                    // The last call date is converted to milliseconds so Helper.isPreviousDay can
                    // test it.
                    long lastCalledTime = Helper.timeMilliseconds(selectedOrder.getLastCalledDate());
                    // Failing needs at least one call whose last call time Helper.isPreviousDay
                    // does not report as a previous day. With zero calls, or a last call on a
                    // previous day, the no-calls dialog is shown and nothing else happens.
                    if (selectedOrder.getNumberOfCalls() == 0 || Helper.isPreviousDay(lastCalledTime)) {
                        alertDialog = Helper.alertDialog(
                                alertDialog, navigationDrawerActivity,
                                0,
                                getString(R.string.no_calls_made),
                                getString(R.string.fail_action_requires_call),
                                true,
                                getString(R.string.ok),
                                new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                });
                    } else {
                        // Without app settings or a user, nothing follows the analytics event.
                        if(initAppModel != null && userModel != null) {
                            Double distance = Helper.Haversine(selectedOrder.getLatitude(),
                                    selectedOrder.getLongitude(), userModel.getLatitude(),
                                    userModel.getLongitude());

                            // Same rule as Arrived, but with the fail threshold: a driver farther
                            // than it from a known location must confirm. With a zero coordinate
                            // the distance is not checked and handleFailedEvent runs at once.
                            if (initAppModel.getFailDistance() < distance
                                    && selectedOrder.getLatitude() != 0
                                    && selectedOrder.getLongitude() != 0) {
                                alertDialog = Helper.alertDialog(
                                        alertDialog, navigationDrawerActivity,
                                        0,
                                        String.format(getString(R.string.distance_confirmation), distance.intValue()),
                                        getString(R.string.fail_confirmation),
                                        true,
                                        getString(R.string.confirm),
                                        getString(R.string.cancel),
                                        new DialogCallbackInterface() {
                                            @Override
                                            public void run() {
                                                handleFailedEvent();
                                            }
                                        },new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                });
                            } else {
                                handleFailedEvent();
                            }
                        }
                    }
                }
                break;
            case R.id.llReturn:
                handleReturnEvent();
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_RETURN.getValue(), null,
                        userModel);
                break;
            default:
                break;
        }
    }

    /**
     * Before the selected order is started, any order recorded as in transit is looked up. If that
     * order is still DRIVING_TO_CUSTOMER or ARRIVED, reverseInTransitStatus resets it first and
     * starts the selected order only after the reset succeeds. A stored id that matches no order,
     * or an order in any other status, goes straight to updateStatus.
     */
    private void handleStartEvent() {
        inTransitOrder = null;
        // Integer.MIN_VALUE is the sentinel for no stored id, so the repository is not queried in
        // that case.
        int inTransitOrderId = sharedPreferences.getInt("IN_TRANSIT_ORDER_ID", Integer.MIN_VALUE);
        if (inTransitOrderId != Integer.MIN_VALUE) {
            inTransitOrder = getOrdersRepository().getById(inTransitOrderId);
        }
        if (inTransitOrder != null){
            if(inTransitOrder.getStatus() == OrderStatus.DRIVING_TO_CUSTOMER
                    || inTransitOrder.getStatus() == OrderStatus.ARRIVED){
                reverseInTransitStatus();
            }else{
                updateStatus();
            }
        }else{
            updateStatus();
        }
    }

    /**
     * Sends DRIVING_TO_CUSTOMER for the selected order with the driver's stored coordinates. Local
     * state changes only in onChange, where the order is saved, the buttons redrawn and its id
     * committed as the in-transit order. onFail only dismisses the progress dialog, leaving the
     * order and the preferences unchanged.
     */
    private void updateStatus(){
        try {
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                // Only these four statuses may move to DRIVING_TO_CUSTOMER; for any other status
                // nothing is sent and no dialog is shown.
                if (selectedOrder.getStatus().equals(OrderStatus.ARRIVED) || selectedOrder.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY)
                        || selectedOrder.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER) || selectedOrder.getStatus().equals(OrderStatus.NOT_DELIVERED)) {
                    List<OrderVolleyModel> updateOrdersList = new ArrayList<>();
                    final UserModel user = new UserRepository(navigationDrawerActivity).getUser();
                    // A one-element list carrying the order id, the new status and the driver's
                    // latitude and longitude; the remaining arguments are fixed zero, null or
                    // empty values.
                    updateOrdersList.add(new OrderVolleyModel(selectedOrder.getId(), OrderStatus.DRIVING_TO_CUSTOMER, 0, null,
                            0d, user.getLatitude(), user.getLongitude(), "", null));

                    Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, updateOrdersList, new OnUpdateCallback() {
                        @Override
                        public void onChange() {
                            try {
                                if(progressDialog != null
                                        && getActivity() != null
                                        && !getActivity().isFinishing()){
                                    progressDialog.dismiss();
                                }
                                // The status is set in memory before update, so the repository
                                // stores the new value. It is also set before updateButtons, so
                                // the Arrived button replaces Start.
                                selectedOrder.setStatus(OrderStatus.DRIVING_TO_CUSTOMER);
                                getOrdersRepository().update(selectedOrder);
                                updateButtons(selectedOrder);
                                // commit writes synchronously, so the id is stored before the
                                // callback returns and is there for handleStartEvent to read on a
                                // later Start.
                                sharedPreferences
                                        .edit()
                                        .putInt("IN_TRANSIT_ORDER_ID", selectedOrder.getId())
                                        .commit();
                            }catch (Exception e){
                                Helper.reportException(e, user);
                            }
                        }
                        @Override
                        public void onFail() {
                            if(progressDialog != null
                                    && getActivity() != null
                                    && !getActivity().isFinishing()){
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            } else {
                // Offline: no request is made and a warning dialog is shown instead.
                if(progressDialog != null
                        && getActivity() != null
                        && !getActivity().isFinishing()){
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(
                        alertDialog, navigationDrawerActivity,
                        0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection),
                        true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleStartEvent: ", e);
            if (progressDialog != null
                    && getActivity() != null
                    && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Moves inTransitOrder back to OUT_FOR_DELIVERY, first on the server and then locally, and on
     * success continues with updateStatus for the selected order, so the two updates run one after
     * another. inTransitOrder must be non-null; a null value throws and is reported by the catch.
     * No progress dialog is handed to this request.
     */
    public void reverseInTransitStatus(){
        try {
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                // Re-checks the status that handleStartEvent already tested; any other status ends
                // here without a request.
                if (inTransitOrder.getStatus().equals(OrderStatus.ARRIVED) || inTransitOrder.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER)) {
                    List<OrderVolleyModel> updateOrdersList = new ArrayList<>();
                    final UserModel user = new UserRepository(navigationDrawerActivity).getUser();
                    updateOrdersList.add(new OrderVolleyModel(inTransitOrder.getId(), OrderStatus.OUT_FOR_DELIVERY, 0, null,
                            0d, user.getLatitude(), user.getLongitude(), "", null));

                    Helper.updateOrderStatus(navigationDrawerActivity, null, updateOrdersList, new OnUpdateCallback() {
                        @Override
                        public void onChange() {
                            try {
                                if(progressDialog != null
                                        && getActivity() != null
                                        && !getActivity().isFinishing()){
                                    progressDialog.dismiss();
                                }

                                inTransitOrder.setStatus(OrderStatus.OUT_FOR_DELIVERY);
                                getOrdersRepository().update(inTransitOrder);
                                // Chaining here means the selected order is started only after the
                                // previous in-transit order has been reset; if the reset fails,
                                // the selected order stays unchanged. IN_TRANSIT_ORDER_ID is
                                // overwritten only when updateStatus then succeeds.
                                updateStatus();
                            }catch (Exception e){
                                Helper.reportException(e, user);
                            }
                        }
                        @Override
                        public void onFail() {
                            if(progressDialog != null
                                    && getActivity() != null
                                    && !getActivity().isFinishing()){
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            } else {
                if(progressDialog != null
                        && getActivity() != null
                        && !getActivity().isFinishing()){
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(
                        alertDialog, navigationDrawerActivity,
                        0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection),
                        true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleStartEvent: ", e);
            if (progressDialog != null
                    && getActivity() != null
                    && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Sends ARRIVED for the selected order, whatever its current status, with the driver's
     * coordinates. On success the order is saved, its id is committed as the in-transit order, and
     * the buttons switch to the two-button group. On failure only the progress dialog is
     * dismissed.
     */
    private void handleArriveEvent(){
        try {
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                List<OrderVolleyModel> updateOrdersList = new ArrayList<>();
                UserModel user = new UserRepository(navigationDrawerActivity).getUser();
                updateOrdersList.add(new OrderVolleyModel(selectedOrder.getId(), OrderStatus.ARRIVED, 0, null,
                        0d, user.getLatitude(), user.getLongitude(), "", null));

                // The shared progress dialog is handed to the request, and both callbacks dismiss
                // it only while the activity is still alive.
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, updateOrdersList, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        if(progressDialog != null
                                && getActivity() != null
                                && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        selectedOrder.setStatus(OrderStatus.ARRIVED);
                        getOrdersRepository().update(selectedOrder);
                        sharedPreferences
                                .edit()
                                .putInt("IN_TRANSIT_ORDER_ID", selectedOrder.getId())
                                .commit();
                        updateButtons(selectedOrder);
                    }
                    @Override
                    public void onFail() {
                        if(progressDialog != null
                                && getActivity() != null
                                && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });

            } else {
                if(progressDialog != null
                        && getActivity() != null
                        && !getActivity().isFinishing()){
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(
                        alertDialog, navigationDrawerActivity,
                        0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection),
                        true,
                        "Ok",
                        new DialogCallbackInterface() {
                    @Override
                    public void run() {
                        alertDialog.cancel();
            }
        });
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleArriveEvent: ", e);
            if (progressDialog != null
                    && getActivity() != null
                    && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Online, it opens the nav_arrive_to_customer drawer item without changing the order status
     * here. Offline, it shows the connection warning.
     */
    private void handleDeliveredEvent(){
        if (Helper.isNetworkConnected(navigationDrawerActivity)) {
            navigationDrawerActivity.selectDrawerItem(R.id.nav_arrive_to_customer);
        } else {
            alertDialog = Helper.alertDialog(
                    alertDialog, navigationDrawerActivity,
                    0,
                    getString(R.string.warning),
                    getString(R.string.warning_internet_connection),
                    true,
                    "Ok",
                    new DialogCallbackInterface() {
                @Override
                public void run() {
                    alertDialog.cancel();
        }
    });
        }
    }

    /**
     * Opens the nav_failed drawer item; the status is not changed here and the network is not
     * checked.
     */
    private void handleFailedEvent() {
        navigationDrawerActivity.selectDrawerItem(R.id.nav_failed);
    }

    /**
     * Opens the nav_deliver_orders drawer item, with no status change and no network check.
     */
    private void handleReturnEvent() {
        navigationDrawerActivity.selectDrawerItem(R.id.nav_deliver_orders);
    }

    @Override
    public void onPermissionGranted() {
        // This is called back by the activity once the draw-over-apps permission is granted. It
        // navigates only to a known location, as onClick does.
        if (selectedOrder != null
                && selectedOrder.getLatitude() != 0
                && selectedOrder.getLongitude() != 0) {
            navigationDrawerActivity.handleGo(selectedOrder);
        }
    }

    /**
     * Maps the status to the visible controls: OUT_FOR_DELIVERY shows Start, DRIVING_TO_CUSTOMER
     * shows Arrived, ARRIVED and NOT_DELIVERED show the two-button group, and DELIVERED and
     * REFUSED hide all three. The first four statuses also make the duration and distance row
     * visible. Any other status leaves every visibility as it was. The parameter shadows the
     * field, and every caller passes the field itself.
     */
    private void updateButtons(OrderModel selectedOrder) {
        if (selectedOrder.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY)) {
            view.findViewById(R.id.ll_duration_distance).setVisibility(View.VISIBLE);
            llStart.setVisibility(View.VISIBLE);
            llArrived.setVisibility(View.GONE);
            llTwoBtns.setVisibility(View.GONE);
        } else if (selectedOrder.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER)) {
            llStart.setVisibility(View.GONE);
            view.findViewById(R.id.ll_duration_distance).setVisibility(View.VISIBLE);
            llArrived.setVisibility(View.VISIBLE);
            llTwoBtns.setVisibility(View.GONE);
        } else if (selectedOrder.getStatus().equals(OrderStatus.ARRIVED) || selectedOrder.getStatus().equals(OrderStatus.NOT_DELIVERED)) {
            view.findViewById(R.id.ll_duration_distance).setVisibility(View.VISIBLE);
            llStart.setVisibility(View.GONE);
            llArrived.setVisibility(View.GONE);
            llTwoBtns.setVisibility(View.VISIBLE);
        }else if (selectedOrder.getStatus().equals(OrderStatus.DELIVERED) || selectedOrder.getStatus().equals(OrderStatus.REFUSED)) {
            llStart.setVisibility(View.GONE);
            llArrived.setVisibility(View.GONE);
            llTwoBtns.setVisibility(View.GONE);
        }
    }

}
