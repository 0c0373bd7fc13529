/*
 * Custom row that shows a disk's name, its used and total size as text, and a progress bar of the
 * used percentage whose colour reflects the free space left. setDiskSize takes a
 * DeviceInfo.DiskInfo and does all the updating, using formatSize to turn a size counted in MB
 * into a label with at most one decimal.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.DeviceInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DiskSizeView extends LinearLayout
{
    private TextView nameText;
    private TextView valueText;
    private ProgressBar progressBar;
    /**
     * Set only by the one-argument constructor, after delegation returns; setDiskSize needs it to
     * load the bar drawables.
     */
    private Context context;

    public DiskSizeView(Context context)
    {
        this(context, null, 0);
        this.context = context;
    }

    public DiskSizeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.common_disk_size, this);

        nameText = (TextView) findViewById(R.id.disk_size_name);
        valueText = (TextView) findViewById(R.id.disk_size_text);
        progressBar = (ProgressBar) findViewById(R.id.disk_size_progress);
    }

    public void setDiskSize(DeviceInfo.DiskInfo disk)
    {
        // A null disk leaves the view unchanged.
        if (disk != null)
        {
            // Free space uses the same unit as used and total, which formatSize labels MB; 1024 or
            // less is red, up to 5120 orange, above that green. Example: total 10240 and used 8192
            // leave 2048, so orange.
            long longFreeSpace = (disk.total - disk.used);
            if (longFreeSpace <= 1024)
            {
                progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.disk_progress_red));
            }
            else if (longFreeSpace <= 5* 1024)
            {
                progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.disk_progress_orange));
            }
            else
            {
                progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.disk_progress_green));
            }
            nameText.setText(disk.name);
            String used = formatSize(disk.used);
            String total = formatSize(disk.total);
            StringBuilder builder = new StringBuilder();
            builder.append(used).append(" / ").append(total);
            valueText.setText(builder);
            // Integer percent: used 300 of total 1000 gives 30. A total of 0 gives 0.
            long progress = disk.total > 0 ? disk.used * 100 / disk.total : 0;
            progressBar.setProgress((int)progress);
        }
    }

    /**
     * Divides by 1024 until the value is below 1024, counting the steps: zero steps gives MB, one
     * gives GB, and any other count takes the TB label. Example: 1536 becomes 1.5 GB, 500 stays
     * 500 MB, and 2048 gives 2 GB because the pattern drops a zero fraction.
     */
    private String formatSize(double size)
    {
        String value;
        int unit = 0;

        // Symbols follow the default locale, so the decimal separator may be a comma.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        DecimalFormat decimalFormat = new DecimalFormat("#.#", symbols);
        decimalFormat.setMaximumFractionDigits(1);

        while (!(size < 1024))
        {
            size = size / 1024;
            unit++;
        }

        switch (unit)
        {
            case 0:
                value = decimalFormat.format(size) + " MB";
                break;
            case 1:
                value = decimalFormat.format(size) + " GB";
                break;
            default:
                value = decimalFormat.format(size) + " TB";
        }

        return value;
    }
}
