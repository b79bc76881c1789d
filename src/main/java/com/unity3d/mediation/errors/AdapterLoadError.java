/*
 * Load failure reasons that UnityAdsErrorMapper.toAdapterLoadError returns for Unity Ads errors.
 */
package com.unity3d.mediation.errors;

public enum AdapterLoadError {
    NO_FILL,
    INITIALIZATION_ERROR,
    ADAPTER_AD_NETWORK_ERROR
}
