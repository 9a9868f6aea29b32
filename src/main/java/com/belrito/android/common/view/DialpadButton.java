/*
 * Builds one dialpad key from an inflated layout: the digit comes from the view's tag and the
 * optional sub-label from the first styleable attribute. A sub-label of "vm" replaces the letter
 * text with a voicemail icon. On tablets, a change in height calls switchOrientation. That method
 * puts the digit and sub-label side by side when the height cannot fit both stacked, and stacks
 * them otherwise.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class DialpadButton extends RelativeLayout 
{
	Handler uiHandler;
	private Context 		context;
	
	private RelativeLayout 	letterLayout;
	private TextView 		numberText;
	private TextView 		letterText;
	private ImageView		voicemailIcon;
	private CharSequence 	letters;

	public DialpadButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		this.context = context;
		// Bound to the looper of the constructing thread, normally the UI thread;
		// switchOrientation posts its relayout here.
		this.uiHandler = new Handler();

		LayoutInflater.from(context).inflate(R.layout.dialpad_button, this, true);

		initView(attrs);
	}
	
	private void initView(AttributeSet attrs)
	{
		letterLayout = (RelativeLayout) findViewById(R.id.letterLayout);
		numberText = (TextView) findViewById(R.id.numberText);
		letterText = (TextView) findViewById(R.id.letterText);
		voicemailIcon = (ImageView) findViewById(R.id.voicemailIcon);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DialpadButton, 0, 0);
		// Index 0 of the DialpadButton styleable. It is null when the attribute is absent, which
		// hides the sub-label area but keeps its space.
		letters = attributes.getString(0);
		if(letters == null)
		{
			letterLayout.setVisibility(View.INVISIBLE);
		}
		attributes.recycle();

		// The tag must be set, for example in the layout XML; a null tag throws here.
		numberText.setText(getTag().toString());
		letterText.setText(letters);
		
		if(!TextUtils.isEmpty(letters))
		{
			letterLayout.setVisibility(View.VISIBLE);
			if (letters.equals("vm"))
			{
				letterText.setVisibility(View.GONE);
				voicemailIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				letterText.setVisibility(View.VISIBLE);
				voicemailIcon.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) 
	{
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (app.isTablet())
		{
			// True for any change in height, not only a rotation.
			boolean orientationChanged = oldheight - height != 0;
			if (orientationChanged)
			{
				// The row layout is chosen when the height is at most the two labels' stacked
				// height. For example, height 80 with a 50 px digit and 40 px letters gives 80 >
				// 90 false, so isLandscape is true.
				switchOrientation(height > (numberText.getHeight() +
						letterLayout.getHeight()) ? false: true);
			}
		}
	}

	public void switchOrientation(boolean isLandscape)
	{
		LinearLayout button_label = (LinearLayout) findViewById(R.id.button_label);

		if (isLandscape)
		{
			button_label.setOrientation(LinearLayout.HORIZONTAL);
			letterText.setPadding(ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetMedium), 0, 0, 0);
			voicemailIcon.setPadding(ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetMedium), 0, 0, 0);
			// In the row layout, a key without letters drops its sub-label area so it takes no
			// space.
			if(TextUtils.isEmpty(letters))
				letterLayout.setVisibility(View.GONE);
		}
		else
		{
			button_label.setOrientation(LinearLayout.VERTICAL);
			letterText.setPadding(0, 0, 0, 0);
			voicemailIcon.setPadding(0, 0, 0, 0);			
			// Applies the same visibility rules as initView, undoing a GONE that the row layout
			// may have set.
			if(letters == null)
				letterLayout.setVisibility(View.INVISIBLE);
			if(!TextUtils.isEmpty(letters))
			{
				letterLayout.setVisibility(View.VISIBLE);
				if (letters.equals("vm"))
				{
					letterText.setVisibility(View.GONE);
					voicemailIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					letterText.setVisibility(View.VISIBLE);
					voicemailIcon.setVisibility(View.GONE);
				}
			}			
		}

		// Posted rather than called, so the layout request runs after the current size-change
		// callback has returned.
		uiHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				requestLayout();
			}
		});
	}
}
