/*
 * Shows a presence-editing fragment as the whole screen and forwards runtime permission results to
 * it. On recreation it reuses the fragment already attached to the content view instead of adding
 * a second one.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.PresenceEditFragment;

public class PresenceEditActivity extends ActivityBase {

    private PresenceEditFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// After recreation the fragment manager has already restored the fragment, so looking
			// it up avoids a duplicate.
			fragment = (PresenceEditFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		if (fragment == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			fragment = new PresenceEditFragment();
			ft.replace(android.R.id.content, fragment);
			ft.commit();
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    	// Permission results are passed explicitly to the fragment held in the field.
    	if (fragment != null) {
    		fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }    
}
