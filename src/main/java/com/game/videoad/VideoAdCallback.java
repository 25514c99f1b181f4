package com.game.videoad;

/**
 * The game's callback for rewarded video ads.
 */
public interface VideoAdCallback {
    /** An ad is loaded and can be shown. */
    void onAdLoaded();

    /** A video was watched to its end; the game gives its reward. */
    void onWatchComplete();
}
