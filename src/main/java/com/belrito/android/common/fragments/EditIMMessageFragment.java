/*
 * Lets the user edit a message of up to 160 characters under a toolbar title, then returns it to
 * the hosting activity. newInstance stores the title and message as arguments and as fields, and
 * onViewCreated reloads them from the arguments before filling the edit field, limiting its length
 * and wiring the OK button. OK hides the keyboard, puts the text under extra_message with
 * RESULT_OK and finishes the activity. The toolbar's back arrow hides the keyboard and calls
 * onBackPressed without setting any result. onResume announces the toolbar title for
 * accessibility.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class EditIMMessageFragment extends BaseFragment {

	/**
	 * Title and message are assigned in newInstance and overwritten from the arguments in
	 * onViewCreated.
	 */
	private String title;
	private String message;

    private LinearLayout focusPool;

	private EditText editIMMessage;
    private Button okButton;
	private Toolbar toolbar;

	public static EditIMMessageFragment newInstance(String title, String message) {
		EditIMMessageFragment fragment = new EditIMMessageFragment();
		final Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		fragment.setArguments(args);
		fragment.setTitle(title);
		fragment.setMessage(message);
		return fragment;
	}

	private void setMessage(String message) {
		this.message = message;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.edit_im_message_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Bundle args = getArguments();
		// Arguments survive fragment recreation but plain fields do not, so the values come from
		// the bundle whenever it is present.
		if (args != null) {
			this.title = args.getString("title");
			this.message = args.getString("message");
		}
        initToolbar(view);
		
		// Captured for the OK handler, which sets the result on this activity and finishes it; the
		// cast requires an AppCompatActivity host.
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		
		this.focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
		
		this.editIMMessage = (EditText) view.findViewById(R.id.edit_im_message);
		this.editIMMessage.setText(this.message);

		// Filter and watcher share the limit: the filter drops input beyond 160 characters, and
		// the watcher warns once the length equals 160.
		this.editIMMessage.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160) });
		this.editIMMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				final int message_size = editIMMessage.getText().length();
				// Reaching exactly 160 characters shows a toast formatted with 160; a text of 159
				// characters shows nothing.
				if (message_size == 160) {
					BackgroundToast.show(ClientCommonApplication.getInstance(),
							ClientCommonApplication.getInstance().getString(R.string.max_message_length_error, 160));
				}
			}
		});

        this.okButton = (Button) view.findViewById(R.id.ok);
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				final Intent data = new Intent();
				data.putExtra("extra_message", getIMMessage());
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			}
		});

        // Opens the keyboard for the edit field after all listeners are in place.
        showKeyboard(editIMMessage);
	}

	@Override
    public void onResume()
    {
        super.onResume();
        // toolbar stays null until initToolbar runs in onViewCreated, so nothing is announced
        // before that.
        if (toolbar != null) {
            // accessibility - announce for title changed
            ContextUtils.announceForAccessibilityCompat(this.getActivity(), this.getView(), toolbar.getTitle());
        }
    }

    /**
     * Initializes the toolbar with the title and the back navigation.
     */
    private void initToolbar(View view)
    {
        // Assigned before updateToolbar is called so that the toolbar's menu gets prepared there;
        // the title comes from the field loaded in onViewCreated.
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        updateToolbar();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard(editIMMessage);
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateToolbar()
    {
        // Invalidate the state of the menu if the activity
        // is still attached
        if (getActivity() != null && !isDetached())
        {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null)
            onPrepareOptionsMenu(toolbar.getMenu());
    }


	/**
	 * Reads the edit field, so it is usable only after onViewCreated has run.
	 */
	public String getIMMessage() {
		return this.editIMMessage.getText().toString();
	}

    @Override
    protected View getFocusPool() {
        return focusPool;
    }
}
