package com.belsara.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Base of every screen: onCreate sets the layout, applies the bar colours, then calls
 * getIntentData and initView in that order; onDestroy calls clear.
 * Written in Java so that both mContext and getMContext() reach the same field.
 */
public abstract class RiceBaseActivity extends AppCompatActivity {

    protected Context mContext = this;

    // Set from subclass init blocks, before onCreate; 0 keeps the theme's colour.
    private int statusBarColorId = 0;
    private int navigationBarColorId = 0;
    // null keeps the theme's icon shade.
    private Boolean whiteStatusBarIcon = null;
    private Boolean whiteNavigationBarIcon = null;

    public abstract int getLayoutId();

    public abstract void getIntentData();

    public abstract void initView();

    public abstract void clear();

    public Context getMContext() {
        return mContext;
    }

    public void setStatusBarColorId(int colorRes) {
        statusBarColorId = colorRes;
    }

    public void setNavigationBarColorId(int colorRes) {
        navigationBarColorId = colorRes;
    }

    public void setWhiteStatusBarIcon(boolean white) {
        whiteStatusBarIcon = white;
    }

    public void setWhiteNavigationBarIcon(boolean white) {
        whiteNavigationBarIcon = white;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutId());
        initStatusBar();
        getIntentData();
        initView();
    }

    /**
     * Applies the colours and icon shades given through the setters. Subclasses may replace it;
     * calling it again is harmless.
     */
    protected void initStatusBar() {
        if (statusBarColorId != 0) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, statusBarColorId));
        }
        if (navigationBarColorId != 0) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, navigationBarColorId));
        }
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (whiteStatusBarIcon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = whiteStatusBarIcon ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (whiteNavigationBarIcon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = whiteNavigationBarIcon ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clear();
    }
}
