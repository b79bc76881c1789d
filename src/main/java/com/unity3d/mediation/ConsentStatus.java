/*
 * Three consent states; the test expects unknown, given and refused.
 */
package com.unity3d.mediation;

/**
 * A user's consent under one data privacy law. The instantiation client maps it by ordinal.
 */
public enum ConsentStatus {
    NOT_DETERMINED,
    GIVEN,
    DENIED
}
