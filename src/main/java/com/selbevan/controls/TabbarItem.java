/*
 * Inflates a tab cell layout and, when the tab is created from XML, fills its label with the icon
 * and text given in the TabBarItem attributes.
 */
package com.selbevan.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.selbevan.prod.R;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.TextView;

/*
Usage :Add this component to your XML layout, with header and name specified.
 */
public class TabbarItem extends RelativeLayout {
    Context context;

    /**
     * A tab created in code gets the layout but no icon or text.
     */
    public TabbarItem(Context context) {
        super(context);
        initView(context);
    }

    public TabbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read before inflating but applied only after initView, because
        // setValues looks up the label inside the inflated content; the array is recycled once the
        // values are set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabBarItem, 0, 0);
        initView(context);
        setValues(a);
        a.recycle();
    }

    /**
     * The icon is placed above the text. Any failure, such as a missing label view, is logged and
     * leaves the tab unlabelled.
     */
    private void setValues(TypedArray a) {
        try {
            Drawable header = a.getDrawable(R.styleable.TabBarItem_tabIcon);
            String name = a.getString(R.styleable.TabBarItem_tabText);

            TextView view = (TextView) findViewById(R.id.label);
            view.setCompoundDrawablesWithIntrinsicBounds(null, header, null, null);
            view.setText(name);
        } catch(Exception exception) {
            Utils.logException(getClass().getSimpleName(), exception);
        }
    }

    private void initView(Context context) {
        this.context = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.control_tabbar_item,
                null, false);

        addView(rootView);
    }
}
