/*
 * Manages the signed-in account: it restores the saved login identity from encrypted preferences
 * and a profile content provider, checks it with the server, and otherwise sends the user to the
 * login, getting-started or password screens. Credentials typed during sign-in sit in pendingAuth
 * until refreshPendingAuth copies them into userInfo and persists them, while authType records
 * whether phone or email is the current identity. Server calls go through RemoteRequestHandler
 * with ResponseListener callbacks, and several methods wrap them in waits on a Result monitor that
 * block the calling thread for up to 30 seconds. Logout clears the persisted identity, reports
 * devices as changed and starts login again. Activities register Handlers so broadcastLogout can
 * ask them to finish.
 */
package com.qihoo.safe.connect.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectActivity;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.LoginActivity;
import com.qihoo.safe.connect.activity.PasswordActivity;
import com.qihoo.safe.connect.activity.SplashActivity;
import com.qihoo.safe.connect.activity.UserPasswordActivity;
import com.qihoo.safe.connect.controller.auth.Authenticator;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.provider.ProfileProvider;
import com.qihoo.safe.connect.service.TimerService;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.SimpleCrypto;
import com.qihoo.safe.connect.util.UiUtils;
import com.qihoo.safe.connect.wizard.GettingStart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import qh.connect.adm.Adm;

/**
 * Holds login state shared between callers, the threads started by login and completeLogin, and
 * server response callbacks; only loggedIn and loginInProgress are volatile.
 */
public class AuthController {

    private static final String TAG = "Connect.AuthController";

    /**
     * Maps each registered Activity to the Handler that receives FINISH_SELF_MSG in
     * broadcastLogout; entries stay until unregisterActivityHandler or broadcastLogout removes
     * them.
     */
    private Map<Activity, Handler> activityHandlers = new HashMap<>();
    /**
     * Replaced by a fresh AccountInfo in rememberLastAccount and resetUserInfo, so a reference
     * obtained earlier from getUserInfo no longer reflects later changes.
     */
    private AccountInfo userInfo = new AccountInfo();
    /**
     * Taken from the "last_login" column and overwritten for every profile row read, so it ends
     * with the last row's value.
     */
    public int lastLoginTime;
    /**
     * Filled from the "devices" column only while still 0, so the first row with a non-zero count
     * wins.
     */
    public int deviceCount;
    /**
     * Only ever incremented; nothing in the controller resets it.
     */
    private int attemptCount = 0;
    /**
     * A single thread runs saveProfile tasks in submission order, so one call's delete-then-insert
     * finishes before the next call's begins.
     */
    private Executor dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs loginWithPassword work, which can block up to 30 seconds; calls are handled one at a
     * time.
     */
    private Executor requestExecutor = Executors.newSingleThreadExecutor();
    /**
     * The last* fields are filled at logout by rememberLastAccount and passed to LoginActivity as
     * extras so the form can be prefilled.
     */
    public String lastCountryCode = null;
    public String lastPhoneNumber = null;
    public String lastEmail = null;
    /**
     * Set from the registration status reply; when true, completeLogin skips the server profile
     * fetch.
     */
    private boolean newAccount = false;
    /**
     * The pending account text (formatted phone or email) for which a confirmation code was last
     * requested; promptPassword skips a new request when it matches, and the value is mirrored in
     * "pref_k_pre_phone_number".
     */
    public String prePhoneNumber = null;
    /**
     * Written on the login and completeLogin threads and read by other threads, hence volatile.
     */
    private volatile boolean loggedIn = false;
    /**
     * Monitor for waitForProfile; notified by notifyProfileLoaded and once per row in
     * loadProfileFromProvider.
     */
    private Object profileLock = new Object();
    /**
     * Keeps startLoginScreen from launching a second login screen; set there and cleared only by
     * completeLogin or resetLoginInProgress.
     */
    private volatile boolean loginInProgress = false;
    private boolean demoMode;
    /**
     * Lets the first password screen always run its counter (skip_time_counter false); later
     * screens decide from prePhoneNumber.
     */
    private boolean passwordPromptShown = false;
    private AuthListener listener;
    /**
     * Credentials typed during sign-in that are not yet applied to userInfo; reads of
     * getPendingAccount and the request builders use it.
     */
    private Authenticator.AuthCredentials pendingAuth = new Authenticator.AuthCredentials();
    /**
     * authType is the identity in use and becomes AUTH_NOTHING at logout; lastAuthType changes
     * only through setAuthType, so it keeps the type used before logout.
     */
    private AuthType authType = AuthType.AUTH_NOTHING;
    private AuthType lastAuthType = AuthType.AUTH_NOTHING;

    public AuthController() {
        passwordPromptShown = false;
        // The preference defaults to true, so a first launch with nothing stored starts in demo
        // mode.
        demoMode = PreferencesHelper.getConnectBoolean(AppState.getInstance().application,
                "pref_k_demo", true);
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        // Every call writes through to "pref_k_demo", so the value survives restarts; login and
        // refreshPendingAuth turn it off this way.
        this.demoMode = demoMode;
        PreferencesHelper.putConnectBoolean(AppState.getInstance().application,
                "pref_k_demo", demoMode);
    }

    /**
     * Builds the display text of the pending credentials: phone auth gives
     * UiUtils.formatPhoneNumber of country code and number, email auth gives the raw email, and
     * any other type gives an empty string. promptPassword compares this exact text with
     * prePhoneNumber, so changing the format changes when confirmation codes are re-requested.
     */
    public String getPendingAccount() {
        String account;
        if (pendingAuth == null) {
            account = "";
        } else {
            StringBuilder sb = new StringBuilder();
            switch (pendingAuth.getAuthType()) {
                case AUTH_BY_PHONE:
                    sb.append(UiUtils.formatPhoneNumber(pendingAuth.getCountryCode(),
                            pendingAuth.getPhoneNumber()));
                    break;
                case AUTH_BY_EMAIL:
                    sb.append(pendingAuth.getEmail());
                    break;
            }
            account = sb.toString();
        }
        return account;
    }
    
    /**
     * Same construction as getPendingAccount but from userInfo and authType; with AUTH_NOTHING it
     * returns an empty string even if userInfo still holds a phone or email.
     */
    public String getAccountName() {
        String account;
        if (userInfo == null) {
            account = "";
        } else {
            StringBuilder sb = new StringBuilder();
            switch (authType) {
                case AUTH_BY_PHONE:
                    sb.append(UiUtils.formatPhoneNumber(userInfo.getCountryCode(),
                            userInfo.getPhoneNumber()));
                    break;
                case AUTH_BY_EMAIL:
                    sb.append(userInfo.getEmail());
                    break;
            }
            account = sb.toString();
        }
        return account;
    }
    
    /**
     * The session token is kept in AccountInfo's nickname field: setUserToken writes it,
     * saveProfile stores it encrypted in the "token" column, and request builders read it through
     * getNickname.
     */
    public String getUserToken() {
        return userInfo.getNickname();
    }

    /**
     * getSession, getToken and getClientInfo all return the same value as getUserToken.
     */
    public String getSession() {
        return getUserToken();
    }

