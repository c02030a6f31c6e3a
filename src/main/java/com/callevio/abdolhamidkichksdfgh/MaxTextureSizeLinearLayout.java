/*
 * LinearLayout that reads the maximum bitmap width and height from its first hardware-accelerated
 * canvas and stores them in TextureLimits' static fields for other code to use.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    // Records the canvas's maximum bitmap size once, then stops drawing itself
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap-limit getters need API 14, and only an accelerated canvas reports GPU texture
        // limits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        setWillNotDraw(true);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so drawing is switched on here to make the one
        // measuring draw happen.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }
}
