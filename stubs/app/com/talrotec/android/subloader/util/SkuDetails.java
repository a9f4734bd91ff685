// Part of the in-app billing stand-in (see IabHelper): a catalogue item with its price.
package com.talrotec.android.subloader.util;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
