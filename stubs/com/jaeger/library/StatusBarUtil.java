/*
 * Stand-in for the StatusBarUtil library, which no registry here serves: light mode gives
 * dark status-bar icons (SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on), dark mode light ones (off).
 */
package com.jaeger.library;

import android.app.Activity;
import android.view.View;

public class StatusBarUtil {

    public static void setLightMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void setDarkMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
