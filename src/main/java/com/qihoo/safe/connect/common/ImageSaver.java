/*
 * Saves a bitmap as a PNG into the shared image collection through MediaStore, then asks the
 * system to scan for new media. saveBitmap builds a timestamped name and inserts a row with the
 * path, dates, size and description. It writes the PNG into the stream the resolver opens for that
 * row and closes that stream even when writing throws.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver
{
    private final String logTag = "Connect.ImageSaver";


    /**
     * Used only by getOutputFile, whose path fills the display name column.
     */
    private String directoryName = "images";
    private String fileName = "image.png";
    private Context context;

    public ImageSaver(Context context)
    {
        this.context = context;
    }

    /**
     * IOException from opening or writing the stream reaches the caller, while scan failures are
     * only logged.
     */
    @SuppressLint("InlinedApi")
    public void saveBitmap(Bitmap bitmap) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        final long now = System.currentTimeMillis();
        // Title and file name are the prefix plus the current time in milliseconds, so two saves
        // in the same millisecond get the same name.
        builder.append("360Connect_").append(String.valueOf(now));

        ContentValues values = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        values.put(MediaStore.Images.ImageColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), builder.toString()).getAbsolutePath() + ".png");
        values.put(MediaStore.Images.ImageColumns.TITLE, builder.toString());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, getOutputFile().getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
        // DATE_TAKEN is in milliseconds while DATE_ADDED and DATE_MODIFIED are in seconds, hence
        // the division by 1000.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");

        // Width and height columns are only filled on Jelly Bean and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            values.put(MediaStore.Images.Media.WIDTH, bitmap.getWidth());
            values.put(MediaStore.Images.Media.HEIGHT, bitmap.getHeight());
        }

        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, context.getString(R.string.screenshot_text));

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream outputStream = resolver.openOutputStream(uri);

        try
        {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            if (outputStream != null)
            {
                outputStream.flush();
            }
        }
        finally
        {
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
        // The scan broadcast is tried first; if it throws, the error is logged and
        // MediaScannerConnection scans the public pictures directory instead.
        try
        {
            // insert image to system
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment
                    .getRootDirectory()
                    .getParent())));
        }
        catch (Throwable e)
        {
            Logger.error(logTag, Log.getStackTraceString(e));
            try
            {
                MediaScannerConnection.scanFile(context, new String[]
                        {
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()
                        },
                        null, null);
            }
            catch (Throwable t)
            {
                Logger.error(logTag, Log.getStackTraceString(t));
            }
        }
    }

    /**
     * A fixed file in the app's private images directory; getDir creates that directory when it is
     * missing.
     */
    private File getOutputFile()
    {
        File directory = context.getDir(directoryName, Context.MODE_PRIVATE);
        return new File(directory, fileName);
    }
}
