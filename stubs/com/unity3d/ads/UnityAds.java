/*
 * Imitates ad initialization, loading and showing with in-memory state; nothing is fetched or
 * displayed.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad network's SDK (an ad service, not rebuilt here): only the calls the adapter
 * makes. Initialization answers later on the main looper, completing for a non-empty game id;
 * load marks a placement loaded once initialized; show needs a loaded placement and uses it up.
 */
public final class UnityAds {

    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, NO_FILL, INTERNAL_ERROR }

    public enum UnityAdsShowError { NOT_READY, INTERNAL_ERROR }

    public enum PlacementState { LOADED, NOT_LOADED }

    private static volatile boolean initialized;
    private static final Set<String> loadedPlacements = ConcurrentHashMap.newKeySet();

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode, boolean initPerPlacement,
                                  IUnityAdsInitializationListener listener) {
        // Any non-empty game id succeeds here, and testMode and initPerPlacement are ignored.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "the game id is empty");
                return;
            }
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static PlacementState getPlacementState(String placementId) {
        return loadedPlacements.contains(placementId) ? PlacementState.LOADED : PlacementState.NOT_LOADED;
    }

    public static void load(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener listener) {
        // The listener runs before load returns, unlike the SDK, which answers asynchronously.
        if (!initialized) {
            listener.onFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
            return;
        }
        loadedPlacements.add(placementId);
        listener.onLoaded(placementId);
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options,
                            IUnityAdsShowListener listener) {
        if (!loadedPlacements.remove(placementId)) {
            listener.onFailedToShow(placementId, UnityAdsShowError.NOT_READY, "placement is not loaded");
            return;
        }
        listener.onShown(placementId);
    }
}
