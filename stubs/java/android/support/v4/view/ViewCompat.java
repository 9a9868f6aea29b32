// Stands in for the support library's android.support.v4.view.ViewCompat (the support library is not served by
// any reachable registry at a version with the APIs the code calls); hands on to View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static final int IMPORTANT_FOR_ACCESSIBILITY_NO = View.IMPORTANT_FOR_ACCESSIBILITY_NO;

    public static void setImportantForAccessibility(View view, int mode) {
        view.setImportantForAccessibility(mode);
    }

    public static int getMinimumHeight(View view) {
        return view.getMinimumHeight();
    }
}
