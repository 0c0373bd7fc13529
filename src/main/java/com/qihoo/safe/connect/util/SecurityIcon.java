/*
 * Styles an ImageView by security risk, with the dangerous style taking precedence over the
 * warning style and a shield shown otherwise. Per-device state comes either from the notification
 * controller's summary or from the device manager's risk level, and the group variant aggregates
 * those levels over a set of device ids. applyDeviceIcon sets only the background and returns the
 * drawable id it applied.
 */
package com.qihoo.safe.connect.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.text.TextIconDrawable;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.GroupManager.GroupSummary;

import java.util.Set;

public class SecurityIcon {

	/**
	 * A summary with 2 dangerous and 5 warning entries still gets the dangerous style, since
	 * dangerousCount is checked first. The summary is returned so callers can reuse its counts
	 * without building it again.
	 */
	public static GroupSummary applyDeviceIconById(Context context, ImageView icon, String deviceId) {

		GroupSummary summary = AppState.getInstance().notificationController.buildSummary(deviceId);

		if (summary.dangerousCount > 0) {
			TextIconDrawable dangerousIcon = IconFont.createSmallIcon(context, R.string.ic_warning, ContextCompat.getColor(context, R.color.colorIconDefault));
			icon.setBackgroundResource(R.drawable.circle_shape_security_dangerous);
			icon.setImageDrawable(dangerousIcon);
		} else {
			if (summary.warningCount > 0) {
				TextIconDrawable warnIcon = IconFont.createSmallIcon(context, R.string.ic_warning, ContextCompat.getColor(context, R.color.colorIconDefault));
				icon.setBackgroundResource(R.drawable.circle_shape_notify_orange);
				icon.setImageDrawable(warnIcon);
			} else {
				TextIconDrawable shieldIcon = IconFont.createSmallIcon(context, R.string.ic_shield, ContextCompat.getColor(context, R.color.colorIconDefault));
				icon.setBackgroundResource(R.drawable.circle_shape_security_great);
				icon.setImageDrawable(shieldIcon);
			}

		}

		return summary;
	}

	/**
	 * Each id is looked up in the device manager and getRiskLevel is called on the result
	 * directly, so every id must resolve to a device. An empty set leaves both counts at zero and
	 * shows the shield.
	 */
	public static void applyGroupIcon(Context context, ImageView icon, Set<String> devices) {
		int dangerousCount = 0;
		int warningCount = 0;
		for (String deviceId : devices) {
			DeviceInfo device = AppState.getInstance().deviceManager.getDevice(deviceId);
			switch (device.getRiskLevel()) {
			case DANGEROUS:
				++dangerousCount;
				break;
			case WARNING:
				++warningCount;
				break;
			default:
				break;
			}
		}

		if (dangerousCount > 0) {
			TextIconDrawable dangerousIcon = IconFont.createSmallIcon(context, R.string.ic_warning, ContextCompat.getColor(context, R.color.colorIconDefault));
			icon.setBackgroundResource(R.drawable.circle_shape_security_dangerous);
			icon.setImageDrawable(dangerousIcon);
			// Returning here keeps the warning check below from replacing the dangerous style.
			return;
		}

		if (warningCount > 0) {
			TextIconDrawable warnIcon = IconFont.createSmallIcon(context, R.string.ic_warning, ContextCompat.getColor(context, R.color.colorIconDefault));
			icon.setBackgroundResource(R.drawable.circle_shape_notify_orange);
			icon.setImageDrawable(warnIcon);
		} else {
			TextIconDrawable shieldIcon = IconFont.createSmallIcon(context, R.string.ic_shield, ContextCompat.getColor(context, R.color.colorIconDefault));
			icon.setBackgroundResource(R.drawable.circle_shape_security_great);
			icon.setImageDrawable(shieldIcon);
		}
	}

	/**
	 * Sets no image drawable, only the background; any level besides DANGEROUS or WARNING gets the
	 * "great" shape, and the applied resource id is returned.
	 */
	public static int applyDeviceIcon(Context context, ImageView icon, DeviceInfo device) {
		int background = 0;
		switch (device.getRiskLevel()) {
		case DANGEROUS:
			background = R.drawable.circle_shape_security_dangerous;
			break;
		case WARNING:
			background = R.drawable.circle_shape_notify_orange;
			break;
		default:
			background = R.drawable.circle_shape_security_great;
			break;
		}
		icon.setBackgroundResource(background);

		return background;
	}
}
