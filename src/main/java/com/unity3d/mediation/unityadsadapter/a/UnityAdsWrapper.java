/*
 * Forwards adapter calls to the static UnityAds API. It turns the single Unity Ads initialization
 * callback into one for every caller who asked while initialization ran. The first initialize call
 * that finds no run in progress queues its listener, sets the in-flight mark and calls
 * UnityAds.initialize; later calls only queue their listener. Either outcome clears the mark and
 * drains the queue, so each queued listener is told once. createMetaData turns the GDPR and CCPA
 * entries of the consent map into metadata flags.
 */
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
 * Wraps the static UnityAds calls; a single shared instance is exposed through INSTANCE.
 */
public class UnityAdsWrapper implements IUnityAdsWrapper {

    /**
     * Shared so all callers see the same in-flight mark and queue; a second instance would start
     * its own UnityAds.initialize.
     */
    public static final IUnityAdsWrapper INSTANCE = new UnityAdsWrapper();

    /**
     * True while an initialize call is in flight; it starts null, which isInitializing() reads as
     * false.
     */
    private final AtomicReference<Boolean> initializing = new AtomicReference<>();
    /**
     * A concurrent queue, because initialize adds on callers' threads while the UnityAds callbacks
     * drain it.
     */
    private final ConcurrentLinkedQueue<IMediationInitializationListener> waitingListeners =
            new ConcurrentLinkedQueue<>();

    @Override
    public void initialize(Context context,
                           String gameId,
                           boolean testMode,
                           boolean initPerPlacement,
                           IMediationInitializationListener listener) {
        // Already initialized: notify at once without queueing, so this listener is not notified
        // again by a drain.
        if (isInitialized()) {
            listener.onInitialized();
            return;
        }

        // Listeners queued here are all notified once the pending initialization finishes.
        waitingListeners.add(listener);
        // The listener is queued before this check, so an initialization already in flight also
        // notifies it. Checked and set under one lock, so two callers don't both start one.
        synchronized (this) {
            if (isInitializing()) {
                return;
            }
            initializing.set(true);
        }

        // Only the caller that set the mark reaches this call, so one UnityAds.initialize serves
        // each batch of queued listeners.
        UnityAds.initialize(
                context,
                gameId,
                testMode,
                initPerPlacement,
                new IUnityAdsInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        // Success drains the queue with onInitialized.
                        notifyInitialized();
                    }

                    @Override
                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String errorMessage) {
                        notifyInitializationFailed(unityAdsInitializationError, errorMessage);
                    }
                });
    }

    /**
     * Read by initialize only inside synchronized(this), together with the set that follows.
     */
    private boolean isInitializing() {
        Boolean value = initializing.get();
        return value != null && value;
    }

    @Override
    public boolean isInitialized() {
        return UnityAds.isInitialized();
    }

    private void notifyInitialized() {
        // Cleared before draining, so a listener queued during the drain is either drained here or
        // starts a fresh initialize, for example after a failure.
        initializing.set(false);
        // poll can still return null if another thread empties the queue after isEmpty, hence the
        // null check.
        while (!waitingListeners.isEmpty()) {
            IMediationInitializationListener listener = waitingListeners.poll();
            if (listener != null) {
                listener.onInitialized();
            }
        }
    }

    /**
     * Mirrors notifyInitialized but calls onFailed; error.toString() needs a non-null error.
     */
    private void notifyInitializationFailed(UnityAds.UnityAdsInitializationError error,
                                            String errorMessage) {
        initializing.set(false);
        while (!waitingListeners.isEmpty()) {
            IMediationInitializationListener listener = waitingListeners.poll();
            if (listener != null) {
                // Every waiting listener gets the same error; the message reads "<error>:
                // <message>".
                listener.onFailed(AdapterInitializationError.ADAPTER_AD_NETWORK_ERROR,
                        error.toString() + ": " + errorMessage);
            }
        }
    }

    @Override
    public UnityAds.PlacementState getPlacementState(String placementId) {
        // Passed straight to UnityAds with no initialization check here.
        return UnityAds.getPlacementState(placementId);
    }

    @Override
    public void load(String placementId,
                     UnityAdsLoadOptions options,
                     IUnityAdsLoadListener loadListener) {
        // No initialization check; the listener receives whatever UnityAds reports.
        UnityAds.load(placementId, options, loadListener);
    }

    @Override
    public void show(Context context,
                     String placementId,
                     UnityAdsShowOptions options,
                     IUnityAdsShowListener showListener) {
        // context must be an Activity; any other Context throws ClassCastException.
        UnityAds.show((Activity) context, placementId, options, showListener);
    }

    @Override
    public MetaData createMetaData(Context context,
                                   MediationAdapterConfiguration configuration) {
        // Only GDPR and CCPA are read, and PIPL entries are ignored. Example: GDPR GIVEN with CCPA
        // NOT_DETERMINED sets gdpr.consent to true and leaves privacy.consent out.
        Map<DataPrivacyLaw, ConsentStatus> privacyLawParameters =
                configuration.getPrivacyLawParameters();
        // A missing or unmapped status gives null, and that key is then left out of the metadata.
        Boolean gdprConsent =
                toConsentFlag(privacyLawParameters.get(DataPrivacyLaw.GDPR));
        Boolean ccpaConsent =
                toConsentFlag(privacyLawParameters.get(DataPrivacyLaw.CCPA));

        MetaData metaData = new MetaData(context);
        if (gdprConsent != null) {
            metaData.set("gdpr.consent", gdprConsent);
        }
        // The CCPA flag is stored under the key privacy.consent.
        if (ccpaConsent != null) {
            metaData.set("privacy.consent", ccpaConsent);
        }
        // Runs even when neither flag was set.
        metaData.commit();

        return metaData;
    }

    /**
     * GIVEN gives true and DENIED gives false; NOT_DETERMINED falls to default and gives null.
     */
    private Boolean toConsentFlag(ConsentStatus consentStatus) {
        if (consentStatus == null) {
            return null;
        }
        switch (consentStatus) {
            case GIVEN:
                return Boolean.TRUE;
            case DENIED:
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
