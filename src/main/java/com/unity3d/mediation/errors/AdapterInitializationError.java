/*
 * The only initialization failure reason; UnityAdsWrapper reports every failure with it.
 */
package com.unity3d.mediation.errors;

public enum AdapterInitializationError {
    ADAPTER_AD_NETWORK_ERROR
}
