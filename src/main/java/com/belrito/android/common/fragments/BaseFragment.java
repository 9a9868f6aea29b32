/*
 * Gives fragments keyboard helpers that act only while the fragment is attached to an activity. A
 * subclass supplies a focus pool view, which takes focus when the keyboard is hidden, and must
 * also implement updateToolbar.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welmelin.android.common.util.ContextUtils;

public abstract class BaseFragment extends Fragment {

    /**
     * new Handler() binds to the looper of the thread that builds the fragment; it shows the
     * keyboard once a delay has passed.
     */
    private Handler showKeybaordHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Activity activity = getActivity();
            // we must check if fragment is not detached and parent activity is
            // not null
            if (activity != null && !isDetached()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput((View) msg.obj, InputMethodManager.SHOW_FORCED);
            }
        }
    };

    /**
     * If the fragment is detached or has no activity, the runnable is dropped and never runs.
     */
    protected void runOnUiThreadIfAttached(Runnable runnable) {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            activity.runOnUiThread(runnable);
        }
    }

    protected void hideKeyboard() {
        final Activity activity = getActivity();
        View focusPoolView = getFocusPool();

        if (focusPoolView != null) {
            runOnUiThreadIfAttached(new Runnable() {

                @Override
                public void run() {
                    // Moving focus to the pool view takes it away from the input field before the
                    // keyboard is hidden.
                    getFocusPool().requestFocus();
                    ContextUtils.hideSoftInput(activity, getFocusPool());
                }
            });
        } else {
            // This fallback with no focus pool runs at once on the calling thread, not through
            // runOnUiThreadIfAttached.
            if (activity != null) {
                View currentFocus = activity.getCurrentFocus();
                if (currentFocus != null) {
                    ContextUtils.hideSoftInput(activity, currentFocus);
                }
            }

        }
    }

    protected void hideKeyboard(final View view) {
        if (view != null) {
            runOnUiThreadIfAttached(new Runnable() {

                @Override
                public void run() {

                    view.requestFocus();
                    ContextUtils.hideSoftInput(getActivity(), view);
                }
            });
        }
    }

    protected void showKeyboard(View view) {
        if (view != null) {
            view.requestFocus();
            Message msg = new Message();
            msg.obj = view;
            // Focus is requested at once, but the keyboard is shown 200 ms later through the
            // handler, which skips it if the fragment has been detached by then.
            showKeybaordHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Returning null makes hideKeyboard() fall back to the activity's currently focused view.
     */
    protected abstract View getFocusPool();
    
    public abstract void updateToolbar();
}
