/*
 * Renders a settings row with an icon, a label and an optional divider, with the row's switch
 * hidden. It keeps no setting state, so refresh has nothing to update.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.SettingsManager;

public class PlainSettingsItemView extends SettingItemLayout {

    private RelativeLayout itemView;
    private TextView labelView;

    public PlainSettingsItemView(Context context) {
        this(context, null, 0);
    }

    public PlainSettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Calling inflate with a non-null root attaches the layout to this view and returns that
        // root, so itemView refers to this view itself.
        itemView = (RelativeLayout) inflater.inflate(R.layout.settings_list_item, this);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void bind(SettingsManager.Setting setting, boolean showDivider) {
        bindResources(setting.getIconRes(), setting.getTitleRes(), showDivider);
    }

    /**
     * Can be called directly or through bind. showDivider must not be null, because it is unboxed.
     * The divider is only hidden here and is never made visible again.
     */
    public void bindResources(int iconRes, int label, Boolean showDivider) {

        ImageView iconView = itemView.findViewById(R.id.settings_item_icon);
        iconView.setImageResource(iconRes);

        labelView = itemView.findViewById(R.id.settings_item_label);
        labelView.setText(label);

        QihooSwitch switchView = itemView.findViewById(R.id.settings_item_switch);
        switchView.setVisibility(View.GONE);

        View divider = itemView.findViewById(R.id.list_divider);
        if (!showDivider) {
            divider.setVisibility(View.GONE);
        }
    }
}
