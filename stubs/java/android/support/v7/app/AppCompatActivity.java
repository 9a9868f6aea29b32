// Stands in for the support library's android.support.v7.app.AppCompatActivity (the support library is not
// served by any reachable registry at a version with the APIs the code calls): the toolbar becomes the
// platform action bar (Activity.setActionBar), seen through the support ActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar mSupportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        if (platform == null) {
            return null;
        }
        if (mSupportActionBar == null || mSupportActionBar.mPlatform != platform) {
            mSupportActionBar = new ActionBar(platform);
        }
        return mSupportActionBar;
    }
}
