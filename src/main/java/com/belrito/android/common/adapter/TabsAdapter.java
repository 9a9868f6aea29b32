/*
 * Keeps ViewPager pages and TabLayout tabs aligned by position: the tags list gives the order, and
 * the tabs map gives each tag's TabInfo. Fragments are created lazily by reflection and cached on
 * their TabInfo. instantiateItem and destroyItem queue add, attach and detach steps in one
 * transaction that finishUpdate commits, so pages that leave the screen are detached, not
 * destroyed. setListeners must be called before page swipes select tabs; setCurrentTab drives the
 * other direction.
 */
package com.belrito.android.common.adapter;

import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Pages of the main screen's ViewPager, one per tab of the TabLayout, in the
 * order they were added. Each page is one fragment instance kept for the life
 * of the adapter; swiping the pager selects the matching tab.
 */
public class TabsAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /** A tab: its icon and the class of its fragment. */
    public static final class TabInfo {
        private final String tag;
        private final Drawable drawable;
        /**
         * Must be a Fragment subclass with a no-argument constructor, or getItem fails.
         */
        private final Class<?> clss;
        /**
         * Null until getItem first builds it; after that it is reused for every later call.
         */
        private Fragment fragment;

        TabInfo(String tag, Drawable drawable, Class<?> clss) {
            this.tag = tag;
            this.drawable = drawable;
            this.clss = clss;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final FragmentManager fragmentManager;
    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    /**
     * addTab keeps the map and the list in step. A tag added twice replaces the map entry but
     * appears twice in the list, so two positions share one TabInfo.
     */
    private final LinkedHashMap<String, TabInfo> tabs = new LinkedHashMap<String, TabInfo>();
    private final ArrayList<String> tags = new ArrayList<String>();
    /**
     * One transaction shared by instantiateItem and destroyItem until finishUpdate commits it.
     */
    private FragmentTransaction currentTransaction;
    /**
     * Makes sure the adapter is registered with the pager only once. removeListener just clears
     * the listening flag instead of unregistering.
     */
    private boolean listenerAdded;
    private boolean listening;

    public TabsAdapter(FragmentActivity activity, TabLayout tabLayout, ViewPager viewPager) {
        this.fragmentManager = activity.getSupportFragmentManager();
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        // The adapter is attached right away and has 0 pages until addTab is called.
        viewPager.setAdapter(this);
    }

    public void addTab(String tag, Drawable drawable, Class<?> clss) {
        tabs.put(tag, new TabInfo(tag, drawable, clss));
        tags.add(tag);
        // Tells the pager about the new page count.
        notifyDataSetChanged();
    }

    public LinkedHashMap<String, TabInfo> getTabs() {
        return tabs;
    }

    /**
     * @return the fragment of the page, created when first asked for
     */
    public Fragment getItem(int position) {
        // Out-of-range positions return null, including the -1 that indexOf gives for an unknown
        // tag.
        if (position < 0 || position >= tags.size()) {
            return null;
        }
        TabInfo info = tabs.get(tags.get(position));
        if (info.fragment == null) {
            // a fresh fragment per adapter: the tabs read the chooser mode when they are created
            try {
                // A missing or inaccessible no-argument constructor raises a
                // ReflectiveOperationException, which is rethrown unchecked together with the tag.
                info.fragment = (Fragment) info.clss.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the tab " + info.tag, e);
            }
        }
        return info.fragment;
    }

    public Fragment getItemByTag(String tag) {
        return getItem(tags.indexOf(tag));
    }

    public TabLayout.Tab getTabByTag(String tag) {
        int position = tags.indexOf(tag);
        // Also null when the TabLayout has fewer tabs than the adapter has pages.
        return position < 0 ? null : tabLayout.getTabAt(position);
    }

    public void setCurrentItem(int position) {
        if (position >= 0 && position < tags.size() && viewPager.getCurrentItem() != position) {
            // Jumps without animation. The guard skips the call when the page is already showing.
            viewPager.setCurrentItem(position, false);
        }
    }

    /** Shows the tab with the given tag (its page and its selected tab). */
    public void setCurrentTab(String tag) {
        int position = tags.indexOf(tag);
        if (position < 0) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        // Only an unselected tab is selected, which avoids a reselect callback on the tab that is
        // already current.
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
        // The tab is selected before the pager moves, so onPageSelected then finds the tab already
        // selected and does nothing.
        setCurrentItem(position);
    }

    /** Shows the tab with the given tag, or the first tab if there is none. */
    public void setInitialTab(String tag) {
        if (tags.isEmpty()) {
            return;
        }
        // For example, with tags [calls, chat] and an unknown tag "x", the calls tab is shown.
        setCurrentTab(tags.contains(tag) ? tag : tags.get(0));
    }

    public void setListeners() {
        if (!listenerAdded) {
            viewPager.addOnPageChangeListener(this);
            listenerAdded = true;
        }
        listening = true;
    }

    /** The pager no longer selects the tabs of this adapter (it is being replaced). */
    public void removeListener() {
        listening = false;
    }

    // ----------------------------------------------------------------------
    // ViewPager.OnPageChangeListener
    // ----------------------------------------------------------------------

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // After removeListener, page changes leave this adapter's tabs alone.
        if (!listening) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // ----------------------------------------------------------------------
    // PagerAdapter
    // ----------------------------------------------------------------------

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Started lazily so that all page changes in one pager update share a single transaction.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        // A different fragment already registered under this tag, for example from an earlier
        // adapter, is removed so that each tag has only one fragment.
        Fragment replaced = fragmentManager.findFragmentByTag(tags.get(position));
        if (replaced != null && replaced != fragment) {
            currentTransaction.remove(replaced);
        }
        // A page detached by destroyItem is reattached and keeps its state. A fragment not yet
        // added is added to the pager container under its tag, so findFragmentByTag can find it
        // later.
        if (fragment.isDetached()) {
            currentTransaction.attach(fragment);
        } else if (!fragment.isAdded()) {
            currentTransaction.add(container.getId(), fragment, tags.get(position));
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // Detaching instead of removing keeps the fragment instance and its state in the manager
        // and only tears down its view.
        currentTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // All queued changes are committed together. The field is reset so the next update
            // starts a new transaction.
            currentTransaction.commit();
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The pager matches its child views to page objects through each fragment's root view.
        return ((Fragment) object).getView() == view;
    }
}
