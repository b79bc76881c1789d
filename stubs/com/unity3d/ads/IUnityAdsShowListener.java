/*
 * Only two outcomes; the SDK listener also reports show start, click and completion.
 */
package com.unity3d.ads;

/**
 * Stand-in (see UnityAds): told once a show ends.
 */
public interface IUnityAdsShowListener {
    void onShown(String placementId);

    void onFailedToShow(String placementId, UnityAds.UnityAdsShowError error, String message);
}
