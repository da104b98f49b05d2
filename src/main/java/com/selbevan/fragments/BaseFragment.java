package com.selbevan.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbevan.callbacks.FragmentListener;
import com.selbevan.prod.R;
import com.selbevan.services.ServiceHolder;
import com.selbevan.views.BaseLayoutView;
import com.tenpearls.android.components.LoadingIndicator;
import com.tenpearls.android.network.ApiError;

public abstract class BaseFragment extends Fragment {

    public abstract String getScreenName();

    public abstract BaseLayoutView createView(Activity activity);

    public abstract void initialize();

    public abstract String getTitle();

    BaseLayoutView layoutView;
    ServiceHolder services;
    FragmentListener fragmentListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        services = new ServiceHolder(getActivity());
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutView = createView(getActivity());
        layoutView.tag = this;
        View view = layoutView.getView();
        layoutView.onLoad();
        layoutView.onUnload();
        return view;
    }

    public int getThemeColor() {
        return R.color.blue;
    }

    public void refresh() {
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    public Class<?> getNextScreen() {
        return null;
    }

    protected void showLoading(String message) {
        LoadingIndicator.show(getActivity(), message, null);
    }

    protected void showToast(String message) {
        layoutView.showShortToast(message);
    }

    protected void handleError(ApiError error) {
        LoadingIndicator.hide();
        if (412 != error.getStatusCode())
            layoutView.showLongToast(error.getMessage());
    }
}
