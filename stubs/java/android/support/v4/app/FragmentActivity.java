// Stands in for the support library's android.support.v4.app.FragmentActivity (the support library is not
// served by any reachable registry at a version with the APIs the code calls): a platform Activity whose
// android.app.FragmentManager carries the support fragments.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private FragmentManager mSupportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (mSupportFragmentManager == null) {
            mSupportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mSupportFragmentManager;
    }

    /** Pops the fragment back stack first, as the support activity does; finishes when it is empty. */
    @Override
    public void onBackPressed() {
        android.app.FragmentManager fm = getFragmentManager();
        if (!fm.isStateSaved() && fm.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
