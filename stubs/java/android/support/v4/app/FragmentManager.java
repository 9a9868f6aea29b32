// Stands in for the support library's android.support.v4.app.FragmentManager (the support library is not
// served by any reachable registry at a version with the APIs the code calls): a view of a platform
// android.app.FragmentManager in terms of support fragments.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    final android.app.FragmentManager mPlatform;

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    FragmentManager(android.app.FragmentManager platform) {
        mPlatform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mPlatform.beginTransaction());
    }

    public boolean executePendingTransactions() {
        return mPlatform.executePendingTransactions();
    }

    public Fragment findFragmentById(int id) {
        return Fragment.of(mPlatform.findFragmentById(id));
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(mPlatform.findFragmentByTag(tag));
    }

    /**
     * Platform fragments not carried by a FragmentHost are dropped, so only support fragments are
     * listed.
     */
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (android.app.Fragment f : mPlatform.getFragments()) {
            Fragment fragment = Fragment.of(f);
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    public void popBackStack() {
        mPlatform.popBackStack();
    }

    public int getBackStackEntryCount() {
        return mPlatform.getBackStackEntryCount();
    }

    public void addOnBackStackChangedListener(final OnBackStackChangedListener listener) {
        mPlatform.addOnBackStackChangedListener(new android.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                listener.onBackStackChanged();
            }
        });
    }
}
