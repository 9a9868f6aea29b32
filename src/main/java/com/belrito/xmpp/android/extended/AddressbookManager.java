package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.Intent;

import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Buffers local contact and group edits and asks the service for the server addressbook 3 s after
 * the last edit. onAddressbookLoaded then replays the buffered edits onto the fresh copy, saves it
 * to file and uploads it.
 */
public class AddressbookManager {

    private static final int EDIT_TIMEOUT = 3000;
    public static final int MAX_RETRY_COUNT = 10;
    private ArrayList<ExtendedContact> updatedContactList;
    private ArrayList<ExtendedContact> removedContactList;

    private ArrayList<Group> updatedGroupList;
    private ArrayList<Group> removedGroupList;

    private Context ctx;

    private TimerTask timerTask;
    private Timer timer;

    private Addressbook addressbook;

    private HashMap<String, Addressbook> pendingAdressbooks;

    public AddressbookManager(Context ctx) {
        this.ctx = ctx;
        this.updatedContactList = new ArrayList<ExtendedContact>();
        this.removedContactList = new ArrayList<ExtendedContact>();

        this.updatedGroupList = new ArrayList<Group>();
        this.removedGroupList = new ArrayList<Group>();

        this.timer = new Timer();
        this.pendingAdressbooks = new HashMap<String, Addressbook>();
    }

