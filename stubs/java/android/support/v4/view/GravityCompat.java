// Stands in for the support library's android.support.v4.view.GravityCompat (the support library is not served
// by any reachable registry at a version with the APIs the code calls).
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {

    public static final int START = Gravity.START;
}
