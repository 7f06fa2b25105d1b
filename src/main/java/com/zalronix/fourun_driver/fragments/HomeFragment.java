/*
 * Shows the driver's home dashboard: two order counts and four buttons that each switch the host
 * drawer activity to another section. The counts come from OrderRepository queries run by
 * refreshView. initViews calls refreshView once inside its error guard, and the method is public,
 * so it can also be called again to update the numbers. Navigation goes through the activity's
 * selectDrawerItem, and this fragment keeps no order state of its own.
 */
package com.zalronix.fourun_driver.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.utilities.Helper;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();

    private View view;
    private NavigationDrawerActivity navigationDrawerActivity;
    private LinearLayout llEmptyView;
    private LinearLayout btnRoutePoints,btnLoadPackages,btnDeliverOrders,btnDeliveredOrders;

    public HomeFragment() {
    }

    /**
     * The fragment argument representing the section number for the
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static HomeFragment newInstance(int sectionNumber) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the host to be a NavigationDrawerActivity; any other host throws
        // ClassCastException.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation is cached in the view field, but initViews runs on every onCreateView, so
        // listeners are re-attached and the counts recomputed each time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
        }
        initViews();
        return view;
    }

    private void initViews() {
        try {
            llEmptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);

            btnRoutePoints = (LinearLayout)view.findViewById(R.id.btnRoutePoints);
            btnLoadPackages = (LinearLayout)view.findViewById(R.id.btnLoadPackages);
            btnDeliverOrders = (LinearLayout)view.findViewById(R.id.btnDeliverOrders);
            btnDeliveredOrders = (LinearLayout)view.findViewById(R.id.btnDeliveredOrders);

            btnRoutePoints.setOnClickListener(this);
            btnLoadPackages.setOnClickListener(this);
            btnDeliverOrders.setOnClickListener(this);
            btnDeliveredOrders.setOnClickListener(this);


            // Counting happens inside the try block here, so a repository failure during setup is
            // reported and logged instead of crashing the screen.
            refreshView();

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onCreateView: ", e);
        }
    }

    /**
     * Needs view to be inflated first, and has no try block of its own when called directly. Each
     * count makes a new OrderRepository for every query.
     */
    public void refreshView() {
        // Orders to load = non-confirmed + refused + not-delivered. For example, 2 non-confirmed,
        // 1 refused and 3 not-delivered orders show 6.
        int nbrOrdersToLoad = new OrderRepository(navigationDrawerActivity).getNonConfirmedOrders().size() +
        new OrderRepository(navigationDrawerActivity).getRefusedOrders().size() +
                new OrderRepository(navigationDrawerActivity).getNotDeliveredOrders().size();
        TextView tvOrdersToLoad = view.findViewById(R.id.tvOrdersToLoad);
        tvOrdersToLoad.setText(nbrOrdersToLoad + "");

        // Orders to deliver = in-vehicle + refused. With 4 in the vehicle and 1 refused, this
        // shows 5. Refused orders are counted in both totals.
        int nbrOrdersToDeliver = new OrderRepository(navigationDrawerActivity).getInVehicleOrders().size() +
                new OrderRepository(navigationDrawerActivity).getRefusedOrders().size();
        TextView tvOrdersToDeliver = view.findViewById(R.id.tvOrdersToDeliver);
        tvOrdersToDeliver.setText(nbrOrdersToDeliver + "");
    }

    @Override
    public void onClick(View v) {
        // Each button maps to exactly one drawer section, and any other view id is ignored.
        switch (v.getId()){
            case R.id.btnRoutePoints:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_stores);
                break;
            case R.id.btnLoadPackages:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_load_orders);
                break;
            case R.id.btnDeliverOrders:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_deliver_orders);
                break;
            case R.id.btnDeliveredOrders:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_delivered_orders);
                break;
        }

    }
}
