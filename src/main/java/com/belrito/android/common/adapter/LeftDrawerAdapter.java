/*
 * Builds the left navigation drawer's rows from a list of integer item types, mapping each type to
 * a title and an icon. getView inflates a row or recycles one through a ViewHolder, and
 * populateNameField fills it by switching on the type code. The list is held by reference, not
 * copied into the adapter.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.belrito.android.R;

public class LeftDrawerAdapter extends BaseAdapter 
{

    private List<Integer> mList;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    
    public LeftDrawerAdapter(Context context, List <Integer> content)
    {
        mList = content;
        // Kept to resolve title strings when rows are filled.
        mContext = context;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public int getCount()
    {
        return mList.size();
    }

    public Integer getItem(int position)
    {
        return mList.get(position);
    }

    public long getItemId(int position)
    {
        // The position is the id; the item type itself comes from getItem.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    { 
      ViewHolder holder;
        
      if (convertView == null) 
      {  
          // Passing the parent with attachToRoot false applies the XML layout parameters without
          // adding the row to the list itself.
          convertView = mLayoutInflater.inflate(R.layout.drawer_list_item_layout, parent, false);
          holder = new ViewHolder();
          holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
          holder.textView= (TextView) convertView.findViewById(R.id.title);
          
          convertView.setTag(holder);
      }
      else 
      {
          holder = (ViewHolder) convertView.getTag();
      }
  
      // getItem returns an Integer, which is unboxed here to the int type code.
      populateNameField(holder, getItem(position));
      
      return convertView;  
    }
    
    // Fills the row's icon and title for the given drawer item type
    private void populateNameField(ViewHolder holder, int type)
    {
        // Types 2 through 10 are handled. Type 2 sets only the title and leaves whatever icon the
        // recycled row or layout already had. Any other value leaves both views unchanged.
        switch(type)
        {
            case 2:
                    holder.textView.setText(mContext.getString(R.string.web_links));
                    break;
            case 3:
                    holder.imageView.setImageResource(R.drawable.sidebar_test_call);
                    holder.textView.setText(mContext.getString(R.string.test_call));
                    break;
            case 4:
                    holder.imageView.setImageResource(R.drawable.sidebar_call_settings);
                    holder.textView.setText(mContext.getString(R.string.pre_call_settings));
                    break;
            case 5:
                    holder.imageView.setImageResource(R.drawable.sidebar_preferences);
                    holder.textView.setText(mContext.getString(R.string.preferences));
                    break;
            case 6:
                    holder.imageView.setImageResource(R.drawable.sidebar_queues);
                    holder.textView.setText(mContext.getString(R.string.queues));
                    break;
            case 7:
                    holder.imageView.setImageResource(R.drawable.sidebar_about);
                    holder.textView.setText(mContext.getString(R.string.pre_about));
                    break;
            case 8:
                    holder.imageView.setImageResource(R.drawable.sidebar_help);
                    holder.textView.setText(mContext.getString(R.string.help));
                    break;
            case 9:
            {
                    holder.imageView.setImageResource(R.drawable.sidebar_911);
                    holder.textView.setText(mContext.getString(R.string.update_911_location));
                    break;
            }       
            case 10:
            {
                    holder.imageView.setImageResource(R.drawable.sidebar_external_link);
                    holder.textView.setText(mContext.getString(R.string.pre_external_link));
                    break;
            }
        }    
    }

    /**
     * Caches the icon and title views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder 
    {
        ImageView imageView;
        TextView textView;
    }
    
}
