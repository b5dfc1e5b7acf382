package com.belsara.klubrun;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.belsara.base.RiceBaseActivity;

/**
 * Base of the app's screens. On top of RiceBaseActivity it adds two flags that subclasses set from
 * their init blocks: the global touch feedback (a pressed view with a click action is dimmed) and
 * content drawn under the status bar.
 */
public abstract class BaseActivity extends RiceBaseActivity {

    private static final float PRESSED_ALPHA = 0.6f;

    /** Turned off on the map screens, where touches belong to the map. */
    protected boolean enableTouchEffect = true;
    private boolean contentInvade = false;
    private View pressedView;
    private float pressedViewAlpha = 1f;

    public void setEnableTouchEffect(boolean enable) {
        enableTouchEffect = enable;
    }

    public void setContentInvade(boolean invade) {
        contentInvade = invade;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first layout pass comes after onCreate, so the flags still apply to it.
        if (contentInvade) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (enableTouchEffect) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                releasePressed();
                pressedView = findClickable(getWindow().getDecorView(), (int) ev.getRawX(), (int) ev.getRawY());
                if (pressedView != null) {
                    pressedViewAlpha = pressedView.getAlpha();
                    pressedView.setAlpha(pressedViewAlpha * PRESSED_ALPHA);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                releasePressed();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void releasePressed() {
        if (pressedView != null) {
            pressedView.setAlpha(pressedViewAlpha);
            pressedView = null;
        }
    }

    /** The top-most visible view with a click listener under the screen point, or null. */
    private View findClickable(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) return null;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (x < location[0] || y < location[1]
                || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = findClickable(group.getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        return view.isClickable() && view.hasOnClickListeners() ? view : null;
    }
}
