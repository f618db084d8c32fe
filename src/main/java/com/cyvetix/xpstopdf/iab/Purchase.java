package com.cyvetix.xpstopdf.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, from the purchase data JSON that the store gives. */
public class Purchase {

    private final String sku;

    public Purchase(String purchaseData) throws JSONException {
        // Only productId is read. A missing key throws JSONException, which the helper turns into
        // IABHELPER_BAD_RESPONSE.
        sku = new JSONObject(purchaseData).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
