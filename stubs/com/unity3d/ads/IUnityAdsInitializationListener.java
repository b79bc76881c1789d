/*
 * Receives the end of an initialization.
 */
package com.unity3d.ads;

/**
 * Stand-in (see UnityAds): told once an initialization ends.
 */
public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
