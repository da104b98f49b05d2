/*
 * Sizes the surface to the largest 3:4 width-to-height box that fits the offered space by
 * shrinking whichever side is too long.
 */
package com.selbevan.views;

import android.content.Context;
import android.view.SurfaceView;

public class AspectSurfaceView extends SurfaceView {
    public AspectSurfaceView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Example: offered 1080 by 1920, 1080 is not above 1440, so height becomes 1080 / 0.75 =
        // 1440; the added 0.5 rounds to nearest.
        if (width > height * (0.75)) {
            width = (int) (height * (0.75) + 0.5);
        } else {
            height = (int) (width / (0.75) + 0.5);
        }
        setMeasuredDimension(width, height);
    }
}
