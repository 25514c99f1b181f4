/*
 * Base class for analytics events. Each subclass names its method and builds its JSON by starting
 * from fetchJSON and adding its own fields. dump then turns that object into the string that Stats
 * caches.
 */
package com.calsario.event;

import android.util.Log;

import com.calsario.Stats;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class Event implements IEvent {
    abstract JSONObject getJSONData() throws JSONException;
    abstract String getMethodName();

    /**
     * If getJSONData throws, the empty object created here is kept, so dump returns "{}".
     */
    public String dump() {
        JSONObject jsonEvent = new JSONObject();
        try {
            jsonEvent = getJSONData();

        } catch (JSONException e) {
            if (Stats.getInstance().isLoggingEnabled()) {
                Log.w(Stats.TAG, "Got exception converting an Event to JSON", e);
            }
        }
        return jsonEvent.toString();
    }

    /**
     * Subclasses start from this object. Its "method" key holds getMethodName's value, such as
     * "pay".
     */
    JSONObject fetchJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", getMethodName());
        } catch (JSONException e) {
            if (Stats.getInstance().isLoggingEnabled()) {
                Log.w(Stats.TAG, "Got exception converting an Event to JSON", e);
            }
        }
        return json;
    }
}
