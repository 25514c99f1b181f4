/*
 * Payment event. It adds the order, product, level, time and modification fields to the "pay"
 * method, using snake_case keys.
 */
package com.calsario.event;

import org.json.JSONException;
import org.json.JSONObject;

public class PayEvent extends Event {
    private String _orderid;
    private String _productId;
    private int _level;
    private int _time1;
    private int _modifyType;
    private int _modifyAmount;

    public PayEvent(String orderid, String productId, int level, int time1, int modifyType, int modifyAmount) {
        this._orderid = orderid;
        this._productId = productId;
        this._level = level;
        this._time1 = time1;
        this._modifyType = modifyType;
        this._modifyAmount = modifyAmount;
    }

    @Override
    String getMethodName() {
        return "pay";
    }

    @Override
    JSONObject getJSONData() throws JSONException {
        JSONObject jsonEvent = super.fetchJSON();
        jsonEvent.put("orderid", _orderid);
        jsonEvent.put("product_id", _productId);
        jsonEvent.put("level", _level);
        // The time value is sent under the key "time1".
        jsonEvent.put("time1", _time1);
        jsonEvent.put("modify_type", _modifyType);
        jsonEvent.put("modify_amount", _modifyAmount);
        return jsonEvent;
    }
}
