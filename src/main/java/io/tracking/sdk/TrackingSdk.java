/*
 * Collects app events, purchases, ad-revenue impressions and conversion updates, and posts them to
 * a remote tracking service on background AsyncTasks. A connect call has to succeed first. Until
 * it does, each tracking call stores its arguments in an ordered pending map under an event key
 * and starts a connect if none is running. A successful connect replays that map and then clears
 * it. Every request's parameters come from one builder: it runs the plugins, adds session,
 * subversion and deeplink fields, applies the opt-in state and signs last. A per-key timestamp map
 * throttles repeated calls, failed sends put their arguments back in the pending map, and the
 * deeplink path hands attribution data to a callback on the main thread.
 */
package io.tracking.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adrevenue.AdRevenueKeys;
import app.adrevenue.QueuedEvent;
import app.attribution.AppInfoPlugin;
import app.attribution.InstallReferrerAttribution;
import app.attribution.OptManager;
import app.attribution.SdkParams;
import app.attribution.StartupEvent;
import app.config.ConfigKeys;
import app.config.EventWhitelist;
import app.config.SubscriptionConfig;
import app.referrer.params.MapProcessor;
import io.tracking.sdk.startup.Startup;
import io.tracking.sdk.startup.StringUtils;
import app.storage.prefs.SharedPreferencesStore;

/**
 * One process-wide instance, created lazily by getInstance. Network work runs on the AsyncTask
 * thread pool and results land on the main thread, so the two maps touched from both sides are
 * synchronized wrappers.
 */
public class TrackingSdk {
    public static String version = "";

    /**
     * Static, so setStore on any instance changes the value getStore reports for every caller.
     */
    private static Store store;
    private static TrackingSdk instance;

    /**
     * Set by the first handleReferrer call and never cleared in this class, so every later call
     * returns before reaching its callback.
     */
    private static final AtomicBoolean deeplinkInProgress = new AtomicBoolean(false);
    /**
     * True only after the most recent connect finished successfully. Tracking calls check it to
     * choose between sending now and queueing.
     */
    private static final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Applied in buildParams after all data fields but before signing, so the opt-in or opt-out
     * state shapes every request.
     */
    private final OptManager optManager = new OptManager();

    private Context context;
    private String apiKey;
    /**
     * Set by connectWithOptions and kept for the life of the instance. Every later request carries
     * it in normalized form.
     */
    private String deeplinkUrl = null;
    /**
     * When null, requests go out unsigned. getInstance always passes null here.
     */
    private String sharedSecret;
    /**
     * Null or zero leaves app_subversion out of requests. getInstance passes null.
     */
    private Integer appSubversion;
    /**
     * Replaced with a fresh object on each successful getInstance call.
     */
    private Startup startup;
    /**
     * Keeps the background startup release from overlapping the building and posting of connect
     * parameters.
     */
    private final Object startupLock;
    /**
     * Recomputed by handleReferrer and passed to the deeplink callback.
     */
    private boolean referralSent = false;
    /**
     * A 30 s window that applies only to the literal "connect" key.
     */
    private long connectTimeout = 1000 * 30;
    /**
     * A 1 s window used for every other throttle key.
     */
    private long eventTimeout = 1000;
    /**
     * One random id per instance. It is sent as session_id and is part of every ad-revenue key.
     */
    private String sessionId;
    /**
     * Maps an event key to the wall-clock millisecond time it was first seen in the current
     * window. Only isThrottled and clearEventTime read or write it.
     */
    private Map<String, Long> lastSentTimes = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    /**
     * Maps an event key to its QueuedEvent. Insertion order is kept, so a flush replays calls in
     * the order they arrived, and a key already present is never queued twice.
     */
    private Map<String, Object> pendingEvents = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /**
     * Holds the last non-empty attribution response. A later empty or unparsable response leaves
     * it unchanged.
     */
    private Map<String, String> referrerParams = new HashMap<String, String>();
    private DeeplinkCallback pendingDeeplinkCallback;
    /**
     * Non-null while a connect is in flight, and cleared in ConnectTask.onPostExecute. Tracking
     * calls use it to avoid starting a second connect.
     */
    private AsyncTask connectTask = null;
    private SubscriptionConfig featureFlags;
    /**
     * Each processor writes its fields into every request. The startup listener appends to this
     * list later, so it must stay mutable.
     */
    private final List<MapProcessor> plugins;

    public enum Store {
        unspecified,
        googleplay,
        amazon,
        other
    }

    /**
     * Runs the list-taking constructor first, since this() must come first. It then keeps the
     * application context, which lives as long as the process rather than a single screen.
     */
    private TrackingSdk(Context context, String apiKey, String sharedSecret, Integer appSubVersion) {
        this(createPlugins(context), apiKey, sharedSecret, appSubVersion);
        this.context = context.getApplicationContext();
    }

    /**
     * Returns a mutable ArrayList, which the startup listener later appends attribution processors
     * to.
     */
    private static List<MapProcessor> createPlugins(Context context) {
        List<MapProcessor> l = new ArrayList<MapProcessor>();
        l.add(new AppInfoPlugin(context));
        l.add(new SdkParams(new SharedPreferencesStore(context)));
        return l;
    }

