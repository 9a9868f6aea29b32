package com.belrito.standin;

import com.belrito.uss.IUssCallbacksListener;
import com.belrito.uss.IUssLoggingCallbackListener;
import com.belrito.uss.UnifiedScreenSharing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for libussclient, the native screen-sharing viewer behind UnifiedScreenSharing, which is not to
 * be had: start joins the room of the sharing server (connecting, connected, joined, share started, the
 * shared screen's ratio), stop leaves it (offline), each reported on the library's own thread; initSurface
 * gives a room the surface it draws into (no pixels are drawn). Tests play the presenter with presenterStops.
 */
@Implements(value = UnifiedScreenSharing.class, isInAndroidSdk = false)
public class ShadowUnifiedScreenSharing {

    private static final Map<String, IUssCallbacksListener> rooms = new ConcurrentHashMap<String, IUssCallbacksListener>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private static final Map<String, Object> surfaces = new ConcurrentHashMap<String, Object>();
    private static ExecutorService worker;

    private IUssLoggingCallbackListener logger;
    private volatile boolean logging;

    @Resetter
    public static void reset() {
        rooms.clear();
        sessions.clear();
        surfaces.clear();
        if (worker != null) {
            worker.shutdownNow();
        }
        worker = null;
    }

    /** Whether the room's shared screen is being viewed. */
    public static boolean isSharing(String room) {
        return rooms.containsKey(room);
    }

    /** The joined room's session as "server:port user", or null. */
    public static String session(String room) {
        return sessions.get(room);
    }

    /** The surface the room's shared screen is drawn into, or null. */
    public static Object surface(String room) {
        return surfaces.get(room);
    }

    /** The presenter of the room stops sharing. */
    public static void presenterStops(String room) {
        IUssCallbacksListener cb = leave(room);
        if (cb != null) {
            post(() -> cb.onStateChanged(UnifiedScreenSharing.USS_STATE_ShareStopped, 0, room));
        }
    }

    @Implementation
    protected boolean initInstance() {
        return true;
    }

    @Implementation
    protected boolean addCertificate(byte[] certificate) {
        return certificate != null && certificate.length > 0;
    }

    @Implementation
    protected void registerUssLogingCallback(IUssLoggingCallbackListener listener) {
        logger = listener;
    }

    @Implementation
    protected void enableLoggingCalback(boolean enable) {
        logging = enable;
    }

    @Implementation
    protected void initSurface(Object surface, String room) {
        surfaces.put(room, surface);
    }

    @Implementation
    protected void start(String server, int port, String user, String room, IUssCallbacksListener cb) {
        post(() -> {
            state(cb, UnifiedScreenSharing.USS_STATE_Connecting, 0, room);
            if (server == null || server.isEmpty() || port <= 0 || room == null || room.isEmpty()) {
                state(cb, UnifiedScreenSharing.USS_STATE_RoomClosed,
                        UnifiedScreenSharing.USS_STATUS_Code_404_Not_Found_Error, room);
                return;
            }
            sessions.put(room, server + ":" + port + " " + user); // before the room: a joined room has its session
            rooms.put(room, cb);
            state(cb, UnifiedScreenSharing.USS_STATE_Connected, 0, room);
            state(cb, UnifiedScreenSharing.USS_STATE_JoinRoomResult, 0, room);
            state(cb, UnifiedScreenSharing.USS_STATE_ShareStarted, 0, room);
            cb.onRatioUpdated(UnifiedScreenSharing.DEFAULT_RATIO, room);
        });
    }

    @Implementation
    protected void stop(String room) {
        IUssCallbacksListener cb = room == null ? null : leave(room);
        if (cb != null) {
            post(() -> state(cb, UnifiedScreenSharing.USS_STATE_Offline, 0, room));
        }
    }

    @Implementation
    protected void stopAll() {
        for (String room : new ArrayList<String>(rooms.keySet())) {
            stop(room);
        }
    }

    @Implementation
    protected void release() {
        stopAll();
    }

    private static IUssCallbacksListener leave(String room) {
        IUssCallbacksListener cb = rooms.remove(room);
        sessions.remove(room);
        surfaces.remove(room);
        return cb;
    }

    private void state(IUssCallbacksListener cb, int state, int error, String room) {
        if (logging && logger != null) {
            logger.onLog("room " + room + " state " + state + " error " + error, "d");
        }
        cb.onStateChanged(state, error, room);
    }

    private static synchronized void post(Runnable task) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "uss");
                t.setDaemon(true);
                return t;
            });
        }
        worker.execute(task);
    }
}
