/*
 * Base for fragments that report list selections to an optional SelectionListener; each protected
 * method forwards one call unchanged. Subclasses call these hooks, and the host sets the listener
 * through setSelectionListener. While no listener is set, every call is dropped without effect, so
 * subclasses need no null checks of their own.
 */
package com.belrito.android.common.fragments;

import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * A fragment showing one item of a list (contact, directory entry, call log):
 * it tells its SelectionListener which item to mark as selected in the list.
 */
public abstract class SelectableFragment extends BaseFragment {

    /**
     * Null until the host sets it; it can be replaced, or cleared with null, at any time.
     */
    private SelectionListener selectionListener;

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    protected void onSelectContact(AbstractContact contact) {
        if (selectionListener != null) {
            selectionListener.onSelectContact(contact);
        }
    }

    protected void onSelectContact(ContactInfo contactInfo) {
        if (selectionListener != null) {
            selectionListener.onSelectContact(contactInfo);
        }
    }

    protected void onSelectCallLog(CallLogInfo callLogInfo) {
        if (selectionListener != null) {
            selectionListener.onSelectCallLog(callLogInfo);
        }
    }

    protected void onRemoveContactSelection() {
        if (selectionListener != null) {
            selectionListener.onRemoveContactSelection();
        }
    }

    protected void onRemoveCallLogSelection() {
        if (selectionListener != null) {
            selectionListener.onRemoveCallLogSelection();
        }
    }
}
