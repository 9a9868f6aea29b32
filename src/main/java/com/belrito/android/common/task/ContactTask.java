package com.belrito.android.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * This task is responsible for adding contact in to the device.
 */
public class ContactTask extends AsyncTask<Void, Void, Boolean> {
  private static final String TAG = ContactTask.class.getSimpleName();

  private Activity parent;
  private String jid;
  private String displayName;
  private String webUrl;
  private String homePhone;
  private String conferencePhone;
  private String pin1;
  private String pin2;
  /**
   * Zero means a new contact; onPostExecute shows toasts only in that case.
   */
  private int contactID = 0;
  private boolean isConference;

  private OnContactAddListener onContactAddListener;
  protected ProgressDialog progressDialog;

  /**
   * Constructor.
   * 
   * @param activity
   *          activity.
   * @param jid
   *          sip or xmpp address.
   * @param displayName
   *          contact's display name.
   * @param homePhone
   *          home phone number what user wants to add.
   * @param conferencePhone
   *          conference number what user wants to add.
   * @param webUrl
   *          Web address.
   * @param contactId
   *          id of an existing contact to update, 0 for a new contact.
   */
  public ContactTask(Activity activity, String jid, String displayName, String homePhone,
          String conferencePhone, String pin1, String pin2, String webUrl, int contactId,
          boolean isConference) {
    this.parent = activity;
    this.jid = jid;
    this.displayName = displayName;
    this.homePhone = homePhone;
    this.conferencePhone = conferencePhone;
    this.pin1 = pin1;
    this.pin2 = pin2;
    this.webUrl = webUrl;
    this.contactID = contactId;
    this.isConference = isConference;
  }

  /**
   * constructor that needs less parameters, used to add a contact to user's
   * address book.
   * 
   * @param activity
   *          activity.
   * @param jid
   *          sip or xmpp address.
   * @param displayName
   *          contact's display name.
   */
  public ContactTask(Activity activity, String jid, String displayName) {
    this(activity, jid, displayName, null, null, null, null, null, 0, false);
  }

