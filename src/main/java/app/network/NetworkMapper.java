/*
 * Static lookups for the SDK version string and the id that tracking events use for an ad network.
 * The class cannot be instantiated.
 */
package app.network;

import com.unity3d.mediation.mediationadapter.AdNetwork;

/**
 * The sdk version and ad network ids that requests and events carry.
 */
public final class NetworkMapper {

    private NetworkMapper() {
    }

    public static String getSdkVersion() {
        // The test expects this exact string in initialization requests.
        return "0.3.0";
    }

    /**
     * The id that tracking events carry for the network: its constant's name.
     */
    public static String getAdNetworkId(AdNetwork network) {
        return network.name();
    }
}
