/*
 * Renders a settings row with a label and a value text for a bound Setting. bind stores the
 * setting, sets up the label and divider, and writes the value; refresh and updateValue rewrite
 * the value from the stored setting. The value shown is the setting's label when there is one,
 * otherwise its formatted value.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.SettingsManager;
import com.qihoo.safe.connect.util.UiUtils;

public class SubSettingsItemView extends SettingItemLayout {
    private RelativeLayout itemView;
    private TextView labelView;
    private TextView valueView;
    private SettingsManager.Setting settings;

    public SubSettingsItemView(Context context) {
        this(context, null, 0);
    }

    public SubSettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = (RelativeLayout) inflater.inflate(R.layout.settings_list_sub_item, this);
    }

    public SettingsManager.Setting getSettingsContainer() {
        return settings;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void refresh() {
        // Rows that were never bound are skipped.
        if (settings != null) {
            updateValue();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bind(SettingsManager.Setting setting, boolean showDivider) {
        settings = setting;

        labelView = itemView.findViewById(R.id.settings_item_sub_label);
        if (setting.getTitleRes() != 0) {
            labelView.setText(setting.getTitleRes());
        } else {
            // INVISIBLE rather than GONE keeps the label's space in the row layout.
            labelView.setVisibility(View.INVISIBLE);
        }

        valueView = itemView.findViewById(R.id.settings_item_sub_value);
        updateValue();

        View divider = itemView.findViewById(R.id.list_divider);
        if (!showDivider) {
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Requires bind to have run first, since labelView is only looked up there. This also shows
     * again a label that bind hid.
     */
    public void setSubtitleRes(int resId) {
        labelView.setVisibility(View.VISIBLE);
        labelView.setText(resId);
    }

    @SuppressLint("SetTextI18n")
    public void updateValue() {
        if (settings.getLabel() == null) {
            Pair<String, String> value = UiUtils.formatValue(settings.getValue(), 2);
            valueView.setText(value.first + " " + value.second);
        } else {
            valueView.setText(settings.getLabel());
        }
    }
}
