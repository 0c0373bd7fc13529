package com.qihoo.safe.connect.util;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.MessageActivity;
import com.qihoo.safe.connect.controller.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers shared by the screens: title bar, button states, sizes, dates, ids, bitmaps and
 * the country list of the phone sign-in.
 */
public class UiUtils {
    private static final String TAG = "Connect.UiUtils";
    /** Sizes are in MB, the unit the PCs report; each step up divides by 1024. */
    private static final String[] SIZE_UNITS = {"MB", "GB", "TB"};
    /** Side in pixels of the square avatar kept for the account. */
    private static final int AVATAR_SIZE = 200;
    /** ISO region and calling code, the pairs the phone sign-in offers. */
    private static final String COUNTRY_CODES = "AF93 AL355 DZ213 AD376 AO244 AR54 AM374 AU61 AT43 AZ994 BH973 BD880 BY375 BE32"
            + " BZ501 BJ229 BT975 BO591 BA387 BW267 BR55 BN673 BG359 BF226 BI257 KH855 CM237 CA1 CV238 CF236 TD235 CL56"
            + " CN86 CO57 KM269 CG242 CD243 CR506 CI225 HR385 CU53 CY357 CZ420 DK45 DJ253 DO1 EC593 EG20 SV503 GQ240 ER291"
            + " EE372 ET251 FJ679 FI358 FR33 GA241 GM220 GE995 DE49 GH233 GR30 GT502 GN224 GW245 GY592 HT509 HN504 HK852"
            + " HU36 IS354 IN91 ID62 IR98 IQ964 IE353 IL972 IT39 JM1 JP81 JO962 KZ7 KE254 KW965 KG996 LA856 LV371 LB961"
            + " LS266 LR231 LY218 LI423 LT370 LU352 MO853 MK389 MG261 MW265 MY60 MV960 ML223 MT356 MR222 MU230 MX52 MD373"
            + " MC377 MN976 ME382 MA212 MZ258 MM95 NA264 NP977 NL31 NZ64 NI505 NE227 NG234 KP850 NO47 OM968 PK92 PA507"
            + " PG675 PY595 PE51 PH63 PL48 PT351 PR1 QA974 RO40 RU7 RW250 SA966 SN221 RS381 SC248 SL232 SG65 SK421 SI386"
            + " SO252 ZA27 KR82 SS211 ES34 LK94 SD249 SR597 SZ268 SE46 CH41 SY963 TW886 TJ992 TZ255 TH66 TG228 TT1 TN216"
            + " TR90 TM993 UG256 UA380 AE971 GB44 US1 UY598 UZ998 VE58 VN84 YE967 ZM260 ZW263";
    private static final AtomicInteger serial = new AtomicInteger(new Random().nextInt(1 << 30));
    private static final Random random = new Random();

    /**
     * Dims a view to 0.6 while pressed. It returns false, so the view's click listener still runs.
     */
    public static class TouchFeedback implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.6f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /** The views of an action row. */
    public static class ItemHolder {
        public ImageView progressView;
        public TextView statusView;
        public LinearLayout countLayout;
        public RelativeLayout iconBackground;
        public TextView unitView;
        public TextView countView;
    }

    public static class LoginCheck {
        /** The demo (no account signed in) is a fake login; it starts on while never set. */
        public static boolean isFakeLogin(Context context) {
            return PreferencesHelper.getConnectBoolean(context, "pref_k_demo", true);
        }
    }

    public static class AccountGuard {
        /** This app has no account guard, so a failed login always clears the saved account. */
        public static boolean isAvailable(Context context) {
            return false;
        }
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    // Buttons with a background: enabled or not, with the background that shows it.
    public static void enableButton(View v, int background) {
        v.setEnabled(true);
        v.setBackgroundResource(background);
    }

    public static void disableButton(View v, int background) {
        v.setEnabled(false);
        v.setBackgroundResource(background);
    }

    public static void enableWithBackground(View v, int background) {
        enableButton(v, background);
    }

