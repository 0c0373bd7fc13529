/*
 * Builds the settings screen: a profile header, a list of notification settings, and a general
 * group with a usability switch and an About row. Taps reach SettingClickListener, which toggles
 * switch rows, opens CapacityDialogFragment for the threshold row, or starts the About screen.
 * refreshUserInfo and refreshNotifications post messages to UiHandler, so the view updates happen
 * later in handleMessage. Notification rows come from buildDefaultSettings, whose item list
 * depends on the highest protocol version among online devices. The capacity dialog saves the new
 * threshold and then calls back into its owner fragment to refresh the rows.
 */
package com.qihoo.safe.connect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.AboutActivity;
import com.qihoo.safe.connect.activity.ModifyProfileActivity;
import com.qihoo.safe.connect.common.PlainSettingsItemView;
import com.qihoo.safe.connect.common.RoundedImageView;
import com.qihoo.safe.connect.common.SettingItemLayout;
import com.qihoo.safe.connect.common.SettingsGroupLayout;
import com.qihoo.safe.connect.common.SubSettingsItemView;
import com.qihoo.safe.connect.common.SwitchSettingsItemView;
import com.qihoo.safe.connect.controller.AccountInfo;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.SettingsManager;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Iterator;

public class SettingsFragment extends Fragment{

    private static final String TAG = "Connect.SettingsFragment";
    /**
     * Message codes read by UiHandler.handleMessage; each public refresh method posts one of these
     * instead of touching views directly.
     */
    private static final int MSG_REFRESH_USER_INFO = 49153;
    private static final int MSG_REFRESH_NOTIFICATIONS = 49154;
    /**
     * Request code for ModifyProfileActivity; the result comes back through onActivityResult
     * below.
     */
    private static final int REQUEST_MODIFY_PROFILE = 4096;

    private SettingsGroupLayout notificationGroup;
    private LinearLayout notificationList;
    private SettingsGroupLayout generalGroup;
    private RoundedImageView userIcon;
    private TextView userName;
    private TextView userPhone;
    private Context context;
    private UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();
    /**
     * Time in milliseconds of the last click that was accepted, used by the 300 ms debounce in
     * SettingClickListener.
     */
    private long lastClickTime = 0L;

    private SettingClickListener clickListener = new SettingClickListener();
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new UiHandler(this);
    /**
     * The same Integer object is set as the About row's tag in setupGeneralItems, and the click
     * listener compares tags against this object by identity.
     */
    private final Integer aboutTag = 1;

    private class SettingClickListener implements SettingItemLayout.OnSettingClickListener {

        @Override
        public void onSettingClick(View clickedView) {
            // lastClickTime changes only when a click is accepted. With clicks at 1000, 1200 and
            // 1350 ms, the second is dropped (200 < 300) and the third is accepted (1350 - 1000 =
            // 350).
            long time = Calendar.getInstance().getTimeInMillis();
            if (time - lastClickTime < 300) {
                return;
            }
            lastClickTime = time;

            if (clickedView instanceof SwitchSettingsItemView) {
                SwitchSettingsItemView switchSettingsItemView = (SwitchSettingsItemView) clickedView;
                // The switch is toggled before the analytics event is sent, so the event follows
                // the change already made to the row.
                switchSettingsItemView.toggle();

                String name = null;
                String key = switchSettingsItemView.getSettingsContainer().getKey();
                // Maps each of the five known setting keys to the event name sent to trackEvent.
                if (key.equals("Boot")){
                    name = "System_Startup";
                } else if (key.equals("Malware")){
                    name = "Malware_Activity";
                } else if (key.equals("Phishing")){
                    name = "Risky_Website_Visit";
                } else if (key.equals("LowDiskSpace")){
                    name = "Low_Disk_Space";
                } else if (key.equals("Hips")){
                    name = "Hips_Activity";
                }
                AppState.getInstance().pushController.trackEvent(context, "Settings", name);
            } else if (clickedView instanceof SubSettingsItemView) {
                SubSettingsItemView subSettingsItemView = (SubSettingsItemView) clickedView;
                // updateNotificationItems creates SubSettingsItemView only for
                // LOW_DISK_SPACE_THRESHOLD, so this dialog always edits the low-disk threshold,
                // starting from the container's current capacity.
                showCapacityDialog(subSettingsItemView.getSettingsContainer().getCapacity());
            } else if(clickedView.getTag() != null
                    && (clickedView.getTag() instanceof Integer)
                    && clickedView.getTag() == aboutTag){
                AppState.getInstance().pushController.trackEvent(context, "Settings","About");
                openAboutActivity();
            }
        }
    }

