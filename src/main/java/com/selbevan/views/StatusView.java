/*
 * Builds the status screen's sectioned list from two separate responses, check-in lists and a
 * payment map, and draws it only after both arrive. Each setter counts a response in requestState,
 * counts a null result in dataState, clears the adapter and calls renderContent, which does
 * nothing until the second response. Payment history shows ten entries at a time. The scroll
 * listener schedules a debounced loadNextPage that appends the next page and removes the loading
 * row at the end, and reset restores the initial state for a new pair of responses.
 */
package com.selbevan.views;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.EndlessScrollListener;
import com.selbevan.controls.UserHeader;
import com.selbevan.data.BillingEvent;
import com.selbevan.data.EmptySection;
import com.selbevan.data.FooterSection;
import com.selbevan.data.HeaderItemsSection;
import com.selbevan.data.NameValueAdapter;
import com.selbevan.data.NameValueList;
import com.selbevan.data.PaySection;
import com.selbevan.data.Statement;
import com.selbevan.prod.R;
import com.tenpearls.android.components.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

public class StatusView extends BaseLayoutView {

    TextView noDataText;
    /**
     * Keyed by billing_due and billing_events, each mapped to a Statement.
     */
    HashMap paymentData;
    ArrayList<NameValueList> checkInItems;
    RecyclerView recycler;
    RelativeLayout statusHeader;

    EndlessScrollListener scrollListener;
    int loadDelayMs = 500;
    Runnable pendingLoad;
    SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();

    final int pageSize = 10;
    final String loadingSectionKey = "loading_section";
    final String historySectionKey = "history_section";


    /**
     * Counter values shared by dataState and requestState. They step from 0 to 1 to 2 and then
     * stay at 2.
     */
    static final int RS_INITIAL = 0;
    static final int RS_RESPONDED = 1;
    static final int RS_SECOND_RESPONSE = 2;
    /**
     * Counts null responses and reaches RS_SECOND_RESPONSE only after two of them, so when just
     * one source fails the other still renders.
     */
    int dataState = RS_INITIAL;

    /**
     * Counts responses. renderContent draws only once this reaches RS_SECOND_RESPONSE, and every
     * later response re-renders.
     */
    int requestState = RS_INITIAL;

    public StatusView(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
        initRecycler();
    }

    @Override
    public void onUnload() {

    }

    public void setCheckInData(ArrayList<NameValueList> checkInData) {
        markRequestResult();
        if (checkInData == null) markDataFailed();

        // Sections are cleared before each render, so re-rendering never duplicates them. After
        // the first response the list stays empty until the second one arrives.
        adapter.removeAllSections();
        checkInItems = checkInData;

        renderContent();
    }

    public void setDataForPayment(HashMap<String, Statement> dataForPayment) {
        markRequestResult();
        if (dataForPayment == null)
            markDataFailed();

        adapter.removeAllSections();
        paymentData = dataForPayment;

        renderContent();
    }

    private void markDataFailed() {
        dataState = dataState == RS_INITIAL ?
                RS_RESPONDED :
                RS_SECOND_RESPONSE;
    }

    private void markRequestResult() {
        requestState =  requestState == RS_INITIAL ?
                RS_RESPONDED :
                RS_SECOND_RESPONSE;
    }