    public void onAddressbookLoaded(Addressbook newAddressbook) {
        ArrayList<AbstractContact> newUserIds = new ArrayList<AbstractContact>();

        /*
         * in case the new addressbook failed to load,
         * notify listeners immediately
         */
        if (newAddressbook.getDownloadState() == Addressbook.FAILED_DOWNLOAD_STATE) {
            // On a failed download, the buffered edit lists are kept. Only the reference to the
            // local addressbook is cleared.
            Addressbook addressbook;
            if (this.addressbook != null) {
                // used the current local addressbook if one already exists
                addressbook = this.addressbook;
                // clear all local changes
                this.addressbook = null;
            } else {
                // we don't have an addressbook yet
                addressbook = new Addressbook();
            }
            // set the progress flag
            addressbook.setDownloadState(Addressbook.FAILED_DOWNLOAD_STATE);

            // notify the listeners
            notifyAddressbookUpdated(addressbook);
        } else {

            // With an empty server copy, the local data is moved into it and temp ids are made
            // permanent. The state is set to latest, so canUploadAddressBook allows the upload.
            if (newAddressbook.getContactList().isEmpty()) {
                // the new addressbook is empty
                if (this.addressbook != null) {
                    // a current local addressbook exists and we
                    // assume that this local addressbook has been uploaded
                    // in an earlier sequence
                    // => use its actual data in the new addressbook
                    newAddressbook.setContactList(this.addressbook
                            .getContactList());
                    newAddressbook.setFavorites(this.addressbook.getFavorites());
                    newAddressbook.setGroupList(this.addressbook.getGroupList());

                    newAddressbook
                            .setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);

                    // clear all local changes created until now
                    this.clearManagerMembers();

                    // make sure to modify the status of all contacts from the
                    // new addressbook
                    for (AbstractContact contact : newAddressbook
                            .getContactList()) {
                        if (contact.isTemp()) {
                            newAddressbook.updateTempContact(contact.getId());
                            if (!((ExtendedContact) contact).getJidList()
                                    .isEmpty()) {
                                newUserIds.add(contact);
                            }
                        }
                    }

                    for (Group group : newAddressbook.getGroupList()) {
                        if (group.isTemp()) {
                            newAddressbook.updateTempGroup(group.getId());
                        }
                    }

                    // generate a new timestamp
                    newAddressbook.setTimestamp(ContactStoreTimestampUtils
                            .generateTimestamp(this.ctx));
                    ContactStoreWriter
                            .saveToFile(
                                    this.ctx,
                                    newAddressbook,
                                    XMPPConnector.getInstance(this.ctx)
                                            .getConfig().getOwnJid());
                    updateAddressbook(newAddressbook);
                    notifyAddressbookUpdated(newAddressbook);
                } else {
                    // just notify listeners
                    notifyAddressbookUpdated(newAddressbook);
                }
            } else {
                // in case we don't have any local modifications, notify
                // listeners immediately
                if (hasNoLocalChanges()) {
                    // clean up here as well
                    this.clearManagerMembers();
                    ContactStoreWriter
                            .saveToFile(
                                    this.ctx,
                                    newAddressbook,
                                    XMPPConnector.getInstance(this.ctx)
                                            .getConfig().getOwnJid());
                    // just notify listeners
                    notifyAddressbookUpdated(newAddressbook);
                } else {

                    // Edits are replayed in this order: contact updates, contact removals, group
                    // updates, group removals. A contact that was edited and then removed ends up
                    // removed. Each list is consumed from the front.
                    while (!this.updatedContactList.isEmpty()) {
                        ExtendedContact contact = this.updatedContactList.get(0);
                        // New contacts whose first jid already appears in the server addressbook
                        // are dropped instead of being added a second time.
                        if ((contact.isTemp() || contact.hasDefaultId())
                                && ((!contact.getJidList().isEmpty() &&
                                     newAddressbook.getContactsByJid(contact.getJidList().get(0)) != null &&
                                     !newAddressbook.getContactsByJid(contact.getJidList().get(0)).isEmpty()))) {
                            // skip new contacts whose first jid is already in the new addressbook
                        } else {

                            newAddressbook.updateContact(contact);

                            // Contacts still temp after updateContact get a permanent id. Only
                            // those with a jid are queued for the roster.
                            if (contact.isTemp()) {
                                newAddressbook.updateTempContact(contact.getId());
                                if (!contact.getJidList().isEmpty()) {
                                    newUserIds.add(contact);
                                }
                            }
                        }
                        this.updatedContactList.remove(0);
                    }

                    while (!this.removedContactList.isEmpty()) {
                        ExtendedContact contact = this.removedContactList.get(0);
                        newAddressbook.removeContact(contact);
                        this.removedContactList.remove(0);
                    }

                    while (!this.updatedGroupList.isEmpty()) {
                        Group group = this.updatedGroupList.get(0);
                        // A group with a default id is taken as the favorites group. Every old
                        // favorite loses its flag before the new group's members gain it. Every
                        // member must exist in newAddressbook, or getContactById returns null
                        // here.
                        if (group.hasDefaultId()) {
                            List<AbstractContact> favorites = newAddressbook.getFavorites().getContacts();
                            for (AbstractContact extendedContact : favorites) {
                                newAddressbook.getContactById(extendedContact.getId()).setFavorite(false);
                            }

                            newAddressbook.setFavorites(group);

                            for (AbstractContact extendedContact : newAddressbook.getFavorites().getContacts()) {
                                newAddressbook.getContactById(extendedContact.getId()).setFavorite(true);
                            }
                        } else {
                            newAddressbook.updateGroup(group);

                            if (group.isTemp()) {
                                newAddressbook.updateTempGroup(group.getId());
                            }
                        }
                        this.updatedGroupList.remove(0);
                    }

                    while (!this.removedGroupList.isEmpty()) {
                        Group group = this.removedGroupList.get(0);
                        newAddressbook.removeGroup(group);
                        this.removedGroupList.remove(0);
                    }

                    // clean up after getting this far
                    this.clearManagerMembers();
                    // generate a new timestamp
                    newAddressbook.setTimestamp(ContactStoreTimestampUtils
                            .generateTimestamp(this.ctx));
                    ContactStoreWriter
                            .saveToFile(
                                    this.ctx,
                                    newAddressbook,
                                    XMPPConnector.getInstance(this.ctx)
                                            .getConfig().getOwnJid());
                    updateAddressbook(newAddressbook);
                    notifyAddressbookUpdated(newAddressbook);
                }
            }

            // Only the first jid of each new contact is added to the roster.
            for (AbstractContact contact : newUserIds) {
                // add the new user ids to the buddy list for each contact
                // in the new user id list
                XMPPConnector
                        .getInstance(this.ctx)
                        .addContact(
                                ((ExtendedContact) contact).getJidList()
                                        .get(0), contact.getDisplayName());
            }
        }
    }

    private void clearManagerMembers() {
        this.addressbook = null;
        this.updatedContactList.clear();
        this.removedContactList.clear();
        this.updatedGroupList.clear();
        this.removedGroupList.clear();
    }

    private boolean hasNoLocalChanges() {
        return this.updatedContactList.isEmpty()
                && this.removedContactList.isEmpty()
                && this.updatedGroupList.isEmpty()
                && this.removedGroupList.isEmpty();
    }

    private void notifyAddressbookUpdated(Addressbook addressbook) {
        // just notify listeners
        ArrayList<CoreEventsListener> coreListeners = XMPPConnector
                .getInstance(this.ctx).getHolder().getCoreEventsListeners();
        for (CoreEventsListener listener : coreListeners) {
            listener.onAddressbookLoaded(addressbook);
        }
    }

    /**
     * Each edit call replaces the stored addressbook with the caller's, so the last caller's
     * instance is the one kept.
     */
    public void editContact(ExtendedContact contact, Addressbook addressbook) {
        this.addressbook = addressbook;

        // first step is to temporary store all contact changes
        this.updatedContactList.add(contact);

        // we do not send the changes immediately
        // however, we schedule a task to check for newer data from the server
        // after a timeout
        scheduleAddressbookCheck();
    }

    public void removeContact(ExtendedContact contact, Addressbook addressbook) {
        this.addressbook = addressbook;

        // first step is to temporary store the contact that has been removed
        this.removedContactList.add(contact);
        // we do not send this change to the server
        // however, we schedule a task to check for newer data from the server
        // after a timeout
        scheduleAddressbookCheck();
    }

    public void editGroup(Group group, Addressbook addressbook) {
        this.addressbook = addressbook;

        // first step is to temporary store the group
        this.updatedGroupList.add(group);

        // we do not send this changes to the server
        // however, we schedule a task to check for newer data from the server
        // after a timeout
        scheduleAddressbookCheck();
    }

    public void removeGroup(Group group, Addressbook addressbook) {
        this.addressbook = addressbook;

        // first step is to temporary store the group to be removed
        this.removedGroupList.add(group);

        // we do not send this changes to the server
        // however, we schedule a task to check for newer data from the server
        // after a timeout
        scheduleAddressbookCheck();
    }

    /**
     * Cancelling and purging the previous task restarts the timeout, so only the last of a burst
     * of edits triggers a check.
     */
    private void scheduleAddressbookCheck() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timer.purge();
        }

        this.timerTask = new CheckTimerTask();
        this.timer.schedule(this.timerTask, EDIT_TIMEOUT);
    }

    public void checkForNewerAddressbook() {
        Intent intent = new Intent(this.ctx, XMPPCommunicationService.class);

        intent.putExtra("xmpp_command_extra", 122);

        this.ctx.startService(intent);
    }

    public void updateAddressbook(Addressbook addressbook) {
        // Pending addressbooks are keyed by timestamp, so a second one with the same timestamp
        // replaces the first.
        this.pendingAdressbooks.put(addressbook.getTimestamp(), addressbook);

        Intent intent = new Intent(this.ctx, XMPPCommunicationService.class);

        // Both the command extra and the timestamp extra are read by XMPPCommunicationService.
        intent.putExtra("xmpp_command_extra", 121);

        intent.putExtra("xmpp_command_timestamp_extra",
                addressbook.getTimestamp());

        this.ctx.startService(intent);
    }

    public Addressbook retrievePendingAddressbook(String timestamp) {
        // Removing the entry hands each pending addressbook out once. An unknown timestamp returns
        // null.
        return this.pendingAdressbooks.remove(timestamp);
    }

    /**
     * Runs on the Timer thread and only sends the check request to the service.
     */
    private class CheckTimerTask extends TimerTask {

        @Override
        public void run() {
            checkForNewerAddressbook();
        }

    }
}
