/*
 * Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting, published on JitPack only): a
 * chart view that keeps its data and draws it plainly: the left axis's labels, grid and limit
 * lines, the x axis's labels below, the visible line data sets (segments in their entries'
 * colours, optional fill and circles) and the visible scatter points over them. A tap highlights
 * the nearest entry of a visible data set whose highlighting is on and shows the marker view
 * there, as a child of the chart; a tap still clicks the view. Zooming and dragging are not done:
 * their settings are only kept.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

public class CombinedChart extends ViewGroup {
    private CombinedData data;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    /**
     * Built with LEFT like the left axis, as only LEFT exists here; the library builds its right
     * axis with RIGHT. This axis is never drawn, and its enabled flag only narrows the content
     * area.
     */
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.LEFT);
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean dragEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    /**
     * Kept only: no grid background is ever drawn, whereas the library fills one when this is on.
     */
    private boolean drawGridBackground = true;
    private boolean highlightPerDragEnabled = true;
    private boolean pinchZoom;
    private float[] extraOffsets = new float[4];

    private MarkerView marker;
    private boolean drawMarkers = true;
    private Highlight highlight;
    private float markerX;
    private float markerY;
    private float downX;
    private float downY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CombinedChart(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /** Extra space around the chart's content, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[]{left, top, right, bottom};
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setMarker(MarkerView marker) {
        if (this.marker != null) {
            removeView(this.marker);
        }
        this.marker = marker;
    }

    /** The older name of setMarker. */
    public void setMarkerView(MarkerView marker) {
        setMarker(marker);
    }

    /** The older name of setDrawMarkers. */
    public void setDrawMarkerViews(boolean enabled) {
        drawMarkers = enabled;
        showMarker();
    }

    /** New data clears the highlight. */
    public void setData(CombinedData data) {
        this.data = data;
        highlight = null;
        showMarker();
    }

    public CombinedData getData() {
        return data;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (data == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                highlightNearest(event.getX(), event.getY());
            }
        }
        return true;
    }

    /** Highlights the entry nearest to the touched point and refreshes the marker with it. */
    private void highlightNearest(float touchX, float touchY) {
        Entry nearest = null;
        int nearestSet = -1;
        float nearestDistance = Float.MAX_VALUE;
        List<DataSet> sets = dataSets();
        for (int i = 0; i < sets.size(); i++) {
            DataSet set = sets.get(i);
            if (!set.isVisible() || !set.isHighlightEnabled()) {
                continue;
            }
            for (Entry e : set.getValues()) {
                float dx = pixelX(e.getX()) - touchX;
                float dy = pixelY(e.getY()) - touchY;
                float distance = (float) Math.hypot(dx, dy);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = e;
                    nearestSet = i;
                }
            }
        }
        if (nearest == null) {
            highlight = null;
        } else {
            highlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            markerX = pixelX(nearest.getX());
            markerY = pixelY(nearest.getY());
            if (marker != null) {
                marker.refreshContent(nearest, highlight);
            }
        }
        showMarker();
    }

    private void showMarker() {
        if (marker == null) {
            return;
        }
        if (highlight != null && drawMarkers) {
            if (marker.getParent() == null) {
                addView(marker);
            }
            marker.setVisibility(VISIBLE);
        } else if (marker.getParent() != null) {
            marker.setVisibility(GONE);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (marker != null && marker.getParent() == this) {
            marker.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (marker != null && marker.getParent() == this) {
            MPPointF offset = marker.getOffsetForDrawingAtPoint(markerX, markerY);
            int left = (int) (markerX + offset.x);
            int top = (int) (markerY + offset.y);
            marker.layout(left, top, left + marker.getMeasuredWidth(), top + marker.getMeasuredHeight());
        }
    }

    private List<DataSet> dataSets() {
        List<DataSet> sets = new ArrayList<>();
        if (data != null && data.getLineData() != null) {
            for (ILineDataSet set : data.getLineData().getDataSets()) {
                sets.add((LineDataSet) set);
            }
        }
        if (data != null && data.getScatterData() != null) {
            sets.addAll(data.getScatterData().getDataSets());
        }
        return sets;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private RectF content() {
        // Fixed dp margins stand for the room taken by labels; the library measures the axis
        // labels and legend to size the content area.
        return new RectF(
                dp(extraOffsets[0]) + (axisLeft.isEnabled() ? dp(40) : dp(5)),
                dp(extraOffsets[1]) + dp(10),
                getWidth() - dp(extraOffsets[2]) - (axisRight.isEnabled() ? dp(40) : dp(10)),
                getHeight() - dp(extraOffsets[3]) - (xAxis.isEnabled() ? dp(20) : dp(5)));
    }

    /** The axis's range: its own minimum and maximum, else those of the data. */
    private float[] range(AxisBase axis, boolean x) {
        // The range spans the data exactly; the library adds space above and below a y axis's data
        // (10% of the range each by default) unless a bound is custom. All sets are ranged against
        // the left axis, whatever their axis dependency.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (DataSet set : dataSets()) {
            for (Entry e : set.getValues()) {
                float v = x ? e.getX() : e.getY();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (axis.isAxisMinCustom()) {
            min = axis.getAxisMinimum();
        }
        if (axis.isAxisMaxCustom()) {
            max = axis.getAxisMaximum();
        }
        return new float[]{min, max};
    }

    private float pixelX(float x) {
        RectF c = content();
        float[] r = range(xAxis, true);
        float span = r[1] - r[0];
        return span == 0 ? c.left : c.left + (x - r[0]) / span * c.width();
    }

    private float pixelY(float y) {
        RectF c = content();
        float[] r = range(axisLeft, false);
        float span = r[1] - r[0];
        return span == 0 ? c.bottom : c.bottom - (y - r[0]) / span * c.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF c = content();
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(dp(1));
        paint.setColor(0xFF000000);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(c.left, c.bottom, c.right, c.bottom, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(c.left, c.top, c.left, c.bottom, paint);
        }
        drawAxis(canvas, c, xAxis, true);
        drawAxis(canvas, c, axisLeft, false);

        canvas.save();
        canvas.clipRect(c);
        paint.setPathEffect(null);
        paint.setStrokeWidth(dp(1));
        // Only the left axis's limit lines are drawn, and without labels; the library also draws
        // the x axis's limit lines as vertical lines, and the right axis's.
        for (LimitLine line : axisLeft.getLimitLines()) {
            paint.setColor(line.getLineColor());
            float y = pixelY(line.getLimit());
            canvas.drawLine(c.left, y, c.right, y, paint);
        }
        // No value text and no highlight lines are drawn; the library writes each entry's value
        // when a set's drawValues is on and draws highlight lines at the highlighted entry.
        for (DataSet set : dataSets()) {
            if (!set.isVisible()) {
                continue;
            }
            if (set instanceof LineDataSet) {
                drawLine(canvas, c, (LineDataSet) set);
            } else {
                drawScatter(canvas, (ScatterDataSet) set);
            }
        }
        canvas.restore();
    }

    private void drawAxis(Canvas canvas, RectF c, AxisBase axis, boolean x) {
        if (!axis.isEnabled()) {
            return;
        }
        float[] r = range(axis, x);
        // The label count is used as given, with labels evenly spaced from minimum to maximum
        // whether forced or not; unless forced, the library rounds the step to a neat interval.
        int count = r[1] == r[0] ? 1 : Math.max(axis.getLabelCount(), 2);
        paint.setTextSize(dp(axis.getTextSize()));
        for (int i = 0; i < count; i++) {
            float value = count == 1 ? r[0] : r[0] + i * (r[1] - r[0]) / (count - 1);
            if (!x && i == count - 1 && count > 1 && !((YAxis) axis).isDrawTopYLabelEntryEnabled()) {
                continue;
            }
            float pos = x ? pixelX(value) : pixelY(value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(axis.getGridColor());
                float[] dash = axis.getGridDash();
                paint.setPathEffect(dash == null ? null
                        : new DashPathEffect(new float[]{dash[0], dash[1]}, dash[2]));
                if (x) {
                    canvas.drawLine(pos, c.top, pos, c.bottom, paint);
                } else {
                    canvas.drawLine(c.left, pos, c.right, pos, paint);
                }
                paint.setPathEffect(null);
            }
            String label = axis.getFormattedLabel(value);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axis.getTextColor());
            float width = paint.measureText(label);
            if (x) {
                float left = pos - width / 2;
                if (xAxis.isAvoidFirstLastClippingEnabled()) {
                    left = Math.max(0, Math.min(left, getWidth() - width));
                }
                canvas.drawText(label, left, c.bottom + paint.getTextSize() + dp(2), paint);
            } else {
                canvas.drawText(label, c.left - width - dp(2), pos + paint.getTextSize() / 3, paint);
            }
        }
    }

    private void drawLine(Canvas canvas, RectF c, LineDataSet set) {
        List<Entry> values = set.getValues();
        if (set.isDrawFilledEnabled() && values.size() > 1) {
            Path fill = new Path();
            fill.moveTo(pixelX(values.get(0).getX()), c.bottom);
            for (Entry e : values) {
                fill.lineTo(pixelX(e.getX()), pixelY(e.getY()));
            }
            fill.lineTo(pixelX(values.get(values.size() - 1).getX()), c.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor((set.getFillAlpha() << 24) | (set.getFillColor() & 0xFFFFFF));
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        for (int i = 0; i + 1 < values.size(); i++) {
            paint.setColor(set.getColor(i));
            canvas.drawLine(pixelX(values.get(i).getX()), pixelY(values.get(i).getY()),
                    pixelX(values.get(i + 1).getX()), pixelY(values.get(i + 1).getY()), paint);
        }
        // Circles are plain filled discs; the library punches a hole in each circle by default.
        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            for (Entry e : values) {
                canvas.drawCircle(pixelX(e.getX()), pixelY(e.getY()), dp(set.getCircleRadius()), paint);
            }
        }
    }

    private void drawScatter(Canvas canvas, ScatterDataSet set) {
        paint.setStyle(Paint.Style.FILL);
        float half = dp(set.getScatterShapeSize()) / 2;
        List<Entry> values = set.getValues();
        for (int i = 0; i < values.size(); i++) {
            float px = pixelX(values.get(i).getX());
            float py = pixelY(values.get(i).getY());
            paint.setColor(set.getColor(i));
            if (set.getScatterShape() == ScatterChart.ScatterShape.CIRCLE) {
                canvas.drawCircle(px, py, half, paint);
            } else {
                canvas.drawRect(px - half, py - half, px + half, py + half, paint);
            }
        }
    }
}
