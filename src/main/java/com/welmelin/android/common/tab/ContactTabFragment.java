/*
 * Drives a contacts screen that shows one of three lists, picked through a filter spinner: an XMPP
 * buddy roster, a local address book list or a directory search list. The roster is grouped when
 * there is no search text and flat while filtering by text. Text typed into a SearchView is stored
 * in mSearchViewText, and onQueryTextChange sends it to searchBuddies while the buddy layout is
 * showing and to search otherwise. search starts a LocalSearchTask in the background plus a cached
 * or remote directory query whose results come back through onSearchCompleted; work from other
 * threads reaches the views through runOnUiThreadIfAttached or AsyncTask.onPostExecute. Long
 * presses open dialog menus whose commands are dispatched by onSelectContactMenuItem and
 * onSelectSearchResultMenuItem, and on tablets a bottom bar with an add-contact overflow fragment
 * replaces the toolbar search and add items.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.internal.widget.TintImageView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnCloseListener;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.ContactFilterAdapter;
import com.belrito.android.common.adapter.ContactListAdapter;
import com.belrito.android.common.adapter.ContactListExpandableAdapter;
import com.belrito.android.common.adapter.ContactListExpandableAdapter.GroupEventListener;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.DirectoryListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.LocalContactsManager;
import com.belrito.android.common.fragments.AddContactOverflowFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.ContactFilterItem;
import com.belrito.android.common.view.ContactFilterSpinner;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactTabFragment extends ContactTabBase implements OnLanguageChangedListener,
		OnCreateContextMenuListener, DirectoryContactsSearchListener,
		GroupEventListener, OnQueryTextListener, OnAddContactOverflowEventListener {
	
	/**
	 * Reads local contacts on a worker thread and stores them in the shared localContactsList
	 * field, then redraws on the UI thread through showList with the same query string it was
	 * given.
	 */
	private class LocalSearchTask extends AsyncTask<String, Void, String> {
		/*
		 * Searches the local contacts off the UI thread.
		 */

		@Override
		protected String doInBackground(String... searchStr) {
			Log.d(TAG, "LocalSearchTask::doInBackground");
			
			String str = searchStr[0];
			// Without contacts permission the field is left as it was, so showList displays
			// whatever list was loaded before, which starts out empty.
			if(ClientCommonApplication.getInstance().getPermissionManager().hasContactsPermissions()){
				localContactsList = localContactsManager.populateLocalContacts(str);
			}
			// The query is returned unchanged so that onPostExecute receives it and can pass it on
			// to showList.
			return str;
		}

		@Override
		protected void onPostExecute(String searchString) {
			Log.d(TAG, "LocalSearchTask::onPostExecute");
			// onPostExecute runs on the UI thread, so showList can update adapters and views
			// directly.
			showList(searchString);
		}
	}

	/**
	 * Must be implemented by the hosting activity; onAttach enforces this with a cast, and
	 * onStartChat forwards every chat request to it.
	 */
	public interface OnStartChatEventListener {
		public void onStartChatEvent(AbstractContact contact);
	}

	/**
	 * Ids carried by the filter spinner items, matched in the selection listener and in
	 * getDefaultFilterId. They are not the values stored in currentFilter, which uses 0, 1 and 2
	 * instead.
	 */
	public static final int FILTER_ALL = 1;
	public static final int FILTER_GLOBAL = 2;
	public static final int FILTER_LOCAL = 4;
	public static final int FILTER_ONLINE = 8;
	
	/**
	 * STATE_INCALL_CONTACT_CHOOSER suppresses the contact context dialog and hides the add-contact
	 * toolbar item. It is set from MainActivity.isModeChooser in onCreate and later through
	 * updateState.
	 */
	private static final int STATE_DEFAULT = 1;
	private static final int STATE_INCALL_CONTACT_CHOOSER = 3;
	
	private static final String TAG = Log.getTagUI(ContactTabFragment.class);
	
	private int currentState = STATE_DEFAULT;

	private TextView contactsEmptyText;
	private TextView directoryEmptyText;
	private TextView progressMessage;
	private TextView noMatchesMessage;	
	private TextView minLettersErrorTextView;
	private LinearLayout progressBarWidget;

	private ExpandableListView contactListExpandableView;
	private ListView contactListView;
	private ListView directoryListView;
	private RelativeLayout directoryContactsLayout;
	private ListView localContactsListView;
	private RelativeLayout localContactsLayout;	

	private ContactFilterSpinner mContactFilterSpinner;
	private ContactFilterAdapter mContactFilterAdapter;
	private ContactListExpandableAdapter mContactListExpandableAdapter = null;
	private ContactListAdapter mContactListAdapter = null;
	private DirectoryListAdapter directoryListAdapter = null;
	private DirectoryListAdapter localContactsListAdapter = null;
	private RelativeLayout buddiesLayout;
	private View searchSeparator;
	private RelativeLayout addContactMenuOverflow;
	private ViewContactDetailsListener mContactDetailsListener;
	private SearchView mSearchView;
	private ImageButton mSearchButton;

	/**
	 * When true, refreshBuddyList strips offline contacts from the roster, from favorites and from
	 * every group before handing them to the adapter. The Online filter sets it and the All filter
	 * clears it.
	 */
	private boolean mOnlineContactsFiltered;
	private LinearLayout focusPool;

	/**
	 * Latest directory search result. onSearchCompleted replaces it wholesale, every new search
	 * clears it, and showList sorts it in place.
	 */
	private ArrayList<ContactInfo> directoryData = new ArrayList<ContactInfo>();
	/**
	 * Written by LocalSearchTask on its worker thread and read by showList after onPostExecute.
	 */
	private ArrayList<ContactInfo> localContactsList = new ArrayList<ContactInfo>();
	/**
	 * Held while contacts are read from the XMPP contact manager in refreshBuddyList and
	 * searchBuddies, so those reads do not interleave. The UI updates they post run after the lock
	 * is released.
	 */
	private Object contactMutex = new Object();
	/**
	 * Query of the last search that started a new lookup. search compares against it to skip
	 * repeating a lookup for the same non-empty text, and onSearchFailed completes the search
	 * under this string.
	 */
	private String lastsearchstr = "";
	/**
	 * One-shot request from refreshContactList: the next UI update in refreshBuddyList expands all
	 * groups and then resets this flag to false.
	 */
	private boolean shouldExpandGroups;
	/**
	 * Selected list mode as set by the spinner: 0 for the buddy roster, 1 for the directory
	 * (compared against FILTER_ALL) and 2 for the local address book (compared against
	 * FILTER_GLOBAL).
	 */
	int currentFilter = 0;
	/**
	 * False from the start of a search until onSearchCompleted runs. While it is false, showList
	 * keeps the no-match message hidden in directory mode, so an empty list is not reported as
	 * having no results too early.
	 */
	private boolean isDirectorySearchCompleted = false;
	private LocalContactsManager localContactsManager = new LocalContactsManager(ClientCommonApplication.getInstance());
	private OnStartChatEventListener ownerActivity = null;
	/**
	 * Current query text and the single source for every search. onResume and onPrepareOptionsMenu
	 * use it to restore the search view, and onSelectContact uses it to choose between the grouped
	 * and flat adapters.
	 */
	private String mSearchViewText = "";
	private RelativeLayout mBottomBarLayout;
	/**
	 * Tag under which the tablet add-contact overflow fragment is added and looked up, so
	 * toggling, hiding and removing all act on the same instance.
	 */
	private String MENU_OVERFLOW_FRAGMENT_CONTACTTAB = "MENU_OVERFLOW_FRAGMENT_CONTACTTAB";
	/**
	 * Spinner position of the default filter. populateContactFilter recomputes it each time the
	 * filter list is built, which replaces the value set in the constructor.
	 */
	private int defaultFilterListIndex;
	
	public ContactTabFragment() {
		super();
		this.defaultFilterListIndex = 1;
	}
	
	@Override
	protected int onGetLayoutResId() {
		return R.layout.contactnogroup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The hosting activity must be a MainActivity, since the cast throws ClassCastException
		// otherwise. That activity then receives every contact-detail request.
		MainActivity mainActivity = (MainActivity) getActivity();
		mContactDetailsListener = mainActivity;
		
		// Starting in chooser mode hides the contact context menu and the add-contact item from
		// the very first menu build.
		if(mainActivity.isModeChooser()) {
			currentState = STATE_INCALL_CONTACT_CHOOSER;
		} else {
			currentState = STATE_DEFAULT;
		}
				
		// Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Rethrown with a readable message, so an activity that does not implement
			// OnStartChatEventListener fails at attach time rather than when a chat is first
			// started.
			ownerActivity = (OnStartChatEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChatEventListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the view in its loading state: the progress bar and loading message are visible,
		// the no-match and minimum-letters texts are hidden, and the directory and local layouts
		// are hidden further below.
		View view = inflater.inflate(onGetLayoutResId(), container, false);
		// Focus pool, handed to the base class through getFocusPool().
		focusPool = (LinearLayout)view.findViewById(R.id.focusPool);
		progressBarWidget = (LinearLayout)view.findViewById(R.id.progressbarwidget);
		progressBarWidget.setVisibility(View.VISIBLE);
		progressMessage = (TextView)view.findViewById(R.id.progressmessage);
		progressMessage.setText(R.string.loadingcontacts);
		progressMessage.setVisibility(View.VISIBLE);
		noMatchesMessage = (TextView)view.findViewById(R.id.noMatchesMessage);
		noMatchesMessage.setVisibility(View.GONE);
		
		minLettersErrorTextView = (TextView)view.findViewById(R.id.min_letters_error_text_view);
		minLettersErrorTextView.setVisibility(View.GONE);
		
		// Fills in the minimum-letters text now, so it is ready when showMinLettersErrorIfNeeded
		// makes it visible.
		setMinLettersErrorStringInView();
		
		buddiesLayout = (RelativeLayout)view.findViewById(R.id.contactsLayout);
		contactListView = (ListView)view.findViewById(R.id.contactListView);
		contactListView.setOnCreateContextMenuListener(this);		
		// Clicks on the flat roster open contact details. A click is ignored while hasContextMenu
		// returns true, and rows that are not AbstractContact instances are skipped.
		contactListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideKeyboard();
				if (!hasContextMenu()) {
					Object object = mContactListAdapter.getItem(position);
					if (object instanceof AbstractContact) {
						AbstractContact contact = (AbstractContact) object;
						if (contact != null) {
							viewContactDetail(contact);
						}
					}
				}
			}
			
		});
		
		// Grouped roster used while no search text is entered. Its child clicks and long presses
		// reach this class through the GroupEventListener callbacks onChildClick and
		// onChildContext.
		contactListExpandableView = (ExpandableListView)view.findViewById(R.id.contactExpandableListView); 
		contactListExpandableView.setItemsCanFocus(true);
		
		// populateContactFilter also sets defaultFilterListIndex, so it has to run before
		// setSelection below.
		mContactFilterAdapter = new ContactFilterAdapter(
				getActivity(), populateContactFilter());
		
		mContactFilterSpinner = (ContactFilterSpinner) view.findViewById(R.id.contactFilterSpinner);
		mContactFilterSpinner.setAdapter(mContactFilterAdapter);
		mContactFilterSpinner.setSelection(defaultFilterListIndex);
		
		// Maps the chosen item id to currentFilter and to the layout to show. Example: choosing
		// Directory (FILTER_GLOBAL) sets currentFilter to 1, which showContacts matches against
		// FILTER_ALL, so the directory layout is shown. Choosing Local (FILTER_LOCAL) sets 2,
		// which matches FILTER_GLOBAL, so the local layout is shown.
		mContactFilterSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
				int position, long id) {
				// Marks the chosen row in the adapter. The minimum-letters error is hidden on
				// every filter change and checked again by the next showList.
				mContactFilterAdapter.checkItem(position);
				Object selectedObj = mContactFilterAdapter.getItem(position);
				
				if(selectedObj instanceof ContactFilterItem) {
					ContactFilterItem selectedFilterItem = (ContactFilterItem) selectedObj;
					minLettersErrorTextView.setVisibility(View.GONE);
					
					switch (selectedFilterItem.getItemId()) {
						// All and Online both use mode 0 and differ only in
						// mOnlineContactsFiltered, which refreshBuddyList reads.
						case FILTER_ALL:
							currentFilter = 0;
							mOnlineContactsFiltered = false;
							showBuddies();
							break;
						case FILTER_GLOBAL:
							currentFilter = 1;
							showContacts();
							break;
						case FILTER_LOCAL:
							currentFilter = 2;
							showContacts();
							break;
						case FILTER_ONLINE:
							currentFilter = 0;
							mOnlineContactsFiltered = true;
							showBuddies();
							break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		directoryContactsLayout = (RelativeLayout)view.findViewById(R.id.directoryLayout);
		directoryContactsLayout.setVisibility(View.GONE);
		
		directoryListView = (ListView)view.findViewById(R.id.directoryListView);
		directoryListView.setOnCreateContextMenuListener(this);
		
		// Shared by the directory and local lists. It reads the row through the AdapterView, so it
		// works with whichever adapter is attached.
		OnItemClickListener contactClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
				hideKeyboard();
				if (!hasContextMenu()) {
					Object object = adapter.getItemAtPosition(position);
					if (object instanceof ContactInfo) {
						ContactInfo listDataEntry = (ContactInfo) object;
						if (listDataEntry != null) {
							viewDirectoryContactDetail(listDataEntry);
						}
					}
				}
			}
			
		};
			
		directoryListView.setOnItemClickListener(contactClickListener);
		
		localContactsLayout = (RelativeLayout)view.findViewById(R.id.localLayout);
		localContactsLayout.setVisibility(View.GONE);
		
		localContactsListView = (ListView)view.findViewById(R.id.localListView);
		localContactsListView.setOnCreateContextMenuListener(this);
		localContactsListView.setOnItemClickListener(contactClickListener);
		
		View emptyLocalView = view.findViewById(R.id.emptyLocalContacts);
		localContactsListView.setEmptyView(emptyLocalView);
		
		// The grouped and flat roster views share one empty view.
		View emptyContactView = view.findViewById(R.id.emptyContacts);
		contactListExpandableView.setEmptyView(emptyContactView);
		contactListView.setEmptyView(emptyContactView);
		
		View emptyDirectoryView = view.findViewById(R.id.emptyDirectory);
		directoryListView.setEmptyView(emptyDirectoryView);
		
		contactsEmptyText = (TextView)view.findViewById(R.id.contactsEmptyText);
		// Kept INVISIBLE until refreshBuddyList finds the roster empty while the buddy layout is
		// showing.
		contactsEmptyText.setVisibility(View.INVISIBLE);
		
		directoryEmptyText = (TextView)view.findViewById(R.id.directoryEmptyText);
		
		return view;
	}
	
	/**
	 * These GroupEventListener callbacks let the adapter's group headers drive expansion and
	 * collapse of the list view.
	 */
	@Override
	public void onCollapseGroup(int groupPosition) {
		contactListExpandableView.collapseGroup(groupPosition);
	}
	
	@Override
	public void onExpandGroup(int groupPosition) {
		contactListExpandableView.expandGroup(groupPosition);
	}
	
	/**
	 * Returns true only when a contact was opened. Clicks are ignored while a context dialog is
	 * open or when the child is not an AbstractContact.
	 */
	@Override
	public boolean onChildClick(int groupPosition, int childPosition) {
		boolean handled = false;
		hideKeyboard();
		if (!hasContextMenu()) {
			Object object = mContactListExpandableAdapter.getChild(groupPosition, childPosition);
			if (object instanceof AbstractContact) {
				AbstractContact contact = (AbstractContact) object;
				if (contact != null) {
					viewContactDetail(contact);
					handled = true;
				}
			}
		}
		
		return handled;
	}
	
	/**
	 * Long press on a roster child, reported by the adapter. It builds the same dialog as the
	 * ExpandableListView branch of onCreateContextMenu.
	 */
	@Override
	public void onChildContext(int groupPosition, int childPosition) {
		if(mContactListExpandableAdapter != null)
		{
			Object contact = mContactListExpandableAdapter.getChild(groupPosition, childPosition);
			if(contact != null && contact instanceof AbstractContact)
			{
				Log.v(TAG, "onCreateContextMenu contact=" + ((AbstractContact)contact).getSipUri());
				onCreateContactContextMenu((AbstractContact)contact);
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		contactHandler.sendEmptyMessageDelayed(1, 100);
		
		// Tablets use a SearchView from the layout and a bottom bar with search and add buttons.
		// Phones hide that bar and get their SearchView from the toolbar in onCreateOptionsMenu.
		if (isTablet()){
			searchSeparator = view.findViewById(R.id.search_separator);
			mSearchView = (SearchView) view.findViewById(R.id.searchView);
			if(mSearchView != null) {
				mSearchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
				mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				mSearchView.setOnQueryTextListener(this);
				mSearchView.setFocusable(true);
				mSearchView.setFocusableInTouchMode(true);
				mSearchView.setOnCloseListener(new OnCloseListener() {
					@Override
					public boolean onClose() {
						// Closing the search brings the bottom bar back. Returning false lets the
						// SearchView run its default close handling.
						hideSearchView();
						showBottomBar();
						return false;
					}
				});
			}
			
			mBottomBarLayout = (RelativeLayout)view.findViewById(R.id.add_contact_bar_tablet);	
			
			mSearchButton = (ImageButton) mBottomBarLayout.findViewById(R.id.search_button);
			if(mSearchButton != null){
				// Opening search swaps the bottom bar out for the search view.
				mSearchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						expandSearchView();
						hideBottomBar();
					}
				});
			}
			Drawable mSearch = ResUtils.generateReusableTintedDrawable(R.drawable.action_search_regular,
					R.color.PrimaryButton);
			mSearchButton.setImageDrawable(mSearch);
			// Container behind the overflow fragment. A click on it removes the fragment, so
			// tapping outside the menu dismisses it.
			addContactMenuOverflow = (RelativeLayout) view.findViewById(R.id.addContactMenuOverflow);
			addContactMenuOverflow.setVisibility(View.GONE);
			addContactMenuOverflow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeMenuOverflowFragment();
				}
			});

			ImageButton addContactButton = (ImageButton) view.findViewById(R.id.add_contact_bottom_bar);
			if(addContactButton != null){
				addContactButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without XMPP the only option is a local contact, so the system contact
						// editor opens directly. With XMPP the overflow fragment is created on the
						// first tap and then shown or hidden on each later tap, and its
						// container's visibility is kept in step.
						if(!ClientCommonApplication.getInstance().isXmppEnabled()) {
							startActivity(generateAddLocalContactIntent());
						} else {
							FragmentManager fm = getActivity().getSupportFragmentManager();
							Fragment f = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_CONTACTTAB);
							if (f == null) { // add fragment
								FragmentTransaction ft = fm.beginTransaction();
								f = new AddContactOverflowFragment();
								((AddContactOverflowFragment)f).setEventListener(ContactTabFragment.this);
								ft.add(R.id.addContactMenuOverflowContainer, f, MENU_OVERFLOW_FRAGMENT_CONTACTTAB);
								ft.commit();
								addContactMenuOverflow.setVisibility(View.VISIBLE);
							} else { // show/hide fragment
								FragmentTransaction ft = fm.beginTransaction();
								if (f.isHidden()) {
									ft.show(f);
									addContactMenuOverflow.setVisibility(View.VISIBLE);
								} else {
									ft.hide(f);
									addContactMenuOverflow.setVisibility(View.GONE);
								}
								ft.commit();						
							}
						}
					}
				});
				// A long press shows the button's label as a toast. Returning false leaves the
				// event unconsumed.
				addContactButton.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						MainActivity.showTabTitleToast(v, getString(R.string.add_contact));
						return false;
					}
				});
				Drawable addContact = ResUtils.generateReusableTintedDrawable(R.drawable.action_add_regular,
						R.color.PrimaryButton);
				addContactButton.setImageDrawable(addContact);
			}
		} else {
			// hide bottom bar on phone
			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.add_contact_bar_tablet);
			rl.setVisibility(View.GONE);
		}
		
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause() {
		// On pause the overflow menu is discarded entirely, so after resume the add button starts
		// with no fragment and creates a new one.
		removeMenuOverflowFragment();
		hideKeyboard();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// On phones the toolbar SearchView is brought back in line with mSearchViewText: it opens
		// with the saved query if there is one and collapses otherwise. A search then runs; if the
		// query equals lastsearchstr and is non-empty, it only redraws the list.
		if(!isTablet()) {
			if(!StringUtils.isEmpty(mSearchViewText)) {
				expandSearchView();
			} else {
				collapseSearchView();
			}
		}
	
		search();		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onRefresh();
	}
	
	private void viewContactDetail(AbstractContact contact) {
		mContactDetailsListener.viewContactDetail(contact);
	}
	
	private void viewDirectoryContactDetail(ContactInfo listDataEntry) {
		mContactDetailsListener.viewDirectoryContactDetail(listDataEntry);
	}
	
	/**
	 * Toggles the favorite status of an ExtendedContact. It flips the flag, adds the contact to or
	 * removes it from the address book's favorites group, sends the edited group and notifies
	 * listeners. With no XMPP connection only a connection-lost toast is shown, and a connected
	 * contact of another type is left unchanged.
	 */
	private void switchContactFavorite(AbstractContact contact) {
		// Switch contact is favorite
		if (ClientCommonApplication.getInstance().isXmppConnected() && contact instanceof ExtendedContact) {
			ExtendedContact extContact = (ExtendedContact) contact;
			Addressbook addressbook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
			Group favorites = addressbook.getFavorites();
			boolean favorite = extContact.isFavorite();
			// The old value decides the group change: a contact that was a favorite is removed,
			// otherwise it is added.
			extContact.setFavorite(!favorite);
			if (favorite) {
				favorites.removeContact(extContact);
			} else {
				favorites.addContact(extContact);
			}
			// The edited favorites group is sent through the XMPP manager before listeners are
			// told that contact data changed.
			ClientCommonApplication.getInstance().getXmppManager().editGroup(favorites, addressbook);
			ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();

		} else if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Chat requests go to the host activity captured in onAttach.
	 */
	@Override
	protected void onStartChat(final AbstractContact contact) {
		ownerActivity.onStartChatEvent(contact);
	}
	
	@Override
	protected void onInitControls() {
		Log.started(TAG, "onInitControls()#started");
		Log.finished(TAG, "onInitControls()#finished");
	}
	
	/**
	 * Detaches both roster adapters and the context-menu and query listeners, so the list views
	 * and SearchView stop calling into this fragment. Because the adapter fields are null, the
	 * next refreshBuddyList or searchBuddies creates new adapters.
	 */
	@Override
	public void onClear() {
		Log.started(TAG, "onClear()#started");

		super.onClear();
		
		mContactListExpandableAdapter = null;
		contactListExpandableView.setAdapter(mContactListExpandableAdapter);
		
		if(mSearchView != null) {
			mSearchView.setOnQueryTextListener(null);
			mSearchView.setOnCloseListener(null);
		}
		
		if(directoryListView != null)
			directoryListView.setOnCreateContextMenuListener(null);
		if(localContactsListView != null)
			localContactsListView.setOnCreateContextMenuListener(null);
		
		mContactListAdapter = null;
		contactListView.setAdapter(mContactListAdapter);	
		contactListView.setOnCreateContextMenuListener(null);
		
		Log.finished(TAG, "onClear()#finished");
	}
		
	/**
	 * Redraws the roster for the current query. With expandGroups true and an empty query, the
	 * next grouped refresh expands every group.
	 */
	@Override
	protected void refreshContactList(boolean expandGroups) {
		shouldExpandGroups = expandGroups;
		searchBuddies(mSearchViewText);
	}
	
	/**
	 * Reads contacts, favorites and groups from the XMPP contact manager under contactMutex, then
	 * builds the grouped roster on the UI thread. The first call creates the adapter and expands
	 * all groups; later calls update it only when XMPP is enabled.
	 */
	private void refreshBuddyList() {
		Log.started(TAG, "refreshBuddyList()#started");
		synchronized (contactMutex) {
			// userGroups is a fresh ArrayList copy of the address book's group list, so the posted
			// Runnable works on a list this method owns.
			final List<Group> userGroups = new ArrayList<Group>();
			final List<AbstractContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getContacts();
			final Group favorites = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getFavorites();
			userGroups.addAll(ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getGroupList());
			// Adapter and view changes happen on the UI thread. The lists captured above are
			// final, so the Runnable can still use them after the lock is released.
			runOnUiThreadIfAttached(new Runnable() {						
				@Override
				public void run() {
					List<AbstractContact> filteredContacts = contacts;
					Group filteredFavorites = favorites;
					List<Group> filteredGroups = userGroups;
					
					// Filtering works on copies and new Group objects, so the contact manager's
					// own lists are not modified.
					if(mOnlineContactsFiltered) {
						filteredContacts = removeOfflineContacts(contacts);
						filteredFavorites = removeOfflineContacts(favorites);
						filteredGroups = removeOfflineContactsGroups(userGroups);
					}
					
					progressBarWidget.setVisibility(View.GONE);
					progressMessage.setVisibility(View.GONE);
					// The empty-roster and no-match texts are only touched while the buddy layout
					// is visible, because the same message views serve the directory screens.
					if (buddiesLayout.getVisibility() == View.VISIBLE) {
						if (filteredContacts.size() == 0) {
							hideKeyboard();
							contactsEmptyText.setVisibility(View.VISIBLE);
						} else {
							contactsEmptyText.setVisibility(View.INVISIBLE);
						}
						noMatchesMessage.setVisibility(View.GONE);
					}						
					if (mContactListExpandableAdapter == null) {
						mContactListExpandableAdapter = new ContactListExpandableAdapter(getActivity(), filteredContacts, filteredFavorites, filteredGroups, ContactTabFragment.this);
						contactListExpandableView.setAdapter(mContactListExpandableAdapter);
						for (int i = 0; i < mContactListExpandableAdapter.getGroupCount(); i++) {
							contactListExpandableView.expandGroup(i);
						}
					} else if (ClientCommonApplication.getInstance().isXmppEnabled()) {
						mContactListExpandableAdapter.updateContacts(filteredContacts, filteredFavorites, filteredGroups);
					}						
					// Honors a pending request from refreshContactList even when the adapter
					// already existed.
					if (shouldExpandGroups) {
						shouldExpandGroups = false;
						for (int i = 0; i < mContactListExpandableAdapter.getGroupCount(); i++) {
							contactListExpandableView.expandGroup(i);
						}
					}
				}
			});
		}
		Log.finished(TAG, "refreshBuddyList()#finished");
	}
	
	/**
	 * Switches between chooser and default mode. The change is ignored until onCreateView has set
	 * focusPool.
	 */
	public void updateState(boolean modeChooserEnabled) {
		if (focusPool != null) {
			if (modeChooserEnabled) {
				currentState = STATE_INCALL_CONTACT_CHOOSER;
			} else {
				currentState = STATE_DEFAULT;
			}
		}
	}
			
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfoIn) {
		Log.started(TAG, "onCreateContextMenu()#started");
		
		// Handles three sources: grouped roster children, flat roster rows and directory rows.
		// localContactsListView also registers this listener but matches none of the branches, so
		// no dialog opens for it.
		if(view == contactListExpandableView && menuInfoIn instanceof ExpandableListContextMenuInfo && mContactListExpandableAdapter != null) {
			ExpandableListContextMenuInfo adapterMenuInfo = (ExpandableListContextMenuInfo)menuInfoIn;
			// packedPosition encodes both the group and the child; ExpandableListView's static
			// helpers unpack them.
			long packedPosition = adapterMenuInfo.packedPosition;
			/*
			 * Context menu is only created for child items.
			 */
			if (ExpandableListView.getPackedPositionType(packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					return;
			}
			
			Object contact = mContactListExpandableAdapter.getChild(ExpandableListView.getPackedPositionGroup(packedPosition), ExpandableListView.getPackedPositionChild(packedPosition));
			if(contact != null && contact instanceof AbstractContact)
			{
				Log.v(TAG, "onCreateContextMenu contact=" + ((AbstractContact)contact).getSipUri());
				onCreateContactContextMenu((AbstractContact)contact);
			}
		} else if (view == contactListView && menuInfoIn instanceof AdapterContextMenuInfo) {
			AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo)menuInfoIn;
			
			Object contact = mContactListAdapter.getItem(adapterMenuInfo.position);
			if(contact != null && contact instanceof AbstractContact)
			{
				Log.v(TAG, "onCreateContextMenu contact=" + ((AbstractContact)contact).getSipUri());
				onCreateContactContextMenu((AbstractContact)contact);
			}
		} else if (view == directoryListView && menuInfoIn instanceof AdapterContextMenuInfo) {
			AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo)menuInfoIn;
			ContactInfo entry = (ContactInfo)directoryListView.getItemAtPosition(adapterMenuInfo.position);
			Log.v(TAG, "onCreateContextMenu directoryListView");
			if (entry != null) {
				onCreateSearchContextMenu(entry);
			}
		}
		
		Log.finished(TAG, "onCreateContextMenu()#finished");
	}
	
	/**
	 * Builds and shows an action dialog for one roster contact, and does nothing in chooser mode.
	 * Call items need a number and the matching license; chat, room, profile, subscription and
	 * favorite items need a chat license and depend on the contact type. Remove is always last.
	 * The chosen row's command goes to onSelectContactMenuItem once the dialog is dismissed.
	 */
	private void onCreateContactContextMenu(final AbstractContact contact) {
		
		Log.started(TAG, "onCreateContactContextMenu()#started   contact=" + contact);
		if(currentState != STATE_INCALL_CONTACT_CHOOSER)
		{
			getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	
			final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
	
			if(contact instanceof ExtendedContact) {
				ExtendedContact extContact = (ExtendedContact)contact;
	
				// An ExtendedContact offers calls only when it has a priority number.
				final String number = extContact.getPriorityNumber();
				final boolean haveNumber = !TextUtils.isEmpty(number);
				
				if(haveNumber)
				{
					// Voice call
					if(LicenseManager.getInstance().canCall())
						items.add(new DialogListItem(getString(R.string.contextmenu_voicecall), MenuCommands.MENU_AUDIO_CALL));
					
					// Video call
					if(LicenseManager.getInstance().isVideoLicensed())
						items.add(new DialogListItem(getString(R.string.contextmenu_videocall), MenuCommands.MENU_VIDEO_CALL));
				}
	
			} else {
	
				final String number = contact.getSipUri();
				// Other contacts need a SIP URI that is still non-empty after
				// SipSimpleUtils.stripSipUri, so a URI that strips to nothing gives no call items.
				final boolean haveNumber = !TextUtils.isEmpty(number) && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(number));
	
				if(haveNumber)
				{
					if(LicenseManager.getInstance().canCall())
						items.add(new DialogListItem(getString(R.string.contextmenu_voicecall), MenuCommands.MENU_AUDIO_CALL));
					
					if(LicenseManager.getInstance().isVideoLicensed())
						items.add(new DialogListItem(getString(R.string.contextmenu_videocall), MenuCommands.MENU_VIDEO_CALL, haveNumber));
				}
			}
			// Chat
			if(LicenseManager.getInstance().isChatLicensed()) {
	
				// An XMPPContact can chat on its own; the Subscribe or Unsubscribe item follows
				// its canSubscribe result.
				if(contact instanceof XMPPContact) {
					items.add(new DialogListItem(getString(R.string.contextmenu_chat), MenuCommands.MENU_CHAT));
					final XMPPContact xmppContact = (XMPPContact)contact;
					// A non-empty room id on the XMPPContact adds Join room.
					if(!TextUtils.isEmpty(xmppContact.getMyRoomId())){
						items.add(new DialogListItem(getString(R.string.join_room), MenuCommands.MENU_JOIN_ROOM));
					}
					// View profile
					items.add(new DialogListItem(getString(R.string.view_profile), MenuCommands.MENU_VIEW_PROFILE));
	
					// Subscribe / Unsubscribe 
					final int command;
					final int resId;
	
					if(xmppContact.canSubscribe()) {
						command = MenuCommands.MENU_SUBSCRIBE;
						resId = R.string.contextmenu_subscribe;
					} else {
						command = MenuCommands.MENU_UNSUBSCRIBE;
						resId = R.string.contextmenu_unsubscribe;
					}
					items.add(new DialogListItem(getString(resId), command));
				}
				else if (contact instanceof ExtendedContact) {
					final ExtendedContact extContact = ((ExtendedContact)contact);
					final List<String> jids = extContact.getJidList();
					XMPPContact xmppContact = null;
					
					// An ExtendedContact gets chat only if it has at least one JID. The first JID
					// is used to find the matching XMPPContact for the room and subscription
					// items.
					if(jids.size() > 0) {
						xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jids.get(0));
						items.add(new DialogListItem(getString(R.string.contextmenu_chat), MenuCommands.MENU_CHAT));
					}
					if(xmppContact != null && !TextUtils.isEmpty(xmppContact.getMyRoomId())) {
						items.add(new DialogListItem(getString(R.string.join_room), MenuCommands.MENU_JOIN_ROOM));
					}
					// View profile and the favorite toggle are offered for every ExtendedContact
					// under a chat license, with or without JIDs.
					items.add(new DialogListItem(getString(R.string.view_profile), MenuCommands.MENU_VIEW_PROFILE));

					// Switch contact is favorite
					if (extContact.isFavorite()) {
						items.add(new DialogListItem(getString(R.string.remove_from_favorites), MenuCommands.MENU_REMOVE_FROM_FAVORITES));
					} else {
						items.add(new DialogListItem(getString(R.string.add_to_favorites), MenuCommands.MENU_ADD_TO_FAVORITES));
					}

					// Subscribe / Unsubscribe 
					final int command;
					final int resId;
					// Subscription state comes from the XMPPContact when one is found. If there
					// are JIDs but no known XMPPContact, Subscribe is offered; example: one JID
					// and findContactByXmppUri returns null gives Subscribe.
					if(jids.size() > 0) {
						if(xmppContact != null && !xmppContact.canSubscribe()) {
							command = MenuCommands.MENU_UNSUBSCRIBE;
							resId = R.string.contextmenu_unsubscribe;
						}else {
							command = MenuCommands.MENU_SUBSCRIBE;
							resId = R.string.contextmenu_subscribe;
						}
						items.add(new DialogListItem(getString(resId), command));
					}
				}			
			}
			
			// Remove
			items.add(new DialogListItem(getString(R.string.remove), MenuCommands.MENU_REMOVE));	
			
			// The dialog content is a plain ListView over DialogListAdapter, and each
			// DialogListItem carries its command id.
			final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);
			final ListView list = new ListView(getActivity());
			
			list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
			list.setDividerHeight(1);
			list.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.ContentBackground));
			list.setAdapter(adapter);
			
			final ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(getActivity());
	
			menuBuilder.setTitle(ContactUtils.getDisplayName(contact))
						.setContentView(list).setCancelable(true)
						.setCanceledOnTouchOutside(true);
	
			// Stored in the base field contextMenu so that dismissContextMenu can close it.
			contextMenu = menuBuilder.build();
			
			list.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int arg2, long id) {
					int action = adapter.getItem(arg2).getCommand();
					
					// The dialog is dismissed before the command runs, so commands that open other
					// screens start with no menu on top.
					dismissContextMenu();
					onSelectContactMenuItem(action, contact);
				}
	
			});
			
			contextMenu.show();
			Log.finished(TAG, "onCreateContactContextMenu()#finished");
		}
	}
	
	/**
	 * Routes a dialog command. Calls, chat and remove go to the base class's onContactCommand
	 * unchanged, and profile opens details. Room and subscription commands need an XMPPContact, so
	 * for an ExtendedContact the one behind its first JID is looked up or a temporary one is
	 * created; with no JIDs nothing happens.
	 */
	private void onSelectContactMenuItem(int item, AbstractContact contact) {
		Log.started(TAG, "onSelectContactMenuItem()#started   contact=" + contact);
		switch (item) {
			case MenuCommands.MENU_AUDIO_CALL: // Voice call
			case MenuCommands.MENU_CHAT: // Chat
			case MenuCommands.MENU_REMOVE: // Remove
			case MenuCommands.MENU_VIDEO_CALL: // Video call
				onContactCommand(contact, item);
				break;
				
			case MenuCommands.MENU_VIEW_PROFILE: // View profile
				viewContactDetail(contact);
				break;
				
			case MenuCommands.MENU_JOIN_ROOM: // Join room
			case MenuCommands.MENU_SUBSCRIBE: // Subscribe
			case MenuCommands.MENU_UNSUBSCRIBE:	// UnSubscribe
			case CONTACT_COMMAND_VOICE_CALL_ROOM:
			case CONTACT_COMMAND_VIDEO_CALL_ROOM:
				if(contact instanceof ExtendedContact) {
					ExtendedContact extContact = (ExtendedContact)contact;
					final List<String> jids = extContact.getJidList();
					XMPPContact xmppContact = null;
					if(jids.size() > 0) {
						xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jids.get(0));
						// A temporary XMPPContact built from the ExtendedContact stands in when
						// the roster has no entry for the JID.
						if (xmppContact == null) {
							xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(extContact);
						}
					}					
					if(xmppContact != null) {
						onContactCommand(xmppContact, item);
					}
				} else {
					onContactCommand(contact, item);
				}
				break;			
				
			case MenuCommands.MENU_ADD_TO_FAVORITES: // Add contact to favorites
			case MenuCommands.MENU_REMOVE_FROM_FAVORITES: // Remove contact from favorites
				switchContactFavorite(contact);
				break;
				
			default:
				break;
		}
		Log.finished(TAG, "onSelectContactMenuItem()#finished   contact=" + contact);
	}
	
	/**
	 * Command ids carried by DialogListItem rows and switched on in onSelectContactMenuItem and
	 * onSelectSearchResultMenuItem.
	 */
	class MenuCommands {
		public final static int MENU_AUDIO_CALL = 1000;
		public final static int MENU_VIDEO_CALL = 1012;
		public final static int MENU_CHAT = 1002;
		public final static int MENU_JOIN_ROOM = 1021;
		public final static int MENU_VIEW_PROFILE = 1013;
		public final static int MENU_SUBSCRIBE = 1014;
		public final static int MENU_UNSUBSCRIBE = 1015;
		public final static int MENU_ADD_TO_FAVORITES = 1018;
		public final static int MENU_REMOVE_FROM_FAVORITES = 1019;
		public final static int MENU_REMOVE = 1005;

	}
	
	/**
	 * Dialog for a directory row: voice and video calls when each is licensed, and View profile
	 * always.
	 */
	private void onCreateSearchContextMenu(final ContactInfo entry) {
		Log.started(TAG, "onCreateSearchContextMenu()#started");
		
		getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		
		final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
		// itemIds runs parallel to items, so a clicked position maps to a command. Example: with
		// video licensed but audio not, items are video and profile, and a click at position 1
		// gives MENU_VIEW_PROFILE.
		final ArrayList<Integer> itemIds = new ArrayList<Integer>();
		
		// Voice call
		if(LicenseManager.getInstance().isAudioLicensed()) {
			items.add(new DialogListItem(getString(R.string.contextmenu_voicecall), MenuCommands.MENU_AUDIO_CALL));
			itemIds.add(Integer.valueOf(MenuCommands.MENU_AUDIO_CALL));
		}
		
		// Video call
		if(LicenseManager.getInstance().isVideoLicensed()){
			items.add(new DialogListItem(getString(R.string.contextmenu_videocall), MenuCommands.MENU_VIDEO_CALL));
			itemIds.add(Integer.valueOf(MenuCommands.MENU_VIDEO_CALL));
		}

		// View profile
		items.add(new DialogListItem(getString(R.string.view_profile), MenuCommands.MENU_VIEW_PROFILE));
		itemIds.add(Integer.valueOf(MenuCommands.MENU_VIEW_PROFILE));
		
		final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);
		final ListView list = new ListView(getActivity());
		list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
		list.setDividerHeight(1);
		list.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.ContentBackground));
		list.setAdapter(adapter);
		
		final ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(getActivity());

		menuBuilder.setTitle(ContactUtils.getDisplayName(entry))
					.setContentView(list).setCancelable(true)
					.setCanceledOnTouchOutside(true);

		contextMenu = menuBuilder.build();
		
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long id) {
				int item = itemIds.get(arg2);
				
				dismissContextMenu();
				onSelectSearchResultMenuItem(item, entry);
			}

		});
		
		contextMenu.show();		
		Log.finished(TAG, "onCreateSearchContextMenu()#finished");
	}
	
	/**
	 * Calls use the entry's default number through CallHelper, and unknown commands are ignored.
	 * The method always returns true.
	 */
	public boolean onSelectSearchResultMenuItem(int item, ContactInfo entry) {
		Log.started(TAG, "onSelectSearchResultMenuItem()#started");
		// A new CallHelper is made for each command, bound to the current activity.
		CallHelper helper = new CallHelper(getActivity());
		switch (item) {
		case MenuCommands.MENU_AUDIO_CALL:
			helper.makeVoiceCall(entry.getDefaultNumber());
			break;
		case MenuCommands.MENU_VIDEO_CALL:
			helper.makeVideoCall(entry.getDefaultNumber());
			break;
		case MenuCommands.MENU_VIEW_PROFILE:
			viewDirectoryContactDetail(entry);		
			break;
		default:
			break;
		}
				
		return true;
	}

	/**
	 * Switches to the buddy layout only if it is not already visible, then redraws the roster for
	 * the current query.
	 */
	public void showBuddies() {
		if (buddiesLayout.getVisibility() != View.VISIBLE) {
			noMatchesMessage.setVisibility(View.GONE);
			buddiesLayout.setVisibility(View.VISIBLE);
			localContactsLayout.setVisibility(View.GONE);
			directoryContactsLayout.setVisibility(View.GONE);
		}
		searchBuddies(mSearchViewText);
	}

	/**
	 * Hides the roster and shows the directory or local layout based on currentFilter, then
	 * searches. currentFilter 1 shows the directory layout and 2 shows the local layout; any other
	 * value leaves both as they were.
	 */
	public void showContacts() {
		buddiesLayout.setVisibility(View.GONE);
		if (currentFilter == FILTER_ALL) {
			if (directoryContactsLayout.getVisibility() != View.VISIBLE) {
				localContactsLayout.setVisibility(View.GONE);
				directoryContactsLayout.setVisibility(View.VISIBLE);
			}
		} else if (currentFilter == FILTER_GLOBAL) {
			if (localContactsLayout.getVisibility() != View.VISIBLE) {
				directoryContactsLayout.setVisibility(View.GONE);
				localContactsLayout.setVisibility(View.VISIBLE);
			}
		}
		// The shared progress text switches to the searching message for these screens;
		// onLanguageChanged picks it again by the visible layout.
		progressMessage.setText(R.string.searchingcontacts);
		noMatchesMessage.setVisibility(View.GONE);
		if(directoryData == null) {
			directoryData = new ArrayList<ContactInfo>();
		}			
		search();
	}
	
	/**
	 * Closes search: on tablets the search view is hidden and the bottom bar returns. setQuery
	 * with an empty string clears the text, and while this fragment is the query listener that
	 * empty text also reaches onQueryTextChange and resets mSearchViewText.
	 */
	private void collapseSearchView() {
		if(isTablet()) {
			hideSearchView();
			showBottomBar();
		}

		if(mSearchView != null) {
			mSearchView.setQuery("", true);
			mSearchView.setIconified(true);
			mSearchView.clearFocus();
		}

		hideKeyboard();
	}
	
	/**
	 * Opens search with the saved query applied again. On tablets the view takes focus and the
	 * soft keyboard opens; on phones the keyboard is hidden.
	 */
	private void expandSearchView() {
		if(isTablet()) {
			showSearchView();
			hideBottomBar();
		}

		if(mSearchView != null) {
			mSearchView.setQuery(mSearchViewText, true);
			mSearchView.setIconified(false);
			mSearchView.clearFocus();
		}
		
		if(isTablet()) {
			mSearchView.requestFocus();
			ContextUtils.showSoftInput(getActivity(), mSearchView);
		} else {
			hideKeyboard();
		}
	}
	
	/**
	 * Guards the menu and fragment-manager work against a missing or finishing activity.
	 */
	private boolean isParentActivityAlive() {
		return getActivity() != null && !getActivity().isFinishing();
	}
	
	/**
	 * If the search item is already in the menu, the contacts menu was inflated earlier, so only
	 * the base class runs and no duplicate items are added.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			MenuItem search = menu.findItem(R.id.action_search);
			if (search != null) {
				super.onCreateOptionsMenu(menu,inflater);
				return;
			}
			
		inflater.inflate(R.menu.contacts_menu, menu);
		
		if(isParentActivityAlive())
		{
			search = menu.findItem(R.id.action_search);
			// Tablets drop the toolbar search and add items because the bottom bar provides both.
			if(isTablet()){	
				if(search != null) {
					menu.removeItem(search.getItemId());
				}
				MenuItem addContact = menu.findItem(R.id.addcontact);
				if(addContact != null){
					menu.removeItem(addContact.getItemId());
				}
			} else {
				if(search != null) {
					// On phones the SearchView is the action view of the search item. This
					// fragment becomes its query listener, and the search icon gets the same tint
					// as the other toolbar icons.
					mSearchView = (SearchView)MenuItemCompat.getActionView(search);
					if(mSearchView != null) {
						mSearchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
						mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						mSearchView.setOnQueryTextListener(this);
						mSearchView.setFocusable(true);
						mSearchView.setFocusableInTouchMode(true);

						final PorterDuffColorFilter colorFilter =
								new PorterDuffColorFilter(ContextCompat.getColor(getActivity(),
										ResUtils.getToolbarIconTint()),
										PorterDuff.Mode.SRC_ATOP);

						// The search icon is found by id inside the SearchView; if it is not
						// found, the icon stays untinted.
						final TintImageView imageView = (TintImageView) mSearchView.findViewById(R.id.search_button);
						if(imageView != null){
							imageView.getDrawable().setColorFilter(colorFilter);
						}
					}
				}			
				
				// The add item carries a submenu of add actions, and its icon is tinted with the
				// toolbar tint.
				MenuItem submenu = menu.findItem(R.id.addcontact);
				submenu.setIcon(ResUtils.generateReusableTintedDrawable(
						R.drawable.action_add_regular, ResUtils.getToolbarIconTint()));
				
				if(currentState == STATE_INCALL_CONTACT_CHOOSER) {
					submenu.setVisible(false);
				} else {
					submenu.setVisible(true);
				}
	
				// Without XMPP the IM, conference, local and group entries are removed, and
				// onOptionsItemSelected opens the contact editor directly for the add item. With
				// XMPP only the group entry is removed.
				if(!ClientCommonApplication.getInstance().isXmppEnabled()){
					submenu.getSubMenu().removeItem(R.id.addimcontact);
					submenu.getSubMenu().removeItem(R.id.addconferencecontact);
					submenu.getSubMenu().removeItem(R.id.addlocalcontact);
					submenu.getSubMenu().removeItem(R.id.addgroup);
				} else {
					submenu.getSubMenu().removeItem(R.id.addgroup);
				}			
			}
		}
		
		super.onCreateOptionsMenu(menu,inflater);
	}
	
	/**
	 * Each time the menu is prepared, the overflow fragment is removed. On phones the search view
	 * is then synced: with saved text and a collapsed view it expands, and when the view is open
	 * it collapses.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		removeMenuOverflowFragment();
			
		if(!isTablet() && mSearchView != null) {
			if(!TextUtils.isEmpty(mSearchViewText) && mSearchView.isIconified()) {
				expandSearchView();
			} else if(!mSearchView.isIconified()) {
				collapseSearchView();
			}			
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Add-contact entries are handled here and return true. With XMPP enabled the addcontact item
	 * falls through to the base class, and addgroup both runs addGroup and reaches the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		if (item.getItemId() == R.id.addcontact) {
			if(!ClientCommonApplication.getInstance().isXmppEnabled()) {
				startActivity(generateAddLocalContactIntent());
				return handled;
			}
		} else if (item.getItemId() == R.id.addimcontact) {
			addImContact();
			return handled;
		} else if (item.getItemId() == R.id.addconferencecontact) {
			addConferenceContact();
			return handled;
		} else if (item.getItemId() == R.id.addlocalcontact) {
			addLocalContact();
			return handled;
		} else if(item.getItemId() == R.id.addgroup) {
			addGroup();
		}
		
		handled = super.onOptionsItemSelected(item); 
		return handled;
	}
	
	/**
	 * Builds an ACTION_INSERT_OR_EDIT intent for a contact item with an empty phone number preset.
	 * Both the toolbar and the tablet add button use it.
	 */
	public Intent generateAddLocalContactIntent() {
		Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		contactIntent.setType("vnd.android.cursor.item/contact");
		contactIntent.putExtra("phone", "");
		contactIntent.putExtra("phone_type", 2);
		
		return contactIntent;
	}
	
	/**
	 * addGroup, addConferenceContact and addImContact act only when the activity implements the
	 * matching listener interface, and otherwise do nothing.
	 */
	private void addGroup() {
		Activity activity = getActivity();
		if(activity instanceof GroupManagementListener) {
			((GroupManagementListener)activity).onCreateNewGroup();
		}
	}

	private void addLocalContact() {
		getActivity().startActivity(generateAddLocalContactIntent());
	}
	
	private void addConferenceContact() {
		final Activity activity = getActivity();
		if(activity instanceof AddNewContactListener) {
			((AddNewContactListener)activity).onAddContact(ContactAddFragment.ACTION_ADD_CONFERENCE);
		}
	}
	
	private void addImContact() {
		final Activity activity = getActivity();
		if(activity instanceof AddNewContactListener) {
			((AddNewContactListener)activity).onAddContact(ContactAddFragment.ACTION_ADD_IM);
		}
	}
	
	/**
	 * Pushes the current directory or local list into its adapter. currentFilter 1 selects
	 * directoryData, sorted in place first, and 2 selects localContactsList. Any other value, such
	 * as roster mode 0, puts an empty list into the directory adapter. Adapters are created on
	 * first use and updated afterwards.
	 */
	private void showList(String searchString) {		
		
		/*
		 * Show directory or local contacts list.
		 */
		ArrayList<ContactInfo> listToShow = null;
		if (currentFilter == FILTER_ALL) {
			listToShow = directoryData;
			ContactUtils.sortContacts(listToShow);
		} else if (currentFilter == FILTER_GLOBAL) {
			listToShow = localContactsList;
		}
		
		if(listToShow == null) {
			listToShow = new ArrayList<ContactInfo>();
		}
		
		// Activity can be null here...
		Activity activity = getActivity();
		// showList is reached from onPostExecute and posted callbacks, which can arrive after the
		// fragment has lost its activity. Returning early avoids building adapters without a
		// context.
		if(isDetached() || activity == null) {
			return;
		}
		
		if (currentFilter == FILTER_GLOBAL) {
			if (localContactsListAdapter == null) {
				localContactsListAdapter = new DirectoryListAdapter(activity, listToShow, searchString);
				localContactsListView.setAdapter(localContactsListAdapter);
			} else {
				localContactsListAdapter.updateDirectoryList(listToShow, searchString);
				localContactsListAdapter.notifyDataSetChanged();
			}
		} else {
			// The directory list is hidden while a cached search runs (see search), so it is shown
			// again once results are drawn.
			if (directoryListView.getVisibility() == View.GONE) {
				directoryListView.setVisibility(View.VISIBLE);
			}
			if (directoryListAdapter == null) {
				directoryListAdapter = new DirectoryListAdapter(activity, listToShow, searchString);
				directoryListView.setAdapter(directoryListAdapter);
			} else {
				directoryListAdapter.updateDirectoryList(listToShow, searchString);
				directoryListAdapter.notifyDataSetChanged();
			}
		}
		// The no-match message is shown only for an empty list with a non-empty query, and only in
		// local mode or after the directory search has finished. Example: typing "smi" in
		// directory mode keeps it hidden while the request is pending, and shows it if
		// onSearchCompleted then delivers no rows.
		final boolean isListEmpty = listToShow == null || listToShow.isEmpty();
		final boolean hasSearchString = !TextUtils.isEmpty(searchString);
		
		/*
		 * This modifies noMatchesMessage visibility. Same view might be used for buddies screen, so manipulating here. 
		 */
		if(isListEmpty && hasSearchString && (currentFilter == FILTER_GLOBAL || isDirectorySearchCompleted))
		{
			noMatchesMessage.setVisibility(View.VISIBLE);
		} else
		{
			noMatchesMessage.setVisibility(View.GONE);
		}
		
		showMinLettersErrorIfNeeded(searchString);
	}
	
	
	/**
	 * Directory search callback whose work is posted to the UI thread. Results for a query that no
	 * longer equals mSearchViewText (ignoring case) are dropped, though isDirectorySearchCompleted
	 * is still set and the progress bar is still hidden. A null result leaves directoryData as it
	 * was and shows a failure toast.
	 */
	@Override
	public void onSearchCompleted(final ArrayList<ContactInfo> searchResult, final String searchString) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				isDirectorySearchCompleted = true;
				progressBarWidget.setVisibility(View.GONE);
				if (searchString.equalsIgnoreCase(mSearchViewText)) {
					// If null, search failed
					if (searchResult != null) {
						directoryData = searchResult;
					} else {
						Toast.makeText(ClientCommonApplication.getInstance(), R.string.search_failed, Toast.LENGTH_SHORT).show();
					}
					// Screen readers hear either a no-results message or the result count.
					if(searchResult == null || searchResult.size() == 0){
						ContextUtils.announceForAccessibilityCompat(getContext(), new View(getContext()), getString(R.string.accessibility_search_no_results));
					} else {
						ContextUtils.announceForAccessibilityCompat(getContext(), new View(getContext()), getString(R.string.accessibility_search_results, searchResult.size()));
					}
					showList(searchString);
				}
			}
			
		});
	}
	
	/**
	 * Shows the XSI error, then completes the search with an empty list under lastsearchstr. The
	 * list redraws, and the no-match message can appear if that string is still the current query.
	 */
	@Override
	public void onSearchFailed(XsiException e) {
		Activity activity = getActivity();
		if(activity != null && !isDetached()) {
			XsiErrorToastUtil.showToast(activity, e);
			onSearchCompleted(new ArrayList<ContactInfo>(), lastsearchstr);
		}
	}

	/**
	 * Applies every locale-dependent text again. The filter adapter is rebuilt with fresh labels
	 * and the spinner is reset to the default filter, which can fire the selection listener and
	 * switch the visible list.
	 */
	@Override
	public void onLanguageChanged() {
		if(contactsEmptyText != null) {
			contactsEmptyText.setText(R.string.no_contacts);
		}
		if(directoryEmptyText != null) {
			directoryEmptyText.setText(R.string.begin_search);
		}
		if(noMatchesMessage != null) {
			noMatchesMessage.setText(R.string.no_match);
		}
		if(isTablet() && mSearchView != null) {
			mSearchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
		}
		
		setMinLettersErrorStringInView();
		
		if(progressMessage != null){
			if(buddiesLayout != null && buddiesLayout.getVisibility() == View.VISIBLE)
				progressMessage.setText(R.string.loadingcontacts);
			else if(directoryContactsLayout != null && directoryContactsLayout.getVisibility() == View.VISIBLE)
				progressMessage.setText(R.string.searchingcontacts);
		}
		if(mContactListExpandableAdapter != null)
			mContactListExpandableAdapter.notifyDataSetChanged();
		if(directoryListAdapter != null)
			directoryListAdapter.notifyDataSetChanged();

		if(mContactFilterAdapter != null && mContactFilterSpinner != null
				 && isParentActivityAlive())
		{
			mContactFilterAdapter = new ContactFilterAdapter(
					getActivity(), populateContactFilter());
			
			mContactFilterSpinner.setAdapter(mContactFilterAdapter);
			mContactFilterSpinner.setSelection(defaultFilterListIndex);
		}
	}

	/**
	 * Performs search
	 * Show cached/local immediately, then perform directory search
	 * 
	 * Results are then displayed.
	 */
	private void search()
	{
		// Local results always come from LocalSearchTask. Directory results come from the XSI
		// cache when directory search and the cache are both enabled, or from a remote search when
		// the query is "*" or at least the configured minimum length; otherwise the list is
		// redrawn with the cleared data. Example: minimum 3, no cache, query "ab" sends no
		// request, and showList shows an empty directory list.
		final String searchStr = mSearchViewText;
		
		// Same non-empty query as last time: only show the current list again
		if(lastsearchstr.equals(searchStr) && !TextUtils.isEmpty(searchStr)) {
			showList(searchStr);
		} else {
			// A new query resets the shared state before any request is sent, so results and the
			// no-match check start from an empty, unfinished search.
			lastsearchstr = searchStr;
			directoryData.clear();
			isDirectorySearchCompleted = false;
			// LocalSearchTask runs for every new query whatever the selected filter, so
			// localContactsList matches the query when the user switches to the local list.
			new LocalSearchTask().execute(searchStr);	
	
			ClientCommonApplication app = ClientCommonApplication.getInstance();
			// Without a UC configuration the host activity is finished and no directory search is
			// attempted; the local search has already been started by then.
			if(!app.hasUCConfiguration()) {
				if(isParentActivityAlive())
				{
					getActivity().finish();
				}
				return;
			}
			UCConfiguration ucConfiguration = app.getUCConfiguration();
			
			final boolean isDirectorySearchEnabled = ucConfiguration.isDirectorySearchEnabled();			
			final boolean isXsiCacheEnabled = ucConfiguration.isXsiCacheEnabled();
			final int minSearchStringLength = ucConfiguration.getXsiMininalSearchStringLength();
			final int searchDelay = ucConfiguration.getXsiSearchDelay();
			final List<SubDirectoryTypes> dirTypes = ucConfiguration.getXsiDirectorySources();
					
			// In cached mode the directory list stays hidden behind the progress widget until
			// onSearchCompleted redraws it.
			if(isDirectorySearchEnabled && isXsiCacheEnabled) {
				directoryListView.setVisibility(View.GONE);
				progressBarWidget.setVisibility(View.VISIBLE);
				progressMessage.setVisibility(View.VISIBLE);
				noMatchesMessage.setVisibility(View.GONE);
				app.getXsiRequestManager().searchCachedDirectory(searchStr, this, dirTypes);
			} else {        
				if (isDirectorySearchEnabled && ("*".equals(searchStr) || searchStr.length() >= minSearchStringLength)) {
					// For remote searches the progress is shown only when the directory layout is
					// on screen. searchDelay is passed to the request manager together with the
					// query.
					if (directoryContactsLayout.isShown()) {
						progressBarWidget.setVisibility(View.VISIBLE);
						progressMessage.setVisibility(View.VISIBLE);
						noMatchesMessage.setVisibility(View.GONE);
					}
					app.getXsiRequestManager().searchDirectory(searchStr, this, searchDelay, dirTypes);
				} else {
					progressBarWidget.setVisibility(View.GONE);
					progressMessage.setVisibility(View.GONE);      
					showList(searchStr);
				}
			}
		}
	}
	
	/**
	 * An empty query shows the grouped roster and rebuilds it through refreshBuddyList. Otherwise
	 * the flat list shows the contact manager's search result for the text, and the no-match
	 * message follows its size while the buddy layout is visible.
	 */
	private void searchBuddies(final String searchStr) {
		if (TextUtils.isEmpty(searchStr)) {
			hideContactsListView();
			showContactExpandableListView();
			refreshBuddyList();
		} else {
			hideContactExpandableListView();
			showContactListView();
			// The contact manager search runs under contactMutex on the calling thread; only the
			// adapter update is posted.
			synchronized (contactMutex) {
				final List<AbstractContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().search(searchStr);
				runOnUiThreadIfAttached(new Runnable() {						
					@Override
					public void run() {
						if (buddiesLayout.getVisibility() == View.VISIBLE) {
							if (contacts.size() == 0) {
								noMatchesMessage.setVisibility(View.VISIBLE);
							} else {
								noMatchesMessage.setVisibility(View.GONE);
							}
						}
						contactsEmptyText.setVisibility(View.INVISIBLE);									
						// The flat adapter is created once and afterwards updated with the new
						// contacts and query.
						if (mContactListAdapter == null) {
							mContactListAdapter = new ContactListAdapter(getActivity(), contacts, searchStr);
							contactListView.setAdapter(mContactListAdapter);
						} else {
							mContactListAdapter.updateContacts(contacts, searchStr);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Returns a filtered copy. ExtendedContact entries that are not active and XMPPContact entries
	 * that are offline are dropped, and contacts of any other type are kept.
	 */
	private List<AbstractContact> removeOfflineContacts(List<AbstractContact> contacts) {
		List<AbstractContact> filteredContacts = new ArrayList<AbstractContact>();
		filteredContacts.addAll(contacts);
		
		for (Iterator<AbstractContact> it = filteredContacts.iterator(); it.hasNext();) {
			AbstractContact abstractContact = it.next();
			if(abstractContact instanceof ExtendedContact) {
				ExtendedContact contact = (ExtendedContact) abstractContact;
				if(!contact.isActive()){
					it.remove();
				}
			} else if (abstractContact instanceof XMPPContact) {
				XMPPContact contact = (XMPPContact) abstractContact;
				if(contact.isOffline()) {
					it.remove();
				}
			}
		}
		
		return filteredContacts;
	}
	
	/**
	 * Builds a new Group with the same name, id and order and the filtered contacts, leaving the
	 * source group untouched.
	 */
	private Group removeOfflineContacts(Group group) {
		List<AbstractContact> contacts = new ArrayList<AbstractContact>();
		contacts.addAll(group.getContacts());
		Group newGroup = new Group();
		newGroup.setName(group.getName());
		newGroup.setId(group.getId());
		newGroup.setOrder(group.getOrder());
		newGroup.setContacts(removeOfflineContacts(contacts));
		
		return newGroup;
	}
	
	private List<Group> removeOfflineContactsGroups(List<Group> groups) {
		List<Group> newGroups = new ArrayList<Group>();
		
		for (Group group : groups) {
			newGroups.add(removeOfflineContacts(group));
		}
		
		return newGroups;
	}
	
	/**
	 * Stores the text and searches the list on screen: the roster while the buddy layout is
	 * visible, otherwise the local and directory lists. Returning false leaves the SearchView's
	 * default handling in place.
	 */
	@Override
	public boolean onQueryTextChange(String text) {
		mSearchViewText = text;
		
		if (buddiesLayout.getVisibility() == View.VISIBLE) {
			searchBuddies(text);
		} else {
			search();
		}
		
		showMinLettersErrorIfNeeded(text);
		
		return false;
	}

	/**
	 * The minimum-letters hint appears only in directory mode (currentFilter 1), with directory
	 * search enabled and the cache disabled, for a non-empty query other than "*" that is shorter
	 * than the minimum. Example: with minimum 3, "ab" shows it, and "abc" or "*" hide it.
	 */
	private void showMinLettersErrorIfNeeded(String searchString) {
		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		final UCConfiguration ucConfiguration = app.getUCConfiguration();
		final boolean isDirectorySearchEnabled = ucConfiguration.isDirectorySearchEnabled();
		final int minSearchStringLength = ucConfiguration.getXsiMininalSearchStringLength();
		
		if(	isDirectorySearchEnabled && currentFilter == FILTER_ALL
				&& !TextUtils.isEmpty(searchString) && !"*".equals(searchString)
				&& searchString.length() < minSearchStringLength
				&& !ucConfiguration.isXsiCacheEnabled()) {
			minLettersErrorTextView.setVisibility(View.VISIBLE);
		} else {
			minLettersErrorTextView.setVisibility(View.GONE);
		}
	}

	/**
	* Reads minimal search string length from <code>app</code> and formats it to minLettersErrorString.
	*/
	private void setMinLettersErrorStringInView() {
		if(isDetached() || getActivity() == null)
			return;
		
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		UCConfiguration ucConfiguration = app.getUCConfiguration();
		final int minSearchStringLength = ucConfiguration.getXsiMininalSearchStringLength();
		String minLettersErrorString;
		// If formatting with the number fails, the unformatted string is used so the hint still
		// has text.
		try {
			minLettersErrorString = getString(R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search, minSearchStringLength);
		} catch(Exception e) {
			minLettersErrorString = getString(R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search);
		}
		if(minLettersErrorTextView != null) {
			minLettersErrorTextView.setText(minLettersErrorString);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	/**
	 * Returns false after collapsing an open search view, and true when no search view was open.
	 */
	public boolean canGoBackground() {
		if(mSearchView != null && !mSearchView.isIconified()) {
			collapseSearchView();
			return false;
		}
		return true;
	}
	
	/**
	 * Hides the keyboard on leaving the tab when search is open: on tablets when the search view
	 * is visible, and anywhere when it is not iconified.
	 */
	@Override
	public void onTabUnselected() {
		boolean hasSearchView = mSearchView != null;
		boolean isSearchOnTabletOpen = hasSearchView && isTablet() && mSearchView.getVisibility() == View.VISIBLE;
		boolean isSearchOpen = hasSearchView && !mSearchView.isIconified();
		
		if(isSearchOnTabletOpen || isSearchOpen) {
			hideKeyboard();
		}
		
		super.onTabUnselected();
	}

	/**
	 * Hides the overflow fragment without removing it, so the next tap on the add button shows the
	 * same instance. removeMenuOverflowFragment discards it instead.
	 */
	public void hideMenuOverflowFragment() {
		if(isParentActivityAlive())
		{
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_CONTACTTAB);

			if (f != null) {
				FragmentTransaction ft = fm.beginTransaction();
				if (!f.isHidden()) {
					ft.hide(f).commit();
				}
			}
			addContactMenuOverflow.setVisibility(View.GONE);
		}
	}
	
	public void removeMenuOverflowFragment() {
		if(isParentActivityAlive())
		{
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_CONTACTTAB);
	
			if (f != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(f).commit();
			}
			if(addContactMenuOverflow != null) {
				addContactMenuOverflow.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Overflow rows report 0 to 3 for IM contact, conference contact, local contact and group. The
	 * overflow is hidden after any command, unknown ones included.
	 */
	@Override
	public void onAddContactOverflowEvent(int command) {
		switch (command) {
		case 0: // IM contact
			addImContact();
			break;
		case 1: // conference contact
			addConferenceContact();
			break;
		case 2: // local contact
			addLocalContact();
			break;
		case 3: // group
			addGroup();
			break;
		default:
			break;
		}
		hideMenuOverflowFragment();
	}
	
	/**
	 * Builds spinner items in this order: All and Online only with XMPP enabled and the fragment
	 * attached, then Local always, then Directory when directory search is enabled.
	 * defaultFilterListIndex becomes the position of the default filter id, or 0 if that id is not
	 * in the list. Example: with XMPP and directory enabled and default "Local", the list is All,
	 * Online, Local, Directory and the index is 2.
	 */
	private List<ContactFilterItem> populateContactFilter() {
		List<ContactFilterItem> filterItems = new ArrayList<ContactFilterItem>();
		
		if (ClientCommonApplication.getInstance().isXmppEnabled() && !isDetached() && getActivity() != null) {
			filterItems.add(new ContactFilterItem(getString(R.string.uc_one_contacts), 
					getString(R.string.all), 
					R.drawable.contacts_filter_all, FILTER_ALL));
			filterItems.add(new ContactFilterItem(null, 
					getString(R.string.online), 
					R.drawable.contacts_filter_online, FILTER_ONLINE)); 
		}
		
		filterItems.add(new ContactFilterItem(getString(R.string.contact_directories), 
				getString(R.string.local_address_book), 
				getString(R.string.local), 
				R.drawable.contacts_filter_local, FILTER_LOCAL));
		
		if (ClientCommonApplication.getInstance().getUCConfiguration().isDirectorySearchEnabled()) {
			filterItems.add(new ContactFilterItem(null, 
					getString(R.string.directory), 
					R.drawable.contacts_filter_directory, FILTER_GLOBAL));
		}
		
		defaultFilterListIndex = 0;
		int defaultFilterId = getDefaultFilterId();
		
		for (ContactFilterItem filterItem : filterItems) {
			if(filterItem.getItemId() == defaultFilterId) {
				defaultFilterListIndex = filterItems.indexOf(filterItem);
				break;
			}
		}
		
		return filterItems;
	}

	/*
	 * Get default contact filter id according to XMPP availability and application configuration.
	 */
	private int getDefaultFilterId() {
		// Maps the configured default sub-tab name, ignoring case, to a filter id, with -1 for
		// anything unrecognised. With XMPP an unknown name falls back to All; without XMPP an
		// unknown name, All and Online all become Directory, since those roster filters are not
		// offered then. Example: XMPP off and "Online" gives FILTER_GLOBAL.
		int filter = -1;
		String defaultSubTabString = ClientCommonApplication.getInstance().getUCConfiguration().getDefaultContactsSubTab();
		
		if("All".equalsIgnoreCase(defaultSubTabString)) {
			filter = FILTER_ALL;
		} else if ("Online".equalsIgnoreCase(defaultSubTabString)) {
			filter = FILTER_ONLINE;
		} else if ("Local".equalsIgnoreCase(defaultSubTabString)) {
			filter = FILTER_LOCAL;
		} else if ("Directory".equalsIgnoreCase(defaultSubTabString)) {
			filter = FILTER_GLOBAL;
		}
		
		if(ClientCommonApplication.getInstance().isXmppEnabled()) {
			if(filter == -1) {
				filter = FILTER_ALL;
			} 
		} else {
			if(filter == -1 || filter == FILTER_ALL || filter == FILTER_ONLINE) {
				filter = FILTER_GLOBAL;
			}
		}
		
		return filter;
	}
	
	public void onSelectContact(ContactInfo contactInfo) {
		if(directoryListAdapter != null) {
			directoryListAdapter.setSelectedContact(contactInfo);
		}		
	}
	
	/**
	 * Chooses the adapter the same way searchBuddies does: the grouped roster for an empty query,
	 * the flat list otherwise.
	 */
	public void onSelectContact(AbstractContact contact) {
		if(TextUtils.isEmpty(mSearchViewText)) {
			if(mContactListExpandableAdapter != null) {
				mContactListExpandableAdapter.setSelectedContact(contact);
			}
		} else if(mContactListAdapter != null) {
			mContactListAdapter.setSelectedContact(contact);
		}
	}
	
	/**
	 * Clears the selection only in lists that are currently visible and have an adapter.
	 */
	public void onRemoveSelection() {
		if(contactListExpandableView != null 
				&& contactListExpandableView.getVisibility() == View.VISIBLE 
				&& mContactListExpandableAdapter != null) {
			mContactListExpandableAdapter.removeSelection();
		}
		if(directoryListView != null 
				&& directoryListView.getVisibility() == View.VISIBLE 
				&& directoryListAdapter != null) {
			directoryListAdapter.removeSelection();
		}
		if(contactListView != null 
				&& contactListView.getVisibility() == View.VISIBLE 
				&& mContactListAdapter != null) {
			mContactListAdapter.removeSelection();
		}		
	}
	
	/**
	 * These helpers change visibility only from the opposite state and skip a null view, so
	 * calling them before onCreateView has no effect.
	 */
	private void showContactExpandableListView() {
		if(contactListExpandableView != null 
				&& contactListExpandableView.getVisibility() == View.GONE) {
			contactListExpandableView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideContactExpandableListView() {
		if(contactListExpandableView != null 
				&& contactListExpandableView.getVisibility() == View.VISIBLE) {
			contactListExpandableView.setVisibility(View.GONE);
		}
	}
	
	private void showContactListView() {
		if(contactListView != null 
				&& contactListView.getVisibility() == View.GONE) {
			contactListView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideContactsListView() {
		if(contactListView != null 
				&& contactListView.getVisibility() == View.VISIBLE) {
			contactListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Used on tablets, where mSearchView comes from the layout in onViewCreated.
	 */
	private void hideSearchView() {
		if(searchSeparator != null) {
			searchSeparator.setVisibility(View.GONE);
		}
		if(mSearchView.getVisibility() == View.VISIBLE) {
			mSearchView.setVisibility(View.GONE);
		}
	}
	
	private void showSearchView() {
		if(searchSeparator != null) {
			searchSeparator.setVisibility(View.VISIBLE);
		}
		if(mSearchView.getVisibility() == View.GONE) {
			mSearchView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The bottom bar is assigned to mBottomBarLayout only on tablets, in onViewCreated.
	 */
	private void hideBottomBar() {
		if(mBottomBarLayout.getVisibility() == View.VISIBLE) {
			mBottomBarLayout.setVisibility(View.GONE);
		}
	}
	
	private void showBottomBar() {
		if(mBottomBarLayout.getVisibility() == View.GONE) {
			mBottomBarLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean isTablet() {
		return ClientCommonApplication.getInstance().isTablet();
	}
	
	/**
	 * Lets the base class move focus to the focusPool view taken from the layout.
	 */
	@Override
	protected View getFocusPool(){
		return focusPool;
	}

	/**
	 * Asks the activity to rebuild the options menu, which runs onCreateOptionsMenu and
	 * onPrepareOptionsMenu again.
	 */
	@Override
	public void updateToolbar() {
		if(getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}
}
