/*
 * Runs the app under Robolectric outside the normal suite. main puts an optional URL into the
 * start.url system property and runs this class's one test through JUnitCore, exiting 0 on success
 * and 1 otherwise. run binds ReceiveMsgService before launching MainActivity, then prints the
 * WebView's last loaded URL and whether the network banner is visible. launch is also used by
 * ServicesJobsTest.setUp to start each test's activity.
 */
package com.talvevia.yjtshare;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.talvevia.yjtshare.dsjc.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: binds ReceiveMsgService as Android would, launches
 * MainActivity as the launcher does (with HOME_URL when a URL is given) and prints what the window shows.
 * mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:exec -Dexec.executable=java
 * -Dexec.classpathScope=test "-Dexec.args=-Drobolectric.usePreinstrumentedJars=false -cp %classpath com.talvevia.yjtshare.Start [url]"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) {
            // The system property is the only channel from main to run, so it must be set before
            // JUnitCore starts the test. Without an argument, run reads null and launches as the
            // launcher would.
            System.setProperty("start.url", args[0]);
        }
        boolean ok = new JUnitCore().run(Start.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    /** The host's part: ReceiveMsgService answers bindService as on a device. */
    public static ReceiveMsgService bindReceiveMsgService() {
        Application app = RuntimeEnvironment.getApplication();
        // onBind's binder is registered for an intent naming ReceiveMsgService, so a later
        // bindService with an equal intent connects to this instance.
        ReceiveMsgService service = Robolectric.setupService(ReceiveMsgService.class);
        Intent intent = new Intent(app, ReceiveMsgService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ReceiveMsgService.class), service.onBind(intent));
        return service;
    }

    /** Launches MainActivity and lets the layout pass run. */
    public static ActivityController<MainActivity> launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null) {
            intent.putExtra(MainActivity.EXTRA_URL, url);
        } else {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the tasks posted during setup, such as the layout pass, before the caller inspects
        // the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void run() {
        // Bound before launch so the service is already answering when MainActivity starts.
        bindReceiveMsgService();
        MainActivity activity = launch(System.getProperty("start.url")).get();
        WebView webView = activity.findViewById(R.id.wbv);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("network banner shown: "
                + (activity.findViewById(R.id.tv_network_state).getVisibility() == View.VISIBLE));
    }
}
