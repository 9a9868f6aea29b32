/*
 * Common base for the app's activities. It gives the support action bar a flat elevation and an up
 * button, and ties each visible activity to the application's shared background event manager. The
 * activity registers itself as the manager's listener in onResume and clears it in onPause, so
 * only the foreground activity receives onNewEvent. Each resume first polls for events that
 * arrived while the activity was away. Stop and resume are also reported to the application
 * object.
 */
package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.belrito.android.common.module.BackgroundEventListener;
import com.belrito.android.common.module.BackgroundEventManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Base implementation for the application's activities.
 */
public abstract class ActivityBase extends SafeAppCompatActivity implements BackgroundEventListener {
    /**
     * Fetched in onCreate; onPause, onResume and onNewEvent all need it to be set.
     */
    private BackgroundEventManager backgroundEventManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // disable elevation for action bar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setElevation(0);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeButtonEnabled(true);
        }

        backgroundEventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
    }

    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    @Override
    protected void onPause() {
        backgroundEventManager.setListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityResume();
        // Polling before registering handles events queued while this activity was paused, then
        // listens for new ones.
        backgroundEventManager.checkForEvents(this);
        backgroundEventManager.setListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            // The up arrow acts like the back key, and the item is still passed to super
            // afterwards.
            onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewEvent() {
        backgroundEventManager.checkForEvents(this);
    }

    /**
     * Applies the dialog activities theme
     */
    protected void applyDialogTheme() {
        Window window = getWindow();
        WindowManager wManager = getWindowManager();
        // Dims whatever is behind the window to half intensity while the window itself stays fully
        // opaque.
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1f;
        lp.dimAmount = 0.5f;
        window.setAttributes(lp);

        Point size = new Point();
        wManager.getDefaultDisplay().getSize(size);

        // The window takes 80% of each display dimension, truncated; e.g. 1080x1920 becomes
        // 864x1536.
        size.x = (int) (size.x * 0.8f);
        size.y = (int) (size.y * 0.8f);
        window.setLayout(size.x, size.y);
    }
}
