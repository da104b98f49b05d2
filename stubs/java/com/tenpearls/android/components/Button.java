// Stand-in for the com.tenpearls.android framework library (not available): its Button widget, the platform one.
package com.tenpearls.android.components;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