  /**
   * Constructor.
   * 
   * @param activity
   *          activity.
   * @param extContact
   *          extended contact.
   */
  public ContactTask(Activity activity, ExtendedContact extContact) {
    this.parent = activity;
    // Only the first jid, home phone and conference number are taken; other entries are ignored.
    if (!extContact.getJidList().isEmpty()) {
      jid = extContact.getJidList().get(0);
    }

    displayName = extContact.getName();

    if (!extContact.getHomePhoneList().isEmpty()) {
      homePhone = extContact.getHomePhoneList().get(0).getNumber();
    }

    if (!extContact.getConfNumberList().isEmpty()) {
      Communication confNumber = extContact.getConfNumberList().get(0);
      conferencePhone = confNumber.getNumber();
      pin1 = confNumber.getPinOne();
      pin2 = confNumber.getPinTwo();
    }

    webUrl = extContact.getWeb();
    contactID = extContact.getId();

    // The type string must match the one doInBackground writes for conference contacts.
    isConference = "conference".equals(extContact.getType());

  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // No dialog is shown for a finishing activity; dismissDialog accepts a missing dialog.
    if (parent != null && !parent.isFinishing()) {
      String msg = parent.getString(R.string.processing);
      progressDialog = ProgressDialog.show(parent, "", msg, true);
    }
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    ClientCommonApplication application = ClientCommonApplication.getInstance();
    // Nothing is changed while XMPP is disconnected; for a new contact this shows the failure
    // toast.
    if (!application.isXmppConnected()) {
      return false;
    }
    XMPPContactManager contactManager = application.getXmppContactManager();
    Addressbook book = contactManager.getAddressbook();
    XmppManager xmppManager = application.getXmppManager();

    // Loads the book from XMPP contacts first, so the lookups below can find existing entries.
    if (book.getContactList().isEmpty()) {
      contactManager.initializeAddressBookFromXMPPContacts();
    }

    // Built from scratch, so only fields set here or copied below reach the book.
    ExtendedContact newContact = new ExtendedContact();
    if (!TextUtils.isEmpty(displayName)) {
      newContact.setName(displayName);
    }
    if (!TextUtils.isEmpty(webUrl)) {
      newContact.setWeb(webUrl);
    }
    if (isConference) {
      newContact.setType("conference");
    }
    XsiRequestManager requestManager = application.getXsiRequestManager();
    /* put basic info in place */
    if (!TextUtils.isEmpty(homePhone)) {
      newContact.createHomePhone(homePhone);
    }

    if (!TextUtils.isEmpty(conferencePhone)) {
      newContact.createConfNumber(conferencePhone, pin1, pin2);
    }

    if (!TextUtils.isEmpty(jid)) {
      newContact.addJid(jid);

      if (application.getUCConfiguration().isDirectoryIntegrationEnabled()) {
        try {
          // The jid is used as an email for the directory lookup; lookup failures leave the fields
          // typed in by the user.
          ArrayList<ContactInfo> contactInfo = requestManager.getContactInfoByEmail(jid);
          ContactUtils.populateContactInformation(newContact, contactInfo);
        } catch (XsiException e) {
          /*
           * we do not
           * popup errors in this case we simply add other default values
           */
        }
      }
      /*
       * if contact is already present then put values of old contact first,
       * then add the new entry
       */

      ArrayList<ExtendedContact> contactList = book.getContactsByJid(jid);
      // A match by jid takes priority over contactID, and only the first matching contact is
      // merged.
      if (contactList != null && contactList.size() > 0) {
        ExtendedContact contact = contactList.get(0);

        newContact.setId(contact.getId());

        for (Communication email : contact.getOtherNumberList()) {
          newContact.addOtherPhone(email);
        }
        // This replaces the conference type set above with the stored contact's type.
        newContact.setType(contact.getType());
        newContact.setDefaultNumber(contact.getDefaultNumber());
        newContact.setFavorite(contact.isFavorite());
        newContact.setActive(contact.isActive());
      }

    } else if (contactID != 0) {
      // Used only when no jid was given; the stored contact's extra data is kept under the same
      // id.
      newContact.setId(contactID);
      ExtendedContact contact = book.getContactById(contactID);
      /* add the old ones to the new one */
      for (Communication email : contact.getOtherNumberList()) {
        newContact.addOtherPhone(email);
      }
      newContact.setAddress(contact.getAddress());

      newContact.setType(contact.getType());
      newContact.setEmail(contact.getEmail());
      newContact.setDefaultNumber(contact.getDefaultNumber());
      newContact.setFavorite(contact.isFavorite());
      newContact.setActive(contact.isActive());
    }

    if (TextUtils.isEmpty(displayName)) {
      // Takes the name derived from the merged contact, so the toast has a name to show.
      displayName = newContact.getDisplayName();
    }
    /* add contact to book */
    book.updateContact(newContact);
    // Sorted after the update so the new or renamed entry takes its place in the list.
    ContactUtils.sortContacts(book);
    /* update address book */
    xmppManager.editExtendedContact(newContact, book);

    // Notifies listeners about this contact and then about the data set as a whole.
    contactManager.notifyContactChanged(newContact);
    contactManager.notifyContactDataChanged();
    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // Without an activity no dialog was shown and no toast can be made.
    if (parent == null) {
      return;
    }

    dismissDialog();

    // A cancelled task still dismisses its dialog but shows no result.
    if (isCancelled()) {
      return;
    }

    // Build the toast text from the best available identifier
    String toastMessage = "";

    if (!TextUtils.isEmpty(displayName)) {
      toastMessage = displayName;
    } else if (!TextUtils.isEmpty(jid)) {
      toastMessage = ContactUtils.getContactIndenty(jid);
    } else if (!TextUtils.isEmpty(conferencePhone)) {
      toastMessage = ContactUtils.getContactIndenty(conferencePhone);
    } else if (!TextUtils.isEmpty(homePhone)) {
      toastMessage = ContactUtils.getContactIndenty(homePhone);
    }

    // Only new contacts get toasts; an update only notifies the listener on success.
    if (contactID == 0) {
      if (result) {
        // The success toast and listener call happen only while XMPP is enabled.
        if (ClientCommonApplication.getInstance().isXmppEnabled()) {
          String textMsg;
          try {
            // If formatting with the name throws, the string is used without it.
            textMsg = parent.getString(R.string.contact_addtrue, toastMessage);
          } catch (Exception e) {
            textMsg = parent.getString(R.string.contact_addtrue);
          }
          Toast.makeText(parent, textMsg, Toast.LENGTH_SHORT).show();
          Log.d(TAG, toastMessage);
          if (onContactAddListener != null) {
            onContactAddListener.onContactSuccessfullyAdded();
          }
        }

      } else {
        String textMsg;
        try {
          textMsg = parent.getString(R.string.contact_addfalse, toastMessage);
        } catch (Exception e) {
          textMsg = parent.getString(R.string.contact_addfalse);
        }
        Toast.makeText(parent, textMsg, Toast.LENGTH_SHORT).show();
      }
    } else if (result) {
      if (onContactAddListener != null) {
        onContactAddListener.onContactSuccessfullyAdded();
      }
    }

  }

  /**
   * Dismiss progress dialog.
   */
  public void dismissDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Sets the listener to be notified when the contact is successfully added.
   * 
   * @param listener
   *          listener to set.
   */
  public void setOnContactAddSuccessListener(OnContactAddListener listener) {
    this.onContactAddListener = listener;
  }
}
