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

public interface a {
    /**
     * Builds metadata holding the consent flags from the configuration.
     */
    MetaData a(Context context, MediationAdapterConfiguration configuration);

    UnityAds.PlacementState a(String placementId);

    /**
     * The listener is told once initialization succeeds or fails; if the SDK is already
     * initialized it is told at once.
     */
    void a(Context context,
           String gameId,
           boolean testMode,
           boolean initPerPlacement,
           IMediationInitializationListener listener);

    boolean a();

    void a(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener loadListener);

    void a(Context context,
           String placementId,
           UnityAdsShowOptions options,
           IUnityAdsShowListener listener);
}
