package com.belrito.xmpp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrito.host.ProsodyServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The XMPP layer (XMPPConnector + XMPPCommunicationService) against the prosody test server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmppLayerTest {

    private XmppClient client;
    private String alice;

    @Before
    public void setUp() throws Exception {
        alice = ProsodyServer.addUser("alice");
        client = new XmppClient();
    }

    @After
    public void tearDown() {
        client.logout();
    }

    /** A far end: another user logged in with plain smack. */
    private static XMPPConnection farEnd(String user) throws Exception {
        ConnectionConfiguration cc = new ConnectionConfiguration(ProsodyServer.HOST, ProsodyServer.port(), ProsodyServer.DOMAIN);
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection con = new XMPPConnection(cc);
        con.connect();
        con.login(user, "pw-" + user, "far");
        return con;
    }

    @Test
    public void logsInWithGoodCredentials() throws Exception {
        client.login(alice, "pw-" + alice);
        assertTrue(client.events.toString(), client.has("onLoginSuccsessfull"));
        assertTrue(client.connector.getAppState().isConnected());
    }

    @Test
    public void wrongPasswordFailsLogin() throws Exception {
        client.login(alice, "wrong");
        assertTrue(client.events.toString(), client.has("onLoginFailed"));
        assertFalse(client.connector.getAppState().isConnected());
    }
}
