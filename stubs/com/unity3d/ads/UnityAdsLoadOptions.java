package com.unity3d.ads;

/**
 * Stand-in (see UnityAds): options of a load; none are read.
 */
public class UnityAdsLoadOptions {
}
