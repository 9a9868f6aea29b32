/*
 * Reads raw HTML resources into strings, strips font tags from markup and emails the license text.
 * The license path chains the resource reader, Html.fromHtml conversion to plain text and a
 * private helper that starts a mailto intent.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;

import com.belrito.android.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.R;

public class HtmlUtils {

    public static final String TAG = HtmlUtils.class.getSimpleName();
    /**
     * This pattern matches opening and closing font tags with any attributes, such as <font
     * color="red"> and </font>.
     */
    private static final String regxpForFontTag = "</?font[^>]*>";

    public static String filterFont(String filterHtml) {
        final Pattern pPTag = Pattern.compile(regxpForFontTag);
        final Matcher mPTag = pPTag.matcher(filterHtml);
        final StringBuffer sbPTag = new StringBuffer();
        // Each match is replaced with nothing, and appendTail copies the text after the last
        // match. For example, "<font size=2>Hi</font>!" becomes "Hi!".
        boolean result1 = mPTag.find();
        while (result1) {
            mPTag.appendReplacement(sbPTag, "");
            result1 = mPTag.find();
        }
        mPTag.appendTail(sbPTag);
        return sbPTag.toString();
    }

    public static String getHtmlContentData(Context ctx, int resId) {
        final Resources res = ctx.getResources();
        final InputStream ins = res.openRawResource(resId);
        final BufferedReader bufReader = new BufferedReader(new InputStreamReader(ins));
        final StringBuilder total = new StringBuilder();
        String line;
        boolean hasException = false;
        try {
            // readLine strips line endings, so the lines are joined with no separator between
            // them.
            while ((line = bufReader.readLine()) != null) {
                 total.append(line);
            }
        } catch (IOException e) {
            hasException = true;
        } finally {
            try {
                bufReader.close();
            } catch (IOException e2) {
                // ignore
            }
        }
        // A read failure returns null instead of partial text; an error while closing is ignored
        // and does not change the result.
        return (hasException) ? null : total.toString();
    }

    public static void sendLicenseAgreementViaEmail(Context ctx) {
        String privacyData = getHtmlContentData(ctx, R.raw.license);
        final String subject = ctx.getResources().getString(com.belrito.ums.R.string.app_name)
                    + "- " + ctx.getResources().getString(R.string.license_agreement);
        // The HTML is reduced to plain text so the email body carries no markup.
        privacyData = Html.fromHtml(privacyData).toString();

        sendEmail(ctx, subject, privacyData);
    }

    private static void sendEmail(Context context, final String subject, final String text) {
        // Any exception, including having no mail app, is logged rather than passed to the caller.
        try {
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            sendIntent.setType("text/plain");
            sendIntent.setData(Uri.parse("mailto:"));
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
            // application.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(sendIntent);
        } catch (Exception e) {
            Log.e(TAG, "sendEmail Exception", e);
        }
        Log.d(TAG, "sendEmail Ended.");
    }
}
