/*
 * Binds Google Play's in-app billing service in onCreate and unbinds it in onDestroy. The binder
 * arrives later through the ServiceConnection, so _service stays null until then. buyItem asks the
 * service for a buy intent and launches it. The store's answer comes back in onActivityResult,
 * which checks the response code, the data and the signature before it passes a Purchase to the
 * subclass's buyItemFinished. confirmPurchase consumes a purchase on a background thread.
 */
package com.game.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Buys in-app items through Google Play's billing service and checks the store's signature on
 * each purchase before handing it on.
 */
public abstract class PurchaseActivity extends Activity {

    private static final String TAG = "PurchaseActivity";
    /**
     * The same version is used for both getBuyIntent and consumePurchase.
     */
    private static final int BILLING_API_VERSION = 3;
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The base64 form of the X.509-encoded RSA public key; verifySignature decodes it again on
     * every check.
     */
    private final String _base64EncodeKey;
    private final int _purchaseRequestCode;
    /**
     * Set and cleared only by the connection callbacks; confirmPurchase copies it before it starts
     * its thread.
     */
    private IInAppBillingService _service;

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _service = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _service = null;
        }
    };

    public PurchaseActivity(String base64EncodeKey, int purchaseRequestCode) {
        _base64EncodeKey = base64EncodeKey;
        _purchaseRequestCode = purchaseRequestCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes the bind explicit; newer Android
        // versions reject implicit service intents in bindService.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(_serviceConnection);
    }

    public void buyItem(String sku, String developerPayload) throws IllegalStateCheckException {
        // A buy before the binder arrives, or after the service disconnects, throws, so the caller
        // can tell that the store is not ready; every other failure below is only logged.
        if (_service == null) {
            throw new IllegalStateCheckException("billing service is not connected");
        }
        try {
            Bundle buyIntentBundle = _service.getBuyIntent(BILLING_API_VERSION, getPackageName(), sku,
                    ITEM_TYPE_INAPP, developerPayload);
            // A RESPONSE_CODE of 0 is the store's OK. Any other code, or a bundle without a
            // BUY_INTENT, only logs and returns, so the game gets no callback.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                Log.w(TAG, "buy intent refused, response code " + response);
                return;
            }
            // The purchase screen belongs to the store; its result arrives in onActivityResult
            // under _purchaseRequestCode. The empty Intent and the zero flags add nothing to it.
            startIntentSenderForResult(pendingIntent.getIntentSender(), _purchaseRequestCode,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // A remote error, or a failure to start the sender, is swallowed here, so buyItem
            // throws only for a missing service.
            Log.w(TAG, "buy request failed", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to super, which has already received them
        // above.
        if (requestCode != _purchaseRequestCode) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            Log.w(TAG, "purchase cancelled, result code " + resultCode);
            return;
        }
        // A missing RESPONSE_CODE extra is read as OK, so the check then depends on the purchase
        // data and signature being present.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null || signature == null) {
            Log.w(TAG, "purchase failed, response code " + response);
            return;
        }
        // The signature is checked before the JSON is parsed, so data the key did not sign never
        // reaches buyItemFinished.
        if (!verifySignature(purchaseData, signature)) {
            Log.w(TAG, "purchase signature verification failed");
            return;
        }
        try {
            // Parse failures and any exception thrown by the subclass's buyItemFinished both fall
            // into the catch below and are only logged.
            buyItemFinished(new Purchase(purchaseData, signature));
        } catch (Exception e) {
            Log.w(TAG, "bad purchase data: " + purchaseData, e);
        }
    }

    /**
     * The store signs the purchase JSON with SHA1withRSA; the key is the app's base64 X.509
     * public key.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            // The key is rebuilt from _base64EncodeKey on every call. A value that is not valid
            // base64, or not an RSA X.509 key, throws here and the method returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(_base64EncodeKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes, so the string must be the JSON exactly as the
            // store sent it.
            sig.update(signedData.getBytes("UTF-8"));
            // verify returns false for a signature that does not match; a signature that is not
            // valid base64 throws and is also reported as false.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "signature check failed", e);
            return false;
        }
    }

    /**
     * Consuming talks to the store, so it runs off the UI thread.
     */
    public void confirmPurchase(final Purchase purchase) {
        // The field is read once, so a disconnect while the thread runs cannot change which
        // service it uses; if the field is already null, the call in run throws and the error is
        // logged.
        final IInAppBillingService service = _service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The purchase is consumed by its token. The response code is only logged, so
                    // a refused consume is never reported back to the caller.
                    int response = service.consumePurchase(BILLING_API_VERSION, getPackageName(),
                            purchase.getToken());
                    Log.i(TAG, "consumed " + purchase.getOrderId() + ", response code " + response);
                } catch (Exception e) {
                    Log.w(TAG, "consume failed for " + purchase.getOrderId(), e);
                }
            }
        }).start();
    }

    /**
     * onActivityResult calls this only with purchase data whose signature has been verified.
     */
    public abstract void buyItemFinished(Purchase purchase);
}
