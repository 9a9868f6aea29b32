// Stands in for the support library's android.support.v7.internal.widget.TintImageView (the support library is
// not served by any reachable registry at a version with the APIs the code calls); a plain ImageView.
package android.support.v7.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintImageView extends ImageView {

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
