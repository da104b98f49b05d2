/*
 * A sectioned-list section that shows a single row from the given layout and binds no data to it,
 * so the layout's static content appears as it is.
 */
package com.selbevan.data;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

public class EmptySection extends Section {
    public EmptySection(int item, Context context) {
        super(SectionParameters.builder().itemResourceId(item).build());
        this.context = context;
    }

    Context context;

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);

        }
    }


    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    @Override
    public int getContentItemsTotal() {
        // Fixed at one, so this section always takes exactly one row.
        return 1;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

    }
}
