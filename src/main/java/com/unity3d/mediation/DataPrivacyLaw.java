/*
 * Consent map keys; PIPL entries go out as personalization and sharing outside China.
 */
package com.unity3d.mediation;

public enum DataPrivacyLaw {
    GDPR,
    CCPA,
    PIPLAdPersonalization,
    PIPLDataTransport
}
