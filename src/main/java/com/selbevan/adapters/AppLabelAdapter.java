package com.selbevan.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.ArrayAdapter;

import java.util.List;

public class AppLabelAdapter extends ArrayAdapter<CharSequence> {

    public AppLabelAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
    }

    public void setApplications(List<ApplicationInfo> apps) {

        clear();

        for (ApplicationInfo app : apps) {
            add(app.loadLabel(getContext().getPackageManager()));

        }

        notifyDataSetChanged();

    }
}
