/*
 * Stage result event. It adds the stage id, the passed flag, the time and the play time under the
 * "stage" method.
 */
package com.calsario.event;

import org.json.JSONException;
import org.json.JSONObject;

public class StageEvent extends Event {
    private int _stageId;
    private int _passed;
    private int _time;
    private int _playTime;

    public StageEvent(int stageId, int passed, int time, int playTime) {
        _stageId = stageId;
        _passed = passed;
        _time = time;
        _playTime = playTime;
    }

    @Override
    String getMethodName() {
        return "stage";
    }

    @Override
    JSONObject getJSONData() throws JSONException {
        // The keys are snake_case: stage_id and play_time.
        JSONObject jsonEvent = super.fetchJSON();
        jsonEvent.put("stage_id", _stageId);
        jsonEvent.put("passed", _passed);
        jsonEvent.put("time", _time);
        jsonEvent.put("play_time", _playTime);
        return jsonEvent;
    }
}
