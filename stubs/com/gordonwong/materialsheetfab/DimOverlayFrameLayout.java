// Stand-in for com.gordonwong.materialsheetfab.DimOverlayFrameLayout (MaterialSheetFab library, not available here).
package com.gordonwong.materialsheetfab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The FrameLayout that dims the screen behind an open sheet; its look comes from the layout. */
public class DimOverlayFrameLayout extends FrameLayout {
    public DimOverlayFrameLayout(Context context) {
        super(context);
    }

    public DimOverlayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
