/*
 * Adapts the Tapjoy SDK to AbstractVideoAd as one shared instance. onCreate connects with
 * persistent IDs disabled and logging on, and the connect listener sets a flag that gates most
 * other calls. preload builds a placement named "StageFailed" on the UI thread and requests its
 * content; its listener passes readiness on as adLoaded and a dismiss as watchComplete, and only
 * logs the other events. showVideoAd shows that placement only while isAdReady holds. Lifecycle,
 * user ID and offerwall calls do nothing until the connect has succeeded.
 */
package com.game.videoad;

import android.app.Activity;

import com.nativex.common.Log;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyHelper extends AbstractVideoAd {

    /**
     * Set only by the connect listener, and reset to false by each onCreate.
     */
    private boolean _tapjoyConnected;
    private TJPlacement _directPlayPlacement;
    private TJPlacement _offerwallPlacement;

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and class
     * initialization makes that happen exactly once.
     */
    private static class TapjoyHelperHolder {
        public static final TapjoyHelper INSTANCE = new TapjoyHelper();
    }

    public static TapjoyHelper getInstance() {
        return TapjoyHelperHolder.INSTANCE;
    }

    @Override
    public void onCreate(Activity activity, String appIDOrKey,
                         VideoAdCallback callback) {
        super.onCreate(activity, appIDOrKey, callback);
        // Cleared before connecting, so calls made while the connect is pending see the helper as
        // not connected.
        _tapjoyConnected = false;
        try {
            Hashtable<String, String> connectFlags = new Hashtable<String, String>();
            connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
            // Connects with the application context, while the placements below use the activity.
            Tapjoy.connect(activity.getApplicationContext(), appIDOrKey, connectFlags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    _tapjoyConnected = true;
                }

                @Override
                public void onConnectFailure() {
                    _tapjoyConnected = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void preload() {
        // Placements are built and requested on the UI thread. preload itself does not check the
        // flag, but isAdReady does before anything is shown.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each preload replaces the previous placement and its listener.
                _directPlayPlacement = new TJPlacement(_activity, "StageFailed", new TJPlacementListener() {
                    @Override
                    public void onContentDismiss(TJPlacement placement) {
                        // A dismiss is the only event passed on as watchComplete; the reward
                        // callback below only logs.
                        watchComplete();
                    }

                    @Override
                    public void onContentReady(TJPlacement placement) {
                        adLoaded();
                    }

                    @Override
                    public void onContentShow(TJPlacement placement) {
                        Log.w("onContentShow");
                    }

                    @Override
                    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                        Log.w("onPurchaseRequest");
                    }

                    @Override
                    public void onRequestFailure(TJPlacement tjPlacement,
                                                 TJError tjError) {
                        Log.w("onRequestFailure");
                    }

                    @Override
                    public void onRequestSuccess(TJPlacement tjPlacement) {
                        Log.w("onRequestSuccess");
                    }

                    @Override
                    public void onRewardRequest(
                            TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                        Log.w("onRewardRequest");
                    }
                });
                _directPlayPlacement.requestContent();
            }
        });
    }

    public boolean isConnected() {
        // Returns the same flag as isTapjoyConnected.
        return _tapjoyConnected;
    }

    @Override
    public boolean isAdReady() {
        // All four must hold. The null check covers a show that comes before any preload, and the
        // placement must report content both available and ready.
        return _tapjoyConnected
                && _directPlayPlacement != null
                && _directPlayPlacement.isContentAvailable()
                && _directPlayPlacement.isContentReady();
    }

    @Override
    public void showVideoAd() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, because the state can change between the call
                // and the run of the posted runnable.
                if (isAdReady()) {
                    _directPlayPlacement.showContent();
                }
            }
        });
    }

    @Override
    public void onResume() {
        if (_tapjoyConnected) {
            // Forwards activity start and stop to Tapjoy only after a successful connect.
            Tapjoy.onActivityStart(_activity);
        }
    }

    @Override
    public void onPause() {
        if (_tapjoyConnected) {
            Tapjoy.onActivityStop(_activity);
        }
    }

    public void showOfferWall() {
        if (_tapjoyConnected) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new placement is built on every call. onContentReady shows it at once, so
                    // the offerwall appears as soon as it loads; every other event is ignored.
                    _offerwallPlacement = new TJPlacement(_activity, "offerwall_unit", new TJPlacementListener() {
                        @Override
                        public void onContentDismiss(TJPlacement placement) {
                        }

                        @Override
                        public void onContentReady(TJPlacement placement) {
                            placement.showContent();
                        }

                        @Override
                        public void onContentShow(TJPlacement placement) {
                        }

                        @Override
                        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                        }

                        @Override
                        public void onRequestFailure(TJPlacement tjPlacement,
                                                     TJError tjError) {
                        }

                        @Override
                        public void onRequestSuccess(TJPlacement tjPlacement) {
                        }

                        @Override
                        public void onRewardRequest(
                                TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                        }
                    });
                    _offerwallPlacement.requestContent();
                }
            });
        }
    }

    public void setUserID(String uid) {
        if (_tapjoyConnected) {
            // An ID set before the connect succeeds is dropped, not queued.
            Tapjoy.setUserID(uid);
        }
    }

    public boolean isTapjoyConnected() {
        return _tapjoyConnected;
    }
}
