/*
 * A compound row for one background call that shows the caller's name and number, an on-hold label
 * and an avatar, with its layout inflated from call_background_item. The setters store the name, a
 * SIP-stripped number and initials, then refreshView copies them into the child views. Only the
 * held state shows a label; every other state blanks it. The avatar comes from the XMPP avatar
 * manager keyed by session id when a chat bean is set, and otherwise from the contact avatar
 * manager keyed by the number.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.welmelin.android.common.util.ContactUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BackgroundCall extends LinearLayout {

    public static final int STATE_CALLING = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_HELD = 3;

    private String currentName = "";
    private String currentNumber = "";
    private String initials = "";

    private TextView name;
    private TextView mobile;
    private TextView stateView;
    private ImageView avatarView;

    /**
     * The view starts as held, so a new row shows the on-hold label until setCurrentInfo changes
     * the state.
     */
    private int state = STATE_HELD;
    private ChatBean chatBean;

    public BackgroundCall(Context context) {
        super(context);
        initView(context);
    }

    public BackgroundCall(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The layout is attached to this view so the findViewById calls below search it; the first
     * refreshView shows empty strings.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.call_background_item, this, true);

        name = (TextView) findViewById(R.id.name);
        mobile = (TextView) findViewById(R.id.mobile);
        stateView = (TextView) findViewById(R.id.state);
        avatarView = (ImageView) findViewById(R.id.avatar_view);

        refreshView();
    }

    public String getCurrentName() {
        return currentName;
    }

    public String getCurrentNumber() {
        return currentNumber;
    }

    /**
     * Leaves the state as it is. The number is passed through partialStripSipUri before it is
     * shown and used as the avatar key; it must not be null because toString is called on it.
     */
    public void setCurrentNameAndNumber(String currentName, String currentNumber, String initials) {
        this.currentName = currentName;
        this.currentNumber = SipSimpleUtils.partialStripSipUri(currentNumber.toString());
        this.initials = initials;
        refreshView();
    }

    public void setCurrentInfo(String currentName, String currentNumber, String initials, int state) {
        this.currentName = currentName;
        this.currentNumber = SipSimpleUtils.partialStripSipUri(currentNumber.toString());
        this.initials = initials;
        this.state = state;
        refreshView();
    }

    private void refreshView() {
        name.setText(currentName);
        mobile.setText(currentNumber);

        // STATE_CALLING and STATE_ACTIVE both clear the label.
        switch (state) {
            case STATE_HELD:
                stateView.setText(R.string.onhold_uppercase);
                break;
            default:
                stateView.setText("");
        }

        refreshAvatarView();
    }

    public void refreshAvatarView() {
        if (chatBean == null) {
            ClientCommonApplication.getInstance().getContactAvatarManager().displayImage(currentNumber, avatarView, initials);
        } else {
            ClientCommonApplication.getInstance().getXmppAvatarManager().displayImage(chatBean.getSessionId(), avatarView, ContactUtils.getInitials(chatBean));
        }
    }

    /**
     * Does not refresh the view; call refreshAvatarView afterwards to switch the avatar source to
     * the chat.
     */
    public void setChatBean(ChatBean chatBeanForCall) {
        chatBean = chatBeanForCall;
    }

}
