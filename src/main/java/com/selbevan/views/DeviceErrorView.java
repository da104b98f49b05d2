/*
 * Shows the device error screen, whose OK button finishes the controller stored in tag. The click
 * listener is attached in onUnload, and onLoad does nothing.
 */
package com.selbevan.views;

import android.content.Context;
import android.view.View;

import com.selbevan.controllers.DeviceErrorController;
import com.selbevan.prod.R;
import com.tenpearls.android.components.Button;

public class DeviceErrorView extends BaseLayoutView {
    public DeviceErrorView(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onUnload() {
        Button button = (Button) view.findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DeviceErrorController) tag).finish();
            }
        });
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_device_error;
    }
}
