/*
 * Base activity that checks each finished purchase with a verification server before granting it,
 * and skips the check for order IDs it has already recorded. A modal progress dialog shows during
 * the check. On a clean result the order ID is recorded, the purchase is confirmed and the
 * subclass is told through the three-argument buyItemFinished. Subclasses supply the verify URL
 * and that callback.
 */
package com.game.billing;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.google.android.gms.R;

public abstract class PurchaseOfflineActivity extends PurchaseActivity {

    private ProgressDialog _progressDialog;

    public PurchaseOfflineActivity(String base64EncodeKey, int purchaseRequestCode) {
        super(base64EncodeKey, purchaseRequestCode);
    }

    @Override
    public void buyItemFinished(final Purchase purchase) {
        final String orderId = purchase.getOrderId();
        // A recorded order ID is confirmed again without a server call and without the subclass
        // callback, so a repeated delivery is not granted twice.
        if (!DataProvider.getDP().isExist(orderId)) {
            showLoading();
            new PurchaseVerifyTask(purchase, getVerifyUrl(), new PurchaseVerifyTask.VerifyListener() {
                @Override
                public void onVerifyFinished(ErrorType result) {
                    hideLoading();
                    // TIMEOUT shows a network error toast. Any other result only hides the dialog
                    // and leaves the purchase unconfirmed.
                    switch (result) {
                        case NONE:
                            // Recorded before confirming, so a later delivery of the same order
                            // takes the already-recorded branch.
                            DataProvider.getDP().add(orderId);
                            confirmPurchase(purchase);
                            buyItemFinished(purchase.getSku(), purchase.getOrderId(),
                                    purchase.getDeveloperPayload());
                            break;
                        case TIMEOUT:
                            showToast(getString(R.string.net_error_tip));
                            break;
                    }
                }
            }).execute();
        } else {
            confirmPurchase(purchase);
        }
    }

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    private void showLoading() {
        // Dismisses any earlier dialog so only one is on screen; the new dialog is indeterminate
        // and the user cannot cancel it.
        if (_progressDialog != null) {
            _progressDialog.dismiss();
        }
        _progressDialog = ProgressDialog.show(this, "", getString(R.string.verifying), true, false);
    }

    private void hideLoading() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    protected abstract String getVerifyUrl();

    protected abstract void buyItemFinished(String sku, String orderId, String developerPayload);
}
