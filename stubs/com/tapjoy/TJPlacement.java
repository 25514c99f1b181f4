/*
 * Stand-in for the Tapjoy SDK's placement (an ad service, not served): a request always succeeds
 * and its content is then ready; showing it tells the listener it was shown, then dismissed
 * (watched), after which it is no longer ready.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement {
    private final String _name;
    private final TJPlacementListener _listener;
    private boolean _contentReady;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        _name = placementName;
        _listener = listener;
    }

    public void requestContent() {
        _listener.onRequestSuccess(this);
        _contentReady = true;
        _listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return _contentReady;
    }

    public boolean isContentReady() {
        return _contentReady;
    }

    public void showContent() {
        Log.i("Tapjoy", "showing placement " + _name);
        _listener.onContentShow(this);
        _contentReady = false;
        _listener.onContentDismiss(this);
    }
}
