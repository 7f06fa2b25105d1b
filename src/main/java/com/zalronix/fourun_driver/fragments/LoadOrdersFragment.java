/*
 * Lists the orders a driver is to load and lets the driver confirm them as out for delivery. Two
 * tabs pick the source: tab 0 shows the repository's non-confirmed orders, and tab 1 shows its
 * refused plus not-delivered orders, each narrowed by the search text. refreshView loads the
 * chosen list into orderModels, builds a fresh adapter over it and rewrites both tab counts. On
 * tab 0 the confirm button opens a dialog only when every non-confirmed order is either selected
 * or marked not picked up. handleConfirm then posts the not-picked-up barcodes as a log, sends
 * OUT_FOR_DELIVERY for the selected orders, and writes the new status locally in the update
 * callback. The barcode menu item opens ScanOrderActivity, and the order IDs it returns are handed
 * back to the adapter.
 */
package com.zalronix.fourun_driver.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.activities.ScanOrderActivity;
import com.zalronix.fourun_driver.adapters.OrderToLoadAdapter;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.enums.FirebaseCustomParam;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.interfaces.DialogCallbackInterface;
import com.zalronix.fourun_driver.interfaces.OnUpdateCallback;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.OrderVolleyModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.zalronix.fourun_driver.utilities.WrapContentLinearLayoutManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its state across view recreation: the view is kept after the first inflate, and
 * orderModels, orderToLoadAdapter and filterText are shared by the tab, search, confirm and scan
 * paths, so each path reads whatever the last refreshView left there.
 */
public class LoadOrdersFragment extends Fragment {

    private static final String TAG = "LoadOrdersFragment";
    /**
     * Used as the Volley request timeout in milliseconds, so 60000 gives the not-picked-up log an
     * initial timeout of 60 seconds.
     */
    private static final long PERIOD = 60000;

    private NavigationDrawerActivity navigationDrawerActivity;
    private RecyclerView mRecyclerView;

    private OrderToLoadAdapter orderToLoadAdapter;
    private WrapContentLinearLayoutManager mLayoutManager;

    private View view;
    private TabLayout tabLayout;
    private Button btnConfirm;

    /**
     * Holds the list for the current tab and is reassigned by fillOrders or fillNotDeliveredOrders
     * on every refreshView; a null or empty list makes refreshView show the empty-data text
     * instead of the list.
     */
    private List<OrderModel> orderModels;
    /**
     * Is 0 for the orders tab and 1 for the not-delivered/refused tab, matching the Integer tags
     * set on the tabs; it starts at 0, so the orders tab is loaded first.
     */
    private int selectedTab;
    private boolean isDialogOpen;
    /**
     * Holds the current search text; it stays null until the search view reports text, and the
     * getters below choose filtered or unfiltered repository queries from it.
     */
    private String filterText;

    /**
     * Request code that onActivityResult matches to recognise the result of ScanOrderActivity.
     */
    final int SCAN_ORDERS_REQUEST_CODE = 1;
    /**
     * Order IDs returned by ScanOrderActivity, handed to the adapter in resumeView.
     */
    ArrayList<Integer> scannedOrderList;

    /**
     * One dialog reference shared by the confirm dialog and the no-network warning: each
     * Helper.alertDialog call receives the current one, its result replaces it, and the cancel
     * callbacks close whichever dialog is stored here.
     */
    private AlertDialog alertDialog = null;
    /**
     * Passed back into Helper.showToast and replaced by its return value, so successive warnings
     * go through one stored toast reference.
     */
    private Toast mToast = null;

    public LoadOrdersFragment() {
    }

    /**
     * Stores the section number in the argument bundle, which Android keeps when it recreates the
     * fragment through the empty constructor above.
     */
    public static LoadOrdersFragment newInstance(int sectionNumber) {
        LoadOrdersFragment fragment = new LoadOrdersFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a NavigationDrawerActivity, or the cast throws; its analytics instance,
        // progress dialog and drawer navigation are used later.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        // Without this the options menu callbacks below, which wire up the search view and the
        // barcode item, would not be called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because the inflated view is kept in a field, a later onCreateView returns the same
        // view; initViews still runs each time to rebind the tabs, listeners and data.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_load_orders, container, false);
        }
        initViews();

