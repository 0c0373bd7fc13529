/*
 * Edits the user's display name and avatar for a host activity, taking them either from a Facebook
 * login or from a camera or gallery image passed through a crop activity. The host must forward
 * every activity result to handleActivityResult and every permission result to
 * handlePermissionResult, because each flow launches an external activity and resumes only there.
 * Every avatar source ends in showAvatar, which keeps the drawable and notifies the
 * ProfileListener; finishEdit later writes the held name and avatar into the shared account info
 * and sends a set-profile request to the server. The fields captureFile, cropFile and pendingUri
 * carry state from launching an intent to handling its result, so one pick flow is tracked at a
 * time. Problems go to the ErrorListener as an integer code with an optional message.
 */
package com.qihoo.safe.connect.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import qh.connect.adm.Adm;

public class ProfileEditor {
    private final static String TAG = "Connect.ProfileEditor";

    /**
     * Host activity used to launch intents, request permissions and load resources; most methods
     * use it without a null check.
     */
    private Activity activity = null;
    /**
     * Created anew by each loginFacebook call and null until the first one, so
     * handleActivityResult forwards results only after a login has started.
     */
    private CallbackManager callbackManager = null;

    /**
     * The single read permission requested at login, wrapped in a one-element list when sent.
     */
    private String permissions = "public_profile";

    /**
     * Latest avatar shown, from either Facebook or a cropped photo; finishEdit compares it by
     * reference against the account's current avatar.
     */
    private BitmapDrawable avatarDrawable = null;

    /**
     * Set by login or setDisplayName; finishEdit writes it to the account only when it is non-null
     * and differs from the stored name.
     */
    private String displayName = null;

    /**
     * Output file the crop activity writes into; created in startCrop and deleted once the crop
     * result is handled.
     */
    private File cropFile = null;

    /**
     * File the camera writes into; kept through cropping so the crop result handler can delete it
     * and rescan its path.
     */
    private File captureFile;

    /**
     * Source image of the latest crop request, decoded directly when the crop activity returns a
     * code other than OK or CANCELED.
     */
    private Uri pendingUri = null;

    /**
     * The picker currently offered, or null; every button clears it so pickAvatar can build a
     * fresh one.
     */
    private Dialog pickerDialog = null;

    private ProfileListener avatarListener = null;
    private ErrorListener errorListener = null;

    public ProfileEditor(Activity activity) {
        this.activity = activity;
    }

