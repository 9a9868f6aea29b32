/*
 * Shows a row of clickable indicators for up to three communication pages, keyed 0, 1 and 2 in a
 * sorted map that also fixes their order. addPage creates the indicator for a known key, and
 * update inserts any indicator not yet in the layout; removePage drops it from both.
 * setCurrentPage marks the matching indicator active, and clicks report the page key to the
 * listener. The current page survives instance-state save and restore through SavedState. Page 1
 * can switch between audio and video icons, and page 0 carries a message count.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.CommunicationPagerListener;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ImagePageIndicator extends LinearLayout implements View.OnClickListener
{
	private int 						mCurrentPage;
	private Context						context;
	private CommunicationPagerListener 	mListener;
	
	/**
	 * Sorted by page key, so update and selectCurrentPage iterate 0, 1, 2. The map, not the
	 * layout, decides which pages exist.
	 */
	Map<Integer, CommunicationIndicator> pageMap = new TreeMap<Integer, CommunicationIndicator>();
	
	public ImagePageIndicator(Context context) 
	{
		super(context);

		this.context = context;

		setGravity(Gravity.CENTER);
		update();

		setCurrentPage(0);

		selectCurrentPage();
	}

	public ImagePageIndicator(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		this.context = context;

		setGravity(Gravity.CENTER);
		update();
	}

	private void update()
	{
		for(int key : pageMap.keySet())
		{
			// Indicators are found by their Integer tag, which addPage sets equal to the key, so
			// an indicator already shown is not added twice.
			if(findViewWithTag(key) == null)
			{
				if (key == 0)
				{
					// Page 0 is inserted at index 0 even when pages 1 or 2 were shown before it.
					addView(pageMap.get(key), 0);
				}
				else if (pageMap.size() > 1 && key == 1)
				{
					// Page 1 goes to index 1 only when another page exists, because with page 1
					// alone the layout may be empty and index 1 would be out of range. For
					// example, with pages 0 and 2 shown, adding 1 places it between them.
					addView(pageMap.get(key), 1);
				}
				else
				{
					addView(pageMap.get(key));
				}
			}
		}		
	}	
	public void addPage(int page)
	{
		CommunicationIndicator indicator = null;
		// Keys other than 0, 1 and 2 leave indicator null, so nothing is stored, but update still
		// runs.
		switch(page)
		{
		case 0:
			indicator = new CommunicationIndicator(context, R.drawable.chat_view_page);
			indicator.setTag(0);
			indicator.setContentDescription(ClientCommonApplication.getInstance().getString(
					R.string.accessibility_swipe_to_chat_hint));
			break;
		case 1:
			indicator = new CommunicationIndicator(context, R.drawable.audio_view_page);
			indicator.setTag(1);
			indicator.setContentDescription(ClientCommonApplication.getInstance().getString(
					R.string.accessibility_swipe_to_voice_call_hint));
			break;
		case 2:
			indicator = new CommunicationIndicator(context, R.drawable.sharing_view_page);
			indicator.setTag(2);
			indicator.setContentDescription(ClientCommonApplication.getInstance().getString(
					R.string.accessibility_swipe_to_screen_share_hint));			
			break;
		}
		
		// A duplicate key keeps the existing indicator and discards the new one.
		if(indicator != null && !pageMap.containsKey(page))
		{
			indicator.setOnClickListener(this);
			pageMap.put(page, indicator);
		}

		update();
	}

	public void removePage(int page)
	{
		// An unknown key returns null and leaves the layout untouched.
		CommunicationIndicator indicator = pageMap.remove(page);

		if(indicator != null)
			removeView(indicator);
	}
	
	public boolean hasPage(int page) 
	{
		return pageMap.containsKey(page);
	}
	
	public void setCurrentPage(int page) 
	{
		mCurrentPage = page;
		selectCurrentPage();
	}
	
	public void selectCurrentPage()
	{
		CommunicationIndicator indicator;
		
		for(int key : pageMap.keySet())
		{
			indicator = pageMap.get(key);
			
			// Only the indicator whose key equals mCurrentPage becomes active; if no key matches,
			// none is.
			if(indicator != null)
			indicator.setActive(key == mCurrentPage);
		}
	}
	
	public void updateCallIndicator(final boolean isVideoCall)
	{
		final CommunicationIndicator page = pageMap.get(1);
		if (page != null){
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					page.setIcon(isVideoCall?R.drawable.video_view_page:R.drawable.audio_view_page);			
				}
			});
		}
	}
	
	public void updateChatMessageCount(int count)
	{
		final CommunicationIndicator page = pageMap.get(0);
		
		// Unlike updateCallIndicator, this runs on the caller's thread without posting.
		if(page != null)
			page.setCount(count);
	}
	
	@Override
	public void onClick(View view) 
	{
		if (view instanceof CommunicationIndicator)
		{
			CommunicationIndicator indicator = (CommunicationIndicator) view;

			// The listener must be set before any click. The tag holds the page key that addPage
			// set.
			mListener.switchPage((Integer) indicator.getTag());
		}
	}
	  
	@Override
	public void onRestoreInstanceState(Parcelable state) 
	{
		SavedState savedState = (SavedState)state;
		
		super.onRestoreInstanceState(savedState.getSuperState());
		
		// Only the page number is restored. The indicators are not saved, so they come back only
		// through addPage.
		mCurrentPage = savedState.currentPage;
		
		update();
	}

	@Override
	public Parcelable onSaveInstanceState() 
	{
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.currentPage = mCurrentPage;
		return savedState;
	}
	
	public void setCommunicationPagerListener(CommunicationPagerListener listener)
	{
		mListener = listener;
	}
	
	static class SavedState extends BaseSavedState
	{
		int currentPage;

		/**
		 * Constructor called from {@link ImagePageIndicator#onSaveInstanceState()}
		 */
		public SavedState(Parcelable superState) 
		{
			super(superState);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) 
		{
			super(in);
			// Reads in the same order that writeToParcel writes: superclass state first, then the
			// page number.
			currentPage = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(currentPage);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() 
		{
			public SavedState createFromParcel(Parcel in) 
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) 
			{
				return new SavedState[size];
			}
		};
	}
}
