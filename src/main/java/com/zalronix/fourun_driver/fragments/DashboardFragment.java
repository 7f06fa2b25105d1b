/*
 * Shows a driver's daily figures for one chosen date: a count of calls, and two pie charts. One
 * chart splits orders into delivered, pending and refused counts, and the other splits COD amount
 * into delivered versus pending plus refused. onCreateView inflates the layout once and calls
 * initViews, which finds the views, loads the stored user and starts getDataFromServer. Each load
 * first hides every result view and sends one GET with the user's token and a day-month-year
 * string. The Volley callbacks then reveal only the views the response supports. Picking a date
 * from the changeDate menu item updates the shared year, month, day and date string, and then
 * reloads.
 */
package com.zalronix.fourun_driver.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.DashboardResponse;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.zalronix.fourun_driver.utilities.PieChartCustomization;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DashboardFragment extends Fragment {

    private static String TAG = "DashboardFragment";

    /**
     * Picked date, with month zero-based as in Calendar; these values also seed the date picker
     * when it opens.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Date string sent to the server. It keeps its initial value until setDateFormat runs, and
     * getDataFromServer checks for that to fall back to today.
     */
    private String dateFormat = "";


    private ProgressDialog progressDialog = null;
    private LinearLayout numberOfCallsLayout;
    private TextView tvNumberOfCalls;
    private TextView tvNoOrdersAvailable;
    private TextView tvNoCodAmountAvailable;
    private ConstraintLayout internetConnectionLayout;
    private PieChart pieChartOrdersStatus, pieChartOrdersCount;
    /**
     * Parts of the last response. They are cleared before each request, so a response that lacks a
     * part leaves it null instead of keeping the previous date's value.
     */
    private DashboardResponse.DeliveredOrderData deliveredOrderData;
    private DashboardResponse.PendingOrderData pendingOrderData;
    private DashboardResponse.RefusedOrderData refusedOrderData;
    private Integer numberOfCalls;
    private DashboardResponse dashboardResponse;
    private View view;
    private FirebaseAnalytics mFirebaseAnalytics;
    private UserModel userModel;
    private NavigationDrawerActivity navigationDrawerActivity;

    public DashboardFragment() {
    }

    public static DashboardFragment newInstance(int sectionNumber) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        setHasOptionsMenu(true);
        // Requires a NavigationDrawerActivity host, because the cast throws for any other
        // activity. Later code uses this reference for resources, the user repository, the request
        // queue and the finishing checks.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
    }

    /**
     * Runs on every onCreateView, so it resets year, month and day to today and finds the views
     * again each time before starting a load. Any exception is reported with the stored user and
     * logged rather than thrown.
     */
    private void initViews() {
        try {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            tvNumberOfCalls = (TextView) view.findViewById(R.id.tvNumberOfCalls);

            // The user supplies the base URL and token for the request. If it is null, building
            // the URL in getDataFromServer throws, and that method's catch shows the connection
            // layout.
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            userModel = userRepository.getUser();


            pieChartOrdersStatus = (PieChart) view.findViewById(R.id.pieChartDeliveredOrdersStatus);
            pieChartOrdersCount = (PieChart) view.findViewById(R.id.pieChartDeliveredOrdersCount);
            tvNoOrdersAvailable = (TextView) view.findViewById(R.id.tv_no_orders);
            tvNoCodAmountAvailable = (TextView) view.findViewById(R.id.tv_no_cod_amount);

            internetConnectionLayout = (ConstraintLayout) view.findViewById(R.id.internet_connection_layout);
            numberOfCallsLayout = (LinearLayout) view.findViewById(R.id.numberOfCallsLayout);
            // Must come after the views are found, since getDataFromServer starts with resetView,
            // which touches all of them.
            getDataFromServer();
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ",e );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the already inflated layout
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        }
        initViews();
        return view;
    }

    /**
     * Hides every result view and the connection message, and sets the call text to zero. Each
     * load and each failure start from this state, so only what the latest response supports
     * becomes visible.
     */
    public void resetView() {
        internetConnectionLayout.setVisibility(View.INVISIBLE);
        tvNoOrdersAvailable.setVisibility(View.INVISIBLE);
        tvNoCodAmountAvailable.setVisibility(View.INVISIBLE);
        pieChartOrdersStatus.setVisibility(View.INVISIBLE);
        pieChartOrdersCount.setVisibility(View.INVISIBLE);
        numberOfCallsLayout.setVisibility(View.INVISIBLE);
        setNumberOfCalls(0);
    }

    private void getDataFromServer() {
        resetView();
        // This is a reference comparison that holds only while no date has been set, so the first
        // load uses today's date.
        if (dateFormat == "") {
            final Calendar calendar = Calendar.getInstance();
            day = calendar.get(Calendar.DAY_OF_MONTH);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
            setDateFormat(day, month, year);
        }
        try {
            // The current dialog is handed to Helper, which may return null, so every show and
            // dismiss checks for null.
            progressDialog = Helper.getProgressDialog(progressDialog, getActivity(), getString(R.string.loading));
            if (progressDialog != null)
                progressDialog.show();

            deliveredOrderData = null;
            pendingOrderData = null;
            refusedOrderData = null;
            numberOfCalls = null;

            // The token and date string travel as query parameters; for day 5 of the first month
            // the date part reads date=5-1- followed by the year.
            StringRequest strRequest = new StringRequest(Request.Method.GET,
                    userModel.getBaseUrl() + "mobile/driver_api/get_driver_kpi?token=" + userModel.getToken() + "&date=" + dateFormat,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseString) {
                            ResponseDeserializer deserializer = new ResponseDeserializer();
                            DataResponse response = deserializer.deserializeResponse(responseString);
                            // On any status other than "OK", or an answer that can't be read,
                            // nothing is shown and only the progress dialog is closed.
                            if (response != null && "OK".equals(response.getStatus())) {
                                Gson gson = new Gson();
                                // The generic payload is written back to JSON and parsed again
                                // with a TypeToken to get a typed DashboardResponse.
                                String dataString = gson.toJson(response.getPayload());
                                dashboardResponse = new Gson().fromJson(dataString, new TypeToken<DashboardResponse>() {
                                }.getType());
                                // Each part is copied only when present, so a missing part stays
                                // null from the reset above.
                                if (dashboardResponse.getDeliveredOrderData() != null)
                                    deliveredOrderData = dashboardResponse.getDeliveredOrderData();
                                if (dashboardResponse.getPendingOrderData() != null)
                                    pendingOrderData = dashboardResponse.getPendingOrderData();
                                if (dashboardResponse.getRefusedOrderData() != null)
                                    refusedOrderData = dashboardResponse.getRefusedOrderData();
                                if (dashboardResponse.getNumberOfCalls() != null)
                                    numberOfCalls = dashboardResponse.getNumberOfCalls();
                                // The calls row appears only when the response has a count. A
                                // count of 0 still shows the row, reading 0 with the plural label.
                                if (numberOfCalls != null) {
                                    numberOfCallsLayout.setVisibility(View.VISIBLE);
                                    setNumberOfCalls(numberOfCalls);
                                }
                                // Both charts need all three parts. If any part is missing, both
                                // no-data messages are shown instead of charts.
                                if (deliveredOrderData != null && pendingOrderData != null && refusedOrderData != null) {
                                    // When every count is zero there is nothing to draw, so the
                                    // no-orders text is shown instead of the chart.
                                    if (deliveredOrderData.getCount() == 0 && pendingOrderData.getCount() == 0 && refusedOrderData.getCount() == 0)
                                        tvNoOrdersAvailable.setVisibility(View.VISIBLE);
                                    else {
                                        pieChartOrdersStatus.setVisibility(View.VISIBLE);
                                        // One slice per status, in delivered, pending, refused
                                        // order; counts 3, 2 and 1 give slices of 3/6, 2/6 and 1/6
                                        // of the pie.
                                        List<PieEntry> entries = new ArrayList<>();
                                        entries.add(new PieEntry(deliveredOrderData.getCount(), navigationDrawerActivity.getResources().getString(R.string.delivered)));
                                        entries.add(new PieEntry(pendingOrderData.getCount(), navigationDrawerActivity.getResources().getString(R.string.pending)));
                                        entries.add(new PieEntry(refusedOrderData.getCount(), navigationDrawerActivity.getResources().getString(R.string.refused)));
                                        PieDataSet dataSet = new PieDataSet(entries, "");
                                        pieChartOrdersStatus.setCenterText(navigationDrawerActivity.getResources().getString(R.string.orders));
                                        PieChartCustomization pieChartCustomization = new PieChartCustomization(pieChartOrdersStatus, dataSet, navigationDrawerActivity);
                                        pieChartCustomization.setDefaultStyling();
                                        // Redraws the chart after the data set and styling are
                                        // applied.
                                        pieChartOrdersStatus.invalidate();
                                    }

                                    if (deliveredOrderData.getCodAmount() == 0 && pendingOrderData.getCodAmount() == 0 && refusedOrderData.getCodAmount() == 0)
                                        tvNoCodAmountAvailable.setVisibility(View.VISIBLE);
                                    else {
                                        pieChartOrdersCount.setVisibility(View.VISIBLE);
                                        List<PieEntry> entries = new ArrayList<>();
                                        entries.add(new PieEntry(deliveredOrderData.getCodAmount(), navigationDrawerActivity.getResources().getString(R.string.delivered)));
                                        // Pending and refused COD amounts are summed into one
                                        // slice under the pending label, so this chart has two
                                        // slices. For example, amounts 100, 30 and 20 give slices
                                        // of 100 and 50.
                                        entries.add(new PieEntry((pendingOrderData.getCodAmount() + refusedOrderData.getCodAmount()), navigationDrawerActivity.getResources().getString(R.string.pending)));

                                        PieDataSet dataSet = new PieDataSet(entries, "");
                                        pieChartOrdersCount.setCenterText(navigationDrawerActivity.getResources().getString(R.string.cod_amount));
                                        PieChartCustomization pieChartCustomization = new PieChartCustomization(pieChartOrdersCount, dataSet, navigationDrawerActivity);
                                        pieChartCustomization.setDefaultStyling();
                                        pieChartOrdersCount.invalidate();
                                    }

                                } else {
                                    tvNoOrdersAvailable.setVisibility(View.VISIBLE);
                                    tvNoCodAmountAvailable.setVisibility(View.VISIBLE);
                                }
                            }

                            // The activity check avoids dismissing a dialog whose window is going
                            // away when the response arrives late.
                            if (progressDialog != null && !navigationDrawerActivity.isFinishing())
                                progressDialog.dismiss();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP error the dialog is closed, the views are reset, and
                    // the connection layout is shown in place of any results.
                    Log.w("VolleyHelper: ", error);
                    if (progressDialog != null && !navigationDrawerActivity.isFinishing())
                        progressDialog.dismiss();
                    resetView();
                    internetConnectionLayout.setVisibility(View.VISIBLE);
                }
            });
            // The first timeout is 60 s with one retry; with multiplier 1.0, Volley doubles the
            // timeout to 120 s for the retry.
            strRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    1,
                    1.0F));

            // The request only joins the shared queue here; the listeners run later on the main
            // thread, after this method has returned.
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(strRequest);

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "getDataFromServer: ",e );
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing())
                progressDialog.dismiss();
            resetView();
            internetConnectionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.changeDate: {
                try {
                    // Opens the picker at the stored year, month and day, with no range limits.
                    // The case returns true even when showing fails, since the failure is only
                    // reported.
                    DatePickerDialog datepicker = new DatePickerDialog(getActivity(), datePickerListener, year, month, day);
                    datepicker.show();
                } catch (Exception e) {
                    Helper.reportException(e, new UserRepository(getActivity()).getUser());
                }
                return true;
            }

            // Other items return false, so the activity or other fragments can handle them.
            default:
                return false;
        }
    }

    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // Called when a date is picked in the dialog.
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            // Stores the picked values, rebuilds the date string and starts a full reload for that
            // day.
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            setDateFormat(day, month, year);
            getDataFromServer();
        }
    };


    /**
     * Builds day-month-year without zero padding and shifts Calendar's zero-based month by one;
     * day 5 of month index 11 gives 5-12- followed by the year.
     */
    void setDateFormat(int day, int month, int year) {
        dateFormat = day + "-" + (month + 1) + "-" + year;
    }

    /**
     * Null or non-positive counts show 0 with the plural label. A count of 1 uses the singular
     * label and larger counts use the plural, so 3 gives "3 " plus the calls string.
     */
    void setNumberOfCalls(Integer numberOfCalls) {
        if (numberOfCalls != null && numberOfCalls > 0)
            tvNumberOfCalls.setText(numberOfCalls + " " + ((numberOfCalls > 1) ? navigationDrawerActivity.getResources().getString(R.string.calls) : navigationDrawerActivity.getResources().getString(R.string.call)));
        else
            tvNumberOfCalls.setText("0 " + navigationDrawerActivity.getResources().getString(R.string.calls));
    }


}
