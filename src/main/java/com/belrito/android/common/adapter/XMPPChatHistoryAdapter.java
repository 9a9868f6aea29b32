/*
 * Binds a list of stored chat messages to a ListView as three kinds of rows: system notices,
 * outgoing bubbles, and incoming bubbles with avatar and sender name. When the list is set, or a
 * message arrives out of order, sort orders it by archived time. generateBaloons then walks the
 * list once to mark each message as the start, middle or end of a run from one sender, and to flag
 * time separators after gaps of over an hour. When a newer message is appended, addRecord updates
 * only the last two messages instead. getView reads these flags back from each message to pick
 * bubble backgrounds, dividers, avatars and time labels; tapping a row toggles its time label,
 * tracked in showTimePosition.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class XMPPChatHistoryAdapter extends BaseAdapter {

    /**
     * View type indexes returned by getItemViewType; they must stay between 0 and
     * getViewTypeCount() - 1, so adding a type means raising that count too.
     */
    private static final int MESSAGE_TYPE_SYSTEM = 0;
    private static final int MESSAGE_TYPE_OUTGOING = 1;
    private static final int MESSAGE_TYPE_INCOMING = 2;
    /**
     * 3,600,000 ms; a gap strictly greater than this between consecutive messages starts a new
     * bubble run with a time separator, so a gap of exactly 60 minutes does not.
     */
    private static final int ONE_HOUR_IN_MILLIS = 60 * 60 * 1000;

    private final Context context;

    /**
     * Kept sorted by archived time; the DBMessage objects in it are mutated here to hold balloon
     * state and the time-separator flag, and the list itself is used as the lock when it is
     * replaced or appended to.
     */
    private List<DBMessage> messages;

    private LayoutInflater layoutInflater;

    private final SmileyImageGetter smileyImageGetter;

    /**
     * Only read for incoming messages in group chats, to resolve guest occupants; stays null until
     * setChatBean is called.
     */
    private ChatBean chatBean;

    private boolean isGroupChat;

    /**
     * Position of the one row whose inline time label is expanded, or -1 when none; at most one
     * row shows it at a time.
     */
    private int showTimePosition = -1;

    /**
     * Copies the raw, unformatted message that initChatView stored in the TextView's tag, not the
     * rendered HTML, and returns true so the long press is consumed and no click follows.
     */
    private OnLongClickListener copyToClipboardClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v instanceof TextView) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                TextView textView = (TextView) v;
                String tag = (String) textView.getTag();
                clipboard.setText(tag);
                Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    /**
     * Receives clicks on a bubble row, and through DelegateTouchListener on its message text, and
     * reads the Holder from the row's tag to learn its position.
     */
    private OnClickListener toggleTimeViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Holder holder = (Holder) v.getTag();
            if (holder.timeTextView.getVisibility() != View.VISIBLE) {
                holder.timeTextView.setVisibility(View.VISIBLE);
                // Recording the new position before notifyDataSetChanged lets the rebind collapse
                // whichever row was expanded before, since initChatView only shows the time for
                // showTimePosition.
                showTimePosition = holder.position;
            } else {
                holder.timeTextView.setVisibility(View.GONE);
                showTimePosition = -1;
            }
            notifyDataSetChanged();
            if (showTimePosition != -1) {
                // v is the row itself, so its parent is the list when the row is attached;
                // scrolling keeps the expanded row in view.
                if ((v.getParent() instanceof ListView)) {
                    ((ListView) v.getParent()).smoothScrollToPosition(showTimePosition);
                }
            }
        }
    };

    /**
     * Sorting here also computes bubble states for the initial history and announces its latest
     * message for accessibility.
     */
    public XMPPChatHistoryAdapter(Context context, List<DBMessage> messages, boolean isGroupChat) {
        this.context = context;
        this.isGroupChat = isGroupChat;
        smileyImageGetter = new SmileyImageGetter(context);
        synchronized (messages) {
            this.messages = messages;
            sort();
        }
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        DBMessage msg = messages.get(position);
        // System messages take precedence; other messages split by isReceived into incoming and
        // outgoing layouts, so recycled rows always match the layout being bound.
        return msg.isSystem() ? MESSAGE_TYPE_SYSTEM : msg.isReceived() ? MESSAGE_TYPE_INCOMING : MESSAGE_TYPE_OUTGOING;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    public void setChatBean(ChatBean chatBean) {
        this.chatBean = chatBean;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when a re-sort inserts messages before others.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DBMessage item = (DBMessage) getItem(position);
        int itemType = getItemViewType(position);
        Holder holder = null;
        if (itemType == MESSAGE_TYPE_SYSTEM) {
            // System rows use their own layout and SystemMessageHolder; because the view type
            // count keeps recycled rows per type, any convertView passed here was built by this
            // same method.
            return getSystemMesageView(convertView, parent, item);
        } else {
            if (convertView == null) {
                if (MESSAGE_TYPE_INCOMING == itemType) {
                    convertView = layoutInflater.inflate(R.layout.chat_incoming_message_item, parent, false);
                } else if (MESSAGE_TYPE_OUTGOING == itemType) {
                    convertView = layoutInflater.inflate(R.layout.chat_outgoing_message_item, parent, false);
                }
                holder = new Holder();
                holder.timeSepartorView = (TextView) convertView.findViewById(R.id.timeSepartorView);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.chat_participant_name);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.chat_messageitem_time);
                holder.messageTextView = (TextView) convertView.findViewById(R.id.chatMessage);
                // Clicks on the text are forwarded to the row, so tapping the bubble toggles the
                // time label just like tapping the row.
                holder.messageTextView.setOnClickListener(new DelegateTouchListener(convertView));
                holder.messageTextView.setOnLongClickListener(copyToClipboardClickListener);
                holder.messageTextView.setSoundEffectsEnabled(false);
                holder.chatItemDivider = convertView.findViewById(R.id.chatItemDivider);
                convertView.setTag(holder);
                convertView.setOnClickListener(toggleTimeViewClickListener);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Stored on every bind, not only on inflation, because a recycled row now shows a
            // different position and the click listener reads it from here.
            holder.position = position;
            initChatView(holder, item, position);
            return convertView;
        }
    }

    public View getSystemMesageView(View convertView, ViewGroup parent, DBMessage item) {
        SystemMessageHolder holder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.chat_system_message_item, parent, false);
            holder = new SystemMessageHolder();
            holder.systemMessageView = (TextView) convertView.findViewById(R.id.system_message_view);
            holder.sharing = (ImageView) convertView.findViewById(R.id.system_sharing_icon);
            convertView.setTag(holder);
        } else {
            holder = (SystemMessageHolder) convertView.getTag();
        }
        holder.systemMessageView.setVisibility(View.VISIBLE);
        // The body and system type go through getSystemMessage; types 4 to 7 also show the sharing
        // icon.
        holder.systemMessageView.setText(getSystemMessage(item.getMessage(), item.getSystemType()));
        if (isSharingSystemMessage(item.getSystemType())) {
            holder.sharing.setVisibility(View.VISIBLE);
        } else {
            holder.sharing.setVisibility(View.GONE);
        }
        return convertView;
    }

    @SuppressWarnings("deprecation")
    private void initChatView(Holder holder, DBMessage item, int position) {
        Log.d("XMPPChatHistory", "initChatView()");
        String raw = item.getMessage();
        // Turns the raw text into HTML with smiley markup, after which Html.fromHtml resolves the
        // smiley images through smileyImageGetter; non-breaking space entities become plain spaces
        // first.
        String message = SmileyHelper.strToHtml(raw).replace("&nbsp;", " ");
        Spanned styledResults = Html.fromHtml(message, smileyImageGetter, null);
        holder.messageTextView.setText(styledResults);
        // The raw text, not the styled one, is kept as the tag for the copy-to-clipboard listener.
        holder.messageTextView.setTag(raw);
        // Screen readers get the text with smileys converted back to words, prefixed by a received
        // or sent label.
        String contentDescription = SmileyHelper.convertToStr(context, styledResults);

        if (item.isReceived()) {
            contentDescription = context.getString(R.string.accessibility_received_message_label) + " "
                    + contentDescription;
        } else {
            contentDescription = context.getString(R.string.accessibility_sent_message_label) + " " + contentDescription;
        }
        holder.messageTextView.setContentDescription(contentDescription);
        String dateTimeText = "";
        // The date text is only built when this row shows either the separator or the expanded
        // time label; otherwise it stays empty.
        if (showTimePosition == position || item.toShowTimeSeparator()) {
            final long msgTime = item.getArchivedTime();
            final Date date = new Date(msgTime);
            boolean todayDate = DateUtils.isToday(msgTime);
            boolean isYesterday = false;
            if (!todayDate) {
                // Adding one day and testing isToday tells whether the message fell on the
                // previous calendar day; inWeek below applies the same test with a seven-day
                // shift.
                isYesterday = DateUtils.isToday(msgTime + DateUtils.DAY_IN_MILLIS);
            }
            boolean inWeek = false;
            if (!todayDate && !isYesterday) {
                inWeek = DateUtils.isToday(msgTime + DateUtils.DAY_IN_MILLIS * 7);
            }
            SimpleDateFormat sdf;
            if (todayDate || isYesterday) {
                // for today and yesterday only time
                sdf = DateFormat.is24HourFormat(ClientCommonApplication.getInstance()) ? new SimpleDateFormat(", HH:mm")
                        : new SimpleDateFormat(", hh:mm a");
            } else if (inWeek) {
                // if on current week, show week day
                sdf = DateFormat.is24HourFormat(ClientCommonApplication.getInstance()) ? new SimpleDateFormat(
                        "EEEE, HH:mm") : new SimpleDateFormat("EEEE, hh:mm a");
            } else {
                // Other messages show day and month, e.g. a message on 3 March at 14:05 reads "3
                // March, 14:05" on a 24-hour device or "3 March, 02:05 PM" otherwise.
                sdf = DateFormat.is24HourFormat(ClientCommonApplication.getInstance()) ? new SimpleDateFormat(
                        "d MMMM, HH:mm") : new SimpleDateFormat("d MMMM, hh:mm a");
            }
            if (todayDate) {
                // Today and yesterday put a localized word before the time-only pattern, whose
                // leading comma separates the two, e.g. the today string followed by ", 09:30".
                dateTimeText = context.getString(R.string.string_today) + sdf.format(date);
            } else if (isYesterday) {
                dateTimeText = context.getString(R.string.string_yesterday) + sdf.format(date);
            } else {
                dateTimeText = sdf.format(date);
            }

        }

        // The separator flag is set by generateBaloons, updateBallons or checkTimeRules, never
        // here.
        if (item.toShowTimeSeparator()) {
            holder.timeSepartorView.setText(dateTimeText);
            holder.timeSepartorView.setVisibility(View.VISIBLE);
        } else {
            holder.timeSepartorView.setVisibility(View.GONE);
        }

        if (showTimePosition == position) {
            holder.timeTextView.setText(dateTimeText);
            holder.timeTextView.setVisibility(View.VISIBLE);

        } else {
            holder.timeTextView.setVisibility(View.GONE);
        }

        // balloon states: 1 = first, 2 = in the middle, 3 = last
        if (!item.isReceived()) {
            // An outgoing run's first bubble gets a divider above it unless a time separator
            // already marks the break; middle and end bubbles never show one.
            if (item.getBalloonState() == DBMessage.START_BALLOON_POSITION) {
                holder.messageTextView.setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
                if (item.toShowTimeSeparator()) {
                    holder.chatItemDivider.setVisibility(View.GONE);
                } else {
                    holder.chatItemDivider.setVisibility(View.VISIBLE);
                }
            } else if (item.getBalloonState() == DBMessage.MIDDLE_BALLOON_POSITION) {
                holder.messageTextView.setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                holder.chatItemDivider.setVisibility(View.GONE);
            } else {
                holder.messageTextView.setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                holder.chatItemDivider.setVisibility(View.GONE);
            }
        } else {
            String userId = item.getUserId();
            boolean showAvatar = false;

            // Only the first incoming bubble of a run shows the avatar and, in group chats, the
            // sender's name; later bubbles of the run hide the name.
            if (item.getBalloonState() == DBMessage.START_BALLOON_POSITION) {
                showAvatar = true;
                if (isGroupChat) {
                    holder.nameTextView.setVisibility(View.VISIBLE);
                }
                holder.messageTextView.setBackgroundResource(R.drawable.incoming_chat_start_balloon);
                if (item.toShowTimeSeparator()) {
                    holder.chatItemDivider.setVisibility(View.GONE);
                } else {
                    holder.chatItemDivider.setVisibility(View.VISIBLE);
                }
            } else if (item.getBalloonState() == DBMessage.MIDDLE_BALLOON_POSITION) {
                holder.messageTextView.setBackgroundResource(R.drawable.incoming_chat_middle_balloon);
                holder.chatItemDivider.setVisibility(View.GONE);
                holder.nameTextView.setVisibility(View.GONE);
            } else {
                holder.messageTextView.setBackgroundResource(R.drawable.incoming_chat_end_balloon);
                holder.chatItemDivider.setVisibility(View.GONE);
                holder.nameTextView.setVisibility(View.GONE);
            }

            if (showAvatar) {
                holder.avatar.setVisibility(View.VISIBLE);
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                XMPPContactManager xmppContactManager = app.getXmppContactManager();
                // The sender is resolved first against known contacts, then as a group chat guest,
                // and otherwise falls back to the raw user id with an empty-initials avatar.
                XMPPContact xmppContact = xmppContactManager.findContactByXmppUri(userId);
                if (xmppContact != null) {
                    holder.avatar.setTag(userId);
                    ExtendedContact extContact = null;
                    // When the address book has entries for this id, the first entry's display
                    // name wins over the contact's own name; otherwise extContact stays null, and
                    // getInitials has only the contact to work from.
                    ArrayList<ExtendedContact> contacts = xmppContactManager.getAddressbook().getContactsByJid(userId);
                    if (contacts != null && !contacts.isEmpty()) {
                        extContact = contacts.get(0);
                        String name = ContactUtils.getDisplayName(extContact);
                        holder.nameTextView.setText(name);
                    } else {
                        String name = xmppContact.getDisplayName();
                        holder.nameTextView.setText(name);
                    }

                    String initials = ContactUtils.getInitials(extContact, xmppContact);
                    app.getXmppAvatarManager().displayChatImage(userId, holder.avatar, initials);
                } else if (isGroupChat && chatBean != null && chatBean instanceof GroupChatBean
                        && ((GroupChatBean) chatBean).isGuestOccupant(userId)
                        && ((GroupChatBean) chatBean).hasGuestData(userId)) {
                    // Guests get a default avatar built from the initials of their display name,
                    // since no contact record was found for them.
                    String displayName = ContactUtils
                            .getGuestOccupantDisplayName(((GroupChatBean) chatBean).getGuestOccupant(userId));
                    holder.nameTextView.setText(displayName);
                    AvatarUtils.setDefaultChatAvatar(holder.avatar, ContactUtils.getInitials(displayName));
                } else {
                    holder.nameTextView.setText(userId + " ");
                    AvatarUtils.setDefaultChatAvatar(holder.avatar, "");
                }
            } else {
                // INVISIBLE rather than GONE keeps the avatar's space, so bubbles of the same run
                // stay at the same indent.
                holder.avatar.setVisibility(View.INVISIBLE);
            }

        }

    }

    private boolean isSharingSystemMessage(int type) {
        // Types 4 to 7 are the sharing notices handled by getSystemMessage: started, stopped,
        // error with a code, and error without one.
        if (type == 4 || type == 5 || type == 6 || type == 7)
            return true;
        else
            return false;
    }

    /**
     * For types 1 to 3 the stored body is itself a format string, filled with a localized phrase
     * through String.format; types 4, 5 and 7 ignore the body; 0 and unknown types render the body
     * as HTML.
     */
    private Spanned getSystemMessage(String message, int type) {
        Spanned result = null;
        int errorCode = -1;
        switch (type) {
        case 0:
            result = Html.fromHtml(message);
            break;
        case 1:
            result = Html.fromHtml(String.format(message, context.getString(R.string.joined_chat)));
            break;
        case 2:
            result = Html.fromHtml(String.format(message, context.getString(R.string.left_chat)));
            break;
        case 3:
            result = Html.fromHtml(String.format(message, context.getString(R.string.in_chat_with)));
            break;
        case 4:
            result = Html.fromHtml(context.getString(R.string.share_started));
            break;
        case 5:
            result = Html.fromHtml(context.getString(R.string.share_stopped));
            break;
        case 6:
            // the message body holds the sharing error code
            errorCode = Integer.parseInt(message);
            // For type 6 the body must be an integer; a body that is not one makes parseInt throw
            // NumberFormatException out of getView.
            result = Html.fromHtml(context.getString(getSharingErrorStringId(errorCode)));
            break;
        case 7:
            result = Html.fromHtml(context.getString(R.string.share_error));
            break;
        default:
            result = Html.fromHtml(message);
            break;
        }
        return result;
    }

    /**
     * Codes 1, 2 and 3 map to specific messages; any other code, including 0 and negatives, falls
     * back to the generic error string.
     */
    private int getSharingErrorStringId(int errorCode) {
        int result = R.string.uss_error_generic;
        switch (errorCode) {
        case 1:
            result = R.string.uss_error_404;
            break;
        case 2:
            result = R.string.uss_error_409_already_joined;
            break;
        case 3:
            result = R.string.uss_error_503;
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Drops the expanded time row, since positions in the new list refer to different messages,
     * then sorts the new list, which rebuilds bubble states and announces its latest message.
     */
    public void replaceStory(List<DBMessage> newRecords, boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
        showTimePosition = -1;
        synchronized (messages) {
            this.messages = newRecords;
            sort();
        }
    }

    public void clearRecords() {
        // Empties the current list in place, so a list the caller passed to the constructor or to
        // replaceStory is emptied too.
        this.messages.clear();
    }

    public void addRecord(DBMessage newRecord) {
        synchronized (messages) {
            if (!messages.isEmpty()) {
                DBMessage lastRecord = messages.get(messages.size() - 1);
                // Only a message strictly newer than the current last one is appended with the
                // incremental update; an equal or older timestamp, or an empty list, falls through
                // to a full re-sort.
                if (lastRecord.getArchivedTime() < newRecord.getArchivedTime()) {
                    messages.add(newRecord);
                    // Only the new message and its predecessor need new states here, e.g. a last
                    // END from contact x followed by another from x turns the last into MIDDLE and
                    // the new one into END.
                    updateBallons(newRecord, lastRecord);
                    String message = newRecord.getMessage();
                    if (newRecord.isReceived()) {
                        message = context.getString(R.string.accessibility_received_message_label) + " " + message;
                    } else {
                        message = context.getString(R.string.accessibility_sent_message_label) + " " + message;
                    }
                    message = SmileyHelper.strToHtml(message);
                    // The announcement is built the same way as the rows' content description:
                    // sent or received label, then the text with smileys converted to words.
                    ContextUtils.announceForAccessibilityCompat(context, new View(context), SmileyHelper.convertToStr(
                            context, Html.fromHtml(message, smileyImageGetter, null)));
                    return;
                }
            }
            messages.add(newRecord);
            sort();
        }
    }

    @SuppressWarnings("deprecation")
    private void sort() {
        Collections.sort(messages, new Comparator<DBMessage>() {
            @Override
            public int compare(DBMessage lhs, DBMessage rhs) {
                // Orders ascending by archived time, e.g. times 200, 100, 300 sort to 100, 200,
                // 300.
                int result = -1;
                if (lhs != null && rhs != null) {
                    if (lhs.getArchivedTime() > rhs.getArchivedTime()) {
                        result = 1;
                    } else if (lhs.getArchivedTime() < rhs.getArchivedTime()) {
                        result = -1;
                    } else {
                        result = 0;
                    }
                }
                return result;
            }
        });
        // Balloon states depend on neighbours, so they must be regenerated after every sort.
        generateBaloons();

        // After sorting, the announced message is whichever is newest, not necessarily the one
        // just added.
        if (messages.size() > 0) {
            DBMessage lastRecord = messages.get(messages.size() - 1);
            String message = lastRecord.getMessage();
            if (lastRecord.isReceived()) {
                message = context.getString(R.string.accessibility_received_message_label) + " " + message;
            } else {
                message = context.getString(R.string.accessibility_sent_message_label) + " " + message;
            }
            message = SmileyHelper.strToHtml(message);
            ContextUtils.announceForAccessibilityCompat(context, new View(context), SmileyHelper.convertToStr(context,
                    Html.fromHtml(message, smileyImageGetter, null)));
        }
    }

    private void updateBallons(DBMessage newRecord, DBMessage lastRecord) {
        // checkTimeRules runs first and, for a gap over an hour, already makes the new message
        // START with a separator; only otherwise are states derived from the senders.
        if (!checkTimeRules(lastRecord, newRecord)) {
            int lastDbMessageState = lastRecord.getBalloonState();
            if (extractSender(newRecord).equalsIgnoreCase(extractSender(lastRecord))) {
                if (lastDbMessageState == DBMessage.END_BALLOON_POSITION) {
                    lastRecord.setBalloonState(DBMessage.MIDDLE_BALLOON_POSITION);
                }
                newRecord.setBalloonState(DBMessage.END_BALLOON_POSITION);
            } else {
                // A new sender closes a still-open MIDDLE run by turning it into END; a START
                // stays START, giving a one-bubble run.
                if (lastDbMessageState == DBMessage.MIDDLE_BALLOON_POSITION) {
                    lastRecord.setBalloonState(DBMessage.END_BALLOON_POSITION);
                }
                newRecord.setBalloonState(DBMessage.START_BALLOON_POSITION);
            }
        }
    }

    /**
     * Trace for x at t, x at t+1 min, x at t+2 min, then an outgoing message at t+3 min: index 0
     * is START with a separator, index 1 has x before and after it so becomes MIDDLE, index 2 is
     * followed by a different sender so becomes END, and the last one follows x so becomes START.
     */
    private void generateBaloons() {

        if (messages != null && messages.size() > 0) {
            int i = 1;
            DBMessage currentDbMessage = messages.get(0);
            currentDbMessage.setShowTimeSeparator(true);
            currentDbMessage.setBalloonState(DBMessage.START_BALLOON_POSITION);
            int messageSize = messages.size();
            if (messageSize != 1) {
                // Indexes 1 to size - 2 have a next message to look at; the last message is
                // handled after the loop, where i equals size - 1, also when size is 2 and the
                // loop body never runs.
                for (i = 1; i < messageSize - 1; i++) {
                    DBMessage currentMessage = messages.get(i);
                    DBMessage prevDbMessage = messages.get(i - 1);
                    String prevSender = extractSender(prevDbMessage);
                    String currSender = extractSender(currentMessage);
                    String nextSender = extractSender(messages.get(i + 1));

                    // When the gap rule fires, checkTimeRules has already set START and closed the
                    // previous run, so the sender comparison is skipped.
                    if (!checkTimeRules(prevDbMessage, currentMessage)) {
                        if (!prevSender.equalsIgnoreCase(currSender)) {
                            currentMessage.setBalloonState(DBMessage.START_BALLOON_POSITION);
                        } else {
                            if (nextSender.equalsIgnoreCase(currSender)) {
                                currentMessage.setBalloonState(DBMessage.MIDDLE_BALLOON_POSITION);
                            } else {
                                currentMessage.setBalloonState(DBMessage.END_BALLOON_POSITION);
                            }
                        }
                    }
                }

                DBMessage prevDbMessage = messages.get(i - 1);
                String prevSender = extractSender(prevDbMessage);
                DBMessage currentMessage = messages.get(i);
                String currSender = extractSender(currentMessage);
                // The last message has no successor, so it can only end its sender's run or start
                // a new one.
                if (!checkTimeRules(prevDbMessage, currentMessage)) {
                    if (prevSender.equalsIgnoreCase(currSender)) {
                        currentMessage.setBalloonState(DBMessage.END_BALLOON_POSITION);
                    } else {
                        currentMessage.setBalloonState(DBMessage.START_BALLOON_POSITION);
                    }

                }
            }
        }
    }

    /**
     * Besides returning whether the gap exceeds an hour, this always writes the current message's
     * separator flag, clearing it when the gap is small; on a larger gap it also sets the current
     * message to START and turns a MIDDLE predecessor into END. E.g. messages at 10:00 and 11:01
     * are 3,660,000 ms apart, which starts a new run.
     */
    private boolean checkTimeRules(DBMessage prevDbMessage, DBMessage currentDbMessage) {
        boolean result = false;
        long difference = currentDbMessage.getArchivedTime() - prevDbMessage.getArchivedTime();

        result = difference > ONE_HOUR_IN_MILLIS;
        // time rule, if messages was received one hour later from previous
        // message, start new balloons chain
        currentDbMessage.setShowTimeSeparator(result);
        if (result == true) {
            currentDbMessage.setBalloonState(DBMessage.START_BALLOON_POSITION);
            if (prevDbMessage.getBalloonState() == DBMessage.MIDDLE_BALLOON_POSITION) {
                prevDbMessage.setBalloonState(DBMessage.END_BALLOON_POSITION);
            }
        }
        return result;
    }

    /**
     * All outgoing messages share the empty sender, so consecutive sent messages form one run,
     * while received messages compare by user id ignoring case.
     */
    public String extractSender(DBMessage message) {
        String result;
        if (message.isReceived()) {
            result = message.getUserId();
        } else {
            result = "";
        }
        return result;
    }

    static class SystemMessageHolder {

        TextView systemMessageView;

        ImageView sharing;
    }

    /**
     * Per-row view cache for bubble rows, stored as the row's tag and read back both on recycling
     * and by the time-toggle click listener.
     */
    static class Holder {
        int position;

        ImageView avatar;

        TextView nameTextView;

        TextView timeTextView;

        TextView messageTextView;

        View chatItemDivider;

        TextView timeSepartorView;
    }

    /**
     * Forwards clicks from a child view to the row it was built with, so the row's own click
     * listener runs.
     */
    private class DelegateTouchListener implements OnClickListener {

        private View view;

        public DelegateTouchListener(View view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            view.performClick();
        }

    }

}
