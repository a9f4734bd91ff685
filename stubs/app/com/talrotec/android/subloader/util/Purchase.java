// Part of the in-app billing stand-in (see IabHelper): an owned item. The stand-in never owns one.
package com.talrotec.android.subloader.util;

public class Purchase {
    private final String sku;
    private final boolean autoRenewing;
    private final String developerPayload;

    Purchase(String sku, boolean autoRenewing, String developerPayload) {
        this.sku = sku;
        this.autoRenewing = autoRenewing;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
