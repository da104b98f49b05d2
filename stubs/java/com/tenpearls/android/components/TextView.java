// Stand-in for the com.tenpearls.android framework library (not available): its TextView widget, the platform one.
package com.tenpearls.android.components;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
