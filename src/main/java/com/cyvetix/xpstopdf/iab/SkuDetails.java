/*
 * Parses one product-details JSON answer and keeps its productId and price. A missing field throws
 * JSONException, which the inventory query reports as IABHELPER_BAD_RESPONSE.
 */
package com.cyvetix.xpstopdf.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, from the JSON that the store gives. */
public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        sku = details.getString("productId");
        // The price is the store's formatted text, such as "$4.99", and is shown unchanged.
        price = details.getString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
