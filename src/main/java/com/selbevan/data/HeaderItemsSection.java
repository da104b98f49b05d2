/*
 * List section with a header row and one history row per billing event; it owns a copy of the
 * events, can append more, and the header shows a no-records note while the list is empty.
 */
package com.selbevan.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import com.selbevan.prod.R;
import com.selbevan.views.HistoryViewHolder;
import com.tenpearls.android.components.TextView;

import java.util.ArrayList;
import java.util.List;

public class HeaderItemsSection extends Section {


    List<BillingEvent> items = new ArrayList<>();
    String header;

    /**
     * Returns the internal list itself, so callers that change it change what the section renders.
     */
    public List<BillingEvent> getItems() {
        return items;
    }

    public void addItems(List<BillingEvent> items) {
        this.items.addAll(items);
    }

    public HeaderItemsSection(int headerRes, int itemRes, List<BillingEvent> items, String header) {
        super(SectionParameters.builder().itemResourceId(itemRes).headerResourceId(headerRes).build());
        // Copies the input so later changes to the caller's list don't alter this section.
        this.items = new ArrayList<>(items);
        this.header = header;
    }

    @Override
    public int getContentItemsTotal() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        ((TextView) view.findViewById(R.id.txtHeader)).setText(header);
        // Checked only when the header holder is built, so items appended later don't hide the
        // note until the header is built again.
        view.findViewById(R.id.txtNoRecords).setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        return super.getHeaderViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HistoryViewHolder)holder)
                .bind(items.get(position));
    }
}
