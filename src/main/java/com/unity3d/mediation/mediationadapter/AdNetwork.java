/*
 * Ad networks; tracking events use a constant's name as its id.
 */
package com.unity3d.mediation.mediationadapter;

/**
 * The ad networks adapted here.
 */
public enum AdNetwork {
    UNITY_ADS
}
