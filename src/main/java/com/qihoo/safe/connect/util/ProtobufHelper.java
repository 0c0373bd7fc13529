/*
 * Converts between the app's own values and the protobuf messages it exchanges with the server.
 * Static builders assemble Adm.ClientMessage requests. Account and registration requests put their
 * fields straight into a context on the ClientMessage. Device commands are layered: a header, an
 * AdmMessage, a keyed Common.TsPayload and a TsPayloadContext aimed at one device id. Parsers
 * decode server bytes, or pick payloads by the same string keys, and filter them by message type
 * and serial. They report the outcome by writing code, message, payload and progress into a
 * ResponseCallback.Result that the caller passes in. Shared state is the static protocolVersion,
 * fixed when the class loads, plus the AppConstants.lastTime and logout side effects in
 * parseServerMessage.
 */
package com.qihoo.safe.connect.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.AccountInfo;
import com.qihoo.safe.connect.controller.auth.Authenticator;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import qh.connect.Common;
import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;
import qh.connect.adm.TsPayload.TsMessage;
import qh.connect.alert_setting.AlertSetting;
import qh.connect.notification.Notification;
import qh.crashlog.Crachlog;

/**
 * Every member is static, so all builders stamp the same protocolVersion. All parsers report
 * success or failure by writing into the caller's Result object rather than returning a status
 * value. A Result reused across calls keeps any field a later call does not overwrite.
 */
public class ProtobufHelper {

    /**
     * Written into the version field of each ClientMessage and each command Header built here. It
     * starts at the literal default and may be replaced by the installed package's versionCode in
     * the static block below. It therefore reflects what was known the first time this class was
     * loaded.
     */
    private static int protocolVersion = 3000032;

