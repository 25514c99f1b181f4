/*
 * Runs the game's launcher activity on top of the inherited offline purchase flow. The constructor
 * hands the store key and request code to the superclass. onCreate lets the superclass set up
 * first, then starts analytics and the rewarded video helper. Each lifecycle step is forwarded to
 * the singletons that need it. A purchase that the superclass has accepted comes back through
 * buyItemFinished, which logs it and records a payment event in Stats.
 */
package com.aldevik.racingcar;

import android.os.Bundle;
import android.util.Log;

import com.calsario.Stats;
import com.game.billing.PurchaseOfflineActivity;
import com.game.videoad.TapjoyHelper;
import com.game.videoad.VideoAdCallback;

/**
 * The launcher activity: sets up analytics, the rewarded video helper and purchases.
 */
public class MainActivity extends PurchaseOfflineActivity {

    private static final String TAG = "RacingCar";
    /**
     * The game's real store key is not known here; no private key matches this placeholder, so
     * every store purchase fails the signature check.
     */
    private static final String STORE_KEY = "STORE_PUBLIC_KEY_PLACEHOLDER";
    /**
     * Given to the superclass with the store key; the billing flow uses it to tell its own
     * purchase screen's result apart from other activity results.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    public MainActivity() {
        super(STORE_KEY, PURCHASE_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stats is set up after super.onCreate, using the analytics URL and signing key from
        // resources; MainActivityTest expects the later login event to reach a server at that
        // URL's port.
        Stats.getInstance().init(this, getString(R.string.analytics_url), getString(R.string.analytics_sign_key));
        TapjoyHelper.getInstance().onCreate(this, getString(R.string.tapjoy_key), new VideoAdCallback() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "video ad loaded");
            }

            @Override
            public void onWatchComplete() {
                Log.i(TAG, "video ad watched");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stats sees start and stop in step with the activity; StatsTest shows that a stop with no
        // matching start throws, so these two calls must stay paired.
        Stats.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TapjoyHelper.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        // Pause is forwarded before super.onPause, which mirrors onResume forwarding after
        // super.onResume.
        TapjoyHelper.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Stats.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected String getVerifyUrl() {
        return getString(R.string.verify_url);
    }

    @Override
    protected void buyItemFinished(String sku, String orderId, String developerPayload) {
        Log.i(TAG, "purchase verified: " + sku + ", order " + orderId);
        // Only the order ID and SKU are known here. Level, modify type and modify amount are
        // passed as 0, and time1 comes from Stats.currentTimestamp().
        Stats.getInstance().pay(orderId, sku, 0, Stats.currentTimestamp(), 0, 0);
    }
}
