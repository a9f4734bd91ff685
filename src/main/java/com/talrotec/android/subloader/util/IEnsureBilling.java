/*
 * Contract for running billing helper setup from a context and reporting either the ready helper
 * or failure.
 */
package com.talrotec.android.subloader.util;

import android.content.Context;

public interface IEnsureBilling {

    interface OnSetupFinished {
        void onSetupFinished(IabHelper iabHelper);

        void onSetupFailed();
    }

    void ensureBilling(IabHelper helper, OnSetupFinished onSetupFinished);

    Context getContext();
}
