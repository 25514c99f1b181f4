/*
 * Launches MainActivity under Robolectric against a StandInServer listening on the analytics URL's
 * port and a StandInStore registered as the Play billing service. It then checks that the video
 * helper connected and that one service was bound. Finally it checks that a single login event
 * reached the server after pause and stop.
 */
package com.aldevik.racingcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;

import com.calsario.Stats;
import com.game.videoad.TapjoyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import standin.StandInStore;
import standin.Wait;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchJoinsAnalyticsVideoAndStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server listens on the port taken from the analytics URL resource and uses the same
        // sign key that Stats gets, so it accepts what Stats posts.
        StandInServer server = new StandInServer(Uri.parse(app.getString(R.string.analytics_url)).getPort(),
                app.getString(R.string.analytics_sign_key));
        server.start();
        try {
            // Registering the store under the Play Store package's component makes the activity's
            // billing bind resolve to it.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", "StandInStore"), new StandInStore(app));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(TapjoyHelper.getInstance().isConnected());
            assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

            Stats.getInstance().login();
            // The stop is what sends the cached login, so the test waits for exactly one event and
            // does not depend on the timer.
            controller.pause().stop();
            Wait.until(() -> server.events().size() == 1);
            assertEquals("login", new org.json.JSONObject(server.events().get(0)).getString("method"));
            controller.destroy();
        } finally {
            server.stop();
        }
    }
}
