/*
 * List section with a header row showing a fixed title and one transaction row per billing event;
 * each row is bound with the shared label, and the last row is told to show its amount raw.
 */
package com.selbevan.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import com.selbevan.prod.R;
import com.selbevan.views.TransactionViewHolder;
import com.tenpearls.android.components.TextView;

import java.util.ArrayList;
import java.util.List;

public class FooterSection extends Section {

    List<BillingEvent> items = new ArrayList<>();
    String header, label;

    public FooterSection(int headerRes, int itemRes, List<BillingEvent> items, String header, String label) {
        super(SectionParameters.builder().itemResourceId(itemRes).headerResourceId(headerRes).build());
        // Keeps the caller's list itself, so later changes to that list change the row count.
        this.items = items;
        this.header = header;
        this.label = label;
    }

    @Override
    public int getContentItemsTotal() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        ((TextView) view.findViewById(R.id.txtHeader)).setText(header);
        return super.getHeaderViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new TransactionViewHolder(view);

    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Assigned on every bind, not only for the last row, because recycled holders would
        // otherwise carry the flag over; with 4 items only position 3 gets true.
        boolean lastItem = position == (items.size() - 1);
        ((TransactionViewHolder) holder).useRawAmount = lastItem;
        ((TransactionViewHolder) holder).bind(items.get(position), label);
    }
}
