/*
 * Provides one section of a sectioned RecyclerView adapter: a header row showing a fixed text and
 * one row per NameValuePair. Each row is bound by DetailViewHolder. The section works directly on
 * the list passed to its constructor, so the row count and contents come from that list.
 */
package com.selbevan.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selbevan.prod.R;
import com.selbevan.views.DetailViewHolder;
import com.tenpearls.android.components.TextView;

import java.util.ArrayList;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

public class NameValueAdapter
        extends StatelessSection {


    ArrayList<NameValuePair> items = new ArrayList<>();
    String headerText;

    /**
     * The list is kept by reference, not copied, so later changes to it change what the section
     * shows.
     */
    public NameValueAdapter(int headerResId, int itemResId, ArrayList<NameValuePair>items, String headerText) {
        super(SectionParameters.builder()
        .itemResourceId(itemResId)
        .headerResourceId(headerResId)
        .build()
        );
        this.items = items;
        this.headerText = headerText;
    }

    @Override
    public int getContentItemsTotal() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        // The header layout must contain R.id.txtHeader as the toolkit TextView type, or the cast
        // fails. The text is set here, when the header holder is created.
        TextView textView = (TextView)view.findViewById(R.id.txtHeader);
        textView.setText(headerText);
        // The library's default header holder is returned after the text is set.
        return super.getHeaderViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new DetailViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is relative to this section, so it indexes the items list directly.
        final NameValuePair item  = items.get(position);
        ((DetailViewHolder)holder).bind(item);
    }


}
