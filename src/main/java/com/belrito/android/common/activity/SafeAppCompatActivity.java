package com.belrito.android.common.activity;

import android.support.v7.app.AppCompatActivity;

import com.belrito.android.utils.Log;

/**
 * AppCompatActivity that survives a back press arriving after its state was
 * saved: the fragment manager refuses to pop then and throws, which would
 * otherwise crash the application.
 */
public abstract class SafeAppCompatActivity extends AppCompatActivity {
    private static final String TAG = Log.getTagClient(SafeAppCompatActivity.class);

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            Log.e(TAG, "onBackPressed after the state was saved", e);
        }
    }
}
