package io.tracking.sdk.startup;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {
    /**
     * When the SDK was set up, in ms since the epoch; startup measures from here.
     */
    public static long startTime;

    /**
     * HMAC-SHA256, in lowercase hex, of the params sorted by name and joined as "k1=v1&k2=v2",
     * keyed with the secret.
     */
    public static String sign(Map<String, String> params, String secret) {
        StringBuilder data = new StringBuilder();
        // TreeMap sorts by String order, so uppercase keys come before lowercase ones, e.g. {b=2,
        // a=1} signs "a=1&b=2". Values are not encoded, and a null value appears as "null".
        for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
            if (data.length() > 0) {
                data.append('&');
            }
            data.append(param.getKey()).append('=').append(param.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null secret also ends as the IllegalStateException below.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two digits per byte, so the result is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Could not sign the params", e);
        }
    }

    /**
     * Runs the task on a new thread of its own. It returns once that thread has got under way, that
     * is, once it has blocked, is waiting or has ended (or after 100 ms), so a task that begins by
     * taking a lock and then waits holds that lock before the caller goes on.
     */
    public static void runAsync(Runnable task) {
        Thread thread = new Thread(task);
        thread.start();
        // Wall-clock time; on timeout the method returns silently even if the thread is still
        // runnable.
        long end = System.currentTimeMillis() + 100;
        while (System.currentTimeMillis() < end) {
            Thread.State state = thread.getState();
            // BLOCKED, WAITING, TIMED_WAITING and TERMINATED all end the wait.
            if (state != Thread.State.NEW && state != Thread.State.RUNNABLE) {
                return;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
