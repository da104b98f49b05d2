// Stand-in for the com.tenpearls.android framework library (not available): its ImageView widget, the platform one.
package com.tenpearls.android.components;

import android.content.Context;
import android.util.AttributeSet;

public class ImageView extends android.widget.ImageView {

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
