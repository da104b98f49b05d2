// Stand-in for the com.tenpearls.android framework library (not available): one modal progress dialog for the app.
package com.tenpearls.android.components;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingIndicator {

    private static ProgressDialog dialog;

    public static void show(Context context, String message, String title) {
        hide();
        dialog = ProgressDialog.show(context, title, message, true, false);
    }

    public static void hide() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
