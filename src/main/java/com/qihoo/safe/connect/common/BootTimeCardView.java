/*
 * Shows a card charting recent boot durations: applyDeviceInfo takes up to five of the newest boot
 * records and fills the line chart and a row of date labels. selectBootTime then shows one
 * record's minutes, seconds, timestamp and grade. Labels, chart values and bootTimes share one
 * index, oldest first, so tapping a label or a chart point selects the same record. Views and both
 * formatters are bound in onFinishInflate, which must run before applyDeviceInfo.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.MessageActivity;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BootTimeCardView extends LinearLayout {
    private LineChartView lineChart;
    private ViewGroup labelsLayout;
    private ImageView gradeIcon;
    private TextView gradeText;
    private TextView dateText;
    private TextView minText;
    private TextView secText;
    private TextView minUnitText;
    private TextView secUnitText;
    private LinearLayout previewLayout;
    private LinearLayout titleLayout;

    public BootTimeCardView(Context context) {
        this(context, null);
    }

    public BootTimeCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BootTimeCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        lineChart = (LineChartView) findViewById(R.id.boot_time_line_chart);
        labelsLayout = (ViewGroup) findViewById(R.id.boot_time_labels);
        gradeIcon = (ImageView) findViewById(R.id.dashboard_boot_time_grade_icon);
        gradeText = (TextView) findViewById(R.id.dashboard_boot_time_grade);
        dateText = (TextView) findViewById(R.id.dashboard_boot_time_date);
        minText = (TextView) findViewById(R.id.dashboard_boot_time_min);
        secText = (TextView) findViewById(R.id.dashboard_boot_time_sec);
        minUnitText = (TextView) findViewById(R.id.dashboard_boot_time_min_unit);
        secUnitText = (TextView) findViewById(R.id.dashboard_boot_time_sec_unit);
        previewLayout = (LinearLayout) findViewById(R.id.dashboard_boot_time_preview_layout);
        titleLayout = (LinearLayout) findViewById(R.id.dashboard_boot_time_title_layout);

        // Patterns come from string resources and use the default locale at inflation time.
        dateFormat = new SimpleDateFormat(getContext().getString(R.string.date_format), Locale.getDefault());
        timeFormat = new SimpleDateFormat(getContext().getString(R.string.time_format), Locale.getDefault());
    }

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    /**
     * Records on screen, oldest first, in step with the chart's labels and values.
     */
    private List<DeviceInfo.BootTimeInfo> bootTimes = new ArrayList<>();

    @SuppressLint("DefaultLocale")
    public void applyDeviceInfo(DeviceInfo deviceInfo) {
        Logger.log("Connect.BootTimeChartView", "applyDeviceInfo: " + deviceInfo);

        // Cleared first so earlier records can no longer be selected, even through label listeners
        // set by a previous call.
        bootTimes.clear();
        DeviceInfo.BootTimeInfo[] infos = deviceInfo.getBootTimes();
        // With no records the preview replaces chart, title and labels, and nothing is selected.
        if (infos == null || infos.length == 0) {
            previewLayout.setVisibility(View.VISIBLE);
            lineChart.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            labelsLayout.setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        lineChart.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.VISIBLE);
        labelsLayout.setVisibility(View.VISIBLE);

        LinkedList<String> labels = new LinkedList<>();
        LinkedList<Double> values = new LinkedList<>();

        // Keyed by timestamp, so records with the same second keep only the later one in the
        // array. The date is in seconds, which is why it is multiplied into milliseconds.
        Map<Date, DeviceInfo.BootTimeInfo> datesMap = new HashMap<>();
        for (DeviceInfo.BootTimeInfo bootTime : infos) {
            Date date = new Date(bootTime.date * 1000L);
            datesMap.put(date, bootTime);
            Logger.log("Connect.BootTimeChartView", "Got bootTime: " + date + " => " + bootTime);
        }
        List<Date> dates = new ArrayList<>();
        dates.addAll(datesMap.keySet());
        // Newest first, so the loop below can stop after the five most recent records.
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                return -lhs.compareTo(rhs);
            }
        });
        // Inserting at index 0 turns the newest-first walk into oldest-first lists. Example: dates
        // d1 < ... < d7 are visited from d7 down, and the loop stops at [d3, d4, d5, d6, d7].
        for (Date date : dates) {
            DeviceInfo.BootTimeInfo bootTime = datesMap.get(date);
            Double time = (double) bootTime.time;
            labels.add(0, formatDate(date));
            values.add(0, time);
            bootTimes.add(0, bootTime);
            Logger.log("Connect.BootTimeChartView", String.format("Displayed bootTime: %s => %.1fs", date, time));
            if (labels.size() == 5) {
                break;
            }
        }

        // Labels are padded with empty strings to exactly five, but values are not. Example: three
        // records give labels [a, b, c, "", ""] with only three values.
        int padding = 5 - labels.size();
        if (padding > 0) {
            for (int i = 0; i < padding; i++) {
                labels.add("");
            }
        }
        // TextView children are label slots in child order. Since labels holds five entries,
        // labelsLayout may contain at most five TextView children. Empty slots get no click
        // listener.
        int size = labelsLayout.getChildCount();
        int labelIndex = 0;
        for (int i = 0; i < size; i++) {
            View child = labelsLayout.getChildAt(i);
            if (child instanceof TextView) {
                String label = labels.get(labelIndex);
                ((TextView) child).setText(label);
                if (!label.isEmpty()) {
                    final int position = labelIndex;
                    child.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectBootTime(position);
                        }
                    });
                    child.setOnTouchListener(new UiUtils.TouchFeedback());
                }

                labelIndex++;
            }
        }

        lineChart.setData(labels, values, 30);
        lineChart.setOnPointClickedListener(new LineChartView.OnPointClickListener() {
            @Override
            public void onPointClicked(int point) {
                selectBootTime(point);
            }
        });

        // Defaults to the last, newest record.
        selectBootTime(bootTimes.size() - 1);
    }

    /**
     * Highlights the record at position in the labels and the chart, and shows its duration,
     * timestamp and grade. An index outside bootTimes, including any index while the list is
     * empty, is ignored.
     */
    @SuppressLint("SetTextI18n")
    private void selectBootTime(final int position) {
        if (position >= bootTimes.size() || position < 0) {
            return;
        }

        // Every slot is set, which also clears the previous selection.
        int size = labelsLayout.getChildCount();
        int labelIndex = 0;
        for (int i = 0; i < size; i++) {
            View child = labelsLayout.getChildAt(i);
            if (child instanceof TextView) {
                child.setSelected(position == labelIndex);
                labelIndex++;
            }
        }

        lineChart.setFocusPoint(position);
        DeviceInfo.BootTimeInfo info = bootTimes.get(position);

        // The duration splits into whole minutes and leftover seconds, and the int casts drop any
        // fraction. Example: 75 gives 1 and 15; 42 gives 0 minutes, so the minute text and unit
        // are hidden and only 42 shows.
        int min = (int) (info.time / 60);
        if (min > 0) {
            minText.setText(Integer.toString(min));
            minText.setVisibility(View.VISIBLE);
            minUnitText.setVisibility(View.VISIBLE);
        } else {
            minText.setVisibility(View.GONE);
            minUnitText.setVisibility(View.GONE);
        }
        int sec = (int) (info.time % 60);
        secText.setText(Integer.toString(sec));
        // Seconds are converted to milliseconds. The result is shown with timeFormat, while chart
        // labels use dateFormat.
        Date date = new Date(info.date * 1000);
        dateText.setText(formatTime(date));

        int color;
        int message;
        int icon;
        // Each grade picks a colour, message and icon, and any other grade falls back to the FAST
        // set. The colour goes to the grade text and to all four digit and unit views.
        MessageActivity.BootGrade grade = UiUtils.getBootGrade(info.time);
        switch (grade) {
            case FAST: {
                color = 0xFF00D15D;
                message = R.string.boot_fast_text;
                icon = R.drawable.icon_boot_time_fast;
                break;
            }
            case NORMAL: {
                color = 0xFFFFA21E;
                message = R.string.boot_normal_text;
                icon = R.drawable.icon_boot_time_warning;
                break;
            }
            case SLOW: {
                color = 0xFFFF6464;
                message = R.string.boot_slow_text;
                icon = R.drawable.icon_boot_time_slow;
                break;
            }
            default: {
                color = 0xFF00D15D;
                message = R.string.boot_fast_text;
                icon = R.drawable.icon_boot_time_fast;
                break;
            }
        }
        gradeText.setText(message);
        gradeText.setTextColor(color);
        minText.setTextColor(color);
        secText.setTextColor(color);
        minUnitText.setTextColor(color);
        secUnitText.setTextColor(color);
        gradeIcon.setImageResource(icon);
    }

    private String formatDate(Date date) {
        return dateFormat.format(date);
    }

    private String formatTime(Date date) {
        return timeFormat.format(date);
    }
}
