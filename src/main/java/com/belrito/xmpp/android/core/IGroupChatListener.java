package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

/** Everything a group chat is told by its MultiUserChat: messages, participants, declined invitations, subject. */
public interface IGroupChatListener extends PacketListener, ParticipantStatusListener,
        InvitationRejectionListener, SubjectUpdatedListener {
}
