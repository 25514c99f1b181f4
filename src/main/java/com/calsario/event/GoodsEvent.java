/*
 * Records the use of an item. The JSON has method "item_used" plus the item name and the amount.
 */
package com.calsario.event;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsEvent extends Event {
    private String _item;
    private int _amount;

    public GoodsEvent(String item, int amount) {
        _item = item;
        _amount = amount;
    }

    @Override
    String getMethodName() {
        return "item_used";
    }

    @Override
    JSONObject getJSONData() throws JSONException {
        // The result is, for example, {"method":"item_used","item":…,"amount":3}.
        JSONObject jsonEvent = super.fetchJSON();
        jsonEvent.put("item", _item);
        jsonEvent.put("amount", _amount);
        return jsonEvent;
    }
}