    static {
        // Runs once, when the class is first used. If AppState has no application at that moment,
        // the default stays for the life of the process, because nothing in this class reads the
        // package info again. A versionCode of 0 is also skipped, so the default remains.
        if (AppState.getInstance().application != null) {
            try {
                PackageInfo packageInfo = AppState.getInstance().application.getPackageManager()
                        .getPackageInfo(AppState.getInstance().application.getPackageName(), 0);
                if (packageInfo.versionCode != 0) {
                    protocolVersion = packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is only logged; the default version stays in use and class
                // loading continues.
                Logger.warn("Connect.ProtobufHelper", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Request build func
     */

    public static Adm.ClientMessage buildAccountStatusQuery(Authenticator.AuthCredentials authCredentials) {

        // Builds a REGISTRATION message of type QUERY_ACCOUNT_STATUS for the identity held in
        // authCredentials. The message carries no login token.
        Adm.ClientMessage.RegistrationContext.Builder registrationCtxBuilder = Adm.ClientMessage.RegistrationContext
                .newBuilder();
        registrationCtxBuilder.setType(Adm.ClientMessage.RegistrationContext.Type.QUERY_ACCOUNT_STATUS);

        // Only the phone and email auth types add an identifier; any other auth type sends a query
        // with neither field set. The null guards matter because generated protobuf setters throw
        // NullPointerException on null. A phone credential missing either its number or its
        // country code is therefore sent with no phone number at all, not half-filled.
        switch (authCredentials.getAuthType()) {
            case AUTH_BY_PHONE:
                if (authCredentials.getCountryCode() != null && authCredentials.getPhoneNumber() != null) {
                    registrationCtxBuilder.setPhoneNumber(Common.PhoneNumber.newBuilder()
                            .setPhoneNumber(authCredentials.getPhoneNumber()).setCountryCode(authCredentials.getCountryCode()));
                }
                break;
            case AUTH_BY_EMAIL:
                if (authCredentials.getEmail() != null) {
                    registrationCtxBuilder.setEmail(authCredentials.getEmail());
                }
                break;
        }

        // Every ClientMessage built in this class uses apiVersion 3 and takes its version from
        // protocolVersion; changing either here without the others would mix values across
        // requests.
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.REGISTRATION).setRegistrationCtx(registrationCtxBuilder).build();
    }

    public static Adm.ClientMessage buildConfirmationCodeRequest(String countryCode, String phoneNumber) {

        Logger.info("Connect.ProtobufHelper", "generateRequestConfirmationCode: " + countryCode + " - " + phoneNumber);

        // phoneNumber is set without a check, so it must be non-null or the protobuf setter
        // throws. countryCode is optional and is left unset when null.
        Common.PhoneNumber.Builder phoneNumberBuilder = Common.PhoneNumber.newBuilder().setPhoneNumber(phoneNumber);
        if (countryCode != null) {
            phoneNumberBuilder.setCountryCode(countryCode);
        }

        // The request carries the device locale from DeviceUtils next to the phone number, in the
        // same registration context.
        Adm.ClientMessage.RegistrationContext registrationCtx = Adm.ClientMessage.RegistrationContext.newBuilder()
                .setType(Adm.ClientMessage.RegistrationContext.Type.REQUEST_CONFIRMATION_CODE)
                .setPhoneNumber(phoneNumberBuilder).setLocale(DeviceUtils.getLocale())
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.REGISTRATION)
                .setRegistrationCtx(registrationCtx).build();
    }

    /**
     * Plain holder filled by parseAccountProfile. When the response is rejected, the fields keep
     * their Java defaults (null and false), so callers must check result.code before using them.
     */
    public static class AccountProfileInfo {

        public String name;
        /**
         * Scaled avatar built from the profile's picture bytes. It is null when the picture is
         * absent, empty or does not decode.
         */
        public Drawable pic;
        public boolean hasPassword;
        /**
         * Copied from the profile's hash field. buildGetAccountProfileRequest sends the local
         * account name in that same field.
         */
        public String hash;
        public Common.PhoneNumber phoneNumber;
        public String email;
    }

    public static ProtobufHelper.AccountProfileInfo parseAccountProfile(Adm.ServerMessage.AccountProfileContext response,
                                                                        Adm.ServerMessage.AccountProfileContext.Type expectedType,
                                                                        ResponseCallback.Result result) {

        // Each of the three exits returns this same instance, so the caller never receives null
        // here; only the success path fills it in.
        ProtobufHelper.AccountProfileInfo accountProfileInfo = new ProtobufHelper.AccountProfileInfo();
        // The two failure cases differ. A wrong context type sets only code and message. A
        // matching type without an AdmProfile also records the received type in result.payload.
        if (response.getType() == expectedType) {
            if (response.hasAdmProfile()) {
                Common.AccountProfile accountProfile = response.getAdmProfile();

                if (accountProfile.getName() != null) {
                    accountProfileInfo.name = accountProfile.getName();
                }
                // The picture is decoded only when bytes are present. A decode that yields null
                // leaves pic unset without failing the whole parse. A decoded bitmap is passed
                // through UiUtils.scaleBitmap before being wrapped with the application's
                // resources.
                if (accountProfile.getPic() != null && accountProfile.getPic().size() > 0) {
                    Bitmap bitmap = UiUtils.decodeBitmap(accountProfile.getPic().toByteArray());
                    if (bitmap != null) {
                        accountProfileInfo.pic = new BitmapDrawable(AppState.getInstance().application.getResources(), UiUtils.scaleBitmap(bitmap));
                    }
                }
                accountProfileInfo.hash = accountProfile.getHash();
                accountProfileInfo.hasPassword = accountProfile.getHasPassword();
                if (accountProfile.getEmail() != null) {
                    accountProfileInfo.email = accountProfile.getEmail();
                }
                if (accountProfile.getPhone() != null) {
                    accountProfileInfo.phoneNumber = accountProfile.getPhone();
                }

                // Code 1 means success; every failure path in this class writes 0, and no other
                // code values are used.
                result.code = 1;
                return accountProfileInfo;
            } else {
                result.code = 0;
                result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
                result.payload = response.getType();
                Logger.error("Connect.ProtobufHelper", "verifyAccountProfileContext Response: empty AdmProfile");
                return accountProfileInfo;
            }
        } else {
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
            Logger.error("Connect.ProtobufHelper", "verifyAccountProfileContext Response: return code - " + response.getType());
            return accountProfileInfo;
        }
    }

    /**
     * Unlike buildAccountStatusQuery, the credential fields here are not null-checked. The phone
     * path needs both a number and a country code, and the email path needs an email, or the
     * protobuf setters throw NullPointerException. Other auth types send only the confirmation
     * code.
     */
    public static Adm.ClientMessage buildVerifyConfirmationCodeRequest(Authenticator.AuthCredentials authCredentials, String confirmationCode) {

        Adm.ClientMessage.RegistrationContext.Builder registrationCtxBuilder = Adm.ClientMessage.RegistrationContext
                .newBuilder().setType(Adm.ClientMessage.RegistrationContext.Type.VERIFY_CONFIRMATION_CODE)
                .setConfirmationCode(confirmationCode);

        switch (authCredentials.getAuthType()) {
            case AUTH_BY_PHONE:
                registrationCtxBuilder.setPhoneNumber(Common.PhoneNumber.newBuilder()
                        .setPhoneNumber(authCredentials.getPhoneNumber()).setCountryCode(authCredentials.getCountryCode()).build());
                break;
            case AUTH_BY_EMAIL:
                registrationCtxBuilder.setEmail(authCredentials.getEmail());
                break;
        }

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion)
                .setApiVersion(3)
                .setType(Adm.ClientMessage.Type.REGISTRATION)
                .setRegistrationCtx(registrationCtxBuilder.build())
                .build();
    }

    /**
     * Returns null when there is no login token, so callers must handle a null request before
     * sending.
     */
    public static Adm.ClientMessage buildGetAccountProfileRequest(String loginToken) {

        if (loginToken != null) {

            // A profile is attached only when the controller exists and the stored user has both
            // an avatar and an account name; the account name is put in the hash field. In every
            // other case the GET is sent with no profile at all.
            Common.AccountProfile accountProfile = null;
            if (AppState.getInstance().mainController != null) {
                AccountInfo accountInfo = AppState.getInstance().mainController.getUserInfo();
                if (accountInfo.getAvatar() != null) {
                    if (accountInfo.getAccountName() != null) {
                        accountProfile = Common.AccountProfile.newBuilder()
                                .setHash(accountInfo.getAccountName())
                                .build();
                    }
                }
            }

            Adm.ClientMessage.AccountProfileContext.Builder accountProfileContextBuilder = Adm.ClientMessage
                    .AccountProfileContext.newBuilder().setType(Adm.ClientMessage.AccountProfileContext.Type.GET);
            if (accountProfile != null) {
                accountProfileContextBuilder.setAccountProfile(accountProfile);
            }

            return Adm.ClientMessage.newBuilder()
                    .setVersion(protocolVersion)
                    .setApiVersion(3)
                    .setType(Adm.ClientMessage.Type.ACCOUNT_PROFILE)
                    .setAccountProfileCtx(accountProfileContextBuilder.build())
                    .setLoginToken(loginToken)
                    .build();
        }

        return null;
    }

    /**
     * Only the non-null arguments are copied into the profile. A call with just a name therefore
     * sends a name and leaves the picture and password fields unset.
     */
    public static Adm.ClientMessage buildSetAccountProfileRequest(String loginToken, String name, Drawable pic, String oldPassword,
                                                                  String newPassword) {

        Common.AccountProfile.Builder accountProfileBuilder = Common.AccountProfile.newBuilder();
        Adm.ClientMessage.AccountProfileContext.Type type = Adm.ClientMessage.AccountProfileContext.Type.SET;
        if (name != null) {
            accountProfileBuilder.setName(name);
        }
        if (pic != null) {
            // The drawable is flattened to bytes by UiUtils and copied into an immutable
            // ByteString, so later changes to the drawable do not affect the message.
            accountProfileBuilder.setPic(ByteString.copyFrom(UiUtils.drawableToBytes(pic)));
        }
        // Either password argument switches the context type to SET_PASSWORD. For example, name
        // "A" with both passwords null gives SET. oldPassword alone still gives SET_PASSWORD, with
        // no new password field set.
        if (newPassword != null) {
            accountProfileBuilder.setPassword(newPassword);
            type = Adm.ClientMessage.AccountProfileContext.Type.SET_PASSWORD;
        }
        if (oldPassword != null) {
            accountProfileBuilder.setOldPassword(oldPassword);
            type = Adm.ClientMessage.AccountProfileContext.Type.SET_PASSWORD;
        }

        Adm.ClientMessage.AccountProfileContext accountProfileContextBuilder = Adm.ClientMessage.AccountProfileContext
                .newBuilder()
                .setType(type)
                .setAccountProfile(accountProfileBuilder.build())
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ACCOUNT_PROFILE)
                .setAccountProfileCtx(accountProfileContextBuilder)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * Sends a SET of this handset's details: push registration id when present, app type
     * ANDROID_GCM, OS, locale, device id and model. buildAdmDeviceInfoRequestForType builds the
     * same message with a caller-chosen app type.
     */
    public static Adm.ClientMessage buildAdmDeviceInfoRequest(String loginToken, String gcmRegId, Context context) {

        Adm.AdmDeviceInfo.Builder admDeviceInfoBuilder = Adm.AdmDeviceInfo.newBuilder();
        if (gcmRegId != null) {
            admDeviceInfoBuilder.setPushMessageRegid(gcmRegId);
        }
        // The OS string is the literal prefix plus the SDK level; for example, SDK_INT 23 gives
        // "Android 23".
        admDeviceInfoBuilder.setAppType(Adm.AdmDeviceInfo.AppType.ANDROID_GCM)
                .setOs("Android " + Build.VERSION.SDK_INT)
                .setLocale(DeviceUtils.getLocale());
        // Device id and model are each fetched twice, once for the null check and once for the
        // value, and are omitted when null because the protobuf setters reject null.
        if (DeviceUtils.getDeviceId(context) != null) {
            admDeviceInfoBuilder.setImei(DeviceUtils.getDeviceId(context));
        }
        if (UiUtils.getModel() != null) {
            admDeviceInfoBuilder.setModel(UiUtils.getModel());
        }

        Adm.ClientMessage.AdmDeviceInfoContext admDeviceInfoContext = Adm.ClientMessage.AdmDeviceInfoContext
                .newBuilder()
                .setType(Adm.ClientMessage.AdmDeviceInfoContext.Type.SET)
                .setAdmDeviceInfo(admDeviceInfoBuilder.build())
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion)
                .setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ADM_DEVICE_INFO)
                .setAdmDeviceInfoCtx(admDeviceInfoContext)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * Returns null for a null appType. Otherwise it builds exactly what buildAdmDeviceInfoRequest
     * builds, with appType in place of ANDROID_GCM.
     */
    public static Adm.ClientMessage buildAdmDeviceInfoRequestForType(String loginToken, String gcmRegId, Context context,
                                                                     Adm.AdmDeviceInfo.AppType appType) {

        if (appType == null) {
            return null;
        }

        Adm.AdmDeviceInfo.Builder admDeviceInfoBuilder = Adm.AdmDeviceInfo.newBuilder();
        if (gcmRegId != null) {
            admDeviceInfoBuilder.setPushMessageRegid(gcmRegId);
        }
        admDeviceInfoBuilder.setAppType(appType)
                .setOs("Android " + Build.VERSION.SDK_INT)
                .setLocale(DeviceUtils.getLocale());
        if (DeviceUtils.getDeviceId(context) != null) {
            admDeviceInfoBuilder.setImei(DeviceUtils.getDeviceId(context));
        }
        if (UiUtils.getModel() != null) {
            admDeviceInfoBuilder.setModel(UiUtils.getModel());
        }

        Adm.ClientMessage.AdmDeviceInfoContext admDeviceInfoContext = Adm.ClientMessage.AdmDeviceInfoContext
                .newBuilder()
                .setType(Adm.ClientMessage.AdmDeviceInfoContext.Type.SET)
                .setAdmDeviceInfo(admDeviceInfoBuilder.build())
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion)
                .setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ADM_DEVICE_INFO)
                .setAdmDeviceInfoCtx(admDeviceInfoContext)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * A GET with no device ids in the query list, as opposed to buildQueryTsDevicesInfoRequest,
     * which adds one id.
     */
    public static Adm.ClientMessage buildGetTsDevicesInfoRequest(String loginToken) {

        Adm.ClientMessage.TsDevicesInfoContext tsDevicesInfoContext = Adm.ClientMessage.TsDevicesInfoContext
                .newBuilder()
                .setType(Adm.ClientMessage.TsDevicesInfoContext.Type.GET)
                .build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_DEVICES_INFO).setTsDevicesInfoCtx(tsDevicesInfoContext)
                .setLoginToken(loginToken).build();
    }

    /**
     * Same GET as buildGetTsDevicesInfoRequest but with deviceId added to the query list. Because
     * protobuf list adders reject null, deviceId must be non-null.
     */
    public static Adm.ClientMessage buildQueryTsDevicesInfoRequest(String loginToken, String deviceId) {

        Adm.ClientMessage.TsDevicesInfoContext tsDevicesInfoContext = Adm.ClientMessage.TsDevicesInfoContext
                .newBuilder()
                .setType(Adm.ClientMessage.TsDevicesInfoContext.Type.GET)
                .addTsDevicesToQuery(deviceId)
                .build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_DEVICES_INFO).setTsDevicesInfoCtx(tsDevicesInfoContext)
                .setLoginToken(loginToken).build();
    }

    /**
     * The pairing action comes from the caller's type. The device is named by its uid parsed as a
     * decimal long, so a uid that is not numeric throws NumberFormatException before anything is
     * built.
     */
    public static Adm.ClientMessage buildPairingRequest(String loginToken, DeviceInfo deviceInfo, Adm.ClientMessage
            .PairingContext.Type type) {
        Adm.ClientMessage.PairingContext.Builder pairingCtxBuilder = Adm.ClientMessage.PairingContext.newBuilder();

        pairingCtxBuilder.setType(type);
        pairingCtxBuilder.setTsDeviceId(Long.valueOf(deviceInfo.getUid()));

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.PAIRING)
                .setPairingCtx(pairingCtxBuilder.build())
                .setLoginToken(loginToken).build();
    }

    /**
     * First of the device command builders, which share one layering. A Header holds the caller's
     * serial, the current wall-clock time and protocolVersion. An AdmMessage names the command and
     * holds that header. The AdmMessage is serialized into a Common.TsPayload under a string key.
     * A TsPayloadContext of type ISSUE_COMMAND carries it to the device id. The parse methods
     * compare the serial with the serial in a reply's header.
     */
    public static Adm.ClientMessage buildDeviceInfoCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.GET_DEVICE_INFO)
                .setHeader(header)
                .build();
        // The key "device_info" is also the key parseDeviceInfoMessages selects in replies; the
        // two must stay equal.
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("device_info")
                .setValue(admMessage.toByteString()).build();

        // The uid is parsed with Long.valueOf, so a uid that is not a decimal number throws
        // NumberFormatException. The same holds for every builder here that parses a device id.
        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Same layering as buildDeviceInfoCommand, with command type GET_DISK_INFO under the
     * "disk_info" key and no sub-message.
     */
    public static Adm.ClientMessage buildDiskInfoCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.GET_DISK_INFO)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("disk_info")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Adds an Examination sub-message of type CANCEL. The outer AdmMessage type is EXAMINATION,
     * matching the sub-message that is set. The payload key is "exam_cancel_command".
     */
    public static Adm.ClientMessage buildCancelExamCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.Examination examination = TsPayload.Examination.newBuilder().setType(TsPayload.Examination.Type.CANCEL).build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.EXAMINATION)
                .setExamination(examination)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("exam_cancel_command")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Takes the device id as a string rather than a DeviceInfo and parses it the same way, so it
     * must be a decimal long. msg must be non-null because the protobuf setter rejects null.
     * Replies under the same "leave_note" key are read by parseLeaveNotes and
     * parseLeaveNoteResults.
     */
    public static Adm.ClientMessage buildLeaveNoteCommand(String loginToken, String deviceId, int serialId, String msg) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.Text text = TsPayload.Text.newBuilder()
                .setMsg(msg).build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.TEXT)
                .setText(text)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("leave_note")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceId))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * The four control builders (get, cancel, query status, release) share the "control_message"
     * key and differ in Control.Type and extra fields. Replies are told apart by control type and
     * serial in parseControlMessagesBySerial. This one also sends the local model, without a null
     * check, and the local id when one is available.
     */
    public static Adm.ClientMessage buildGetControlCommand(String loginToken, DeviceInfo deviceInfo, int serialId, Context context) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();

        TsPayload.Control.Builder controlBuilder = TsPayload.Control.newBuilder();
        controlBuilder.setType(TsPayload.Control.Type.GET_CONTROL).setModel(UiUtils.getModel());
        // This id comes from DeviceIdUtils, not from the DeviceUtils id used in the device-info
        // and crash messages.
        if (DeviceIdUtils.getDeviceId(context) != null) {
            controlBuilder.setId(DeviceIdUtils.getDeviceId(context));
        }

        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.CONTROL)
                .setControl(controlBuilder.build())
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("control_message")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    public static Adm.ClientMessage buildCancelControlCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();

        // CANCEL_REQUEST carries only its type, with no id or model.
        TsPayload.Control controlBuilder = TsPayload.Control.newBuilder().setType(TsPayload.Control.Type.CANCEL_REQUEST).build();

        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.CONTROL)
                .setControl(controlBuilder)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("control_message")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Uses the "device_state" key, which buildVirusQueryStateCommand also uses. Replies under that
     * key are split by TsMessage type: EXAMINATION for parseExamStateMessages and VIRUS_SCAN for
     * parseVirusStateMessages.
     */
    public static Adm.ClientMessage buildQueryDeviceStateCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.Examination examination = TsPayload.Examination.newBuilder()
                .setType(TsPayload.Examination.Type.QUERY_STATE)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.EXAMINATION)
                .setHeader(header)
                .setExamination(examination)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("device_state")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid())).setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Like buildGetControlCommand but with type QUERY_STATUS and without the model. The local id
     * from DeviceIdUtils is added when non-null.
     */
    public static Adm.ClientMessage buildQueryControlStatusCommand(String loginToken, DeviceInfo deviceInfo, int serialId, Context context) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();

        TsPayload.Control.Builder controlBuilder = TsPayload.Control.newBuilder();
        controlBuilder.setType(TsPayload.Control.Type.QUERY_STATUS);
        if (DeviceIdUtils.getDeviceId(context) != null) {
            controlBuilder.setId(DeviceIdUtils.getDeviceId(context));
        }

        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.CONTROL)
                .setControl(controlBuilder)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("control_message")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    public static Adm.ClientMessage buildReleaseControlCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();

        // RELEASE_CONTROL carries only its type, like the cancel request, under the shared
        // "control_message" key.
        TsPayload.Control controlBuilder = TsPayload.Control.newBuilder().setType(TsPayload.Control.Type.RELEASE_CONTROL).build();

        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.CONTROL)
                .setControl(controlBuilder)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("control_message")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Unlike the other examination commands, this AdmMessage has type EXAMINATION but no
     * Examination sub-message. The request consists of that type and the "exam_scan_command" key
     * alone.
     */
    public static Adm.ClientMessage buildExamScanCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.EXAMINATION)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("exam_scan_command")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Returns null for a null id list. An empty list still builds a CLEAN_BY_IDS command with no
     * item ids.
     */
    public static Adm.ClientMessage buildExamCleanCommand(String loginToken, DeviceInfo deviceInfo, int serialId, List<String> filterIdList) {

        if (filterIdList == null) {
            return null;
        }

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.Examination.Clean.Builder cleanBuilder = TsPayload.Examination.Clean.newBuilder()
                .setFlag(TsPayload.Examination.Clean.Flag.CLEAN_BY_IDS);
        // Ids are added in list order and duplicates are kept; a null entry makes the protobuf
        // adder throw.
        for (String item : filterIdList) {
            cleanBuilder.addItemIds(item);
        }
        TsPayload.Examination examination = TsPayload.Examination.newBuilder()
                .setType(TsPayload.Examination.Type.CLEAN)
                .setClean(cleanBuilder.build())
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.EXAMINATION)
                .setExamination(examination)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("exam_clean_command")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Requests GET_BOOT_RECORD under "boot_records", the same key that parseBootRecords selects.
     */
    public static Adm.ClientMessage buildBootRecordCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.GET_BOOT_RECORD)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("boot_records")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Not a device command: this goes into a TsDevicesInfoContext of type SET carrying the id and
     * the new name, so it has no header or serial. A null name makes the protobuf setter throw.
     */
    public static Adm.ClientMessage buildSetTsDeviceNameRequest(String loginToken, DeviceInfo deviceInfo, String name) {

        Adm.TsDeviceInfo tsDeviceInfo = Adm.TsDeviceInfo.newBuilder()
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsDeviceName(name)
                .build();

        Adm.ClientMessage.TsDevicesInfoContext tsDevicesInfoContext = Adm.ClientMessage.TsDevicesInfoContext
                .newBuilder()
                .setTsDevicesInfo(tsDeviceInfo)
                .setType(Adm.ClientMessage.TsDevicesInfoContext.Type.SET)
                .build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_DEVICES_INFO).setTsDevicesInfoCtx(tsDevicesInfoContext)
                .setLoginToken(loginToken).build();
    }

    /**
     * Asks the server for stored payloads instead of issuing one. The type is QUERY, with the key
     * to look up, the start timestamp, the device id as a long and the number of entries wanted.
     * dinceTimeStamp is passed unchanged as the start timestamp, and here the device id needs no
     * parsing.
     */
    public static Adm.ClientMessage buildQueryPayloadRequest(String loginToken, long dinceTimeStamp, String key, long tsId, int amount) {

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setStartTimeStamp(dinceTimeStamp)
                .setType(Adm.ClientMessage.TsPayloadContext.Type.QUERY)
                .setTsKey(key)
                .setTsDeviceId(tsId)
                .setQueryAmount(amount)
                .build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setLoginToken(loginToken).setTsPayloadCtx(tsPayloadContext).build();
    }

    /**
     * Response parse func
     */

    public static Adm.ServerMessage parseServerMessage(byte[] res, Adm.ServerMessage.Type expectedType,
                                                        ResponseCallback.Result result) {
        // Returns the decoded ServerMessage whenever the bytes parse, even when its type differs
        // from expectedType. It returns null for null or undecodable input, and result.code tells
        // the caller which case applies. A null expectedType accepts any type.
        Adm.ServerMessage serverMessage = null;
        if (res != null) {
            try {
                serverMessage = Adm.ServerMessage.parseFrom(res);

                // AppConstants.lastTime is filled from the first decoded response only while it is
                // still 0, and later responses do not move it. A server timestamp of 0 leaves it
                // at 0, so the next response sets it instead.
                if (AppConstants.lastTime == 0) {
                    AppConstants.lastTime = serverMessage.getTimeStamp();
                    Logger.debug("Connect.ProtobufHelper", "SERVER_TIMESTAMP: " + AppConstants.lastTime);
                }

                switch (serverMessage.getType()) {
                    // This login-failure handling runs for every expectedType and before the type
                    // comparison, so a caller expecting another reply still triggers the logout.
                    case ERROR_LOGIN_FAILED:
                        // When UiUtils reports a fake login, the failure is only logged; no toast
                        // is shown and no logout happens, but the type check below still runs.
                        if (UiUtils.LoginCheck.isFakeLogin(AppState.getInstance().application)) {
                            Logger.warn("Connect.ProtobufHelper", "ignore fake login");
                            break;
                        }

                        // Logout happens only while a user token is held, so later login failures
                        // after logout do not repeat it. The toast is sent as a TOAST_MSG message
                        // with its text in obj. It is skipped when no uiHandler is set, but the
                        // logout still runs.
                        if (AppState.getInstance().mainController.getUserToken() != null) {
                            if (AppState.getInstance().uiHandler != null) {
                                Message message = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                message.obj = AppState.getInstance().application.getString(R.string.error_response_login);
                                AppState.getInstance().uiHandler.sendMessage(message);
                                Logger.warn("Connect.ProtobufHelper", "parseServerMessage(), expectedType:" + expectedType
                                        + ", warning toast: " + message.obj);
                            }
                            AppState.getInstance().mainController.logout(false, AppState.getInstance().currentActivity, null);
                        }
                        break;
                    default:
                        break;

                }
                // Example: with expectedType PING and a reply of type ERROR_LOGIN_FAILED, the
                // result is code 0, payload ERROR_LOGIN_FAILED and the login error text from
                // getErrorMessage.
                if (expectedType == null || serverMessage.getType() == expectedType) {
                    result.code = 1;
                } else {
                    result.code = 0;
                    result.payload = serverMessage.getType();
                    result.message = getErrorMessage(serverMessage.getType());
                    Logger.error("Connect.ProtobufHelper", "parseServerMessage(), Response: " + serverMessage.getType()
                            + ", expected: " + expectedType);
                }

                // progress receives the reply's upgrade field on both the match and mismatch
                // paths, but is left untouched when the bytes are null or undecodable.
                result.progress = serverMessage.getUpgrade();
            } catch (InvalidProtocolBufferException e1) {
                result.code = 0;
                result.message = AppState.getInstance().application.getString(R.string.response_error);
                Logger.error("Connect.ProtobufHelper", "parseServerMessage(), " + Log.getStackTraceString(e1));
            }
        } else {
            // Null bytes are reported with the network error text, separate from the undecodable
            // case handled by the catch above.
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_network);
            Logger.error("Connect.ProtobufHelper", "parseServerMessage(), Response: null, " + result.message);
        }

        return serverMessage;
    }

    /**
     * Delegates with serial -1, which makes the serial filter accept every message.
     */
    public static Pair<List<TsMessage>, Long> parseControlMessages(List<Common.TsPayload> tsPayloadList, TsPayload.Control.Type expectedType,
                                                                   ResponseCallback.Result result) {

        return parseControlMessagesBySerial(tsPayloadList, expectedType, -1, result);
    }

    /**
     * Same wildcard serial -1, applied to "device_info" payloads of type DEVICE_INFO.
     */
    public static List<TsMessage> parseAllDeviceInfoMessages(List<Common.TsPayload> tsPayloadList,
                                                              ResponseCallback.Result result) {

        return parseDeviceInfoMessages(tsPayloadList, -1, result);
    }

    /**
     * Wildcard serial over the "device_state" payloads, filtered only by examination type.
     */
    public static List<TsMessage> parseExamMessages(List<Common.TsPayload> tsPayloadList, TsPayload.Examination.Type examType,
                                                    ResponseCallback.Result result) {

        return parseExamStateMessages(tsPayloadList, examType, -1, result);
    }

    /**
     * Returns just the list; the newest-timestamp half of the pair from findTsMessages is dropped.
     */
    public static List<TsMessage> parseDeviceInfoMessages(List<Common.TsPayload> tsPayloadList, int serialId,
                                                          ResponseCallback.Result result) {
        List<TsMessage> infoList = findTsMessageList(tsPayloadList, "device_info", TsPayload.TsMessage.Type.DEVICE_INFO,
                serialId, result);

        return infoList;
    }

    /**
     * Returns every decoded "control_message" payload whose control type matches expectedType
     * (null matches any) and whose header serial equals serialId (-1 matches any). It is paired
     * with the newest timestamp among all successfully decoded control payloads, including ones
     * the filter then skipped.
     */
    public static Pair<List<TsMessage>, Long> parseControlMessagesBySerial(List<Common.TsPayload> tsPayloadList,
                                                                           TsPayload.Control.Type expectedType, int serialId,
                                                                           ResponseCallback.Result result) {
        List<TsMessage> messageList = new ArrayList<>();
        Long timeStamp = 0l;
        // Starting at code 0 means an input list with no control payloads ends as a failure even
        // before the empty-list check below.
        result.code = 0;
        result.message = AppState.getInstance().application.getString(R.string.response_error);

        for (Common.TsPayload tsPayload : tsPayloadList) {
            if (tsPayload.getKey().equals("control_message")) {
                // The message is reset before each parse, because parseTsMessage writes message
                // only on failure; the text then matches the outcome of this payload.
                result.message = AppState.getInstance().application.getString(R.string.response_error);
                TsPayload.TsMessage message = parseTsMessage(tsPayload.getValue(), TsPayload.TsMessage.Type.CONTROL, result);

                if (result.code == 1) {
                    // The timestamp is taken before the filter, so a reply for another serial can
                    // still advance it. For example, payloads at 100 (serial 5) and 300 (serial 9)
                    // with serialId 5 return one message and 300.
                    if (tsPayload.getTimeStamp() > timeStamp) {
                        timeStamp = tsPayload.getTimeStamp();
                    }
                    // Example: with expectedType GET_CONTROL and serialId 4, a GET_CONTROL reply
                    // with serial 4 is kept. A RELEASE_CONTROL reply with serial 4 is skipped, and
                    // its type is left in result.payload for the log below.
                    if ((expectedType == null || message.getControl().getType() == expectedType)
                            && (message.getHeader().getSerial() == serialId || serialId == -1)) {
                        messageList.add(message);
                        continue;
                    }
                    result.payload = message.getControl().getType();
                }
            }
        }

        // An empty list overrides whatever the last parse set, ending as code 0 with the
        // malformed-response text.
        if (messageList.size() == 0) {
            Logger.error("Connect.ProtobufHelper",
                    "getTsMessageControl(): excepted - " + expectedType + ", actual - " + result.payload + ", Serial ID: "
                            + serialId);
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
        }

        return new Pair<List<TsMessage>, Long>(messageList, timeStamp);
    }

    /**
     * Reads "device_state" payloads as examination replies; the timestamp half of the pair is
     * discarded.
     */
    public static List<TsMessage> parseExamStateMessages(List<Common.TsPayload> tsPayloadList,
                                                         TsPayload.Examination.Type expectedType, int serialId, ResponseCallback.Result result) {

        Pair<List<TsMessage>, Long> pair = findExamMessages(tsPayloadList, "device_state", expectedType, serialId, result);
        return pair.first;
    }

    /**
     * Notification parsers filter only by key, TsMessage type and serial; there is no sub-type
     * check as in the examination, control and virus-scan parsers.
     */
    public static Pair<List<TsMessage>, Long> parseRealtimeMalwareNotifications(List<Common.TsPayload> tsPayloadList, int serial,
                                                                                ResponseCallback.Result result) {

        return findTsMessages(tsPayloadList, "realtime_malwares_notification", TsPayload.TsMessage.Type.REALTIME_MALWARE, serial, result);
    }

    /**
     * Returns only the list; parseLeaveNoteResults applies the same filtering to the same key but
     * also returns the newest timestamp.
     */
    public static List<TsMessage> parseLeaveNotes(List<Common.TsPayload> tsPayloadList, int serial,
                                                  ResponseCallback.Result result) {

        return findTsMessageList(tsPayloadList, "leave_note", TsPayload.TsMessage.Type.TEXT, serial, result);
    }

    /**
     * Phishing notifications use their own key and REALTIME_PHISH type, with the same serial rule
     * as the other notifications.
     */
    public static Pair<List<TsMessage>, Long> parseRealtimePhishNotifications(List<Common.TsPayload> tsPayloadList, int serial,
                                                                              ResponseCallback.Result result) {

        return findTsMessages(tsPayloadList, "realtime_phishs_notification", TsPayload.TsMessage.Type.REALTIME_PHISH, serial, result);
    }

    /**
     * Scan and clean results share the same examination filtering and differ only in the key they
     * select.
     */
    public static Pair<List<TsMessage>, Long> parseExamScanResults(List<Common.TsPayload> tsPayloadList,
                                                                   TsPayload.Examination.Type expectedType, int serial,
                                                                   ResponseCallback.Result result) {

        return findExamMessages(tsPayloadList, "exam_scan_result", expectedType, serial, result);
    }

    /**
     * Reads "exam_clean_result" payloads; an "exam_error" payload in the same list supplies the
     * error code for the failure log.
     */
    public static Pair<List<TsMessage>, Long> parseExamCleanResults(List<Common.TsPayload> tsPayloadList,
                                                                    TsPayload.Examination.Type expectedType, int serial,
                                                                    ResponseCallback.Result result) {

        return findExamMessages(tsPayloadList, "exam_clean_result", expectedType, serial, result);
    }

    /**
     * "boot_records" replies and "boot_time_notification" payloads both decode as BOOT_TIME
     * messages, so only the key tells them apart.
     */
    public static List<TsMessage> parseBootRecords(List<Common.TsPayload> tsPayloadList, int serial,
                                                   ResponseCallback.Result result) {

        return findTsMessageList(tsPayloadList, "boot_records", TsPayload.TsMessage.Type.BOOT_TIME, serial, result);
    }

    /**
     * Boot-time notifications use the pair form, so callers also get the newest kept timestamp.
     */
    public static Pair<List<TsMessage>, Long> parseBootTimeNotifications(List<Common.TsPayload> tsPayloadList, int serial,
                                                                         ResponseCallback.Result result) {

        return findTsMessages(tsPayloadList, "boot_time_notification", TsPayload.TsMessage.Type.BOOT_TIME, serial, result);
    }

    /**
     * Low-disk notifications must decode as DISK_SPACE messages; other types under this key are
     * dropped.
     */
    public static Pair<List<TsMessage>, Long> parseLowDiskNotifications(List<Common.TsPayload> tsPayloadList, int serial,
                                                                        ResponseCallback.Result result) {

        return findTsMessages(tsPayloadList, "low_disk_notification", TsPayload.TsMessage.Type.DISK_SPACE, serial, result);
    }

    /**
     * List-only wrapper over findTsMessages, used where callers do not need the timestamp.
     */
    private static List<TsMessage> findTsMessageList(List<Common.TsPayload> tsPayloadList, String appName,
                                                     TsPayload.TsMessage.Type expectedType, int serialId,
                                                     ResponseCallback.Result result) {
        Pair<List<TsMessage>, Long> pair = findTsMessages(tsPayloadList, appName, expectedType, serialId, result);

        return pair == null ? null : pair.first;
    }

    /**
     * Core matcher for plain notifications. It keeps payloads whose key equals appName, whose
     * bytes decode to expectedType, and whose header serial equals serialId or serialId is -1.
     * Unlike the control, exam and virus matchers, the timestamp here is the newest among kept
     * messages only, and it stays 0 when nothing is kept.
     */
    private static Pair<List<TsMessage>, Long> findTsMessages(List<Common.TsPayload> tsPayloadList, String appName,
                                                              TsPayload.TsMessage.Type expectedType, int serialId,
                                                              ResponseCallback.Result result) {
        Long timeStamp = 0l;
        List<TsMessage> messageList = new ArrayList<>();
        for (Common.TsPayload tsPayload : tsPayloadList) {
            // Payloads under other keys are skipped without touching result.
            if (tsPayload.getKey().equals(appName)) {
                TsMessage message = parseTsMessage(tsPayload.getValue(), expectedType, result);
                // result.code is whatever parseTsMessage just set, so a payload of the wrong type
                // or with undecodable bytes is dropped here and its message is never dereferenced.
                if (result.code == 1) {
                    if (message.getHeader().getSerial() == serialId || serialId == -1) {
                        messageList.add(message);
                        // Example: kept payloads stamped 120 and 90 return 120 as the second value
                        // of the pair.
                        if (tsPayload.getTimeStamp() > timeStamp) {
                            timeStamp = tsPayload.getTimeStamp();
                        }
                    }
                }
            }
        }

        // With nothing kept, the method writes code 0 and the malformed text, whatever the
        // individual parses left behind.
        if (messageList.size() == 0) {
            Logger.error("Connect.ProtobufHelper", "getTsMessage(): not found - " + appName + " , " + expectedType);
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
        }

        return new Pair<>(messageList, timeStamp);
    }

    /**
     * Like parseControlMessagesBySerial but for EXAMINATION messages filtered by Examination type.
     * It does not pre-set result.code, so with no matches the empty-list branch below decides the
     * failure.
     */
    private static Pair<List<TsPayload.TsMessage>, Long> findExamMessages(List<Common.TsPayload> tsPayloadList, String appName,
                                                                          TsPayload.Examination.Type expectedType, int serialId,
                                                                          ResponseCallback.Result result) {

        List<TsMessage> messageList = new ArrayList<>();
        Long timeStamp = 0l;
        for (Common.TsPayload tsPayload : tsPayloadList) {

            if (tsPayload.getKey().equals(appName)) {
                TsPayload.TsMessage message = parseTsMessage(tsPayload.getValue(), TsPayload.TsMessage.Type.EXAMINATION, result);

                if (result.code == 1) {
                    // The newest timestamp comes from every decoded examination payload, before
                    // the type and serial filter is applied.
                    if (tsPayload.getTimeStamp() > timeStamp) {
                        timeStamp = tsPayload.getTimeStamp();
                    }

                    // Example: with expectedType SCAN-like result filtering and serialId -1, every
                    // decoded examination of that type is kept regardless of serial; a mismatched
                    // type leaves its type in result.payload.
                    if ((expectedType == null || message.getExamination().getType() == expectedType)
                            && (message.getHeader().getSerial() == serialId || serialId == -1)) {
                        messageList.add(message);
                        continue;
                    }
                    result.payload = message.getExamination().getType();
                }
            } else if (tsPayload.getKey().equals("exam_error")) {
                TsPayload.TsMessage message = parseTsMessage(tsPayload.getValue(), TsPayload.TsMessage.Type.TS_ERROR, result);
                result.payload = message.getErrorCode();
            }
        }

        if (messageList.size() == 0) {
            Logger.error("Connect.ProtobufHelper",
                    "getTsMessageExamination(): excepted - " + expectedType + ", actual - " + result.payload);
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
        }

        return new Pair<>(messageList, timeStamp);
    }

    /**
     * Decodes one payload value, with three outcomes. A matching type, or a null expectedType,
     * gives code 1 and the message. A decodable value of another type gives code 0, sets payload
     * to that type and still returns the message. Null or undecodable bytes give code 0 and null.
     */
    public static TsPayload.TsMessage parseTsMessage(ByteString res, TsPayload.TsMessage.Type expectedType,
                                                     ResponseCallback.Result result) {

        TsPayload.TsMessage tsMessage = null;
        if (res != null) {

            try {
                tsMessage = TsPayload.TsMessage.parseFrom(res);
                if (expectedType == null || tsMessage.getType() == expectedType) {
                    result.code = 1;
                    return tsMessage;
                }
                // Falling through here means the bytes decoded but the type differed; the decoded
                // message is still returned after this block.
                result.code = 0;
                result.payload = tsMessage.getType();
                result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
            } catch (InvalidProtocolBufferException e) {
                result.code = 0;
                result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
                Logger.warn("Connect.ProtobufHelper", "parseTsPayload(), " + Log.getStackTraceString(e));
            }
        } else {
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.response_error);
            Logger.error("Connect.ProtobufHelper", "parseResponse(), Response: null");
        }

        return tsMessage;
    }

    /**
     * Decodes a notification Event with no type check, so any decodable bytes give code 1; null or
     * undecodable bytes give code 0 and null.
     */
    public static Notification.Event parseEvent(byte[] res, ResponseCallback.Result result) {

        Notification.Event message = null;
        if (res != null) {

            try {
                message = Notification.Event.parseFrom(res);
                result.code = 1;
            } catch (InvalidProtocolBufferException e) {
                result.code = 0;
                result.message = AppState.getInstance().application.getString(R.string.response_error);
                Logger.error("Connect.ProtobufHelper", "parseEvent(), " + Log.getStackTraceString(e));
            }
        } else {
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.response_error);
            Logger.error("Connect.ProtobufHelper", "parseEvent(), Response: null");
        }

        return message;
    }

    //Alert Setting
    public static Adm.ClientMessage buildGetAlertSettingRequest(String loginToken) {

        // A GET with no keys, as opposed to buildSetAlertSettingRequest, which sends one key/value
        // pair.
        Adm.ClientMessage.AlertSettingContext alertSettingContext = Adm.ClientMessage.AlertSettingContext
                .newBuilder()
                .setType(Adm.ClientMessage.AlertSettingContext.Type.GET)
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion)
                .setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ALERT_SETTING)
                .setAlertSettingCtx(alertSettingContext)
                .setLoginToken(loginToken)
                .build();
    }

    public static Adm.ClientMessage buildPingRequest() {

        // Carries no login token, only the PING context.
        Adm.PingContext pingContext = Adm.PingContext.newBuilder()
                .setType(Adm.PingContext.Type.PING)
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion)
                .setApiVersion(3)
                .setType(Adm.ClientMessage.Type.PING)
                .setPingCtx(pingContext)
                .build();
    }

    /**
     * Sends one setting as a KV whose key is the setting name and whose value is that setting's
     * own message, serialized by buildAlertSettingValue. mb is narrowed to int, so values above
     * Integer.MAX_VALUE wrap; for example, 4294967297 becomes 1.
     */
    public static Adm.ClientMessage buildSetAlertSettingRequest(String loginToken, String setting, boolean isOn, long mb) {

        Adm.ClientMessage.AlertSettingContext alertSettingContext = Adm.ClientMessage.AlertSettingContext
                .newBuilder()
                .setType(Adm.ClientMessage.AlertSettingContext.Type.SET)
                .addKvs(Common.KV.newBuilder().setKey(setting).setValue(buildAlertSettingValue(setting, isOn, (int) mb)))
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion)
                .setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ALERT_SETTING)
                .setAlertSettingCtx(alertSettingContext)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * Maps the setting name to its AlertSetting message. LowDiskSpaceThreshold takes the megabyte
     * value and ignores isOn; the five other known names take isOn and ignore mb. Any other name
     * is logged and yields null.
     */
    private static ByteString buildAlertSettingValue(String setting, boolean isOn, int mb) {

        // Declared as the raw generated builder type so that each branch can assign a different
        // message builder; the cast below reaches the shared Message.Builder build method.
        GeneratedMessage.Builder builder = null;

        // A switch on a String compares with equals, so names are case-sensitive, and a null
        // setting throws NullPointerException at the switch.
        switch (setting) {
            case "LowDiskSpace":
                builder = AlertSetting.LowDiskSpace.newBuilder().setOn(isOn);
                break;
            case "LowDiskSpaceThreshold":
                builder = AlertSetting.LowDiskSpaceThreshold.newBuilder().setMB(mb);
                break;
            case "Boot":
                builder = AlertSetting.Boot.newBuilder().setOn(isOn);
                break;
            case "Malware":
                builder = AlertSetting.Malware.newBuilder().setOn(isOn);
                break;
            case "Phishing":
                builder = AlertSetting.Phishing.newBuilder().setOn(isOn);
                break;
            case "Hips":
                builder = AlertSetting.Hips.newBuilder().setOn(isOn);
                break;
            default:
                Logger.warn("Connect.ProtobufHelper", "unknown setting " + setting);
        }

        // Serializes the chosen message to bytes; with an unknown name the null builder makes this
        // return null.
        return builder == null ? null : ((com.google.protobuf.Message.Builder) builder).build().toByteString();
    }

    // Logout
    public static Adm.ClientMessage buildLogoutRequest(String loginToken) {

        // Only the token and the LOGOUT type, with no context object.
        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion)
                .setApiVersion(3)
                .setType(Adm.ClientMessage.Type.LOGOUT)
                .setLoginToken(loginToken)
                .build();
    }

    // Tokens
    public static Adm.ClientMessage buildVerificationTokenRequest(String loginToken) {

        // A TOKEN request of type VERIFICATION that carries the current login token and no other
        // fields.
        Adm.ClientMessage.TokenContext tokenContext = Adm.ClientMessage.TokenContext.newBuilder()
                .setType(Adm.ClientMessage.TokenContext.Type.VERIFICATION)
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion)
                .setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TOKEN)
                .setTokenCtx(tokenContext)
                .setLoginToken(loginToken)
                .build();
    }

    public static Adm.ClientMessage buildRenewTokenRequest(String loginToken) {

        // Same shape as the verification-token request, with RENEW in place of VERIFICATION.
        Adm.ClientMessage.TokenContext tokenContext = Adm.ClientMessage.TokenContext.newBuilder()
                .setType(Adm.ClientMessage.TokenContext.Type.RENEW)
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion)
                .setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TOKEN)
                .setTokenCtx(tokenContext)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * Captures the throwable's stack trace text plus device and app details in a CrashMessage of
     * type REQUEST; parseCrashMessage reads the server's answer.
     */
    public static Crachlog.CrashMessage buildCrashMessage(Context context, long crashTime, Throwable throwable) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = null;
        try {
            // printStackTrace writes into the StringWriter. After the top-level trace, each cause
            // in the getCause chain is printed in turn, nearest cause first.
            printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            Throwable cause = throwable.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
        } catch (Exception e) {
            // An exception while writing is only logged, and whatever text was written so far is
            // still used below.
            Logger.error("Connect.ProtobufHelper", Log.getStackTraceString(e));
        } finally {
            // Closing the PrintWriter also closes the StringWriter, and StringWriter.close has no
            // effect, so toString below still returns the collected text.
            if (printWriter != null) {
                printWriter.close();
            }
        }

        // Memory size is narrowed to int, so a value above Integer.MAX_VALUE wraps. The trace is
        // stored as UTF-8 bytes.
        Crachlog.CrashMessage.Builder builder = Crachlog.CrashMessage.newBuilder();
        builder.setType(Crachlog.CrashMessage.Type.REQUEST)
                .setAppType(AppUtils.getAppType())
                .setModel(DeviceUtils.getDeviceInfo())
                .setOs(DeviceUtils.getAndroidVersion())
                .setMemorySize((int) DeviceUtils.getTotalMemory())
                .setPacketVersion(AppUtils.getPacketVersion(context))
                .setLocation(DeviceUtils.getLocation(context))
                .setLang(DeviceUtils.getLocale())
                .setProduct(AppUtils.getProduct(context))
                .setCrashTime(crashTime)
                .setStackTrace(ByteString.copyFromUtf8(stringWriter.toString()));
        // The device id comes from DeviceUtils and is set only when non-null, because the protobuf
        // setter rejects null.
        if (DeviceUtils.getDeviceId(context) != null) {
            builder.setImei(DeviceUtils.getDeviceId(context));
        }

        return builder.build();
    }

    /**
     * Code 1 only when the reply decodes and its type is OK, and 0 otherwise. Unlike the other
     * parsers, it never writes result.message.
     */
    public static Crachlog.CrashMessage parseCrashMessage(byte[] res, ResponseCallback.Result result) {

        Crachlog.CrashMessage message = null;
        if (res != null) {
            try {
                message = Crachlog.CrashMessage.parseFrom(res);
                if (message.getType() == Crachlog.CrashMessage.Type.OK) {
                    result.code = 1;
                } else {
                    result.code = 0;
                }
            } catch (InvalidProtocolBufferException e) {
                result.code = 0;
                Logger.error("Connect.ProtobufHelper", "parseCrashMessage(), " + Log.getStackTraceString(e));
            }
        } else {
            result.code = 0;
            Logger.error("Connect.ProtobufHelper", "parseCrashMessage(), Response: null");
        }

        return message;
    }

    /**
     * Maps a server message type to a localized string for parseServerMessage's mismatch path. Any
     * type not listed falls back to the generic response_error text.
     */
    private static String getErrorMessage(Adm.ServerMessage.Type type) {
        String errorMessage = AppState.getInstance().application.getString(R.string.response_error);
        switch (type) {
            case ERROR_LOGIN_FAILED:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_login);
                break;
            case LOGOUT_FAILED:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_logout);
                break;
            case ERROR_MALFORM:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_malformed);
                break;
            case ERROR_OTHERS:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_unknown);
                break;
            case CLIENT_UPGRADE_REQUIRED:
                errorMessage = AppState.getInstance().application.getString(R.string.error_client_upgrade_required);
                break;
        }
        return errorMessage;
    }

    /**
     * Same fallback scheme for registration reply types; unlisted types give the generic
     * response_error text.
     */
    public static String getRegistrationErrorMessage(Adm.ServerMessage.RegistrationContext.Type type) {

        String errorMessage = AppState.getInstance().application.getString(R.string.response_error);
        switch (type) {
            case CONFIRMATION_CODE_SEND_FAILED:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_confirmation_send);
                break;
            case CONFIRMATION_VERIFY_FAILED:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_confirmation_verify);
                break;
            case ERROR_MALFORM:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_malformed);
                break;
            case ERROR_OTHERS:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_unknown);
                break;
        }
        return errorMessage;
    }

    /**
     * Account-profile counterpart of getRegistrationErrorMessage, with the same four listed types
     * and the same fallback.
     */
    public static String getAccountProfileErrorMessage(Adm.ServerMessage.AccountProfileContext.Type type) {

        String errorMessage = AppState.getInstance().application.getString(R.string.response_error);
        switch (type) {
            case CONFIRMATION_CODE_SEND_FAILED:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_confirmation_send);
                break;
            case CONFIRMATION_VERIFY_FAILED:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_confirmation_verify);
                break;
            case ERROR_MALFORM:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_malformed);
                break;
            case ERROR_OTHERS:
                errorMessage = AppState.getInstance().application.getString(R.string.error_response_unknown);
                break;
        }
        return errorMessage;
    }

    /**
     * The scan type comes from the caller, but the payload key is "virus_quick_scan" whatever that
     * type is.
     */
    public static Adm.ClientMessage buildVirusQuickScanCommand(String loginToken,
                                                               DeviceInfo deviceInfo,
                                                               int serialId,
                                                               TsPayload.VirusScan.Type type) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();

        TsPayload.VirusScan virusScan = TsPayload.VirusScan.newBuilder()
                .setType(type)
                .build();

        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.VIRUS_SCAN)
                .setHeader(header)
                .setVirusScan(virusScan)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("virus_quick_scan")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Virus-scan counterpart of findExamMessages. It decodes VIRUS_SCAN messages, filters them by
     * VirusScan type and serial, and takes the newest timestamp before filtering. It also watches
     * for "virus_error" payloads, whose error code goes into result.payload.
     */
    private static Pair<List<TsPayload.TsMessage>, Long> findVirusScanMessages(List<Common.TsPayload> tsPayloadList, String appName,
                                                                               TsPayload.VirusScan.Type expectedType, int serialId,
                                                                               ResponseCallback.Result result) {

        List<TsMessage> messageList = new ArrayList<>();
        Long timeStamp = 0l;

        for (Common.TsPayload tsPayload : tsPayloadList) {

            if (tsPayload.getKey().equals(appName)) {
                TsPayload.TsMessage message = parseTsMessage(tsPayload.getValue(), TsPayload.TsMessage.Type.VIRUS_SCAN, result);

                if (result.code == 1) {
                    if (tsPayload.getTimeStamp() > timeStamp) {
                        timeStamp = tsPayload.getTimeStamp();
                    }

                    // Example: expectedType CLEAN with serialId 3 keeps a CLEAN reply with serial
                    // 3. A QUERY_STATE reply is skipped and leaves its type in result.payload.
                    if ((expectedType == null || message.getVirusScan().getType() == expectedType)
                            && (message.getHeader().getSerial() == serialId || serialId == -1)) {
                        messageList.add(message);
                        continue;
                    }

                    result.payload = message.getVirusScan().getType();
                }
            } else if (tsPayload.getKey().equals("virus_error")) {
                // The error payload only supplies an error code for the log; it never adds to the
                // list.
                TsPayload.TsMessage message = parseTsMessage(tsPayload.getValue(), TsPayload.TsMessage.Type.TS_ERROR, result);
                result.payload = message.getErrorCode();
            }
        }

        if (messageList.size() == 0) {
            Logger.error("Connect.ProtobufHelper",
                    "getTsMessageVirusScan(): excepted - " + expectedType + ", actual - " + result.payload);
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
        }

        return new Pair<>(messageList, timeStamp);
    }

    /**
     * Shares the "device_state" key with parseExamStateMessages; only the VIRUS_SCAN message type
     * separates the two.
     */
    public static List<TsPayload.TsMessage> parseVirusStateMessages(List<Common.TsPayload> tsPayloadList,
                                                                    TsPayload.VirusScan.Type expectedType, int serialId,
                                                                    ResponseCallback.Result result) {

        Pair<List<TsMessage>, Long> pair = findVirusScanMessages(tsPayloadList, "device_state", expectedType, serialId, result);
        return pair.first;
    }

    public static Adm.ClientMessage buildVirusCancelCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        // A CANCEL VirusScan with no further fields, under its own "virus_cancel_command" key.
        TsPayload.VirusScan virusScan = TsPayload.VirusScan.newBuilder()
                .setType(TsPayload.VirusScan.Type.CANCEL)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.VIRUS_SCAN)
                .setVirusScan(virusScan)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("virus_cancel_command")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    public static Adm.ClientMessage buildVirusCleanCommand(String loginToken,
                                                           DeviceInfo deviceInfo,
                                                           int serialId,
                                                           List<String> filterIdList) {

        // Returns null for a null id list. As with buildExamCleanCommand, an empty list still
        // builds a command with no ids, and duplicates are kept.
        if (filterIdList == null) {
            return null;
        }


        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.VirusScan.CleanCmd.Builder cleanCmdBuilder = TsPayload.VirusScan.CleanCmd.newBuilder()
                .setFlag(TsPayload.VirusScan.CleanCmd.Flag.CLEAN_BY_IDS);
        for (String item : filterIdList) {
            cleanCmdBuilder.addItemIds(item);
        }

        TsPayload.VirusScan virusScan = TsPayload.VirusScan.newBuilder()
                .setType(TsPayload.VirusScan.Type.CLEAN)
                .setCleanCmd(cleanCmdBuilder.build())
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.VIRUS_SCAN)
                .setVirusScan(virusScan)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("virus_clean_command")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * Selects "virus_scan_result" payloads with the virus-scan filtering and returns the newest
     * timestamp.
     */
    public static Pair<List<TsPayload.TsMessage>, Long> parseVirusScanResults(List<Common.TsPayload> tsPayloadList,
                                                                              TsPayload.VirusScan.Type expectedType, int serialId,
                                                                              ResponseCallback.Result result) {

        return findVirusScanMessages(tsPayloadList, "virus_scan_result", expectedType, serialId, result);
    }

    /**
     * Same as parseVirusScanResults but for "virus_clean_result".
     */
    public static Pair<List<TsPayload.TsMessage>, Long> parseVirusCleanResults(List<Common.TsPayload> tsPayloadList,
                                                                               TsPayload.VirusScan.Type expectedType, int serialId,
                                                                               ResponseCallback.Result result) {

        return findVirusScanMessages(tsPayloadList, "virus_clean_result", expectedType, serialId, result);
    }

    /**
     * Uses the "device_state" key, shared with buildQueryDeviceStateCommand, with a QUERY_STATE
     * VirusScan inside.
     */
    public static Adm.ClientMessage buildVirusQueryStateCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.VirusScan virusScan = TsPayload.VirusScan.newBuilder()
                .setType(TsPayload.VirusScan.Type.QUERY_STATE)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.VIRUS_SCAN)
                .setHeader(header)
                .setVirusScan(virusScan)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("device_state")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid())).setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD).setTsPayloadCtx(tsPayloadContext).setLoginToken(loginToken)
                .build();
    }

    /**
     * HIPS notifications follow the plain notification rule: key, REALTIME_HIPS type and serial
     * only.
     */
    public static Pair<List<TsPayload.TsMessage>, Long> parseRealtimeHipsNotifications(List<Common.TsPayload> tsPayloadList, int serial,
                                                                                       ResponseCallback.Result result) {

        return findTsMessages(tsPayloadList, "realtime_hips_notification", TsPayload.TsMessage.Type.REALTIME_HIPS, serial, result);
    }

    /**
     * "screen_shot" is also the key used by the take and cancel screenshot commands; replies must
     * decode as TS_SCREENSHOT.
     */
    public static Pair<List<TsPayload.TsMessage>, Long> parseScreenShots(List<Common.TsPayload> tsPayloadList,
                                                                         int serial,
                                                                         ResponseCallback.Result result) {

        return findTsMessages(tsPayloadList, "screen_shot", TsPayload.TsMessage.Type.TS_SCREENSHOT, serial, result);
    }

    /**
     * Pair form of parseLeaveNotes over the same "leave_note" key and TEXT type.
     */
    public static Pair<List<TsPayload.TsMessage>, Long> parseLeaveNoteResults(List<Common.TsPayload> tsPayloadList, int serial,
                                                                              ResponseCallback.Result result) {

        return findTsMessages(tsPayloadList, "leave_note", TsPayload.TsMessage.Type.TEXT, serial, result);
    }

    /**
     * Registration-context password check, sent without a login token. The credential fields are
     * not null-checked, so the phone path needs both parts and the email path an email. password
     * must be non-null.
     */
    public static Adm.ClientMessage buildVerifyPasswordRequest(Authenticator.AuthCredentials authCredentials, String password) {

        Adm.ClientMessage.RegistrationContext.Builder registrationCtxBuilder = Adm.ClientMessage.RegistrationContext
                .newBuilder()
                .setType(Adm.ClientMessage.RegistrationContext.Type.VERIFY_PASSWORD)
                .setPassword(password);

        switch (authCredentials.getAuthType()) {
            case AUTH_BY_PHONE:
                registrationCtxBuilder.setPhoneNumber(Common.PhoneNumber.newBuilder()
                        .setPhoneNumber(authCredentials.getPhoneNumber()).setCountryCode(authCredentials.getCountryCode()).build());
                break;
            case AUTH_BY_EMAIL:
                registrationCtxBuilder.setEmail(authCredentials.getEmail());
                break;
        }

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.REGISTRATION)
                .setRegistrationCtx(registrationCtxBuilder.build())
                .build();
    }

    /**
     * email must be non-null because the protobuf setter rejects null; the locale is sent with it,
     * as in the phone variant.
     */
    public static Adm.ClientMessage buildConfirmationCodeFromMailRequest(String email) {

        Logger.info("Connect.ProtobufHelper", "generateRequestConfirmationCodeFromMail: " + email);

        Adm.ClientMessage.RegistrationContext registrationCtx = Adm.ClientMessage.RegistrationContext.newBuilder()
                .setType(Adm.ClientMessage.RegistrationContext.Type.REQUEST_CONFIRMATION_CODE)
                .setEmail(email).setLocale(DeviceUtils.getLocale())
                .build();

        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.REGISTRATION)
                .setRegistrationCtx(registrationCtx).build();
    }

    /**
     * Sends UPDATE_COMMAND under "ts_update". That key is shared with the get-version and
     * cancel-update commands, and parseTsUpdateResults and parseTsUpdateMessages select replies by
     * it and by serial.
     */
    public static Adm.ClientMessage buildUpdateRequest(String loginToken,
                                                       DeviceInfo deviceInfo,
                                                       int serialId) {

        Logger.info("Connect.ProtobufHelper", "generateRequestUpdate");

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();

        TsPayload.TsUpdateMessage tsUpdateMessage = TsPayload.TsUpdateMessage.newBuilder()
                .setType(TsPayload.TsUpdateMessage.Type.UPDATE_COMMAND)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.TS_UPDATE)
                .setHeader(header)
                .setTsUpdate(tsUpdateMessage)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("ts_update")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD)
                .setTsPayloadCtx(tsPayloadContext)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * Pair form over "ts_update" payloads of type TS_UPDATE; parseTsUpdateMessages returns only
     * the list.
     */
    public static Pair<List<TsPayload.TsMessage>, Long> parseTsUpdateResults(List<Common.TsPayload> tsPayloadList,
                                                                             int serialId, ResponseCallback.Result result) {

        return findTsMessages(tsPayloadList, "ts_update", TsPayload.TsMessage.Type.TS_UPDATE, serialId, result);
    }

    /**
     * Takes the device id as a string, which must be a decimal long. It sends TAKE_CMD under
     * "screen_shot".
     */
    public static Adm.ClientMessage buildTakeScreenShotCommand(String loginToken, String tsDeviceId, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.ScreenShot screenShot = TsPayload.ScreenShot.newBuilder()
                .setType(TsPayload.ScreenShot.Type.TAKE_CMD)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.SCREENSHOT)
                .setScreenShot(screenShot)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("screen_shot")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(tsDeviceId))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD)
                .setTsPayloadCtx(tsPayloadContext)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * Same layering as the take command, with CANCEL_CMD under the same key.
     */
    public static Adm.ClientMessage buildCancelScreenShotCommand(String loginToken, String tsDeviceId, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();
        TsPayload.ScreenShot screenShot = TsPayload.ScreenShot.newBuilder()
                .setType(TsPayload.ScreenShot.Type.CANCEL_CMD)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.SCREENSHOT)
                .setScreenShot(screenShot)
                .setHeader(header)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("screen_shot")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(tsDeviceId))
                .setTsPayload(tsPayload).build();
        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD)
                .setTsPayloadCtx(tsPayloadContext)
                .setLoginToken(loginToken)
                .build();
    }

    public static Adm.ClientMessage buildGetTsVersionCommand(String loginToken, DeviceInfo deviceInfo, int serialId) {

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();

        // GET_TS_VERSION goes under "ts_update" too, so its reply is told apart from update
        // replies only by serial.
        TsPayload.TsUpdateMessage tsUpdateMessage = TsPayload.TsUpdateMessage.newBuilder()
                .setType(TsPayload.TsUpdateMessage.Type.GET_TS_VERSION)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.TS_UPDATE)
                .setHeader(header)
                .setTsUpdate(tsUpdateMessage)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("ts_update")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD)
                .setTsPayloadCtx(tsPayloadContext)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * List form of parseTsUpdateResults with the same key, type and serial rule.
     */
    public static List<TsPayload.TsMessage> parseTsUpdateMessages(List<Common.TsPayload> tsPayloadList,
                                                                  int serialId, ResponseCallback.Result result) {

        return findTsMessageList(tsPayloadList, "ts_update", TsPayload.TsMessage.Type.TS_UPDATE, serialId, result);
    }

    /**
     * Account-profile VERIFY_PASSWORD for a logged-in user, with the password inside an
     * AccountProfile. The registration-context VERIFY_PASSWORD in buildVerifyPasswordRequest
     * carries credentials and no token.
     */
    public static Adm.ClientMessage buildVerifyAccountPasswordRequest(String loginToken, String password) {

        Common.AccountProfile accountProfile = Common.AccountProfile.newBuilder()
                .setPassword(password)
                .build();
        Adm.ClientMessage.AccountProfileContext accountProfileContext = Adm.ClientMessage.AccountProfileContext
                .newBuilder()
                .setType(Adm.ClientMessage.AccountProfileContext.Type.VERIFY_PASSWORD)
                .setAccountProfile(accountProfile)
                .build();
        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ACCOUNT_PROFILE)
                .setAccountProfileCtx(accountProfileContext)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * All three strings are set without checks, so each must be non-null. The confirmation code
     * travels next to the number. buildPhoneConfirmationRequest is the builder that sends
     * REQUEST_CONFIRMATION_CODE for a phone number.
     */
    public static Adm.ClientMessage buildSetPhoneNumberRequest(String loginToken, String countryCode, String phoneNumber, String code) {

        Common.PhoneNumber phone = Common.PhoneNumber.newBuilder()
                .setPhoneNumber(phoneNumber)
                .setCountryCode(countryCode)
                .build();
        Adm.ClientMessage.AccountProfileContext accountProfileContext = Adm.ClientMessage.AccountProfileContext
                .newBuilder()
                .setType(Adm.ClientMessage.AccountProfileContext.Type.SET_PHONE_NUMBER)
                .setPhoneNumber(phone)
                .setConfirmationCode(code)
                .build();
        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ACCOUNT_PROFILE)
                .setAccountProfileCtx(accountProfileContext)
                .setLoginToken(loginToken)
                .build();
    }

    /**
     * Email counterpart of buildSetPhoneNumberRequest; email and code must both be non-null.
     */
    public static Adm.ClientMessage buildSetEmailRequest(String loginToken, String email, String code) {

        Adm.ClientMessage.AccountProfileContext accountProfileContext = Adm.ClientMessage.AccountProfileContext
                .newBuilder()
                .setType(Adm.ClientMessage.AccountProfileContext.Type.SET_EMAIL)
                .setEmail(email)
                .setConfirmationCode(code)
                .build();
        return Adm.ClientMessage.newBuilder()
                .setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ACCOUNT_PROFILE)
                .setAccountProfileCtx(accountProfileContext)
                .setLoginToken(loginToken)
                .build();
    }

    public static Adm.ClientMessage buildCancelUpdateCommand(String loginToken,
                                                             DeviceInfo deviceInfo,
                                                             int serialId) {

        Logger.info("Connect.ProtobufHelper", "generateRequestUpdate");

        TsPayload.Header header = TsPayload.Header.newBuilder()
                .setSerial(serialId)
                .setTimeStamp(System.currentTimeMillis())
                .setVersion(protocolVersion)
                .build();

        // CANCEL_COMMAND under the shared "ts_update" key. The log text above is the same string
        // that buildUpdateRequest writes.
        TsPayload.TsUpdateMessage tsUpdateMessage = TsPayload.TsUpdateMessage.newBuilder()
                .setType(TsPayload.TsUpdateMessage.Type.CANCEL_COMMAND)
                .build();
        TsPayload.AdmMessage admMessage = TsPayload.AdmMessage.newBuilder()
                .setType(TsPayload.AdmMessage.Type.TS_UPDATE)
                .setHeader(header)
                .setTsUpdate(tsUpdateMessage)
                .build();
        Common.TsPayload tsPayload = Common.TsPayload.newBuilder()
                .setKey("ts_update")
                .setValue(admMessage.toByteString()).build();

        Adm.ClientMessage.TsPayloadContext tsPayloadContext = Adm.ClientMessage.TsPayloadContext.newBuilder()
                .setType(Adm.ClientMessage.TsPayloadContext.Type.ISSUE_COMMAND)
                .setTsDeviceId(Long.valueOf(deviceInfo.getUid()))
                .setTsPayload(tsPayload).build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.TS_PAYLOAD)
                .setTsPayloadCtx(tsPayloadContext)
                .setLoginToken(loginToken)
                .build();
    }

    public static Adm.ClientMessage buildPhoneConfirmationRequest(String loginToken, String countryCode, String phoneNumber, String newPhonePassword) {

        // Returns null when there is no login token. The password is carried inside an
        // AccountProfile and must be non-null. countryCode is optional.
        if (loginToken == null) {
            return null;
        }

        Logger.info("Connect.ProtobufHelper", "generateRequestConfirmationCodeForNewPhone: " + countryCode + " - " + phoneNumber);

        Common.PhoneNumber.Builder phoneNumberBuilder = Common.PhoneNumber.newBuilder().setPhoneNumber(phoneNumber);
        if (countryCode != null) {
            phoneNumberBuilder.setCountryCode(countryCode);
        }

        Common.AccountProfile.Builder accountProfileBuilder = Common.AccountProfile.newBuilder()
                .setPassword(newPhonePassword);

        Adm.ClientMessage.AccountProfileContext accountProfileContext = Adm.ClientMessage.AccountProfileContext
                .newBuilder()
                .setType(Adm.ClientMessage.AccountProfileContext.Type.REQUEST_CONFIRMATION_CODE)
                .setPhoneNumber(phoneNumberBuilder)
                .setAccountProfile(accountProfileBuilder.build())
                .setLocale(DeviceUtils.getLocale())
                .build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ACCOUNT_PROFILE).setAccountProfileCtx(accountProfileContext)
                .setLoginToken(loginToken)
                .build();
    }

    public static Adm.ClientMessage buildEmailConfirmationRequest(String loginToken, String email, String newEmailPassword) {

        // Returns null when there is no login token. Both email and newEmailPassword must be
        // non-null for the protobuf setters.
        if (loginToken == null) {
            return null;
        }

        Logger.info("Connect.ProtobufHelper", "generateRequestConfirmationCodeForNewEmail: " + email);

        Common.AccountProfile.Builder accountProfileBuilder = Common.AccountProfile.newBuilder()
                .setPassword(newEmailPassword);

        Adm.ClientMessage.AccountProfileContext accountProfileContext = Adm.ClientMessage.AccountProfileContext
                .newBuilder()
                .setType(Adm.ClientMessage.AccountProfileContext.Type.REQUEST_CONFIRMATION_CODE)
                .setEmail(email)
                .setAccountProfile(accountProfileBuilder.build())
                .setLocale(DeviceUtils.getLocale())
                .build();

        return Adm.ClientMessage.newBuilder().setVersion(protocolVersion).setApiVersion(3)
                .setType(Adm.ClientMessage.Type.ACCOUNT_PROFILE).setAccountProfileCtx(accountProfileContext)
                .setLoginToken(loginToken)
                .build();
    }
}
