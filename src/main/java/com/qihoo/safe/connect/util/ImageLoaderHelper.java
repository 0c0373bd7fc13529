/*
 * Loads an image into an ImageView through the shared Universal Image Loader, choosing icon-font
 * placeholders by theme and attaching the user's bearer token so the downloader can send it as a
 * request header.
 */
package com.qihoo.safe.connect.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.text.TextIconDrawable;

import java.util.HashMap;
import java.util.Map;

public class ImageLoaderHelper {
    public static void displayImage(Context context, String path, ImageView target,
                                    ThemeMode themeMode, ImageLoadingListener listener) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        TextIconDrawable defaultImage = null;
        TextIconDrawable errorImage = null;
        // themeMode must not be null, since switching on a null enum throws NullPointerException;
        // LIGHT uses small icons tinted with key-text and danger colors, DARK uses icons sized to
        // the message screenshot maximum in one default color.
        switch (themeMode) {
            case LIGHT:
                defaultImage = IconFont.createSmallIcon(context, R.string.ic_image_default,
                    ContextCompat.getColor(context, R.color.colorKeyText));
                errorImage = IconFont.createSmallIcon(context, R.string.ic_image_warning,
                    ContextCompat.getColor(context, R.color.colorSecurityDangerous));
                break;
            case DARK:
                defaultImage = IconFont.createIcon(context, R.string.ic_image_default, context
                    .getResources().getDimensionPixelSize(R.dimen.message_screenshot_max_size), ContextCompat.getColor(
                    context, R.color.colorIconDefault));
                errorImage = IconFont.createIcon(context, R.string.ic_image_warning, context
                    .getResources().getDimensionPixelSize(R.dimen.message_screenshot_max_size), ContextCompat.getColor(
                    context, R.color.colorIconDefault));
                break;
        }

        // Passed as the downloader extra; TrustAllImageDownloader copies each entry onto the
        // connection as a request property.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + AppState.getInstance().mainController.getUserToken());

        // The same error icon covers empty URIs and failed loads; results are cached in memory and
        // on disk, and RGB_565 uses 2 bytes per pixel with no alpha channel.
        imageLoader.displayImage(path, target, new DisplayImageOptions.Builder().showImageOnLoading(defaultImage).showImageForEmptyUri
            (errorImage).showImageOnFail(errorImage).extraForDownloader(headers).cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build(), listener);
    }

    public enum ThemeMode {
        DARK,
        LIGHT,
    }
}
