package com.belrito.android.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * EditText whose content description follows its text with smileys converted to words. Copy puts
 * HTML-filtered text on the clipboard. EmptyListeners are told after each edit whether the field
 * is empty.
 */
public class ChatEditText extends EditText {
    private static final String TAG = Log.getTagClient(ChatEditText.class);
    private Context context;
    /**
     * Synchronized, so register and unregister can run while a notification is in progress.
     */
    private final List<EmptyListener> listeners = Collections
            .synchronizedList(new ArrayList<EmptyListener>());
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                final int count) {
            // The raw text goes to HTML, then back to a smiley-converted string used for
            // accessibility.
            String contentDescription = SmileyHelper.strToHtml(s.toString());
            contentDescription = SmileyHelper.convertToStr(context, contentDescription);
            ChatEditText.this.setContentDescription(contentDescription);
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Iterates over a snapshot, so a listener can unregister itself from its callback
            // without a ConcurrentModificationException.
            for (EmptyListener listener : new ArrayList<EmptyListener>(listeners)) {
                // Checks the whole field, not the changed range.
                listener.emptyNotification(length() == 0);
            }
        }
    };

    /**
     * Constructor.
     * @param context
     *            - application context.
     * @param attrs
     *            - attribute set.
     */

    public ChatEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        addTextChangedListener(textWatcher);
    }

    /**
     * Constructor.
     * @param context
     *            - application context.
     * @param attrs
     *            - attribute set.
     * @param defStyle
     *            - id of the style.
     */
    public ChatEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        addTextChangedListener(textWatcher);
    }

    /**
     * Constructor.
     * @param context
     *            - application context.
     */
    public ChatEditText(final Context context) {
        this(context, null);
        this.context = context;
    }

    @Override
    public boolean onTextContextMenuItem(final int id) {
        // Unfocused, the whole text is the range.
        int min = 0;
        int max = getText().length();

        if (isFocused()) {
            final int selStart = getSelectionStart();
            final int selEnd = getSelectionEnd();

            min = Math.min(selStart, selEnd);
            max = Math.max(selStart, selEnd);
        }

        // Selection offsets can be -1 when there is no selection, so both bounds are clamped to 0.
        if (min < 0) {
            min = 0;
        }

        if (max < 0) {
            max = 0;
        }

        boolean result = false;
        final ClipboardManager clip = (ClipboardManager)getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        switch (id) {
            case android.R.id.copy:
                // An empty selection copies everything. Example: cursor at 3 in a 10-character
                // text copies 0..10.
                if (min == max) {
                    min = 0;
                    max = getText().length();
                }

                // The text is round-tripped through HTML so SmileyHelper can filter it. The
                // subsequence must be Spanned for the cast.
                clip.setText(Html.fromHtml(SmileyHelper
                        .filterHtml(Html.toHtml((Spanned)getText().subSequence(min, max)))));
                result = true;
                break;
            default:
                result = super.onTextContextMenuItem(id);
        }

        return result;
    }

    /**
     * Notified after each text change whether the input field is empty.
     */

    public interface EmptyListener {

        /**
         * Method called after the text changed to indicate whether the input
         * field is empty.
         * @param textEmpty
         *            - true if the input field contains no text.
         */

        void emptyNotification(boolean textEmpty);
    }

    /**
     * Will register given EmptyListener - to receive updates on user input.
     * @param listener
     *            - the instance that wants to get notified.
     */

    public void registerListener(final EmptyListener listener) {
        Log.i(TAG, "registerListener()#started listener = " + listener);
        // A null listener is ignored. Adding the same listener twice notifies it twice.
        if (listener != null) {
            listeners.add(listener);
        }
        Log.i(TAG, "registerListener()#finished");
    }

    /**
     * Will remove given EmptyListener - and not get user input updates. Similar
     * to the register.
     * @param listener
     *            - the instance to unregister.
     */

    public void unregisterListener(final EmptyListener listener) {
        Log.i(TAG, "unregisterListener()#started listener = " + listener);
        if (listener != null) {
            listeners.remove(listener);
        }
        Log.i(TAG, "unregisterListener()#finished");
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);
    	
    	// Reads the current content description aloud each time the field gains focus.
    	if (focused) {
    		ContextUtils.announceForAccessibilityCompat(context, this, getContentDescription());
    	}
    }
}
