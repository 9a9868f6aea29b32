/*
 * Turns XMPP contact presence into Android UI: integer presence codes become tinted, layered
 * status icons, display text, shorter list text and accessibility descriptions, which the populate
 * methods apply to a TextView. Each contact-level helper checks the same conditions in the same
 * order (null contact, XMPP disconnected, subscription pending, subscribed) before handing the
 * contact's code to a switch-based mapper. The application singleton supplies the Context and the
 * connection state for these lookups. getPresenceState produces those codes from a raw priority,
 * presence type and mode. Generic helpers resolve "@type/name" resource strings and tint
 * drawables.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.xmpp.XMPPContact;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;

public class ResUtils {
    
    public static final int PRESENCE_DRAWABLE_SIZE_MEDIUM = 1;
    public static final int PRESENCE_DRAWABLE_SIZE_LARGE = 2;
    
    public static int getResourceId(Context context, String xmlResourceId) {
        int resourceId = 0;
        if (xmlResourceId != null && xmlResourceId.length() > 1 && xmlResourceId.length() > 0) {
            if (xmlResourceId.charAt(0) == '@') {
                String[] p = xmlResourceId.substring(1).split("/");
                if (p.length == 2) {
                    Resources res = context.getResources();
                    String pkg = context.getPackageName();
                    resourceId = res.getIdentifier(p[1], p[0], pkg);
                }
            }
        }
        return resourceId;
    }
    
    /*
    * Updates the presence state information for the given contact with the
    * container label
    */
    public static boolean populateListXMPPStatusResId(XMPPContact contact, TextView container) {
        // The list variant always uses the large icon placed after the text (aligned false) and
        // the shorter list wording.
        return populateXMPPStatusResId(contact, container, PRESENCE_DRAWABLE_SIZE_LARGE, false, true);
    }
    
    /*
     * Updates the presence state information for the given contact with the
     * container label
     */
    public static boolean populateXMPPStatusResId(XMPPContact contact, TextView container, int PresenceDrawableSizeType, boolean aligned) {
        return populateXMPPStatusResId(contact, container, PresenceDrawableSizeType, aligned, false);
    }
    
    /*
     * Updates the presence state information for the given contact with the
     * container label
     */
    public static boolean populateXMPPStatusResId(XMPPContact contact, TextView container, int PresenceDrawableSizeType, boolean aligned, boolean forList) {
        boolean hasPresence = false;
        
        // The content description is set before anything else, so it is updated even when the icon
        // is later hidden.
        container.setContentDescription(getAccessibilityXMPPStatusText(contact));
        
        if (forList) {
            container.setText(getListXMPPStatusText(contact));
        }
        else {
            container.setText(getXMPPStatusText(contact));
        }
        
        Drawable drawable = getPresenceDrawable(contact, PresenceDrawableSizeType);
        if (drawable == null) {
            // INVISIBLE rather than GONE keeps the row's layout space, but it also hides the
            // status text just set.
            container.setVisibility(View.INVISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);
            // aligned true puts the icon in the start (left) slot; otherwise it goes in the end
            // (right) slot. The other three slots are cleared either way.
            if (aligned) {
                container.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                container.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
            // The return value reports only whether an icon is shown, not whether any text was
            // set.
            hasPresence = true;
        }
        
        return hasPresence;
    }
    
    /*
     * Return a suitable presence drawable depending on the XMPP connection
     * and the subscription state of the contact.
     */
    private static Drawable getPresenceDrawable(XMPPContact contact,
        int PresenceDrawableSizeType)
    {
        Drawable presenceDrawable = null;        
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        
        // The order of checks matters: a disconnected client shows the grey offline icon even for
        // pending or subscribed contacts. A subscribed contact gets an icon only if the contact
        // manager still knows its URI. Unsubscribed contacts and null contacts return null, which
        // makes the caller hide the view.
        if (contact != null) {
            if (!app.isXmppConnected()) {
                presenceDrawable = generatePresenceDrawable(app, 
                        getPresenceOfflineResId(PresenceDrawableSizeType),
                        R.color.SymbolicGray,
                        getPresenceBackgroundResId(PresenceDrawableSizeType));
            } else if (contact.isSubscribeRequested()) {
                presenceDrawable = generatePresenceDrawable(app, 
                        getPresencePendingResId(PresenceDrawableSizeType),
                        R.color.SymbolicGray,
                        getPresenceBackgroundResId(PresenceDrawableSizeType));
            } else if (contact.isSubscribed() && app.getXmppContactManager().findContactByXmppUri(contact.getUri()) != null) {
                presenceDrawable = getPresenceDrawable(
                    contact.getXmppPresenceState(), PresenceDrawableSizeType);
            }
        }
        
        return presenceDrawable;
    }
    
    /**
     * Tints without copying the drawable, so every user of the same resource may see the tint.
     * Below API 21 a SRC_ATOP color filter is applied directly; from API 21 the drawable is
     * wrapped and tinted through DrawableCompat.
     */
    public static Drawable generateReusableTintedDrawable(int drawableResId, int colorDrawableResId) {
    
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        
        Drawable baseDrawable = ContextCompat.getDrawable(app, drawableResId);
    
        if (Build.VERSION.SDK_INT < 21) {
            baseDrawable.setColorFilter(ContextCompat.getColor(app, colorDrawableResId), PorterDuff.Mode.SRC_ATOP);
        } else {
            baseDrawable = DrawableCompat.wrap(baseDrawable);  // not mutated, the drawable is reused
            DrawableCompat.setTint(baseDrawable, ContextCompat.getColor(app, colorDrawableResId));
        }
        
        return baseDrawable;
    }
    
    public static Drawable generateTintedDrawable(int drawableResId, int colorDrawableResId) {
        
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        
        // mutate() gives this instance its own state, so the color filter does not spread to other
        // drawables loaded from the same resource.
        Drawable baseDrawable = ContextCompat.getDrawable(app, drawableResId).mutate(); 
        
        baseDrawable.setColorFilter(ContextCompat.getColor(app, colorDrawableResId), PorterDuff.Mode.SRC_ATOP);
        
        return baseDrawable;
    }
    
    /**
     * Mutates and filters the caller's drawable itself; the returned object is the one to keep
     * using.
     */
    public static Drawable generateTintedDrawable(Drawable baseDrawable, int colorDrawableResId) {
        
        ClientCommonApplication app = ClientCommonApplication.getInstance();
            
        baseDrawable = baseDrawable.mutate();
        baseDrawable.setColorFilter(ContextCompat.getColor(app, colorDrawableResId), PorterDuff.Mode.SRC_ATOP);
        
        return baseDrawable;
    }

    public static int getToolbarIconTint() {
        // Returns a color resource id, not a resolved color; pass it to methods such as
        // generateTintedDrawable, which resolve it.
        return R.color.PrimaryIcon;
    }
    
    public static Drawable getPresenceDrawable(int xmppPresenceState,
        int PresenceDrawableSizeType)
    {
        Drawable presenceDrawable = null;
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        int drawableResId;
        int drawableColor;
        
        // Codes are grouped by meaning: available (green), busy (red), away (orange), offline
        // (grey). For example, 98 gives the busy icon in red, and -1000 or -500 fall to the
        // default grey offline icon.
        switch (xmppPresenceState)
        {
        case -20:
        case -10:
        case -5:
        case 0:
            drawableResId = getPresenceAvailableResId(PresenceDrawableSizeType);
            drawableColor = R.color.SymbolicGreen;
            break;
        case 58:
        case 60:
        case 78:
        case 80:
        case 98:
        case 100:
        case 108:
        case 110:
            drawableResId = getPresenceBusyResId(PresenceDrawableSizeType);
            drawableColor = R.color.SymbolicRed;
            break;
        case -100:
        case -30:
            drawableResId = getPresenceAwayResId(PresenceDrawableSizeType);
            drawableColor = R.color.SymbolicOrange;
            break;
        // -75 is handled the same as the default case; it is listed separately only to mirror the
        // text mappings, where it has its own wording.
        case -75:
            drawableResId = getPresenceOfflineResId(PresenceDrawableSizeType);
            drawableColor = R.color.SymbolicGray;
            break;            
        default:
            drawableResId = getPresenceOfflineResId(PresenceDrawableSizeType);
            drawableColor = R.color.SymbolicGray;
            break;
        }
        presenceDrawable = generatePresenceDrawable(app, drawableResId,
                drawableColor, getPresenceBackgroundResId(PresenceDrawableSizeType));        
        
        return presenceDrawable;
    }
    
    /**
     * Builds a two-layer icon. The background is only wrapped, never tinted, so it keeps its own
     * colors; the status glyph is tinted in the same API-dependent way as
     * generateReusableTintedDrawable.
     */
    private static Drawable generatePresenceDrawable(Context ctx, int drawableResId, int drawableColorResId, int backgoundResId) {
        
        Drawable presenceDrawable = ContextCompat.getDrawable(ctx, drawableResId);
        Drawable backgroundDrawable = ContextCompat.getDrawable(ctx, backgoundResId);
        
        //wrap background, it's reuseable and can't be colorized 
        backgroundDrawable = DrawableCompat.wrap(backgroundDrawable);
    
        if (Build.VERSION.SDK_INT < 21) {
            presenceDrawable.setColorFilter(ContextCompat.getColor(ctx, drawableColorResId), PorterDuff.Mode.SRC_ATOP);
        } else {
            presenceDrawable = DrawableCompat.wrap(presenceDrawable);           
            DrawableCompat.setTint(presenceDrawable, ContextCompat.getColor(ctx, drawableColorResId));
        }
        
        // LayerDrawable draws its layers in array order, so the background at index 0 sits beneath
        // the tinted glyph.
        Drawable[] d = { backgroundDrawable,  presenceDrawable };
        presenceDrawable = new LayerDrawable(d);
        
        return presenceDrawable;
    }

    /**
     * Unlike getXMPPStatusText, every non-subscribed branch yields an empty string, so list rows
     * show no text when disconnected or pending. The icon alone conveys those states.
     */
    private static String getListXMPPStatusText(XMPPContact xmppContact) {
        
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String status = "";

        if (xmppContact == null) {
            status = "";
        }
        else if (!app.isXmppConnected()) {
            status = "";
        }
        else if (xmppContact.isSubscribeRequested()) {
            status = "";
        }
        else if (xmppContact.isSubscribed()) {

            status = getListXMPPStatusText(app, xmppContact.getXmppPresenceState());
        }

        return status;
    }
    
    /**
     * Text is given only to states worth a caption in a list. Plain available (-20, -5, 0), away
     * (-30), busy (98, 100) and any unknown code fall to an empty string. For example, -30 gives
     * "" here but the away string in getXMPPStatusText.
     */
    public static String getListXMPPStatusText(Context context, int xmppPresenceState) {
        
        String status = "";
        
        switch (xmppPresenceState)
        {
        case -20:
        case -5:
        case 0:
            status = "";
            break;
            
        case -10:
            status = context.getString(R.string.presence_state_available_mobile);
            break;
            
        case 58:
        case 60:
            status = context.getString(R.string.presence_state_busy_meeting);
            break;
            
        case 78:
        case 80:
            status = context.getString(R.string.presence_state_busy_in_call);
            break;
            
        case -100:
            status = context.getString(R.string.presence_state_away_mobile);
            break;
            
        case 108:
        case 110:
            status = context.getString(R.string.presence_state_busy_dnd);
            break;
        case -75:
            status = context.getString(R.string.presence_state_offline_in_call);
            break;
            
        default:
            status = "";
            break;
        }
    
        return status;
    }

    /**
     * Same branch order as getPresenceDrawable. A subscribed contact is mapped by code, while an
     * existing but unsubscribed contact keeps the initial empty string.
     */
    private static String getXMPPStatusText(XMPPContact xmppContact) {
        
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String status = "";

        if (xmppContact == null) {
            status = "";
        }
        else if (!app.isXmppConnected()) {
            status = app.getString(R.string.presence_state_offline);
        }
        else if (xmppContact.isSubscribeRequested()) {
            status = app.getString(R.string.presence_state_pending);
        }
        else if (xmppContact.isSubscribed()) {

            status = getXMPPStatusText(app, xmppContact.getXmppPresenceState());
        }

        return status;
    }
    
    /**
     * Every code gets some text. Unknown codes and the explicit offline codes -1000 and -500 share
     * the offline string, so a value produced by getXmppUserPresenceState for an unavailable type
     * reads as offline.
     */
    public static String getXMPPStatusText(Context context, int xmppPresenceState) {
        
        String status = "";
        
        switch (xmppPresenceState)
        {
        case -20:
        case -5:
        case 0:
            status = context.getString(R.string.presence_state_available);
            break;
            
        case -10:
            status = context.getString(R.string.presence_state_available_mobile);
            break;
            
        case 58:
        case 60:
            status = context.getString(R.string.presence_state_busy_meeting);
            break;
            
        case 78:
        case 80:
            status = context.getString(R.string.presence_state_busy_in_call);
            break;
            
        case -100:
            status = context.getString(R.string.presence_state_away_mobile);
            break;
            
        case -30:
            status = context.getString(R.string.presence_state_away);
            break;
            
        case 108:
        case 110:
            status = context.getString(R.string.presence_state_busy_dnd);
            break;

            
        case 98:
        case 100:
            status = context.getString(R.string.presence_state_busy);
            break;
            
        case -75:
            status = context.getString(R.string.presence_state_offline_in_call);
            break;
            
        case -1000:            
        case -500:
            status = context.getString(R.string.presence_state_offline);
            break;
            
        default:
            status = context.getString(R.string.presence_state_offline);
            break;
        }
    
        return status;
    }
    
    
    /**
     * Mirrors getXMPPStatusText with accessibility wording. Its result becomes the TextView
     * content description.
     */
    private static String getAccessibilityXMPPStatusText(XMPPContact xmppContact) {
        
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String status = "";

        if (xmppContact == null) {
            status = "";
        }
        else if (!app.isXmppConnected()) {
            status = app.getString(R.string.accessibility_presence_state_offline);
        }
        else if (xmppContact.isSubscribeRequested()) {
            status = app.getString(R.string.accessibility_presence_state_pending);
        }
        else if (xmppContact.isSubscribed()) {

            status = getAccessibilityXMPPStatusText(app, xmppContact.getXmppPresenceState());
        }

        return status;
    }
    
    /**
     * The case list matches getXMPPStatusText one for one, so a change to one mapping should be
     * made in both places, and in the drawable switch.
     */
    public static String getAccessibilityXMPPStatusText(Context context, int xmppPresenceState) {
        
        String status = "";
        
        switch (xmppPresenceState)
        {
        case -20:
        case -5:
        case 0:
            status = context.getString(R.string.accessibility_presence_state_available);
            break;
            
        case -10:            
            status = context.getString(R.string.accessibility_presence_state_available_mobile);
            break;
            
        case 58:
        case 60:
            status = context.getString(R.string.accessibility_presence_state_busy_meeting);
            break;
            
        case 78:
        case 80:
            status = context.getString(R.string.accessibility_presence_state_busy_in_call);
            break;
            
        case -100:
            status = context.getString(R.string.accessibility_presence_state_away_mobile);
            break;
            
        case -30:
            status = context.getString(R.string.accessibility_presence_state_away);
            break;
            
        case 108:
        case 110:
            status = context.getString(R.string.accessibility_presence_state_busy_dnd);
            break;

            
        case 98:
        case 100:
            status = context.getString(R.string.accessibility_presence_state_busy);
            break;
            
        case -75:
            status = context.getString(R.string.accessibility_presence_state_offline_in_call);
            break;
            
        case -1000:            
        case -500:
            status = context.getString(R.string.accessibility_presence_state_offline);
            break;
            
        default:
            status = context.getString(R.string.accessibility_presence_state_offline);
            break;
        }
    
        return status;
    }
    
    /**
     * Any size value other than PRESENCE_DRAWABLE_SIZE_MEDIUM, including 0 or an unknown number,
     * selects the large variant; the other resource id helpers below follow the same rule.
     */
    private static int getPresenceAvailableResId(
        int PresenceDrawableSizeType)
    {
        return (PRESENCE_DRAWABLE_SIZE_MEDIUM == PresenceDrawableSizeType) ? R.drawable.presence_available_medium
                : R.drawable.presence_available_large;
    }

    private static int getPresenceAwayResId(int PresenceDrawableSizeType)
    {
        return (PRESENCE_DRAWABLE_SIZE_MEDIUM == PresenceDrawableSizeType) ? R.drawable.presence_away_medium
                : R.drawable.presence_away_large;
    }

    private static int getPresenceBusyResId(int PresenceDrawableSizeType)
    {
        return (PRESENCE_DRAWABLE_SIZE_MEDIUM == PresenceDrawableSizeType) ? R.drawable.presence_busy_medium
                : R.drawable.presence_busy_large;
    }

    private static int getPresenceOfflineResId(int PresenceDrawableSizeType)
    {
        return (PRESENCE_DRAWABLE_SIZE_MEDIUM == PresenceDrawableSizeType) ? R.drawable.presence_offline_medium
                : R.drawable.presence_offline_large;
    }

    private static int getPresencePendingResId(int PresenceDrawableSizeType)
    {
        return (PRESENCE_DRAWABLE_SIZE_MEDIUM == PresenceDrawableSizeType) ? R.drawable.presence_pending_medium
                : R.drawable.presence_pending_large;
    }
    
    /**
     * Background and glyph must use the same size value, or the glyph will not line up with its
     * background.
     */
    private static int getPresenceBackgroundResId(int PresenceDrawableSizeType)
    {
        return (PRESENCE_DRAWABLE_SIZE_MEDIUM == PresenceDrawableSizeType) ? R.drawable.presence_background_medium
                : R.drawable.presence_background_large;
    }

    /**
     * These are the codes accepted directly as presence states. -1000 is not among them, so a raw
     * priority of -1000 is always re-derived from type and mode. The high-to-low order does not
     * affect the linear membership check.
     */
    private static final int[] CONTACT_STATUS_PRIORITY_ARRAY = {
            110, 108, 100, 98, 80, 78, 60, 58, 0, -10, -20, -30,
            -75, -100, -500
    };

    /*
    * Uses the priority as presence state when it is a known state,
    * otherwise derives the state from the presence type and mode.
    */
    public static int getPresenceState(int presencePriority, String presenceType, int xmppMode) {
        // For example, a priority of 60 is returned unchanged, while a priority of 5 is not listed
        // and is derived from type and mode. Because 0 is listed, a priority of 0 returns 0
        // (available) without looking at the type, even when the type is "unavailable".
        int presenceState = 0;
        
        if (isSupportedPriority(presencePriority)) {
            //use priority from presencePriority field
            presenceState = presencePriority;
        } else {
            //priority is not a known state, calculate it
            presenceState = getXmppUserPresenceState(presenceType, xmppMode);
        }
        
        return presenceState;
    }

    /*
     * Checks whether the priority is one of the known presence states.
     */
    private static boolean isSupportedPriority(int PresencePriority) {
        boolean isSupported = false;
        // Linear scan over 15 entries; it stops at the first match.
        for (int i = 0; i < CONTACT_STATUS_PRIORITY_ARRAY.length; i++) {
            if (PresencePriority != CONTACT_STATUS_PRIORITY_ARRAY[i]) {
                continue;
            }
            isSupported = true;
            break;
        }
        return isSupported;
    }
    
    private static int getXmppUserPresenceState(String presenceType, int mode)
    {
        int status;
        // A null or empty type, like "unavailable", maps to -1000, which every text mapper turns
        // into offline and the drawable mapper turns into the default grey icon.
        if (TextUtils.isEmpty(presenceType)
                || presenceType.equals("unavailable"))
        {
            status = -1000;
        }
        else if (mode == Presence.Mode.away.ordinal()
                || mode == Presence.Mode.xa.ordinal())
        {
            status = -30;
        }
        else if (mode == Presence.Mode.dnd.ordinal())
        {
            // dnd maps to 100, which is shown as plain busy, not the dedicated do-not-disturb
            // codes 108 and 110.
            status = 100;
        }
        else
        {
            // Every other mode, including chat and available, counts as available (0).
            status = 0;
        }
        return status;
    }
}