    public static void disableWithBackground(View v, int background) {
        disableButton(v, background);
    }

    public static void setEnabledStyle(View v, int background) {
        enableButton(v, background);
    }

    public static void setDisabledStyle(View v, int background) {
        disableButton(v, background);
    }

    public static void setButtonEnabled(View v, int background) {
        enableButton(v, background);
    }

    public static void setButtonDisabled(View v, int background) {
        disableButton(v, background);
    }

    public static void setNormalBackground(View v, int background) {
        enableButton(v, background);
    }

    public static void setDisabledBackground(View v, int background) {
        disableButton(v, background);
    }

    // Views without a background of their own: a disabled one is drawn faded.
    public static void enableView(View v) {
        v.setEnabled(true);
        v.setAlpha(1f);
    }

    public static void disableView(View v) {
        v.setEnabled(false);
        v.setAlpha(0.4f);
    }

    public static void enableButton(View v) {
        enableView(v);
    }

    public static void disableButton(View v) {
        disableView(v);
    }

    public static void enableEditText(View v) {
        enableView(v);
    }

    public static void disableEditText(View v) {
        disableView(v);
    }

    public static void setBackground(View v, Drawable background) {
        v.setBackground(background);
    }

    /** Stops the view's animation, even one shared with other views. */
    public static void clearAnimation(View v) {
        Animation animation = v.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
        v.clearAnimation();
    }

    public static void stopAnimation(View v) {
        clearAnimation(v);
    }

    /**
     * Fills the custom title bar (activity_title_bar). A null subtitle hides it. A menuId of 0
     * hides the menu button; otherwise it shows menuIcon, the drawable menuId names, or the
     * "more" icon, and opens the options menu. The back button, when shown, acts as Back.
     */
    public static void setupTitleBar(Activity activity, String title, String subTitle, int menuId, boolean showBack) {
        setupTitleBar(activity, title, subTitle, menuId, null, showBack);
    }

