/*
 * Shows a searchable list of chat rooms and joins the room the user taps. Each edit or search
 * action in the field calls searchRoomList, which may ask the XMPP manager to fetch rooms from the
 * server and then runs a background task that queries the chat manager and fills the list adapter.
 * The fragment registers as a room-list listener in onCreateView and unregisters in onDestroy.
 * When a fetch ends, onRoomListRetrieved clears the retrieving flag, restores the refresh action
 * and reruns the current search. mIsRetrieving decides whether an empty result shows a progress
 * bar or a no-match message.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.RoomListAdapter;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.xmpp.XmppManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.HostedRoom;

public class SearchRoomsFragment extends Fragment implements OnRoomListRetrievedListener {

    private View mView;
    private MockMSRPChatManager mChatManager;
    private XmppManager mXmppManager;
    /**
     * Replaced by each search task's result and read by row clicks, so a clicked position indexes
     * the latest search result.
     */
    private ArrayList<HostedRoom> mRooms;
    private ListView listView;
    private EditText mSearchRoomsField;
    private TextView mNoRoomsFoundTextview;
    private RoomListAdapter mRoomsAdapter;
    private ImageButton clearButton;
    private Menu optionsMenu;
    /**
     * True from a server fetch request until onRoomListRetrieved, and read by the refresh action
     * view and by the empty-result branch of the search task.
     */
    private boolean mIsRetrieving;
    private LinearLayout mRetrievingRoomsProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks are not called, so optionsMenu is never captured and the
        // refresh item never works.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.chat_room_search_fragment, container, false);
        mView = view;
        mChatManager = MockMSRPChatManager.getInstance();
        // Paired with the removal in onDestroy, so callbacks stop once the fragment is destroyed.
        mChatManager.addRoomListRetrievedListener(this);
        mXmppManager = ClientCommonApplication.getInstance().getXmppManager();
        mRetrievingRoomsProgressBar = (LinearLayout) view.findViewById(R.id.rooms_progressbar);
        mRetrievingRoomsProgressBar.setVisibility(View.GONE);

        mNoRoomsFoundTextview = (TextView) view.findViewById(R.id.noMatchesMessage);
        mNoRoomsFoundTextview.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.roomsList);
        listView.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Assumes the adapter rows are in the same order as mRooms, which holds because
                // both come from the same search result.
                joinRoom(mRooms.get(position).getJid());
            }
        });

        TextWatcher searchRoomTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text that becomes empty also hides the button here, and searchRoomList then
                // empties the list.
                if (TextUtils.isEmpty(editable)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                searchRoomList(mSearchRoomsField.getText().toString().trim());
            }
        };

        View emptyRoomsList = view.findViewById(R.id.emptyRoomsList);
        listView.setEmptyView(emptyRoomsList);
        mSearchRoomsField = (EditText) view.findViewById(R.id.search_chat_rooms_editfield);
        mSearchRoomsField.addTextChangedListener(searchRoomTextWatcher);
        mSearchRoomsField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    clearButton.setVisibility(View.VISIBLE);
                    ContextUtils.hideSoftInput(getActivity(), mSearchRoomsField);
                    searchRoomList(mSearchRoomsField.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        // The watcher above uses clearButton only when the text changes, by which point this
        // assignment has run.
        clearButton = (ImageButton) view.findViewById(R.id.clearbutton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which hides this button and clears the
                // list.
                mSearchRoomsField.setText("");
            }
        });
        clearButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onRoomListRetrieved() {
        // The flag is cleared even when the activity is gone; views are touched only inside
        // runOnUiThread, so the callback can come from any thread.
        mIsRetrieving = false;
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRefreshActionButtonState();
                    mRetrievingRoomsProgressBar.setVisibility(View.GONE);
                    // Reruns the current search so the freshly fetched rooms are matched against
                    // the text already typed.
                    searchRoomList(mSearchRoomsField.getText().toString().trim());
                }
            });
        }
    }

    @Override
    public void onOwnRoomIdRetrieved() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-forced call fetches only when the chat manager reports that rooms need
        // downloading.
        refreshRoomListFromServer(false);
    }

    @Override
    public void onDestroy() {
        mChatManager.removeRoomsListRetrievedListener(this);
        super.onDestroy();
    }

    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    private void joinRoom(String jid) {
        ContextUtils.hideSoftInput(getActivity(), mSearchRoomsField);
        mXmppManager.joinGroupChat(jid);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Kept so setRefreshActionButtonState can update the refresh item later, from callbacks
        // outside the menu lifecycle.
        optionsMenu = menu;
        setRefreshActionButtonState();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.refresh) {
            refreshRoomListFromServer(true);
            return true;
        }
        return false;
    }

    private void refreshRoomListFromServer(boolean isForced) {
        // isForced is true only from the refresh item; onResume and searchRoomList pass false and
        // leave the decision to the chat manager.
        if (isForced || mChatManager.shouldDownloadRooms()) {
            mIsRetrieving = true;
            setRefreshActionButtonState();
            // The result comes back through onRoomListRetrieved, which undoes the state set here.
            mXmppManager.retrieveRoomsList();
            mRetrievingRoomsProgressBar.setVisibility(View.VISIBLE);
            mNoRoomsFoundTextview.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the indeterminate progress layout in the refresh item while mIsRetrieving, and removes
     * it otherwise; does nothing before the menu is prepared or if it has no refresh item.
     */
    public void setRefreshActionButtonState() {
        if (optionsMenu != null) {
            MenuItem refreshItem = optionsMenu.findItem(R.id.refresh);
            if (refreshItem != null) {

                if (mIsRetrieving) {
                    MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
                } else {
                    MenuItemCompat.setActionView(refreshItem, null);
                }
            }
        }
    }

    private void searchRoomList(String searchText) {
        // The text is trimmed by every caller, so "  " becomes "" and takes the clearing branch.
        if (searchText.length() >= 1) {
            mNoRoomsFoundTextview.setVisibility(View.GONE);
            // The search below runs on rooms already held; if a fetch starts here,
            // onRoomListRetrieved searches again once it ends.
            refreshRoomListFromServer(false);
            // Earlier tasks are not cancelled, so every task completes and the last one to finish
            // sets mRooms and the list.
            new SearchRoomsTask().execute(searchText);
        } else {
            mNoRoomsFoundTextview.setVisibility(View.GONE);
            clearRoomList();
        }
    }

    /**
     * Empties the existing adapter rather than detaching it; with no adapter yet there is nothing
     * to clear.
     */
    private void clearRoomList() {
        if (mRoomsAdapter != null && isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRoomsAdapter.updateRooms(new ArrayList<HostedRoom>(), "");
                }
            });
        }
    }

    /**
     * doInBackground stores its result in mRooms rather than returning it, and onPostExecute reads
     * that field.
     */
    private class SearchRoomsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            mRooms = mChatManager.search(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty result during a fetch shows the progress bar, because more rooms may still
            // arrive; otherwise the no-match message is shown.
            if (mRooms.isEmpty()) {
                if (mIsRetrieving) {
                    mRetrievingRoomsProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mNoRoomsFoundTextview.setVisibility(View.VISIBLE);
                }
                clearRoomList();
            } else {
                mRetrievingRoomsProgressBar.setVisibility(View.GONE);
                mNoRoomsFoundTextview.setVisibility(View.GONE);
                if (isParentActivityAlive()) {
                    // The first non-empty result creates the adapter; later ones update it with
                    // the rooms and the untrimmed field text.
                    if (mRoomsAdapter == null) {
                        mRoomsAdapter = new RoomListAdapter(getActivity(), mRooms);
                    } else {
                        // onPostExecute already runs on the UI thread, and runOnUiThread runs the
                        // action at once in that case.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRoomsAdapter.updateRooms(mRooms, mSearchRoomsField.getText().toString());
                            }
                        });
                    }
                    // The adapter is set again on each non-empty result, including after it is
                    // only updated.
                    listView.setAdapter(mRoomsAdapter);
                }
            }
        }
    }


}
