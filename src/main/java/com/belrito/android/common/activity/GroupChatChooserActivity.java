/*
 * Hosts a group-chat participant chooser and hands the choice back to the caller as an activity
 * result. newIntent turns the current chat into extras. A single chat's session id goes under
 * BUDDY_JID_EXTRA, and a group chat's session id and occupant list go under their own keys.
 * onCreate reads those extras to pick the fragment factory and registers itself as the fragment's
 * listener. onMultipleParticipantsChosen then packs the session id and buddies into a RESULT_OK
 * intent and finishes. With no XMPP connection it shows a toast and backs out before any fragment
 * is added.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.fragments.GroupChatChooserFragment;
import com.belrito.android.common.listener.GroupChatChooserListener;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class GroupChatChooserActivity extends ActivityBase implements
		GroupChatChooserListener {

	// ----------------------------------------------------------------------
	// CONSTANTS
	// ----------------------------------------------------------------------
	public static final String SELECTED_BUDDIES_EXTRA = "SELECTED_BUDDIES_EXTRA";
	
	/**
	 * Key for the session id of a one-to-one chat; onCreate checks it before SESSION_ID_EXTRA, so
	 * it wins when both are non-empty.
	 */
	public static final String BUDDY_JID_EXTRA = "BUDDY_JID_EXTRA";
	public static final String SESSION_ID_EXTRA = "SESSION_ID_EXTRA";
	/**
	 * Key for the occupant list of a group chat, passed to the fragment together with the session
	 * id.
	 */
	public static final String IN_CHAT_BUDDIES = "IN_CHAT_BUDDIES";
	
	// ----------------------------------------------------------------------
	// OVERRIDDEN METHODS
	// ----------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The connection is checked before any UI is built; on failure onBackPressed closes the
		// screen, so no fragment is shown and no result is set.
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT)
					.show();
			onBackPressed();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Bundle bundle = getIntent().getExtras();
			GroupChatChooserFragment fragment;
			if (bundle != null) {
				String buddyJID = bundle.getString(BUDDY_JID_EXTRA);
				String sessionId = bundle.getString(SESSION_ID_EXTRA);
				ArrayList<String> buddiesInChat = bundle.getStringArrayList(IN_CHAT_BUDDIES);
				// Order of preference is buddy JID, then session id with its occupants; with
				// neither, or with no extras at all, the fragment is created without arguments.
				if(!StringUtils.isEmpty(buddyJID)) {
					fragment = GroupChatChooserFragment.newInstance(buddyJID);
				} else if(!StringUtils.isEmpty(sessionId)) {
					fragment = GroupChatChooserFragment.newInstance(sessionId, buddiesInChat);
				} else {
					fragment = new GroupChatChooserFragment();
				}
			} else {
				fragment = new GroupChatChooserFragment();
			}
	
			// The listener routes the fragment's selection to onMultipleParticipantsChosen;
			// without it the activity never sets a result.
			fragment.setGroupChatChooserListener(this);
			// The fragment replaces the activity's root content view, so it fills the whole
			// screen.
			ft.replace(android.R.id.content, fragment);
			ft.commit();
		}
	}

	// ----------------------------------------------------------------------
	// IMPLEMENTED METHODS
	// ----------------------------------------------------------------------

	@Override
	public void onMultipleParticipantsChosen(String sessionId,
			ArrayList<String> buddies) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(SESSION_ID_EXTRA, sessionId);
		resultIntent.putExtra(SELECTED_BUDDIES_EXTRA, buddies);
		// The caller gets RESULT_OK with the session id and the chosen buddies list under
		// SELECTED_BUDDIES_EXTRA.
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	// ----------------------------------------------------------------------
	// PUBLIC METHODS
	// ----------------------------------------------------------------------

	/**
	 * @param currentChatBean current chat where buddy is to be added
	 */
	public static Intent newIntent(Context ctx, ChatBean currentChatBean) {
		// A bean that is neither a SingleChatBean nor a GroupChatBean, including null, yields an
		// intent with no extras, which onCreate serves with an argument-less fragment.
		Intent intent = new Intent(ctx, GroupChatChooserActivity.class);
		if (currentChatBean instanceof SingleChatBean) {
			// For a single chat the session id itself is stored as the buddy JID.
			intent.putExtra(BUDDY_JID_EXTRA, currentChatBean.getSessionId());
		} else if (currentChatBean instanceof GroupChatBean) {
			intent.putExtra(SESSION_ID_EXTRA, currentChatBean.getSessionId());
			intent.putExtra(IN_CHAT_BUDDIES, ((GroupChatBean) currentChatBean).getOccupants());
		}
		return intent;
	}
	
}
