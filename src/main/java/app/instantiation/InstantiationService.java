/*
 * Declares the two posts a client makes to the instantiation service: initialization, which
 * carries the game, installation id and consents, and waterfall configuration for one ad unit.
 * Each returns the parsed protobuf response. An IOException stands for a failed call, a failing
 * status or an unparsable body. The test expects these at the /initialize and /waterfall paths.
 */
package app.instantiation;

import com.unity3d.mediation.ConsentStatus;
import com.unity3d.mediation.DataPrivacyLaw;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The two requests of the instantiation service.
 */
public interface InstantiationService {

    /**
     * The advertising id is expected to be left out when isLimitAdTrackingEnabled is true.
     * adapterConfig and installationId may be null, as the test passes them.
     */
    Sdk.ConfigurationResponse requestConfiguration(String gameId,
                                                   String adUnitId,
                                                   String networkFilter,
                                                   ArrayList<AdapterConfig> adapterConfig,
                                                   Map<DataPrivacyLaw, ConsentStatus> allConsentStatusesByLaw,
                                                   boolean isLimitAdTrackingEnabled,
                                                   String installationId) throws IOException;

    /**
     * A law missing from the consent map is expected to be sent as unknown.
     */
    Sdk.InitializationResponse requestInitialization(String gameId,
                                                     String installationId,
                                                     Map<DataPrivacyLaw, ConsentStatus> allConsentStatusesByLaw) throws IOException;
}
