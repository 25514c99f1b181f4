/*
 * Every field is final and set once in the constructor, so a Purchase never changes after it is
 * built; the getters only hand back what was parsed.
 */
package com.game.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON, kept exactly as given because the signature
 * covers it, and the store's signature.
 */
public class Purchase {
    private final String _orderId;
    private final String _packageName;
    private final String _sku;
    private final String _developerPayload;
    private final String _token;
    private final String _originalJson;
    private final String _signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        _originalJson = jsonPurchaseInfo;
        _signature = signature;
        // Text that is not a JSON object throws JSONException here, so no Purchase is built from
        // it; PurchaseActivity catches this and logs the raw data.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString returns an empty string for a missing key instead of throwing, so an absent
        // field makes its getter return empty.
        _orderId = o.optString("orderId");
        _packageName = o.optString("packageName");
        // The store's productId key is kept as the SKU.
        _sku = o.optString("productId");
        _developerPayload = o.optString("developerPayload");
        _token = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return _orderId;
    }

    public String getPackageName() {
        return _packageName;
    }

    public String getSku() {
        return _sku;
    }

    public String getDeveloperPayload() {
        return _developerPayload;
    }

    public String getToken() {
        return _token;
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    public String getSignature() {
        return _signature;
    }
}
