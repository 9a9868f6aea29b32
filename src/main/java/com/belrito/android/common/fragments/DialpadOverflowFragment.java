/*
 * Builds the dialpad's overflow list from configuration flags and reports which entry was clicked
 * to the hosting activity. onAttach binds the activity as the listener. onViewCreated assembles
 * the entries, styles the list and installs a click handler. Each click passes that entry's
 * request code to onDialpadOverflowEvent, so the three request codes must stay distinct for the
 * activity to tell entries apart. The list takes focus when the view is created and again whenever
 * the fragment is shown after being hidden.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.configuration.UCSharedPreference;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class DialpadOverflowFragment extends ListFragment
{
    /** Represents the event when Call Park Retrieve is requested. */
    final public static int ACTIVITY_REQUESTCODE_CALL_PARK_RETRIEVE = 1;
    
    /** Represents the event when the action Call Pull has been requested. */
    final public static int ACTIVITY_REQUESTCODE_CALL_PULL = 0;
    
    /** Represents the event when switching the VoIP mode has been requested. */
    final public static int ACTIVITY_REQUESTCODE_SWITCH_VOIP_MODE = 2;
    
    /**
     * Set in onAttach; the click handler calls it, so clicks depend on onAttach having bound a
     * listener.
     */
    private OnDialpadOverflowEventListener ownerActivity = null;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // A host that does not implement the listener fails here at attach time with its name in
        // the message, instead of failing on the first click.
        try
        {
            this.ownerActivity = (OnDialpadOverflowEventListener) activity;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnDialpadOverflowEventListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Keeps the ListFragment's default view, which contains the list that getListView uses in
        // onViewCreated.
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        final FragmentActivity activity = this.getActivity();

        // create list view items
        final List<DialogListItem> items = new ArrayList<DialogListItem>();
        
        // VOIP mode
        if (ClientCommonApplication.getInstance().isSipEnabled() && 
            ClientCommonApplication.getInstance().getUCConfiguration().isVoipModeEnabled()) 
        {
            // The label offers the opposite of the current state: with VoIP mode active the entry
            // shows the off text, otherwise the on text, while the request code is the same in
            // both cases.
            final boolean isVoipModeActive = UCSharedPreference.isVoipModeActive();
            final String callVoipModeValue = isVoipModeActive ? getString(R.string.btn_call_voip_mode_off_value) : getString(R.string.btn_call_voip_mode_on_value);
            items.add(new DialogListItem(callVoipModeValue, ACTIVITY_REQUESTCODE_SWITCH_VOIP_MODE, true));
        }
        
        // Call Pull
        if (ClientCommonApplication.getInstance().getUCConfiguration().isCallPullEnabled()) 
        {
            items.add(new DialogListItem(getString(R.string.btn_call_pull_call_value), ACTIVITY_REQUESTCODE_CALL_PULL, true));
        }

        // Call Park / Retrieve
        final boolean isCallParkRetrieveEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isCallParkEnabled() && 
                ClientCommonApplication.getInstance().getFeatureAccessCodes().hasCallParkFACs();
        
        if (isCallParkRetrieveEnabled)
        {
            items.add(new DialogListItem(getString(R.string.btn_call_retrieve_call_value), ACTIVITY_REQUESTCODE_CALL_PARK_RETRIEVE, true));
        }       
        
        // init the adapter
        final OverflowListAdapter adapter = new OverflowListAdapter(activity, items, false);
        this.getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
        // Divider height is given in pixels, so the separator stays one pixel thick on every
        // screen density.
        this.getListView().setDividerHeight(1);
        this.getListView().setCacheColorHint(ContextCompat.getColor(getContext(), android.R.color.transparent));
        // A transparent selector means no highlight is drawn when an entry is pressed.
        this.getListView().setSelector(android.R.color.transparent);
        setListAdapter(adapter);
        // Positions shift with the configuration: with only Call Pull and Retrieve enabled,
        // Retrieve sits at position 1, not 2. So the handler reads the command from the clicked
        // item instead of using the position.
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // get the command
                final int command = adapter.getItem(position).getCommand();
                
                // forward the command to the owner
                ownerActivity.onDialpadOverflowEvent(command);
            }
        });
        adapter.notifyDataSetChanged();

        getListView().requestFocus();
        
        super.onViewCreated(view, savedInstanceState);
    }
    
    /**
     * Listener on Dialpad Overflow events. 
     */
    public static interface OnDialpadOverflowEventListener
    {
        /**
         * Notifies about an event of the dialog. 
         * 
         * @param requestCode Indicates which of the overflow item has been clicked.
         */
        void onDialpadOverflowEvent(final int requestCode);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Hiding and showing keeps the same view, so focus is requested again here each time the
        // fragment becomes visible.
        if (!hidden)
            getListView().requestFocus();
    }
}
