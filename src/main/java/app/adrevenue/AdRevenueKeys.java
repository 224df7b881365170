package app.adrevenue;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRevenueKeys {
    /**
     * Constructs a key using the base key and the index.
     * @param baseKey Base key to which the index is to be joined
     * @param index Index with which the base key is to be joined
     * @return Key composed of base key and index
     */
    public static String keyWithIndex(String baseKey, int index) {
        // Joins with a dot, e.g. ("ad", 3) gives "ad.3".
        return baseKey + "." + Integer.toString(index);
    }

    /**
     * Composes a key using base key and the provided suffix.
     * @param baseKey Base key to which the suffix is to be appended
     * @param suffix Suffix to append to the base key
     * @return Compose key
     */
    public static String keyWithSuffix(String baseKey, String suffix) {
        return baseKey + "." + suffix;
    }

    /**
     * Composes a key given the base key, suffix, index and value.
     * @param baseKey Base key that forms the beginning of the composed key
     * @param suffix Suffix that is to be appended to the base key
     * @param index Index that is to be appended to the base key
     * @param value A double value that is to be appended to the base key
     * @return Composed key
     */
    public static String keyWithValues(String baseKey, String suffix, int index, double value) {
        // Double.toString keeps the decimal part, e.g. ("a", "b", 2, 1.0) gives "a.b.2.1.0", so
        // the value's own dot also appears.
        return baseKey + "." + suffix + "." + Integer.toString(index) + "." + Double.toString(value);
    }

    /**
     * Composes a key given the base key, suffix, index and value.
     * @param baseKey Base key that forms the beginning of the composed key
     * @param suffix Suffix that is to be appended to the base key
     * @param index Index that is to be appended to the base key
     * @param value A double value that is to be appended to the base key
     * @return Composed key
     */
    public static String keyWithAllValues(String baseKey, String suffix, int index, double value, String id, String encodedId) {
        return baseKey + "." + suffix + "." + Integer.toString(index) + "." + Double.toString(value) + "." + id + "." + encodedId;
    }

    /**
     * Constructs an "ad_revenue" key for the ad network: for "mopub" the json's id is appended,
     * otherwise (or if the id is missing) the given hash.
     * @param adNetwork Ad network name
     * @param json Json holding the id used for "mopub"
     * @param hash Value appended for other networks
     * @return "ad_revenue" key for the ad network
     */
    public static String adRevenueKey(String adNetwork, JSONObject json, String hash) {
        // A null adNetwork throws NullPointerException here, which the JSONException catch does
        // not handle.
        try {
            if (adNetwork.equals("mopub")) {
                // For "mopub", e.g. id 42 gives "ad_revenue.mopub.42"; a missing "id" throws
                // JSONException and falls through to the hash key.
                return "ad_revenue." + adNetwork + "." + json.get("id").toString();
            } else {
                return "ad_revenue." + adNetwork + "." + hash;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "ad_revenue." + adNetwork + "." + hash;
        }
    }

    public static String toKey(String key) {
        return key;
    }
}
