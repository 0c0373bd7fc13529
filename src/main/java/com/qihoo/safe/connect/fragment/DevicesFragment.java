/*
 * Shows the account's devices in a pull-to-refresh list, or an empty-state hint when there are
 * none, and opens a pairing or summary dialog when a device is tapped. Every view refresh goes
 * through the nested handler: resume, refreshDevices, unpairing and dialog dismissal all post
 * MSG_UPDATE_VIEW. That message rebuilds the adapter items from the shared DeviceManager, swaps
 * list and hint visibility, sets the bar icon and ends any pending pull-to-refresh. Views exist
 * only after onCreateView, so the handler checks for them before touching them. Device data,
 * controllers and the app-wide uiHandler all come from the AppState singleton.
 */
package com.qihoo.safe.connect.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectActivity;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.PendingDeviceDialog;
import com.qihoo.safe.connect.common.DeviceSummaryDialog;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceListAdapter;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * 设备列表
 */
public class DevicesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Built in onCreateView; while it is still null, MSG_UPDATE_VIEW skips its whole update.
     */
    private DeviceListAdapter adapter;
    private ListView deviceList;       //已添加的设备列表
    private SwipeRefreshLayout refreshLayout;
    private View emptyHintView;  //扫描设备提示页
    /**
     * The dialog last opened by showDeviceDialog, kept so MSG_REMOVE_PAIRING_DIALOG can close it;
     * that handler case resets it to null.
     */
    private Dialog pairingDialog = null;
    private TextView addDeviceButton;   //顶部 添加设备按钮
    /**
     * Time in milliseconds of the previous list tap, used by the 300 ms tap filter in onItemClick.
     */
    private long lastItemClickTime = 0;
    private Drawable moreIcon;   //bar 上"更多"选项icon
    private Drawable addIcon;     //bar 上"添加"选项icon"+"
    /**
     * Set by setUserVisibleHint(). MSG_UPDATE_VIEW changes the bar icon only while this is true.
     */
    private boolean visibleToUser = false;
    private String logTag = "Connect.DevicesFragment";
    /**
     * Created in the constructor with the no-argument Handler constructor, so messages run on the
     * looper of the thread that built the fragment.
     */
    private DevicesHandler handler;
    private UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();
    /**
     * Set when a pull-to-refresh starts; finishManualRefresh stops the spinner only while this is
     * true.
     */
    private boolean manualRefreshPending; //手动刷新中


    public DevicesFragment() {
        // The handler holds the fragment through a weak reference, so queued messages do not keep
        // a discarded fragment reachable.
        handler = new DevicesHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_devices_list, container, false);
        //已添加设备列表
        deviceList = (ListView) view.findViewById(R.id.perm_device_listview);
        emptyHintView = view.findViewById(R.id.empty_device_hint_layout);

        view.findViewById(R.id.empty_device_hint_layout);
        ImageView emptyHintIcon = (ImageView) view.findViewById(R.id.empty_device_icon);
        emptyHintIcon.setImageDrawable(IconFont.createSmallIcon(getContext(), R.string.ic_device_connect,
                ContextCompat.getColor(getContext(), R.color.colorSpinnerDivider)));

        moreIcon = IconFont.createSmallIcon(getContext(), R.string.ic_more,
                ContextCompat.getColor(getContext(), R.color.colorIconDefault));
        addIcon = IconFont.createSmallIcon(getContext(), R.string.ic_add,
                ContextCompat.getColor(getContext(), R.color.colorIconDefault));

        // Initial choice between list and hint; later updates in the handler use INVISIBLE rather
        // than GONE for the hidden view.
        if (AppState.getInstance().deviceManager.getAllDevices().size() == 0) {
            deviceList.setVisibility(View.GONE);
            emptyHintView.setVisibility(View.VISIBLE);
        } else {
            deviceList.setVisibility(View.VISIBLE);
            emptyHintView.setVisibility(View.GONE);
        }

        //设置显示icon
        if (AppState.getInstance().deviceManager.getDevicesByPairing(true).size() > 0
                && !AppState.getInstance().mainController.isDemoMode()) {
            // The "more" icon appears only when at least one device is paired and the app is not
            // in demo mode; otherwise the "add" icon. The handler applies the same rule on each
            // update.
            UiUtils.setBarIcon(getActivity(), moreIcon);
        } else {
            UiUtils.setBarIcon(getActivity(), addIcon);
        }

        //设置列表adapter
        adapter = new DeviceListAdapter(getActivity(), AppState.getInstance().uiHandler,
                AppState.getInstance().deviceManager.buildDeviceListItems(false));
        //默认非选择模式
        adapter.setSelectionMode(false);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(this);       //点击设备详情
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(deviceList);         //长按设备列表删除设备


        //设置设备列表的下拉刷新
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        // The same color is passed three times, so the spinner cycles through one color only.
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.title_bar_color),
                ContextCompat.getColor(getContext(), R.color.title_bar_color),
                ContextCompat.getColor(getContext(), R.color.title_bar_color));

        //添加设备提示
        addDeviceButton = (TextView) view.findViewById(R.id.add_device_button);
        addDeviceButton.setOnTouchListener(touchListener);
        addDeviceButton.setOnClickListener(this);
        emptyHintView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        addDeviceButton.setText(R.string.action_add_device);
        // Each resume posts an update, so the list reflects changes made while the fragment was
        // paused.
        refreshDevices();
    }

    @Override
    public void setUserVisibleHint(boolean visibleToUser) {
        super.setUserVisibleHint(visibleToUser);
        this.visibleToUser = visibleToUser;
    }

    public void refreshDevices() {
        // Posting instead of updating directly lets callers on any thread ask for a refresh; the
        // work runs later on the handler's thread.
        Message msg = handler.obtainMessage(DevicesHandler.MSG_UPDATE_VIEW);
        handler.sendMessage(msg);
    }

    public void dismissPairingDialog() {
        // Like refreshDevices, this only posts; the dialog is closed when the handler processes
        // the message.
        Message msg = handler.obtainMessage(DevicesHandler.MSG_REMOVE_PAIRING_DIALOG);
        handler.sendMessage(msg);
    }


    //下拉刷新
    @Override
    public void onRefresh() {
        Logger.info(logTag, "onRefresh");
        // Without a user token no server refresh is requested: the flag is set and cleared right
        // away, which stops the spinner.
        if (AppState.getInstance().mainController.getUserToken() == null) {
            manualRefreshPending = true;
            finishManualRefresh();
        } else {
            if (AppState.getInstance().uiHandler != null) {
                //发送手动刷新消息
                Message mgs = AppState.getInstance().uiHandler.obtainMessage(24580);
                mgs.arg1 = 1;
                AppState.getInstance().uiHandler.sendMessage(mgs);
                manualRefreshPending = true;
            }
        }
    }

    /**
     * Clears the pending flag and stops the spinner only if it is still turning; when no manual
     * refresh is pending, nothing changes.
     */
    private void finishManualRefresh() {
        Logger.info(logTag, "finishManualRefresh: " + manualRefreshPending);
        if (manualRefreshPending) {
            manualRefreshPending = false;
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    //设备列表, 单击显示弹框 PendingDeviceDialog/DeviceSummaryDialog
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = Calendar.getInstance().getTimeInMillis();
        // Each rejected tap also moves the clock: taps at 1000, 1200 and 1450 ms all count only
        // once, since 200 and 250 are both under 300.
        if (now - lastItemClickTime < 300L) {
            lastItemClickTime = now;
            return;
        } else
            lastItemClickTime = now;


        final DeviceInfo device = adapter.getItem(position).device;
        // Rows with no device, or a device without a uid, do nothing.
        if (device == null || device.getUid() == null)
            return;

        // Devices of type 16384 open as they are. Any other device missing its name, model,
        // version or OS detail is queried first, and its dialog opens only after a successful query.
        if (device.getStatus() != 16384
                && (device.getName() == null || device.getName().isEmpty()
                || device.getModel() == null || device.getModel().isEmpty()
                || device.getVersion() == null || device.getVersion().isEmpty()
                || device.getAlias() == null)) {
            // The query reports start and result through this callback, which posts progress start
            // and stop messages to uiHandler around the result.
            AppState.getInstance().deviceManager.queryDeviceDetailInfo(device, new ResponseCallback() {
                @Override
                public void onStart() {
                    if (AppState.getInstance().uiHandler != null) {
                        final Message msg = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
                        AppState.getInstance().uiHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onResult(final ResponseCallback.Result result) {
                    if (AppState.getInstance().uiHandler != null) {
                        final Message msg = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
                        AppState.getInstance().uiHandler.sendMessage(msg);
                    }

                    // Here code 0 means the query failed: its message is shown as a toast and no
                    // dialog opens; any other code opens the dialog.
                    if (result.code == 0) {
                        //查询失败
                        if (AppState.getInstance().uiHandler != null) {
                            Message mgsError = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            mgsError.obj = result.message;
                            AppState.getInstance().uiHandler.sendMessage(mgsError);
                            Logger.warn(logTag, "onItemClick(), warning toast: " + mgsError.obj);
                        }
                    } else {
                        // Safe to call from the callback's thread, because showDeviceDialog itself
                        // moves its work onto the UI thread.
                        showDeviceDialog(device);
                    }
                }
            });
        } else {
            showDeviceDialog(device);
        }
    }

    private void showDeviceDialog(final DeviceInfo device) {
        // Without a current activity the tap opens nothing.
        if (AppState.getInstance().currentActivity != null) {
            AppState.getInstance().currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Offline devices get PendingDeviceDialog and online ones DeviceSummaryDialog;
                    // both refresh the list when dismissed, so changes made in the dialog show up.
                    if (!device.isOnline()) {
                        pairingDialog = new PendingDeviceDialog(AppState.getInstance().currentActivity, device);
                        pairingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                refreshDevices();
                            }
                        });
                        AppState.getInstance().pushController.trackEvent(getContext(), "DeviceList", "Click_Pairing");
                    } else {
                        pairingDialog = new DeviceSummaryDialog(getActivity(), AppState.getInstance().uiHandler, device);
                        pairingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                refreshDevices();
                            }
                        });
                        AppState.getInstance().pushController.trackEvent(getContext(), "DeviceList", "Click_Manage");
                    }

                    if (pairingDialog != null) {
                        // The dialog is stored in pairingDialog before showing, so
                        // dismissPairingDialog can close it later.
                        pairingDialog.show();
                    }
                }
            });
        }
    }

    //长按设备列表
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            view = parent.getChildAt(i);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 257 is the one onContextItemSelected looks for to unpair the pressed device.
        menu.add(0, 257, 0, R.string.remove_text);
    }

    //长按出现 "解除配对"
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (257 == item.getItemId()) {
            // The menu info gives the adapter position of the long-pressed row, which picks the
            // device to remove.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            DeviceInfo device = adapter.getItem(info.position).device;
            unpairDevice(device);
            AppState.getInstance().pushController.trackEvent(getContext(), "DeviceList", "Unpair");
        }
        // Returns the superclass result even after handling item 257.
        return super.onContextItemSelected(item);
    }

    private void unpairDevice(DeviceInfo device) {
        // Without a user token, unpairing does nothing.
        if (AppState.getInstance().mainController.getUserToken() != null) {
            //删除设备, 并刷新UI界面
            AppState.getInstance().deviceManager.removeDevice(device, true, DeviceManager.RemoveReason.REMOVE);
            Message msg = handler.obtainMessage(DevicesHandler.MSG_UPDATE_VIEW);
            handler.sendMessage(msg);

            Message warning = AppState.getInstance().uiHandler.obtainMessage(24581);
            warning.arg1 = 1;
            AppState.getInstance().uiHandler.sendMessage(warning);
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_device_button:
                ((ConnectActivity) getActivity()).showDownloadDialog();
                AppState.getInstance().pushController.trackEvent(getContext(), "DeviceList", "Add_Device");
                break;
            case R.id.empty_device_hint_layout:
                //加载设备列表
                AppState.getInstance().deviceManager.loadDevicesAsync(true, new ResponseCallback() {
                    @Override
                    public void onStart() {
                        emptyHintView.setClickable(false);
                    }

                    @Override
                    public void onResult(Result result) {
                        if (result.code == 1) {
                            refreshDevices();
                            emptyHintView.setClickable(true);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Runs all of the fragment's view updates; messages arriving after the fragment has been
     * garbage-collected are dropped.
     */
    private static class DevicesHandler  extends Handler {
        private final WeakReference<DevicesFragment> fragmentRef;
        /**
         * Message codes are local to this handler and do not share its queue with uiHandler's
         * codes.
         */
        public static final int MSG_UPDATE_VIEW = 0x2001;
        public static final int MSG_REMOVE_PAIRING_DIALOG = 0x2002;

        public DevicesHandler(DevicesFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DevicesFragment fragment = fragmentRef.get();

            if (null == fragment) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_VIEW:
                    // Before onCreateView these fields are null, and the whole update is skipped,
                    // including ending a manual refresh.
                    if (fragment.adapter != null && fragment.emptyHintView != null) {
                        if (AppState.getInstance().deviceManager.getAllDevices().size() == 0) {
                            fragment.deviceList.setVisibility(View.INVISIBLE);
                            fragment.emptyHintView.setVisibility(View.VISIBLE);
                        } else {
                            fragment.deviceList.setVisibility(View.VISIBLE);
                            fragment.emptyHintView.setVisibility(View.INVISIBLE);
                            // Items are rebuilt only when devices exist; with none, the old items
                            // stay in the adapter behind the visible hint.
                            fragment.adapter.setItems(AppState.getInstance().deviceManager.buildDeviceListItems(false));
                            fragment.deviceList.invalidate();
                        }

                        // Only while visibleToUser is true does an update change the bar icon;
                        // otherwise the icon is left alone.
                        if (fragment.visibleToUser) {
                            if (AppState.getInstance().deviceManager.getDevicesByPairing(true).size() > 0
                                    && !AppState.getInstance().mainController.isDemoMode()) {
                                UiUtils.setBarIcon(fragment.getActivity(), fragment.moreIcon);
                            } else {
                                UiUtils.setBarIcon(fragment.getActivity(), fragment.addIcon);
                            }
                        }

                        // Ends a pending pull-to-refresh, whatever caused this update.
                        fragment.finishManualRefresh();
                    }
                    break;

                case MSG_REMOVE_PAIRING_DIALOG:
                    // Only a dialog that is still showing is closed; dismissing it also fires its
                    // dismiss listener, which posts another MSG_UPDATE_VIEW.
                    if (fragment.pairingDialog != null && fragment.pairingDialog.isShowing()) {
                        fragment.pairingDialog.dismiss();
                        fragment.pairingDialog = null;

                        if (AppState.getInstance().uiHandler != null) {
                            // After closing the dialog, asks uiHandler to show a dialog with the
                            // unpairing warning text.
                            Message msgUnpair = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.DIALOG_MSG);
                            msgUnpair.obj = AppState.getInstance().application.getString(R.string.unpairing_warning_text);
                            AppState.getInstance().uiHandler.sendMessage(msgUnpair);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
