/*
 * Static helpers that turn Unity Ads load and show errors into the mediation error enums, and that
 * format their log messages. Any error not named in a switch falls to the generic network error.
 */
package com.unity3d.mediation.unityadsadapter.a;

import com.unity3d.ads.UnityAds;
import com.unity3d.mediation.errors.AdapterLoadError;
import com.unity3d.mediation.errors.ShowError;

public class UnityAdsErrorMapper {

    /**
     * NO_FILL and INITIALIZE_FAILED map directly; every other load error becomes
     * ADAPTER_AD_NETWORK_ERROR.
     */
    public static AdapterLoadError toAdapterLoadError(UnityAds.UnityAdsLoadError error) {
        // A null error throws a NullPointerException, since a switch on a null enum does.
        switch (error) {
            case NO_FILL:
                return AdapterLoadError.NO_FILL;
            case INITIALIZE_FAILED:
                return AdapterLoadError.INITIALIZATION_ERROR;
            default:
                return AdapterLoadError.ADAPTER_AD_NETWORK_ERROR;
        }
    }

    /**
     * Only NOT_READY has its own mapping, to AD_NOT_LOADED; all other show errors become
     * AD_NETWORK_ERROR.
     */
    public static ShowError toShowError(UnityAds.UnityAdsShowError error) {
        // Also throws a NullPointerException on a null error.
        switch (error) {
            case NOT_READY:
                return ShowError.AD_NOT_LOADED;
            default:
                return ShowError.AD_NETWORK_ERROR;
        }
    }

    /**
     * Null arguments print as "null" through string concatenation.
     */
    public static String loadErrorMessage(UnityAds.UnityAdsLoadError error, String errorMessage, String placementId) {
        // Example: NO_FILL, "none" and "p" give "UnityAds load error with code (NO_FILL) and
        // message (none) for placementId (p)".
        return "UnityAds load error with code (" + error + ") and message (" + errorMessage + ") for placementId (" + placementId + ")";
    }

    /**
     * Same pattern without a placement; null arguments also print as "null".
     */
    public static String showErrorMessage(UnityAds.UnityAdsShowError error, String errorMessage) {
        return "UnityAds show error with code (" + error + ") and message (" + errorMessage + ")";
    }
}
