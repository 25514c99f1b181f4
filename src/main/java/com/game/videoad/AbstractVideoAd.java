/*
 * Holds what every ad network helper needs and turns network events into VideoAdCallback calls.
 * Subclasses do the loading, showing and lifecycle work, and call adLoaded and watchComplete when
 * their SDK reports those events.
 */
package com.game.videoad;

import android.app.Activity;

/**
 * Base of the rewarded video helpers: keeps the activity, the network's app ID or key and the
 * game's callback, and tells the callback what the ad network reports.
 */
public abstract class AbstractVideoAd {

    protected Activity _activity;
    protected String _appIDOrKey;
    private VideoAdCallback _callback;

    /**
     * Must run before adLoaded or watchComplete, because both call the stored callback without a
     * null check; calling it again replaces all three values.
     */
    public void onCreate(Activity activity, String appIDOrKey, VideoAdCallback callback) {
        _activity = activity;
        _appIDOrKey = appIDOrKey;
        _callback = callback;
    }

    public abstract void preload();

    public abstract boolean isAdReady();

    public abstract void showVideoAd();

    public abstract void onResume();

    public abstract void onPause();

    protected void adLoaded() {
        _callback.onAdLoaded();
    }

    protected void watchComplete() {
        _callback.onWatchComplete();
    }
}
