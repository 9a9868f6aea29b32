/*
 * Wraps a CallHistoryTab view in a fragment. onCreateView builds the tab from the hosting
 * MainActivity, which also receives contact-card requests, and returns the tab as the fragment's
 * view. Tab, language, selection and menu callbacks are forwarded to the tab, and each is guarded
 * against arriving before the view exists. currentState mirrors the chooser mode given to the tab
 * and decides whether the phone toolbar shows the call history menu.
 */
package com.welmelin.android.common.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallLogTabFragment extends Fragment
		implements TabAdapter, OnLanguageChangedListener {
	public static final int STATE_DEFAULT = 1;
	public static final int STATE_INCALL_CONTACT_CHOOSER = 3;

	private int currentState = STATE_DEFAULT;
	private CallHistoryTab callHistoryTab = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		MainActivity mainActivity = (MainActivity) getActivity();

		// The activity also handles showing the contact card for a call log entry
		OnShowCallLogContactCardListener onShowCallLogContactCardListener = mainActivity;
		callHistoryTab = new CallHistoryTab(mainActivity, onShowCallLogContactCardListener);

		// The tab and currentState are set from the same flag so they stay in step, and a
		// recreated view reopens in the activity's current mode.
		boolean isStateChooser = mainActivity.isModeChooser();
		callHistoryTab.updateState(isStateChooser);
		currentState = isStateChooser ? STATE_INCALL_CONTACT_CHOOSER : STATE_DEFAULT;
		return callHistoryTab;
	}
	
	@Override
	public void onPause() {
		// callHistoryTab is null until onCreateView has run, so every forwarder in this class
		// checks it before delegating.
		if(callHistoryTab!=null) {
			callHistoryTab.dismissContextMenu();
		}
		super.onPause();
	}
	
	public void onTabSelected() {
		if(callHistoryTab!=null) {
			callHistoryTab.onTabSelected();
		}
	}

	public void onTabUnselected() {
		if(callHistoryTab!=null) {
			callHistoryTab.onTabUnselected();
		}
	}
	
	public void onClear() {
		if(callHistoryTab!=null) {
			callHistoryTab.onClear();
		}
	}
	
	public void onRefresh() {
		if(callHistoryTab!=null) {
			callHistoryTab.onRefresh();
		}
	}

	public void onChangeViewOrientation(int orientation) {
		if(callHistoryTab!=null) {
			callHistoryTab.onChangeViewOrientation(orientation);
		}
	}

	public void onLanguageChanged() {
		if(callHistoryTab!=null) {
			callHistoryTab.onLanguageChanged();
		}
	}

	/*
	***					For the menu items
	 */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(!ClientCommonApplication.getInstance().isTablet()) {
			// The instanceof test is also a null check. In chooser mode (state 3) no delete-all
			// item is added.
			if(currentState == STATE_DEFAULT
					&& callHistoryTab instanceof CallHistoryTab) {
				inflater.inflate(R.menu.call_history_menu, menu);
				menu.findItem(R.id.delete_all_logs).setIcon(ResUtils.generateReusableTintedDrawable(R.drawable.action_delete_regular,
						ResUtils.getToolbarIconTint()));
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return callHistoryTab!=null ? callHistoryTab.onOptionsItemSelected(item) : false;
	}

	public void onSelection(CallLogInfo callLogInfo) {
		if(callHistoryTab!=null) {
			callHistoryTab.onSelection(callLogInfo);
		}
	}

	public void onRemoveSelection() {
		if(callHistoryTab!=null) {
			callHistoryTab.onRemoveSelection();
		}
	}

	/**
	 * This does nothing before onCreateView. The invalidate makes the framework call
	 * onCreateOptionsMenu again, so switching to chooser mode removes the delete-all item on
	 * phones.
	 */
	public void updateState(boolean chooserMode) {
		if(callHistoryTab!=null) {
			callHistoryTab.updateState(chooserMode);
			currentState = chooserMode ? STATE_INCALL_CONTACT_CHOOSER : STATE_DEFAULT;
			if(getActivity()!=null) {
				getActivity().supportInvalidateOptionsMenu();
			}
		}
	}
}
