/*
 * Holds an amount with a display label and a flag; the constructor puts in "Due" whenever
 * StringUtils.isEmpty reports the given label empty.
 */
package com.selbevan.data;

import com.tenpearls.android.utils.StringUtils;

public class AmountDue {
    double amount;
    String label;
    boolean flagged;

    public double getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public AmountDue(double amount, String label, boolean flagged) {
        this.amount = amount;
        this.label = StringUtils.isEmpty(label) ? "Due" : label;
        this.flagged = flagged;
    }
}
