package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.standin.BroadWorksServer;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The first commit's XsiRequestManager and HttpRetriever against the BroadWorks stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XsiRequestManagerTest {

    private static final String USER = "alice.moreau@uc.test";
    private static final String LICENCE = "BroadTouch Business Communicator Mobile - Video";

    private BroadWorksServer server;
    /**
     * JUnit 4 builds a new instance per test method, so this count starts at zero in every test.
     */
    private final AtomicInteger authFailures = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = BroadWorksServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private XsiRequestManager manager(String user, String password) {
        // The third argument is the auth-failure callback, here counting calls; the last is the
        // client identifier string.
        return new XsiRequestManager(RuntimeEnvironment.getApplication(),
                new XsiCredentials(user, password, server.getBaseUrl(), null, false),
                authFailures::incrementAndGet, "UC-Client/test");
    }

    @Test
    public void loginPhaseRequests() throws Exception {
        XsiRequestManager xsi = manager(USER, "Alice-Pw-2024");
        CallSettingsData services = xsi.getCallSettingsSupportedServicesRequest();
        assertNull(services.getBusinessCommunicatorMobileLicense());
        assertTrue(services.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDALWAYS));
        server.addService(USER, LICENCE);
        // A second request reflects the service just added on the server, so the licence is
        // re-read rather than kept from the first call.
        assertEquals(LICENCE, xsi.getCallSettingsSupportedServicesRequest().getBusinessCommunicatorMobileLicense());

        assertEquals(22, xsi.getVersion().getMajorVersion());
        ArrayList<AccessDevice> devices = xsi.getAccessDevices();
        assertEquals(2, devices.size());
        AccessDevice mobile = devices.get(1);
        assertTrue(mobile.isDeviceMobile("Business Communicator - Mobile"));
        // The config URL is the device type URL plus the file name, fetched with the device's own
        // credentials, not the user's.
        Reader reader = xsi.downloadConfiguration(mobile.getDeviceTypeUrl() + "mobile-config.xml",
                mobile.getUserName(), mobile.getPassword());
        String config = new BufferedReader(reader).lines().collect(Collectors.joining());
        assertTrue(config, config.startsWith("<config><name>") && config.contains("<proxy address=\"127.0.0.1\"")
                && config.contains("<domain srv-enabled=\"false\">127.0.0.1</domain>")
                && config.contains("<root>" + server.getBaseUrl() + "</root>"));
        try {
            // Same URL with a wrong device password must raise UnauthorizedXsiException.
            xsi.downloadConfiguration(mobile.getDeviceTypeUrl() + "mobile-config.xml", mobile.getUserName(), "x");
            fail("wrong device password accepted");
        } catch (UnauthorizedXsiException expected) {
            // the config download checks the device credentials
        }

        assertEquals("Alice", xsi.getProfileRequest().getFirstName());
        assertEquals("Moreau", xsi.getProfileRequest().getLastName());
    }

    @Test
    public void wrongPasswordAndUnknownUser() throws Exception {
        try {
            manager(USER, "wrong").getCallSettingsSupportedServicesRequest();
            fail("wrong password accepted");
        } catch (UnauthorizedXsiException expected) {
            // A wrong password raises UnauthorizedXsiException and fires the callback exactly
            // once.
            assertEquals(1, authFailures.get());
        }
        try {
            manager("nobody@uc.test", "Alice-Pw-2024").getProfileRequest();
            fail("unknown user accepted");
        } catch (XsiRequestException expected) {
            // An unknown user gives Xsi error 4008 as XsiRequestException and leaves the counter
            // at 1, so it is not reported as an auth failure.
            assertEquals(4008, expected.getXsiError().getErrorCode());
            assertEquals(1, authFailures.get());
        }
    }

    @Test
    public void callForwardingAlwaysRoundTrip() throws Exception {
        XsiRequestManager xsi = manager(USER, "Alice-Pw-2024");
        assertFalse(xsi.getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS).isActive());
        xsi.putCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS, new CallForwardData(true, "+15550177", false, 0));
        CallForwardData stored = xsi.getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS);
        assertTrue(stored.isActive());
        assertEquals("+15550177", stored.getForwardNumber());

        // Writing active with an empty number reads back inactive with a null number.
        xsi.putCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS, new CallForwardData(true, "", false, 0));
        stored = xsi.getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS);
        assertFalse(stored.isActive());
        assertNull(stored.getForwardNumber());
    }

    @Test
    public void directorySearch() throws Exception {
        XsiRequestManager xsi = manager(USER, "Alice-Pw-2024");
        xsi.getVersion();
        List<String> names = new ArrayList<String>();
        for (ContactInfo contact : search(xsi, "anna")) {
            names.add(contact.getFirstName() + " " + contact.getLastName());
        }
        // Order is checked: "anna" matches inside each first name regardless of case (Anna,
        // hAnna-h, Joh-anna).
        assertEquals(List.of("Anna Berg", "Hannah Fischer", "Johanna Lind"), names);
        // A search with no match completes with an empty list rather than failing.
        assertTrue(search(xsi, "zyx").isEmpty());
    }

    private static ArrayList<ContactInfo> search(XsiRequestManager xsi, String text) throws Exception {
        // The future turns the listener's callbacks into a result: completion gives the list,
        // failure wraps the XsiException.
        CompletableFuture<ArrayList<ContactInfo>> result = new CompletableFuture<ArrayList<ContactInfo>>();
        xsi.searchDirectory(text, new DirectoryContactsSearchListener() {
            @Override
            public void onSearchCompleted(ArrayList<ContactInfo> contacts, String searchString) {
                result.complete(contacts);
            }

            @Override
            public void onSearchFailed(XsiException e) {
                result.completeExceptionally(e);
            }
        }, 0, Collections.singletonList(SubDirectoryTypes.ENTERPRISE));
        // Waits up to 20 s; with no callback this throws TimeoutException, and a failure surfaces
        // as ExecutionException.
        return result.get(20, TimeUnit.SECONDS);
    }
}
