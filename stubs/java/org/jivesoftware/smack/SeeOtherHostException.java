// Stand-in for a class of the maker's patched smack (absent from smack 3.2.1): the stream error
// <see-other-host/> that redirects the client to another server. PacketReader throws it (stubs/smack/patch.sh).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.StreamError;
import org.xmlpull.v1.XmlPullParser;

public class SeeOtherHostException extends XMPPException {

    private static final long serialVersionUID = 1L;

    private final String otherHost;

    public SeeOtherHostException(String otherHost) {
        super(new StreamError("see-other-host"));
        this.otherHost = otherHost;
    }

    /** "host" or "host:port" named by the server. */
    public String getOtherHost() {
        return otherHost;
    }

    /** Reads a stream error whose start tag the parser is on. */
    static XMPPException parseStreamError(XmlPullParser parser) throws Exception {
        String condition = null;
        String otherHost = null;
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1
                    && !"text".equals(parser.getName())) {
                condition = parser.getName();
                if ("see-other-host".equals(condition)) {
                    otherHost = parser.nextText().trim();
                }
            }
        }
        return otherHost != null ? new SeeOtherHostException(otherHost) : new XMPPException(new StreamError(condition));
    }
}
