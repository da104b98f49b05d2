/*
 * Shows a coloured bar with a status label, a balance and a pay button, all taken from an inflated
 * layout and recoloured by updateStatus. The constructor inflates the child views and then wires
 * their clicks. Taps on the pay button or on the balance are passed to a PurseBalanceBarListener
 * that the host sets.
 */
package com.selbevan.controls;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.selbevan.prod.R;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;

public class PurseBalanceBar extends RelativeLayout {
    TextView statusText;
    TextView balanceText;
    Button payButton;
    RelativeLayout barLayout;
    /**
     * Set through setPurseBalanceBarListener. Both click handlers call it with no null check, so
     * it must be set before the user can tap.
     */
    PurseBalanceBarListener listener;

    public void setPurseBalanceBarListener(PurseBalanceBarListener listener){
        this.listener = listener;
    }

    public PurseBalanceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The child views must be looked up before setupListeners attaches handlers to them.
        inflateViews();
        setupListeners();
    }

    private void setupListeners() {
        payButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPayClicked();
            }
        });
        balanceText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBalanceClicked();
            }
        });
    }

    private void inflateViews(){
        // No parent is passed, so the attach flag has no effect here; the inflated view is
        // returned and the addView call below attaches it.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.purse_balance_bar, null, true);
        barLayout = (RelativeLayout) rootView.findViewById(R.id.bar);
        statusText = (TextView) rootView.findViewById(R.id.txtStatus);
        balanceText = (TextView) rootView.findViewById(R.id.txtBalance);
        payButton = (Button) rootView.findViewById(R.id.btnPay);
        addView(rootView);
    }

    /**
     * Picks one of three colour schemes, then fills in the texts, and status must not be null.
     * Example: status "Overdue" with isPASEnabled false gives a red bar, white text and a white
     * button with red text. Any status other than Due or Overdue falls through to the last scheme.
     */
    public void updateStatus(String status, String balance, boolean isBalanceDue, boolean isPASEnabled){

        int barColor;
        int textColor;
        int buttonColor;
        int buttonTextColor;

        // This branch is tested first, so an enabled PAS flag wins over an Overdue status.
        if( status.equalsIgnoreCase("Due") || isPASEnabled ){
            barColor = ContextCompat.getColor(getContext(), R.color.due_color) ;
            textColor = ContextCompat.getColor(getContext(), R.color.new_gray);
            buttonColor = ContextCompat.getColor(getContext(), R.color.green);
            buttonTextColor = ContextCompat.getColor(getContext(), R.color.white);
        }
        else if( status.equalsIgnoreCase("Overdue") ){
            barColor = ContextCompat.getColor(getContext(), R.color.red) ;
            textColor = ContextCompat.getColor(getContext(), R.color.white);
            buttonColor = ContextCompat.getColor(getContext(), R.color.white);
            buttonTextColor = ContextCompat.getColor(getContext(), R.color.red);
        }
        else{
            barColor = ContextCompat.getColor(getContext(), R.color.due_today_color) ;
            textColor = ContextCompat.getColor(getContext(), R.color.new_gray);
            buttonColor = ContextCompat.getColor(getContext(), R.color.green);
            buttonTextColor = ContextCompat.getColor(getContext(), R.color.white);
        }

        statusText.setTextColor(textColor);
        payButton.setTextColor(buttonTextColor);
        payButton.setBackgroundColor(buttonColor);
        barLayout.setBackgroundColor(barColor);

        // The ": " suffix belongs only to the status branch. For example, status "due" shows "DUE:
        // ", while PAS shows the upper-cased purse_balance string with no suffix.
        statusText.setText(isPASEnabled?getContext().getString(R.string.purse_balance).toUpperCase():status.toUpperCase() + ": ");
        balanceText.setText(isPASEnabled ? Utils.buildColoredHtml("", textColor, getContext().getString(R.string.not_available), false):Utils.buildColoredHtml("", textColor, balance, isBalanceDue) );
        // This depends only on isBalanceDue, so the button can still show while PAS is on.
        payButton.setVisibility(isBalanceDue?VISIBLE: GONE);

    }

    public interface PurseBalanceBarListener{
        void onPayClicked();
        void onBalanceClicked();
    }
}
