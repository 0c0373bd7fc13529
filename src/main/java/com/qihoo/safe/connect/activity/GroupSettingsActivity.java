/*
 * Builds a group's settings screen from three item views and writes the auto-repair switch back to
 * the group. onCreate installs a custom title bar, resolves EXTRA_GROUP_UID to a GroupInfo and
 * finishes when the extras are missing or the lookup fails, so only a found group reaches
 * initSettings. All three items share one SettingClickListener. It toggles switch items, and for
 * the view tagged 1 it saves the new checked state through updateGroup.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.SettingItemLayout.OnSettingClickListener;
import com.qihoo.safe.connect.common.SubSettingsItemView;
import com.qihoo.safe.connect.common.SwitchSettingsItemView;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.controller.GroupManager.GroupInfo;
import com.qihoo.safe.connect.controller.GroupManager.ScanTask;
import com.qihoo.safe.connect.controller.SettingsManager.Setting;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

public class GroupSettingsActivity extends Activity {
	private String logTag = "Connect.GroupSettingsActivity";

	private GroupManager.GroupInfo groupInfo;

	/**
	 * Created in initSettings, so it stays null when the activity finishes early.
	 */
	private SettingClickListener listener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init custom title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_group_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);

		UiUtils.setupTitleBar(this, getString(R.string.group_settings_title), null, 0, true);

		// get group information
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String groupUid = b.getString("EXTRA_GROUP_UID");
			groupInfo = AppState.getInstance().notificationController.getGroup(groupUid);
			if (groupInfo == null) {
				Logger.error(logTag, "Wrong EXTRA_GROUP_UID, please correct it.");
				finish();
			} else {
				initSettings();
			}
		} else {
			Logger.error(logTag, "Empty EXTRA_GROUP_UID, please access it.");
			finish();
			return;
		}
	}

	private void initSettings() {
		listener = new SettingClickListener();

		ViewGroup root = (ViewGroup) this.findViewById(R.id.group_settings_root);

		SwitchSettingsItemView item = new SwitchSettingsItemView(this);
		ScanTask autoRepair = new ScanTask("ts_group_auto_repair", R.string.ic_quick_scan, R.string.group_settings_automatic_repair);
		// The group's stored auto-repair flag is passed as the second setEnabled argument, so the
		// switch opens in the saved state.
		autoRepair.setEnabled(false, groupInfo.isAutoRepair());
		autoRepair.setExtra(1);
		item.bind(autoRepair, true);
		item.setOnSettingClickListener(listener);
		// Tag 1 is the value SettingClickListener switches on to save auto-repair.
		item.setTag(1);
		root.addView(item);

		item = new SwitchSettingsItemView(this);
		ScanTask scheduleScan = new ScanTask("ts_group_schedule_scan", R.string.ic_quick_scan,
				R.string.group_settings_schedule_scan);
		scheduleScan.setExtra(1);
		scheduleScan.setEnabled(false, groupInfo.isScheduleEnabled());
		item.bind(scheduleScan, false);
		item.setOnSettingClickListener(listener);
		// Tag 2 has no case in the listener, so clicking this switch toggles the view without
		// updating the group.
		item.setTag(2);
		root.addView(item);

		SubSettingsItemView secondItem = new SubSettingsItemView(this);
		// Uses the same key as the schedule switch but no icon or label resources; its label is
		// built in updateSubtitle.
		ScanTask groupScan = new ScanTask("ts_group_schedule_scan", 0, 0);
		secondItem.bind(groupScan, false);
		updateSubtitle(secondItem, groupScan, groupInfo);
		secondItem.setOnSettingClickListener(listener);
		root.addView(secondItem);
	}

	/**
	 * The subtitle comes from the scan type's text resource. The label is three lines: the
	 * schedule name, the detail for the frequency and days, and the formatted schedule minutes.
	 * updateValue then redraws the item.
	 */
	private void updateSubtitle(SubSettingsItemView item, Setting setting, GroupInfo groupInfo) {
		item.setSubtitleRes(AppState.getInstance().connectionController.getTextRes(groupInfo.getScanType()));
		setting.setLabel(GroupManager.getScheduleName(this, groupInfo.getFrequency()) + "\n"
				+ GroupManager.getScheduleDetail(this, groupInfo.getFrequency(), groupInfo.getScheduleDays()) + "\n"
				+ GroupManager.formatTime(groupInfo.getScheduleMinutes()));
		item.updateValue();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.getInstance().pushController.trackPage(this, "Screen_Group_Settings");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppState.getInstance().pushController.reportSession(this);
	}

	private class SettingClickListener implements OnSettingClickListener {

		@Override
		public void onSettingClick(View v) {
			if (v instanceof SwitchSettingsItemView) {
				SwitchSettingsItemView item = (SwitchSettingsItemView) v;
				// Toggling before reading isChecked means the saved value is the state after the
				// click.
				item.toggle();

				if (v.getTag() != null) {
					// Tags are set from int literals in initSettings, so they unbox here as
					// Integer.
					switch ((Integer) v.getTag()) {
						case 1:
							// The shared groupInfo is changed in place and then the whole group is
							// handed to updateGroup.
							groupInfo.setAutoRepair(item.isChecked());
							AppState.getInstance().notificationController.updateGroup(groupInfo);
							break;
						default:
							break;
					}
				}
			} else if (v instanceof SubSettingsItemView) {
				if (v.getTag() != null) {
					switch ((Integer) v.getTag()) {
						default:
							break;
					}
				}
			}
		}
	}
}
