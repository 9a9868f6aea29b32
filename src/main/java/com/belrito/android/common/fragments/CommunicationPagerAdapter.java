/*
 * Keeps the pager's fragments in the pages list, ordered chat, call, screen sharing, and changes
 * them through loadCommunication, handleXsiCall and removeXsiCallFragment. Each change goes
 * through addPage or removePage, which notify the pager and the listener; selectFocusedPage then
 * moves the pager to the page the focus mode picks. The PagerAdapter callbacks gather attach, add,
 * detach and remove into one FragmentTransaction, which finishUpdate commits and executes. After
 * that, a screen sharing request still waiting for its fragment's view is delivered.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.listener.CommunicationPagerListener;
import com.belrito.android.common.sharing.ScreenSharingFragment;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;

import java.util.ArrayList;

/**
 * The pages of a communication: the chat, the call (SIP CallFragment or
 * XsiCallFragment) and the screen sharing, in that order. Pages come and go
 * with the communication; the listener hears of each change.
 */
public class CommunicationPagerAdapter extends PagerAdapter {
    private static final String TAG = Log.getTagClient(CommunicationPagerAdapter.class);

    /**
     * Focus modes for selectFocusedPage: prefer the chat, prefer the call, or stay on the page
     * shown before the change.
     */
    private static final int FOCUS_CHAT = 0;
    private static final int FOCUS_CALL = 1;
    private static final int FOCUS_CALL_FROM_BACKGROUND = 2;

    private final FragmentManager fragmentManager;
    private final ViewPager viewPager;
    private final CommunicationPagerListener pagerListener;

    private ChatFragment chatFragment;
    /**
     * Session shown by the chat page; a different session id makes loadCommunication replace the
     * page.
     */
    private String chatSessionId;
    /**
     * Holds either a CallFragment or an XsiCallFragment; each getter checks the type and returns
     * null for the other kind.
     */
    private BaseFragment callFragment;
    private ScreenSharingFragment screenSharingFragment;
    /**
     * Pages in display order; the positions the pager uses are indexes into this list.
     */
    private final ArrayList<Fragment> pages = new ArrayList<Fragment>();

    /**
     * Open transaction shared by instantiateItem and destroyItem until finishUpdate commits it and
     * sets it back to null.
     */
    private FragmentTransaction currentTransaction;
    private int focus = FOCUS_CHAT;

    /**
     * A sharing request waits here until the sharing fragment has a view; startPendingSharing
     * delivers it and clears it.
     */
    private IUssCallbacksListener pendingSharingListener;
    private ChatBean pendingSharingChat;

