package com.talrotec.android.subloader.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import rx.subscriptions.CompositeSubscription;

public class BaseRxFragment extends Fragment {
    protected CompositeSubscription subscriptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One subscription group per fragment instance; subclasses add their Rx work to it.
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing here stops pending results from reaching views that are being torn down.
        // The group is cleared, not ended, so a view made again without onCreate can add to it.
        if (subscriptions != null) subscriptions.clear();
        super.onDestroyView();
    }
}
