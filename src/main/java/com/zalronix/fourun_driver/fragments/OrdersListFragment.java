/*
 * Shows the driver's orders in a RecyclerView split over three tabs (in vehicle, delivered, return
 * to warehouse), each labelled with its current order count from OrderRepository. onCreate caches
 * the NavigationDrawerActivity, and initViews, run from onViewCreated, builds the tabs with
 * integer tags 0 to 2 and then restores the tab index saved in default SharedPreferences under
 * "SELECTED_TAB". Selecting a tab saves its index, loads that tab's orders into a new
 * OrdersAdapter and rebuilds the tab labels so the counts stay current. refreshView repeats the
 * load for the shown tab, and the action-bar search view filters whichever adapter is current.
 */
package com.zalronix.fourun_driver.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.adapters.OrdersAdapter;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.utilities.Helper;
import com.zalronix.fourun_driver.utilities.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class OrdersListFragment extends Fragment {
    private static final String TAG = OrdersListFragment.class.getSimpleName();
    private static final long PERIOD = 60000L;

    private OrdersAdapter ordersAdapter;

    private RecyclerView mRecyclerView;
    private WrapContentLinearLayoutManager mLayoutManager;

    private OrderRepository orderRepository;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;


    private NavigationDrawerActivity navigationDrawerActivity;

    /**
     * Holds the rows of the current adapter; each tab load replaces it, and an index outside 0 to
     * 2 leaves the previous list in place.
     */
    private List<OrderModel> orders = new ArrayList<>();

    private TextView tvEmptyData;

    private TabLayout tabLayout;
    /**
     * Index of the shown tab: 0 in vehicle, 1 delivered, 2 return to warehouse; refreshView
     * reloads from it.
     */
    private int selectedTab;

    public OrdersListFragment() {

    }

    /**
     * Packs sectionNumber into the arguments under "section_number", which Android keeps across
     * fragment recreation.
     */
    public static OrdersListFragment newInstance(int sectionNumber) {
        OrdersListFragment fragment = new OrdersListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here; preferences, repositories and inflaters built later all use this
        // activity as their context, so the host must be a NavigationDrawerActivity.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        // Without this the fragment's onCreateOptionsMenu, which wires the search box, would not
        // be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only redraws the rows of the adapter already set; it does not reload orders from the
        // repository.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Preferences, editor and repository are created before the tabs because nameTabs and
     * selectTab, both called further down, depend on them.
     */
    private void initViews(View view) {
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity);
            editor = preferences.edit();

            orderRepository = new OrderRepository(navigationDrawerActivity);

            // init tab menu
            tabLayout = view.findViewById(R.id.tabLayout);
            tvEmptyData = view.findViewById(R.id.tvEmptyData);
            tvEmptyData.setVisibility(View.GONE);

            mRecyclerView = view.findViewById(R.id.rvModels);
            mRecyclerView.setHasFixedSize(true);

            mLayoutManager = new WrapContentLinearLayoutManager(navigationDrawerActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);

            // init tabs
            String[] tabsName = {getString(R.string.in_vehicle), getString(R.string.delivered), getString(R.string.return_to_warehouse)};
            TabLayout.Tab tabMenu;
            for (int i = 0; i < tabsName.length; i++) {
                tabMenu = tabLayout.newTab();
                // The tag is the index that selectTab reads back; it must match the case numbers
                // in initRecyclerView and the label positions in nameTabs.
                tabMenu.setTag(i);
                tabLayout.addTab(tabMenu);
            }
            // set tabs names
            nameTabs();

            // handle tab clicking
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

            // select tab
            int savedTab = preferences.getInt("SELECTED_TAB", 0);

            // TabLayout selects the first tab added, so calling select on tab 0 would only reach
            // onTabReselected and load nothing; the load is done directly instead, while any other
            // saved index goes through select and onTabSelected.
            if (savedTab == 0) {
                selectTab(tabLayout.getTabAt(savedTab));
            } else {
                // should select tab
                tabLayout.getTabAt(savedTab).select();
            }
        } catch (Exception e) {
            // A failure here is reported with the stored user and logged, and the screen stays as
            // far as it was built.
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    /**
     * Rebuilds all three labels as name plus count, for example "Delivered (4)" when the
     * repository returns four delivered orders; each call queries the repository three times.
     */
    private void nameTabs() {
        // A tab keeps an earlier custom view beside a new one, so the old ones are dropped first.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(null);
        }
        // in vehicle tab
        View inVehicleTab = LayoutInflater.from(navigationDrawerActivity).inflate(R.layout.custom_tab_layout, null);
        TextView tvInVehicleTabName = inVehicleTab.findViewById(R.id.tvTabName);
        tvInVehicleTabName.setText(getString(R.string.in_vehicle) + " (" + orderRepository.getInVehicleOrders().size() + ")");
        tabLayout.getTabAt(0).setCustomView(inVehicleTab);

        // delivered tab
        View deliveredTab = LayoutInflater.from(navigationDrawerActivity).inflate(R.layout.custom_tab_layout, null);
        TextView tvDeliveredTabName = deliveredTab.findViewById(R.id.tvTabName);
        tvDeliveredTabName.setText(getString(R.string.delivered) + " (" + orderRepository.getDeliveredOrders().size() + ")");
        tabLayout.getTabAt(1).setCustomView(deliveredTab);

        // return to warehouse tab
        View returnToWarehouseTab = LayoutInflater.from(navigationDrawerActivity).inflate(R.layout.custom_tab_layout, null);
        TextView tvReturnToWarehouseTabName = returnToWarehouseTab.findViewById(R.id.tvTabName);
        tvReturnToWarehouseTabName.setText(getString(R.string.return_to_warehouse) + " (" + orderRepository.getRefusedOrders().size() + ")");
        tabLayout.getTabAt(2).setCustomView(returnToWarehouseTab);
    }

    private void selectTab(TabLayout.Tab menuTab) {
        selectedTab = (int) menuTab.getTag();
        // apply writes in the background; the saved index is what initViews restores the next time
        // the view is built.
        editor.putInt("SELECTED_TAB", selectedTab).apply();
        initRecyclerView(selectedTab);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Expects the menu to already contain the searchAwb item with a SearchView as its action
        // view.
        SearchView searchView = (SearchView) menu.findItem(R.id.searchAwb).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // The field is read at each keystroke, so the query goes to whichever adapter the
                // latest tab load created.
                ordersAdapter.getFilter().filter(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reloads the current tab, which also recounts the tab labels.
     */
    public void refreshView() {
        initRecyclerView(selectedTab);
    }


    private void initRecyclerView(int selectedTabPosition) {
        try {
            switch (selectedTabPosition) {
                case 0:
                    orders = orderRepository.getInVehicleOrders();
                    break;
                case 1:
                    orders = orderRepository.getDeliveredOrders();
                    break;
                case 2:
                    orders = orderRepository.getRefusedOrders();
                    break;
            }

            // if there are no orders show tvEmptyData view
            if (orders.size() == 0) {
                tvEmptyData.setVisibility(View.VISIBLE);
            } else {
                tvEmptyData.setVisibility(View.GONE);
            }

            // specify an adapter
            ordersAdapter = new OrdersAdapter(navigationDrawerActivity, orders);
            mRecyclerView.setAdapter(ordersAdapter);
            // Labels are rebuilt after every load so their counts match the repository.
            nameTabs();
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initRecyclerView: ", e);
        }
    }
}
