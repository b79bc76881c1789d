package com.unity3d.ads;

/**
 * Stand-in (see UnityAds): options of a show; none are read.
 */
public class UnityAdsShowOptions {
}
