/*
 * Shows the conversation list from the scan controller, switches to an empty hint when the list is
 * empty, and supports pull-to-refresh and removal from a context menu. Changes go through
 * notifyDevicesChanged, which posts message 12289 to ManageHandler. Handling that message re-reads
 * the list, updates the adapter and visibility, and ends a manual refresh. onRefresh either ends
 * at once when there is no user token or forwards a request to the app's UI handler and leaves the
 * spinner running until the next list update.
 */
package com.qihoo.safe.connect.fragment;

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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.ConversationListAdapter;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.listener.ManageItemClickListener;
import com.qihoo.safe.connect.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class ManageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private final String TAG = "Connect.ManageFragment";

    private LinearLayout emptyHintLayout;
    private ListView deviceListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ConversationListAdapter deviceAdapter;

    private long lastRefreshTime = 0;
    /**
     * Set when a pull-to-refresh starts. finishRefresh checks it, so only a refresh started here
     * stops the spinner.
     */
    private boolean manualRefreshing;

    private Handler handler;

    /**
     * Holds the fragment weakly, so queued messages do not keep the fragment alive. Once it has
     * been collected, messages are dropped.
     */
    private static class ManageHandler extends Handler {
        private final WeakReference<ManageFragment> fragmentRef;

        public ManageHandler(ManageFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ManageFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 12289:
                    List<MessageManager.DeviceItem> deviceList =
                        AppState.getInstance().scanController.getConversationList(null);
                    // Before onCreateView the adapter is null and the message is ignored,
                    // including its finishRefresh call.
                    if (fragment.deviceAdapter != null) {
                        fragment.deviceAdapter.updateItems((deviceList));
                        // An empty list hides the list, shows the hint and disables
                        // pull-to-refresh, matching the check in onCreateView.
                        if (deviceList.size() == 0) {
                            fragment.deviceListView.setVisibility(View.INVISIBLE);
                            fragment.emptyHintLayout.setVisibility(View.VISIBLE);
                            fragment.swipeRefreshLayout.setEnabled(false);
                        } else {
                            fragment.deviceListView.setVisibility(View.VISIBLE);
                            fragment.emptyHintLayout.setVisibility(View.INVISIBLE);
                            fragment.swipeRefreshLayout.setEnabled(true);
                        }
                        fragment.finishRefresh();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public ManageFragment() {
        // The handler is created with the fragment, so it binds to the looper of the thread that
        // constructs it, and list updates run on that thread.
        handler = new ManageHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frame_manage_list, container, false);

        deviceListView = (ListView) rootView.findViewById(R.id.manage_device_listview);
        List<MessageManager.DeviceItem> deviceList =
            AppState.getInstance().scanController.getConversationList(null);
        deviceAdapter = new ConversationListAdapter(getActivity(), deviceList, this);
        deviceListView.setAdapter(deviceAdapter);
        ManageItemClickListener listener =
            new ManageItemClickListener(getActivity(), AppState.getInstance().uiHandler);
        deviceListView.setOnItemClickListener(listener);
        registerForContextMenu(deviceListView);

        emptyHintLayout =
            (LinearLayout) rootView.findViewById(R.id.empty_message_hint_layout);

        swipeRefreshLayout =
            (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.title_bar_color),
            ContextCompat.getColor(getContext(), R.color.title_bar_color),
            ContextCompat.getColor(getContext(), R.color.title_bar_color));

        if (deviceList.size() == 0) {
            deviceListView.setVisibility(View.GONE);
            emptyHintLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            deviceListView.setVisibility(View.VISIBLE);
            emptyHintLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(true);
        }
        return rootView;
    }

    /**
     * Reloads conversations in the scan controller and posts the list-update message when any
     * result arrives. The result code is not checked.
     */
    public void reloadDevices() {
        AppState.getInstance().scanController
            .loadConversation(AppState.getInstance().application, null,
                new ResponseCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(Result result) {
                        notifyDevicesChanged();
                    }
                });

    }

    public void notifyDevicesChanged() {
        Message msg = handler.obtainMessage(12289);
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        Logger.info(TAG, "onRefresh");
        // Without a user token the refresh ends at once. The flag is set only so that
        // finishRefresh stops the spinner.
        if (AppState.getInstance().mainController.getUserToken() == null) {
            manualRefreshing = true;
            finishRefresh();
        } else {
            // The request goes to the app's UI handler as message 24580 with arg1 set to 1. The
            // flag is set only when that message is sent.
            if (AppState.getInstance().uiHandler != null) {
                Message msg = AppState.getInstance().uiHandler
                    .obtainMessage(24580);
                msg.arg1 = 1;
                AppState.getInstance().uiHandler.sendMessage(msg);
                manualRefreshing = true;
            }
        }
    }

    private void finishRefresh() {
        Logger.info(TAG, "finishManualRefresh: " + manualRefreshing);
        // The flag is cleared first, so repeated calls are no-ops. The spinner is reset only when
        // isRefreshing() also returns true.
        if (manualRefreshing) {
            manualRefreshing = false;
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 513, 0, R.string.remove_text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 513 is the "remove" context menu item
        if (513 == item.getItemId()) {
            AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The long-pressed row's position indexes the adapter to find the item.
            MessageManager.DeviceItem deviceData = deviceAdapter.getItem(info.position);
            removeDevice(deviceData);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Does nothing when the device manager has no entry for the item's uid. Otherwise it marks the
     * device untrusted, drops its conversation, queues a list refresh and saves the device through
     * updateDevice. The list is re-read when the queued message is handled, not inside this call.
     */
    private void removeDevice(MessageManager.DeviceItem deviceData) {
        DeviceInfo deviceInfo = AppState.getInstance().deviceManager.getDevice(deviceData.uid);
        if (deviceInfo != null) {
            AppState.getInstance().pushController
                .trackEvent(getContext(), "ManageList", "Remove");
            deviceInfo.setTrusted(false);
            AppState.getInstance().scanController.removeConversation(deviceInfo.getUid());
            notifyDevicesChanged();
            AppState.getInstance().deviceManager.updateDevice(deviceInfo, false);
        }
    }
}
