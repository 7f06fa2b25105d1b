/*
 * Shows the orders to be loaded as rows that the driver either checks as loaded or marks as not
 * picked up, and keeps both choices in two maps keyed by order id. onBindViewHolder fills each row
 * through displayData and, for orders that are not REFUSED or NOT_DELIVERED, wires the checkbox,
 * the not-picked-up button and the row itself through handleOrderToLoad. Every change of choice
 * goes through handleSelectOrder or the button handler, which also set the flags on the OrderModel
 * so a recycled row can be redrawn from the model. The filter swaps the displayed list without
 * touching either map, so choices survive a search.
 */
package com.zalronix.fourun_driver.adapters;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.database.Repositories.VendorRepository;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.VendorModel;
import com.zalronix.fourun_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 class used to handle the UI and Logic of this adapter
 */

public class OrderToLoadAdapter extends RecyclerView.Adapter<OrderToLoadAdapter.ViewHolder> implements Filterable {
    private static final String TAG = "OrderToLoadAdapter";
    /**
     * List currently shown; it starts as the same list object as originalList and is replaced by
     * the filter's result.
     */
    private List<OrderModel> orderModels;
    /**
     * Unfiltered list that every search runs against and that an empty search restores.
     */
    protected List<OrderModel> originalList;
    private NavigationDrawerActivity navigationDrawerActivity;
    /**
     * Orders checked as loaded, keyed by id so checking the same order twice keeps one entry.
     */
    private Map<Integer, OrderModel> selectedOrders;
    /**
     * Orders marked not picked up, keyed by id; the button handler removes an order from
     * selectedOrders when putting it here, and handleSelectOrder does the reverse, so one id is
     * not kept in both.
     */
    private Map<Integer, OrderModel> notPickedUpOrders;

    ViewHolder viewHolder;

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llOrderToLoad;
        ImageView ivVendor;
        TextView tvCustomer;
        TextView tvBarCode;
        TextView tvVendor;
        CheckBox chIsChecekd;
        ImageView btnNotPickedUp;

        public ViewHolder(View itemView) {
            super(itemView);
            llOrderToLoad = itemView.findViewById(R.id.llOrderToLoad);
            ivVendor = itemView.findViewById(R.id.ivVendor);
            tvCustomer = itemView.findViewById(R.id.tvCustomer);
            tvBarCode = itemView.findViewById(R.id.tvBarCode);
            tvVendor = itemView.findViewById(R.id.tvVendor);
            chIsChecekd = itemView.findViewById(R.id.chIsChecekd);
            btnNotPickedUp = itemView.findViewById(R.id.btnNotPickedUp);
        }

