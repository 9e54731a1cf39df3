/*
 * Stand-in for the SwipeBackLayout library's SwipeBackActivity, which no registry here serves.
 * While swipe-back is on, a drag that starts at the window's left edge and ends a third of
 * the width to the right closes the window.
 */
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.view.MotionEvent;

public class SwipeBackActivity extends Activity {

    private boolean swipeBackEnable = true;
    private float downX = -1;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnable) {
            float edge = 20 * getResources().getDisplayMetrics().density;
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX() <= edge ? ev.getX() : -1;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downX >= 0) {
                boolean swiped = ev.getX() - downX > getWindow().getDecorView().getWidth() / 3f;
                downX = -1;
                if (swiped) {
                    finish();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
