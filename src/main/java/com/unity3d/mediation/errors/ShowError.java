/*
 * Show failure reasons that UnityAdsErrorMapper.toShowError returns for Unity Ads errors.
 */
package com.unity3d.mediation.errors;

public enum ShowError {
    AD_NOT_LOADED,
    AD_NETWORK_ERROR
}
