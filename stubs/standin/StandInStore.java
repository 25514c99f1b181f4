/*
 * Stand-in for Google Play's in-app billing service (a billing service: not rebuilt here). It
 * answers every buy request with the user-cancelled response code and no buy intent, unless a
 * test's own call to sell() has set a purchase; it records the tokens it is asked to consume.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInStore extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context _context;
    private final List<String> _consumedTokens = new CopyOnWriteArrayList<String>();
    private String _purchaseData;
    private String _signature;

    public StandInStore(Context context) {
        _context = context;
    }

    /** The next buy request gets this purchase; set only by a test's own call. */
    public synchronized void sell(String purchaseData, String signature) {
        _purchaseData = purchaseData;
        _signature = signature;
    }

    public List<String> consumedTokens() {
        return _consumedTokens;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle bundle = new Bundle();
        if (_purchaseData == null) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        // The store's purchase screen answers the activity with these extras.
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", _purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", _signature);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, purchaseScreen,
                PendingIntent.FLAG_IMMUTABLE));
        _purchaseData = null;
        _signature = null;
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        _consumedTokens.add(purchaseToken);
        return RESULT_OK;
    }
}
