/*
 * Stand-in for the chart library's pie chart (not served): a View that draws its entries as
 * slices in proportion to their values, a legend of their labels and the centre text.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Only the two-argument constructor exists here; the library's chart also has one taking just a
 * Context.
 */
public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private CharSequence centerText = "";

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing; the library's chart instead draws its no-data
        // text.
        if (data == null) {
            return;
        }
        PieDataSet dataSet = data.getDataSet();
        float total = 0;
        for (PieEntry entry : dataSet.getEntries()) {
            total += entry.getValue();
        }
        float size = Math.min(getWidth() / 2f, getHeight()) - 8;
        RectF oval = new RectF(8, 8, 8 + size, 8 + size);
        float start = -90;
        float line = paint.getTextSize() * 1.5f;
        for (int i = 0; i < dataSet.getEntries().size(); i++) {
            PieEntry entry = dataSet.getEntries().get(i);
            paint.setColor(dataSet.getColor(i));
            float sweep = total > 0 ? 360 * entry.getValue() / total : 0;
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
            canvas.drawRect(size + 24, 8 + i * line, size + 24 + line / 2, 8 + i * line + line / 2, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(entry.getLabel() + ": " + entry.getValue(), size + 32 + line / 2, 8 + i * line + line / 2, paint);
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(oval.centerX(), oval.centerY(), size / 4, paint);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(centerText.toString(), oval.centerX(), oval.centerY() + paint.getTextSize() / 3, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
