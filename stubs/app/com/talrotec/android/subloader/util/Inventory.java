// Part of the in-app billing stand-in (see IabHelper): the store's answer to an inventory query.
// Nothing is ever owned, so getPurchase always answers null.
package com.talrotec.android.subloader.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
