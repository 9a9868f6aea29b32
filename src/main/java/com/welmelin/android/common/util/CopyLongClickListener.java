/*
 * A long-click listener that copies a TextView's text to the clipboard, using the legacy text
 * ClipboardManager fetched from the application singleton. It then shows a confirmation toast.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.utils.BackgroundToast;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CopyLongClickListener implements View.OnLongClickListener {

    public CopyLongClickListener() {
    }

    @Override
    public boolean onLongClick(View view) {
        // Only TextViews are consumed with true. Other views return false, so their normal
        // long-click handling still runs.
        if (view instanceof TextView) {
            final ClientCommonApplication app = ClientCommonApplication.getInstance();
            @SuppressWarnings("deprecation")
            final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) app
                .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(((TextView) view).getText());
            BackgroundToast.show(app, app.getString(R.string.copied_to_clipboard));
            return true;
        }
        return false;
    }
}
