/*
 * Hosts a rooms tab that swaps between a my-room child fragment and a room-search child fragment
 * inside the content layout. The switcher bar reports a chosen filter code to onFilterChanged,
 * which posts it to a PauseHandler. processMessage then detaches the other child and adds or
 * reattaches the chosen one through the child fragment manager. Configuration decides the starting
 * filter and which filter buttons stay visible. Own-room join and leave events, language changes
 * and guest requests go to the my-room child when it exists, and the options menu is built from
 * whichever child is attached.
 */
package com.welmelin.android.common.tab;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.MyRoomFragment;
import com.belrito.android.common.fragments.SearchRoomsFragment;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnOwnRoomEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.view.RoomTypeSwitcherBar;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomsTabFragment extends Fragment implements TabAdapter, OnLanguageChangedListener, View.OnCreateContextMenuListener, OnFilterChangeEventListener, OnOwnRoomEventListener {

    private static final String TAG = Log.getTagUI(RoomsTabFragment.class);

    public static final String ROOMS_FRAGMENT = "ROOMS_FRAGMENT";
    public static final String MY_ROOM_FRAGMENT = "MY_ROOM_FRAGMENT";

    protected ThemedAlertDialog contextMenu;
    /**
     * Set in onViewCreated. processMessage ignores filter messages until then, so no child
     * transaction runs before the view and its content container exist.
     */
    private boolean isInitialized;

    private RoomTypeSwitcherBar roomTypeSwitcherBar;

    // content view
    private RelativeLayout content;

    private UCConfiguration ucConfiguration;

    /**
     * Filter changes pass through this handler rather than running straight from the bar's
     * callback. onResume resumes it and onPause pauses it, which ties the child transactions to
     * those lifecycle calls.
     */
    private PauseHandler handler = new PauseHandler() {
        @Override
        protected boolean storeMessage(Message message) {
            // Answers true for every message, whatever its what code.
            return true;
        }

        @Override
        protected void processMessage(Message message) {

            // Both checks guard the commit: a missing or finishing activity, or a fragment whose
            // view has not been created yet, gets no child transaction.
            if (isParentActivityAlive() && isInitialized) {

                final FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                switch (message.what) {
                    // The what code is the filter value from onFilterChanged, and 16 selects my
                    // room. The search child is detached in its own committed transaction before
                    // this one adds or reattaches my room, so the two children do not share the
                    // content area.
                    case 16: // my room filter
                    	detachRooms();
                        MyRoomFragment myRoom = getMyRoom();
                        // The first visit creates and tags the fragment. Later visits find the
                        // same instance again by MY_ROOM_FRAGMENT and reattach it instead of
                        // making a new one.
                        if (myRoom == null) {
                        	myRoom = new MyRoomFragment();
                            ft =  ft.add(R.id.content, myRoom, MY_ROOM_FRAGMENT);
                        }
                        else { 
                           ft = ft.attach(myRoom);
                        }
                        ft.commit();
                        break;
                    // 32 selects the room search, with the same steps as above and the roles
                    // swapped. Any other code matches no case, and the transaction begun above is
                    // never committed.
                    case 32: // rooms filter
                    	detachMyRoom();
                        SearchRoomsFragment rooms = getRooms();
                        if (rooms == null) {
                        	rooms = new SearchRoomsFragment();
                            ft = ft.add(R.id.content, rooms, ROOMS_FRAGMENT);
                        }
                        else {
                           ft = ft.attach(rooms);
                        }
                        ft.commit();
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        MockMSRPChatManager.getInstance().removeOwnRoomListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.rooms_landing_tab, container, false);
        content = (RelativeLayout) v.findViewById(R.id.content);
        roomTypeSwitcherBar = (RoomTypeSwitcherBar) v.findViewById(R.id.room_type_switcher_bar);
        roomTypeSwitcherBar.setFilterChangedListener(this);
        
        // Configuration is read on each view creation. With my room enabled the bar starts on 16;
        // otherwise, with project rooms enabled, it starts on 32; if neither is enabled, no filter
        // is set here.
        ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
        if (ucConfiguration.isMyRoomEnabled()) {
            roomTypeSwitcherBar.setCurrentFilter(16);
        }
        else if (ucConfiguration.areProjectRoomsEnabled()) {
            roomTypeSwitcherBar.setCurrentFilter(32);
        }
        
        // Both conditions reduce to "not both enabled": the my-room button is hidden unless my
        // room and project rooms are both on, and the next check hides the rooms button by the
        // same rule. Example: my room on and project rooms off gives a start filter of 16 with
        // both buttons hidden, so the bar offers no choice.
        if (!ucConfiguration.isMyRoomEnabled() || (ucConfiguration.isMyRoomEnabled() && !ucConfiguration.areProjectRoomsEnabled())) {
            roomTypeSwitcherBar.hideMyRoomFilter();
        }
        if (!ucConfiguration.areProjectRoomsEnabled() || (ucConfiguration.isMyRoomEnabled() == false && ucConfiguration.areProjectRoomsEnabled() == true)) {
            roomTypeSwitcherBar.hideRoomsFilter();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // From here on, processMessage may run child transactions. The listener added here is
        // removed in onDestroy.
        isInitialized = true;
        MockMSRPChatManager.getInstance().addOwnRoomListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.resume();
    }

    @Override
    public void onPause() {
        // The dialog is closed before the handler pauses, so none stays on screen over a paused
        // tab.
        dismissContextMenu();
        handler.pause();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each menu is inflated only for a child that exists and is attached. Because
        // processMessage detaches the other child first, normally only one of the two menus is
        // added.
        if (getMyRoom() != null && !getMyRoom().isDetached()) {
            inflater.inflate(R.menu.my_room_menu, menu);
        }

        if (getRooms() != null && !getRooms().isDetached()) {
            inflater.inflate(R.menu.search_rooms_menu, menu);

            // The refresh icon is tinted to the toolbar tint before the search child syncs its
            // refresh button state.
            menu.findItem(R.id.refresh)
                   .setIcon(ResUtils.generateReusableTintedDrawable(R.drawable.action_refresh_regular, ResUtils.getToolbarIconTint()));
            getRooms().setRefreshActionButtonState();
        }
        
        
        
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onTabSelected() {
    	/**
    	 * See if this dude has myRoom enabled. If so join own room and see the result of operation
    	 */
    	final ClientCommonApplication app = ClientCommonApplication.getInstance();
    	final UCConfiguration config = app.getUCConfiguration();
    	
    	// On a tablet with the own room already joined and a matching chat found, the chat opens
    	// directly and the method returns without a join. In every other case the XMPP manager is
    	// asked to join the own room, including when the activity cannot manage chats or no chat
    	// matches the room id.
    	if (config.isMyRoomEnabled()) {
    		String myRoomURI = MockMSRPChatManager.getInstance().getOwnRoomId();
    		MultiUserChat ownRoom =  app.getXmppManager().getRoom(myRoomURI);
    		
    		/*
    		 * If own room is already joined, we have the data and just lauch the chat screen
    		 */
    		if (ownRoom != null && ownRoom.isJoined() && app.isTablet()) {
    			FragmentActivity act = getActivity();
        		if (act != null && !act.isFinishing() && act instanceof ChatManagementListener) {
        			// Looks the chat up by the same URI used to fetch the room. A null result
        			// falls through to joinOwnRoom below.
        			ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(myRoomURI);
        			if (chatBean != null) {
        				((ChatManagementListener)act).initiateChat(chatBean);
        				return;
        			}
        		}
    		}
    		
    		/*
			 * Make sure we get XMPP manager to try to join the own room if required. Than notification is given to us
			 * from XMPP manager if this operation was a failure or success
			 */
			app.getXmppManager().joinOwnRoom();
    	}
	}

    @Override
	public void onTabUnselected() {
	}

    @Override
	public void onClear() {
	}

    @Override
	public void onRefresh() {
	}

    @Override
	public void onChangeViewOrientation(int newOrientation) {
	}
    
    /**
     * Switches to the My Room filter if My Room is enabled, otherwise does nothing.
     */
    public void switchToMyRoom() {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
        // The null check on the bar covers calls made before onCreateView has built it.
        if (roomTypeSwitcherBar != null && ucConfiguration != null && ucConfiguration.isMyRoomEnabled()) {
        	roomTypeSwitcherBar.setCurrentFilter(16);
        }
    }

    protected boolean hasContextMenu() {
        // True only while a dialog exists and is on screen, so dismissContextMenu leaves a missing
        // or already closed dialog alone.
        return contextMenu != null && contextMenu.isShowing();
    }

    protected void dismissContextMenu() {
        if (hasContextMenu()) {
            contextMenu.dismiss();
        }
    }

    @Override
    public void onFilterChanged(int oldFilter, int newFilter) {
        // The new filter code becomes the message's what value; the old filter is not used.
        handler.sendEmptyMessage(newFilter);
    }

    private MyRoomFragment getMyRoom() {
        // Null when the my-room child has never been added. A detached child is still found by its
        // tag.
        return ((MyRoomFragment) getChildFragmentManager().findFragmentByTag(MY_ROOM_FRAGMENT));
    }

    private void detachMyRoom() {
		final FragmentManager fm = getChildFragmentManager();
		final Fragment myRoomFragment = fm.findFragmentByTag(MY_ROOM_FRAGMENT);

		// Skips the commit when the child was never added or is already detached, so repeated
		// switches to the same filter queue no extra detach transactions.
		if (myRoomFragment != null && !myRoomFragment.isDetached()) {
			final FragmentTransaction ft = fm.beginTransaction();
			ft.detach(myRoomFragment).commit();
		}
	}

    private SearchRoomsFragment getRooms() {
        return (SearchRoomsFragment) getChildFragmentManager().findFragmentByTag(ROOMS_FRAGMENT);
    }

    private void detachRooms() {
		final FragmentManager fm = getChildFragmentManager();
		final Fragment roomsFragment = fm.findFragmentByTag(ROOMS_FRAGMENT);

		// Same guard as detachMyRoom, applied to the search child.
		if (roomsFragment != null && !roomsFragment.isDetached()) {
			final FragmentTransaction ft = fm.beginTransaction();
			ft.detach(roomsFragment).commit();
		}
	}

    private boolean isParentActivityAlive() {
        // Checked before committing child transactions and before casting the activity in the
        // own-room callbacks.
        return getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void onLanguageChanged() {
        // Only the my-room child is told; the search child gets no notice here.
        MyRoomFragment fragment = getMyRoom();
        if (fragment != null) {
            fragment.onLanguageChanged();
        }
    }

    @Override
    public void onOwnRoomJoined(GroupChatBean chatBean) {
        // The event reaches the my-room child only if it has been created. The activity's rooms
        // tab is refreshed either way, as long as the activity is a live MainActivity.
        MyRoomFragment myRoomFragment = getMyRoom();
        if (myRoomFragment != null) {
            myRoomFragment.onRoomJoined(chatBean);
        }

        if (isParentActivityAlive() && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).updateRoomsTab();
        }
    }

    @Override
    public void onOwnRoomLeft() {
        // Mirrors onOwnRoomJoined for a room that was left.
        MyRoomFragment myRoomFragment = getMyRoom();
        if (myRoomFragment != null) {
            myRoomFragment.onRoomLeft();
        }

        if (isParentActivityAlive() && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).updateRoomsTab();
        }
    }
    
    public void onGuestClientRequestReceived(GuestIQ iqe) {
        MyRoomFragment myRoomFragment = getMyRoom();
        // Unlike the other forwarders, this one also requires the child to be added, so a detached
        // my-room fragment does not receive the request.
        if (myRoomFragment != null && myRoomFragment.isAdded()) {
            myRoomFragment.onGuestClientRequestReceived(iqe);
        }
    }
    
    public interface OnChatEventListener {
        public void onChatEvent();
    }

}
