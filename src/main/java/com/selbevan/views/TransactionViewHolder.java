/*
 * Binds one BillingEvent to a transaction row showing date, status and amount, styled by the
 * event's status rank. Every bind first resets fonts, colours and status visibility, then applies
 * the rank's styling, so a recycled holder never keeps another row's look. The useRawAmount flag
 * decides whether the amount is shown as given or formatted as currency, and whether date and
 * amount are drawn bold.
 */
package com.selbevan.views;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selbevan.SelbevanApplication;
import com.selbevan.data.BillingEvent;
import com.selbevan.prod.R;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.TextView;
import com.tenpearls.android.utils.StringUtils;

import java.util.Date;

/**
 * - Binds data to the view
 *
 *
 */
public class TransactionViewHolder extends RecyclerView.ViewHolder {

    /**
     * When true, the caller's rawAmount text is shown without parsing, and date and amount are
     * bold.
     */
    public boolean useRawAmount;
    TextView statusText;
    TextView dateText;
    TextView amountText;

    public TransactionViewHolder(View itemView) {
        super(itemView);
        bindViews();
    }

    private void bindViews() {
        statusText = itemView.findViewById(R.id.txtStatus);
        dateText =  itemView.findViewById(R.id.txtDate);
        amountText =  itemView.findViewById(R.id.txtAmount);
    }

    public void bind(BillingEvent item, String rawAmount) {
        Date date = Utils.parseDate(item.getDate(), "MM/dd/yyyy");
        String formattedDate = Utils.formatDate(date, "MMM dd, yyyy");

        dateText.setText(StringUtils.isEmpty(formattedDate) ? item.getDate() : formattedDate);
        statusText.setText(item.getStatus());

        // The amount is parsed only when useRawAmount is false; a non-numeric amount then throws
        // NumberFormatException.
        amountText.setText(!useRawAmount
                ? Utils.formatCurrency(Double.parseDouble(item.getAmount()))
                : rawAmount);

        resetStyles();

        // Rank 2 gets white status text on the overdue shape, with red date and amount. Ranks 1
        // and 3 get gray text on the due-today shape. Any other rank leaves the status hidden by
        // resetStyles.
        switch (item.statusRank()) {
            case 2:
                applyStatusStyle(R.color.white, R.drawable.overdue_shape);
                applyColors(useRawAmount, R.color.red, R.color.red);
                break;
            case 1:
            case 3:
                applyStatusStyle(R.color.new_gray, R.drawable.due_today_shape);
        }

    }

    private void resetStyles() {
        dateText.setTypeface(null, Typeface.NORMAL);
        amountText.setTypeface(null, Typeface.NORMAL);
        statusText.setVisibility(View.INVISIBLE);

        // Defaults are a gray date and a blue amount, bold when useRawAmount is set.
        applyColors(useRawAmount, R.color.new_gray, R.color.blue);
    }

    private void applyStatusStyle(int textColor, int background) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setTextColor(ContextCompat.getColor(SelbevanApplication.getInstance().getContext(), textColor));
        statusText.setBackgroundResource(background);
    }

    private void applyColors(boolean inverted, int dateColor, int amountColor) {
        dateText.setTextColor(ContextCompat.getColor(SelbevanApplication.getInstance().getContext(), dateColor));
        amountText.setTextColor(ContextCompat.getColor(SelbevanApplication.getInstance().getContext(), amountColor));

        if (inverted) {
            dateText.setTypeface(null, Typeface.BOLD);
            amountText.setTypeface(null, Typeface.BOLD);
        }
    }

}
