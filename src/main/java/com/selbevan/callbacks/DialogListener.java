/*
 * Listener for actions on dialog items, given the dialog, item view and index, and for dismissal.
 */
package com.selbevan.callbacks;

import android.app.Dialog;
import android.view.View;

public interface DialogListener {
    void onItemAction(Dialog dialog, View itemView, int index);
    void dismiss();
}
