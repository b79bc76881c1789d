/*
 * Carries one ad network adapter's name, SDK and adapter versions, token and extra key-value pairs
 * into a waterfall configuration request. The constructor stores each value exactly as given, with
 * no checks or copies.
 */
package app.instantiation;

import java.util.Map;

/**
 * What one ad network adapter tells the instantiation service about itself.
 */
public class AdapterConfig {

    public final String adNetworkName;

    public final String sdkVersion;

    public final String adapterVersion;

    public final String token;

    /**
     * Extras arrive unchanged in the adapter's extra map of the waterfall request; the test sends
     * one pair and expects the same map back.
     */
    public final Map<String, String> extras;

    public AdapterConfig(String adNetworkName, String sdkVersion, String adapterVersion, String token,
                         Map<String, String> extras) {
        this.adNetworkName = adNetworkName;
        this.sdkVersion = sdkVersion;
        this.adapterVersion = adapterVersion;
        this.token = token;
        this.extras = extras;
    }
}
