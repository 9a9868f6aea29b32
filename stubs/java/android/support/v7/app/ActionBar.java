// Stands in for the support library's android.support.v7.app.ActionBar (the support library is not served by
// any reachable registry at a version with the APIs the code calls): hands on to the platform action bar.
package android.support.v7.app;

public class ActionBar {

    public static final int DISPLAY_HOME_AS_UP = android.app.ActionBar.DISPLAY_HOME_AS_UP;
    public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;

    final android.app.ActionBar mPlatform;

    ActionBar(android.app.ActionBar platform) {
        mPlatform = platform;
    }

    public void setDisplayOptions(int options) {
        mPlatform.setDisplayOptions(options);
    }

    public void setDisplayShowHomeEnabled(boolean show) {
        mPlatform.setDisplayShowHomeEnabled(show);
    }

    public void setDisplayShowTitleEnabled(boolean show) {
        mPlatform.setDisplayShowTitleEnabled(show);
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        mPlatform.setDisplayUseLogoEnabled(useLogo);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mPlatform.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mPlatform.setHomeButtonEnabled(enabled);
    }

    public void setElevation(float elevation) {
        mPlatform.setElevation(elevation);
    }

    public void hide() {
        mPlatform.hide();
    }
}
