/*
 * Names the settings keys that SubscriptionConfig uses both for its defaults map and for
 * environment variable lookups.
 */
package app.config;

public class ConfigKeys {
    public static String subscriptionFlagKey = "__tjn_config_subscription";
    public static String subscriptionHostKey = "__tjn_config_subscription_host";
    public static String subscriptionEndpointKey = "__tjn_config_subscription_endpoint";
    public static String mopubIlrdKey = "__tjn_config_mopub_ilrd";
    public static String baseHostKey = "__tjn_config_base_host";
}
