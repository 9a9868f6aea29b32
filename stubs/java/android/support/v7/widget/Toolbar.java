// Stands in for the support library's android.support.v7.widget.Toolbar (the support library is not served by
// any reachable registry at a version with the APIs the code calls): the platform android.widget.Toolbar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public interface OnMenuItemClickListener extends android.widget.Toolbar.OnMenuItemClickListener {
    }

    public static class LayoutParams extends android.widget.Toolbar.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
