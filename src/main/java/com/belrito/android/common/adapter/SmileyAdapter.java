/*
 * Supplies a smiley grid with one ImageView per Smiley, showing its drawable and a spoken
 * description looked up by resource name.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrito.android.common.chat.Smiley;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

public class SmileyAdapter extends BaseAdapter {
    private Context mContext;
    private Smiley [] smileyArray;
  
    public SmileyAdapter(Context c, Smiley [] smileyArray) {
        mContext = c;
        this.smileyArray = smileyArray;
    }
  
    public int getCount() {
        return smileyArray.length;
    }
  
    public Object getItem(int position) {
        return smileyArray[position];
    }
  
    public long getItemId(int position) {
        return position;
    }
  
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // New views are built in code with wrap-content size, fit-center scaling and small equal
        // padding. Recycled views keep these settings, so only the image and description are
        // rebound below.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(false);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int padding = ContextUtils.translateDimensionToPixels(mContext, R.dimen.viewOffsetSmall);
            imageView.setPadding(padding, padding, padding, padding);
        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(smileyArray[position].getDrawableResId());
        // getIdentifier turns the smiley's description name into a string resource id in this
        // package and returns 0 when there is none. In that case the generic smile description is
        // used instead.
        int id = mContext.getResources().getIdentifier(smileyArray[position].getDescriptionResource(), "string", mContext.getPackageName());
        if (id == 0) {
        	id = R.string.smiley_smile;
        }
        imageView.setContentDescription(mContext.getString(id));
        return imageView;
    }
}
