/*
 * Holds one deferred SDK call as plain data. A constructor records the arguments of one queue
 * method along with a type string. The replay reads that type to pick the track call, then reads
 * the getters that call needs. Fields a constructor does not set keep Java defaults, so their
 * getters return null, 0 or 0.0. No setters exist, so every value stays as constructed even though
 * only type is final.
 */
package app.adrevenue;

import org.json.JSONObject;

import io.tracking.sdk.DeeplinkCallback;

/**
 * An event held back until a connect succeeds. The type names which track call replays it; each
 * constructor stands for one queue method and sets the type that method's replay tests for.
 */
public class QueuedEvent {
    /**
     * Set by every constructor; since replay tests for these literal strings, renaming one here
     * means renaming it where it is tested too.
     */
    private final String type;
    private String eventName;
    private String eventValue;
    /**
     * Only the two constructors that take an int set this; for all other types it reads 0.
     */
    private int intValue;
    private String productId;
    private String currency;
    private int quantity;
    private double price;
    private String receipt;
    private String signature;
    private DeeplinkCallback deeplinkCallback;
    // Ad impressions are never queued, so no constructor sets these two.
    private String adNetwork;
    private JSONObject impressionData;

    public QueuedEvent(String eventName) {
        this.type = "eventName";
        this.eventName = eventName;
    }

    public QueuedEvent(String eventName, String eventValue) {
        this.type = "eventNameValue";
        this.eventName = eventName;
        this.eventValue = eventValue;
    }

    public QueuedEvent(String eventName, int intValue) {
        this.type = "eventNameIntValue";
        this.eventName = eventName;
        this.intValue = intValue;
    }

    /**
     * A request of the given type that carries an int, such as a conversion update.
     */
    public QueuedEvent(String eventName, String type, int intValue) {
        // Unlike the other constructors, the caller names the type here; note the argument order
        // is name, then type, then the int.
        this.type = type;
        this.eventName = eventName;
        this.intValue = intValue;
    }

    /**
     * The callback reference itself is stored, so the replayed request answers the same object
     * that asked.
     */
    public QueuedEvent(String eventName, DeeplinkCallback deeplinkCallback) {
        this.type = "eventGetDeeplink";
        this.eventName = eventName;
        this.deeplinkCallback = deeplinkCallback;
    }

    /**
     * Quantity, price and currency are stored exactly as given; no range or code check happens
     * here.
     */
    public QueuedEvent(String productId, String currency, int quantity, double price) {
        this.type = "eventNameTransaction";
        this.productId = productId;
        this.currency = currency;
        this.quantity = quantity;
        this.price = price;
    }

    /**
     * The same fields as the four-argument purchase plus receipt and signature, recorded under the
     * separate type eventNameTransactionData.
     */
    public QueuedEvent(String productId, String currency, int quantity, double price, String receipt, String signature) {
        this.type = "eventNameTransactionData";
        this.productId = productId;
        this.currency = currency;
        this.quantity = quantity;
        this.price = price;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventValue() {
        return eventValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public String getProductId() {
        return productId;
    }

    public String getCurrency() {
        return currency;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    public DeeplinkCallback getDeeplinkCallback() {
        return deeplinkCallback;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public JSONObject getImpressionData() {
        return impressionData;
    }
}
