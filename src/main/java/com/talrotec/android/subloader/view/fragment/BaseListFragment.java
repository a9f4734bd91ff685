/*
 * Gives list screens a shared set of bound views and switches which of them is visible. A subclass
 * supplies a layout that must contain all five ids bound here. onCreateView inflates that layout,
 * binds the fields and starts in the progress state. The subclass then calls showList,
 * showProgress, showError or showEmpty as its data arrives, and each of these goes through
 * toggleViews, which sets all four views at once so no earlier state is left showing.
 */
package com.talrotec.android.subloader.view.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrotec.android.subloader.R;

/**
 * Base for screens that contains a RecyclerView along with loading(spinner), empty data and error message views
 */

public abstract class BaseListFragment extends BaseRxFragment {
    @BindView(R.id.swipe_refresh) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    @BindView(R.id.progress) View progressView;
    @BindView(R.id.error) TextView errorView;
    @BindView(R.id.empty) TextView emptyView;

    @LayoutRes
    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(getLayoutResId(), container, false);
        // Binding has to happen before showProgress below, because the annotated fields stay null
        // until this call fills them from the inflated view.
        ButterKnife.bind(this, view);

        showProgress();

        return view;
    }

    protected void showList() {
        toggleViews(true, false, false, false);
    }

    protected void showProgress() {
        toggleViews(false, true, false, false);
    }

    protected void showError(String errorMessage) {
        toggleViews(false, false, true, false);

        errorView.setText(errorMessage);
    }

    protected void showEmpty() {
        // The swipe layout stays visible along with the empty text, so pull-to-refresh still works
        // when there is nothing to show; showError hides it instead.
        toggleViews(true, false, false, true);
    }

    protected void toggleViews(boolean showList, boolean showProgress, boolean showError, boolean showEmpty) {
        swipeRefreshLayout.setVisibility(showList ? View.VISIBLE : View.GONE);
        progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        errorView.setVisibility(showError ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
    }
}
