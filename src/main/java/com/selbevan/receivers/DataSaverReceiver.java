package com.selbevan.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbevan.util.Utils;

import java.util.function.IntConsumer;

/**
 * Passes the data saver status on when the user changes it (ACTION_RESTRICT_BACKGROUND_CHANGED).
 */
public class DataSaverReceiver extends BroadcastReceiver {

    private IntConsumer listener;

    public void setListener(IntConsumer listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.accept(Utils.getDataSaverStatus(context));
    }
}
