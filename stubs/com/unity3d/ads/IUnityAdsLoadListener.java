/*
 * Reports a load's result; the SDK names these callbacks differently.
 */
package com.unity3d.ads;

/**
 * Stand-in (see UnityAds): told once a load ends.
 */
public interface IUnityAdsLoadListener {
    void onLoaded(String placementId);

    void onFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