    /**
     * Leaves context unset; only the Context-taking constructor fills it in.
     */
    private TrackingSdk(final List<MapProcessor> plugins, String apiKey, String sharedSecret, Integer appSubVersion) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.appSubversion = appSubVersion;
        this.startupLock = new Object();
        this.sessionId = UUID.randomUUID().toString();
        this.featureFlags = new SubscriptionConfig();
        this.plugins = plugins;

        // Stamps the shared SDK start time in StringUtils each time an instance is built.
        StringUtils.startTime = (new Date()).getTime();
    }

    public static Store getStore() {
        return TrackingSdk.store;
    }

    /**
     * Returns null when either argument is null. Only the first call builds the instance, so api
     * keys passed to later calls are ignored. Every successful call still builds and starts a new
     * Startup.
     */
    public static TrackingSdk getInstance(Context context, String apiKey) {
        if ((context != null) && (apiKey != null)) {
            if (instance == null) {
                instance = new TrackingSdk(context, apiKey, null, null);
            }

            instance.startStartup();
            return instance;
        }

        return null;
    }

    /**
     * The containsKey check and the put happen under one lock on the map, so two threads cannot
     * both queue the same key. A false result means the key was already waiting.
     */
    private boolean queueEvent(String eventName) {
        synchronized (pendingEvents) {
            final String eventKey = AdRevenueKeys.toKey(eventName);
            if (pendingEvents.containsKey(eventKey)) {
                return false;
            }

            QueuedEvent queuedEvent = new QueuedEvent(eventName);
            pendingEvents.put(eventKey, queuedEvent);
            return true;
        }
    }

    /**
     * The int value is part of the key, so the same name with values 3 and 4 gets two separate
     * entries.
     */
    private boolean queueEventIntValue(String eventName, int eventValue) {
        synchronized (pendingEvents) {
            final String eventKey = AdRevenueKeys.keyWithIndex(eventName, eventValue);
            if (pendingEvents.containsKey(eventKey)) {
                return false;
            }

            QueuedEvent queuedEvent = new QueuedEvent(eventName, eventValue);
            pendingEvents.put(eventKey, queuedEvent);
            return true;
        }
    }

    /**
     * Uses the event name itself as the key, so only one deeplink callback can wait at a time. A
     * later callback is not stored while one is queued.
     */
    private boolean queueDeeplink(String eventName, DeeplinkCallback callback) {
        synchronized (pendingEvents) {
            if (pendingEvents.containsKey(eventName)) {
                return false;
            }

            QueuedEvent queuedEvent = new QueuedEvent(eventName, callback);

            pendingEvents.put(eventName, queuedEvent);
            return true;
        }
    }

    /**
     * The string value goes into the key, so each distinct value of the same event is queued
     * separately.
     */
    private boolean queueEventValue(String eventName, String eventValue) {
        synchronized (pendingEvents) {
            final String eventKey = AdRevenueKeys.keyWithSuffix(eventName, eventValue);
            if (pendingEvents.containsKey(eventKey)) {
                return false;
            }

            QueuedEvent queuedEvent = new QueuedEvent(eventName, eventValue);
            pendingEvents.put(eventKey, queuedEvent);
            return true;
        }
    }

    /**
     * Builds the same key shape as updateConversionValue and ConversionTask, so a later success
     * there removes this entry.
     */
    private boolean queueConversionUpdate(int conversionValue) {
        synchronized (pendingEvents) {
            final String key = AdRevenueKeys.keyWithIndex("requestConversionUpdate", conversionValue);
            if (pendingEvents.containsKey(key)) {
                return false;
            }

            QueuedEvent queuedEvent = new QueuedEvent(key, "requestConversionUpdate", conversionValue);
            pendingEvents.put(key, queuedEvent);
            return true;
        }
    }

    /**
     * All four purchase values form the key, so a change in quantity or price makes a new entry.
     */
    private boolean queueTransaction(String productName, String currencyCode, int quantity, double unitPrice) {
        synchronized (pendingEvents) {
            final String key = AdRevenueKeys.keyWithValues(productName, currencyCode, quantity, unitPrice);
            if (pendingEvents.containsKey(key)) {
                return false;
            }

            QueuedEvent queuedEvent = new QueuedEvent(productName, currencyCode, quantity, unitPrice);
            pendingEvents.put(key, queuedEvent);
            return true;
        }
    }

    /**
     * The receipt and signature are part of the key, so the same purchase with a different receipt
     * is queued separately.
     */
    private boolean queueTransactionData(String productName, String currencyCode, int quantity, double unitPrice, String tenjinReceipt, String tenjinSignature) {
        synchronized (pendingEvents) {
            final String key = AdRevenueKeys.keyWithAllValues(productName, currencyCode, quantity, unitPrice, tenjinReceipt, tenjinSignature);
            if (pendingEvents.containsKey(key)) {
                return false;
            }

            QueuedEvent queuedEvent = new QueuedEvent(productName, currencyCode, quantity, unitPrice, tenjinReceipt, tenjinSignature);
            pendingEvents.put(key, queuedEvent);
            return true;
        }
    }

    /**
     * Starts from an empty map.
     */
    private Map<String, String> buildParams() {
        return buildParams(new HashMap<String, String>());
    }

    /**
     * Order matters: the signature goes on last so it covers every other field, and opt processing
     * sees all data fields. Any exception is printed and params is returned as far as it got, so a
     * request can go out with fewer fields.
     */
    private Map<String, String> buildParams(Map<String, String> params) {
        try {
            params = addPluginParams(params);
            params = addSessionInfo(params);
            params = addSubversion(params);
            params = addDeeplink(params);
            params = optManager.process(params);
            params = addSignature(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * The release runs on a background runnable that holds startupLock while it works. ConnectTask
     * builds and posts inside the same lock, so the two never overlap.
     */
    private void startStartup() {
        startup = new Startup(context, new SharedPreferencesStore(context));
        startup.listener = new Startup.StartupListener() {
            @Override
            public void onComplete(InstallReferrerAttribution attribution, final StartupEvent startupEvent) {
                // Requests built after this point include fields from the appended attribution and
                // startup processors.
                Log.d("TenjinStartup", "Startup completed");

                if (attribution != null) {
                    plugins.add(attribution);
                }

                if(startupEvent != null) {
                    plugins.add(startupEvent);
                }
            }
        };

        StringUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                synchronized (startupLock) {
                    startup.release();
                    Log.d("TenjinSDK", "Releasing startup lock");
                }
            }
        });
    }

    /**
     * Called on the main thread from ConnectTask.onPostExecute after connected has been set, so
     * each replayed call takes its send path rather than queueing again. Each entry's throttle
     * time is cleared first so isThrottled does not drop the replay. The map is emptied after the
     * loop while the lock is still held.
     */
    private void sendQueuedEvents() {
        synchronized (pendingEvents) {
            Iterator<Map.Entry<String, Object>> iterator = pendingEvents.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                QueuedEvent qe = (QueuedEvent) entry.getValue();
                String queuedType = qe.getType();
                if (queuedType.equals("eventName")) {
                    clearEventTime(AdRevenueKeys.toKey(qe.getEventName()));
                    trackEvent(qe.getEventName());
                } else if (queuedType.equals("eventNameValue")) {
                    clearEventTime(AdRevenueKeys.keyWithSuffix(qe.getEventName(), qe.getEventValue()));
                    trackEventValue(qe.getEventName(), qe.getEventValue());
                } else if (queuedType.equals("eventNameIntValue")) {
                    clearEventTime(AdRevenueKeys.keyWithIndex(qe.getEventName(), qe.getIntValue()));
                    trackEventIntValue(qe.getEventName(), qe.getIntValue());
                } else if (queuedType.equals("eventNameTransaction")) {
                    clearEventTime(AdRevenueKeys.keyWithValues(qe.getProductId(), qe.getCurrency(), qe.getQuantity(), qe.getPrice()));
                    trackPurchase(qe.getProductId(), qe.getCurrency(), qe.getQuantity(), qe.getPrice());
                } else if (queuedType.equals("eventNameTransactionData")) {
                    clearEventTime(AdRevenueKeys.keyWithAllValues(qe.getProductId(), qe.getCurrency(), qe.getQuantity(), qe.getPrice(), qe.getReceipt(), qe.getSignature()));
                    trackPurchaseData(qe.getProductId(), qe.getCurrency(), qe.getQuantity(), qe.getPrice(), qe.getReceipt(), qe.getSignature());
                } else if (queuedType.equals("eventGetDeeplink")) {
                    clearEventTime("eventGetDeeplink");
                    getDeeplink(qe.getDeeplinkCallback());
                } else if (queuedType.equals("eventAdImpressionDataMoPub")) {
                    clearEventTime(AdRevenueKeys.adRevenueKey(qe.getAdNetwork(), qe.getImpressionData(), this.sessionId));
                    trackMopubImpression(qe.getImpressionData());
                } else if (queuedType.equals("eventAdImpressionData")) {
                    // Entries with no network are skipped, and they are still discarded by the
                    // clear below.
                    if (qe.getAdNetwork() != null) {
                        clearEventTime(AdRevenueKeys.adRevenueKey(qe.getAdNetwork(), qe.getImpressionData(), this.sessionId));
                        trackAdImpression(qe.getAdNetwork(), qe.getImpressionData());
                    }
                } else if (queuedType.equals("requestConversionUpdate")) {
                    clearEventTime(AdRevenueKeys.toKey(qe.getEventName()));
                    updateConversionValue(qe.getIntValue());
                }
            }

            pendingEvents.clear();
        }
    }

    /**
     * Always returns true. The time stored is wall-clock milliseconds.
     */
    private boolean recordEventTime(String eventName) {
        long startTime = (new Date()).getTime();
        lastSentTimes.put(eventName, startTime);
        return true;
    }

    /**
     * Returns true only when a stored time was actually removed.
     */
    private boolean clearEventTime(String eventName) {
        if (lastSentTimes.containsKey(eventName)) {
            lastSentTimes.remove(eventName);
            return true;
        }
        return false;
    }

    /**
     * Task callbacks call this to drop the queued copy once a send succeeds.
     */
    private boolean removeQueued(String eventName) {
        if (pendingEvents.containsKey(eventName)) {
            pendingEvents.remove(eventName);
            return true;
        }
        return false;
    }

    /**
     * On first sight of a key, records the time and returns false. Inside the window it returns
     * true. Once the window has passed, it clears the time and returns false without recording, so
     * the next call records afresh. With the 1000 ms window: calls at 0 ms (recorded, passes), 400
     * ms (throttled), 1200 ms (cleared, passes) and 1300 ms (recorded, passes).
     */
    private boolean isThrottled(String eventName) {
        if (lastSentTimes.containsKey(eventName)) {
            long currentTime = (new Date()).getTime();
            long useTime;
            if (eventName.equals("connect")) {
                useTime = connectTimeout;
            } else {
                useTime = eventTimeout;
            }

            if ((currentTime - lastSentTimes.get(eventName)) >= useTime) {
                clearEventTime(eventName);
                return false;
            }
            return true;
        }

        recordEventTime(eventName);
        return false;
    }

    private boolean isQueued(String eventName) {
        if (pendingEvents.containsKey(eventName)) {
            return true;
        }
        return false;
    }

    /**
     * Collapses up to three layers of percent-encoding and returns the URL encoded exactly once.
     * The == checks compare instances, not text, and rely on decode handing back its input when it
     * finds nothing to decode. A url with a malformed escape is encoded as given.
     */
    private String normalizeUrl(String url) {
        try {

            // decode returns the same instance when there is nothing left to decode
            String dc1 = URLDecoder.decode(url, "UTF-8");
            // Example: "a%2520b" decodes to "a%20b", then to "a b". The third decode hands back
            // that same "a b" instance, so the dc2 == dc3 branch encodes it as "a+b".
            String dc2 = URLDecoder.decode(dc1, "UTF-8");
            String dc3 = URLDecoder.decode(dc2, "UTF-8");

            if (url == dc1) {
                return URLEncoder.encode(dc1, "UTF-8");
            }
            if (dc1 == dc2) {
                return URLEncoder.encode(dc2, "UTF-8");

            } else if (dc2 == dc3) {
                return URLEncoder.encode(dc3, "UTF-8");
            } else {
                // The url was still changing after three decodes, so it is encoded as given and
                // its escapes are encoded once more.
                return URLEncoder.encode(url, "UTF-8");
            }

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this empty result is not
            // reached in practice.
            return "";
        } catch (IllegalArgumentException e) {
            try {
                return URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return "";
            }
        }
    }

    /**
     * False until startStartup has created the Startup object; after that it reads the flag
     * Startup exposes.
     */
    private boolean isStartupDone() {
        if (this.startup == null) {
            return false;
        }

        return this.startup.getStartupDone().get();
    }

    /**
     * The signature covers every field put into params so far. With no shared secret, no signature
     * key is added.
     */
    private Map<String, String> addSignature(Map<String, String> params) {
        if (sharedSecret != null) {
            String signature = StringUtils.sign(params, sharedSecret);
            params.put("signature", signature);
        }

        return params;
    }

    /**
     * Plugins write into params in place, so their order in the list decides which one wins on a
     * shared key.
     */
    private Map<String, String> addPluginParams(Map<String, String> params) {
        for (MapProcessor p : plugins) {
            p.process(params);
        }

        return params;
    }

    private Map<String, String> addSubversion(Map<String, String> params) {
        if (appSubversion != null && appSubversion != 0) {
            params.put("app_subversion", String.valueOf(appSubversion));
        }

        return params;
    }

    /**
     * Normalization runs on each build. The stored url keeps whatever encoding the caller gave.
     */
    private Map<String, String> addDeeplink(Map<String, String> params) {
        if (deeplinkUrl != null) {
            String normalizedDeepLinkUrl = normalizeUrl(deeplinkUrl);
            params.put("deeplink_url", normalizedDeepLinkUrl);
        }

        return params;
    }

    /**
     * sent_at is taken at build time, so a retried event carries the time of the retry.
     */
    private Map<String, String> addSessionInfo(Map<String, String> params) {
        params.put("session_id", sessionId);
        params.put("sent_at", String.valueOf((new Date()).getTime()));
        return params;
    }

    /**
     * Runs on the DeeplinkTask worker thread. It flattens the JSON response into string pairs, and
     * a parse failure leaves the earlier referrerParams in place. referralSent starts from the
     * stored referrer-sent flag, and ad_network then overrides it: "organic" gives false, any
     * other value gives true.
     */
    private void handleReferrer(final DeeplinkCallback callback, String responseString, final boolean firstLaunch) {
        if (deeplinkInProgress.get()) {
            return;
        }
        deeplinkInProgress.set(true);

        Map<String, String> referrerResponse = new HashMap<String, String>();
        if (responseString != null) {
            try {
                JSONObject ref = new JSONObject(responseString);

                if (ref.length() > 0) {

                    JSONArray keysArray = ref.names();

                    for (int i = 0; i < keysArray.length(); i++) {
                        // getString returns numbers and booleans in their text form, so every
                        // value fits the String map.
                        referrerResponse.put(keysArray.getString(i), ref.getString(keysArray.getString(i)));
                    }

                    this.referrerParams = referrerResponse;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            this.referralSent = context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE).getBoolean("tenjinInstallReferrerSent", false);

            if (referrerResponse.get("ad_network") != null) {
                if (referrerResponse.get("ad_network").equals("organic")) {
                    this.referralSent = false;
                } else {
                    this.referralSent = true;
                }
            }
        }

        // A main-looper Handler makes the callback run on the UI thread instead of the AsyncTask
        // worker.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable handleDeeplink = new Runnable() {
            @Override
            public void run() {
                // referrerParams is read when the runnable runs, not when it was posted.
                callback.onResult(referralSent, firstLaunch, referrerParams);
            }
        };
        mainHandler.post(handleDeeplink);
    }

    /**
     * Sends the connect event.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Kept for onPostExecute, which checks whether the sent request carried a referrer field.
         */
        private Map<String, String> params;

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("TenjinSDK", "Starting connect task");
            boolean success = false;

            try {
                // The Authorization header is the api key in URL-safe Base64 with no line breaks,
                // prefixed with "Basic ".
                String auth = "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", auth);

                Log.d("TenjinSDK", "Ready to connect - lock available? " + isStartupDone());
                // Parameter building and the HTTP post run under startupLock, so they never run
                // while the startup runnable is inside release.
                synchronized (startupLock) {
                    Log.d("TenjinSDK", "Acquired startup lock, sending connect.");
                    this.params = buildParams();
                    success = new HttpClient().post("https://track.tenjin.com/v0/event", this.params, headers);
                }

            } catch (Exception e) {
                // Any failure, including in building the header, leaves success false.
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The stored referrer-sent flag is set only once, after a successful connect whose
            // params carried a referrer key.
            if (success) {
                if (this.params != null && this.params.containsKey("referrer")) {
                    SharedPreferences prefs = context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
                    if (!prefs.getBoolean("tenjinInstallReferrerSent", false)) {
                        Log.d("TenjinSDK", "Confirmed referral sent");
                        prefs.edit().putBoolean("tenjinInstallReferrerSent", true).apply();
                    }
                }
            }

            synchronized (connected) {
                connected.set(success);
            }

            // Cleared on both outcomes, so once the throttle window allows it, a failed connect
            // can be retried by the next tracking call.
            connectTask = null;

            // The queue is replayed only after a success; on failure it waits for the next
            // connect.
            if (success) {
                sendQueuedEvents();
            }
        }
    }

    private class ConversionTask extends AsyncTask<Void, Void, Boolean> {
        private Map<String, String> params;
        private Integer conversionValue;
        private String eventKey;

        private ConversionTask(Integer conversionValue) {
            this.conversionValue = conversionValue;
            // Same key shape as queueConversionUpdate, so onPostExecute can remove or re-add the
            // matching entry.
            this.eventKey = AdRevenueKeys.keyWithIndex("requestConversionUpdate", conversionValue);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("TenjinSDK", "Starting conversion task");
            boolean success = false;

            try {
                String auth = "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", auth);

                Map<String, String> data = new HashMap<String, String>();
                // conversion_value is added before buildParams, so the signature covers it.
                data.put("conversion_value", conversionValue.toString());

                this.params = buildParams(data);

                success = new HttpClient().post("https://track.tenjin.com/v0/conversion-values", this.params, headers);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Success drops any queued copy. Failure re-queues the value under the same key, to be
            // sent on the next successful connect.
            if (success) {
                removeQueued(this.eventKey);
            } else {
                queueConversionUpdate(this.conversionValue);
            }
        }
    }

    private class DeeplinkTask extends AsyncTask<DeeplinkCallback, Void, String> {
        private final DeeplinkCallback callback;

        public DeeplinkTask(DeeplinkCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(DeeplinkCallback... dl) {
            SharedPreferences prefs = context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
            // The first-launch flag defaults to true and is cleared with commit, a synchronous
            // write, before the request. Only the first request ever reports firstLaunch as true.
            boolean firstLaunch = prefs.getBoolean("tenjinFirstLaunchKey", true);

            // If startup has not finished, the task waits a fixed 5 s and then sends anyway,
            // whether or not startup is done by then.
            if (isStartupDone()) {
                String respStr = null;
                if (firstLaunch) {
                    prefs.edit().putBoolean("tenjinFirstLaunchKey", false).commit();
                }

                Map<String, String> params = buildParams();
                // api_key is added after buildParams, so the signature does not cover it.
                params.put("api_key", apiKey);

                respStr = new HttpClient().get("https://track.tenjin.com/v0/user", params);
                if (respStr != null) {
                    handleReferrer(callback, respStr, firstLaunch);
                }

                return respStr;
            } else {
                pendingDeeplinkCallback = callback;

                try {
                    Thread.sleep(5000);
                    String respStr = null;
                    if (firstLaunch) {
                        prefs.edit().putBoolean("tenjinFirstLaunchKey", false).commit();
                    }

                    Map<String, String> params = buildParams();
                    params.put("api_key", apiKey);

                    HttpClient httpClient = new HttpClient();

                    respStr = httpClient.get("https://track.tenjin.com/v0/user", params);
                    if (respStr != null) {
                        handleReferrer(callback, respStr, firstLaunch);
                    }
                    return respStr;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Success means a parsable JSON object with at least one key. Anything else queues the
            // deeplink request again for the next connect.
            boolean success = false;
            if (result != null) {
                try {
                    JSONObject ref = new JSONObject(result);

                    if (ref.length() > 0) {
                        success = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (success) {
                removeQueued("eventGetDeeplink");
            } else {
                queueDeeplink("eventGetDeeplink", callback);
            }
        }
    }

    /**
     * One task per send. Each constructor sets the endpoint, the key used for throttling and
     * queueing, and the type tag that requeueEvent dispatches on.
     */
    private class EventTask extends AsyncTask<Void, Void, Boolean> {
        private String endpoint = "https://track.tenjin.com/v0/event";
        private String eventName;
        private String eventValue;
        private int intValue = 0;
        private String productId;
        private String currency;
        private int quantity;
        private double price;
        private String receipt;
        private String signature;
        private String eventKey;
        private String eventType;
        private JSONObject impressionData;
        private String adNetwork;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String event = eventName;
                if (event == null) {
                    event = "";
                }

                Map<String, String> data = buildParams();
                data.put("event", event);

                // A string value wins. An int value is sent only when it is non-zero, so
                // trackEventIntValue with 0 sends no value field.
                if (eventValue == null && intValue != 0) {
                    data.put("value", Integer.toString(intValue));
                }
                else if (eventValue != null) {
                    data.put("value", eventValue);
                }

                // Purchase fields are added only for the purchase endpoint, which only the two
                // purchase constructors set.
                if (endpoint.equals("https://track.tenjin.com/v0/purchase")) {
                    data.put("currency", currency);
                    data.put("product_id", productId);
                    data.put("quantity", String.valueOf(quantity));
                    data.put("price", String.valueOf(price));

                    // This runs after buildParams, so a non-null purchase signature replaces any
                    // "signature" value addSignature put in.
                    if (signature != null) {
                        data.put("signature", signature);
                    }

                    if (receipt != null) {
                        data.put("receipt", receipt);
                    }
                }

                // Adds the network name and, below, every impression field under a bracketed key
                // prefix. The fields are written after the two revenue keys, so an impression
                // field with the same inner name would replace them.
                if (endpoint.equals("https://track.tenjin.com/v0/ad_impression") && this.impressionData != null) {
                    data.put("ad_revenue_network", this.adNetwork);
                    try {
                        // Revenue is sent twice: once as a decimal and once scaled by 10^6. For
                        // 0.0025 these are ".0025" and "2500". The all-# pattern avoids exponent
                        // notation and trailing zeros, and it drops a leading 0 before the point.
                        // US symbols keep the point whatever the device's locale.
                        // A missing or non-numeric revenue skips both fields silently.
                        Double revenue = this.impressionData.getDouble("publisher_revenue");
                        Double revenueMicro = revenue * 1000000;
                        NumberFormat formatter = new DecimalFormat("################################################.###########################################", DecimalFormatSymbols.getInstance(Locale.US));
                        formatter.setMinimumIntegerDigits(0); // the JVM's DecimalFormat would keep the 0
                        String rev = formatter.format(revenue);
                        if(rev != null) {
                            data.put("mopub[publisher_revenue_decimal]", rev);
                        }
                        String revMicro = formatter.format(revenueMicro);
                        if(revMicro != null) {
                            data.put("mopub[publisher_revenue_micro]", revMicro);
                        }
                    }
                    catch (Exception e) { }

                    Iterator<String> keys = this.impressionData.keys();

                    while(keys.hasNext()) {
                        String key = keys.next();
                        data.put("mopub[" + key + "]", this.impressionData.getString(key));
                    }
                }

                String auth = "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", auth);

                // Any exception, including one from reading impression fields, falls through to
                // return false, which sends the task to requeueEvent.
                return new HttpClient().post(endpoint, data, headers);
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Success removes the queued copy and the throttle time, so the same event can be sent
            // again at once.
            if (success) {
                removeQueued(this.eventKey);
                clearEventTime(this.eventKey);
            } else {
                requeueEvent(this);
            }
        }

        private EventTask(String eventName) {
            this.eventType = "eventName";
            this.eventKey = AdRevenueKeys.toKey(eventName);
            this.eventName = eventName;
        }

        private EventTask(String eventName, String eventValue) {
            this.eventType = "eventNameValue";
            this.eventKey = AdRevenueKeys.keyWithSuffix(eventName, eventValue);
            this.eventName = eventName;
            this.eventValue = eventValue;
        }

        private EventTask(String eventName, int eventValue) {
            this.eventType = "eventNameIntValue";
            this.eventKey = AdRevenueKeys.keyWithIndex(eventName, eventValue);
            this.eventName = eventName;
            this.intValue = eventValue;
        }

        private EventTask(String productId, String currency, int quantity, double price) {
            this.eventType = "eventNameTransaction";
            this.eventKey = AdRevenueKeys.keyWithValues(productId, currency, quantity, price);
            this.endpoint = "https://track.tenjin.com/v0/purchase";
            this.productId = productId;
            this.currency = currency;
            this.quantity = quantity;
            this.price = price;
        }

        private EventTask(String productId, String currency, int quantity, double price, String tenjinReceipt, String tenjinSignature) {
            this.eventType = "eventNameTransactionData";
            this.eventKey = AdRevenueKeys.keyWithAllValues(productId, currency, quantity, price, tenjinReceipt, tenjinSignature);
            this.endpoint = "https://track.tenjin.com/v0/purchase";
            this.productId = productId;
            this.currency = currency;
            this.quantity = quantity;
            this.price = price;
            this.receipt = tenjinReceipt;
            this.signature = tenjinSignature;
        }

        /**
         * The session id is part of the key, so the same impression data under a different session
         * id gets a different key.
         */
        private EventTask(String network, JSONObject impressionData) {
            switch (network) {
                case "mopub":
                    this.eventType = "eventAdImpressionDataMoPub";
                default:
                    this.eventType = "eventAdImpressionData";
            }

            this.adNetwork = network;
            this.eventKey = AdRevenueKeys.adRevenueKey(network, impressionData, sessionId);
            this.endpoint = "https://track.tenjin.com/v0/ad_impression";
            this.impressionData = impressionData;
        }
    }

    /**
     * Re-queues by type tag. Only the five tags tested here are queued again; for any other tag it
     * returns false and the task's data is not kept.
     */
    private boolean requeueEvent(EventTask eventTask) {
        String eventType = eventTask.eventType;
        boolean queued = false;
        if (eventType.equals("eventName")) {
            queued = queueEvent(eventTask.eventName);
        } else if (eventType.equals("eventNameValue")) {
            queued = queueEventValue(eventTask.eventName, eventTask.eventValue);
        } else if (eventType.equals("eventNameIntValue")) {
            queued = queueEventIntValue(eventTask.eventName, eventTask.intValue);
        } else if (eventType.equals("eventNameTransaction")) {
            queued = queueTransaction(eventTask.productId, eventTask.currency, eventTask.quantity, eventTask.price);
        } else if (eventType.equals("eventNameTransactionData")) {
            queued = queueTransactionData(eventTask.productId, eventTask.currency, eventTask.quantity, eventTask.price, eventTask.receipt, eventTask.signature);
        }

        return queued;
    }

    public void connect() {
        connectWithOptions(null, null);
    }

    /**
     * Options are compared case-insensitively with "optin" and "optout", and other values are
     * ignored. The deeplink is stored before the throttle check, so even a dropped call updates it
     * for later requests.
     */
    public void connectWithOptions(String deeplink, String options) {
        Log.d("TenjinSDK", "Connecting...");

        if (options != null) {
            if (options.toLowerCase().equals("optin")) {
                optIn();
            } else if (options.toLowerCase().equals("optout")) {
                optOut();
            }
        }

        if (deeplink != null) {
            deeplinkUrl = deeplink;
        }

        // isThrottled is evaluated first, so it records the connect time even when a task is
        // already running.
        if (isThrottled("connect") || connectTask != null) {
            Log.d("TenjinSDK", "Dropping duplicate connect call");
            return;
        }

        // Keeps the returned task as the in-flight marker that tracking calls check.
        connectTask = new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends with no throttle, queue or connected check; a failure ends in requeueEvent.
     */
    public void trackAdImpression(String network, JSONObject impressionData) {
        new EventTask(network, impressionData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Forwards the data only when the feature flag is on; otherwise it is logged and dropped.
     */
    public void trackMopubImpression(JSONObject impressionData) {
        if(!featureFlags.getBoolean(ConfigKeys.mopubIlrdKey)) {
            Log.d("TenjinSDK", "Received Mopub ILRD data, but mopub feature is not enabled");
            return;
        }

        this.trackAdImpression("mopub", impressionData);
    }

    /**
     * An event still in the queue bypasses throttling, which lets sendQueuedEvents replay it; a
     * throttled call with no queued copy is dropped. When not connected, the event is queued
     * either way, and connect starts only if none is in flight.
     */
    public void trackEvent(String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            String eventKey = AdRevenueKeys.toKey(eventName);
            if (isThrottled(eventKey) && !isQueued(eventKey)) {
                return;
            }

            if (!connected.get()) {
                if (connectTask != null) {
                    queueEvent(eventName);
                } else {
                    queueEvent(eventName);
                    connect();
                }
            } else {
                new EventTask(eventName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Log.d("TenjinSDK", "Tenjin WARNING: Your event was not sent because the eventName was not valid.");
        }
    }

    /**
     * Same flow as trackEvent, keyed on both the name and the int value.
     */
    public void trackEventIntValue(String eventName, int eventValue) {
        if (!TextUtils.isEmpty(eventName)) {
            String eventKey = AdRevenueKeys.keyWithIndex(eventName, eventValue);
            if (isThrottled(eventKey) && !isQueued(eventKey)) {
                return;
            }

            if (!connected.get()) {
                if (connectTask != null) {
                    queueEventIntValue(eventName, eventValue);
                } else {
                    queueEventIntValue(eventName, eventValue);
                    connect();
                }
            } else {
                new EventTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Log.d("TenjinSDK", "Tenjin WARNING: Your event was not sent because the eventName or eventValue is not valid.");
        }
    }

    /**
     * Both the name and the value must be non-empty; otherwise only a warning is logged.
     */
    public void trackEventValue(String eventName, String eventValue) {
        if (!TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(eventValue)) {
            String eventKey = AdRevenueKeys.keyWithSuffix(eventName, eventValue);
            if (isThrottled(eventKey) && !isQueued(eventKey)) {
                return;
            }

            if (!connected.get()) {
                if (connectTask != null) {
                    queueEventValue(eventName, eventValue);
                } else {
                    queueEventValue(eventName, eventValue);
                    connect();
                }
            } else {
                new EventTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Log.d("TenjinSDK", "Tenjin WARNING: Your event was not sent because the eventName or eventValue was not valid.");
        }
    }

    /**
     * Only throttling guards this path, with no exemption for a queued request. sendQueuedEvents
     * clears the time first, so its replay passes.
     */
    public void getDeeplink(DeeplinkCallback callback) {
        if (isThrottled("eventGetDeeplink")) {
            return;
        }

        if (!connected.get()) {
            if (connectTask != null) {
                queueDeeplink("eventGetDeeplink", callback);
            } else {
                queueDeeplink("eventGetDeeplink", callback);
                connect();
            }
        } else {
            new DeeplinkTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void optIn() {
        this.optManager.optIn();
    }

    public void optOut() {
        this.optManager.optOut();
    }

    public void setStore(Store store) {
        TrackingSdk.store = store;
    }

    /**
     * The currency must appear in EventWhitelist.events and the quantity must be at least 1; the
     * price is not checked. The throttle check has no queued exemption, so a replay depends on
     * sendQueuedEvents clearing the time first.
     */
    public void trackPurchase(String productName, String currencyCode, int quantity, double unitPrice) {
        if (!TextUtils.isEmpty(productName) && !TextUtils.isEmpty(currencyCode) && EventWhitelist.events.contains(currencyCode) && quantity > 0) {
            String eventKey = AdRevenueKeys.keyWithValues(productName, currencyCode, quantity, unitPrice);
            if (isThrottled(eventKey)) {
                return;
            }

            if (!connected.get()) {
                if (connectTask != null) {
                    queueTransaction(productName, currencyCode, quantity, unitPrice);
                } else {
                    queueTransaction(productName, currencyCode, quantity, unitPrice);
                    connect();
                }
            } else {
                new EventTask(productName, currencyCode, quantity, unitPrice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Log.d("TenjinSDK", "Tenjin WARNING: Your purchase was not sent because you didn't have valid parameters.");
        }
    }

    /**
     * The receipt and signature are URL-encoded before validation. The key, the queued copy and
     * the sent fields all use the encoded forms.
     */
    public void trackPurchaseData(String productName, String currencyCode, int quantity, double unitPrice, String tenjinReceipt, String tenjinSignature) {
        String tenjinReceiptEncoded;
        String tenjinSignatureEncoded;
        try {
            tenjinReceiptEncoded = URLEncoder.encode(tenjinReceipt, "UTF-8");
            tenjinSignatureEncoded = URLEncoder.encode(tenjinSignature, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // the data could not be encoded, so track it as a basic purchase
            trackPurchase(productName, currencyCode, quantity, unitPrice);
            return;
        }

        if (!TextUtils.isEmpty(productName) && !TextUtils.isEmpty(currencyCode) && EventWhitelist.events.contains(currencyCode) && quantity > 0) {
            String eventKey = AdRevenueKeys.keyWithAllValues(productName, currencyCode, quantity, unitPrice, tenjinReceiptEncoded, tenjinSignatureEncoded);
            if (isThrottled(eventKey)) {
                return;
            }

            if (!connected.get()) {
                if (connectTask != null) {
                    queueTransactionData(productName, currencyCode, quantity, unitPrice, tenjinReceiptEncoded, tenjinSignatureEncoded);
                } else {
                    queueTransactionData(productName, currencyCode, quantity, unitPrice, tenjinReceiptEncoded, tenjinSignatureEncoded);
                    connect();
                }
            } else {
                new EventTask(productName, currencyCode, quantity, unitPrice, tenjinReceiptEncoded, tenjinSignatureEncoded).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Log.d("TenjinSDK", "Tenjin WARNING: Your purchase was not sent because you didn't have valid parameters.");
        }
    }

    /**
     * When connected, sends through ConversionTask, which re-queues on failure. Otherwise it
     * queues first and starts a connect only if none is running.
     */
    public void updateConversionValue(int conversionValue) {
        Log.d("TenjinSDK", "update conversion value " + conversionValue);
        String key = AdRevenueKeys.keyWithIndex("requestConversionUpdate", conversionValue);

        if (isThrottled(key) && !isQueued(key)) {
            return;
        }

        if (connected.get()) {
            new ConversionTask(conversionValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            queueConversionUpdate(conversionValue);

            if (connectTask == null) {
                connect();
            }
        }
    }
}
