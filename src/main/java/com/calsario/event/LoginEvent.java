/*
 * Login event whose JSON holds only the "method" key, set to "login".
 */
package com.calsario.event;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEvent extends Event {

    @Override
    String getMethodName() {
        return "login";
    }

    @Override
    JSONObject getJSONData() throws JSONException {
        return super.fetchJSON();
    }

}