    public CommunicationPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager,
            CommunicationPagerListener pagerListener) {
        this.fragmentManager = fragmentManager;
        this.viewPager = viewPager;
        this.pagerListener = pagerListener;
        // Set after all fields are assigned, because from here on the pager may query this
        // adapter.
        viewPager.setAdapter(this);
    }

    // ----------------------------------------------------------------------
    // Pages
    // ----------------------------------------------------------------------

    public Fragment getItem(int position) {
        // Out-of-range positions, such as -1 or any position in an empty list, give null.
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    public Fragment getCurrentItem() {
        return getItem(viewPager.getCurrentItem());
    }

    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    public CallFragment getCallFragment() {
        return callFragment instanceof CallFragment ? (CallFragment) callFragment : null;
    }

    public XsiCallFragment getXsiCallFragment() {
        return callFragment instanceof XsiCallFragment ? (XsiCallFragment) callFragment : null;
    }

    public ScreenSharingFragment getScreenSharingFragment() {
        return screenSharingFragment;
    }

    public void setFocusOnChat() {
        focus = FOCUS_CHAT;
    }

    public void setFocusOnCall() {
        focus = FOCUS_CALL;
    }

    /** The call changed in the background: keep the page the user looks at. */
    public void setFocusOnCallFromBackground() {
        focus = FOCUS_CALL_FROM_BACKGROUND;
    }

    /**
     * Shows the chat and the call of a communication; a screen sharing page
     * of an earlier chat is closed.
     */
    public void loadCommunication(ChatBean chatBean, Call call) {
        loadCommunication(chatBean, call, null);
    }

    /**
     * Shows the chat, the call and, with a listener, the screen sharing of
     * the chat.
     */
    public void loadCommunication(ChatBean chatBean, Call call, IUssCallbacksListener screenSharingListener) {
        // Captured before any change, so the background focus mode can return to it.
        Fragment current = getCurrentItem();

        // chat page
        if (chatBean == null) {
            // removePage returns null, which clears the field in the same statement.
            chatFragment = (ChatFragment) removePage(chatFragment);
            chatSessionId = null;
        } else if (chatFragment == null || !chatBean.getSessionId().equals(chatSessionId)) {
            // A new session gets a new fragment whose arguments carry its session id; removePage
            // ignores a null fragment.
            removePage(chatFragment);
            ChatFragment fragment = chatBean instanceof GroupChatBean ? new GroupChatFragment()
                    : new SingleChatFragment();
            Bundle args = new Bundle();
            args.putString(ChatFragment.SESSION_ID_EXTRA, chatBean.getSessionId());
            fragment.setArguments(args);
            chatFragment = fragment;
            chatSessionId = chatBean.getSessionId();
            addPage(chatFragment);
        }

        // call page (an Xsi call keeps its page until it ends)
        if (call != null) {
            // A SIP call replaces an XsiCallFragment with the SIP call page; an existing
            // CallFragment is kept.
            if (!(callFragment instanceof CallFragment)) {
                removePage(callFragment);
                callFragment = new CallFragment();
                addPage(callFragment);
            }
        } else if (callFragment instanceof CallFragment) {
            // Only a SIP call page goes away with the call; an XsiCallFragment stays until
            // removeXsiCallFragment.
            callFragment = (BaseFragment) removePage(callFragment);
        }

        // screen sharing page
        if (screenSharingListener != null && chatBean != null) {
            // Sharing needs both a listener and a chat; the fragment is created once and reused
            // for later requests.
            if (screenSharingFragment == null) {
                screenSharingFragment = new ScreenSharingFragment();
                addPage(screenSharingFragment);
            }
            pendingSharingListener = screenSharingListener;
            pendingSharingChat = chatBean;
            // Delivers at once if the fragment already has a view; otherwise finishUpdate retries
            // after its transaction has created the view.
            startPendingSharing();
        } else {
            // Any other load, including the two-argument overload, closes the sharing page.
            screenSharingFragment = (ScreenSharingFragment) removePage(screenSharingFragment);
        }

        selectFocusedPage(current);
    }

    /** Shows the page of the Xsi-controlled calls. */
    public void handleXsiCall() {
        Fragment current = getCurrentItem();
        if (!(callFragment instanceof XsiCallFragment)) {
            removePage(callFragment);
            callFragment = new XsiCallFragment();
            addPage(callFragment);
        }
        // An Xsi call always takes the focus, whatever mode was set before.
        focus = FOCUS_CALL;
        selectFocusedPage(current);
    }

    public void removeXsiCallFragment() {
        // Leaves a SIP call page alone and changes neither the focus nor the current page.
        if (callFragment instanceof XsiCallFragment) {
            callFragment = (BaseFragment) removePage(callFragment);
        }
    }

    /** Puts the page in its place (chat, call, sharing) and tells the listener. */
    private void addPage(Fragment page) {
        // The index depends on the kind of page: the chat goes at 0, the call after the chat if
        // there is one, and sharing after the chat and the call. With only chat and sharing
        // present, a new call gets index 1, before sharing.
        int index = 0;
        if (page != chatFragment) {
            index = pages.contains(chatFragment) ? 1 : 0;
            if (page == screenSharingFragment && pages.contains(callFragment)) {
                index++;
            }
        }
        pages.add(index, page);
        // Makes the pager call getItemPosition again for each page it holds.
        notifyDataSetChanged();
        if (pagerListener != null) {
            pagerListener.pageAdded(page);
        }
    }

    /** @return always null, for clearing the field of the removed page */
    private Fragment removePage(Fragment page) {
        // remove returns false for a page not in the list, so a removal is never notified twice.
        if (page != null && pages.remove(page)) {
            notifyDataSetChanged();
            if (pagerListener != null) {
                pagerListener.pageRemoved(page);
            }
        }
        return null;
    }

    /**
     * Each mode has fallbacks: chat, else call; call, else chat; or the previous page if it is
     * still listed, else the call. If none is found, the first page is used. Afterwards the chat
     * learns whether it holds the focus.
     */
    private void selectFocusedPage(Fragment previous) {
        Fragment target;
        if (focus == FOCUS_CHAT) {
            target = chatFragment != null ? chatFragment : callFragment;
        } else if (focus == FOCUS_CALL) {
            target = callFragment != null ? callFragment : chatFragment;
        } else {
            target = previous != null && pages.contains(previous) ? previous : callFragment;
        }
        if (target == null && !pages.isEmpty()) {
            target = pages.get(0);
        }
        if (target != null) {
            // false switches pages without the scroll animation.
            viewPager.setCurrentItem(pages.indexOf(target), false);
        }
        if (chatFragment != null) {
            chatFragment.setFocus(target == chatFragment);
        }
    }

    /**
     * The fragment's view exists only after the transaction in finishUpdate has been executed,
     * which is why this is called from both places.
     */
    private void startPendingSharing() {
        if (pendingSharingListener != null && screenSharingFragment != null
                && screenSharingFragment.getView() != null) {
            IUssCallbacksListener listener = pendingSharingListener;
            // The field is cleared before showSharing, so each request is delivered at most once.
            pendingSharingListener = null;
            screenSharingFragment.showSharing(listener, pendingSharingChat);
            pendingSharingChat = null;
        }
    }

    // ----------------------------------------------------------------------
    // PagerAdapter
    // ----------------------------------------------------------------------

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A page no longer listed reports POSITION_NONE, so the pager destroys it; the others
        // report their current index.
        int index = pages.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = pages.get(position);
        // A page detached by destroyItem is attached again with its state kept. A new page is
        // added to the pager's container, and an already added one is left as it is.
        if (fragment.isDetached()) {
            currentTransaction.attach(fragment);
        } else if (!fragment.isAdded()) {
            currentTransaction.add(container.getId(), fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = (Fragment) object;
        // Listed pages are only detached, so they can come back; pages gone from the list are
        // removed from the manager.
        if (pages.contains(fragment)) {
            currentTransaction.detach(fragment);
        } else {
            currentTransaction.remove(fragment);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            currentTransaction.commit();
            currentTransaction = null;
            try {
                // Executes the commit at once, so fragment views exist for startPendingSharing; an
                // IllegalStateException here is logged, not thrown.
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException e) {
                Log.e(TAG, "finishUpdate", e);
            }
            startPendingSharing();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
