/*
 * Holds one Setting for each AlertType in an EnumMap, and each one is read from the connect
 * preferences when the manager is built. A change made through setEnabled(true, …) or
 * setEnabledWithThreshold is saved first. If a user token exists and the setting is not the
 * usability switch, the change is then posted as an ALERT_SETTING set request, and a failure is
 * only logged. loadStatus posts a GET, decodes each returned key-value pair into the Setting with
 * the same key and saves it, and blocks the calling thread until the reply handler has finished on
 * a RemoteRequestHandler pool thread.
 */
package com.qihoo.safe.connect.controller;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import qh.connect.Common;
import qh.connect.adm.Adm;
import qh.connect.alert_setting.AlertSetting;

/**
 * The alert switches and the low-disk threshold, kept in the connect preferences and synced with
 * the server's ALERT_SETTING requests, plus the local usability program switch.
 */
public class SettingsManager {
    private static final String TAG = "Connect.SettingsManager";
    /**
     * Starting value of every Setting, not only the threshold: save() writes value for all keys,
     * so a switch such as Malware also stores and sends 1024 under its value key.
     */
    private static final long DEFAULT_THRESHOLD_MB = 1024;

    /**
     * The key is the setting name sent to the server; USABILITY_SWITCH stays on this device.
     */
    public enum AlertType {
        /**
         * key is both the suffix of the two preference names and the KV key matched in
         * parseSetting, so changing it loses the saved state and breaks the server sync for that
         * setting.
         */
        SYSTEM_BOOT_TIME("Boot", R.string.ic_boottime, R.string.boot_time_event),
        LOW_DISK_SPACE("LowDiskSpace", R.string.ic_disk, R.string.disk_event),
        LOW_DISK_SPACE_THRESHOLD("LowDiskSpaceThreshold", 0, R.string.settings_item_low_disk_threshold),
        MALWARE_EVENT("Malware", R.string.ic_virus_scan, R.string.malware_event),
        URL_BLOCKING_EVENT("Phishing", R.string.ic_web_site_locker, R.string.phish_event),
        HIPS_EVENT("Hips", R.string.ic_hips, R.string.hips_event),
        USABILITY_SWITCH("Usability", R.string.ic_setting, R.string.settings_item_usability_program);

        final String key;
        final int iconRes;
        final int titleRes;

