package com.zalronix.fourun_driver.utilities;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.zalronix.fourun_driver.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/**
 * The look of the KPI pie charts: delivered, pending and refused slices in green, orange and red.
 */
public class PieChartCustomization {
    private final PieChart pieChart;
    private final PieDataSet dataSet;
    private final Context context;

    public PieChartCustomization(PieChart pieChart, PieDataSet dataSet, Context context) {
        this.pieChart = pieChart;
        this.dataSet = dataSet;
        this.context = context;
    }

    /**
     * Colours the slices and puts the data set on the chart; the caller invalidates it.
     */
    public void setDefaultStyling() {
        dataSet.setColors(ContextCompat.getColor(context, R.color.green),
                ContextCompat.getColor(context, R.color.orange),
                ContextCompat.getColor(context, R.color.red));
        pieChart.setData(new PieData(dataSet));
    }
}
