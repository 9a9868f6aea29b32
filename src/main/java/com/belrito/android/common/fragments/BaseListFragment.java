package com.belrito.android.common.fragments;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.view.View;

/**
 * List counterpart of BaseFragment for the list-based settings screens.
 */
public abstract class BaseListFragment extends ListFragment {

    protected void runOnUiThreadIfAttached(Runnable runnable) {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * @return the view that takes the focus away from the inputs, or null
     */
    protected abstract View getFocusPool();
}
