/*
 * Single-row list section whose pay button sends a local broadcast with action "pay_receiver",
 * leaving the payment itself to whatever receiver listens for that action.
 */
package com.selbevan.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import com.selbevan.prod.R;
import com.selbevan.views.ItemViewHolder;

public class PaySection extends Section {

    Context context;

    public PaySection(int item, Context context) {
        super(SectionParameters.builder().itemResourceId(item).build());
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = ((ItemViewHolder)holder).getItemView();

        // Set on each bind and replacing any earlier listener, so a recycled row fires one
        // broadcast per click.
        view.findViewById(R.id.btnPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries no extras; LocalBroadcastManager delivers it only to
                // receivers registered in this process.
                Intent intent = new Intent("pay_receiver");
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getContentItemsTotal() {
        // Always one row, the one holding the pay button.
        return 1;
    }
}
