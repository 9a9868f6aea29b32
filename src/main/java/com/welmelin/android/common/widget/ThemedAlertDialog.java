/*
 * Builds an alert-style dialog from code, with an optional title, message, custom view and up to
 * three buttons. The nested Builder stores the settings. build() then creates the dialog with the
 * chosen theme style, lays out a vertical content column and passes the button listeners and
 * cancel flags to the dialog. Each visible button gets its id replaced with the matching
 * DialogInterface button constant and sends its clicks to the dialog. The dialog's onClick
 * switches on that id to call the stored listener or, when none was given, to dismiss itself.
 */
package com.welmelin.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

/**
 * Dialog that is also the click listener for its own buttons, so the button ids must hold the
 * DialogInterface constants before any click arrives.
 */
public class ThemedAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Every setter only stores a value and nothing is created until build() runs, so all settings,
     * including useTwoLineButtons, must be made before build().
     */
    public static class Builder {
        private Context ctx = null;
        private String messageText = null;
        private CharSequence titleText = null;
        private boolean isCancelable = false;
        private boolean isCanceledOnTouchOutside = false;
        private TextView message = null;
        private LinearLayout content = null;
        private LinearLayout title = null;
        private RelativeLayout footer = null;
        private View view = null;

        /**
         * Style resource passed to the Dialog constructor; the theme setters keep isThemeDark in
         * step with it so the title and message text appearances match.
         */
        private int theme = R.style.Dialog_Alert_Light;
        private boolean isThemeDark = false;

        private OnClickListener positiveListener = null;
        private OnClickListener neutralListener = null;
        private OnClickListener negativeListener = null;
        private OnCancelListener cancelListener = null;

        /**
         * -1 means no button; the setters accept any id, but only ids above -1 produce a visible
         * button.
         */
        private int positiveResId = -1;
        private int neutralResId = -1;
        private int negativeResId = -1;

        private boolean useTwoLineButtons;

        /**
         * Assigned in build() before the footer is created, because createFooter hands it to each
         * button as the click listener.
         */
        ThemedAlertDialog dialog = null;

        public Builder(Context ctx) {
            this.ctx = ctx;
        }

        public ThemedAlertDialog build() {
            // The dialog must exist before createContent runs, otherwise createFooter would
            // register a null click listener on the buttons.
            dialog = new ThemedAlertDialog(ctx, theme);
            content = createContent();
            dialog.setContentView(content);
            dialog.setPositiveListener(positiveListener);
            dialog.setNeutralListener(neutralListener);
            dialog.setNegativeListener(negativeListener);
            dialog.setOnCancelListener(cancelListener);
            // Both cancel flags default to false, so unless the caller enables them the back key
            // and touches outside the dialog do not close it.
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
            return dialog;
        }

        public Builder setContentView(View v) {
            this.view = v;
            return this;
        }

        public Builder setThemeDark() {
            theme = R.style.Dialog_Alert;
            isThemeDark = true;
            return this;
        }

        public Builder setThemeDefault() {
            theme = R.style.Dialog_Alert_Light;
            isThemeDark = false;
            return this;
        }

        public Builder setThemeIncoming() {
            theme = R.style.Dialog_Alert_IncomingCall;
            isThemeDark = false;
            return this;
        }

        /**
         * True when either the flag was set or the theme is the dark alert style; createContent
         * uses it to pick the inverse text appearances.
         */
        public boolean isThemeDark() {
            return isThemeDark || theme == R.style.Dialog_Alert;
        }

        public Builder setTitle(CharSequence title) {
            this.titleText = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            // The string is resolved right away, so the context must be able to load resources
            // when this setter is called.
            this.titleText = ctx.getString(titleId);
            return this;
        }

        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean isCanceledOnTouchOutside) {
            this.isCanceledOnTouchOutside = isCanceledOnTouchOutside;
            return this;
        }

        public Builder setMessage(String str) {
            this.messageText = str;
            return this;
        }

        public Builder setMessage(int resId) {
            // Negative ids are ignored and any message set earlier stays; 0 still passes and is
            // looked up as a resource.
            if (resId > -1) {
                this.messageText = ctx.getString(resId);
            }
            return this;
        }

        public Builder setPositiveButton(int resid, OnClickListener listener) {
            this.positiveResId = resid;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNeutralButton(int resid, OnClickListener listener) {
            this.neutralResId = resid;
            this.neutralListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resid, OnClickListener listener) {
            this.negativeResId = resid;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Stacks the title, the message, the custom view and the button footer from top to bottom,
         * adding each only when it has content; a null or empty title or message is left out
         * entirely.
         */
        private LinearLayout createContent() {
            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);

            // Title
            if (!TextUtils.isEmpty(titleText)) {
                title = new LinearLayout(ctx);
                title.setOrientation(LinearLayout.VERTICAL);
                TextView titleTextView = new TextView(ctx);
                titleTextView.setText(this.titleText);
                if (isThemeDark()) {
                    titleTextView.setTextAppearance(ctx, R.style.TextAppearance_Inverse_DialogTitle);
                } else {
                    titleTextView.setTextAppearance(ctx, R.style.TextAppearance_DialogTitle);
                }

                // Both offsets are dimension resources converted to pixels: the title gets XXLarge
                // padding on the left and right and Large padding on the top and bottom.
                int titleOffsetHorizontal = ContextUtils.translateDimensionToPixels(ctx,
                        R.dimen.viewOffsetXXLarge);
                int titleOffsetVertical = ContextUtils.translateDimensionToPixels(ctx,
                        R.dimen.viewOffsetLarge);

                titleTextView.setPadding(
                        titleOffsetHorizontal, titleOffsetVertical, titleOffsetHorizontal,
                        titleOffsetVertical);
                titleTextView.setTypeface(null, Typeface.BOLD);

                title.addView(titleTextView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                content.addView(title, params);
            }

            // Message
            if (!TextUtils.isEmpty(this.messageText)) {
                message = new TextView(ctx);
                message.setText(this.messageText);
                if (isThemeDark()) {
                    message.setTextAppearance(ctx, R.style.TextAppearance_Inverse_DialogMessage);
                } else {
                    message.setTextAppearance(ctx, R.style.TextAppearance_DialogMessage);
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                int offsetTop = ContextUtils.translateDimensionToPixels(ctx,
                        R.dimen.viewOffsetXLarge);
                int offsetBottom = ContextUtils.translateDimensionToPixels(ctx,
                        R.dimen.viewOffsetXXLarge);

                // The message gets XLarge above it and XXLarge on the other three sides, so its
                // left edge lines up with the title text, which uses the same XXLarge padding.
                params.topMargin = offsetTop;
                params.bottomMargin = offsetBottom;
                params.leftMargin = offsetBottom;
                params.rightMargin = offsetBottom;
                params.gravity = Gravity.TOP;
                content.addView(message, params);
            }

            if (view != null) {
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                viewParams.leftMargin = ContextUtils.translateDimensionToPixels(ctx,
                        R.dimen.viewOffsetSmall);
                viewParams.rightMargin = ContextUtils.translateDimensionToPixels(ctx,
                        R.dimen.viewOffsetSmall);
                // Weight 1 lets the custom view take the height left over between the message and
                // the footer in the vertical column.
                viewParams.weight = 1;
                content.addView(view, viewParams);
            }

            footer = createFooter();

            if (footer != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.BOTTOM;
                content.addView(footer, params);
            }

            // The minimum width applies to the whole column, so a short dialog is still at least
            // minDialogWidth pixels wide.
            int width = ContextUtils.translateDimensionToPixels(ctx,
                    R.dimen.minDialogWidth);
            content.setMinimumWidth(width);

            return content;
        }

        /**
         * Returns null when no button id and no listener was set, and createContent then adds no
         * footer. The bar is inflated when any id or listener is present, but a button is filled
         * in only when its id is above -1, so a listener given with id -1 gets no button here.
         */
        private RelativeLayout createFooter() {
            RelativeLayout footer = null;
            Button btn;
            if (positiveResId != -1 || positiveListener != null ||
                    neutralResId != -1 || neutralListener != null ||
                    negativeResId != -1 || negativeListener != null) {

                LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                footer = (RelativeLayout) inflater.inflate(
                R.layout.dialog_button_bar, null);

                if (positiveResId > -1) {
                    btn = (Button) footer.findViewById(R.id.button_positive);
                    // Replacing the layout id with DialogInterface.BUTTON_POSITIVE is what lets
                    // onClick tell the buttons apart; after this, findViewById with
                    // R.id.button_positive no longer finds this button.
                    btn.setId(DialogInterface.BUTTON_POSITIVE);
                    btn.setText(ctx.getString(positiveResId));
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(dialog);

                    if (useTwoLineButtons) {
                        setTwoLines(btn);
                    }
                }

                if (neutralResId > -1) {
                    btn = (Button) footer.findViewById(R.id.button_neutral);
                    btn.setId(DialogInterface.BUTTON_NEUTRAL);
                    btn.setText(ctx.getString(neutralResId));
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(dialog);

                    if (useTwoLineButtons) {
                        setTwoLines(btn);
                    }
                }

                if (negativeResId > -1) {
                    btn = (Button) footer.findViewById(R.id.button_negative);
                    btn.setId(DialogInterface.BUTTON_NEGATIVE);
                    btn.setText(ctx.getString(negativeResId));
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(dialog);

                    if (useTwoLineButtons) {
                        setTwoLines(btn);
                    }
                }
            }
            return footer;
        }

        public void useTwoLineButtons(boolean useTwoLineButtons) {
            this.useTwoLineButtons = useTwoLineButtons;
        }

        /**
         * Fixes the button height at two lines of text and turns off single-line mode, so long
         * labels wrap onto a second line.
         */
        private void setTwoLines(Button button) {
            button.setLines(2);
            button.setMaxLines(2);
            button.setSingleLine(false);
        }
    }

    /**
     * Filled in from the builder by build(); a null listener means the matching button only
     * dismisses the dialog.
     */
    private OnClickListener positiveListener = null;
    private OnClickListener neutralListener = null;
    private OnClickListener negativeListener = null;
    private LinearLayout content = null;

    public ThemedAlertDialog(Context ctx) {
        super(ctx, R.style.Dialog_Alert_Light);
    }

    protected ThemedAlertDialog(Context ctx, int theme) {
        super(ctx, theme);
    }

    public void setNegativeListener(OnClickListener listener) {
        negativeListener = listener;
    }

    public void setNeutralListener(OnClickListener listener) {
        neutralListener = listener;
    }

    public void setPositiveListener(OnClickListener listener) {
        positiveListener = listener;
    }

    /**
     * Wraps the given view in a plain LinearLayout and uses that as the content, without the
     * builder's title, message or footer.
     */
    protected ThemedAlertDialog(Context ctx, View v) {
        super(ctx, R.style.Dialog_Alert_Light);
        setView(v);
    }

    protected void setView(View v) {
        content = new LinearLayout(getContext());
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        content.addView(v, contentParams);
        setContentView(content);
    }

    /**
     * Only views whose id is one of the three DialogInterface button constants are handled, and
     * any other id falls through the switch. When a listener exists the dialog is not dismissed
     * here, so that listener must call dismiss if the dialog should close.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case DialogInterface.BUTTON_POSITIVE:
                if (positiveListener != null) {
                    positiveListener.onClick(this, id);
                } else {
                    this.dismiss();
                }
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                if (neutralListener != null) {
                    neutralListener.onClick(this, id);
                } else {
                    this.dismiss();
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (negativeListener != null) {
                    negativeListener.onClick(this, id);
                } else {
                    this.dismiss();
                }
                break;
        }
    }
}
