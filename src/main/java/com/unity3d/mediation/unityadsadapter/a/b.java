package com.unity3d.mediation.unityadsadapter.a;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.ConsentStatus;
import com.unity3d.mediation.DataPrivacyLaw;
import com.unity3d.mediation.errors.AdapterInitializationError;
import com.unity3d.mediation.mediationadapter.IMediationInitializationListener;
import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps the static UnityAds calls; a single shared instance is exposed through a.
 */
public class b implements a {

    public static final a a = new b();

    /**
     * True while an initialize call is in flight; it starts null, which b() reads as false.
     */
    private final AtomicReference<Boolean> b = new AtomicReference<>();
    private final ConcurrentLinkedQueue<IMediationInitializationListener> c =
            new ConcurrentLinkedQueue<>();

    @Override
    public void a(Context context,
                  String gameId,
                  boolean testMode,
                  boolean initPerPlacement,
                  IMediationInitializationListener listener) {
        // Already initialized: notify at once without queueing, so this listener is not notified
        // again by a drain.
        if (a()) {
            listener.onInitialized();
            return;
        }

        // Listeners queued here are all notified once the pending initialization finishes.
        c.add(listener);
        // The listener is queued before this check, so an initialization already in flight also
        // notifies it. Checked and set under one lock, so two callers don't both start one.
        synchronized (this) {
            if (b()) {
                return;
            }
            b.set(true);
        }

        UnityAds.initialize(
                context,
                gameId,
                testMode,
                initPerPlacement,
                new IUnityAdsInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        c();
                    }

                    @Override
                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String errorMessage) {
                        a(unityAdsInitializationError, errorMessage);
                    }
                });
    }

    private boolean b() {
        Boolean value = b.get();
        return value != null && value;
    }

    @Override
    public boolean a() {
        return UnityAds.isInitialized();
    }

    private void c() {
        // Cleared before draining, so a listener queued during the drain is either drained here or
        // starts a fresh initialize, for example after a failure.
        b.set(false);
        // poll can still return null if another thread empties the queue after isEmpty, hence the
        // null check.
        while (!c.isEmpty()) {
            IMediationInitializationListener listener = c.poll();
            if (listener != null) {
                listener.onInitialized();
            }
        }
    }

    private void a(UnityAds.UnityAdsInitializationError error,
                   String errorMessage) {
        b.set(false);
        while (!c.isEmpty()) {
            IMediationInitializationListener listener = c.poll();
            if (listener != null) {
                // Every waiting listener gets the same error; the message reads "<error>:
                // <message>".
                listener.onFailed(AdapterInitializationError.ADAPTER_AD_NETWORK_ERROR,
                        error.toString() + ": " + errorMessage);
            }
        }
    }

    @Override
    public UnityAds.PlacementState a(String placementId) {
        return UnityAds.getPlacementState(placementId);
    }

    @Override
    public void a(String placementId,
                  UnityAdsLoadOptions options,
                  IUnityAdsLoadListener loadListener) {
        UnityAds.load(placementId, options, loadListener);
    }

    @Override
    public void a(Context context,
                  String placementId,
                  UnityAdsShowOptions options,
                  IUnityAdsShowListener showListener) {
        // context must be an Activity; any other Context throws ClassCastException.
        UnityAds.show((Activity) context, placementId, options, showListener);
    }

    @Override
    public MetaData a(Context context,
                      MediationAdapterConfiguration configuration) {
        Map<DataPrivacyLaw, ConsentStatus> privacyLawParameters =
                configuration.getPrivacyLawParameters();
        // A missing or unmapped status gives null, and that key is then left out of the metadata.
        Boolean gdprConsent =
                a(privacyLawParameters.get(DataPrivacyLaw.GDPR));
        Boolean ccpaConsent =
                a(privacyLawParameters.get(DataPrivacyLaw.CCPA));

        MetaData metaData = new MetaData(context);
        if (gdprConsent != null) {
            metaData.set("gdpr.consent", gdprConsent);
        }
        if (ccpaConsent != null) {
            metaData.set("privacy.consent", ccpaConsent);
        }
        metaData.commit();

        return metaData;
    }

    private Boolean a(ConsentStatus consentStatus) {
        if (consentStatus == null) {
            return null;
        }
        switch (consentStatus) {
            case GIVEN:
                return d.a;
            case DENIED:
                return d.b;
            default:
                return null;
        }
    }
}
