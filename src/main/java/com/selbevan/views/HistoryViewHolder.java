/*
 * Holds one billing-history row in a RecyclerView list. The date, description and amount text
 * views are looked up once when the holder is built, and bind fills them from a BillingEvent each
 * time the row is shown.
 */
package com.selbevan.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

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
public class HistoryViewHolder extends RecyclerView.ViewHolder {

    TextView dateText;

    TextView descriptionText;
    TextView amountText;

    public HistoryViewHolder(View itemView) {
        super(itemView);
        bindViews();
    }

    private void bindViews() {
        dateText = itemView.findViewById(R.id.txtDate);
        descriptionText = itemView.findViewById(R.id.txtDesc);
        amountText = itemView.findViewById(R.id.txtAmount);
    }

    /**
     * The event date is parsed as MM/dd/yyyy and shown as MMM dd, yyyy. If formatting yields an
     * empty string, the raw event date is shown instead. The amount string must parse as a double,
     * or parseDouble throws NumberFormatException.
     */
    public void bind(BillingEvent item) {
        Date date = Utils.parseDate(item.getEventAt(), "MM/dd/yyyy");
        String formattedDate = Utils.formatDate(date, "MMM dd, yyyy");

        dateText.setText(StringUtils.isEmpty(formattedDate) ? item.getEventAt() : formattedDate);
        descriptionText.setText(item.getEventDesc());

        amountText.setText(Utils.formatCurrency(Double.parseDouble(item.getAmount())));
    }

}
