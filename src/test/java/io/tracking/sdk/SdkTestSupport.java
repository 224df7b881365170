/*
 * Helpers for TrackingSdk tests. They reach its private static and instance members by reflection
 * and reset it so each test starts like a fresh process. They also wait, within a bound, while
 * Robolectric's main looper runs, and filter the requests a TrackingServer recorded. Every
 * reflective helper looks members up on TrackingSdk itself, so names must match its declared
 * fields and methods exactly.
 */
package io.tracking.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import io.tracking.server.TrackingServer;

/** Reaches TrackingSdk's private state, and waits (bounded) while the main looper runs. */
final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** A new process as the SDK sees it: no instance, not connected, no deeplink answered yet. */
    static void newProcess() throws Exception {
        // Both references are set to null; the two flags are reset in place because the fields
        // hold AtomicBoolean objects.
        setStatic("instance", null);
        setStatic("store", null);
        ((AtomicBoolean) getStatic("connected")).set(false);
        ((AtomicBoolean) getStatic("deeplinkInProgress")).set(false);
    }

    static boolean connected() throws Exception {
        return ((AtomicBoolean) getStatic("connected")).get();
    }

    static Object getStatic(String name) throws Exception {
        Field f = TrackingSdk.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(String name, Object value) throws Exception {
        Field f = TrackingSdk.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * target must be a TrackingSdk, or null for a static field.
     */
    static Object field(Object target, String name) throws Exception {
        Field f = TrackingSdk.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod needs the exact parameter types, so primitive params are passed as
        // int.class, double.class and the like.
        Method m = TrackingSdk.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Runs the main looper until the condition holds; false after 5 s. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so main-thread work posted since the last
            // pass has run; checks repeat about every 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Lets requests already under way land, then runs the main looper. */
    static void settle() throws Exception {
        // A fixed pause rather than a condition, so a request slower than 300 ms can still land
        // after settle returns.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<TrackingServer.Request> at(TrackingServer server, String path) {
        List<TrackingServer.Request> found = new ArrayList<TrackingServer.Request>();
        for (TrackingServer.Request r : server.requests()) {
            // An exact, case-sensitive match on the recorded path.
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    static List<TrackingServer.Request> events(TrackingServer server, String event) {
        List<TrackingServer.Request> found = new ArrayList<TrackingServer.Request>();
        for (TrackingServer.Request r : at(server, "/v0/event")) {
            // A null event picks the /v0/event requests that carry no event param; otherwise the
            // param must equal event.
            if (event == null ? !r.params.containsKey("event") : event.equals(r.params.get("event"))) {
                found.add(r);
            }
        }
        return found;
    }
}