    public String getToken() {
        return getUserToken();
    }

    public String getClientInfo() {
        return getUserToken();
    }

    /**
     * In-memory usage counts; nothing is sent.
     */
    public static class Statistics {
        public int shareCount;

        /**
         * Increments the count in memory only; nothing here stores or resets it.
         */
        public void countShare() {
            shareCount++;
        }
    }

    /**
     * One instance per controller, returned by reference so callers update it in place.
     */
    private Statistics statistics = new Statistics();

    public Statistics getStatistics() {
        return statistics;
    }
    
    // Return attempt count after increment.
    public int incrementAttemptCount() {
        // Starting from 0, the first call returns 1 and the third returns 3.
        ++attemptCount;
        return attemptCount;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setUserToken(String userToken) {
        // A null token also marks the controller unauthenticated, so isUnauthenticated turns true;
        // a non-null token leaves authType as it was.
        if (userToken == null) {
            authType = AuthType.AUTH_NOTHING;
        }
        userInfo.setNickname(userToken);
    }

    /**
     * Stores the verified flag as the text "true_flag" or "false_flag", encrypted with
     * SimpleCrypto under "pref_k_private"; if encryption throws, the unencrypted text is stored
     * instead.
     */
    public void saveLoginFlag(boolean status) {
        userInfo.setVerified(status);
        String data = "";
        if (userInfo.isVerified()) {
            data = "true_flag";
        } else {
            data = "false_flag";
        }
        String dataEncrypted = data;
        try {
            dataEncrypted = SimpleCrypto.encrypt(data);
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to encrypt");
        }
        PreferencesHelper.putConnectString(AppState.getInstance().application,
                "pref_k_private", dataEncrypted);
    }

    /**
     * Verified becomes true only when the stored value decrypts to exactly "true_flag"; a missing
     * preference or a decryption exception both give false.
     */
    public void restoreLoginFlag() {
        String dataEncryptedStr = PreferencesHelper.getConnectString(AppState.getInstance().application,
                "pref_k_private", null);
        if (dataEncryptedStr == null) {
            userInfo.setVerified(false);
            return;
        }
        String dataDecrypted = null;
        try {
            dataDecrypted = SimpleCrypto.decrypt(dataEncryptedStr);
            userInfo.setVerified("true_flag".equals(dataDecrypted));
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to decrypt");
            userInfo.setVerified(false);
        }
    }

    public AuthType getAuthType() {
        return authType;
    }

    /**
     * Setting both fields keeps lastAuthType equal to authType until logout clears only authType.
     */
    public void setAuthType(AuthType authType) {
        this.authType = authType;
        this.lastAuthType = authType;
    }

    public AuthType getLastAuthType() {
        return lastAuthType;
    }

    /**
     * Discards any phone or email typed so far by replacing the credentials object instead of
     * clearing its fields.
     */
    public void resetPendingAuth() {
        pendingAuth = new Authenticator.AuthCredentials();
    }
    
    public boolean isLoginInProgress() {
        return loginInProgress;
    }
    
    /**
     * The caller must invoke {@link #unregisterActivityHandler(Activity)} at appropriate situations!
     * 
     * @param activity
     * @param h
     */
    public void registerActivityHandler(Activity activity, Handler h) {
        // The first registration for an Activity wins; a later call with a different Handler for
        // the same Activity is ignored until it is unregistered.
        if (!activityHandlers.containsKey(activity)) {
            activityHandlers.put(activity, h);
        }
    }

    /**
     * Remove an Activity and its Handler.
     *
     * @param activity
     */
    public void unregisterActivityHandler(Activity activity) {
        activityHandlers.remove(activity);
    }

    public AccountInfo getUserInfo() {
        return userInfo;
    }

    public void setListener(AuthListener listener) {
        this.listener = listener;
    }

    public AuthListener getListener() {
        return listener;
    }

    public Authenticator.AuthCredentials getPendingAuth() {
        return pendingAuth;
    }

    public void setPendingEmail(String email) {
        pendingAuth.setEmail(email);
        pendingAuth.setAuthType(AuthType.AUTH_BY_EMAIL);
    }

    public void setPendingPhone(String countryCode, String phoneNumber) {
        pendingAuth.setCountryCode(countryCode);
        pendingAuth.setPhoneNumber(phoneNumber);
        pendingAuth.setAuthType(AuthType.AUTH_BY_PHONE);
    }

    /**
     * Clear the stored account, mark all devices offline and start login again.
     *
     * @param notifyServer Whether a logout request is sent to the server.
     * @param activity
     * @param callback
     */
    public void logout(boolean notifyServer, Activity activity, ResponseCallback callback) {
        // Only authType is cleared; lastAuthType keeps the type used before logout. Whether a
        // password is set belonged to this account.
        authType = AuthType.AUTH_NOTHING;
        AppState.getInstance().passwordSet = false;
        // The session is cleared and sync paused before the server is told; sync stays paused
        // until something else resumes it.
        AppState.getInstance().sessionManager.clear();
        AppState.getInstance().syncManager.setPaused(true);
        // The logout request is sent only with a token and notifyServer set; no response listener
        // is passed, so the reply is not examined.
        if (userInfo.getNickname() == null) {
            Logger.error(TAG, "Null user token");
        } else if (notifyServer) {
            Adm.ClientMessage request = ProtobufHelper.buildLogoutRequest(userInfo.getNickname());
            RemoteRequestHandler.getInstance().sendClientMessage(request, null);
        }
        // Clears the persisted country, phone, email and last confirmation-code account, so the
        // login started below finds no saved identity in loadSavedAuth and shows the login or
        // getting-started screen.
        saveLoginCountry(null);
        saveLoginName((String) null);
        saveSecondType(null);
        PreferencesHelper.putConnectString(AppState.getInstance().application,
                "pref_k_pre_phone_number", null);
        saveLoginFlag(false);
        // Copies the account fields into last* and then replaces userInfo, which is why it runs
        // after the token was used above.
        rememberLastAccount();
        // Every known device gets dispatchMessage with code 3 for its uid, and the device
        // observer, when set, is told of a state change with a null second argument.
        for (DeviceInfo info : AppState.getInstance().deviceManager.getAllDevices()) {
            if (info != null) {
                AppState.getInstance().deviceManager.dispatchMessage(info.getUid(), 3, null);
                if (AppState.getInstance().deviceObserver != null) {
                    AppState.getInstance().deviceObserver.onDeviceStateChanged(info, null);
                }
            }
        }
        // ConnectActivity is brought to front with NEW_TASK and CLEAR_TOP and start_extra 0, then
        // login runs on AppState's mainController with ignoreCloseApp false.
        Intent intent = new Intent(activity, ConnectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_extra", 0);
        activity.startActivity(intent);
        AppState.getInstance().mainController.login(activity, AppState.getInstance().uiHandler, false, callback);
    }

    /**
     * True after logout, after setUserToken(null), and before any identity is loaded.
     */
    public boolean isUnauthenticated() {
        return authType == AuthType.AUTH_NOTHING;
    }

    public void resetLoginInProgress() {
        loginInProgress = false;
    }

    // Keep the last account for prefilling the login screen, then drop the user info.
    private void rememberLastAccount() {
        lastCountryCode = userInfo.getCountryCode();
        lastPhoneNumber = userInfo.getPhoneNumber();
        lastEmail = userInfo.getEmail();
        userInfo = new AccountInfo();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void resetUserInfo() {
        userInfo = new AccountInfo();
    }

    /**
     * Copies the stored registration id into AppState; it is null when nothing was stored.
     * sendDeviceInfo reads it from there.
     */
    public void loadGcmRegistrationId() {
        AppState.getInstance().gcmRegistrationId = PreferencesHelper.getConnectString(
                AppState.getInstance().application, "pref_k_gcm_reg_id", null);
    }

    /**
     * Blocks without a timeout until another thread calls notifyAll on profileLock; a notify that
     * happens before this wait starts is not remembered, so the caller then waits for the next
     * one. An interrupt ends the wait silently.
     */
    public void waitForProfile() {
        synchronized (profileLock) {
            try {
                profileLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public void notifyProfileLoaded() {
        synchronized (profileLock) {
            profileLock.notifyAll();
        }
    }

    /**
     * Load the saved account and its profile in a background thread. The login screen is started
     * when no account is saved or the login failed.<br>
     * <br>
     * If demo mode is enabled, then {@link GettingStart} is started instead of the login screen.
     *
     * @param activity
     * @param handler
     * @param ignoreCloseApp
     * @param callback
     */
    public void login(final Activity activity, final Handler handler,
                      final boolean ignoreCloseApp, final ResponseCallback callback) {
        // Cleared before the null check, so even a call with a null activity leaves loggedIn
        // false.
        loggedIn = false;

        if (activity == null) {
            return;
        }
        if (callback != null) {
            callback.onStart();
        }
        // The work runs on a new thread because fetchAccountProfileSync can block for up to 30
        // seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = new Result();
                // Load from preferences to determine whether user is logged in or not
                boolean userLoaded = loadSavedAuth();
                // No saved phone or email means the login or getting-started screen is shown; the
                // callback still gets code 1 below.
                if (!userLoaded) {
                    startLoginScreen(activity, ignoreCloseApp);
                } else {
                    // A saved identity means a real account, so demo mode is switched off and
                    // persisted.
                    setDemoMode(false);
                    // Loads the token, display name and avatar from the provider first, because
                    // verifyToken builds its request from the token held in nickname.
                    loadProfileFromProvider();

                    result = fetchAccountProfileSync();
                    // Only a login failure while AccountGuard is unavailable wipes the saved
                    // identity and returns to the login screen; any other failure falls through to
                    // the else branch and login continues from local data.
                    if (result.payload == Adm.ServerMessage.Type.ERROR_LOGIN_FAILED &&
                            !UiUtils.AccountGuard.isAvailable(AppState.getInstance().application)) {
                        saveLoginName((String) null);
                        saveLoginCountry(null);
                        saveSecondType(null);
                        if (handler != null) {
                            Message uiMsg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            uiMsg.obj = result.message;
                            handler.sendMessage(uiMsg);

                            Logger.warn(TAG, "execute(), warning toast: " + uiMsg.obj);
                        }
                        startLoginScreen(activity, ignoreCloseApp);
                    } else {
                        // Code 0 here means the fetch failed in some other way, for example with
                        // an error payload other than a login failure; the message is shown as a
                        // toast but loggedIn is still set.
                        if (result.code == 0 &&
                                handler != null) {
                            Message uiMsg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            uiMsg.obj = result.message;
                            handler.sendMessage(uiMsg);

                            Logger.warn(TAG, "execute(), warning toast: " + uiMsg.obj);
                        }

                        loadGcmRegistrationId();

                        // Step here only when local storage loading goes OK
                        loggedIn = true;
                        // The listener gets a new Result with code 1, not the fetch result, and
                        // that new object is also what the callback receives below.
                        if (listener != null) {
                            result = new Result();
                            result.code = 1;

                            listener.onAuthResult(result);
                        }
                    }
                }

                // The callback always sees code 1, whether the user was logged in or sent to the
                // login screen; message and payload are left as they were.
                result.code = 1;
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }).start();
    }

    private void startLoginScreen(final Activity activity, final boolean ignoreCloseApp) {
        // A second launch is skipped while a login screen is in progress, unless ignoreCloseApp is
        // set as reauthenticate does.
        if (loginInProgress && !ignoreCloseApp) {
            return;
        }
        loginInProgress = true;

        // Drops any identity partly loaded by loadSavedAuth before a fresh login.
        resetUserInfo();
        final boolean firstStart = PreferencesHelper.getConnectBoolean(AppState.getInstance().application,
                "pref_k_first_start_flag", true);
        prePhoneNumber = PreferencesHelper.getConnectString(AppState.getInstance().application,
                "pref_k_pre_phone_number", null);
        // The demo path loads demo devices and starts GettingStart only when the first-start flag
        // is true (true when unset); otherwise no screen is started here. ignoreCloseApp forces
        // the login path even in demo mode.
        if (demoMode && !ignoreCloseApp) {
            AppState.getInstance().deviceManager.loadDemoDevices();

            if (firstStart) {
                final Intent gettingStart = new Intent(AppState.getInstance().application.getApplicationContext(),
                        GettingStart.class);
                gettingStart.putExtra("EXTRA_IS_FIRST_START", firstStart);
                activity.startActivity(gettingStart);
                SplashActivity.markLaunched();
            }
        } else {
            final Intent login = new Intent(AppState.getInstance().application.getApplicationContext(), LoginActivity.class);
            // Each extra is added only when present; after logout the last* values prefill the
            // form.
            if (ignoreCloseApp) {
                login.putExtra("ignore_close_app_after_back", true);
            }
            if (lastCountryCode != null) {
                login.putExtra("extra_country_code", lastCountryCode);
            }
            if (lastPhoneNumber != null) {
                login.putExtra("extra_phone_number", lastPhoneNumber);
            }
            if (lastEmail != null) {
                login.putExtra("extra_email", lastEmail);
            }
            activity.startActivity(login);
            SplashActivity.startSplashIfNeeded(activity);
        }
    }

    /**
     * The filter follows authType: email, or the full phone number for phone auth; with
     * AUTH_NOTHING both stay null, so the query is unfiltered and every profile row is read.
     * String.valueOf turns a null email or number into the text "null" for matching.
     */
    public void loadProfileFromProvider() {
        final ContentResolver resolver = AppState.getInstance().application.getContentResolver();
        String selection = null;
        String[] selectionArgs = null;
        switch (authType) {
            case AUTH_BY_EMAIL:
                selection = "email=?";
                selectionArgs = new String[]{String.valueOf(userInfo.getEmail())};
                break;
            case AUTH_BY_PHONE:
                selection = "phone_number=?";
                selectionArgs = new String[]{String.valueOf(userInfo.getFullPhoneNumber())};
                break;
        }
        Cursor c = resolver.query(ProfileProvider.ProfileColumns.contentUri, null, selection, selectionArgs, null);
        // Each field is filled only while still empty, so with several matching rows the first
        // non-null value wins.
        while (c.moveToNext()) {
            try {
                // Set name.
                if (userInfo.getToken() == null) {
                    // The "name" column goes into AccountInfo's token field, which holds the
                    // display name, separate from the session token kept in nickname.
                    userInfo.setToken(c.getString(c.getColumnIndex("name")));
                }
                // Set number of devices.
                if (deviceCount == 0) {
                    deviceCount = c.getInt(c.getColumnIndex("devices"));
                }
                // Set icon.
                byte[] icon = c.getBlob(c.getColumnIndex("icon"));
                // The avatar is decoded and scaled only when none is set; accountName is cleared
                // whenever a non-null icon is handled here, even if decoding returned null.
                if (userInfo.getAvatar() == null && icon != null) {
                    Bitmap bitmap = UiUtils.decodeIcon(icon);
                    if (bitmap != null) {
                        userInfo.setAvatar(new BitmapDrawable(AppState.getInstance().application.getResources(),
                                UiUtils.scaleIcon(bitmap)));
                    }
                    userInfo.setAccountName(null);
                }
                // Set token.
                if (getUserToken() == null) {
                    String encryptedToken = c.getString(c.getColumnIndex("token"));
                    try {
                        setUserToken(SimpleCrypto.decrypt(encryptedToken));
                    } catch (Exception e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }
                    Logger.debug(TAG, "mUserToken: " + (getUserToken() != null ? "***" : null));
                }
                // Releases threads in waitForProfile after each row, whether or not a token was
                // found.
                synchronized (profileLock) {
                    profileLock.notifyAll();
                }
                // Set last login time.
                lastLoginTime = c.getInt(c.getColumnIndex("last_login"));
            } catch (IllegalStateException e) {
                Logger.warn(TAG, Log.getStackTraceString(e));
                userInfo.setPhoneNumber(null);
            }
        }
        c.close();
    }

    /**
     * On a new thread: existing accounts first fetch the server profile (blocking up to 30
     * seconds), new accounts skip it. saveProfile only queues the write, so loggedIn is set before
     * the profile is stored. When a listener exists, code is forced to 1 on the same Result object
     * the callback then receives, so the callback sees code 1 too.
     */
    public void completeLogin(final Activity activity, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = new Result();
                if (!isNewAccount()) {
                    result = fetchAccountProfileSync();
                }
                saveProfile();
                loggedIn = true;
                loginInProgress = false;
                // ConnectActivity is started only when AppState tracks no current activity.
                if (AppState.getInstance().currentActivity == null) {
                    Intent intent = new Intent(AppState.getInstance().application.getApplicationContext(),
                            ConnectActivity.class);
                    activity.startActivity(intent);
                }
                if (listener != null) {
                    result.code = 1;
                    listener.onAuthResult(result);
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }).start();
    }

    /**
     * Replaces the stored profile: rows matching the full phone number or the email are deleted,
     * then one row is inserted. userInfo is read when the task runs, not when it is queued, so
     * changes made in between are saved.
     */
    public void saveProfile() {
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = AppState.getInstance().application.getContentResolver();
                if (userInfo.getFullPhoneNumber() != null) {
                    resolver.delete(ProfileProvider.ProfileColumns.contentUri, "phone_number=?",
                            new String[]{userInfo.getFullPhoneNumber()});
                }
                if (userInfo.getEmail() != null) {
                    resolver.delete(ProfileProvider.ProfileColumns.contentUri, "email=?",
                            new String[]{userInfo.getEmail()});
                }
                ContentValues values = new ContentValues();
                values.put("name", userInfo.getToken());
                values.put("phone_number", userInfo.getFullPhoneNumber());
                values.put("email", userInfo.getEmail());
                // The icon and token columns are written only when present; if token encryption
                // throws, the row is inserted without a token.
                if (userInfo.getAvatar() != null) {
                    values.put("icon", UiUtils.encodeIcon(userInfo.getAvatar()));
                }
                if (userInfo.getNickname() != null) {
                    try {
                        values.put("token", SimpleCrypto.encrypt(userInfo.getNickname()));
                    } catch (Exception e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }
                }
                Logger.debug(TAG, "Insert :" + values.toString());
                resolver.insert(ProfileProvider.ProfileColumns.contentUri, values);
            }
        });
    }

