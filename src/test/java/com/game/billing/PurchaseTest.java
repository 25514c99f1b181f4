/*
 * Drives the purchase flow end to end under Robolectric. A Shop activity is bound to a
 * StandInStore, a StandInServer answers the verify URL, and one RSA key pair lets the test sign
 * purchase JSON the way the store does. The tests cover a full buy, the ways a buy stops early, a
 * server that reports the order unpaid or cannot be reached, and an order already recorded in
 * DataProvider. Each test gets a fresh port, store and random order ID, while DataProvider stays
 * shared across tests.
 */
package com.game.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;

import com.google.android.gms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;

import standin.StandInServer;
import standin.StandInStore;
import standin.Wait;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final int REQUEST_CODE = 7;
    /**
     * Made once and reused, because Shop's constructor reads the public key and has no other way
     * to receive it.
     */
    private static KeyPair keys;

    /** A game's shop: the store key is the test's own, the verify URL the stand-in's. */
    public static class Shop extends PurchaseOfflineActivity {
        /**
         * Static for the same reason: Robolectric builds Shop through its no-argument constructor,
         * so per-test values reach it through the class.
         */
        static String verifyUrl;
        Purchase purchase;
        String finished;

        public Shop() {
            super(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), REQUEST_CODE);
        }

        @Override
        public void buyItemFinished(Purchase purchase) {
            this.purchase = purchase;
            // Calls on into the inherited flow after recording the purchase, so the verify and
            // consume steps still run.
            super.buyItemFinished(purchase);
        }

        @Override
        protected String getVerifyUrl() {
            return verifyUrl;
        }

        @Override
        protected void buyItemFinished(String sku, String orderId, String developerPayload) {
            finished = sku + "/" + orderId + "/" + developerPayload;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private StandInStore store;
    private String orderId;
    private String json;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new StandInServer(port, "key");
        server.start();
        Shop.verifyUrl = "http://127.0.0.1:" + port + "/verify";
        store = new StandInStore(app);
        // A random order ID per test keeps orders recorded in the shared DataProvider by one test
        // from affecting another.
        orderId = "GPA." + UUID.randomUUID();
        // The purchase token is derived from the order ID, so the consumed token can be checked
        // against it.
        json = "{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.aldevik.racingcar\","
                + "\"productId\":\"coins_100\",\"developerPayload\":\"level-3\",\"purchaseToken\":\"token-" + orderId + "\"}";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private Shop openShop() {
        // The store is registered before the activity is built so that the bind in onCreate
        // reaches it; an activity built without this has no service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "StandInStore"), store);
        return Robolectric.buildActivity(Shop.class).setup().get();
    }

    /** Plays the store's purchase screen: answers the activity with what the buy intent carries. */
    private static void answerBuyIntent(Shop shop) {
        ShadowActivity.IntentSenderRequest request = shadowOf(shop).getLastIntentSenderRequest();
        assertEquals(REQUEST_CODE, request.requestCode);
        // The saved intent of the store's pending intent becomes the result data, as if the
        // purchase screen had finished with RESULT_OK.
        shadowOf(shop).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent());
    }

    @Test
    public void boughtItemIsVerifiedConfirmedAndHandedToTheGame() throws Exception {
        // Marking the order paid on the server is what lets verification succeed.
        server.markPaid(orderId);
        store.sell(json, sign(json));
        Shop shop = openShop();
        shop.buyItem("coins_100", "level-3");
        answerBuyIntent(shop);
        assertEquals(json, shop.purchase.getOriginalJson());

        // Verification and consuming finish asynchronously, so the test waits for both the game
        // callback and the consumed token.
        Wait.until(() -> shop.finished != null && !store.consumedTokens().isEmpty());
        assertEquals("coins_100/" + orderId + "/level-3", shop.finished);
        assertEquals("token-" + orderId, store.consumedTokens().get(0));
        assertTrue(DataProvider.getDP().isExist(orderId));
        // The dialog shown while verifying must be closed once it is done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void buyStopsWithoutServiceOrSaleOrValidSignature() throws Exception {
        Shop unbound = Robolectric.buildActivity(Shop.class).setup().get();
        // Without the store registered, no binder arrives and buyItem throws.
        assertThrows(IllegalStateCheckException.class, () -> unbound.buyItem("coins_100", "level-3"));

        Shop shop = openShop();
        // The store has nothing for sale yet, so no purchase screen is launched.
        shop.buyItem("coins_100", "level-3");
        assertNull(shadowOf(shop).getLastIntentSenderRequest());

        // The signature covers JSON with a different product, so it does not match the data sent
        // and the purchase never reaches buyItemFinished.
        store.sell(json, sign(json.replace("coins_100", "coins_999")));
        shop.buyItem("coins_100", "level-3");
        answerBuyIntent(shop);
        assertNull(shop.purchase);
    }

    @Test
    public void unpaidOrUnreachableVerifyRecordsNothing() throws Exception {
        Shop shop = openShop();
        // The order was never marked paid. The dialog shows and then closes, and no error toast
        // appears.
        shop.buyItemFinished(new Purchase(json, sign(json)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());

        // With the server stopped, the verify request cannot connect, and the network error toast
        // appears instead.
        server.stop();
        shop.buyItemFinished(new Purchase(json, sign(json)));
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.net_error_tip), ShadowToast.getTextOfLatestToast());

        // In neither case is the item handed to the game, the order recorded or the token
        // consumed.
        assertNull(shop.finished);
        assertFalse(DataProvider.getDP().isExist(orderId));
        assertTrue(store.consumedTokens().isEmpty());
    }

    @Test
    public void recordedOrderIsConfirmedAgainWithoutVerify() throws Exception {
        // An order already in DataProvider is consumed again without a dialog and without a call
        // to the game.
        DataProvider.getDP().add(orderId);
        Shop shop = openShop();
        shop.buyItemFinished(new Purchase(json, sign(json)));
        Wait.until(() -> !store.consumedTokens().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shop.finished);
    }
}
