package com.selbevan.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selbevan.callbacks.DialogListener;
import com.selbevan.prod.R;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;

import java.util.ArrayList;

/**
 * The app's dialog: a title (id dialog_title), a message, an optional list, and a row of buttons.
 * A button runs the listener set for its index (DialogListener.onItemAction), or closes the dialog when it has none;
 * cancelling the dialog calls dismiss() on every listener.
 */
public class AlertDialogBuilder extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final ListView listView;
    private final LinearLayout buttonBar;
    private final SparseArray<DialogListener> listeners = new SparseArray<>();

    public AlertDialogBuilder(Context context) {
        this(context, true);
    }

    public AlertDialogBuilder(Context context, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        int padding = dp(16);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding / 2);

        titleView = new TextView(context);
        titleView.setId(R.id.dialog_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        content.addView(titleView);

        messageView = new TextView(context);
        messageView.setPadding(0, padding / 2, 0, padding / 2);
        content.addView(messageView);

        listView = new ListView(context);
        listView.setVisibility(View.GONE);
        content.addView(listView);

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(buttonBar);

        setContentView(content);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.valueAt(i).dismiss();
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    // one button per label, left to right
    public void setButtons(ArrayList<String> labels) {
        buttonBar.removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            final int index = i;
            Button button = new Button(getContext());
            button.setText(labels.get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogListener listener = listeners.get(index);
                    if (listener != null) {
                        listener.onItemAction(AlertDialogBuilder.this, view, index);
                    } else {
                        dismiss();
                    }
                }
            });
            buttonBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setButtonListener(int index, DialogListener listener) {
        listeners.put(index, listener);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
    }

    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }
}
