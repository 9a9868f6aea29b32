/*
 * Abstract fragment base for a contacts tab. It registers itself with the XMPP contact manager
 * when refreshed and routes change callbacks through a Handler before refreshing the list. It also
 * turns contact menu commands into calls, chat, room joins, subscription changes or a confirmed
 * removal. Subclasses supply the layout, control setup, list refresh and chat start. Removal runs
 * in an AsyncTask: it deletes the contact on the server, waits for it to disappear, updates the
 * address book and then informs the hosting activity. The registration made in onRefresh is undone
 * by onClear.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.fragments.BaseFragment;
import com.belrito.android.common.listener.ContactListListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public abstract class ContactTabBase extends BaseFragment implements TabAdapter, OnContactDataChangedEventListener{
    /**
     * Command codes for onContactCommand. Codes without a case in its switch, such as EDIT or
     * ADD_FAVORITE, fall to the default branch and do nothing there.
     */
    public static final int CONTACT_COMMAND_CALL = 1000;
    public static final int CONTACT_COMMAND_CHAT = 1002;
    public static final int CONTACT_COMMAND_REMOVE = 1005;
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;
    public static final int CONTACT_COMMAND_CONTACT_CARD = 1013;
    public static final int CONTACT_COMMAND_SUBSCRIBE = 1014;
    public static final int CONTACT_COMMAND_UNSUBSCRIBE = 1015;
    public static final int CONTACT_COMMAND_EDIT = 1016;
    public static final int CONTACT_COMMAND_DELETE_LOGS = 1017;
    public static final int CONTACT_COMMAND_ADD_FAVORITE = 1018;
    public static final int CONTACT_COMMAND_REMOVE_FAVORITE = 1019;
    public static final int CONTACT_COMMAND_UNBLOCK_CONTACT = 1020;
    public static final int CONTACT_COMMAND_JOIN_ROOM = 1021;
    public static final int CONTACT_COMMAND_VOICE_CALL_ROOM = 1022;
    public static final int CONTACT_COMMAND_VIDEO_CALL_ROOM = 1023;

    private static final String TAG = Log.getTagClient(ContactTabBase.class);

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment, and every message it gets is handled on that thread.
     */
    protected ContactHandler contactHandler = new ContactHandler();

    /**
     * Subclasses assign this when they show a menu; it is kept so onPause can close it.
     */
    protected ThemedAlertDialog contextMenu;
    
    /**
     * The argument is true only for the UPDATE message sent by onAddressBookLoaded; every other
     * path passes false.
     */
    protected abstract void refreshContactList(boolean fromAddressBook);
    protected abstract void onInitControls();
    protected abstract void onStartChat(AbstractContact contact);
    protected abstract int onGetLayoutResId();
    
    @Override
    public void onChangeViewOrientation(int orientation) {
    	
    }

    @Override
    public void onPause() {
        // Closes any open contact menu before the fragment pauses so that it is not left over a
        // paused screen.
        dismissContextMenu();
        super.onPause();
    }

    @Override
    public void onRefresh() {
    	// When the fragment is not added, nothing happens: the listener is not registered and the
    	// list is not refreshed.
    	if(isAdded())
    	{
	        ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);
	        refreshContactList(false);
    	}
    }

	@Override
    public void onClear() {
        // Unregisters the listener added in onRefresh or by the INITCONTACT message, so change
        // callbacks stop reaching this tab.
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
    }

    protected void onDataChangedInUi()
    {
        refreshContactList(false);
    }

    @Override
    public void onContactDataChanged() {
        // Posts a message instead of refreshing directly, so the list work runs on the handler's
        // looper thread whatever thread the manager calls from.
        this.contactHandler.sendEmptyMessage(ContactHandler.MESSAGE_TYPE_REFRESH);
    }
    public void onAddressBookLoaded()
    {
        // The UPDATE message makes the handler call refreshContactList(true).
        this.contactHandler.sendEmptyMessage(ContactHandler.MESSAGE_TYPE_UPDATE);
    }

    @Override
    public void onTabSelected() {

    }
    @Override
    public void onTabUnselected() {

    }
    protected class ContactHandler extends Handler  {
        public static final int MESSAGE_TYPE_UPDATE=0;
        public static final int MESSAGE_TYPE_INITCONTACT=1;
        public static final int MESSAGE_TYPE_REFRESH=2;

        public ContactHandler() {
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Messages that arrive after the fragment has lost its activity or been detached are
            // dropped, so subclasses never refresh a view that is gone.
            if (ContactTabBase.this.getActivity() == null ||  ContactTabBase.this.isDetached())
                return;
            if(msg.what==MESSAGE_TYPE_REFRESH)
            {
                onDataChangedInUi();
            }
            else if(msg.what==MESSAGE_TYPE_INITCONTACT)
            {
                ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(ContactTabBase.this);
            }
            else if(msg.what==MESSAGE_TYPE_UPDATE)
            {
                refreshContactList(true);
            }
        }
    }
    protected boolean hasContextMenu() {
        // True only when a dialog has been assigned and is currently visible.
        return contextMenu != null && contextMenu.isShowing();
    }
    
    protected void dismissContextMenu() {
        if (hasContextMenu()) {
            contextMenu.dismiss();
        }
    }
    @SuppressWarnings("deprecation")
    protected void onContactCommand(final AbstractContact contact, int command) {
        Log.started(TAG, "onContactCommand()#started   contact=" + contact);
        // A new helper is built for each command from the current activity.
        CallHelper helper = new CallHelper(getActivity());
        switch (command) {
            case CONTACT_COMMAND_CALL:
            {
                // An ExtendedContact is dialled by its priority number; any other contact is
                // dialled by its SIP URI. The video case below uses the same rule.
                if (contact instanceof ExtendedContact) {
                    String uri = ((ExtendedContact)contact).getPriorityNumber();
                    helper.makeVoiceCall(uri);
                } else {
                    helper.makeVoiceCall(contact.getSipUri());
                }
            }
            break;
            case CONTACT_COMMAND_VIDEO_CALL:
            {
                if (contact instanceof ExtendedContact) {
                    String uri = ((ExtendedContact)contact).getPriorityNumber();
                    helper.makeVideoCall(uri);
                } else {
                    helper.makeVideoCall(contact.getSipUri());
                }
            }
            break;
            case CONTACT_COMMAND_VOICE_CALL_ROOM:
                // The room, join and subscription commands cast to XMPPContact, so callers must
                // send them only for XMPP contacts; any other type throws ClassCastException.
                helper.makeVoiceCall(((XMPPContact)contact).getMyRoomCallId());
                break;
            case CONTACT_COMMAND_VIDEO_CALL_ROOM:
                helper.makeVideoCall(((XMPPContact)contact).getMyRoomCallId());
                break;
            case CONTACT_COMMAND_REMOVE:
            {
               // Removal asks for confirmation first. The positive button closes the dialog and
               // starts the background task, and the negative button has no listener, so it only
               // closes the dialog.
               new ThemedAlertDialog.Builder(getActivity())
                        .setMessage(R.string.removecontactremind)
                        .setTitle(R.string.contact_remove)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new ContactRemoveTask( contact).execute();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).build().show();
            }
            break;
            case CONTACT_COMMAND_CHAT:
            {
                onStartChat(contact);
            }
            break;
            case CONTACT_COMMAND_JOIN_ROOM:
                ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(((XMPPContact)contact).getMyRoomId());
                break;
            case CONTACT_COMMAND_SUBSCRIBE:
                ClientCommonApplication.getInstance().getXmppManager().sendSubscribe(((XMPPContact)contact).getUri());
                break;
            case CONTACT_COMMAND_UNSUBSCRIBE:
                ClientCommonApplication.getInstance().getXmppManager().sendUnSubscribe(((XMPPContact)contact).getUri());
                break;
            default:
                break;
        }
    }

    /**
     * Removes one contact off the UI thread. It shows a progress dialog before the work and
     * reports the outcome to the host activity afterwards.
     */
    private class ContactRemoveTask extends AsyncTask<Void, Void, Boolean> {
        private final String TAG = Log.getTagClient(ContactRemoveTask.class);
        private AbstractContact contact;
        protected ProgressDialog progressDialog;
        
        /**
         * Never changed here, so a progress dialog is always shown.
         */
        private boolean showProgressDialog = true;
        
        public ContactRemoveTask(AbstractContact contact) {
            this.contact = contact;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message=getActivity().getString(R.string.processing);

            if (showProgressDialog) {
                // Indeterminate dialog with an empty title, shown on the UI thread before
                // doInBackground starts.
                progressDialog = ProgressDialog.show(getActivity(), "", message, true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.started(TAG, "doInBackground()#started");
            FragmentActivity activity = getActivity();
            // Returning false here means the fragment went away, and onPostExecute then shows the
            // failure toast if an activity is available again.
            if (activity == null || isDetached()) {
                return false;
            }
            // Delete from XMPP server
            if(contact instanceof XMPPContact) {
            	ClientCommonApplication.getInstance().getXmppContactManager().deleteContactFromServer(activity, ((XMPPContact)contact).getUri());
                MockMSRPChatManager.getInstance().closeContactChat(((XMPPContact)contact).getUri());
            }
            if (contact instanceof ExtendedContact) {
                ExtendedContact conTmp = (ExtendedContact)contact;
                // Only the first JID in the list is deleted on the server and has its chat closed.
                if (!conTmp.getJidList().isEmpty()) {
                	String removeXmppUri = conTmp.getJidList().get(0);
                    ClientCommonApplication.getInstance().getXmppContactManager().deleteContactFromServer(activity, removeXmppUri);
                    MockMSRPChatManager.getInstance().closeContactChat(removeXmppUri);
                    // Wait up to 60 seconds for the server to drop the contact
                    int count=0;
                    // Polls every 5 seconds for at most 12 rounds, about 60 seconds. For example,
                    // if the contact disappears after the second sleep, the loop exits with count
                    // 2 after about 10 seconds. An interrupt is ignored and still counts as a
                    // round.
                    while(ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(removeXmppUri)!=null && count<12)
                    {
                    	try
   						{
   							Thread.sleep(5000);
   						}
   						catch (InterruptedException ex)
   						{
   						}
                    	count++;
                    }
                }

                // remove from address book
                ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().removeContact(conTmp);
                // After the address book entry is removed, the XMPP manager drops the extended
                // contact and listeners are notified. This tab receives onContactDataChanged,
                // which posts a refresh.
                ClientCommonApplication.getInstance().getXmppManager().removeExtendedContact(conTmp, ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook());
                ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
            }
            // Returns true even if the contact was still present when the polling loop ran out.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.started(TAG, "onPostExecute()#started");
            if(progressDialog!=null)
                progressDialog.dismiss();

            // When the result is false and there is no activity, control reaches the else branch,
            // but attached is false there, so nothing is shown.
            if (!result && getActivity()!=null) {
                Toast.makeText(getActivity(),
                        R.string.removecontactfailure,
                        Toast.LENGTH_SHORT).show();
            } else {
                Activity activity = ContactTabBase.this.getActivity();
                // The non-short-circuit & still calls isDetached when activity is null; the result
                // is the same, since false & anything is false.
                boolean attached = activity != null & !isDetached();
                // The host is told about the removal only if it implements ContactListListener.
                if (attached && activity instanceof ContactListListener) {
                    ContactListListener contactListListener = ((ContactListListener)activity);
                    contactListListener.onContactRemoved(contact);
                }
            }
        }
    }
}
