/*
 * Shows the recent chat list held by MockMSRPChatManager and turns taps, long presses and menu
 * commands into calls on the host activity (through ChatManagementListener) or on the XMPP
 * manager. The fragment registers as a chat listener in onCreateView and as a contact listener in
 * onViewCreated, and onClear removes both and drops the adapter. Change callbacks are funnelled
 * through a Handler that refreshes the adapter. On tablets the new-chat, group-chat and mark-read
 * actions sit in a bottom bar and are removed from the options menu; on phones the bar is hidden
 * and the menu carries them.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.ChatListAdapter;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatTabFragment extends Fragment implements TabAdapter, OnLanguageChangedListener, OnChatBeanDataChangedEventListener, OnContactDataChangedEventListener,
		View.OnCreateContextMenuListener {
	private static final String TAG = Log.getTagUI(ChatTabFragment.class);

	/**
	 * These command ids travel with the dialog entries and are dispatched in onSelectChatMenuItem.
	 * They must stay distinct from each other and from the join-room id.
	 */
	private static final int CONTEXTMENU_ITEM_OPENCHAT = Menu.NONE + 2000;
	private static final int CONTEXTMENU_ITEM_DELETECHAT = Menu.NONE + 2001;
	private static final int CONTEXTMENU_ITEM_LEAVECONVERSATION = Menu.NONE + 2002;
	private static final int CONTEXTMENU_ITEM_CONTACTCARD = Menu.NONE + 2003;
	private static final int CONTACT_COMMAND_JOIN_ROOM = 1021;
	protected ListView listView;
	protected ChatListAdapter chatListAdapter;
	protected ThemedAlertDialog contextMenu;
	private TextView txt_chat_null;
	/**
	 * This field is set only in onAttach when the activity implements the interface, and stays
	 * null otherwise.
	 */
	private ChatManagementListener mChatManagementListener;

	/**
	 * The Handler is created at field initialisation, so it runs on the Looper of the thread that
	 * constructs the fragment. Every message, whatever its code, only redraws the list, and it
	 * does nothing once onClear has nulled the adapter.
	 */
	private  Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "notifyDataSetChanged");
			if (chatListAdapter != null){
				chatListAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ChatManagementListener){
			mChatManagementListener = (ChatManagementListener) activity;
		}
	};

	public interface OnChatEventListener {
		void onChatEvent();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Callbacks that arrive before onViewCreated builds the adapter post a refresh that is
		// skipped, because chatListAdapter is still null.
		MockMSRPChatManager.getInstance().addChatModificationListener(this);
		View v = inflater.inflate(R.layout.chatlist_tab, container, false);

		listView = (ListView) v.findViewById(R.id.chat_tab_listview);
		txt_chat_null = (TextView) v.findViewById(R.id.txt_chat_null);
		View emptyView = v.findViewById(R.id.emptyChatList);
		// The ListView shows this view by itself whenever the adapter reports zero chats.
		listView.setEmptyView(emptyView);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter wraps the list the manager returns, and changes appear on screen when
		// notifyDataSetChanged runs.
		List<ChatBean> list = MockMSRPChatManager.getInstance().getChatListInstance();
		chatListAdapter = new ChatListAdapter(getActivity(), list);
		listView.setAdapter(chatListAdapter);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row taps are ignored while the long-press dialog is showing.
				if(!hasContextMenu()) {
					ChatBean chatBean = (ChatBean)parent.getItemAtPosition(position);
					if(chatBean instanceof GroupChatBean)
					{
						// A group chat needs a live XMPP connection; without one the user only
						// sees a toast.
						if (!ClientCommonApplication.getInstance().isXmppConnected()) {
							Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
							return;
						}
						MultiUserChat room = ((GroupChatBean)chatBean).getXmppRoom().getChat();
						// If the room is not joined, only a join request is sent and the chat is
						// not opened here. A room that is already joined opens straight away.
						if (room == null || !room.isJoined()) {
							ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(((GroupChatBean)chatBean).getSessionId());
						}
						else {
							if (mChatManagementListener != null){
								mChatManagementListener.initiateChat(chatBean);
							}
						}
					}
					else {
						if (mChatManagementListener != null){
							mChatManagementListener.initiateChat(chatBean);
						}

					}
				}
			}
		});


		// Each bar button shows its title in a toast on long press and returns false, reporting
		// the long press as not consumed.
		if(ClientCommonApplication.getInstance().isTablet())
		{
			ImageButton newSingleChatButton = (ImageButton) view.findViewById(R.id.new_chat_single);
			if (newSingleChatButton != null) {
				newSingleChatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mChatManagementListener.startNewSingleChat();
					}
				});
				newSingleChatButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						MainActivity.showTabTitleToast(v, getString(R.string.start_new_chat));
						return false;
					}
				});
			}

			Drawable newSingleChat = ResUtils.generateReusableTintedDrawable(R.drawable.action_singlechat_regular, R.color.PrimaryButton);
			newSingleChatButton.setImageDrawable(newSingleChat);

			ImageButton newGroupChatButton = (ImageButton) view.findViewById(R.id.new_chat_group);
			if (newGroupChatButton != null) {
				// Without a group chat licence, the group button is hidden rather than disabled.
				if(LicenseManager.getInstance().isGroupChatLicensed())
				{
					newGroupChatButton.setVisibility(View.VISIBLE);
					newGroupChatButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mChatManagementListener.startNewGroupChatChooser(null);
						}
					});
					newGroupChatButton.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							MainActivity.showTabTitleToast(v, getString(R.string.start_group_chat));
							return false;
						}
					});
				} else {
					newGroupChatButton.setVisibility(View.GONE);
				}
			}

			Drawable newGroupChat = ResUtils.generateReusableTintedDrawable(R.drawable.action_group_chat_regular, R.color.PrimaryButton);
			newGroupChatButton.setImageDrawable(newGroupChat);


			ImageButton readAllMessagesButton = (ImageButton) view.findViewById(R.id.mark_all_read);
			if (readAllMessagesButton != null) {
				readAllMessagesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						markAllChatsAsRead();
					}
				});
				readAllMessagesButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						MainActivity.showTabTitleToast(v, getString(R.string.mark_all_read));
						return false;
					}
				});
			}

			Drawable readAllMessages = ResUtils.generateReusableTintedDrawable(R.drawable.action_markread_regular, R.color.PrimaryButton);
			readAllMessagesButton.setImageDrawable(readAllMessages);
		}
		else {
			// Phones hide the bar, and the same actions come from the options menu instead.
			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.bottomActionBar);
			rl.setVisibility(View.GONE);
		}

		ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);

	}
	
	@Override
	public void onPause() {
		dismissContextMenu();
		super.onPause();
	}
	
	@Override
	public void onTabSelected() {
		onRefresh();
	}

	@Override
	public void onTabUnselected() {
		
	}

	@Override
	public void onClear() {
		// This undoes both listener registrations. It dereferences listView, so it needs the view
		// to have been created. Afterwards refreshes, handler messages and mark-read skip the null
		// adapter.
		MockMSRPChatManager.getInstance().removeChatModificationListener(this);
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
		chatListAdapter = null;
		listView.setAdapter(null);
	}

	@Override
	public void onRefresh() {
		if (chatListAdapter != null) {
			chatListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}

////// Menu for tablets and phones

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_manager, menu);
		menu.findItem(R.id.new_chat_single).setIcon(ResUtils.generateReusableTintedDrawable(R.drawable.action_singlechat_regular,
				ResUtils.getToolbarIconTint()));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// onCreateOptionsMenu always inflates chat_manager. Tablets remove these three items again
		// because the bar offers them, while phones lose only the group item when group chat is
		// not licensed.
		if(ClientCommonApplication.getInstance().isTablet())
		{
			menu.removeItem(R.id.new_chat_single);
			menu.removeItem(R.id.new_chat_group);
			menu.removeItem(R.id.mark_all_read);
		}
		else if(!LicenseManager.getInstance().isGroupChatLicensed()) {
			MenuItem menuItem = menu.findItem(R.id.new_chat_group);
			if(menuItem != null) {
				menu.removeItem(R.id.new_chat_group);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only mark_all_read is handled; any other item returns false, reporting it as unhandled.
		boolean xResult = false;
		if (item.getItemId() == R.id.mark_all_read){
			markAllChatsAsRead();
			xResult = true;
		}
		return xResult;
	}

	/**
	 * This updates the model, clears message notifications through the app notification manager,
	 * then redraws the list.
	 */
	private void markAllChatsAsRead() {
		MockMSRPChatManager.getInstance().markAllChatsAsRead();
		ClientCommonApplication.getInstance().getAppNotificationManager().notifyAllMessagesRead();
		if (chatListAdapter != null) {
			chatListAdapter.notifyDataSetChanged();
		}
	}

	public void onLanguageChanged() {
		if(txt_chat_null!=null) {
			txt_chat_null.setText(R.string.txt_chat_no_recent_chats);
		}
		if(chatListAdapter!=null) {
			chatListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * contextMenu keeps the last dialog built. A dismissed dialog stays referenced but counts as
	 * closed.
	 */
	protected boolean hasContextMenu() {
		return contextMenu!=null && contextMenu.isShowing();
	}

	protected void dismissContextMenu() {
		if(hasContextMenu()) {
			contextMenu.dismiss();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
		// The framework ContextMenu argument is never filled; the entries are shown in a
		// ThemedAlertDialog instead.
		if(v != listView || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			// The listener was not invoked from a long item click.
			// Don't create context menu
			return;
		}
		
		// Give haptic feedback for the long press
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
        final ChatBean chatBean = (ChatBean) listView.getItemAtPosition(info.position);

        FragmentActivity activity = this.getActivity();
        // Example: long-pressing a one-to-one chat whose contact has a room id gives four entries
        // in this order: open chat, join room, view profile, delete chat. A group chat that is not
        // joined gives only open chat and delete chat.
        if(chatBean!=null && activity!=null) {
        	// Create menu adapter with the menu entries
    		ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

    		// Non-conditional entries:
    		items.add(new DialogListItem(getString(R.string.open_chat), CONTEXTMENU_ITEM_OPENCHAT));

    		// Conditional entries (conditions described in commented rows):
            if(chatBean instanceof SingleChatBean) {

            	// If the one to one chat contact has a room of its own, offer to join it
            	if(!TextUtils.isEmpty(((SingleChatBean)chatBean).getContact().getMyRoomId())) {
            		items.add(new DialogListItem(getString(R.string.join_room), CONTACT_COMMAND_JOIN_ROOM));
            	}
            	items.add(new DialogListItem(getString(R.string.view_profile), CONTEXTMENU_ITEM_CONTACTCARD));

				items.add(new DialogListItem(getString(R.string.delete_chat), CONTEXTMENU_ITEM_DELETECHAT));
            }
            else if(chatBean instanceof GroupChatBean) {

            	// If the user is currently participating in the group conversation
            	if(((GroupChatBean)chatBean).getXmppRoom().getChat() != null
						&& ((GroupChatBean)chatBean).getXmppRoom().getChat().isJoined())
            	{
            		items.add(new DialogListItem(getString(R.string.leave_conversation),
            				CONTEXTMENU_ITEM_LEAVECONVERSATION));
            	}

				items.add(new DialogListItem(getString(R.string.delete_chat), CONTEXTMENU_ITEM_DELETECHAT));
            }
            
            final DialogListAdapter adapter = new DialogListAdapter(activity, items);

            // A plain ListView with a 1 px divider becomes the dialog's content.
            ListView list = new ListView(activity);
            list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
    		list.setDividerHeight(1);
    		list.setCacheColorHint( ContextCompat.getColor(getContext(), R.color.ContentBackground) );        
            list.setAdapter(adapter);
                
        	// Show context menu
        	ThemedAlertDialog.Builder menuBuilder =
        		new ThemedAlertDialog.Builder(activity);
        	menuBuilder
        		.setTitle(R.string.chat)
        		.setContentView(list)
        		.setCancelable(true)
        		.setCanceledOnTouchOutside(true);

        	// The dialog is stored so hasContextMenu, onPause and the row tap handler can see it
        	// and close it.
        	contextMenu = menuBuilder.build();
                        
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
					// The command id stored with the tapped entry selects the branch in
					// onSelectChatMenuItem.
					int action = adapter.getItem(index).getCommand();
					// Close the context menu before executing the action, which may open another dialog
					dismissContextMenu();
					onSelectChatMenuItem(chatBean, action);
				}
			});

        	contextMenu.show();
        }
	}

    protected void onSelectChatMenuItem(ChatBean chatBean, int item) {
    	
    	Log.started(TAG, "onSelectChatMenuItem()#started");
		// Each case matches an id added in onCreateContextMenu, so each cast follows the chat type
		// that offered the entry. An unknown id does nothing.
		switch(item) {
			case CONTEXTMENU_ITEM_OPENCHAT: {
				if(chatBean instanceof GroupChatBean)
				{
					// This follows the same rule as a row tap but without the connection check: a
					// joined room opens, otherwise only a join is requested.
					if(((GroupChatBean)chatBean).getXmppRoom().getChat() != null
							&& ((GroupChatBean)chatBean).getXmppRoom().getChat().isJoined())
					{
						if (mChatManagementListener != null){
							mChatManagementListener.initiateChat(chatBean);
						}
					}
					else {
						ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(((GroupChatBean)chatBean).getSessionId());
					}
				}
				else {
					if (mChatManagementListener != null){
						mChatManagementListener.initiateChat(chatBean);
					}

				}
				break;
			}
			
			case CONTEXTMENU_ITEM_DELETECHAT: {
				if (mChatManagementListener != null){
					mChatManagementListener.closeChatFragment(chatBean);
				}
				break;
			}

			case CONTACT_COMMAND_JOIN_ROOM: {
				SingleChatBean singleChatBean = (SingleChatBean)chatBean;
				// Joins the contact's own room by the same id whose presence made this entry
				// appear.
				ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(singleChatBean.getContact().getMyRoomId());
				break;
			}

			case CONTEXTMENU_ITEM_LEAVECONVERSATION: {
				if (mChatManagementListener != null){
					mChatManagementListener.leaveConversation((GroupChatBean)chatBean);
				}
				chatListAdapter.notifyDataSetChanged();
				break;
			}

			case CONTEXTMENU_ITEM_CONTACTCARD: {
				SingleChatBean singleChatBean = (SingleChatBean) chatBean;
				// The contact card is skipped when the fragment is detached or its activity is
				// finishing.
				if (isParentActivityAlive()) {
					((MainActivity) getActivity()).viewContactDetail(singleChatBean.getContact());
				}
				break;
			}
		}
		Log.finished(TAG, "onSelectChatMenuItem()#finished");
	}

	private boolean isParentActivityAlive() {
		return (getActivity() != null && !getActivity().isFinishing());
	}
	
	@Override
	public void onContactDataChanged() {
		notifyAdapterForDataChangeFromBackground();
	}

	@Override
	public void onAddressBookLoaded() {
		notifyAdapterForDataChangeFromBackground();
	}

	@Override
	public void onChatBeanDataChanged() {
		notifyAdapterForDataChangeFromBackground();
	}
	
	@Override
	public void onScreenSharingInfoReceived(ChatBean chatBean) {
		Log.d(TAG, "[screen-sharing] onScreenSharingInfoReceived " + chatBean.getSessionId());
		notifyAdapterForDataChangeFromBackground();
	}

	/**
	 * Every data-change callback ends here. Sending a message instead of touching the adapter
	 * moves the redraw onto the handler's thread. handleMessage never reads the code 2.
	 */
	private void notifyAdapterForDataChangeFromBackground() 
	{
		Log.d(TAG, "onChatBeanDataChanged");
		handler.sendEmptyMessage(2);
	}

	public void onSelectChat(ChatBean chatBean) {
		// Row selection is applied only on tablets; on phones this method and onRemoveSelection do
		// nothing.
		if(ClientCommonApplication.getInstance().isTablet()) {
			if (chatListAdapter != null) {
				chatListAdapter.onSelectChat(chatBean);
			}
		}
	}

	public void onRemoveSelection() {
		if(ClientCommonApplication.getInstance().isTablet()) {
			if (chatListAdapter != null) {
				chatListAdapter.removeSelection();
			}
		}
	}

	/**
	 * Has the same effect as onRefresh: it redraws the list if the adapter still exists.
	 */
	public void refreshChatList()
	{
		if (chatListAdapter != null){
			chatListAdapter.notifyDataSetChanged();
		}
	}

}