        return view;
    }

    private void initViews() {
        try {
            tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

            btnConfirm = (Button) view.findViewById(R.id.btnConfirm);

            mRecyclerView = (RecyclerView) view.findViewById(R.id.rvDeliveries);

            // The texts stay empty because nameTabs replaces each tab's content with a custom
            // view; the array length fixes the tab count at two.
            String[] tabArray = {"", ""};
            // a kept view already has its tabs and listener, so only missing tabs are added and
            // the listener is set once
            for (int i = tabLayout.getTabCount(); i < tabArray.length; i++) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag(i);
                tab.setText(tabArray[i]);
                tabLayout.addTab(tab);
            }

            // Must run before refreshView, because refreshTabs looks up the custom views that
            // nameTabs attaches and would fail on a tab without one.
            nameTabs();

            tabLayout.clearOnTabSelectedListeners();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    selectTab(tab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            refreshView();
        } catch (Exception e) {
            // Any failure here is reported with the stored user and logged, leaving the screen
            // partly set up rather than crashing.
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    /**
     * Inflates a fresh custom view for each tab, with the tab's count in brackets; refreshTabs
     * overwrites these labels as soon as refreshView runs, and it appends the refused label to the
     * second tab.
     */
    private void nameTabs() {
        View redTabLayout = LayoutInflater.from(navigationDrawerActivity).inflate(R.layout.custom_tab_layout, null);
        TextView tvOrdersTabName = redTabLayout.findViewById(R.id.tvTabName);
        tvOrdersTabName.setText(getString(R.string.orders) + " (" + getOrders().size() + ")");
        tabLayout.getTabAt(0).setCustomView(redTabLayout);

        View yellowTabLayout = LayoutInflater.from(navigationDrawerActivity).inflate(R.layout.custom_tab_layout, null);
        TextView tvNotDeliveredTabName = yellowTabLayout.findViewById(R.id.tvTabName);
        tvNotDeliveredTabName.setText(getString(R.string.not_delivered) + " (" + getNotDeliveredOrders().size() + ")");
        tabLayout.getTabAt(1).setCustomView(yellowTabLayout);
    }

    /**
     * Rewrites only the texts inside the existing custom views, so it depends on nameTabs having
     * run; both counts are queried again from the repository with the current filter rather than
     * taken from orderModels.
     */
    private void refreshTabs() {
        View ordersTabView = tabLayout.getTabAt(0).getCustomView();
        TextView tvOrdersTabName = ordersTabView.findViewById(R.id.tvTabName);
        tvOrdersTabName.setText(getString(R.string.orders) + " (" + getOrders().size() + ")");

        View notDeliveredTabView = tabLayout.getTabAt(1).getCustomView();
        TextView tvNotDeliveredTabName = notDeliveredTabView.findViewById(R.id.tvTabName);
        tvNotDeliveredTabName.setText(getString(R.string.not_delivered) + "/\n" + getString(R.string.refused) + " (" + getNotDeliveredOrders().size() + ")");
    }

    /**
     * Relies on each tab's tag being an Integer 0 or 1; the choice is written to the default
     * shared preferences under LOAD_ORDERS_SELECTED_TAB before the list is reloaded.
     */
    private void selectTab(TabLayout.Tab tab) {
        selectedTab = (int) tab.getTag();
        PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity).edit().putInt("LOAD_ORDERS_SELECTED_TAB", selectedTab).apply();
        refreshView();
    }

    /**
     * Keeps the current adapter and its order list, adds the scanned IDs to it, and reattaches it
     * with a new layout manager; it needs orderToLoadAdapter to exist, so with an empty list the
     * call throws and onActivityResult catches it.
     */
    private void resumeView() {
        orderToLoadAdapter.addScannedOrders(scannedOrderList);
        mRecyclerView.setAdapter(orderToLoadAdapter);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.tvEmptyData).setVisibility(View.GONE);
    }

    /**
     * Each call queries the repository again, builds a new adapter over orderModels and recomputes
     * both tab counts; a selectedTab other than 0 or 1 leaves orderModels unchanged, and any
     * exception is reported and logged instead of thrown.
     */
    public void refreshView() {
        try {
            switch (selectedTab) {
                case 0:
                    fillOrders();
                    break;
                case 1:
                    fillNotDeliveredOrders();
                    break;
            }
            if (orderModels != null && orderModels.size() > 0) {

                // A new adapter replaces the previous one, so the search filter and the scan and
                // confirm paths work on this instance from now on, and the old instance is dropped
                // with whatever it held.
                orderToLoadAdapter = new OrderToLoadAdapter(navigationDrawerActivity, orderModels);

                mRecyclerView.setAdapter(orderToLoadAdapter);
                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);

                mRecyclerView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.tvEmptyData).setVisibility(View.GONE);
                // Confirmation is only offered from the orders tab; on tab 1 the button is
                // disabled and keeps its last listener.
                if (selectedTab == 0) {
                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (orderToLoadAdapter.getSelectedOrders().size() > 0) {
                                // Every non-confirmed order must be accounted for: with 10
                                // non-confirmed orders and 2 marked not picked up, exactly 8 must
                                // be selected. The count comes from an unfiltered query, so a
                                // search that hides orders does not lower the required number.
                                if (orderToLoadAdapter.getSelectedOrders().size() == getNonConfirmedOrdersCount() - orderToLoadAdapter.getNotPickedUpOrders().size()) {
                                    showConfirmDialog();
                                } else {
                                    mToast = Helper.showToast(mToast,
                                            navigationDrawerActivity,
                                            getResources().getString(R.string.warning_not_all_orders_selected),
                                            Toast.LENGTH_LONG);
                                }
                            } else {
                                mToast = Helper.showToast(mToast,
                                        navigationDrawerActivity,
                                        getResources().getString(R.string.warning_no_orders_selected),
                                        Toast.LENGTH_LONG);
                            }

                            // The press is logged to analytics on every click, whether or not the
                            // dialog opened.
                            Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                                    FirebaseCustomParam.PRESS_BUTTON_CONFIRM.getValue(),
                                    null, new UserRepository(getActivity()).getUser());
                        }
                    });
                    Helper.enableButton(navigationDrawerActivity, btnConfirm);
                } else {
                    Helper.disableButton(navigationDrawerActivity, btnConfirm);
                }
            } else {
                // With nothing to show, the list is hidden and confirming is blocked;
                // orderToLoadAdapter still holds whatever adapter the last non-empty refresh
                // built.
                mRecyclerView.setVisibility(View.GONE);
                view.findViewById(R.id.tvEmptyData).setVisibility(View.VISIBLE);

                Helper.disableButton(navigationDrawerActivity, btnConfirm);
            }
            refreshTabs();
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "refreshView: ", e);
        }
    }

    /**
     * The confirm callback clears isDialogOpen and checks connectivity before calling
     * handleConfirm, so no status update is attempted offline; without a connection, the stored
     * dialog is replaced by a warning whose OK button cancels it.
     */
    private void showConfirmDialog() {
        if (!isDialogOpen) {
            alertDialog = Helper.alertDialog(
                    alertDialog,
                    navigationDrawerActivity,
                    0,
                    getString(R.string.confirm),
                    getString(R.string.warning_are_you_sure_to_confirm),
                    true,
                    getString(R.string.confirm),
                    getString(R.string.cancel),
                    new DialogCallbackInterface() {
                        @Override
                        public void run() {
                            isDialogOpen = false;
                            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                                handleConfirm();
                            } else {
                                alertDialog = Helper.alertDialog(alertDialog,
                                        navigationDrawerActivity,
                                        0, getString(R.string.warning),
                                        getString(R.string.warning_internet_connection),
                                        true, "Ok",
                                        new DialogCallbackInterface() {
                                            @Override
                                            public void run() {
                                                alertDialog.cancel();
                                            }
                                        });
                            }
                        }
                    },
                    new DialogCallbackInterface() {
                        @Override
                        public void run() {
                            alertDialog.cancel();
                            isDialogOpen = false;
                        }
                    });
        }
    }

    /**
     * Both fill methods only swap orderModels; refreshView then rebuilds the adapter from it.
     */
    private void fillOrders() {
    orderModels = getOrders();
    }

    private void fillNotDeliveredOrders() {

    orderModels = getNotDeliveredOrders();

    }

    /**
     * Refused orders come first, then not-delivered ones, each from its own repository call, and
     * only a non-empty filter uses the filtered queries. If a query throws, the error is reported
     * and whatever was already added is returned, so the list can be partial or empty.
     */
    private List<OrderModel> getNotDeliveredOrders() {
        List<OrderModel> orders = new ArrayList<>();
        try {
            if (filterText != null && !filterText.equals("")) {
                orders.addAll(new OrderRepository(navigationDrawerActivity).getRefusedOrders(filterText));
                orders.addAll(new OrderRepository(navigationDrawerActivity).getNotDeliveredOrders(filterText));
            } else {

                orders.addAll(new OrderRepository(navigationDrawerActivity).getRefusedOrders());
                orders.addAll(new OrderRepository(navigationDrawerActivity).getNotDeliveredOrders());
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "fillOrders: ", e);
        }

        return orders;
    }

    /**
     * Ignores filterText and counts the whole non-confirmed set; on an error it reports and
     * returns 0, so the confirm check fails whenever any order is selected.
     */
    private int getNonConfirmedOrdersCount() {
        try {
            return new OrderRepository(navigationDrawerActivity).getNonConfirmedOrders().size();
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "getAllOrders: ", e);
            return 0;
        }
    }

    /**
     * Unlike getNotDeliveredOrders, any non-null filter, an empty one included, goes to the
     * filtered query; on an exception it reports and returns an empty list, so the tab count shows
     * 0 and the empty view appears.
     */
    private List<OrderModel> getOrders() {
        try {
            if (filterText != null) {
                return new OrderRepository(navigationDrawerActivity).getNonConfirmedOrders(filterText);
            }
            return new OrderRepository(navigationDrawerActivity).getNonConfirmedOrders();
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "fillOrders: ", e);
            return new ArrayList<>();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Expects the menu passed in to already contain the searchAwb item with a SearchView as
        // its action view; this method inflates nothing itself.
        SearchView searchView = (SearchView) menu.findItem(R.id.searchAwb).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only stores the text; filtering happens as the text changes, and the
                // stored text is used by the next repository read.
                filterText = query;
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Storing the text makes later refreshes and tab counts query the repository with
                // it, while the adapter below is filtered at once.
                filterText = newText;
                // no adapter exists while the list is empty
                if (orderToLoadAdapter != null) {
                    orderToLoadAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Posts fieldDict as a form field, together with the user's token, to a path under the user's
     * base URL; the response is parsed only to be logged, so neither success nor failure changes
     * local data or holds up confirmation.
     */
    private void logNotPickedUpOrders(final UserModel userModel, final String fieldDict) {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    userModel.getBaseUrl() + "mobile/driver_api/log_not_picked_up_orders",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, ", response " + response);
                            ResponseDeserializer responseDeserializer = new ResponseDeserializer();
                            DataResponse dataResponse = responseDeserializer.deserializeResponse(response);
                            // A null result from the deserializer ends handling here.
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
                    params.put("token", userModel.getToken());
                    params.put("fieldDict", fieldDict);
                    return params;
                }

            };
            // Sets a 60000 ms initial timeout with Volley's default retry count and backoff
            // multiplier; the request goes onto the shared queue and runs asynchronously.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) PERIOD,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            // A failure while building or queueing the request is reported with the given user
            // rather than thrown, so handleConfirm goes on to the status update.
            Helper.reportException(e, userModel);
            Log.e(TAG, "logNotPickedUpOrders: ", e);
        }
    }

    /**
     * Runs after the user confirms with a network connection. The not-picked-up log is sent first
     * and is not awaited, then the status update for the selected orders goes through
     * Helper.updateOrderStatus with the host's progress dialog.
     */
    private void handleConfirm() {

        UserRepository userRepository = new UserRepository(navigationDrawerActivity);
        final UserModel userModel = userRepository.getUser();

        // The barcodes of the orders the adapter marks as not picked up become the awbs array; the
        // log is sent even when this list is empty.
        List<OrderModel> notPickedUpOrders = orderToLoadAdapter.getNotPickedUpOrders();
        List<String> awbs = new ArrayList<>();
        for (OrderModel order : notPickedUpOrders) {
            awbs.add(order.getBarcode());
        }

        JSONObject fieldDict = new JSONObject();
        try {
            // The payload holds timestamp_gmt, driver_id when a user is stored, and awbs; a
            // JSONException only prints a trace, and whatever keys were already put are still
            // sent.
            fieldDict.put("timestamp_gmt", Helper.mobileDateFormatInGMT(System.currentTimeMillis()));

            if (userModel != null) {
                fieldDict.put("driver_id", userModel.getId());
            }

            JSONArray awbsJSON = new JSONArray();
            for (int i = 0; i < awbs.size(); i++) {
                awbsJSON.put(awbs.get(i));
            }

            fieldDict.put("awbs", awbsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sending the log needs the user's base URL and token, so it is skipped when no user is
        // stored.
        if (userModel != null) {
            logNotPickedUpOrders(userModel, fieldDict.toString());
        }

        final List<OrderModel> orders = orderToLoadAdapter.getSelectedOrders();
        List<OrderVolleyModel> orderStatusModels = new ArrayList<>();
        // Each selected order becomes one OUT_FOR_DELIVERY status entry; latitude and longitude
        // come from the stored user and are left unset when there is none.
        for (OrderModel order : orders) {
            OrderVolleyModel statusModel = new OrderVolleyModel();
            statusModel.setOrderId(order.getId());
            statusModel.setStatus(OrderStatus.OUT_FOR_DELIVERY);
            if (userModel != null) {
                statusModel.setLatitude(userModel.getLatitude());
                statusModel.setLongitude(userModel.getLongitude());
            }
            orderStatusModels.add(statusModel);
        }

        Helper.updateOrderStatus(navigationDrawerActivity, navigationDrawerActivity.progressDialog, orderStatusModels,
                new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        // The same selected OrderModel objects get the new status and are written
                        // to the local database one at a time, each through its own repository.
                        for (OrderModel order : orders) {
                            order.setStatus(OrderStatus.OUT_FOR_DELIVERY);
                            OrderRepository repository = new OrderRepository(navigationDrawerActivity);
                            repository.update(order);
                        }
                        // When no assigned orders remain, the drawer switches to the
                        // deliver-orders screen; otherwise this screen reloads from the
                        // repository.
                        List<OrderModel> ordersToDeliver = new OrderRepository(navigationDrawerActivity).getAssignedOrders();
                        if (ordersToDeliver.size() == 0) {
                            navigationDrawerActivity.selectDrawerItem(R.id.nav_deliver_orders);
                        } else {
                            refreshView();
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                });
    }

    /**
     * Passes the IDs of the adapter's currently selected orders as already_selected_orders, and
     * leaves that extra out when there is no adapter; the result comes back through
     * onActivityResult with SCAN_ORDERS_REQUEST_CODE.
     */
    private void launchScanOrderActivity() {
        Intent intent = new Intent(navigationDrawerActivity, ScanOrderActivity.class);

        ArrayList<Integer> orderList = new ArrayList<>();

        if (orderToLoadAdapter != null) {
            List<OrderModel> selectedOrders = orderToLoadAdapter.getSelectedOrders();
            for (int i = 0; i < selectedOrders.size(); i++) {
                orderList.add(selectedOrders.get(i).getId());
            }

            intent.putIntegerArrayListExtra("already_selected_orders", orderList);
        }


        startActivityForResult(intent, SCAN_ORDERS_REQUEST_CODE);
    }

    /**
     * Only an OK result for the scan request is handled: the list_of_orders IDs are stored and
     * given to the adapter by resumeView. A null intent or a missing adapter throws inside the
     * try, and the exception is only printed, leaving the list as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_ORDERS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    scannedOrderList = data.getIntegerArrayListExtra("list_of_orders");
                    resumeView();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Returns false after starting the scan for the barcode item and true for every other item,
     * which marks those items as handled here; the super call runs first either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.barcode: {
                launchScanOrderActivity();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
