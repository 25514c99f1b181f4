/*
 * Runs the full lifecycle once with Robolectric's log going to standard output, so the log lines
 * from billing, analytics and the video helper can be read in order. It asserts nothing and fails
 * only if a step throws.
 */
package com.aldevik.racingcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import standin.StandInStore;

/**
 * Starts the app as its host would: the stand-in servers and store, then MainActivity through
 * create, start and resume, printing the app's log; then pause, stop and destroy. Not part of the
 * normal test run: mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so log calls from onCreate onward are printed.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer(Uri.parse(app.getString(R.string.analytics_url)).getPort(),
                app.getString(R.string.analytics_sign_key));
        server.start();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "StandInStore"), new StandInStore(app));
        // setup() drives create, start and resume, so from here on Stats and the video helper are
        // initialised and billing is bound.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity is running; stopping it");
        // Teardown runs in reverse lifecycle order, so Stats sees its stop before the activity is
        // destroyed and unbinds billing.
        controller.pause().stop().destroy();
        server.stop();
    }
}