        public void bind(final OrderModel itemModel, final OnItemClickListener listener, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(itemModel, position);
                }
            });
        }
    }

    /**
     * The context must be a NavigationDrawerActivity or the cast throws; it supplies resources,
     * the snackbar root view and the repositories.
     */
    public OrderToLoadAdapter(Context context, List<OrderModel> orderModels) {
        this.orderModels = orderModels;
        this.originalList = orderModels;
        this.navigationDrawerActivity = (NavigationDrawerActivity) context;
        this.selectedOrders = new HashMap<>();
        this.notPickedUpOrders = new HashMap<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_layout_order_to_load, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        viewHolder = holder;
        final OrderModel orderModel = orderModels.get(position);

        if (orderModel != null) {
            displayData(orderModel, holder);

            // Refused and not delivered orders can't be loaded, so their checkbox and button are
            // hidden, a tap on the row does nothing and only the status color is shown;
            // handleOrderToLoad makes both visible and the row tappable again when a recycled row
            // is bound to a loadable order.
            holder.llOrderToLoad.setOnClickListener(null);
            if (orderModel.getStatus().equals(OrderStatus.REFUSED)) {
                holder.chIsChecekd.setVisibility(View.GONE);
                holder.btnNotPickedUp.setVisibility(View.GONE);
                holder.llOrderToLoad.setBackgroundColor(navigationDrawerActivity.getResources().getColor(R.color.alphaRed));
            } else if (orderModel.getStatus().equals(OrderStatus.NOT_DELIVERED)) {
                holder.chIsChecekd.setVisibility(View.GONE);
                holder.btnNotPickedUp.setVisibility(View.GONE);
                holder.llOrderToLoad.setBackgroundColor(navigationDrawerActivity.getResources().getColor(R.color.alphaYellow));
            } else {
                handleOrderToLoad(orderModel, holder);
            }
        }
    }

    /*
     methods used to populate the data in our adapter
     */

    private void displayMessage(String barCode, boolean isPickUp) {
        // Only the not-picked-up case builds and shows a snackbar; calls that pass false display
        // nothing.
        try {
            StringBuilder message = new StringBuilder();

            if (isPickUp) {
                // The message is the AWB label, the barcode padded with a space on each side, then
                // the not-picked-up label, e.g. barcode 1234 gives the AWB label, " 1234 ", then
                // the second label.
                message.append(navigationDrawerActivity.getResources().getString(R.string.awb)).append(" " + barCode + " ").append(navigationDrawerActivity.getResources().getString(R.string.not_picked_up));

                final Snackbar snackbar = Snackbar.make(navigationDrawerActivity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
                // setDuration(2000) replaces LENGTH_LONG, so the snackbar stays two seconds.
                snackbar.setDuration(2000).show();

                snackbar.setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            // Failures are reported together with the stored user and logged, so the list keeps
            // working.
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "displayMessage: ", e);
        }
    }

    private void handleOrderToLoad(final OrderModel orderModel, final ViewHolder holder) {
        holder.chIsChecekd.setVisibility(View.VISIBLE);
        holder.btnNotPickedUp.setVisibility(View.VISIBLE);

        // Listeners are cleared before setChecked so that restoring the checkbox of a recycled row
        // doesn't fire the previous order's listener and change that order's selection.
        holder.chIsChecekd.setOnCheckedChangeListener(null);
        holder.btnNotPickedUp.setOnClickListener(null);

        // The checkbox is restored from the model flag because the recycled view may still show
        // another order's state.
        if (orderModel.isChecked()) {
            holder.chIsChecekd.setChecked(true);
        } else {
            holder.chIsChecekd.setChecked(false);
        }

        // Attached only after the checkbox is restored, so only changes made after binding reach
        // handleSelectOrder.
        holder.chIsChecekd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                handleSelectOrder(isChecked, orderModel, holder);
            }
        });

        holder.btnNotPickedUp.setOnTouchListener(Helper.imageOnTouchListener());
        holder.btnNotPickedUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking here fires the checkbox listener, so handleSelectOrder clears the
                // checked flag and paints the accent color before the branch below sets the final
                // color.
                if (orderModel.isChecked()) {
                    selectedOrders.remove(orderModel.getId());
                    holder.chIsChecekd.setChecked(false);
                }

                // Toggles the not-picked-up state: a marked order returns to the accent color and
                // leaves notPickedUpOrders; an unmarked one turns red, shows the snackbar and
                // joins notPickedUpOrders.
                if (orderModel.isNotPickedUp()) {
                    orderModel.setNotPickedUp(false);
                    holder.llOrderToLoad.setBackgroundColor(navigationDrawerActivity.getResources().getColor(R.color.colorAccent));

                    displayMessage(orderModel.getBarcode(), false);

                    notPickedUpOrders.remove(orderModel.getId());
                } else {
                    orderModel.setNotPickedUp(true);
                    holder.llOrderToLoad.setBackgroundColor(navigationDrawerActivity.getResources().getColor(R.color.red));

                    displayMessage(orderModel.getBarcode(), true);

                    notPickedUpOrders.put(orderModel.getId(), orderModel);
                    selectedOrders.remove(orderModel.getId());
                }
            }
        });

        // The starting color follows a fixed precedence: checked is grey, otherwise not picked up
        // is red, otherwise accent.
        if (holder.chIsChecekd.isChecked()) {
            holder.llOrderToLoad.setBackgroundColor(navigationDrawerActivity.getResources().getColor(R.color.grey));
        } else {
            if (orderModel.isNotPickedUp()) {
                holder.llOrderToLoad.setBackgroundColor(navigationDrawerActivity.getResources().getColor(R.color.red));
            } else {
                holder.llOrderToLoad.setBackgroundColor(navigationDrawerActivity.getResources().getColor(R.color.colorAccent));
            }
        }

        holder.llOrderToLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a not-picked-up row first clears that state; since such an order is
                // never checked, the toggle below then checks it, and the checkbox listener passes
                // that on to handleSelectOrder.
                if (orderModel.isNotPickedUp()) {
                    displayMessage(orderModel.getBarcode(), false);
                    orderModel.setNotPickedUp(false);
                    notPickedUpOrders.remove(orderModel.getId());
                }
                holder.chIsChecekd.setChecked(!holder.chIsChecekd.isChecked());
            }
        });
    }

    /**
     * Marks scanned orders as selected by looking each id up in the displayed list, which may be
     * filtered, and stopping at the first match; ids that are not found, and a null list, are
     * ignored. The rows are then bound again, so each one shows its own order's choice.
     */
    public void addScannedOrders(List<Integer> scannedOrdersIds) {
        if (scannedOrdersIds != null) {
            for (Integer orderId : scannedOrdersIds) {
                for (final OrderModel order : orderModels) {
                    if (orderId == order.getId()) {
                        handleSelectOrder(true, order, viewHolder);
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /*
     method used to handle the checked order
     */

    private void handleSelectOrder(Boolean isChecked, OrderModel orderModel, ViewHolder holder) {
        try {
            // Checking and not picked up exclude each other, so selecting an order clears its
            // not-picked-up mark and removes it from that map.
            if (isChecked) {
                selectedOrders.put(orderModel.getId(), orderModel);

                if (orderModel.isNotPickedUp()) {
                    displayMessage(orderModel.getBarcode(), false);
                    orderModel.setNotPickedUp(false);
                    notPickedUpOrders.remove(orderModel.getId());
                }
                holder.llOrderToLoad.setBackgroundColor(navigationDrawerActivity.getResources().getColor(R.color.grey));
            } else {
                selectedOrders.remove(orderModel.getId());
                holder.llOrderToLoad.setBackgroundColor(navigationDrawerActivity.getResources().getColor(R.color.colorAccent));
            }
            // handleOrderToLoad reads this flag when the row is bound again, so it must always
            // follow the map change above.
            orderModel.setChecked(isChecked);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onCheckedChanged: ", e);
        }
    }

    /**
     * Looks the vendor up in the repository on every bind; a missing vendor leaves the vendor name
     * and image empty, while customer name and barcode are always set.
     */
    private void displayData(OrderModel orderModel, ViewHolder holder) {
        try {
            holder.tvVendor.setText("");
            holder.ivVendor.setImageDrawable(null);
            VendorRepository vendorRepository = new VendorRepository(navigationDrawerActivity);
            VendorModel vendorModel = vendorRepository.getById(orderModel.getVendorId());

            if (vendorModel != null) {

                // The image is loaded only for a non-null, non-empty URL.
                if (vendorModel.getImage() != null && !vendorModel.getImage().equals("")) {
                    Helper.loadImageURL(navigationDrawerActivity, vendorModel.getImage(), holder.ivVendor, null);
                }
                holder.tvVendor.setText(vendorModel.getName());
            }
            holder.tvCustomer.setText(orderModel.getName());
            holder.tvBarCode.setText(orderModel.getBarcode());
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "displayData: ", e);
        }
    }

    @Override
    public int getItemCount() {
        return orderModels.size();
    }

    /*
     methods to get all the orders which are marked with true when click
     */

    public List<OrderModel> getSelectedOrders() {
        // Returns a new list of the map values, so callers can change it without touching the
        // selection; its order follows the HashMap, not the rows on screen.
        return new ArrayList<OrderModel>(selectedOrders.values());
    }

    /*
     methods to get all the orders which are not picked up
     */

    public List<OrderModel> getNotPickedUpOrders() {
        // Same copy as getSelectedOrders, taken from the not-picked-up map.
        return new ArrayList<OrderModel>(notPickedUpOrders.values());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread after performFiltering, replacing the shown list and
                // redrawing every row.
                orderModels = (List<OrderModel>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<OrderModel> filteredResults = null;

                // An empty query restores the original list object itself, not a copy.
                if (charSequence.length() == 0) {
                    filteredResults = originalList;
                } else {
                    // The query is lowercased here and each barcode is lowercased in
                    // getFilteredResults, so matching ignores case, e.g. "ab12" matches barcode
                    // "XAB123".
                    filteredResults = getFilteredResults(charSequence.toString().toLowerCase());

                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredResults;

                return filterResults;
            }
        };
    }

    /**
     * Keeps the orders from originalList whose barcode contains the constraint, in their original
     * order; when none match, the list shows no rows.
     */
    protected List<OrderModel> getFilteredResults(String constraint) {
        List<OrderModel> filteredOrders = new ArrayList<OrderModel>();
        for (final OrderModel order : originalList) {
            if (order.getBarcode().toLowerCase().contains(constraint)) {
                filteredOrders.add(order);
            }
        }
        return filteredOrders;
    }

    /*
    This interface for item click listener from this adapter and override onItemClick method to apply
    the functionality we need to handle in activity.
     */
    public interface OnItemClickListener {
        void onItemClick(OrderModel item, int position);
    }
}
