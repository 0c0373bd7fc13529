/*
 * Renders a settings row with an icon, a label and a switch that mirrors a bound Setting's enabled
 * state. bind stores the setting and sets up the views. toggle flips the stored state and animates
 * the switch, while refresh copies the state without animation. toggle and isChecked need bind to
 * have run first.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.SettingsManager;

public class SwitchSettingsItemView extends SettingItemLayout {

    private RelativeLayout itemView;
    private TextView labelView;
    private QihooSwitch switchView;
    private SettingsManager.Setting settings;

    public SwitchSettingsItemView(Context context) {
        this(context, null, 0);
    }

    public SwitchSettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = (RelativeLayout) inflater.inflate(R.layout.settings_list_item, this);
    }

    public void toggle() {
        // true is passed as the first argument on every toggle. The switch is then set from the
        // value read back from the setting, not from the computed value.
        settings.setEnabled(true, !settings.isEnabled());
        switchView.setCheckedAnimated(settings.isEnabled());
    }

    public boolean isChecked() {
        return settings.isEnabled();
    }

    @Override
    public void refresh() {
        // Rows that were never bound are left unchanged.
        if (settings != null) {
            switchView.setChecked(settings.isEnabled());
        }
    }

    public SettingsManager.Setting getSettingsContainer() {
        return settings;
    }

    @Override
    public void bind(SettingsManager.Setting setting, boolean showDivider) {
        settings = setting;

        Drawable iconRes = resolveIcon(getContext(), settings);
        ImageView iconView = itemView.findViewById(R.id.settings_item_icon);
        // When resolveIcon returns null, the icon view keeps whatever image it already has.
        if (iconRes != null) {
            iconView.setImageDrawable(iconRes);
        }

        labelView = itemView.findViewById(R.id.settings_item_label);
        labelView.setText(setting.getTitleRes());

        switchView = itemView.findViewById(R.id.settings_item_switch);
        switchView.setChecked(settings.isEnabled());

        View divider = itemView.findViewById(R.id.list_divider);
        // Both branches set the visibility, so a row that is bound again gets the divider state of
        // its new binding.
        if (!showDivider) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
    }
}
