/*
 * Shows a read-only status text under a toolbar titled with a name, with a back arrow that calls
 * the activity's onBackPressed. newInstance stores the name and status in the arguments, and
 * onCreate reads them back into fields. onViewCreated then builds the toolbar and fills the status
 * view from those fields. onResume announces the toolbar title for accessibility once the toolbar
 * exists.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

public class ExpandedIMStatusFragment extends BaseFragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String EXTRA_EXPANDED_IM_NAME = "EXTRA_EXPANDED_IM_NAME";
    private static final String EXTRA_EXPANDED_IM_STATUS = "EXTRA_EXPANDED_IM_STATUS";

    private String name;
	private String status;

    private TextView expandedIMStatus;
    private Toolbar toolbar;

	/*
	 * Creates a new instance showing the given name and status.
	 */
	public static ExpandedIMStatusFragment newInstance(String name, String status) {
        ExpandedIMStatusFragment fragment = new ExpandedIMStatusFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_EXPANDED_IM_NAME, name);
        args.putString(EXTRA_EXPANDED_IM_STATUS, status);
        fragment.setArguments(args);
        return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance; a missing key leaves the name or status null,
        // which then shows as an empty title or text.
        name = getArguments().getString(EXTRA_EXPANDED_IM_NAME);
        status = getArguments().getString(EXTRA_EXPANDED_IM_STATUS);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.expanded_im_status, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // The toolbar is built first, so its title is set before the status text is filled in.
        initToolbar(view);
		this.expandedIMStatus = (TextView) view.findViewById(R.id.expanded_im_status);
		this.expandedIMStatus.setText(this.status);
	}

	@Override
	public void onResume()
    {
        super.onResume();
        if (toolbar != null) {
            // accessibility - announce for title changed
            ContextUtils.announceForAccessibilityCompat(this.getActivity(), this.getView(), toolbar.getTitle());
        }
    }

    /**
     * Initializes the toolbar with the name as title and the back navigation.
     */
    private void initToolbar(View view)
    {
        // Assigned before updateToolbar is called so that the toolbar's menu is prepared there;
        // the title is set afterwards from the name read in onCreate.
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        updateToolbar();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(name);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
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

    @Override
    protected View getFocusPool() {
        return null; // no focus pool required for this screen
    }
}
