package com.talvevia.yjtshare;

import android.webkit.WebView;

import com.talvevia.yjtshare.dsjc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ReceiveMsgService service;

    @Before
    public void setUp() {
        MyApplication.activities.clear();
        service = Start.bindReceiveMsgService();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.wbv));
    }

    @Test
    public void launcherShowsHomePageAndTracksWindow() {
        ActivityController<MainActivity> controller = Start.launch(null);
        MainActivity activity = controller.get();
        assertEquals("file:///android_asset/www/index.html", web(activity).getLastLoadedUrl());
        assertTrue(MyApplication.activities.contains(activity));
        controller.pause().stop().destroy();
        assertFalse(MyApplication.activities.contains(activity));
    }
}
