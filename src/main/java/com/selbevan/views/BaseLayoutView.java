/*
 * Gives subclasses a base for inflating a layout and showing toasts. getView inflates the
 * subclass's layout resource through the hosting Activity's inflater and keeps the result, while
 * setInflatedView lets a caller supply an already-inflated view instead. Both toast helpers build
 * a CustomToast and center it horizontally. Subclasses define onLoad and onUnload.
 */
package com.selbevan.views;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selbevan.prod.R;
import com.tenpearls.android.components.TextView;

public abstract class BaseLayoutView extends View {

    View view;
    public Object tag;
    Context context;
    public BaseLayoutView(Context context) {
        super(context);
        this.context = context;
    }

    public abstract int getViewLayout();

    public View getView() {
        // The stored context must be an Activity, otherwise this cast throws ClassCastException.
        LayoutInflater inflater=((Activity) context).getLayoutInflater();
        // Inflates with no parent, so the root element's layout parameters are not applied; each
        // call creates a fresh view and replaces the stored one.
        view = inflater.inflate(getViewLayout(),null,false);
        return view;
    }

    public void setInflatedView(View view) {
        this.view = view;
    }

    public abstract void onLoad();
    public abstract void onUnload();

    /**
     * show a short toast
     *
     * @param message the message to show
     */
    public void showShortToast(String message) {
        CustomToast toast = new CustomToast(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * show a long toast
     *
     * @param message the message to show
     */
    public void showLongToast(final String message) {
        CustomToast toast = new CustomToast(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    public class CustomToast extends Toast {
        public CustomToast(Context context, String message, int duration) {
            super(context);
            setDuration(duration);
            LayoutInflater inflater = LayoutInflater.from(context);
            // findViewById here resolves to the enclosing view's method, since Toast has none.
            View toastView = inflater.inflate(R.layout.view_custom_toast, (ViewGroup) findViewById(R.id.toast_root));
            TextView messageView = (TextView) toastView.findViewById(R.id.toast_message);
            messageView.setText(message);
            setView(toastView);
        }
    }
}
