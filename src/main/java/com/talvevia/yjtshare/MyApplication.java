/*
 * Keeps one process-wide static list of open activities; tests empty it between cases because it
 * outlives them.
 */
package com.talvevia.yjtshare;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    /**
     * 已打开的窗口，最新的在最前
     */
    public static List<Activity> activities = new ArrayList<>();
}
