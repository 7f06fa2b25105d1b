/*
 * Lists the driver's delivered orders for one chosen day. onCreateView inflates the layout once
 * and calls initViews, which sets the date to today and calls getOrders to fetch every delivered
 * order in a single GET. The response is kept in allOrders. filterByDeliveredDate copies the
 * orders whose delivered date matches the chosen day into deliveredOrders, which displayOrders
 * binds to the list and counts in the title. Picking a date only reruns the filter over the stored
 * orders, with no new request.
 */
package com.zalronix.fourun_driver.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.adapters.DeliveredOrdersAdapter;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.DeliveredOrder;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.zalronix.fourun_driver.utilities.WrapContentLinearLayoutManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeliveredOrdersFragment extends Fragment {

    private static final String TAG = "DeliveredOrdersFragment";

    private View view;
    private Toast mToast = null;
    /**
     * Orders for the chosen day only; displayOrders shows this list and puts its size in the
     * title.
     */
    private List<DeliveredOrder> deliveredOrders;
    /**
     * Every delivered order from the last successful response. It stays null until then, and
     * filterByDeliveredDate treats null as an empty list.
     */
    private List<DeliveredOrder> allOrders;
    private RecyclerView mRecyclerView;
    private WrapContentLinearLayoutManager mLayoutManager;
    private DeliveredOrdersAdapter ordersAdapter;

    static final int DATE_DIALOG_ID = 999;
    /**
     * Chosen day, with month zero-based as in Calendar; reset to today on every onCreateView.
     */
    private int year;
    private int month;
    private int day;

    private ProgressDialog progressDialog = null;

    public DeliveredOrdersFragment() {
    }

    public static DeliveredOrdersFragment newInstance(int sectionNumber) {
        DeliveredOrdersFragment fragment = new DeliveredOrdersFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Inflate the layout for this fragment
     *
     * @return The View for the fragment's UI.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the already inflated layout
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_delivered_orders, container, false);
        }
        initViews();
        return view;
    }

    /**
     * Runs on each onCreateView, so returning to the fragment fetches again and shows today's
     * orders.
     */
    public void initViews() {
        final Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        getOrders();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.changeDate: {
                try {
                    DatePickerDialog datepicker = new DatePickerDialog(getActivity(), datePickerListener, year, month, day);
                    // Limits the picker to the month up to now. The max date is set before the
                    // same calendar is moved back a month to give the min date.
                    Calendar maxCalendar = Calendar.getInstance();
                    datepicker.getDatePicker().setMaxDate(maxCalendar.getTime().getTime());
                    maxCalendar.add(Calendar.MONTH, -1);
                    datepicker.getDatePicker().setMinDate(maxCalendar.getTime().getTime());
                    datepicker.show();
                } catch (Exception e) {
                    Helper.reportException(e, new UserRepository(getActivity()).getUser());
                }
                return true;
            }

            default:
                return false;
        }
    }

    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // Called when a date is picked in the dialog.
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            // Filters the stored orders again for the picked day. No request is sent, so the
            // result depends on what the last fetch returned.
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            filterByDeliveredDate();
        }
    };

    private void getOrders() {
        try {
            UserRepository userRepository = new UserRepository(getActivity());
            final UserModel userModel = userRepository.getUser();
            // With no stored user, nothing is requested and the list stays as it is.
            if (userModel != null) {
                progressDialog = Helper.getProgressDialog(progressDialog, getActivity(), getString(R.string.loading));
                if (progressDialog != null)
                    progressDialog.show();

                // Sends only the token, so the server returns all delivered orders and the date
                // filter is applied locally afterwards.
                StringRequest strRequest = new StringRequest(Request.Method.GET,
                        userModel.getBaseUrl() + "mobile/driver_api/get_delivered_orders?token=" + userModel.getToken(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseString) {

                                // The dialog is closed before parsing, so it does not stay open
                                // whatever the response holds.
                                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing())
                                    progressDialog.dismiss();

                                ResponseDeserializer deserializer = new ResponseDeserializer();
                                DataResponse response = deserializer.deserializeResponse(responseString);

                                if (response != null && "OK".equals(response.getStatus())) {
                                    Gson gson = new Gson();
                                    String dataString = gson.toJson(response.getPayload());
                                    // The payload is written back to JSON and parsed with a
                                    // TypeToken to get a typed list of orders.
                                    allOrders = new Gson().fromJson(dataString, new TypeToken<ArrayList<DeliveredOrder>>() {
                                    }.getType());
                                    filterByDeliveredDate();
                                } else {
                                    // A non-OK response keeps the previous lists and only shows
                                    // the server's message, if it has one, as a short toast.
                                    if (response != null && response.getMessage() != null)
                                        mToast = Helper.showToast(mToast, getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors close the dialog and leave the current list on screen unchanged.
                        Log.w("VolleyHelper: ", error);
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing())
                            progressDialog.dismiss();
                    }
                });
                // The first timeout is 60 s with one retry, and Volley doubles the timeout for
                // that retry.
                strRequest.setRetryPolicy(new DefaultRetryPolicy(
                        60000,
                        1,
                        1.0F));

                RequestQueue.getInstance(getActivity()).addToRequestQueue(strRequest);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(getActivity()).getUser());
            Log.e(TAG, "getOrders: ", e);
        }

    }

    private void filterByDeliveredDate() {
        try {
            Calendar calendar = Calendar.getInstance();
            // Midnight of the chosen day. The milliseconds must also be cleared, because set()
            // keeps those of the current time and equals would then never match.
            calendar.set(year, month, day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Delivered dates are parsed as dd/MM/yyyy, which yields local midnight, so equality
            // with the calendar time means the same day.
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            List<DeliveredOrder> tempOrders = new ArrayList<>();
            if (allOrders != null) {
                for (DeliveredOrder order : allOrders) {
                    // A date that does not fit the pattern throws, and the catch below then skips
                    // displayOrders, so the earlier list stays on screen.
                    Date deliveredDate = format.parse(order.getDeliveredDate());
                    if (deliveredDate.equals(calendar.getTime()))
                        tempOrders.add(order);
                }
            }
            deliveredOrders = tempOrders;
            displayOrders();
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(getActivity()).getUser());
            Log.e(TAG, "filterByDeliveredDate: ", e);
        }
    }


    /**
     * With matches, a new adapter is built on each call and the list is shown over the empty text;
     * with none, only the empty text is shown.
     */
    private void displayOrders() {
        if (deliveredOrders != null && deliveredOrders.size() > 0) {
            mRecyclerView = (RecyclerView) view.findViewById(R.id.rvModels);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            ordersAdapter = new DeliveredOrdersAdapter(getActivity(), deliveredOrders);
            mRecyclerView.setAdapter(ordersAdapter);
            view.findViewById(R.id.tvEmptyData).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.rvModels).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tvEmptyData).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rvModels).setVisibility(View.INVISIBLE);
        }

        // The title shows the match count; four matches give the delivered-orders string followed
        // by " (4)", and an empty filter gives " (0)".
        if (deliveredOrders != null && getActivity() != null)
            getActivity().setTitle(getActivity().getResources().getString(R.string.delivered_orders) + " (" + deliveredOrders.size() + ")");


    }

}
