/*
 * Shows one group's devices in a list and runs group-wide actions from a function bar, keeping the
 * list, title and scan indicators in step through one DialogHandler. onCreate reads
 * EXTRA_GROUP_UID, looks up the group and registers the handler as listener for every device in
 * it, and onDestroy unregisters them by uid. The action callbacks and the edit-screen result all
 * post to that handler. Codes 1 and 2 show and dismiss a loading dialog, 57347 reloads the device
 * list, 14 and 57348 run refreshAll, and 57345/57346 switch simple mode. GroupActionListener sends
 * function taps to the static runGroupAction, which reports back only through handler messages.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication.DialogHandler;
import com.qihoo.safe.connect.ConnectApplication.MessageCallback;
import com.qihoo.safe.connect.DeviceStatus;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.FunctionItemView.ItemClickListener;
import com.qihoo.safe.connect.common.LoadingDialog;
import com.qihoo.safe.connect.controller.ActionController.ActionType;
import com.qihoo.safe.connect.controller.ActionController.ControlCommand;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.controller.callback.StateCallback;
import com.qihoo.safe.connect.controller.callback.StateCallback.State;
import com.qihoo.safe.connect.controller.listener.ManageItemClickListener;
import com.qihoo.safe.connect.controller.DeviceController;
import com.qihoo.safe.connect.controller.DeviceController.ControllerState;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.ConversationListAdapter;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.DeviceManager.ListenerPriority;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.controller.GroupManager.GroupInfo;
import com.qihoo.safe.connect.task.BaseControlFunc;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

public class GroupDashboardActivity extends BaseDashboardActivity implements View.OnClickListener {
	/**
	 * Stays null when the intent has no extras; the getGroup lookup then decides whether the
	 * activity finishes.
	 */
	private String groupUid;
	/**
	 * Non-null only between a code 1 and a code 2 message; the null check in case 1 keeps repeated
	 * 1 messages from stacking dialogs.
	 */
	private LoadingDialog progressDialog;
	private GroupInfo groupInfo;

	private ListView deviceList;
	private ConversationListAdapter deviceAdapter;

	private LinearLayout titleBarLayout;

	private DialogHandler handler = new DialogHandler(this, new MessageCallback() {

		@Override
		public boolean intercept(Message msg) {
			// Returning false reports the message as not consumed, which every code that is not
			// listed also does through the default case.
			boolean consumed = true;

			switch (msg.what) {
				case 1:
					// No dialog is shown while a manual refresh is in progress.
					if (!isManualRefreshing() && progressDialog == null) {
						progressDialog = new LoadingDialog(GroupDashboardActivity.this);
						progressDialog.show();
					}

					break;
				case 2:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;

					// Stops any pull-to-refresh indicator at the same moment the loading dialog
					// goes away.
					finishManualRefresh();

					break;
				// After refreshAll, code 14 also reloads the device list through the 57347 branch
				// below.
				case 14:
					refreshAll();
					// fall through
				case 57347:
					// The list is re-read for groupUid on every message; the adapter check covers
					// messages that arrive before initViews has built it.
					List<MessageManager.DeviceItem> items = AppState.getInstance().scanController.getConversationList(groupUid);
					if (deviceAdapter != null) {
						deviceAdapter.updateItems(items);
					}

					finishManualRefresh();
					// reported as not consumed
					consumed = false;
					break;
				case 57345:
					setSimpleMode(false);
					break;
				case 57346:
					setSimpleMode(true);
					break;
				case 57348:
					// Only a payload that is an ActionType triggers the refresh; without one the
					// message is consumed with no effect.
					if (msg.obj instanceof ActionType) {
						refreshAll();
					}
					break;
				default:
					consumed = false;
					break;
			}
			return consumed;
		}

	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			this.groupUid = bundle.getString("EXTRA_GROUP_UID");
		}
		// Everything after this point relies on groupInfo being non-null, so a failed lookup
		// finishes the activity before any view is built.
		this.groupInfo = AppState.getInstance().notificationController.getGroup(groupUid);
		if (groupInfo == null) {
			Logger.error("Connect.GroupDashboardActivity", "Failed to get group information - " + groupUid);
			finish();
			return;
		}
		UiUtils.setupTitleBar(this, groupInfo.getName(), "", R.drawable.icon_btn_menu, true);
		initViews();
		// Each device gets the handler at NORMAL priority; onDestroy re-reads the group's devices
		// to unregister them.
		List<DeviceInfo> devices = AppState.getInstance().notificationController.getDevicesInGroup(groupUid);
		for (DeviceInfo item : devices) {
			AppState.getInstance().deviceManager.registerListener(item.getUid(), this, handler, ListenerPriority.NORMAL);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		refreshAll();
		AppState.getInstance().pushController.trackPage(this, "Screen_Group_Dashboard");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppState.getInstance().pushController.reportSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		List<DeviceInfo> devices = AppState.getInstance().notificationController.getDevicesInGroup(groupUid);
		for (DeviceInfo item : devices) {
			AppState.getInstance().deviceManager.unregisterListener(item.getUid(), this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 matches the EditGroupActivity launch in onClick; the name may have
		// changed, so the title is redrawn and a list reload is posted.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					updateTitle();
					Message msg = handler.obtainMessage(57347);
					handler.sendMessage(msg);

					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// The 57347 branch calls finishManualRefresh, so the swipe indicator stops once the list
		// has been reloaded.
		Message msg = handler.obtainMessage(57347);
		handler.sendMessage(msg);
	}

	private void initViews() {
		ViewGroup content = getSwipeRefreshLayout();
		LayoutInflater inflater = getLayoutInflater();
		// Inflating with a non-null root attaches the layout and returns content itself, so the
		// device list is found inside the swipe layout.
		View view = inflater.inflate(R.layout.dashboard_group_information, content);
		deviceList = (ListView) view.findViewById(R.id.dashboard_group_device_list);
		deviceAdapter = new ConversationListAdapter(this, AppState.getInstance().scanController.getConversationList(groupUid), null);
		deviceList.setAdapter(deviceAdapter);

		ManageItemClickListener listener = new ManageItemClickListener(this, handler);
		deviceList.setOnItemClickListener(listener);

		titleBarLayout = (LinearLayout) this.findViewById(R.id.title_bar_title_layout);
		titleBarLayout.setOnTouchListener(this);

		// The function bar gets the default action as its main item plus the group's actions, and
		// taps on any of them go to GroupActionListener.
		createBuilder().setItemClickListener(new GroupActionListener(this, groupInfo, handler))
				.setFunctions(AppState.getInstance().connectionController.getDefaultAction(), AppState.getInstance().connectionController.getActionsForGroup(groupInfo)).setContentView(
						deviceList).build();

		updateTitle();
	}

	private void updateTitle() {
		TextView title = (TextView) this.findViewById(R.id.title_bar_title);
		title.setText(groupInfo.getName());

		// The summary is used without a null check, so buildSummary must return one for this
		// group's gid.
		GroupManager.GroupSummary summary = AppState.getInstance().notificationController.buildSummary(groupInfo.getGid());
		TextView subTitle = (TextView) this.findViewById(R.id.title_bar_sub_title);
		subTitle.setText(summary.summary);
	}

	/**
	 * Scan state is updated before the main button and adapter are redrawn, so they show the
	 * latest controller state.
	 */
	private void refreshAll() {
		updateActiveScanning();
		refreshMainButton();
		notifyAdapterChanged();
		updateTitle();
	}

	/**
	 * For every device, walks mainFunction and then each functionItems entry; e.g. two devices and
	 * two function items visit three controllers per device, and the walk stops when timerloc
	 * reaches 2.
	 */
	private void updateActiveScanning() {
		boolean isScanning = false;

		List<DeviceInfo> devices = AppState.getInstance().notificationController.getDevicesInGroup(groupUid);
		DeviceController timerfunc = this.mainFunction;
		int timerloc = 0;
		for (DeviceInfo item : devices) {
			timerfunc = this.mainFunction;
			timerloc = 0;
			// The walk ends on a null controller or after the last functionItems entry.
			while (timerfunc != null) {
				if (timerfunc.getDeviceStore().isDeviceScanning(item.getUid())) {
					timerfunc.onActiveStatusChanged(DeviceStatus.ActiveState.DEVICE_ACTIVE_SCANNING);

					isScanning = true;
				}
				if (timerloc < functionItems.size()) {
					timerfunc = functionItems.get(timerloc);
					timerloc++;
				} else {
					break;
				}
			}
		}

		// In simple mode with any scan found, every controller that is not already scanning and
		// whose store is a BaseControlFunc is switched to auto-scan, using the same walk.
		if (isSimpleMode() && isScanning) {
			timerfunc = this.mainFunction;
			timerloc = 0;
			while (timerfunc != null) {
				if (timerfunc.getState() != ControllerState.SCANNING && timerfunc.getDeviceStore() instanceof BaseControlFunc) {
					timerfunc.setAutoScan(true);
				}
				if (timerloc < functionItems.size()) {
					timerfunc = functionItems.get(timerloc);
					timerloc++;
				} else {
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A title tap opens the group editor with request code 1; taps on any other view go to the
		// base class.
		if (v == titleBarLayout) {
			Intent intent = new Intent(this, EditGroupActivity.class);
			intent.putExtra("EXTRA_GROUP_UID", groupUid);
			startActivityForResult(intent, 1);
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Only PCSAFE_FULL_CHECK and SETTINGS do anything; every other action type is ignored.
	 */
	private static void runGroupAction(ActionType actionType, final Activity activity, GroupInfo groupInfo, final Handler handler) {
		switch (actionType) {
			case PCSAFE_FULL_CHECK:
				AppState.getInstance().pushController.trackEvent(activity, "Group", "Full_Check");
				AppState.getInstance().connectionController.dispatchAction(ActionType.PCSAFE_FULL_CHECK, ControlCommand.CONTROL_START_COMMAND, groupInfo, new StateCallback() {

					@Override
					public void onStateChanged(State from) {
						switch (from) {
							// An OFFLINE transition posts a toast warning that some devices are
							// offline, but the action is not cancelled.
							case OFFLINE:
								Message msg = handler.obtainMessage(DialogHandler.TOAST_MSG);
								msg.obj = AppState.getInstance().application.getString(R.string.error_some_offline_warning_text);
								handler.sendMessage(msg);
								break;
							default:
								break;
						}
					}

					@Override
					public void onStart() {
						// 57345 turns simple mode off while the full check starts.
						Message msg = handler.obtainMessage(57345);
						handler.sendMessage(msg);
					}

					@Override
					public void onResult(Result result) {
						// Simple mode is restored first, then 57348 carries the ActionType so the
						// handler's instanceof check passes and refreshAll runs.
						Message msg = handler.obtainMessage(57346);
						handler.sendMessage(msg);

						msg = handler.obtainMessage(57348);
						msg.obj = ActionType.PCSAFE_FULL_CHECK;
						handler.sendMessage(msg);

						// Result code 1 is treated as success; any other code shows the result's
						// message as a toast.
						if (result.code != 1) {
							msg = handler.obtainMessage(DialogHandler.TOAST_MSG);
							msg.obj = result.message;
							handler.sendMessage(msg);
						}
					}
				}, handler, new ResponseCallback() {

					@Override
					public void onStart() {
						// Both the start and the result of the response post 57347, so the device
						// list is reloaded twice for each response.
						Message msg = handler.obtainMessage(57347);
						handler.sendMessage(msg);
					}

					@Override
					public void onResult(Result result) {
						Message msg = handler.obtainMessage(57347);
						handler.sendMessage(msg);

						if (result.code != 1) {
							msg = handler.obtainMessage(DialogHandler.TOAST_MSG);
							msg.obj = result.message;
							handler.sendMessage(msg);
						}
					}
				});

				break;
			case SETTINGS:
				AppState.getInstance().pushController.trackEvent(activity, "Group", "Settings");
				// SETTINGS is sent as a trigger with empty callbacks, and the activity takes the
				// place of the handler as the last argument.
				AppState.getInstance().connectionController.dispatchAction(actionType, ControlCommand.TRIGGER_COMMAND, groupInfo, new StateCallback() {

					@Override
					public void onStateChanged(State from) {
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onResult(Result result) {
					}

				}, activity);
				break;
			default:
				break;
		}
	}

	/**
	 * Holds the activity, group and handler that runGroupAction needs.
	 */
	private static class GroupActionListener implements ItemClickListener {
		private GroupInfo groupInfo;
		private Handler handler;
		private Activity activity;

		public GroupActionListener(Activity activity, GroupInfo groupInfo, Handler handler) {
			this.groupInfo = groupInfo;
			this.handler = handler;
			this.activity = activity;
		}

		@Override
		public void onItemClick(View v, DeviceController functionController) {
			Logger.debug("Connect.GroupDashboardActivity", functionController.getDeviceStore().getCategory().name());
			// With no user info present, a login reminder toast is posted and no action runs.
			if (activity == null || AppState.getInstance().mainController.getUserInfo() == null) {
				Message msg = handler.obtainMessage(DialogHandler.TOAST_MSG);
				msg.obj = activity.getString(R.string.warning_remind_login);
				handler.sendMessage(msg);
				return;
			}
			// A controller already in auto-scan gets an in-progress warning instead of a second
			// action; otherwise its device store's category picks the action.
			if (functionController.isAutoScan()) {
				Message msg = handler.obtainMessage(DialogHandler.TOAST_MSG);
				msg.obj = activity.getString(R.string.in_action_warning);
				handler.sendMessage(msg);
			} else {
				runGroupAction(functionController.getDeviceStore().getCategory(), this.activity, groupInfo, handler);
			}
		}
	}
}