        AlertType(String key, int iconRes, int titleRes) {
            this.key = key;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

    public static class Setting {
        private final String key;
        private final int iconRes;
        private final int titleRes;
        private Object extra = null;
        /**
         * Until load() finds a stored preference, a new Setting is on and holds
         * DEFAULT_THRESHOLD_MB.
         */
        private boolean enabled = true;
        private String label = null;
        private long value = DEFAULT_THRESHOLD_MB;

        public Setting(String key, int iconRes, int titleRes) {
            this.key = key;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        /**
         * Saves the setting and, for a server setting while signed in, sends it to the server.
         */
        void apply() {
            // Saving comes before the token check, so a change survives locally when signed out or
            // when the request later fails; nothing rolls it back.
            save();
            String token = AppState.getInstance().mainController.getUserToken();
            if (token == null || key.equals(AlertType.USABILITY_SWITCH.key)) {
                return;
            }
            // Both enabled and value go out for every server setting, whichever one the key
            // actually uses.
            Adm.ClientMessage request = ProtobufHelper.buildSetAlertSettingRequest(token, key, enabled, value);
            RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseCallback() {
                @Override
                public void onResponse(byte[] data) {
                    ResponseCallback.Result result = new ResponseCallback.Result();
                    ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.ALERT_SETTING, result);
                    // Any code other than 1 is only logged; the local state saved above is kept.
                    if (result.code != 1) {
                        Logger.warn(TAG, "set " + key + " failed: " + result.message);
                    }
                }
            });
        }

        void save() {
            PreferencesHelper.putConnectBoolean(AppState.getInstance().application, "pref_k_setting_" + key, enabled);
            PreferencesHelper.putConnectLong(AppState.getInstance().application, "pref_k_setting_value_" + key, value);
        }

        void load() {
            // The current fields serve as defaults, so a setting never saved keeps its constructor
            // values, true and 1024.
            enabled = PreferencesHelper.getConnectBoolean(AppState.getInstance().application, "pref_k_setting_" + key, enabled);
            value = PreferencesHelper.getConnectLong(AppState.getInstance().application, "pref_k_setting_value_" + key, value);
        }

        public String getKey() {
            return key;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public Object getExtra() {
            return extra;
        }

        public void setExtra(Object extra) {
            this.extra = extra;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * @param apply whether to save the new state and send it to the server
         */
        public void setEnabled(boolean apply, Boolean enabled) {
            // Unboxing enabled means a null argument throws NullPointerException before anything
            // is saved.
            this.enabled = enabled;
            if (apply) {
                apply();
            }
        }

        /**
         * Sets the threshold (MB) and the state, then applies them.
         */
        public void setEnabledWithThreshold(boolean enabled, long value) {
            // value is set before setEnabled so that apply() saves and sends the new threshold;
            // setEnabledWithThreshold(false, 2048) stores 2048 and off, then posts both.
            this.value = value;
            setEnabled(true, enabled);
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * The threshold in MB.
         */
        public long getValue() {
            return value;
        }

        public long getCapacity() {
            return value;
        }
    }

    /**
     * EnumMap keeps declaration order, so the constructor and parseSetting visit settings from
     * SYSTEM_BOOT_TIME to USABILITY_SWITCH.
     */
    private final Map<AlertType, Setting> settings = new EnumMap<>(AlertType.class);

    public SettingsManager() {
        for (AlertType type : AlertType.values()) {
            Setting setting = new Setting(type.key, type.iconRes, type.titleRes);
            // The icons are icon-font glyphs.
            setting.setExtra(1);
            setting.load();
            settings.put(type, setting);
        }
    }

    public Setting getSetting(AlertType type) {
        return settings.get(type);
    }

    /**
     * Reads the alert settings from the server (ALERT_SETTING GET) and saves them. Returns once the
     * reply is handled, so a caller off the main thread (LoadInfoTask) refreshes with these values.
     */
    public void loadStatus(final ResponseCallback callback) {
        if (callback != null) {
            // onStart is called on the caller's thread before the request is sent; onResult later
            // comes from the pool thread.
            callback.onStart();
        }
        Adm.ClientMessage request = ProtobufHelper.buildGetAlertSettingRequest(AppState.getInstance().mainController.getUserToken());
        // countDown is the last step of the reply handler, so by the time loadStatus returns the
        // settings are saved and callback.onResult has run.
        final CountDownLatch done = new CountDownLatch(1);
        RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] data) {
                ResponseCallback.Result result = new ResponseCallback.Result();
                Adm.ServerMessage response = ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.ALERT_SETTING, result);
                // Any other code leaves every Setting untouched but still reaches
                // callback.onResult.
                if (result.code == 1) {
                    for (Common.KV kv : response.getAlertSettingCtx().getKvsList()) {
                        // Each pair is parsed on its own, so one undecodable value is logged and
                        // the remaining pairs still apply.
                        try {
                            parseSetting(kv);
                        } catch (Exception e) {
                            Logger.warn(TAG, "bad setting " + kv.getKey() + ": " + e);
                        }
                    }
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and loadStatus returns without waiting, and the
            // reply may still update the settings afterwards.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Finds the Setting whose key equals the pair's key and decodes the value bytes with the
     * message type for that key; a key matching no Setting does nothing.
     */
    private void parseSetting(Common.KV kv) throws Exception {
        for (Setting setting : settings.values()) {
            if (setting.key.equals(kv.getKey())) {
                switch (setting.key) {
                    case "LowDiskSpace":
                        setting.enabled = AlertSetting.LowDiskSpace.parseFrom(kv.getValue()).getOn();
                        break;
                    case "LowDiskSpaceThreshold":
                        // The threshold lands in the LowDiskSpaceThreshold setting's value, not in
                        // LowDiskSpace, whose pair only carries the on flag.
                        setting.value = AlertSetting.LowDiskSpaceThreshold.parseFrom(kv.getValue()).getMB();
                        break;
                    case "Boot":
                        setting.enabled = AlertSetting.Boot.parseFrom(kv.getValue()).getOn();
                        break;
                    case "Malware":
                        setting.enabled = AlertSetting.Malware.parseFrom(kv.getValue()).getOn();
                        break;
                    case "Phishing":
                        setting.enabled = AlertSetting.Phishing.parseFrom(kv.getValue()).getOn();
                        break;
                    case "Hips":
                        setting.enabled = AlertSetting.Hips.parseFrom(kv.getValue()).getOn();
                        break;
                    // Among the known keys only "Usability" reaches here; returning skips save(),
                    // so the local switch is never overwritten from the server.
                    default:
                        return;
                }
                setting.save();
            }
        }
    }
}