    public void setAvatarListener(ProfileListener listener) {
        avatarListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Registers a new login callback and then starts login. The outcome only arrives after the
     * host passes the activity result to handleActivityResult, which feeds callbackManager.
     */
    public void loginFacebook(final LoadCallback callback) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The profile may not be loaded yet when login succeeds, so this tracker waits for
                // the next profile change and then handles it like the cached case below.
                ProfileTracker profileTracker = new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        if (currentProfile != null) {
                            displayName = currentProfile.getName();
                            // The shared account info stores the display name through setToken.
                            AppState.getInstance().mainController.getUserInfo().setToken(displayName);
                            if (avatarListener != null) {
                                avatarListener.onNameChanged(displayName);
                            }

                            // AvatarTask calls callback.onLoadStart in its constructor, then
                            // fetches the picture off the main thread.
                            new AvatarTask(currentProfile, errorListener, callback).execute();
                        }
                        else {
                            if (errorListener != null) {
                                errorListener.onError(1, null);
                            }
                        }

                        // Stops after the first change whether or not a profile arrived, so later
                        // profile changes are not handled.
                        stopTracking();
                    }
                };
                // With a profile already cached, it is used at once and the tracker is never
                // started.
                Profile profile = Profile.getCurrentProfile();
                if (profile != null) {
                    displayName = profile.getName();
                    AppState.getInstance().mainController.getUserInfo().setToken(displayName);
                    if (avatarListener != null) {
                        avatarListener.onNameChanged(displayName);
                    }

                    new AvatarTask(profile, errorListener, callback).execute();
                }
                else {
                    profileTracker.startTracking();
                }
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "loginFacebook(): cancel login");
                if (errorListener != null) {
                    // A canceled login is reported as code 4, unlike the code 1 sent for login
                    // failures.
                    errorListener.onError(4, null);
                }
            }

            @Override
            public void onError(FacebookException e) {
                Logger.e(TAG, "loginFacebook(): " + Log.getStackTraceString(e));
                if (errorListener != null) {
                    errorListener.onError(1, null);
                }
                // Drops the callback after a failure; the next loginFacebook call registers a
                // fresh one.
                LoginManager.getInstance().registerCallback(callbackManager, null);
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(
                activity,
                Arrays.asList(permissions));
    }

    /**
     * Called from pickAvatar when a rationale should be shown; opens the system details page for
     * this package in a new task so the user can change the permission there.
     */
    private void openAppSettings() {
        if (activity != null) {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Downloads the profile picture on a background thread and passes it to showAvatar on the main
     * thread. The load callbacks bracket the whole task, and onLoadEnd runs even when the download
     * gives nothing.
     */
    class AvatarTask extends AsyncTask<String, String, String> {
        Profile profile;
        private ErrorListener listener;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs those two steps in
         * order, so no lock is used.
         */
        public Bitmap avatarBitmap = null;
        private LoadCallback callback;
        public AvatarTask(Profile profile, ErrorListener listener, LoadCallback callback) {
            this.profile = profile;
            this.listener = listener;
            this.callback = callback;
            if (callback != null)
                callback.onLoadStart();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Asks for a 200 by 200 picture URI; a null bitmap leads to error code 2 in
            // onPostExecute.
            avatarBitmap = UiUtils.loadBitmap(profile.getProfilePictureUri(200, 200).toString());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (avatarBitmap != null) {
                showAvatar(avatarBitmap);
            } else {
                if (listener != null) {
                    listener.onError(2, null);
                }
            }

            if (callback != null)
                callback.onLoadEnd();
        }
    }

    /**
     * A null bitmap is ignored. The stored drawable is what finishEdit later pushes to the
     * account.
     */
    private void showAvatar(Bitmap bitmap) {
        // The raw bitmap goes through makeAvatarBitmap before being wrapped; filtering and
        // dithering take effect when the drawable is drawn scaled.
        if (bitmap != null) {
            avatarDrawable = new BitmapDrawable(activity.getResources(),
                    UiUtils.makeAvatarBitmap(bitmap));
            avatarDrawable.setFilterBitmap(true);
            avatarDrawable.setDither(true);
            if (avatarListener != null) {
                avatarListener.onAvatarChanged(avatarDrawable);
            }
        }
    }

    /**
     * Only held here; the account sees the name when finishEdit runs.
     */
    public void setDisplayName(String name) {
        displayName = name;
    }

    /**
     * Shows the picker only once write storage permission is held, since camera and crop outputs
     * are files made by createImageFile. Otherwise it either reports an error and opens settings,
     * or asks for the permission with request code 3, whose answer returns through
     * handlePermissionResult.
     */
    public void pickAvatar() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                errorListener.onError(0, activity.getString(R.string.error_write_external_storage));
                openAppSettings();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        3);
            }
        } else {
            // Keeps a second dialog from stacking on one already visible.
            if (pickerDialog == null || !pickerDialog.isShowing()) {
                pickerDialog = createPickerDialog();
                pickerDialog.show();
            }
        }
    }

    /**
     * All three buttons share one click listener and one touch-feedback handler; the listener
     * tells them apart by view id.
     */
    private Dialog createPickerDialog() {
        Dialog dialog = new Dialog(activity, R.style.AppDialog_light);
        dialog.setContentView(R.layout.picture_picker_dialog);

        UiUtils.TouchFeedback feedback = new UiUtils.TouchFeedback();
        TextView btnTake = (TextView) dialog.findViewById(R.id.dialog_take_photo_btn);
        TextView btnGallery = (TextView) dialog.findViewById(R.id.dialog_gallery_btn);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.dialog_cancel_btn);

        // The listener holds the editor weakly, so the dialog does not keep it alive; a click
        // after the editor is collected does nothing.
        View.OnClickListener listener = new PhotoClickListener(new WeakReference<>(this));
        btnTake.setOnTouchListener(feedback);
        btnGallery.setOnTouchListener(feedback);
        btnCancel.setOnTouchListener(feedback);

        btnTake.setOnClickListener(listener);
        btnGallery.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);

        return dialog;
    }

    /**
     * Static so it keeps no hidden reference to the editor beyond the weak one.
     */
    private static class PhotoClickListener implements View.OnClickListener {
        private WeakReference<ProfileEditor> editorRef;

        public PhotoClickListener(WeakReference<ProfileEditor> ref) {
            editorRef = ref;
        }

        @Override
        public void onClick(View view) {
            ProfileEditor editor = editorRef.get();
            if (editor == null) {
                return;
            }

            // Each branch dismisses and clears the dialog before doing anything else.
            switch (view.getId()) {
                case R.id.dialog_take_photo_btn: {
                    if (editor.pickerDialog != null) {
                        editor.pickerDialog.dismiss();
                        editor.pickerDialog = null;
                    }

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        // Remembered so the take-photo result can crop this file and the crop
                        // result can delete it.
                        editor.captureFile = UiUtils.createImageFile(editor.activity);
                        if (editor.captureFile != null) {
                            Uri uri = editor.fileToUri(editor.captureFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // Grants read and write on the output URI to each activity that can
                            // handle the capture intent, which a FileProvider URI needs.
                            editor.grantUriPermissions(intent, uri);
                            // When no camera activity resolves, nothing is launched and no error
                            // is reported.
                            if (intent.resolveActivity(editor.activity.getPackageManager()) != null) {
                                // request code: take photo
                                editor.activity.startActivityForResult(intent, 196608);
                            }
                        } else {
                            editor.errorListener.onError(0, editor.activity.getString(R.string.error_write_external_storage));
                        }
                    } catch (Exception e) {
                        // Failures creating the file or building its URI are only logged.
                        Logger.e(TAG, Log.getStackTraceString(e));
                    }
                    break;
                }
                case R.id.dialog_gallery_btn: {
                    if (editor.pickerDialog != null) {
                        editor.pickerDialog.dismiss();
                        editor.pickerDialog = null;
                    }

                    // Lets the user choose any image; its content URI returns as the result data
                    // under the pick request code.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    try {
                        // request code: pick image
                        editor.activity.startActivityForResult(intent, 65536);
                    } catch (ActivityNotFoundException e) {
                        Logger.e(TAG, Log.getStackTraceString(e));
                    }
                    break;
                }
                case R.id.dialog_cancel_btn: {
                    if (editor.pickerDialog != null) {
                        editor.pickerDialog.dismiss();
                        editor.pickerDialog = null;
                    }
                    break;
                }
            }
        }
    }

    public void handleActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        // Every result goes to the login callback manager first, before our own request codes are
        // checked. Without this the login callback registered in loginFacebook never receives the
        // login result.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Each request code here hands off to the next step: a picked or captured image goes to
        // startCrop, and the crop result becomes the avatar.
        switch (requestCode) {
            case 65536: { // pick image
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        try {
                            // getData() is the chosen image's URI; any failure while starting the
                            // crop is reported as code 3.
                            startCrop(data.getData());
                        } catch (Exception e) {
                            Logger.e(TAG, Log.getStackTraceString(e));
                            if (errorListener != null) {
                                errorListener.onError(3, null);
                            }
                        }
                    }
                }
                break;
            }
            case 196608: { // take photo
                if (resultCode == Activity.RESULT_OK && captureFile != null) {
                    // Registers the new photo with the media scanner before cropping it.
                    MediaScannerConnection.scanFile(activity,
                            new String[]{captureFile.getAbsolutePath()},
                            new String[]{null},
                            null);

                    // Crops through the same URI form that was given to the camera.
                    startCrop(fileToUri(captureFile));
                }
                break;
            }
            case 131072: { // crop image
                Bitmap bitmap = null;
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data != null ? data.getExtras() : null;
                    // The first choice is the image the crop activity wrote into cropFile.
                    if (cropFile != null && cropFile.isFile()) {
                        FileInputStream fs = null;
                        try {
                            fs = new FileInputStream(cropFile);
                            bitmap = BitmapFactory.decodeStream(fs);
                        } catch (FileNotFoundException e) {
                            Logger.e(TAG, Log.getStackTraceString(e));
                            if (errorListener != null) {
                                errorListener.onError(3, null);
                            }
                        } finally {
                            if (fs != null) {
                                try {
                                    fs.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // When the file gave nothing, an inline bitmap under the data extra is tried
                    // instead.
                    if (bitmap == null && extras != null) {
                        bitmap = extras.getParcelable("data");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // cropping was canceled
                } else {
                    // Any other result code decodes the uncropped source image remembered by
                    // startCrop.
                    if (pendingUri != null) {
                        bitmap = UiUtils.decodeBitmap(activity, pendingUri);
                    }
                }
                // A null bitmap leaves the current avatar as it was.
                if (bitmap != null) {
                    showAvatar(bitmap);
                }
                // Both temporary files are removed after every crop result, canceled ones
                // included, so the next pick starts with none left over.
                if (cropFile != null && cropFile.exists() && cropFile.isFile()) {
                    cropFile.delete();
                    cropFile = null;
                }
                if (captureFile != null && captureFile.exists() && captureFile.isFile()) {
                    captureFile.delete();
                    // Rescans the deleted capture path so the media index drops it.
                    MediaScannerConnection.scanFile(activity,
                            new String[]{captureFile.getAbsolutePath()},
                            new String[]{null},
                            null);
                    captureFile = null;
                }
                break;
            }
        }
    }

    /**
     * Sends the image to a crop activity, asking for a square 512 by 512 result written to a fresh
     * cropFile. pendingUri is set first so an unusual crop result can still fall back to the
     * source image.
     */
    private void startCrop(Uri uri) {
        try {
            pendingUri = uri;

            cropFile = UiUtils.createImageFile(activity);
            if (cropFile != null) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 512);
                intent.putExtra("outputY", 512);
                intent.putExtra("return-data", false);

                Uri cropUri = fileToUri(cropFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);

                // The crop activity needs read access to the source and write access to the
                // output, so both URIs are granted to each matching activity.
                grantUriPermissions(intent, uri);
                grantUriPermissions(intent, cropUri);

                try {
                    // request code: crop image
                    activity.startActivityForResult(intent, 131072);
                } catch (ActivityNotFoundException e) {
                    Logger.e(TAG, Log.getStackTraceString(e));
                }
            } else {
                errorListener.onError(0, activity.getString(R.string.error_write_external_storage));
            }
        } catch (IOException e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * From Android N a content URI is built through FileProvider with this app's authority, since
     * plain file URIs may not be handed to other apps there; older versions use a file URI.
     */
    private Uri fileToUri(File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, "com.qihoo.safe.connect.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Grants read and write on uri to the package of every activity that could handle the intent,
     * since the one chosen is not known in advance; when none match, nothing is granted.
     */
    private void grantUriPermissions(Intent intent, Uri uri) {
        List<ResolveInfo> resInfoList =
                activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            int grantFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION;
            activity.grantUriPermission(packageName, uri, grantFlags);
        }
    }

    /**
     * Only request code 3 from pickAvatar is handled. On grant it calls pickAvatar again, which
     * now finds the permission and shows the picker; an empty result array, as after an
     * interrupted request, counts as a denial.
     */
    public void handlePermissionResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 3: { // write external storage permission request
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickAvatar();
                }
                else {
                    errorListener.onError(0, activity.getString(R.string.error_write_external_storage));
                }
                break;
            }
        }
    }

    /**
     * Does nothing unless a user token exists. It merges the edited name and avatar into the
     * shared account info, then sends the resulting pair to the server even when neither changed;
     * only failures come back, through errorListener.
     */
    public void finishEdit() {
        if (AppState.getInstance().mainController.getUserToken() != null) {
                AccountInfo accountInfo = AppState.getInstance().mainController.getUserInfo();
                String name = accountInfo.getToken();
                Drawable avatar = accountInfo. getAvatar();
                if (this.displayName != null) {
                    if (!this.displayName.equals(name)) {
                        accountInfo.setToken(this.displayName);
                        name = this.displayName;
                    }
                }
                if (avatarDrawable != null) {
                    // Compared by reference, so a newly built drawable replaces the account's
                    // avatar even if it shows the same image.
                    if (avatarDrawable != avatar) {
                        accountInfo.setAvatar(avatarDrawable);
                        avatar = avatarDrawable;
                    }
                }

                Adm.ClientMessage clientMessage = ProtobufHelper.buildSetAccountProfileRequest(
                        AppState.getInstance().mainController.getUserToken(),
                        name,
                        avatar,
                        null,
                        null);
                RemoteRequestHandler.getInstance().sendClientMessage(
                        clientMessage,
                        new RemoteRequestHandler.ResponseCallback() {
                            @Override
                            public void onResponse(byte[] data) {
                                ResponseCallback.Result result = new ResponseCallback.Result();
                                Adm.ServerMessage serverMessage = ProtobufHelper.parseServerMessage(
                                        data,
                                        Adm.ServerMessage.Type.ACCOUNT_PROFILE,
                                        result);
                                // Code 1 from parsing means a profile reply came back; it still
                                // becomes 0 with a generic message unless the server reports
                                // SET_OK.
                                if (result.code == 1) {
                                    Adm.ServerMessage.AccountProfileContext ctx = serverMessage.getAccountProfileCtx();
                                    if (ctx.getType() != Adm.ServerMessage.AccountProfileContext.Type.SET_OK) {
                                        result.code = 0;
                                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                                    }
                                    else {
                                        result.code = 1;
                                    }
                                }
                                // Only code 0 is reported; any other code left by
                                // parseServerMessage ends here silently.
                                if (result.code == 0) {
                                    if (errorListener != null) {
                                        errorListener.onError(0, result.message);
                                    }
                                    Logger.w(TAG, "finishEdit(), warning toast: " + result.message);
                                }
                            }
                        });
            }
    }

    /**
     * Brackets an avatar download: onLoadStart runs when AvatarTask is built and onLoadEnd after
     * it finishes, whether or not a picture arrived.
     */
    public interface LoadCallback {
        void onLoadStart();
        void onLoadEnd();
    }

    /**
     * Told as soon as a new name or avatar is held, before finishEdit saves them to the account.
     */
    public interface ProfileListener {
        void onNameChanged(String displayName);
        void onAvatarChanged(Drawable drawable);
    }

    /**
     * Code 0 comes with a message string; codes 1 to 4 are sent with a null message.
     */
    public interface ErrorListener {
        void onError(int code, String message);
    }
}
