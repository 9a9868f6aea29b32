// The XMPP server of the tests: Debian's prosody on 127.0.0.1 with the BroadWorks modules of stubs/xmpp,
// started once per JVM through stubs/xmpp/prosody.sh and stopped when the JVM exits.
package com.belrito.host;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

public final class ProsodyServer {

    public static final String DOMAIN = "localhost";
    public static final String HOST = "127.0.0.1";
    private static final String PORT_PROPERTY = "belrito.xmpp.test.port";
    private static final AtomicInteger USERS = new AtomicInteger();

    private ProsodyServer() {
    }

    /** Port of the running server; starts it on a free port the first time (in any class loader). */
    public static synchronized int port() throws Exception {
        String running = System.getProperty(PORT_PROPERTY);
        if (running != null) {
            return Integer.parseInt(running);
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final File dir = dir(port);
        run("start", dir.getPath(), String.valueOf(port));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    ProsodyServer.run("stop", dir.getPath());
                } catch (Exception e) {
                    // the JVM ends anyway
                }
            }
        });
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        return port;
    }

    /** Registers a new account named after prefix; returns its user name (the password is "pw-" + name). */
    public static String addUser(String prefix) throws Exception {
        String user = prefix + System.currentTimeMillis() % 100000 + "x" + USERS.incrementAndGet();
        addUser(user, "pw-" + user);
        return user;
    }

    /** Registers the account user@localhost (or changes its password). */
    public static void addUser(String user, String password) throws Exception {
        run("adduser", dir(port()).getPath(), user, password);
    }

    private static File dir(int port) {
        return new File("target/prosody-" + port).getAbsoluteFile();
    }

    private static void run(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "bash";
        command[1] = new File("stubs/xmpp/prosody.sh").getAbsolutePath();
        System.arraycopy(args, 0, command, 2, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("prosody.sh " + args[0] + " failed (is prosody installed?)");
        }
    }
}