    public static void setupTitleBar(final Activity activity, String title, String subTitle, final int menuId,
                                     Drawable menuIcon, boolean showBack) {
        TextView titleView = (TextView) activity.findViewById(R.id.title_bar_title);
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        TextView subTitleView = (TextView) activity.findViewById(R.id.title_bar_sub_title);
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(subTitle == null ? View.GONE : View.VISIBLE);

        ImageView moreView = (ImageView) activity.findViewById(R.id.title_bar_more);
        if (menuId == 0) {
            moreView.setVisibility(View.GONE);
        } else {
            if (menuIcon == null && "drawable".equals(activity.getResources().getResourceTypeName(menuId))) {
                moreView.setImageResource(menuId);
            } else {
                moreView.setImageDrawable(menuIcon != null ? menuIcon : IconFont.createSmallIcon(activity,
                        R.string.ic_more, ContextCompat.getColor(activity, R.color.colorIconDefault)));
            }
            moreView.setVisibility(View.VISIBLE);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A menu resource pops up under the button (the activity may refuse it in
                    // onPrepareOptionsMenu); an icon opens the activity's own options menu.
                    if (!"menu".equals(activity.getResources().getResourceTypeName(menuId))) {
                        activity.openOptionsMenu();
                        return;
                    }
                    PopupMenu popup = new PopupMenu(activity, v);
                    popup.inflate(menuId);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return activity.onOptionsItemSelected(item);
                        }
                    });
                    if (activity.onPrepareOptionsMenu(popup.getMenu())) {
                        popup.show();
                    }
                }
            });
        }

        View backView = activity.findViewById(R.id.title_bar_back);
        if (backView != null) {
            ((ImageView) backView).setImageDrawable(IconFont.createSmallIcon(activity,
                    R.string.ic_arrow_back, ContextCompat.getColor(activity, R.color.colorIconDefault)));
            backView.setVisibility(showBack ? View.VISIBLE : View.GONE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
    }

    public static void setTitleBar(Activity activity, String title, String subTitle, int menuId, boolean showBack) {
        setupTitleBar(activity, title, subTitle, menuId, showBack);
    }

    /**
     * A title bar with the device's name under the title. False, with nothing set, when the
     * device is no longer known (null).
     */
    public static boolean setupDeviceTitleBar(Activity activity, String title, DeviceInfo device) {
        if (device == null) {
            return false;
        }
        setupTitleBar(activity, title, device.getName(), 0, true);
        return true;
    }

    public static boolean setTitleBar(Activity activity, String title, DeviceInfo device) {
        return setupDeviceTitleBar(activity, title, device);
    }

    public static boolean checkDeviceSupport(Activity activity, String title, DeviceInfo device) {
        return setupDeviceTitleBar(activity, title, device);
    }

    public static void setTitleText(Activity activity, String title) {
        TextView titleView = (TextView) activity.findViewById(R.id.title_bar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** The icon of the title bar's menu button. */
    public static void setBarIcon(Activity activity, Drawable icon) {
        ImageView moreView = activity == null ? null : (ImageView) activity.findViewById(R.id.title_bar_more);
        if (moreView != null) {
            moreView.setImageDrawable(icon);
        }
    }

    /**
     * A size in MB as number and unit (MB, GB or TB) with at most the given fraction digits:
     * 1536 gives ("1.5", "GB").
     */
    public static Pair<String, String> formatSize(long mb, int fractionDigits) {
        double size = mb;
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        DecimalFormat format = new DecimalFormat();
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(fractionDigits);
        return new Pair<>(format.format(size), SIZE_UNITS[unit]);
    }

    public static Pair<String, String> formatCapacity(long mb, int fractionDigits) {
        return formatSize(mb, fractionDigits);
    }

    public static Pair<String, String> formatValue(long mb, int fractionDigits) {
        return formatSize(mb, fractionDigits);
    }

    /** The reverse of formatSize: "1.5" and "GB" give 1536 (MB); text that is no number gives 0. */
    public static long parseCapacity(String value, String unit) {
        try {
            return (long) (Double.parseDouble(value) * Math.pow(1024, Math.max(0, Arrays.asList(SIZE_UNITS).indexOf(unit))));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String repeat(String s, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static boolean hasFlag(long flags, long flag) {
        return (flags & flag) != 0;
    }

    /** The time of day of a message, in the default locale's short form. */
    public static String formatTime(long millis) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(millis));
    }

    /** The day, for the date rows of the message list. */
    public static String formatDate(Context context, Calendar calendar) {
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatTimestamp(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /** The boot duration as minutes and seconds, e.g. 75 s gives "01:15". */
    public static String formatBootTime(Context context, DeviceInfo.BootTimeInfo info) {
        return DateUtils.formatElapsedTime(info.time);
    }

    /** Under a minute is fast, under two minutes normal, longer slow. */
    public static MessageActivity.BootGrade getBootGrade(long seconds) {
        if (seconds < 60) {
            return MessageActivity.BootGrade.FAST;
        }
        return seconds < 120 ? MessageActivity.BootGrade.NORMAL : MessageActivity.BootGrade.SLOW;
    }

    /** Serial numbers of requests to the PCs: positive and never 0, which stands for none. */
    public static int nextSerialNumber() {
        int id = serial.incrementAndGet() & 0x7fffffff;
        return id == 0 ? nextSerialNumber() : id;
    }

    public static int generateSerialId() {
        return nextSerialNumber();
    }

    public static int nextRequestId() {
        return nextSerialNumber();
    }

    /** The code of no request. */
    public static int getDefaultCode() {
        return 0;
    }

    /** A random positive id; callers retry when it is taken. */
    public static int generateId() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        String model = Build.MODEL;
        return model.toLowerCase(Locale.US).startsWith(Build.MANUFACTURER.toLowerCase(Locale.US))
                ? model : Build.MANUFACTURER + " " + model;
    }

    /** The ConnectionResult code of Google Play services; 0 (SUCCESS) when they can be used. */
    public static int checkPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppState.getInstance().application);
    }

    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** "+86 13800000000"; the number alone when there is no country code. */
    public static String formatPhoneNumber(String countryCode, String phoneNumber) {
        return countryCode == null || countryCode.isEmpty() ? phoneNumber : "+" + countryCode + " " + phoneNumber;
    }

    /**
     * This phone's own number without the given country code, or "" when it is unknown, not
     * readable or in another country.
     */
    public static String formatPhoneNumber(Context context, String countryCode) {
        String number = null;
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        }
        if (number == null) {
            return "";
        }
        number = number.replaceAll("[^0-9+]", "");
        if (number.startsWith("+")) {
            return countryCode != null && number.startsWith("+" + countryCode) ? number.substring(countryCode.length() + 1) : "";
        }
        return number;
    }

    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /** The ISO region of the SIM, else of the network, else of the locale, in upper case. */
    public static String getCurrentCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        if ((iso == null || iso.isEmpty()) && tm != null) {
            iso = tm.getNetworkCountryIso();
        }
        if (iso == null || iso.isEmpty()) {
            iso = getLocale(context).getCountry();
        }
        return iso.toUpperCase(Locale.US);
    }

    /**
     * (ISO region, (name, calling code)) sorted by the name in the current language, followed by
     * one entry without a region or code that names no country.
     */
    public static List<Pair<String, Pair<String, String>>> loadCountries(Context context) {
        final Locale locale = getLocale(context);
        List<Pair<String, Pair<String, String>>> list = new ArrayList<>();
        for (String entry : COUNTRY_CODES.split(" ")) {
            String iso = entry.substring(0, 2);
            list.add(new Pair<>(iso, new Pair<>(new Locale("", iso).getDisplayCountry(locale), entry.substring(2))));
        }
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(list, new Comparator<Pair<String, Pair<String, String>>>() {
            @Override
            public int compare(Pair<String, Pair<String, String>> a, Pair<String, Pair<String, String>> b) {
                return collator.compare(a.second.first, b.second.first);
            }
        });
        list.add(new Pair<>("", new Pair<>(context.getString(R.string.country_select_title), (String) null)));
        return list;
    }

    public static List<Pair<String, Pair<String, String>>> getCountryList(Context context) {
        return loadCountries(context);
    }

    /**
     * The intent aimed at this app's service that answers it: that component when exactly one
     * does, else this package.
     */
    public static Intent toExplicitIntent(Context context, Intent implicitIntent) {
        Intent intent = new Intent(implicitIntent);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (services != null && services.size() == 1) {
            intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
        } else {
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }

    public static Bitmap decodeBitmap(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap decodeIcon(byte[] bytes) {
        return decodeBitmap(bytes);
    }

    /** The image at a content or file URI; null when it cannot be read. */
    public static Bitmap decodeBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.warn(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /** Downloads an image; null on any failure. Not on the UI thread. */
    public static Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Logger.warn(TAG, Log.getStackTraceString(e));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The centre square of the image, scaled to the avatar size. */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
    }

    public static Bitmap scaleIcon(Bitmap bitmap) {
        return scaleBitmap(bitmap);
    }

    public static Bitmap makeAvatarBitmap(Bitmap bitmap) {
        return scaleBitmap(bitmap);
    }

    /** The drawable as PNG bytes. */
    public static byte[] drawableToBytes(Drawable drawable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        toBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static byte[] encodeIcon(Drawable drawable) {
        return drawableToBytes(drawable);
    }

    /** The app icon, for notifications. */
    public static Bitmap getLargeIcon(Context context) {
        return toBitmap(ContextCompat.getDrawable(context, R.drawable.connect_icon));
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A new empty JPEG file in the app's pictures folder on external storage, or null when that
     * storage is not available.
     */
    public static File createImageFile(Activity activity) throws IOException {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
    }

    /** Whether a touch event lies on the view, e.g. an ACTION_UP after the finger slid off it does not. */
    public static boolean isInside(View v, MotionEvent event) {
        return event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0 && event.getY() < v.getHeight();
    }
}
