package app.tracker.sdk;

/**
 * Build information of the SDK.
 */
public class SdkInfo {
    /**
     * The build hash that SdkParams appends to the SDK version; empty when the build names none.
     */
    public static String version = "";
}
