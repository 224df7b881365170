package app.attribution;

import app.referrer.params.AbstractMapProcessor;

import java.util.Map;

/**
 * What startup measured: the time from the SDK's set-up to the end of startup, added to the
 * params of requests built after it.
 */
public class StartupEvent extends AbstractMapProcessor {
    private final long startTime;
    private final long completeTime;

    public StartupEvent(long startTime, long completeTime) {
        this.startTime = startTime;
        this.completeTime = completeTime;
    }

    @Override
    public Map<String, String> process(Map<String, String> params) {
        // Milliseconds, e.g. start 1000 and complete 1250 give "250".
        params.put("startup_duration_ms", String.valueOf(completeTime - startTime));
        return params;
    }
}
