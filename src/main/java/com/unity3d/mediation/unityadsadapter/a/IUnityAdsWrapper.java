/*
 * Defines the Unity Ads calls an adapter makes: consent metadata, placement state, shared
 * initialization, load and show. The interface lets the static UnityAds API sit behind an
 * instance; UnityAdsWrapper.INSTANCE is the one shown.
 */
package com.unity3d.mediation.unityadsadapter.a;

import android.content.Context;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.mediationadapter.IMediationInitializationListener;
import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;

public interface IUnityAdsWrapper {
    /**
     * Builds metadata holding the consent flags from the configuration.
     */
    MetaData createMetaData(Context context, MediationAdapterConfiguration configuration);

    /**
     * Returns the state Unity Ads reports for the placement.
     */
    UnityAds.PlacementState getPlacementState(String placementId);

    /**
     * The listener is told once initialization succeeds or fails; if the SDK is already
     * initialized it is told at once.
     */
    void initialize(Context context,
                    String gameId,
                    boolean testMode,
                    boolean initPerPlacement,
                    IMediationInitializationListener listener);

    boolean isInitialized();

    /**
     * The load listener gets the Unity Ads outcome, which UnityAdsErrorMapper can turn into
     * adapter errors.
     */
    void load(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener loadListener);

    /**
     * UnityAdsWrapper needs context to be an Activity here.
     */
    void show(Context context,
              String placementId,
              UnityAdsShowOptions options,
              IUnityAdsShowListener listener);
}
