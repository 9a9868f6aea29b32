/*
 * Keeps a back stack of fragment tags for one container and shows, hides and pops those fragments
 * through the FragmentManager. The last tag in the list is the visible top. showFragment hides the
 * current top, then adds or reshows the requested fragment and moves its tag to the end.
 * popFragment only queues a message, and doPopFragment later drops the top tag, hides its fragment
 * and shows the one beneath in a single transaction. When shouldToggleViews is set, each step also
 * swaps visibility between mainView and fragmentView.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belrito.android.common.utils.PauseHandler;

import java.util.ArrayList;

public class PanelController {
	
	public static final String WELCOME_FRAGMENT_TAG = "WELCOME_FRAGMENT_TAG";
	public static final String CONTACT_CHOOSER_FRAGMENT_TAG = "CONTACT_CHOOSER_FRAGMENT_TAG";
	public static final String CONTACT_DETAIL_FRAGMENT_TAG = "CONTACT_DETAIL_FRAGMENT_TAG";
	public static final String COMMUNICATION_FRAGMENT_TAG = "COMMUNICATION_FRAGMENT_TAG";
	private FragmentManager fragmentManager;
	/**
	 * Tags in display order, newest last; placeOnTop removes before adding, so a tag appears at
	 * most once.
	 */
	private ArrayList<String> mList;
	private int mResourceId;
	private View mainView;
	private View fragmentView;
	boolean shouldToggleViews;

	public PanelController(FragmentManager fragmentManager, int resourceId, View mainView, View fragmentView, boolean shouldToggleViews) {
		this.fragmentManager = fragmentManager;
		mList = new ArrayList<String>();
		mResourceId = resourceId;
		this.mainView = mainView;
		this.fragmentView = fragmentView;
		this.shouldToggleViews = shouldToggleViews;
	}

	private int MESSAGE_POP_FRAGMENT = 1;
	/**
	 * Pops run through this handler instead of directly, and pause and resume are forwarded to it.
	 */
	private PauseHandler handler = new PauseHandler() {

		@Override
		protected boolean storeMessage(Message message) {
			return true;
		}

		@Override
		protected void processMessage(Message msg) {
			if (MESSAGE_POP_FRAGMENT==msg.what) {
				doPopFragment();
			}
		}

	};

	public void pause() {
		handler.pause();
	}

	public void resume() {
		handler.resume();
	}


	/**
	 * Moves an existing tag to the end rather than duplicating it, for example [A, B, C] with B
	 * shown becomes [A, C, B].
	 */
	private void placeOnTop(String newtag) {
		mList.remove(newtag);
		mList.add(newtag);

		if (shouldToggleViews) {
			if(newtag!= CONTACT_CHOOSER_FRAGMENT_TAG) {
				mainView.setVisibility(View.GONE);
				fragmentView.setVisibility(View.VISIBLE);
			}
		}
	}

	public Fragment showFragment(String tag) {
		return showFragment(tag, (Bundle)null);
	}

	/**
	 * An existing fragment with this tag is only shown again and args are not applied to it; an
	 * unknown tag gets a new fragment from getNewFragmentByTag.
	 */
	public Fragment showFragment(String tag, Bundle args) {

		// Must run before placeOnTop, while getLastElement still returns the previous top.
		hideLastFragment();

		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (fragment == null) {

			fragment = getNewFragmentByTag(tag);

			if(args!=null)
				fragment.setArguments(args);

			ft.add(mResourceId, fragment, tag);
		} else {

			ft.show(fragment);
		}

		ft.commit();
		placeOnTop(tag);

		return fragment;
	}

	/**
	 * Always adds the given fragment, even when one with the same tag is already in the manager.
	 */
	public Fragment showFragment(String tag, Fragment fragment) {

		hideLastFragment();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(mResourceId, fragment, tag);
		ft.commit();

		placeOnTop(tag);

		return fragment;
	}

	/**
	 * Hides the top fragment but keeps its tag in mList, so a later pop can show it again.
	 */
	public void hideLastFragment() {

		if (shouldToggleViews) {
			mainView.setVisibility(View.VISIBLE);
			fragmentView.setVisibility(View.GONE);
		}
		Fragment lastFragment = getLastElement();

		if (lastFragment != null) {
			fragmentManager.beginTransaction().hide(lastFragment).commit();
		}

	}

	/**
	 * Only the communication tag maps to its own class; every other tag, including both contact
	 * tags, yields a WelcomeFragment.
	 */
	private Fragment getNewFragmentByTag(String tag) {
		
		if(tag.equals(COMMUNICATION_FRAGMENT_TAG)) {
			
			return new CommunicationFragment();
		}
		
		return new WelcomeFragment();
	}

	/**
	 * Returns true only when a pop was queued; an empty list or a welcome top returns false, so
	 * the welcome fragment is never popped here.
	 */
	public boolean popFragment() {

		boolean callDoPopFragment = false;
		if (!mList.isEmpty() && !isLast(WELCOME_FRAGMENT_TAG))
		{
			handler.sendEmptyMessage(MESSAGE_POP_FRAGMENT);
			callDoPopFragment=true;
		}
		return callDoPopFragment;
	}

	/**
	 * Fragments are hidden, not removed, so they stay in the manager and showFragment can reshow
	 * them by tag.
	 */
	private void doPopFragment() {
		Fragment currentFragment = getLastElement();
		
		if(currentFragment!=null) {
			removeLastEntry();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.hide(currentFragment);
			currentFragment = getLastElement();
			if (currentFragment != null) {
				ft.show(currentFragment);
				if (shouldToggleViews) {
					mainView.setVisibility(View.GONE);
					fragmentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shouldToggleViews) {
					mainView.setVisibility(View.VISIBLE);
					fragmentView.setVisibility(View.GONE);
				}
			}
			ft.commit();
		}
	}

	/**
	 * False on an empty list.
	 */
	public boolean isLast(String tag) {

		boolean isLastElement=false;

		if (!mList.isEmpty()) {

			String lastElement = mList.get(mList.size() - 1);
			isLastElement =  tag.equals(lastElement);
		}

		return isLastElement;
	}

	public boolean hasFragments() {

		return !mList.isEmpty() && !isLast(WELCOME_FRAGMENT_TAG);
	}

	private String removeLastEntry() {

		String removedTag = null;
		if (!mList.isEmpty()) {

			removedTag = mList.remove(mList.size() - 1);
		}

		return removedTag;
	}

	/**
	 * A top tag goes through popFragment, which does nothing when it is the welcome tag; any other
	 * tag is only dropped from the list and its fragment stays in the manager.
	 */
	public void removeFragment(String fragmentTag) {

		if (isLast(fragmentTag)) {
			popFragment();
		} else {
			mList.remove(fragmentTag);
		}

	}

	/**
	 * Null when the list is empty or the manager holds no fragment for the top tag.
	 */
	public Fragment getLastElement() {

		Fragment currentFragment = null;
		String tag;
		if (!mList.isEmpty()) {

			tag = mList.get(mList.size() - 1);
			currentFragment = getFragment(tag);
		}

		return currentFragment;
	}

	public Fragment getFragment(String tag) {

		return fragmentManager.findFragmentByTag(tag);
	}

	/**
	 * Checks the FragmentManager, not mList, so a popped but still attached fragment counts.
	 */
	public boolean contains(String tag)
	{
		Fragment f=fragmentManager.findFragmentByTag(tag);
		return f!=null;
	}

}
