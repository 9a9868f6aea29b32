/*
 * Hosts a single-participant chooser fragment and returns the chosen buddy to the caller under
 * "SELECTED_BUDDY_EXTRA" with RESULT_OK. With no XMPP connection it shows a toast and backs out
 * before adding the fragment.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.belrito.android.common.fragments.SingleChatChooserFragment;
import com.belrito.android.common.listener.SingleChatChooserListener;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class SingleChatChooserActivity extends ActivityBase implements
		SingleChatChooserListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT)
					.show();
			onBackPressed();
		} else {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			SingleChatChooserFragment fragment = new SingleChatChooserFragment();
			// The listener routes the fragment's choice to onParticipantChosen, which sets the
			// result.
			fragment.setSingleChatChooserListener(this);
			ft.replace(android.R.id.content, fragment);
			ft.commit();
		}
	}

	@Override
	public void onParticipantChosen(String buddy) {
		Intent resultIntent = new Intent();
		// The key is a literal here, so callers must read exactly this string.
		resultIntent.putExtra("SELECTED_BUDDY_EXTRA", buddy);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
}
