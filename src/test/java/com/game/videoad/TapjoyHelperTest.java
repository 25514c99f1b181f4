/*
 * Exercises the TapjoyHelper singleton through the onCreate it inherits, with a fresh Robolectric
 * activity for each test. It reads the Tapjoy log tag to see what reached the SDK and collects
 * callback calls in a list. An empty key leaves the helper unconnected, and each test calls
 * onCreate again with a real key to show what changes once it connects.
 */
package com.game.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TapjoyHelperTest {
    private final TapjoyHelper helper = TapjoyHelper.getInstance();
    /**
     * Records callbacks in order, so the tests check both which ones fired and their sequence.
     */
    private final List<String> told = new ArrayList<>();
    private Activity activity;

    private final VideoAdCallback callback = new VideoAdCallback() {
        @Override
        public void onAdLoaded() {
            told.add("loaded");
        }

        @Override
        public void onWatchComplete() {
            told.add("watched");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<String> tapjoyLog() {
        return ShadowLog.getLogsForTag("Tapjoy").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void connectedHelperForwardsLifecycle() {
        // An empty key fails to connect, and the resume and pause that follow log nothing; only
        // after a non-empty key do they log the activity.
        helper.onCreate(activity, "", callback);
        assertFalse(helper.isConnected());
        helper.onResume();
        helper.onPause();

        helper.onCreate(activity, "app-key", callback);
        assertTrue(helper.isConnected());
        // _appIDOrKey is protected in AbstractVideoAd, so this test in the same package can read
        // it.
        assertEquals("app-key", helper._appIDOrKey);
        helper.onResume();
        helper.onPause();
        assertEquals(List.of("connect failed: no SDK key", "connected", "activity started: Activity",
                "activity stopped: Activity"), tapjoyLog());
    }

    @Test
    public void rewardedVideoIsLoadedThenWatched() {
        helper.onCreate(activity, "app-key", callback);
        // Showing before preload does nothing and tells the callback nothing.
        helper.showVideoAd();
        assertTrue(told.isEmpty());

        helper.preload();
        assertEquals(List.of("loaded"), told);
        assertTrue(helper.isAdReady());
        helper.showVideoAd();
        assertEquals(List.of("loaded", "watched"), told);
        // Watching uses up the loaded ad, so isAdReady turns false afterwards.
        assertFalse(helper.isAdReady());
    }

    @Test
    public void offerWallShowsOnlyWhenConnected() {
        helper.onCreate(activity, "", callback);
        helper.showOfferWall();
        // The offer wall placement is shown only after a connected onCreate.
        assertFalse(tapjoyLog().contains("showing placement offerwall_unit"));

        helper.onCreate(activity, "app-key", callback);
        helper.showOfferWall();
        assertTrue(tapjoyLog().contains("showing placement offerwall_unit"));
    }

    @Test
    public void userIdIsForwardedOnlyWhenConnected() {
        helper.onCreate(activity, "", callback);
        helper.setUserID("player-1");
        helper.onCreate(activity, "app-key", callback);
        helper.setUserID("player-2");
        List<String> log = tapjoyLog();
        // A user ID set while the helper is unconnected is not forwarded, and it is not replayed
        // after connecting.
        assertFalse(log.contains("user ID: player-1"));
        assertTrue(log.contains("user ID: player-2"));
    }
}
