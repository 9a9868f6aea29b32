/*
 * A grid cell that shows an icon, a title and an optional toggle marker, and carries a function
 * code. It can be built in code from resource ids, where -1 leaves a value unset, or from XML
 * attributes. Stored values reach the child views in update, which runs on construction from XML
 * and on every attach to a window. setTitle and setDescription also send their text straight to
 * the view on the UI thread.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrito.android.R;

public class IncallGridButton extends RelativeLayout 
{
	private ImageView 			iconHolder;
	private TextView 			titleHolder;
	private View 				toggle;

	private StateListDrawable 	icon;
	/**
	 * Added to the title, after a newline, to form the title's content description.
	 */
	private String 				description = "";
	private String 				title;
	private Context 			context;
	private boolean 			isToggle;
	/**
	 * Stays -1 until set; blank padding buttons keep -1.
	 */
	private int		 			function = -1;

	public IncallGridButton(Context context, int anIcon, int aTitle, int function, boolean isToggle) 
	{
		super(context);

		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.incall_grid_button, this, true);
		initView();

		// No update here: the child views are filled when the button is attached to a window.
		setIcon(anIcon);
		setTitle(aTitle);
		setFunction(function);
		setToggle(isToggle);
	}
	
	public IncallGridButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.incall_grid_button, this, true);

		loadAttributes(attrs);
		initView();
		update();
	}

	@Override
	protected void onAttachedToWindow()
	{
		update();
		super.onAttachedToWindow();
	}
	
	private void loadAttributes(AttributeSet attrs)
	{
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IncallGridButton, 0, 0);		
		// Index 0 is the icon, 1 the title and 2 the toggle flag. The drawable must be a
		// StateListDrawable or the cast throws.
		icon = (StateListDrawable) attributes.getDrawable(0);
		title = attributes.getString(1);
		isToggle = attributes.getBoolean(2, false);
		attributes.recycle();
	}
	
	private void initView()
	{
		iconHolder = (ImageView) findViewById(R.id.icon);
		titleHolder = (TextView) findViewById(R.id.title);
		toggle = findViewById(R.id.toggle);
	}
	
	private void update()
	{
		// A missing icon or title makes its view invisible but keeps its space.
		if(icon == null)
			iconHolder.setVisibility(View.INVISIBLE);
		iconHolder.setImageDrawable(icon);
		if(title == null)
			titleHolder.setVisibility(View.INVISIBLE);
		titleHolder.setText(title);
		titleHolder.setContentDescription(title + "\n" + description);
		
		if (isToggle)
			toggle.setVisibility(View.VISIBLE);
		else
			toggle.setVisibility(View.INVISIBLE);
	}
	
	public StateListDrawable getIcon() 
	{
		return icon;
	}
	
	public void setIcon(int anIcon)
	{
		if(anIcon != -1)
		{
			// The resource must be a state-list drawable or the cast throws; -1 keeps the current
			// icon. The image view is not updated until update runs.
			StateListDrawable drawable = (StateListDrawable) ContextCompat.getDrawable(context, anIcon);
			this.icon = drawable;
		}
	}
	
	public String getTitle() 
	{
		return title;
	}
	
	public void setTitle(int aTitleResId)
	{
		if(aTitleResId != -1)
		{
			// -1 keeps the current title but still posts it to the view. The posting requires an
			// Activity context.
			String titleStr = getResources().getString(aTitleResId);
			this.title = titleStr;
		}

		((Activity) context).runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (titleHolder != null) 
				{
					titleHolder.setText(title);					
				}
			} 
		} );
	}

	public void setDescription(int aDescriptionResId)
	{
		if(aDescriptionResId != -1)
		{
			String descriptionStr = getResources().getString(aDescriptionResId);
			description = descriptionStr;
		}
		else
		{
			// -1 clears the description, unlike setTitle, which keeps the old value on -1.
			description = "";
		}

		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (titleHolder != null)
				{
					titleHolder.setContentDescription(title + "\n" + description);
				}
			}
		} );
	}
	
	public boolean isToggle() 
	{
		return isToggle;
	}

	public void setToggle(boolean isToggle) 
	{
		// Only stored; the marker's visibility follows on the next update.
		this.isToggle = isToggle;
	}

	public int getFunction() 
	{
		return function;
	}

	public void setFunction(int function) 
	{
		this.function = function;
	}
}