    /**
     * Refreshes rows in place without rebuilding them; children that are not SettingItemLayout are
     * skipped.
     */
    private static void refreshChildItems(ViewGroup group) {
        for(int i=0; i<group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            if (child instanceof SettingItemLayout) {
                ((SettingItemLayout)child).refresh();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frame_settings, container, false);
        // Cached so that bindViews, the click listeners and the dialog's analytics call can use it
        // later.
        context = getContext();
        bindViews(view);
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Logger.debug(TAG, "onViewStateRestored() : update language");
        // Runs after onCreateView, so the views from bindViews exist when the posted refresh is
        // handled.
        super.onViewStateRestored(savedInstanceState);
        // update language...
        refreshNotifications();
    }

    /**
     * Looks up the header views and the setting groups, wires the profile click, and fills the
     * rows. The header fields must be assigned before refreshUserInfo so that the handler finds
     * them non-null.
     */
    private void bindViews(View view) {
        notificationGroup = ((SettingsGroupLayout) view.findViewById(R.id.frame_settings_notification));
        notificationList = (LinearLayout) view.findViewById(R.id.frame_settings_notification_list);
        generalGroup = ((SettingsGroupLayout) view.findViewById(R.id.frame_settings_general));

        userIcon = (RoundedImageView) view.findViewById(R.id.settings_user_icon);
        userName = (TextView) view.findViewById(R.id.settings_user_name);
        userPhone = (TextView) view.findViewById(R.id.settings_user_phone_number);
        userIcon.setStroke(false);
        // Only posts a message; the avatar and text are filled in when UiHandler handles it.
        refreshUserInfo();

        View userInfoView = view.findViewById(R.id.settings_user_info);
        userInfoView.setOnTouchListener(touchListener);
        userInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.getInstance().pushController.trackEvent(context, "Settings","Edit_Profile");
                // With no user token, the profile editor is not opened; reauthentication starts
                // instead.
                if (AppState.getInstance().mainController.getUserToken() == null) {
                    AppState.getInstance().mainController.reauthenticate(getActivity(), new ResponseCallback() {
                        @Override
                        public void onStart() {
                            if (AppState.getInstance().uiHandler != null) {
                                // Asks the application-wide dialog handler to show a progress
                                // indicator when reauthentication starts. It is skipped if that
                                // handler is not set. onResult does nothing here.
                                Message message = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
                                AppState.getInstance().uiHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onResult(Result result) {

                        }
                    });
                } else {
                    Intent intent = new Intent(getActivity(), ModifyProfileActivity.class);
                    // Started from the fragment with REQUEST_MODIFY_PROFILE, so the result reaches
                    // this fragment's onActivityResult first.
                    startActivityForResult(intent, REQUEST_MODIFY_PROFILE);
                }
            }
        });

        // Fills the notification list and adds the usability switch and About rows to the general
        // group.
        setupGeneralItems(view);

        // Visible at first; a later MSG_REFRESH_NOTIFICATIONS may hide it, depending on login
        // state and the connected products.
        notificationGroup.setVisibility(View.VISIBLE);

        ((ImageView) view.findViewById(R.id.settings_user_edit_btn)).setImageDrawable(
                IconFont.createSmallIcon(context, R.string.ic_arrow_next,
                        ContextCompat.getColor(context, R.color.colorIconAlphaB2)));
    }

