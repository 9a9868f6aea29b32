/*
 * Fills a call's ContactInfo with a number and the best name it can find for a call URI. The
 * number is first set synchronously as both the number and the display name. A new thread then
 * looks the number up in order: XMPP contacts by SIP URI, then the XSI enterprise directory, then
 * local phone contacts when contacts permission is held, stopping at the first match. The
 * ContactInfo is changed from that thread while the caller still holds it, and the listener runs
 * on that thread once the lookup ends, whether or not a match was found.
 */
package com.belrito.android.common.contacts;

import android.text.TextUtils;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallInfoLoader {
    private static final String TAG = Log.getTagClient(CallInfoLoader.class);

    public void extractInfoForUri(final ContactInfo info, String uri, final CallInfoUpdateListener listener){
        String number = ContactUtils.getContactIndenty(uri);
        Log.v(TAG, "[lookup] extract info for number: " + number);

        // An empty identity is replaced by the localized unknown string, which the lookup then
        // recognises and skips.
        if(TextUtils.isEmpty(number)){
            number = ClientCommonApplication.getInstance().getString(R.string.unknown);
        }

        // Seeding both fields means the caller sees the number as the name until, and unless, a
        // lookup replaces it.
        info.setNumber(number);
        info.setDisplayName(number);

        extractInfoFromContacts(info, number, listener);
    }

    private void extractInfoFromContacts(final ContactInfo info, final String number, final CallInfoUpdateListener listener){
        new Thread(){
            public void run(){
                populateNames(info, number);

                // Also reached after populateNames returns early on a local match or skips the
                // lookup altogether.
                if(listener != null) {
                    listener.onCallInfoUpdated();
                }
            }

            public void populateNames(ContactInfo info, String number){
                // Unknown and FAC numbers skip every lookup and keep the seeded values.
                if (!ClientCommonApplication.getInstance().getString(R.string.unknown).equals(number)
                        && !CallHelper.isFACNumber(number)) {
                    Log.d(TAG, "[lookup] 1. XMPP contact name search");
                    ExtendedContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactBySipUri(number);
                    if (contact != null) {
                        info.setDisplayName(contact.getName());
                        info.setFirstName(contact.getFirstName());
                        info.setLastName(contact.getLastName());
                    } else {
                        Log.d(TAG, "[lookup] 2. Enterprise directories (XSI search)");
                        ContactInfo xsiResult = ContactUtils.getContactByNumberFromXsiDirectory(number);
                        if(xsiResult != null) {
                            // Clears the display name seeded with the number, leaving only the
                            // directory's first and last names.
                            info.setDisplayName(null);
                            info.setFirstName(xsiResult.getFirstName());
                            info.setLastName(xsiResult.getLastName());
                        } else {
                            if(ClientCommonApplication.getInstance().getPermissionManager().hasContactsPermissions()){
                                Log.d(TAG,"[lookup] 3. Local contact search");
                                LocalContactsManager cManager = new LocalContactsManager(ClientCommonApplication.getInstance());

                                // A local match sets only the display name; the first and last
                                // names stay as they were.
                                String fullName = cManager.getContactNameByPhone(number);
                                if (!TextUtils.isEmpty(fullName)) {
                                    info.setDisplayName(fullName);
                                    return;
                                }
                            }
                            Log.d(TAG, "[lookup] No match found");
                        }
                    }
                }
            }
        }.start();
    }
}
