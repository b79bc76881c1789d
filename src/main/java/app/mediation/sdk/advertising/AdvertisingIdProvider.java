/*
 * Hands the device advertising id to the request client. The value is fixed at construction, and a
 * null value means no id is sent.
 */
package app.mediation.sdk.advertising;

/**
 * Holds the device's advertising identifier as the program hands it in; null when there is none.
 */
public class AdvertisingIdProvider {

    private final String advertisingId;

    public AdvertisingIdProvider(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }
}
