package com.zalronix.fourun_driver.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.models.DeliveredOrder;
import com.zalronix.fourun_driver.utilities.Helper;

import java.util.List;

/**
 * Lists delivered orders with their AWB, customer name, created and delivered dates and vendor
 * logo.
 */
public class DeliveredOrdersAdapter extends RecyclerView.Adapter<DeliveredOrdersAdapter.ViewHolder> {
    private final Context context;
    private final List<DeliveredOrder> deliveredOrders;

    public DeliveredOrdersAdapter(Context context, List<DeliveredOrder> deliveredOrders) {
        this.context = context;
        this.deliveredOrders = deliveredOrders;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivVendor;
        TextView tvAWB;
        TextView tvName;
        TextView tvCreatedDate;
        TextView tvDeliveredDate;

        ViewHolder(View itemView) {
            super(itemView);
            ivVendor = itemView.findViewById(R.id.ivVendor);
            tvAWB = itemView.findViewById(R.id.tvAWB);
            tvName = itemView.findViewById(R.id.tvName);
            tvCreatedDate = itemView.findViewById(R.id.tvCreatedDate);
            tvDeliveredDate = itemView.findViewById(R.id.tvDeliveredDate);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_layout_delivered_order, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DeliveredOrder order = deliveredOrders.get(position);
        holder.tvAWB.setText(order.getAwb());
        holder.tvName.setText(order.getName());
        holder.tvCreatedDate.setText(order.getCreatedDate());
        holder.tvDeliveredDate.setText(order.getDeliveredDate());
        if (order.getVendorImage() != null && !order.getVendorImage().isEmpty()) {
            Helper.loadImageURL(context, order.getVendorImage(), holder.ivVendor, null);
        }
    }

    @Override
    public int getItemCount() {
        return deliveredOrders.size();
    }
}
