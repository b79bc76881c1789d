/*
 * Exercises the UnityAdsWrapper singleton under Robolectric. Initialization outcomes are handed to
 * the listeners through the main looper, so the tests idle that looper before checking. Load,
 * placement state and show are observed through listeners that append to the shared told list.
 * Consent metadata and error mapping are checked as pure conversions.
 */
package com.unity3d.mediation.unityadsadapter.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.ConsentStatus;
import com.unity3d.mediation.DataPrivacyLaw;
import com.unity3d.mediation.errors.AdapterInitializationError;
import com.unity3d.mediation.errors.AdapterLoadError;
import com.unity3d.mediation.errors.ShowError;
import com.unity3d.mediation.mediationadapter.IMediationInitializationListener;
import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The SDK stays initialized once it is, so initialization is tried before the tests that need it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class UnityAdsWrapperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every listener callback as one string, in the order it arrived, so a whole sequence
     * can be compared with one assertEquals.
     */
    private final List<String> told = new ArrayList<>();

    private IMediationInitializationListener listener(String name) {
        return new IMediationInitializationListener() {
            @Override
            public void onInitialized() {
                told.add(name + " initialized");
            }

            @Override
            public void onFailed(AdapterInitializationError error, String message) {
                told.add(name + " " + error + " " + message);
            }
        };
    }

    /**
     * Calls initialize once per listener name with the same game id, so several listeners can be
     * waiting on one initialization at the same time.
     */
    private void initialize(String gameId, String... listeners) {
        for (String name : listeners) {
            UnityAdsWrapper.INSTANCE.initialize(context, gameId, true, false, listener(name));
        }
    }

    @Test
    public void a_initializeTellsEachWaitingListenerOnceAndStartsAgainAfterFailure() {
        initialize("", "first", "second");
        // The failure callbacks are posted to the main looper, and idling it runs them. Both
        // waiting listeners get the same error.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first ADAPTER_AD_NETWORK_ERROR INVALID_ARGUMENT: the game id is empty",
                "second ADAPTER_AD_NETWORK_ERROR INVALID_ARGUMENT: the game id is empty"), told);

        told.clear();
        // Initializing again with a valid id after the failure starts over rather than repeating
        // the failure.
        initialize("game-1", "third", "fourth");
        // Nothing has been told yet because the success is delivered only when the main looper
        // runs.
        assertEquals(List.of(), told);
        shadowOf(Looper.getMainLooper()).idle();
        // Once initialization has succeeded, a new listener is told at once: "fifth initialized"
        // is expected without another idle.
        initialize("game-1", "fifth");
        assertEquals(List.of("third initialized", "fourth initialized", "fifth initialized"), told);
        assertEquals(true, UnityAdsWrapper.INSTANCE.isInitialized());
    }

    @Test
    public void b_loadPlacementStateAndShowPassThroughToTheSdk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityAdsWrapper.INSTANCE.load("placement-1", new UnityAdsLoadOptions(), new IUnityAdsLoadListener() {
            @Override
            public void onLoaded(String placementId) {
                told.add("loaded " + placementId);
            }

            @Override
            public void onFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                told.add("load failed " + error);
            }
        });
        assertEquals(UnityAds.PlacementState.LOADED, UnityAdsWrapper.INSTANCE.getPlacementState("placement-1"));

        IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
            @Override
            public void onShown(String placementId) {
                told.add("shown " + placementId);
            }

            @Override
            public void onFailedToShow(String placementId, UnityAds.UnityAdsShowError error, String message) {
                told.add("show failed " + error);
            }
        };
        UnityAdsWrapper.INSTANCE.show(activity, "placement-1", new UnityAdsShowOptions(), showListener);
        // The second show on the same load must fail with NOT_READY, so one load allows one show
        // and leaves the placement NOT_LOADED.
        UnityAdsWrapper.INSTANCE.show(activity, "placement-1", new UnityAdsShowOptions(), showListener);
        assertEquals(List.of("loaded placement-1", "shown placement-1", "show failed NOT_READY"), told);
        assertEquals(UnityAds.PlacementState.NOT_LOADED, UnityAdsWrapper.INSTANCE.getPlacementState("placement-1"));
    }

    @Test
    public void consentMetaDataSetsOnlyGivenOrDeniedLaws() {
        // GIVEN maps to true and DENIED to false; GDPR writes "gdpr.consent" and CCPA writes
        // "privacy.consent".
        MetaData both = UnityAdsWrapper.INSTANCE.createMetaData(context, new MediationAdapterConfiguration(
                Map.of(DataPrivacyLaw.GDPR, ConsentStatus.GIVEN, DataPrivacyLaw.CCPA, ConsentStatus.DENIED)));
        assertEquals(true, both.get("gdpr.consent"));
        assertEquals(false, both.get("privacy.consent"));

        // NOT_DETERMINED writes no key at all, so both lookups return null rather than false.
        MetaData none = UnityAdsWrapper.INSTANCE.createMetaData(context, new MediationAdapterConfiguration(Map.of(DataPrivacyLaw.GDPR, ConsentStatus.NOT_DETERMINED)));
        assertNull(none.get("gdpr.consent"));
        assertNull(none.get("privacy.consent"));
    }

    @Test
    public void errorsAreMappedToTheAdaptersErrors() {
        // Load errors map NO_FILL to NO_FILL, INITIALIZE_FAILED to INITIALIZATION_ERROR and
        // INTERNAL_ERROR to the generic ADAPTER_AD_NETWORK_ERROR.
        assertEquals(AdapterLoadError.NO_FILL, UnityAdsErrorMapper.toAdapterLoadError(UnityAds.UnityAdsLoadError.NO_FILL));
        assertEquals(AdapterLoadError.INITIALIZATION_ERROR, UnityAdsErrorMapper.toAdapterLoadError(UnityAds.UnityAdsLoadError.INITIALIZE_FAILED));
        assertEquals(AdapterLoadError.ADAPTER_AD_NETWORK_ERROR, UnityAdsErrorMapper.toAdapterLoadError(UnityAds.UnityAdsLoadError.INTERNAL_ERROR));
        assertEquals(ShowError.AD_NOT_LOADED, UnityAdsErrorMapper.toShowError(UnityAds.UnityAdsShowError.NOT_READY));
        assertEquals(ShowError.AD_NETWORK_ERROR, UnityAdsErrorMapper.toShowError(UnityAds.UnityAdsShowError.INTERNAL_ERROR));
        // Only load messages include the placement id; the show message below carries just the
        // code and text.
        assertEquals("UnityAds load error with code (NO_FILL) and message (none) for placementId (placement-1)",
                UnityAdsErrorMapper.loadErrorMessage(UnityAds.UnityAdsLoadError.NO_FILL, "none", "placement-1"));
        assertEquals("UnityAds show error with code (NOT_READY) and message (not loaded)",
                UnityAdsErrorMapper.showErrorMessage(UnityAds.UnityAdsShowError.NOT_READY, "not loaded"));
    }
}
