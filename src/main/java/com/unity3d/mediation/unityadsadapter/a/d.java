package com.unity3d.mediation.unityadsadapter.a;

/**
 * The consent flags handed to the ad network: a for consent given, b for consent denied.
 */
public final class d {
    public static final Boolean a = Boolean.TRUE;
    public static final Boolean b = Boolean.FALSE;

    private d() {
    }
}
