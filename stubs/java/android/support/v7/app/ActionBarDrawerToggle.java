// Stands in for the support library's android.support.v7.app.ActionBarDrawerToggle (the support library is not
// served by any reachable registry at a version with the APIs the code calls): the action bar's home button
// opens and closes the drawer of a DrawerLayout, and its description says what a press will do.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final int mOpenDescription;
    private final int mCloseDescription;
    private boolean mIndicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes,
            int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mOpenDescription = openDrawerContentDescRes;
        mCloseDescription = closeDrawerContentDescRes;
    }

    public void syncState() {
        android.app.ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null && mIndicatorEnabled) {
            boolean open = mDrawerLayout.isDrawerOpen(GravityCompat.START);
            actionBar.setHomeActionContentDescription(open ? mCloseDescription : mOpenDescription);
        }
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        mIndicatorEnabled = enable;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !mIndicatorEnabled) {
            return false;
        }
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mDrawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
