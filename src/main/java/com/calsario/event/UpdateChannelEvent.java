/*
 * Channel change event. The JSON holds method "updateChannel" plus the new channel string.
 */
package com.calsario.event;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChannelEvent extends Event {
    private String _channel;

    public UpdateChannelEvent(String channel) {
        _channel = channel;
    }

    @Override
    String getMethodName() {
        return "updateChannel";
    }

    @Override
    JSONObject getJSONData() throws JSONException {
        JSONObject jsonEvent = super.fetchJSON();
        jsonEvent.put("channel", _channel);
        return jsonEvent;
    }

}
