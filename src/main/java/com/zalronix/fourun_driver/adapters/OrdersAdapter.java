/*
 * Lists the driver's orders with customer, barcode, zone, vendor, a status color, an estimated
 * arrival time and a call button, and opens the order details screen when a row is tapped. Each
 * bind reads the vendor from VendorRepository and, for orders still on the way, asks Helper.getETA
 * using the user loaded once in the constructor, writing the answer into the row's time view when
 * the callback arrives. Filtering works as in the load list but also matches zone and phone, and
 * it swaps the shown list while originalList stays as given.
 */
package com.zalronix.fourun_driver.adapters;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.database.Repositories.VendorRepository;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.interfaces.ETAResultListener;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.models.VendorModel;
import com.zalronix.fourun_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> implements Filterable {
    /**
     * Shown list; the filter replaces it, and getItemCount and binding read it.
     */
    private List<OrderModel> orderModels;
    private List<OrderModel> originalList;
    private NavigationDrawerActivity navigationDrawerActivity;
    /**
     * Loaded once at construction and passed to every ETA request.
     */
    private UserModel userModel;
    /**
     * Kept so Helper.showToast receives the previous toast on the next permission warning.
     */
    private Toast mToast = null;
    /**
     * Written on each bind from the order being bound; only the switch below reads it.
     */
    private OrderStatus orderStatus;

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        LinearLayout llRoot;
        TextView tvName;
        TextView tvAWB;
        TextView tvVendor;
        TextView tvZone;
        ImageView ivVendor;
        TextView tvTime;
        ImageView ivCall;
        TextView tvNumberOfCalls;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            llRoot = itemView.findViewById(R.id.llRoot);
            tvName = itemView.findViewById(R.id.tvName);
            tvAWB = itemView.findViewById(R.id.tvAWB);
            tvVendor = itemView.findViewById(R.id.tvVendor);
            tvZone = itemView.findViewById(R.id.tvZone);
            ivVendor = itemView.findViewById(R.id.ivVendor);
            tvTime = itemView.findViewById(R.id.tvTime);
            ivCall = itemView.findViewById(R.id.ivCall);
            tvNumberOfCalls = itemView.findViewById(R.id.tvNumberOfCalls);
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
     * The context must be a NavigationDrawerActivity or the cast throws; both lists start as the
     * same object.
     */
    public OrdersAdapter(Context context, List<OrderModel> orderModels) {
        this.orderModels = orderModels;
        this.originalList = orderModels;
        this.navigationDrawerActivity = (NavigationDrawerActivity) context;
        this.userModel = new UserRepository(navigationDrawerActivity).getUser();
    }

    /*
     initiatialize our ViewHolder of each order item
     */

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_view_layout_order, viewGroup, false);
        return new ViewHolder(view);
    }

    /*
     methods used to implement inside onBindViewHolder to display the data into to recyclerview_main_layout_item order_delivery
     also it contains the logic for assign time,zone,awb,vendor_name,color,customer_name
     */

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final OrderModel orderModel = orderModels.get(position);

        if (orderModel != null) {
            VendorRepository vendorRepository = new VendorRepository(navigationDrawerActivity);
            VendorModel vendorModel = vendorRepository.getById(orderModel.getVendorId());

            if (orderModel.getZoneName() != null) {
                // Zone text is cut to at most 30 characters; a null zone skips setting it.
                holder.tvZone.setText(orderModel.getZoneName().substring(0, Math.min(orderModel.getZoneName().length(), 30)));
            }
            holder.tvName.setText(orderModel.getName());
            holder.tvAWB.setText(orderModel.getBarcode());

            if (vendorModel != null) {
                // Vendor name is cut to at most 10 characters, e.g. "Alexander Supplies" shows as
                // "Alexander ".
                holder.tvVendor.setText(vendorModel.getName().substring(0, Math.min(vendorModel.getName().length(), 10)));

                if (vendorModel.getImage() != null && !vendorModel.getImage().equals("")) {
                    Helper.loadImageURL(navigationDrawerActivity, vendorModel.getImage(), holder.ivVendor, null);
                }
            }

            // Transparent is kept when the order has no delivery date, so no status color is
            // applied.
            int color = android.R.color.transparent;

            if (orderModel.getDeliveryDate() != null && !orderModel.getDeliveryDate().isEmpty()) {
                long timeMilliSeconds = Helper.timeMilliseconds(orderModel.getDeliveryDate());
                orderStatus = orderModel.getStatus();

                // Finished statuses get fixed colors; ARRIVED and OUT_FOR_DELIVERY turn blue when
                // isPreviousDay reports the delivery date as earlier than today and light grey
                // otherwise, while DRIVING_TO_CUSTOMER turns blue only in that case and otherwise
                // stays transparent.
                switch (orderStatus) {
                    case REFUSED:
                        color = R.color.alphaRed;
                        break;

                    case DELIVERED:
                        color = R.color.alphaGreen;
                        break;

                    case NOT_DELIVERED:
                        color = R.color.alphaYellow;
                        break;

                    case ARRIVED:
                        if (isPreviousDay(timeMilliSeconds)) {
                            color = R.color.alphaBlue;
                        } else {
                            color = R.color.lightGrey;
                        }
                        break;

                    case OUT_FOR_DELIVERY:
                        if (isPreviousDay(timeMilliSeconds)) {
                            color = R.color.alphaBlue;
                        } else {
                            color = R.color.lightGrey;
                        }
                        break;

                    case DRIVING_TO_CUSTOMER:
                        if (isPreviousDay(timeMilliSeconds)) {
                            color = R.color.alphaBlue;
                        }
                        break;

                    default:
                        color = R.color.lightGrey;
                        break;
                }
            }

            holder.llRoot.setBackgroundColor(ResourcesCompat.getColor(navigationDrawerActivity.getResources(), color, navigationDrawerActivity.getTheme()));
            // The time text is reset on every bind so a recycled row doesn't keep another order's
            // arrival time before the new ETA comes back.
            holder.tvTime.setText("ooo");
            // a recycled row may have had its time hidden for a delivered order
            holder.tvTime.setVisibility(View.VISIBLE);

            // Only orders at or heading to the customer request an ETA; delivered orders hide the
            // time, and other statuses keep the reset text.
            if (orderModel.getStatus().equals(OrderStatus.ARRIVED) ||
                    orderModel.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY) ||
                    orderModel.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER)) {

                Helper.getETA(navigationDrawerActivity, userModel, orderModel, new ETAResultListener() {
                    @Override
                    public void onETAResult(String duration, String distance) {
                        if (duration != null) {
                            // Adds a line break after each lowercase letter followed by
                            // whitespace, so "1 hour 5 mins" shows "1 hour " and "5 mins" on two
                            // lines; a null duration leaves the reset text.
                            String time = duration.replaceAll("[a-z]\\s+", "$0\n");
                            holder.tvTime.setText(time);
                        }
                    }
                });

            } else if (orderModel.getStatus().equals(OrderStatus.DELIVERED)) {
                holder.tvTime.setVisibility(View.GONE);
            }

        } else {
            holder.tvTime.setText("ooo");
        }

        holder.ivCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permission is checked at tap time, so a grant given later takes effect without
                // rebinding the row.
                if (ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Helper.makeCall(navigationDrawerActivity, orderModel);
                } else {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, "Missing Call Phone Permission", Toast.LENGTH_LONG);
                }
            }
        });

        holder.ivCall.setOnTouchListener(Helper.imageOnTouchListener());
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The details screen gets the order through this activity field, so it is set
                // before the drawer switches; the FROM_MAP preference is then written as false
                // with commit, which saves it synchronously.
                navigationDrawerActivity.selectedOrder = orderModel;
                navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details);
                PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity).edit()
                        .putBoolean("FROM_MAP", false).commit();
            }
        });

        // The call count badge appears only for a positive count and is hidden otherwise, which
        // also clears it on recycled rows.
        if (orderModel.getNumberOfCalls() > 0) {
            holder.tvNumberOfCalls.setText("" + orderModel.getNumberOfCalls());
            holder.tvNumberOfCalls.setVisibility(View.VISIBLE);
        } else {
            holder.tvNumberOfCalls.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return orderModels.size();
    }

    // methods used to return if is the previous day or not

    private boolean isPreviousDay(long milliSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);

        Calendar nowDate = Calendar.getInstance();
        if (calendar.get(Calendar.YEAR) < nowDate.get(Calendar.YEAR)) {
            return true;
        }
        if (calendar.get(Calendar.YEAR) == nowDate.get(Calendar.YEAR)) {
            if (calendar.get(Calendar.DAY_OF_YEAR) < nowDate.get(Calendar.DAY_OF_YEAR)) {
                return true;
            }
        }
        return false;
    }

    private int generateRandomTime() {
        Random rand = new Random();
        int time = rand.nextInt(50 - 4) + 5;
        return time;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread after performFiltering and redraws all rows from the new
                // list.
                orderModels = (List<OrderModel>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<OrderModel> filteredResults = null;

                // An empty query restores originalList; otherwise getFilteredResults matches the
                // lowercased query.
                if (charSequence.length() == 0) {
                    filteredResults = originalList;
                } else {
                    filteredResults = getFilteredResults(charSequence.toString().toLowerCase());

                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredResults;

                return filterResults;
            }
        };
    }

    /**
     * An order matches when its barcode, its zone when present, or its phone contains the
     * lowercased query, e.g. "05" matches any phone containing "05"; matches keep their original
     * order.
     */
    protected List<OrderModel> getFilteredResults(String constraint) {
        List<OrderModel> filteredOrders = new ArrayList<OrderModel>();
        for (final OrderModel order : originalList) {
            if (order.getBarcode().toLowerCase().contains(constraint) || (order.getZoneName() != null && order.getZoneName().toLowerCase().contains(constraint)) || order.getPhone().toLowerCase().contains(constraint)) {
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