    /**
     * Returns the highest protocol version among online devices, with 1.0 as the floor. Offline
     * devices, empty version strings and strings that do not parse as floats are ignored. For
     * example, online "1.0" and "2.1" plus offline "3.0" give 2.1. With no device manager, the
     * result is 1.0.
     */
    private float getMaxDeviceVersion() {
        float _maxVersion = 1.0f;

        if(AppState.getInstance().deviceManager == null) {
            return _maxVersion;
        }

        for (DeviceInfo device : AppState.getInstance().deviceManager.getAllDevices()) {
            if (device.isOnline()) {
                try {
                    // A version that fails to parse throws NumberFormatException; it is logged,
                    // and the loop moves on to the next device.
                    if (!device.getProtocolVersion().isEmpty() && Float.valueOf(device.getProtocolVersion()) > _maxVersion) {
                        _maxVersion = Float.valueOf(device.getProtocolVersion());
                    }
                } catch (Exception e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
            }
        }

        return _maxVersion;
    }

    /**
     * Safe to call from any thread that can reach the handler, because the actual view update runs
     * in UiHandler.
     */
    public void refreshUserInfo() {
        Message msg = handler.obtainMessage(MSG_REFRESH_USER_INFO);
        handler.sendMessage(msg);
    }

    /**
     * Does nothing before bindViews has set notificationList. Otherwise it discards all current
     * rows and creates one row per pair, in array order.
     */
    private void updateNotificationItems(final Pair<SettingsManager.AlertType, Boolean>[] items) {
        if (notificationList == null) {
            return;
        }

        notificationList.removeAllViews();

        for (int i = 0; i < items.length; ++i) {
            Pair<SettingsManager.AlertType, Boolean> item = items[i];
            SettingItemLayout v;
            // Every alert type becomes an on/off switch, except the disk threshold, which becomes
            // a sub-item that opens the capacity dialog.
            switch (item.first) {
                case URL_BLOCKING_EVENT:
                case LOW_DISK_SPACE:
                case MALWARE_EVENT:
                case SYSTEM_BOOT_TIME:
                case HIPS_EVENT:
                    v = new SwitchSettingsItemView(context);
                    break;
                case LOW_DISK_SPACE_THRESHOLD:
                    v = new SubSettingsItemView(context);
                    break;
                default:
                    v = new SwitchSettingsItemView(context);
                    break;
            }

            // Each row is bound to the setting object held by statusController for its alert type,
            // along with the pair's Boolean. All rows share the same click listener.
            v.bind(AppState.getInstance().statusController.getSetting(item.first), item.second);
            v.setOnSettingClickListener(clickListener);
            notificationList.addView(v);
        }
    }

    /**
     * Returns 0 when the list view is not bound yet, which forces a rebuild on the next
     * notification refresh.
     */
    private int getNotificationItemCount() {
        if (notificationList != null) {
            return notificationList.getChildCount();
        }
        return 0;
    }

    /**
     * Builds the notification rows to show as (alert type, flag) pairs. The list differs only in
     * whether HIPS_EVENT is present and in URL_BLOCKING_EVENT's flag.
     */
    private Pair<SettingsManager.AlertType, Boolean>[] buildDefaultSettings() {
        Pair<SettingsManager.AlertType, Boolean>[] items;
        // Any online device with a protocol version above 1.0, such as 1.5, selects the six-item
        // list; otherwise five items are used. UiHandler uses the change in length to decide when
        // to rebuild.
        if (getMaxDeviceVersion() > 1.0f) {
            items = new Pair[] {
                    new Pair<>(SettingsManager.AlertType.SYSTEM_BOOT_TIME, true),
                    new Pair<>(SettingsManager.AlertType.LOW_DISK_SPACE, false),
                    new Pair<>(SettingsManager.AlertType.LOW_DISK_SPACE_THRESHOLD, true),
                    new Pair<>(SettingsManager.AlertType.MALWARE_EVENT, true),
                    new Pair<>(SettingsManager.AlertType.URL_BLOCKING_EVENT, true),
                    new Pair<>(SettingsManager.AlertType.HIPS_EVENT, false),
            };
        } else {
            items = new Pair[] {
                    new Pair<>(SettingsManager.AlertType.SYSTEM_BOOT_TIME, true),
                    new Pair<>(SettingsManager.AlertType.LOW_DISK_SPACE, false),
                    new Pair<>(SettingsManager.AlertType.LOW_DISK_SPACE_THRESHOLD, true),
                    new Pair<>(SettingsManager.AlertType.MALWARE_EVENT, true),
                    new Pair<>(SettingsManager.AlertType.URL_BLOCKING_EVENT, false),
            };
        }

        return items;
    }

    private void setupGeneralItems(View view) {
        updateNotificationItems(buildDefaultSettings());

        SwitchSettingsItemView switchSettingsItemView = new SwitchSettingsItemView(context);
        // The usability switch lives in the general group, so it is refreshed there and never
        // rebuilt by updateNotificationItems.
        switchSettingsItemView.bind(AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH), true);
        switchSettingsItemView.setOnSettingClickListener(clickListener);
        generalGroup.addView(switchSettingsItemView);


        PlainSettingsItemView aboutItemView = new PlainSettingsItemView(context);
        aboutItemView.bindResources(R.drawable.icon_setting_info_event, R.string.settings_item_about, false);
        aboutItemView.setOnSettingClickListener(clickListener);
        // This tag is what lets SettingClickListener tell the About row apart from the setting
        // rows.
        aboutItemView.setTag(aboutTag);
        generalGroup.addView(aboutItemView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppState.getInstance().currentActivity != null) {
            AppState.getInstance().currentActivity.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts a refresh that updates group visibility and either rebuilds or refreshes the rows; the
     * capacity dialog calls this after saving.
     */
    public void refreshNotifications() {
        Message msg = handler.obtainMessage(MSG_REFRESH_NOTIFICATIONS);
        handler.sendMessage(msg);
    }

    /**
     * Only one capacity dialog is kept under the "dialog" tag. Any existing one is removed in the
     * same transaction, and onPause finds the dialog by that tag.
     */
    private void showCapacityDialog(long capacity) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment oldDialog = getFragmentManager().findFragmentByTag("dialog");
        if (oldDialog != null) {
            transaction.remove(oldDialog);
        }
        // Adding to the back stack lets Back reverse the transaction that shows the dialog.
        transaction.addToBackStack(null);

        // The fragment passes itself as owner so the dialog can trigger refreshNotifications after
        // saving.
        CapacityDialogFragment dialogFragment = CapacityDialogFragment.newInstance(capacity, this);
        dialogFragment.show(transaction, "dialog");
    }

    private void openAboutActivity() {
        getActivity().startActivity(new Intent(getActivity(), AboutActivity.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Close the capacity dialog if it is still shown
        DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Spinner adapter for the capacity units. It tracks the selected index itself so the drop-down
     * can highlight that entry.
     */
    private static final class UnitSpinnerAdapter extends ArrayAdapter<String> {

        /**
         * Index order matters: selectedIndex, setUnit and getUnit all go by position in this
         * array.
         */
        private static String[] units = new String[] {"MB", "GB", "TB"};
        private int selectedIndex;

        public UnitSpinnerAdapter(Context context) {
            super(context, R.layout.settings_unit_spinner_item, units);
        }

        public void setUnit(String unit) {
            this.selectedIndex = indexOfUnit(unit);
        }

        public String getUnit() {
            return units[selectedIndex];
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * The match ignores case, and an unknown unit falls back to index 0. For example, "gb"
         * gives 1 and "KB" gives 0 (MB).
         */
        private int indexOfUnit(String unit) {
            for (int i = 0; i < units.length; ++i) {
                if (units[i].equalsIgnoreCase(unit)) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            ((TextView)v).setTextColor(position == selectedIndex ? 0xFF02BBDC : 0xFF585858);
            return v;
        }
    }

    public static class CapacityDialogFragment extends DialogFragment {

        /**
         * Set only in newInstance; it is not stored in the arguments Bundle.
         */
        private SettingsFragment owner;

        /**
         * The initial capacity goes into the arguments Bundle under "capacity", where
         * onCreateDialog reads it back.
         */
        public static CapacityDialogFragment newInstance(long initialValue, SettingsFragment owner) {
            CapacityDialogFragment f = new CapacityDialogFragment();

            Bundle args = new Bundle();
            args.putLong("capacity", initialValue);
            f.setArguments(args);

            f.owner = owner;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View contentView = inflater.inflate(R.layout.settings_capacity_dialog, null, false);

            // The Dialog is subclassed so the custom layout is set in onCreate, after the title
            // feature is removed. requestWindowFeature must come before setContentView.
            final Dialog dialog = new Dialog(getActivity()) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setContentView(contentView);
                    // The transparent window background lets the layout's own background and shape
                    // show.
                    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
            };

            // formatCapacity splits the stored number into a display value (first) and a unit
            // string (second), which fill the text field and the spinner.
            Pair<String, String> capacity = UiUtils.formatCapacity(getArguments().getLong("capacity"), 2);
            final EditText capacityEdit = (EditText) contentView.findViewById(R.id.capacity_edit);
            capacityEdit.setText(capacity.first);
            // Puts the cursor after the prefilled value.
            capacityEdit.setSelection(capacityEdit.getText().length());

            Spinner unitSpinner = (Spinner) contentView.findViewById(R.id.capacity_unit);
            final UnitSpinnerAdapter unitAdapter = new UnitSpinnerAdapter(getActivity());
            unitSpinner.setOnTouchListener(new UiUtils.TouchFeedback());
            unitSpinner.setAdapter(unitAdapter);
            unitAdapter.setUnit(capacity.second);
            // setUnit must run before setSelection so that the adapter's highlight and the
            // spinner's selection start on the same index.
            unitSpinner.setSelection(unitAdapter.getSelectedIndex());
            unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Keeps the adapter's index in sync with the spinner, because getUnit in the
                    // set handler reads the adapter, not the spinner.
                    unitAdapter.setSelectedIndex(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Accepts an edit only if the resulting text is at most three integer digits,
            // optionally followed by a dot and at most one fractional digit.
            capacityEdit.setFilters(new InputFilter[]{new InputFilter() {
                final int maxIntegerDigits = 3;
                final int maxFractionDigits = 1;
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    StringBuilder builder = new StringBuilder(dest);
                    // Builds the text as it would read after the edit: dest with the range
                    // dstart..dend replaced by the new characters.
                    builder.replace(dstart, dend, source.subSequence(start, end).toString());
                    // Every part of the pattern is optional, so "", "12", "123.4" and "." pass,
                    // while "1234" and "12.34" fail.
                    if (!builder.toString().matches(
                            "(([0-9]{1})([0-9]{0,"+(maxIntegerDigits-1)+"})?)?(\\.[0-9]{0,"+maxFractionDigits+"})?"
                    )) {
                        // A rejected deletion has an empty source; returning the deleted span puts
                        // it back. For example, removing the dot from "123.4" would give "1234",
                        // so the dot stays.
                        if (source.length() == 0) {
                            return dest.subSequence(dstart, dend);
                        }
                        return "";
                    }
                    // Returning null accepts the edit unchanged; returning "" drops the inserted
                    // text.
                    return null;
                }
            }});

            final View setButton = contentView.findViewById(R.id.dialog_set_button);
            View cancelButton = contentView.findViewById(R.id.dialog_cancel_button);
            setButton.setOnTouchListener(new UiUtils.TouchFeedback());
            cancelButton.setOnTouchListener(new UiUtils.TouchFeedback());
            setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the value is checked, so invalid input is only
                    // logged and is not shown to the user.
                    dialog.dismiss();
                    String string = capacityEdit.getText().toString();
                    String unit = unitAdapter.getUnit();
                    // The typed number and the chosen unit are turned back into one capacity
                    // value; UiUtils does the conversion.
                    long capacity = UiUtils.parseCapacity(string, unit);
                    // Only a positive value enables the threshold and saves it. The owner then
                    // refreshes so the row shows the new value.
                    if (capacity > 0) {
                        AppState.getInstance().pushController.trackEvent(owner.context, "Settings", "Set_Low_Disk_Threshold");
                        AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.LOW_DISK_SPACE_THRESHOLD).setEnabledWithThreshold(true, capacity);
                        owner.refreshNotifications();
                    } else {
                        Logger.error(TAG, "invalid capacity " + string + "/" + unit);
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            return dialog;
        }
    }

    /**
     * Runs the fragment's refresh messages. Because it holds only a weak reference, pending
     * messages do not keep a destroyed fragment alive.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<SettingsFragment> fragmentRef;

        public UiHandler(SettingsFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<SettingsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the fragment has been garbage-collected, the message is dropped.
            SettingsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            switch(msg.what) {
                case MSG_REFRESH_USER_INFO: {
                    AccountInfo accountInfo = AppState.getInstance().mainController.getUserInfo();
                    Drawable defaultAvatar;
                    // The account avatar is used only when it exists with a positive intrinsic
                    // size; otherwise the bundled portrait drawable is shown.
                    if ((accountInfo.getAvatar() != null) && (fragment.userIcon != null) &&
                            (accountInfo.getAvatar().getIntrinsicHeight() > 0) && (accountInfo.getAvatar().getIntrinsicWidth() > 0)) {
                        defaultAvatar = accountInfo.getAvatar();
                    } else {
                        defaultAvatar = AppState.getInstance().application.getResources()
                                .getDrawable(R.drawable.icon_btn_protrait);
                    }
                    if (fragment.userIcon != null) {
                        fragment.userIcon.setImageDrawable(defaultAvatar);
                    }
                    // The name field shows the account's token string, and only when that token is
                    // non-null.
                    if ((accountInfo.getToken() != null) && (fragment.userName != null)) {
                        fragment.userName.setText(accountInfo.getToken());
                    }
                    if (fragment.userPhone != null) {
                        // The second line shows the phone number or the email, depending on how
                        // the user signed in. A blank value shows the generic account label, and
                        // other auth types leave the text unchanged.
                        switch (AppState.getInstance().mainController.getAuthType()) {
                            case AUTH_BY_PHONE:
                                if (accountInfo.getFullPhoneNumber() == null || accountInfo.getFullPhoneNumber().isEmpty()) {
                                    fragment.userPhone.setText(R.string.user_profile_360_account);
                                } else {
                                    fragment.userPhone.setText(accountInfo.getFullPhoneNumber());
                                }
                                break;
                            case AUTH_BY_EMAIL:
                                if (accountInfo.getEmail() == null || accountInfo.getEmail().isEmpty()) {
                                    fragment.userPhone.setText(R.string.user_profile_360_account);
                                } else {
                                    fragment.userPhone.setText(accountInfo.getEmail());
                                }
                                break;
                        }
                    }
                    break;
                }
                case MSG_REFRESH_NOTIFICATIONS:
                    if (fragment.notificationGroup != null) {
                        // When logged in, the group is shown. When not logged in, it is hidden if
                        // devices exist and none is a PC safe product, and shown if there are no
                        // devices.
                        if (AppState.getInstance().mainController.isLoggedIn()) {
                            fragment.notificationGroup.setVisibility(View.VISIBLE);
                        } else {
                            if (AppState.getInstance().deviceManager.getAllDevices().size() > 0) {
                                fragment.notificationGroup.setVisibility(View.GONE);

                                for (DeviceInfo info : AppState.getInstance().deviceManager.getAllDevices()) {
                                    if (info != null && (info.getProduct() == DeviceInfo.Product.PRODUCT_PCSAFE)) {
                                        fragment.notificationGroup.setVisibility(View.VISIBLE);
                                        break;
                                    }
                                }
                            } else {
                                fragment.notificationGroup.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    Pair<SettingsManager.AlertType, Boolean>[] items = fragment.buildDefaultSettings();
                    // A different count means the item list has changed, for example from 5 to 6
                    // after a newer device comes online, so the rows are rebuilt. Otherwise the
                    // existing rows only re-read their settings.
                    if (fragment.getNotificationItemCount() != items.length) {
                        fragment.updateNotificationItems(items);
                    } else {
                        refreshChildItems(fragment.notificationList);
                    }
                    // General rows are never rebuilt here, only refreshed, and only once bindViews
                    // has set the group.
                    if (fragment.generalGroup != null) {
                        refreshChildItems(fragment.generalGroup);
                    }
                    break;
            }
        }
    }
}
