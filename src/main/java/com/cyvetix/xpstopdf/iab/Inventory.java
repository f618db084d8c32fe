package com.cyvetix.xpstopdf.iab;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases and the product details that one inventory query got from the store. */
public class Inventory {

    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addSkuDetails(SkuDetails details) {
        // A later entry for the same SKU replaces the earlier one.
        skuDetails.put(details.getSku(), details);
    }

    /**
     * One purchase per SKU. Each variant SKU, such as one ending "_15", is its own key.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** Null when the store gave no details for that SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
