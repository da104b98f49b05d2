/*
 * Wraps a row view that has no bound fields and exposes it through getItemView, so callers fill
 * the row themselves.
 */
package com.selbevan.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public View getItemView() {
        return itemView;
    }

}
