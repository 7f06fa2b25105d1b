package com.zalronix.fourun_driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalronix.fourun_driver.R;

/**
 * The customers grid of the stores screen, read in rows of four: the header row and the first
 * cell of each row hold drawable ids shown as icons, the other cells counts; -1 is an empty cell.
 */
public class DashboardAdapter extends BaseAdapter {
    private static final int COLUMNS = 4;
    private final Context context;
    private final Integer[] cells;

    public DashboardAdapter(Context context, Integer[] cells) {
        this.context = context;
        this.cells = cells;
    }

    @Override
    public int getCount() {
        return cells.length;
    }

    @Override
    public Object getItem(int position) {
        return cells[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.grid_item_dashboard, parent, false);
        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        TextView tvCount = view.findViewById(R.id.tvCount);
        int value = cells[position];
        boolean isIcon = position < COLUMNS || position % COLUMNS == 0;
        ivIcon.setVisibility(value != -1 && isIcon ? View.VISIBLE : View.GONE);
        tvCount.setVisibility(value != -1 && !isIcon ? View.VISIBLE : View.GONE);
        if (value != -1) {
            if (isIcon) {
                ivIcon.setImageResource(value);
            } else {
                tvCount.setText(String.valueOf(value));
            }
        }
        return view;
    }
}
