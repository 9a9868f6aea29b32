/*
 * Static helpers that act on an Android context. They show and hide the soft keyboard, start SMS
 * and dialer intents, convert dimensions to pixels, check for telephony, place test echo calls and
 * send accessibility announcements. When there is more than one target, the SMS and test-call
 * paths each put a ListView inside a ThemedAlertDialog. Its item click dismisses the dialog and
 * calls back into the single-target helper. The SMS and dialer helpers catch
 * ActivityNotFoundException and show a toast instead of failing.
 */
package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.TestNumber;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContextUtils {

    public static void hideSoftInput(Context ctx, View view) {
        // A null context or view makes the call a silent no-op; the view's window token picks the
        // window whose input method is hidden.
        if (ctx == null || view == null) return;
        final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(Context ctx, final View view) {
        if (ctx == null || view == null) return;
        final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // After asking the input method to show for the view, it also calls toggleSoftInput with
        // HIDE_NOT_ALWAYS as the hide flag.
        imm.showSoftInput(view, 0);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sends an SMS/MMS to the given phone numbers, if there is only one
     * number, a dialog is not shown
     *
     * @param activity - context Activity
     * @param numbers - list of some phone numbers
     * @param displayName - the contact name to show in the chooser dialog
     */
    public static void sendSmsMms(final Activity activity, final ArrayList<String> numbers, final String displayName) {
        // An empty list does nothing. Exactly one number is sent directly, and two or more open
        // the chooser dialog.
        if (numbers.isEmpty()) {
            return;
        }

        if (numbers.size() > 1) {
            showNumberChooserDialog(activity, numbers, displayName);
        } else {
            sendSmsMms(activity, numbers.get(0));
        }
    }

    /**
     * Sends an SMS/MMS to the given phone number
     *
     * @param activity - context Activity
     * @param phoneNumber - number to send to
     */
    public static void sendSmsMms(final Activity activity, final String phoneNumber) {
        // A null or empty number does nothing, so no intent is started.
        if (!TextUtils.isEmpty(phoneNumber)) {
            final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // Uri.encode escapes characters such as plus and space, so "+1 555" becomes
            // "smsto:%2B1%20555" and still parses as one recipient.
            sendIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneNumber)));

            try {
                activity.startActivity(sendIntent);
            } catch (ActivityNotFoundException ex) {
                // With no app able to handle SENDTO, the user sees a toast instead of a crash.
                BackgroundToast.show(activity, activity.getString(R.string.feature_not_supported));
            }
        }
    }

    /**
     * Each number becomes one list item. The chosen item's text is read back and sent as the SMS
     * target, so list order follows the caller's order.
     */
    private static void showNumberChooserDialog(final Activity activity, final ArrayList<String> numbers,
            final String displayName) {
        final ArrayList<DialogListItem> dialogListItems = new ArrayList<DialogListItem>();
        for (final String number : numbers) {
            dialogListItems.add(new DialogListItem(number));
        }
        final DialogListAdapter adapter = new DialogListAdapter(activity, dialogListItems);
        final ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
        list.setAdapter(adapter);

        final ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(activity);
        menuBuilder.setTitle(displayName).setContentView(list).setCancelable(true)
                    .setCanceledOnTouchOutside(true);
        // The dialog is built before the click listener is attached so the anonymous listener can
        // capture it and dismiss it.
        final ThemedAlertDialog contextMenu = menuBuilder.build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String phoneNumber = adapter.getItem(position).getText().toString();
                // The dialog is dismissed before the SMS intent starts, so it does not stay open
                // behind the messaging app.
                contextMenu.dismiss();
                ContextUtils.sendSmsMms(activity, phoneNumber);
            }
        });
        contextMenu.show();
    }

    /**
     * Launches the Native Dialer prepopulated with the given phone number
     *
     * @param context context
     * @param phoneNumber number to prepopulate
     */
    public static void prepopulateNativeDialer(Context context, String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            final ClientCommonApplication app = ClientCommonApplication.getInstance();
            // When the configuration asks for cellular-first emergency calling, the number is
            // stored on the application before dialing, whether or not a dialer is found.
            if (app.getUCConfiguration().isEmergencyCallingCSFirstWithVoIPSuggestion()) {
                app.setLastEmergencyNumber(phoneNumber);
            }
            final Intent callIntent;
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // press call.
            callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            try {
                context.startActivity(callIntent);
            } catch (ActivityNotFoundException ex) {
                BackgroundToast.show(context, context.getString(R.string.feature_not_supported));
            }
        }
    }

    public static int translateDIPToPixels(Context context, double dips) {
        final double pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dips, context
                    .getResources().getDisplayMetrics());
        // applyDimension multiplies by the display density, and ceil rounds up. For example, 10.5
        // dips at density 1.5 gives 15.75, which becomes 16 pixels.
        return (int) Math.ceil(pixels);
    }

    public static int translateDimensionToPixels(Context context, int dimension) {
        // getDimensionPixelOffset converts the dimension resource to pixels and drops any
        // fraction.
        return context.getResources().getDimensionPixelOffset(dimension);
    }

    public static int translateAttributeDimensionToPixels(final Context context, final int attrId) {
        final TypedValue tv = new TypedValue();
        // resolveAttribute is told to follow references, so an attribute that points to a
        // dimension resource resolves to its value; the cast below truncates the float to whole
        // pixels.
        context.getTheme().resolveAttribute(attrId, tv, true);
        final int attr = (int) tv.getDimension(context.getResources().getDisplayMetrics());
        return attr;
    }

    /**
     * Checks whether the given context has any Phone capabilities, like on Wi-Fi in Tablets
     *
     * @param context a context
     */
    public static boolean hasPhoneCapabilities(Context context) {
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a radio, such as Wi-Fi tablets, report PHONE_TYPE_NONE and give false.
        return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts an implicit intent to load the UC help URL
     *
     * @param activity activity
     */
    public static void launchHelpLink(Activity activity) {
        final Uri uri = Uri.parse(UCSharedPreference.getHelpUrl());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    /**
     * Handles Test Call option
     *
     * @param context Activity running this action
     */
    public static void handleTestCall(Context context) {
        // Without a video licence, there is no chooser and a voice test call starts at once.
        if( !LicenseManager.getInstance().isVideoLicensed() ) {
            handleTestCall(context, false);
        } else {
            showTestCallTypeChooser(context);
        }
    }

    /**
     * The command numbers set on the two items are the values the click switch below tests, so
     * changing one means changing both.
     */
    private static void showTestCallTypeChooser(final Context context) {
        final ArrayList<DialogListItem> dialogListItems = new ArrayList<DialogListItem>();
        // Commands: 1000 voice call, 1012 video call
        dialogListItems.add(new DialogListItem(context.getString(R.string.contextmenu_voicecall), 1000));
        dialogListItems.add(new DialogListItem(context.getString(R.string.contextmenu_videocall), 1012, true));
        final DialogListAdapter adapter = new DialogListAdapter(context, dialogListItems);
        final ListView list = new ListView(context);
        list.setDivider(ContextCompat.getDrawable(context, R.color.Separators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(context, R.color.ContentBackground));
        list.setAdapter(adapter);

        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);
        final ThemedAlertDialog dialog = builder.build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DialogListItem item = adapter.getItem(position);
                final int action = item.getCommand();
                switch (action) {
                case 1000:
                    handleTestCall(context, false);
                    break;
                case 1012:
                    handleTestCall(context, true);
                    break;
                default:
                    // nothing
                }
                // Any command other than 1000 or 1012 only closes the dialog.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static void handleTestCall(Context context, boolean isVideo) {
        final ArrayList<TestNumber> numbers = ClientCommonApplication.getInstance()
                    .getUCConfiguration().getTestNumberList();
        // The first configured test number is the default, so the list must hold at least one
        // entry. The loop then takes the first entry whose language equals the stored language.
        String number = numbers.get(0).getNumber();
        for (TestNumber testNumber : numbers) {
            if (testNumber.getLanguage().equals(UCSharedPreference.getLanguage())) {
                number = testNumber.getNumber();
                break;
            }
        }
        final CallHelper helper = new CallHelper(context);
        // Echo call option: 5 for video, 3 for voice
        final int callType = isVideo ? 5 : 3;
        helper.makeEchoCall(number, callType);
    }

    /**
     * Uses appropriate API to announce an event for accessibility
     *
     * @param context a context
     * @param view a view
     * @param message a message
     */
    public static void announceForAccessibilityCompat(Context context, View view, CharSequence message) {
        final AccessibilityManager accessibilityManager = (AccessibilityManager) context
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Nothing is sent when the view is null or no accessibility service is enabled.
        if (view != null && accessibilityManager.isEnabled()) {
            // Use old event type for announce for accessibility
            int eventTypeCompat = AccessibilityEvent.TYPE_VIEW_FOCUSED;
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                // Use new event type for announce for accessibility after API16
                eventTypeCompat = AccessibilityEvent.TYPE_ANNOUNCEMENT;
            }

            final AccessibilityEvent event = AccessibilityEvent.obtain(eventTypeCompat);
            event.getText().add(message);
            event.setEnabled(view.isEnabled());
            event.setClassName(view.getClass().getName());
            event.setPackageName(context.getPackageName());
            // The compat record wraps the same event, so setSource attaches the view to the event
            // that is sent next.
            final AccessibilityRecordCompat record = new AccessibilityRecordCompat(event);
            record.setSource(view);

            accessibilityManager.sendAccessibilityEvent(event);
        }
    }
}
