/*
 * Holds the consent status for each privacy law for the adapter. UnityAdsWrapper.createMetaData
 * reads its GDPR and CCPA entries.
 */
package com.unity3d.mediation.mediationadapter;

import com.unity3d.mediation.ConsentStatus;
import com.unity3d.mediation.DataPrivacyLaw;

import java.util.Map;

/**
 * The consent given under each data privacy law, as the adapter is configured with it.
 */
public class MediationAdapterConfiguration {

    /**
     * Kept as the same map object the caller passed, so later changes by the caller show through
     * getPrivacyLawParameters.
     */
    private final Map<DataPrivacyLaw, ConsentStatus> privacyLawParameters;

    public MediationAdapterConfiguration(Map<DataPrivacyLaw, ConsentStatus> privacyLawParameters) {
        this.privacyLawParameters = privacyLawParameters;
    }

    public Map<DataPrivacyLaw, ConsentStatus> getPrivacyLawParameters() {
        return privacyLawParameters;
    }
}
