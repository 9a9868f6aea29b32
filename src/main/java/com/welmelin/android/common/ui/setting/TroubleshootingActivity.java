package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.belrito.android.common.activity.ActivityBase;

/**
 * Screen of the troubleshooting settings (logging, crash reports, log e-mail).
 */
public class TroubleshootingActivity extends ActivityBase {

    private TroubleshootingFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new TroubleshootingFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // the fragment asks through ActivityCompat, so the answer arrives here
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
