#!/bin/sh
# Adds to the served smack/smackx 3.2.1 sources (unpacked by the build into $1) the members that the
# app calls and stock 3.2.1 lacks (analysis/xmpp.md section 2). Only our own lines live here: each
# *.add fragment is inserted before the closing brace of its class; two one-line hooks are substituted.
set -e
D=$1
S=$(dirname "$0")
add() {
    f="$D/$1"
    grep -q "belrito addition" "$f" && return 0
    awk -v frag="$S/$2" '{ l[NR] = $0 } /^}[ \t\r]*$/ { last = NR }
        END { for (i = 1; i <= NR; i++) { if (i == last) while ((getline x < frag) > 0) print x; print l[i] } }' "$f" > "$f.tmp"
    mv "$f.tmp" "$f"
}
sub() {
    grep -q "belrito hook" "$D/$1" || sed -i "$2" "$D/$1"
}
M=org/jivesoftware/smack
X=org/jivesoftware/smackx/muc
# BroadWorks message types, inserted as the first constants of Message.Type
sub $M/packet/Message.java '/public enum Type {/a\        /* belrito hook */ groupalias, groupbroadcast, groupalert,'
add $M/packet/Message.java Message.add
add $M/ConnectionConfiguration.java ConnectionConfiguration.add
add $M/XMPPConnection.java XMPPConnection.add
sub $M/XMPPConnection.java 's/new ServerTrustManager(getServiceName(), config)/new ServerTrustManager(config.getDomainForSSLValidation() != null ? config.getDomainForSSLValidation() : getServiceName(), config) \/* belrito hook *\//'
add $M/Roster.java Roster.add
# the service adds its connection listener before connecting, to see a see-other-host redirect
sub $M/Connection.java 's/throw new IllegalStateException("Not connected to server.");/\/* belrito hook: listeners may be added before connecting *\//'

sub $M/PacketReader.java 's/throw new XMPPException(PacketParserUtils.parseStreamError(parser));/throw SeeOtherHostException.parseStreamError(parser); \/* belrito hook *\//'
add $X/RoomInfo.java RoomInfo.add
sub $X/RoomInfo.java 's/this.room = info.getFrom();/& this.discoverInfo = info; \/* belrito hook *\//'
add $X/MultiUserChat.java MultiUserChat.add
