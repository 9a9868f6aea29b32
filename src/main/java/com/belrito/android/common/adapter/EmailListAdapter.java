/*
 * Lists a contact's email addresses, one row each, with a label, the address and an email button.
 * Rows reuse the contact item layout through a Holder built by createViewHolder. That method also
 * attaches one shared copy-on-long-press listener to the address text and sets up the button's
 * icon. Clicking the button passes that row's address to the OnEmailSendButtonListener.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.listener.OnEmailSendButtonListener;
import com.belrito.android.xsilibrary.core.EmailData;
import com.welmelin.android.common.util.CopyLongClickListener;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class EmailListAdapter extends BaseAdapter 
{
	
	private ArrayList<EmailData> emailList;
	private CopyLongClickListener copyListener;
	private OnEmailSendButtonListener emailListener;
	private Context mContext;
	
	public EmailListAdapter(Context context, ArrayList<EmailData> emailArray, OnEmailSendButtonListener listener) 
	{
		copyListener = new CopyLongClickListener();
		emailList = emailArray;
		emailListener = listener;
		mContext = context;
	}
	
	@Override
	public int getCount() 
	{
		return emailList.size();
	}

	@Override
	public EmailData getItem(int position)
	{
		return emailList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        Holder holder; 
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.xmppbuddy_contact_item_layout, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        }
        else 
        {
			holder = (Holder) convertView.getTag();
		}
        
          final EmailData email = getItem(position);           
          
          String label = email.getLabel();
          if (TextUtils.isEmpty(label))
          {
        	  // With no label the row shows just the email string. Otherwise it reads as that
        	  // string, a dash and the label; for example, the label Work gives "<email string> -
        	  // Work".
        	  holder.label.setText(R.string.email);
          }  
          else 
          {
        	  holder.label.setText(mContext.getString(R.string.email) + " - " + label);
          }
          
          holder.email.setText(email.getEmail());
          
          // A new click listener replaces the recycled one on every bind, so it always captures
          // this row's address. emailListener is checked at click time, so with a null listener
          // clicks are ignored.
          holder.button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (emailListener != null)
				{
					emailListener.onEmailButtonClicked(email.getEmail());
				}					
			}
		});
		return convertView;
	}
      
	  private static class Holder 
	  {
        TextView label;
        TextView email;
        ImageView button;
	  }
      
      /**
       * Called only when a row is first inflated. The visibility, icon and content description set
       * here stay on recycled rows, so getView does not set them again.
       */
      public Holder createViewHolder(View view)
      {
    	  Holder holder = new Holder();
          holder.label = (TextView) view.findViewById(R.id.phone_number_label);
          holder.email = (TextView) view.findViewById(R.id.phone_number_text);
          holder.email.setOnLongClickListener(copyListener);
          view.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
          // The layout's voice call button is reused as the email button.
          holder.button = (ImageView) view.findViewById(R.id.voice_call_button);
          holder.button.setImageResource(R.drawable.contactcard_email);
          holder.button.setContentDescription(ClientCommonApplication.getInstance().
        		  getString(R.string.accessibility_email));
          return holder;
      }
}
