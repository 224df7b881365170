package app.attribution;

import app.referrer.params.AbstractMapProcessor;

import java.util.Map;

/**
 * Holds the user's tracking choice. Until one is made, params pass through unchanged; after it,
 * every request carries it: "opt_in" or "opt_out" set to "true". The later call wins.
 */
public class OptManager extends AbstractMapProcessor {
    /**
     * Null means no choice yet. Volatile, so a choice made on one thread is seen by requests built
     * on another.
     */
    private volatile Boolean optedIn = null;

    public void optIn() {
        optedIn = true;
    }

    public void optOut() {
        optedIn = false;
    }

    @Override
    public Map<String, String> process(Map<String, String> params) {
        // Read once, so the null check and the key chosen see the same value.
        Boolean choice = optedIn;
        if (choice != null) {
            params.put(choice ? "opt_in" : "opt_out", "true");
        }
        return params;
    }
}
