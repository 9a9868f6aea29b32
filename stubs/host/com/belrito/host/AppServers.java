// The servers the app talks to when it runs in its host: the BroadWorks stand-in and Debian's prosody on the
// XMPP client port the app uses (5222: the device config's XMPP port is not read by the app), with the XMPP
// account of each device config registered. Licences are not granted here: the caller does that itself.
package com.belrito.host;

import com.belrito.standin.BroadWorksServer;

import java.io.File;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServers {

    public static final int XMPP_PORT = 5222;
    private static final Pattern XMPP = Pattern.compile(
            "<xmpp>.*?<username>([^<@]*)@[^<]*</username><password>([^<]*)</password>", Pattern.DOTALL);

    private static final String DIR = new File("target/prosody-" + XMPP_PORT).getAbsolutePath();
    private static final String SCRIPT = new File("stubs/xmpp/prosody.sh").getAbsolutePath();
    private static boolean started;

    private AppServers() {
    }

    /** Starts the BroadWorks stand-in (port from bwserver.port or a free one) and the XMPP server. */
    public static BroadWorksServer start() throws Exception {
        boolean own = startXmpp();
        BroadWorksServer server = BroadWorksServer.start();
        File[] accounts = new File(System.getProperty("bwserver.data", "stubs/data/broadworks"), "accounts").listFiles();
        for (int i = 0; accounts != null && i < accounts.length; i++) {
            Matcher m = XMPP.matcher(new String(java.nio.file.Files.readAllBytes(accounts[i].toPath()), "UTF-8"));
            if (m.find() && own) {
                run("bash", SCRIPT, "adduser", DIR, m.group(1), m.group(2));
            }
        }
        return server;
    }

    /** Registers the XMPP account user@localhost on the servers' prosody (or changes its password). */
    public static void addXmppUser(String user, String password) throws Exception {
        run("bash", SCRIPT, "adduser", DIR, user, password);
    }

    /**
     * prosody on 127.0.0.1:5222, started once per JVM; whether this JVM runs it (a server already there, e.g. of
     * another run from the same data, is used as it is).
     */
    private static synchronized boolean startXmpp() throws Exception {
        if (!started && !listening()) {
            run("bash", SCRIPT, "start", DIR, String.valueOf(XMPP_PORT));
            started = true;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    run("bash", SCRIPT, "stop", DIR);
                } catch (Exception e) {
                    // the JVM ends anyway
                }
            }));
        }
        return started;
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", XMPP_PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed (is prosody installed?)");
        }
    }
}
