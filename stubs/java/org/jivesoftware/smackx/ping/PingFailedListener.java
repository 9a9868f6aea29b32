// Stand-in for the ping API of the maker's patched smack (absent from smack 3.2.1).
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {
    void pingFailed();
}