    /**
     * Asks the server about the pending account and routes by the reply: an account with a
     * password opens UserPasswordActivity with request code 258; old, logged-in and new accounts
     * go through promptPassword, which requests a code and waits up to 30 seconds inside this
     * listener. newPassword is true whenever AppState says no password is set.
     */
    public void requestRegistration(final Activity activity, final ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        Adm.ClientMessage request = ProtobufHelper.buildAccountStatusQuery(pendingAuth);
        RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseListener() {
            @Override
            public void onResponse(byte[] message) {
                Result result = new Result();
                Adm.ServerMessage response = ProtobufHelper.parseServerMessage(message,
                        Adm.ServerMessage.Type.REGISTRATION, result);
                // parseServerMessage sets result.code; only code 1 is treated as a valid
                // registration reply, anything else reaches the callback unchanged.
                if (result.code == 1) {
                    switch (response.getRegistrationCtx().getType()) {
                        case IS_OLD_ACCOUNT_WITH_PW: {
                            newAccount = false;
                            Intent intent = new Intent(AppState.getInstance().application, UserPasswordActivity.class);
                            if (activity != null) {
                                activity.startActivityForResult(intent, 258);
                                break;
                            }
                            // Without an activity, AppState's current activity starts the screen
                            // instead.
                            AppState.getInstance().currentActivity.startActivityForResult(intent, 258);
                            break;
                        }
                        case IS_OLD_ACCOUNT:
                        case IS_LOGGEDIN_ACCOUNT:
                            newAccount = false;
                            result = promptPassword(activity, true, false, null,
                                    !AppState.getInstance().passwordSet);
                            break;
                        case IS_NEW_ACCOUNT:
                            newAccount = true;
                            result = promptPassword(activity, true, false, null,
                                    !AppState.getInstance().passwordSet);
                            break;
                        // Unknown status types fail with get_token_error and leave newAccount as
                        // it was.
                        default:
                            result.code = 0;
                            result.message = AppState.getInstance().application.getString(R.string.get_token_error);
                            break;
                    }
                    Logger.info(TAG, "New account? " + newAccount);
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * With sync false, promptPassword fires the code request without waiting and keeps its initial
     * code 1, so PasswordActivity opens with request_set_password true whether or not a code is
     * sent.
     */
    public void resumeLogin(Activity activity) {
        promptPassword(activity, false, false, null, true);
    }

    /**
     * Send existing token to server.
     *
     * @param callback
     */
    public void sendToken(final ResponseCallback callback) {
        // Starts as a failure with response_error, which is what the callback gets if the reply
        // does not parse with code 1.
        final Result result = new Result(0,
                AppState.getInstance().application.getString(R.string.response_error));
        if (callback != null) {
            callback.onStart();
        }

        final Adm.ClientMessage request = ProtobufHelper.buildVerificationTokenRequest(
                userInfo.getNickname());
        RemoteRequestHandler.getInstance().sendClientMessage(request,
                new RemoteRequestHandler.ResponseListener() {
                    @Override
                    public void onResponse(byte[] message) {
                        final Adm.ServerMessage response = ProtobufHelper.parseServerMessage(message, null, result);
                        if (result.code == 1) {
                            switch (response.getType()) {
                                // An upgrade requirement is turned into a failure.
                                case CLIENT_UPGRADE_REQUIRED:
                                    result.message = AppState.getInstance().application.getString(R.string.error_client_upgrade_required);
                                    result.code = 0;
                                    result.payload = response.getType();
                                    break;
                                case TOKEN:
                                    // A token reply is judged by verifyTokenContext, which may
                                    // block up to 30 seconds in renewToken; the progress value
                                    // from parsing is kept across copyFrom.
                                    final Result result1 = verifyTokenContext(response.getTokenCtx());
                                    result1.progress = result.progress;
                                    result.copyFrom(result1);
                                    break;
                                // A failed login is turned into a failure.
                                case ERROR_LOGIN_FAILED:
                                    result.message = AppState.getInstance().application.getString(R.string.error_response_login);
                                    result.code = 0;
                                    result.payload = response.getType();
                                    break;
                                default:
                                    result.code = 0;
                                    result.payload = response.getType();
                                    break;
                            }
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
    }

    /**
     * Turns a token context into a Result: verify OK and renew OK give code 1, renew required
     * returns renewToken's result, and every other type gives code 0 with that type as payload. A
     * null context returns code 0 with response_error and no payload.
     */
    private Result verifyTokenContext(Adm.ServerMessage.TokenContext context) {
        Result result = new Result(0,
                AppState.getInstance().application.getString(R.string.response_error));
        result.code = 0;
        if (context != null) {
            switch (context.getType()) {
                case TOKEN_VERIFY_OK:
                    result.code = 1;
                    return result;
                case TOKEN_RENEW_REQUIRED:
                    return renewToken();
                case TOKEN_RENEW_OK:
                    result.code = 1;
                    return result;
                case TOKEN_VERIFY_FAILED:
                    result.message = AppState.getInstance().application.getString(R.string.error_response_login);
                    break;
                case TOKEN_RENEW_FAILED:
                    result.message = AppState.getInstance().application.getString(R.string.get_token_error);
                    break;
                default:
                    break;
            }
            result.code = 0;
            result.payload = context.getType();
        }
        return result;
    }

    /**
     * Sends a renew request and waits up to 30 seconds. On TOKEN_RENEW_OK the new token replaces
     * nickname and the profile is queued for saving; every other reply yields code 0 with
     * response_error. On timeout the initial failure result is returned.
     */
    private Result renewToken() {
        final Result result = new Result(0,
                AppState.getInstance().application.getString(R.string.response_error));
        final boolean[] replied = new boolean[1];
        Adm.ClientMessage request = ProtobufHelper.buildRenewTokenRequest(userInfo.getNickname());
        RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseListener() {
            @Override
            public void onResponse(byte[] message) {
                Adm.ServerMessage response = ProtobufHelper.parseServerMessage(message, null, result);
                if (result.code == 1) {
                    switch (response.getType()) {
                        case TOKEN:
                            if (response.getTokenCtx().getType() == Adm.ServerMessage.TokenContext.Type.TOKEN_RENEW_OK) {
                                result.code = 1;
                                setUserToken(response.getTokenCtx().getToken());
                                saveProfile();
                                break;
                            }
                            result.code = 0;
                            result.message = AppState.getInstance().application.getString(R.string.response_error);
                            break;
                        default:
                            result.code = 0;
                            result.message = AppState.getInstance().application.getString(R.string.response_error);
                            result.payload = response.getType();
                            break;
                    }
                }
                // The replied flag is set under the same monitor as the wait, so a reply that
                // arrives before the wait starts makes the caller skip waiting instead of sleeping
                // the full 30 seconds.
                synchronized (result) {
                    replied[0] = true;
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            try {
                if (!replied[0]) {
                    result.wait(30000L);
                }
            } catch (InterruptedException e) {
            }
        }
        return result;
    }

    /**
     * Opens PasswordActivity after making sure a confirmation code was requested for the pending
     * account. When the account text equals prePhoneNumber no new code is requested and the result
     * keeps its initial code 1. With sync the code request waits up to 30000 ms and its result
     * decides whether the screen opens; without sync the request's outcome is ignored.
     */
    private Result promptPassword(Activity activity, boolean sync, boolean associationMode,
                                  String password, boolean newPassword) {
        Result result  = new Result(1, null);
        final String currentPhoneNumber = AppState.getInstance().mainController.getPendingAccount();
        // A null prePhoneNumber, as after broadcastLogout, always requests a new code.
        if (prePhoneNumber == null || !prePhoneNumber.equals(currentPhoneNumber)) {
            if (sync) {
                result = syncRequestConfirmationCode(associationMode, password, 30000);
            } else {
                requestConfirmationCode(associationMode, password, null);
            }
        }
        if (result.code == 1) {
            // The pending account is persisted so the comparison survives restarts.
            PreferencesHelper.putConnectString(AppState.getInstance().application,
                    "pref_k_pre_phone_number", AppState.getInstance().mainController.getPendingAccount());
            final Intent getToken = new Intent(AppState.getInstance().application.getApplicationContext(),
                    PasswordActivity.class);
            getToken.putExtra("request_set_password", newPassword);
            // Association mode also passes the typed password to the password screen.
            if (associationMode) {
                getToken.putExtra("EXTRA_ASSOCIATION_MODE", associationMode);
                getToken.putExtra("EXTRA_PASSWORD", password);
            }

            // The first prompt always runs the counter; later prompts skip it when the pending
            // account equals prePhoneNumber, and with a null prePhoneNumber the extra is left
            // unset.
            if (!passwordPromptShown) {
                getToken.putExtra("skip_time_counter", false);
                passwordPromptShown = true;
            } else if (prePhoneNumber != null){
                getToken.putExtra("skip_time_counter",
                        prePhoneNumber.equals(AppState.getInstance().mainController.getPendingAccount()));
            }

            // With an activity the screen returns a result under request code 257; otherwise
            // AppState's current activity starts it without a result.
            if (activity != null) {
                activity.startActivityForResult(getToken, 257);
            } else {
                AppState.getInstance().currentActivity.startActivity(getToken);
            }
            // Recorded after the launch, so a repeat call for the same account skips the code
            // request.
            prePhoneNumber = AppState.getInstance().mainController.getPendingAccount();
        }
        return result;
    }

    /**
     * With verifyPassword the phone or email confirmation request carries the current token and
     * password and expects an ACCOUNT_PROFILE reply; without it a plain code request expects a
     * REGISTRATION reply. In both, success is the context type CONFIRMATION_CODE_SEND_OK;
     * ERROR_MALFORM maps to get_token_error and other types to the helper's error text.
     */
    public void requestConfirmationCode(final boolean verifyPassword,
                                         final String password, final ResponseCallback callback) {
        Adm.ClientMessage request = null;
        final Result result = new Result();
        if (callback != null) {
            callback.onStart();
        }
        if (verifyPassword) {
            switch (pendingAuth.getAuthType()) {
                case AUTH_BY_PHONE:
                    request = ProtobufHelper.buildPhoneConfirmationRequest(
                            AppState.getInstance().mainController.getUserToken(),
                            pendingAuth.getCountryCode(),
                            pendingAuth.getPhoneNumber(),
                            password);
                    break;
                case AUTH_BY_EMAIL:
                    request = ProtobufHelper.buildEmailConfirmationRequest(
                            AppState.getInstance().mainController.getUserToken(),
                            pendingAuth.getEmail(),
                            password);
                    break;
            }
            // When the pending type is neither phone nor email, no request is sent and the
            // callback gets an internal error at once.
            if (request == null) {
                result.code = 0;
                result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
                if (callback != null) {
                    callback.onResult(result);
                }
                return;
            }
            RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseListener() {
                @Override
                public void onResponse(byte[] message) {
                    Adm.ServerMessage response = ProtobufHelper.parseServerMessage(message,
                            Adm.ServerMessage.Type.ACCOUNT_PROFILE, result);
                    if (result.code == 1) {
                        if (response.getAccountProfileCtx().getType()
                                != Adm.ServerMessage.AccountProfileContext.Type.CONFIRMATION_CODE_SEND_OK) {
                            switch (response.getAccountProfileCtx().getType()) {
                                case ERROR_MALFORM:
                                    result.message = AppState.getInstance().application.getString(
                                            R.string.get_token_error);
                                    break;
                                default:
                                    result.message = ProtobufHelper
                                            .getAccountProfileErrorMessage(response.getAccountProfileCtx().getType());
                                    break;
                            }
                            result.code = 0;
                            Logger.error(TAG, "requestConfirmationCode() with password, "
                                    + "Response: " + result.message);
                        }
                    }
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        } else {
            switch (pendingAuth.getAuthType()) {
                case AUTH_BY_PHONE:
                    request = ProtobufHelper.buildConfirmationCodeRequest(pendingAuth.getCountryCode(),
                            pendingAuth.getPhoneNumber());
                    break;
                case AUTH_BY_EMAIL:
                    request = ProtobufHelper.buildConfirmationCodeFromMailRequest(pendingAuth.getEmail());
                    break;
            }
            RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseListener() {
                @Override
                public void onResponse(byte[] message) {
                    Adm.ServerMessage response = ProtobufHelper.parseServerMessage(message,
                            Adm.ServerMessage.Type.REGISTRATION, result);
                    if (result.code == 1) {
                        if (response.getRegistrationCtx().getType()
                                != Adm.ServerMessage.RegistrationContext.Type.CONFIRMATION_CODE_SEND_OK) {
                            switch (response.getRegistrationCtx().getType()) {
                                case ERROR_MALFORM:
                                    result.message = AppState.getInstance().application.getString(
                                            R.string.get_token_error);
                                    break;
                                default:
                                    result.message = ProtobufHelper
                                            .getRegistrationErrorMessage(response.getRegistrationCtx().getType());
                                    break;
                            }
                            result.code = 0;
                            Logger.error(TAG, "syncHandleConfirmationSMS(), "
                                    + "Response: " + result.message);
                        }
                    }
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * Blocking wrapper around requestConfirmationCode; timeout is in milliseconds. On timeout or
     * interrupt the fresh Result is returned as constructed, since copyFrom never ran.
     */
    public Result syncRequestConfirmationCode(final boolean verifyPassword,
                                               final String password, final int timeout) {
        final Result result = new Result();
        final boolean[] replied = new boolean[1];
        requestConfirmationCode(verifyPassword, password, new ResponseCallback() {
            @Override
            public void onResult(Result r) {
                // Copying and setting replied under the result's monitor means a reply before the
                // wait starts skips the wait.
                synchronized (result) {
                    result.copyFrom(r);
                    replied[0] = true;
                    result.notify();
                }
            }

            @Override
            public void onStart() {
            }
        });

        synchronized (result) {
            try {
                if (!replied[0]) {
                    result.wait(timeout);
                }
            } catch (InterruptedException e) {
                Logger.warn(TAG, "syncRequestConfirmationCode(): "
                        + Log.getStackTraceString(e));
            }
        }

        return result;
    }

    /**
     * Safe way to notify UI components about logout, since here we may invoke this method in
     * several ways.<br>
     * <br>
     * Do not re-rest token here!
     *
     * @param logoutReason Logout reason.
     */
    public void broadcastLogout(int logoutReason) {
        // Iterates over a copy of the keys; only handlers of activities that are not finishing get
        // FINISH_SELF_MSG with the reason boxed into obj.
        List<Activity> keys = new ArrayList<>();
        keys.addAll(activityHandlers.keySet());
        for (Activity activity : keys) {
            if (activityHandlers.containsKey(activity)) {
                if (activityHandlers.get(activity) != null && !activity.isFinishing()) {
                    final Handler h = activityHandlers.get(activity);
                    Message msg = h.obtainMessage(ConnectApplication.DialogHandler.FINISH_SELF_MSG);
                    msg.obj = logoutReason;
                    h.sendMessage(msg);
                }
            }
        }
        // All registrations are dropped, including those skipped above, so activities must
        // register again to hear the next logout.
        activityHandlers.clear();
        // Clearing prePhoneNumber in memory and preferences makes the next promptPassword request
        // a fresh code.
        prePhoneNumber = null;
        PreferencesHelper.putConnectString(AppState.getInstance().application,
                "pref_k_pre_phone_number", prePhoneNumber);
        TimerService.clearRemainingSeconds();
    }

    public void refreshPendingAuth() {
        setDemoMode(false);
        // Pending credentials are copied into userInfo and the signed-in type becomes the pending
        // one, so the phone or email is persisted along with the country code.
        switch (pendingAuth.getAuthType()) {
            case AUTH_BY_EMAIL:
                setAuthType(AuthType.AUTH_BY_EMAIL);
                if (pendingAuth.getEmail() != null) {
                    userInfo.setEmail(pendingAuth.getEmail());
                    // These checks always pass right after setAuthType; the display name falls
                    // back to the email, or for phone to the contact, only when unset.
                    if (authType == AuthType.AUTH_BY_EMAIL) {
                        saveSecondType(pendingAuth.getEmail());
                    }
                }
                if (userInfo.getToken() == null) {
                    userInfo.setToken(userInfo.getEmail());
                }
                break;
            case AUTH_BY_PHONE:
                setAuthType(AuthType.AUTH_BY_PHONE);
                if (pendingAuth.getCountryCode() != null) {
                    userInfo.setCountryCode(pendingAuth.getCountryCode());
                    saveLoginCountry(pendingAuth.getCountryCode());
                }
                if (pendingAuth.getPhoneNumber() != null) {
                    userInfo.setPhoneNumber(pendingAuth.getPhoneNumber());
                    if (authType == AuthType.AUTH_BY_PHONE) {
                        saveLoginName(pendingAuth.getPhoneNumber());
                    }
                }
                if (userInfo.getToken() == null) {
                    userInfo.setToken(userInfo.getContact());
                }
                break;
        }
        // Runs for every pending type; with neither phone nor email only demo mode is switched off
        // and the current profile is queued for saving.
        saveProfile();
    }
    
    /**
     * Encrypts a non-null value before storing; if encryption throws, the value is stored
     * unencrypted, and null is passed through as is.
     */
    public static void saveLoginName(String phoneNumber) {
        if (phoneNumber != null) {
            try {
                phoneNumber = SimpleCrypto.encrypt(phoneNumber);
            } catch (Exception e) {
                Logger.warn(TAG, Log.getStackTraceString(e));
            }
        }
        PreferencesHelper.putConnectString(AppState.getInstance().application,
                "pref_k_login_name", phoneNumber);
    }

    /**
     * Reads phone first, then email; when both are stored, authType and lastAuthType end as
     * AUTH_BY_EMAIL while userInfo holds both. Returns true when either was found.
     */
    public boolean loadSavedAuth() {
        boolean userLoaded = false;
        String phoneNumber = loadLoginName();
        String countryCode = loadLoginCountry();
        String email = loadSecondType();
        if (phoneNumber != null) {
            userInfo.setPhoneNumber(phoneNumber);
            if (countryCode != null) {
                userInfo.setCountryCode(countryCode);
            }
            setAuthType(AuthType.AUTH_BY_PHONE);
            userLoaded = true;
        }
        // Because email is checked second, a stored email wins over a stored phone number.
        if (email != null) {
            userInfo.setEmail(email);
            setAuthType(AuthType.AUTH_BY_EMAIL);
            userLoaded = true;
        }
        return userLoaded;
    }
    
    /**
     * A value that fails to decrypt is returned as read and rewritten encrypted, so later reads
     * decrypt it; if re-encryption also fails, the stored value stays unchanged.
     */
    public static String loadSecondType() {
        String encrypted = PreferencesHelper.getConnectString(AppState.getInstance().application,
                "pref_k_second_type", null);
        String decrypted = null;
        if (encrypted != null) {
            try {
                decrypted = SimpleCrypto.decrypt(encrypted);
            } catch (Exception e) {
                Logger.warn(TAG, Log.getStackTraceString(e));
                // The stored value is plain text: return it and store it encrypted.
                decrypted = encrypted;
                try {
                    String reEncrypted = SimpleCrypto.encrypt(encrypted);
                    PreferencesHelper.putConnectString(AppState.getInstance().application,
                            "pref_k_second_type", reEncrypted);
                } catch (Exception e2) {
                    Logger.warn(TAG, Log.getStackTraceString(e2));
                }
            }
        }
        return decrypted;
    }
    
    /**
     * Same decrypt-or-migrate handling as loadSecondType, for the "pref_k_login_name" key.
     */
    public static String loadLoginName() {
        String encrypted = PreferencesHelper.getConnectString(AppState.getInstance().application,
                "pref_k_login_name", null);
        String phoneNumber = null;
        if (encrypted != null) {
            try {
                phoneNumber = SimpleCrypto.decrypt(encrypted);
            } catch (Exception e) {
                Logger.warn(TAG, Log.getStackTraceString(e));
                // The stored value is plain text: return it and store it encrypted.
                phoneNumber = encrypted;
                try {
                    String reEncrypted = SimpleCrypto.encrypt(encrypted);
                    PreferencesHelper.putConnectString(AppState.getInstance().application,
                            "pref_k_login_name", reEncrypted);
                } catch (Exception e2) {
                    Logger.warn(TAG, Log.getStackTraceString(e2));
                }
            }
        }
        return phoneNumber;
    }
    
    /**
     * Same encrypt-or-store-unencrypted handling as saveLoginName, for the country code.
     */
    public static void saveLoginCountry(String countryCode) {
        if (countryCode != null) {
            try {
                countryCode = SimpleCrypto.encrypt(countryCode);
            } catch (Exception e) {
                Logger.warn(TAG, Log.getStackTraceString(e));
            }
        }
        PreferencesHelper.putConnectString(AppState.getInstance().application,
                "pref_k_login_country", countryCode);
    }
    
    /**
     * Same encrypt-or-store-unencrypted handling as saveLoginName, for the email.
     */
    public static void saveSecondType(String email) {
        if (email != null) {
            try {
                email = SimpleCrypto.encrypt(email);
            } catch (Exception e) {
                Logger.warn(TAG, Log.getStackTraceString(e));
            }
        }
        PreferencesHelper.putConnectString(AppState.getInstance().application,
                "pref_k_second_type", email);
    }
    
    /**
     * Same decrypt-or-migrate handling as loadSecondType, for the "pref_k_login_country" key.
     */
    public static String loadLoginCountry() {
        String encrypted = PreferencesHelper.getConnectString(AppState.getInstance().application,
                "pref_k_login_country", null);
        String countryCode = null;
        if (encrypted != null) {
            try {
                countryCode = SimpleCrypto.decrypt(encrypted);
            } catch (Exception e) {
                Logger.warn(TAG, Log.getStackTraceString(e));
                // The stored value is plain text: return it and store it encrypted.
                countryCode = encrypted;
                try {
                    String reEncrypted = SimpleCrypto.encrypt(encrypted);
                    PreferencesHelper.putConnectString(AppState.getInstance().application,
                            "pref_k_login_country", reEncrypted);
                } catch (Exception e2) {
                    Logger.warn(TAG, Log.getStackTraceString(e2));
                }
            }
        }
        return countryCode;
    }
    
    /**
     * Sends a ping; only a CLIENT_UPGRADE_REQUIRED reply turns a parsed reply into a failure,
     * every other type keeps the code set by parseServerMessage.
     */
    public void checkClientVersion(final ResponseCallback callback) {
        final Result result = new Result(0,
                AppState.getInstance().application.getString(R.string.response_error));
        if (callback != null) {
            callback.onStart();
        }

        final Adm.ClientMessage request = ProtobufHelper.buildPingRequest();
            RemoteRequestHandler.getInstance().sendClientMessage(request,
                    new RemoteRequestHandler.ResponseListener() {
                        @Override
                        public void onResponse(byte[] message) {
                            final Adm.ServerMessage response = ProtobufHelper.parseServerMessage(message, null, result);
                            if (result.code == 1) {
                                switch (response.getType()) {
                                    case CLIENT_UPGRADE_REQUIRED:
                                        result.message = AppState.getInstance().application.getString(R.string.error_client_upgrade_required);
                                        result.code = 0;
                                        result.payload = response.getType();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }
                    });
    }

    /**
     * Returns whether a request was sent. When the request builder returns null, the callback runs
     * at once on the calling thread with a login failure, and false tells callers not to wait for
     * a reply.
     */
    public boolean verifyToken(final ResponseCallback callback) {
        boolean queryOK = true;
        final Result result = new Result(0, "Timeout");
        if (callback != null) {
            callback.onStart();
        }

        final Adm.ClientMessage request = ProtobufHelper.buildGetAccountProfileRequest(userInfo.getNickname());
        if (request == null) {
            result.code = 0;
            result.payload = Adm.ServerMessage.Type.ERROR_LOGIN_FAILED;
            result.message = AppState.getInstance().application.getString(R.string.error_response_login);
            if (callback != null) {
                callback.onResult(result);
            }
            queryOK = false;
        } else {
            RemoteRequestHandler.getInstance().sendClientMessage(request,
                    new RemoteRequestHandler.ResponseListener() {
                        @Override
                        public void onResponse(byte[] message) {
                            final Adm.ServerMessage response = ProtobufHelper.parseServerMessage(message, null, result);
                            if (result.code == 1) {
                                switch (response.getType()) {
                                    case ERROR_LOGIN_FAILED:
                                        result.code = 0;
                                        result.message = AppState.getInstance().application.getString(R.string.error_response_login);
                                        result.payload = response.getType();
                                        break;
                                    case ACCOUNT_PROFILE:
                                        final ProtobufHelper.AccountProfileInfo accountProfileInfo =
                                                ProtobufHelper.parseAccountProfile(response.getAccountProfileCtx(),
                                                        Adm.ServerMessage.AccountProfileContext.Type.GET_OK, result);
                                        // parseAccountProfile sets code 1 only for a GET_OK
                                        // context; otherwise userInfo is left untouched.
                                        if (result.code == 1) {
                                            // An empty server name falls back to the contact, so
                                            // the display name is never left empty by a successful
                                            // reply.
                                            if (accountProfileInfo.name == null ||
                                                    accountProfileInfo.name.isEmpty()) {
                                                userInfo.setToken(userInfo.getContact());
                                            } else {
                                                userInfo.setToken(accountProfileInfo.name);
                                            }
                                            if (accountProfileInfo.pic != null) {
                                                userInfo.setAvatar(accountProfileInfo.pic);
                                            }
                                            // Updates the shared password flag that
                                            // requestRegistration reads to decide whether a new
                                            // password is requested.
                                            AppState.getInstance().passwordSet = accountProfileInfo.hasPassword;
                                            if (accountProfileInfo.hash != null &&
                                                    !accountProfileInfo.hash.isEmpty()) {
                                                Logger.debug(TAG, "Set md5: "+ accountProfileInfo.hash);
                                                userInfo.setAccountName(accountProfileInfo.hash);
                                            }
                                            if (accountProfileInfo.email != null) {
                                                userInfo.setEmail(accountProfileInfo.email);
                                            }
                                            // The phone number is taken only when both country
                                            // code and number are non-empty; a half-filled one
                                            // leaves the stored phone as it was.
                                            if (accountProfileInfo.phoneNumber != null &&
                                                    accountProfileInfo.phoneNumber.getCountryCode() != null &&
                                                    !accountProfileInfo.phoneNumber.getCountryCode().isEmpty() &&
                                                    accountProfileInfo.phoneNumber.getPhoneNumber() != null &&
                                                    !accountProfileInfo.phoneNumber.getPhoneNumber().isEmpty()) {
                                                userInfo.setCountryCode(accountProfileInfo.phoneNumber.getCountryCode());
                                                userInfo.setPhoneNumber(accountProfileInfo.phoneNumber.getPhoneNumber());
                                            }
                                        }
                                        break;
                                    default:
                                        result.code = 0;
                                        result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
                                        result.payload = response.getType();
                                        break;
                                }
                            } else {
                                // Replaces whatever message parsing left with response_error for
                                // any non-success parse.
                                result.message = AppState.getInstance().application.getString(R.string.response_error);
                            }
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }
                    });
        }
        return queryOK;
    }

    /**
     * Query the account profile and wait for the response.
     *
     * @return
     */
    public Result fetchAccountProfileSync() {
        // Blocks the caller for up to 30 seconds. When verifyToken sends nothing, the callback has
        // already filled result, so the wait is skipped. On timeout the fresh Result is returned
        // as constructed.
        final Result result = new Result();
        final boolean[] replied = new boolean[1];
        final boolean callSent = verifyToken(new ResponseCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Result r) {
                synchronized (result) {
                    result.copyFrom(r);
                    replied[0] = true;
                    // notify is enough because only the calling thread waits on this result.
                    result.notify();
                }
            }
        });

        if (callSent) {
            synchronized (result) {
                try {
                    if (!replied[0]) {
                        result.wait(30000L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public boolean isNewAccount() {
        return newAccount;
    }

    public void reauthenticate(final Activity activity, final ResponseCallback callback) {
        final AuthListener previous = AppState.getInstance().mainController.getListener();
        // Chains onto the previous listener and also posts message 24577 with arg1 0 to the UI
        // handler. On its first result this listener restores the previous one.
        final AuthListener temp = new AuthListener() {
            @Override
            public void onAuthResult(Result r) {
                // Restores the previous listener only if this one is still installed, so a
                // listener set by someone else in the meantime stays.
                if (AppState.getInstance().mainController.getListener() == this) {
                    AppState.getInstance().mainController.setListener(previous);
                }
                if (previous != null) {
                    previous.onAuthResult(r);
                }
                if (AppState.getInstance().uiHandler == null) {
                    return;
                }
                final Message rspToUi = AppState.getInstance().uiHandler.obtainMessage(24577);
                rspToUi.arg1 = 0;
                AppState.getInstance().uiHandler.sendMessage(rspToUi);
            }
        };
        AppState.getInstance().mainController.setListener(temp);

        // ignoreCloseApp true lets startLoginScreen run even while a login screen is in progress
        // and bypasses the demo path; the temporary listener fires when login finds a saved
        // identity, or later through completeLogin.
        AppState.getInstance().mainController.login(activity, AppState.getInstance().uiHandler, true, callback);
    }

    /**
     * Query user input then start new confirmation code method.
     *
     * @param password The password entered by user.
     * @param callback
     */
    public void loginWithPassword(final String password, final Activity activity,
                                       final ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        // promptPassword runs in association mode with the typed password and newPassword false,
        // blocking the executor thread up to 30 seconds; its result goes straight to the callback.
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = promptPassword(activity, true, true, password, false);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Sent without a response listener; the registration id is whatever loadGcmRegistrationId last
     * put in AppState and may be null.
     */
    public void sendDeviceInfo() {
        final Adm.ClientMessage request = ProtobufHelper.buildAdmDeviceInfoRequest(userInfo.getNickname(),
                AppState.getInstance().gcmRegistrationId, AppState.getInstance().application);
        RemoteRequestHandler.getInstance().sendClientMessage(request, null);
    }
    
    /**
     * AUTH_NOTHING means no identity is in use; isUnauthenticated checks for it.
     */
    public enum AuthType {
        AUTH_BY_PHONE,
        AUTH_BY_EMAIL,
        AUTH_NOTHING
    }

    /**
     * Invoked on the threads started by login and completeLogin, not on the main thread.
     */
    public interface AuthListener {
        // Notify Activities of changed authentication result.
        void onAuthResult(ResponseCallback.Result r);
    }
}
