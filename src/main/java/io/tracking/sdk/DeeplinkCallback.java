package io.tracking.sdk;

import java.util.Map;

/**
 * Receives the attribution answer of getDeeplink, on the main thread.
 */
public interface DeeplinkCallback {
    /**
     * @param clickedLink true when the install came through a network other than organic
     * @param isFirstSession true only for the first deeplink request of the install
     * @param data the params the server answered
     */
    void onResult(boolean clickedLink, boolean isFirstSession, Map<String, String> data);
}
