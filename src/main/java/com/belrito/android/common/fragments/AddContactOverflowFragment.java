/*
 * Shows a list of add-contact actions and forwards the chosen action's code to a registered
 * listener. When XMPP is disabled the list stays empty. Otherwise it holds four items, each tagged
 * with one of the request codes below. A click reads the code from the item at the clicked
 * position and passes it to the listener, if one is set.
 */
package com.belrito.android.common.fragments;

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
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AddContactOverflowFragment extends ListFragment {

    /**
     * Used as each item's command and handed unchanged to the listener; the order matches the list
     * when XMPP is enabled.
     */
    public static final int REQUEST_CODE_ADD_BUDDY = 0;
    public static final int REQUEST_CODE_ADD_CONFERENCE = 1;
    public static final int REQUEST_CODE_ADD_LOCAL_CONTACT = 2;
    public static final int REQUEST_CODE_ADD_GROUP = 3;

    /**
     * Stays null until setEventListener is called; clicks made before then are dropped.
     */
    private OnAddContactOverflowEventListener mEventListener = null;

    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public AddContactOverflowFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

        // Keeps ListFragment's default layout, which supplies the ListView that getListView relies
        // on below.
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        FragmentActivity ac = getActivity();

        List<DialogListItem> list = new ArrayList<>();

        ClientCommonApplication application = ClientCommonApplication.getInstance();
        // Without XMPP no items are added, and the adapter shows an empty list.
        if(application.isXmppEnabled()) {
            final DialogListItem addBuddy = new DialogListItem(getString(R.string.add_contact), REQUEST_CODE_ADD_BUDDY, true);
            list.add(addBuddy);
            final DialogListItem addConference = new DialogListItem(getString(R.string.contact_add_conf), REQUEST_CODE_ADD_CONFERENCE, true);
            list.add(addConference);
            final DialogListItem addLocalContact = new DialogListItem(getString(R.string.contact_add_local), REQUEST_CODE_ADD_LOCAL_CONTACT, true);
            list.add(addLocalContact);
            final DialogListItem addGroup = new DialogListItem(getString(R.string.contact_add_group), REQUEST_CODE_ADD_GROUP, true);
            list.add(addGroup);
        }

        final OverflowListAdapter adapter = new OverflowListAdapter(ac, list, false);

        // A colour resource serves as the divider drawable, drawn one pixel high.
        getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
        getListView().setDividerHeight(1);
        // A transparent cache hint and selector remove the default press and scroll highlighting.
        getListView().setCacheColorHint(ContextCompat.getColor(getContext(),android.R.color.transparent));
        getListView().setSelector(android.R.color.transparent);

        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The command comes from the item, not the position. For example, position 2 with
                // XMPP enabled gives REQUEST_CODE_ADD_LOCAL_CONTACT, which is 2.
                int command = adapter.getItem(position).getCommand();
                if(mEventListener != null) {
                    mEventListener.onAddContactOverflowEvent(command);
                }

            }
        });
        adapter.notifyDataSetChanged();
        // Focus goes to the list so keyboard and accessibility navigation start inside it.
        getListView().requestFocus();
        super.onViewCreated(view,savedInstanceState);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Focus returns to the list whenever the fragment is shown again.
        if(!hidden){
            getListView().requestFocus();
        }
    }

    /**
     * Set your interest to receive the events happening here.
     *
     */
    public void setEventListener(OnAddContactOverflowEventListener eventListener){
        // Replaces any earlier listener; passing null stops forwarding.
        mEventListener = eventListener;
    }
}