    public void renderContent() {

        // The first response only stores its data and returns here.
        if (requestState != RS_SECOND_RESPONSE) return;

        // The progress indicator is turned off once both responses are in, whether or not they
        // carried data.
        SelbevanApplication.getInstance().setProgressIndicator(false);
        // Shows the failure message instead of a list only when both responses were null.
        if (dataState == RS_SECOND_RESPONSE) {
            noDataText.setText(getContext().getString(R.string.failure_loading_data));
            noDataText.setVisibility(VISIBLE);
            return;
        }

        noDataText.setVisibility(GONE);

        // Sections are added in this order: amount due with its pay action, then the check-in
        // lists, then billing history.
        if (paymentData != null && paymentData.get("billing_due") != null) {
            Statement billingDue = ((Statement) paymentData.get("billing_due"));
            adapter.addSection(
                    new FooterSection(
                            R.layout.item_header, R.layout.item_payment_due,
                            billingDue.getEntries(), billingDue.getTitle(), billingDue.getTotal()
                    )
            );

            adapter.addSection(new PaySection(R.layout.item_pay, getContext()));
        }

        addCheckInItems();
        if (paymentData != null && paymentData.get("billing_events") != null) {
            Statement billingEvents = ((Statement) paymentData.get("billing_events"));
            // Only the first pageSize entries are added at first; with 25 entries, 10 are shown.
            HeaderItemsSection billItems = new HeaderItemsSection(
                    R.layout.item_header, R.layout.item_payment_history,
                    (billingEvents.getEntries().size() <= pageSize) ?
                            billingEvents.getEntries() :
                            billingEvents.getEntries().subList(0, pageSize),
                    billingEvents.getTitle()
            );

            adapter.addSection(historySectionKey, billItems);
            // The loading row is added when there are at least pageSize entries. With exactly 10
            // it appears, and the first load call removes it.
            if (billingEvents.getEntries().size() >= pageSize)
                adapter.addSection(loadingSectionKey, new EmptySection(R.layout.item_loading, getContext()));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Appends the next page to the history section, or removes the loading row once every entry is
     * shown. Trace with 25 entries: at 10 shown it adds subList(10, 20); at 20 shown nextIndex is
     * 30, so it adds subList(20, 25); at 25 shown it removes the loading row. Returns early when
     * there is no history section, as after reset.
     */
    public void loadNextPage() {
        HeaderItemsSection histrorySection = (HeaderItemsSection) adapter.getSection(historySectionKey);
        if (histrorySection == null) return;

        int currentItems = histrorySection.getItems().size();
        List<BillingEvent> dataToLoad = ((Statement) paymentData.get("billing_events")).getEntries();

        int dataSize = dataToLoad.size();
        if (currentItems < dataSize) {

            int nextIndex = currentItems + pageSize;

            histrorySection.addItems(nextIndex < dataSize ?
                    dataToLoad.subList(currentItems, nextIndex):
                    dataToLoad.subList(currentItems, dataToLoad.size())
            );
            adapter.notifyDataSetChanged();
            return;
        }

        removeLoadingItem();
    }

    private void removeLoadingItem() {
        EmptySection loading = (EmptySection) adapter.getSection(loadingSectionKey);

        if (loading != null) {
            adapter.removeSection(loadingSectionKey);
            adapter.notifyDataSetChanged();
        }
    }

    private void addCheckInItems() {
        if (checkInItems == null) return;

        for (NameValueList checkInList : checkInItems) {
            adapter.addSection(new NameValueAdapter(R.layout.item_header, R.layout.item_checkin, checkInList.getItems(),
                    checkInList.getTitle()));
        }
    }

    /**
     * Clears the list, both counters and the scroll listener state, so the next two setter calls
     * are treated as a fresh pair.
     */
    public void reset() {
        adapter.removeAllSections();
        adapter.notifyDataSetChanged();
        paymentData = null;
        checkInItems = null;
        dataState = RS_INITIAL;
        requestState = RS_INITIAL;
        scrollListener.resetState(0, false);
    }

    private void initRecycler() {
        statusHeader = (RelativeLayout) view.findViewById(R.id.status_header_container);

        noDataText = (TextView) view.findViewById(R.id.noData);
        recycler = (RecyclerView) view.findViewById(R.id.sectionedRecycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);

        // onLoadMore only schedules a load; the append itself happens later, in loadNextPage.
        scrollListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onScrollingDown(boolean scrollingDown) {
            }

            @Override
            public void onLoadMore(int pageIndex) {
                scheduleLoadMore();
            }
        };

        recycler.setOnScrollListener(scrollListener);
        recycler.setAdapter(adapter);
    }

    /**
     * Debounces load requests. Each call replaces pendingLoad, and a runnable that finds it has
     * been replaced does nothing, so a burst of scroll events loads one page. The delay is 500 ms
     * plus 0 to 1499 ms, which gives 500 to 1999 ms. The Handler posts to the looper of the
     * calling thread.
     */
    private void scheduleLoadMore() {
        pendingLoad = new Runnable() {

            @Override
            public void run() {
                // only the most recently scheduled load runs
                if (this != pendingLoad) return;

                loadNextPage();
            }
        };

        Random delayRandomizer = new Random();
        int loadDelay = loadDelayMs + delayRandomizer.nextInt(1500);
        Handler loadHandler = new Handler();
        loadHandler.postDelayed(pendingLoad, loadDelay);
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_status;
    }

    /**
     * Header errors are ignored here without being logged.
     */
    public void refreshHeader() {
        try {
            UserHeader header = (UserHeader) view.findViewById(R.id.userHeader);
            header.refresh();
        } catch (Exception e) {
            // Continue
        }
    }
}
