package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose icon follows the colour of a state list: the layout names
 * it in app:tint (a colour or colour-state-list resource), and the tint
 * changes with the view's pressed/enabled/selected state.
 */
public class TintableImageView extends ImageView {
    private static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int tintResId = attrs == null ? 0 : attrs.getAttributeResourceValue(APP_NAMESPACE, "tint", 0);
        if (tintResId != 0) {
            setImageTintList(context.getResources().getColorStateList(tintResId));
        }
    }
}
