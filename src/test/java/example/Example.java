/*
 * Runs the instantiation client, the tracking client, the Unity Ads wrapper and the messaging
 * extension once each, printing every request the local server decoded and every callback result.
 * Both service clients share one OkHttp client whose interceptor sends every request to the local
 * server. Six empty responses are queued first and the requests are read back in the order they
 * were sent, after which the server is shut down. The wrapper section then needs the main looper
 * idled after initialize, because the outcome is delivered there.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.instantiation.AdapterConfig;
import app.instantiation.AppConfig;
import app.instantiation.InstantiationServiceClient;
import app.mediation.sdk.advertising.AdvertisingIdProvider;
import app.mediation.sdk.session.SessionProvider;
import app.mediation.sdk.tracking.TrackingHttpClient;
import app.retry.RetryBackoffTracker;
import app.tracking.ErrorReporter;
import app.tracking.MediationTrackingClient;
import app.tracking.WaterfallInfo;
import app.tracking.proto.event.AdUnitEvent;
import app.tracking.proto.event.InitializationEvent;
import app.tracking.proto.event.LineItemEvent;
import app.tracking.proto.event.WaterfallEvent;

import com.google.firebase.messaging.reporting.MessagingClientEvent;
import com.google.firebase.messaging.reporting.MessagingClientEventExtension;
import com.google.protobuf.Parser;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.ConsentStatus;
import com.unity3d.mediation.DataPrivacyLaw;
import com.unity3d.mediation.errors.AdapterInitializationError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.IMediationInitializationListener;
import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;
import com.unity3d.mediation.unityadsadapter.a.IUnityAdsWrapper;
import com.unity3d.mediation.unityadsadapter.a.UnityAdsErrorMapper;
import com.unity3d.mediation.unityadsadapter.a.UnityAdsWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each job once against one local server that answers for the instantiation service and the
 * tracking service, and prints what came back. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final MockWebServer server = new MockWebServer();

    /**
     * Blocks for the next request to reach the server and decodes its body with the parser for the
     * message type expected at that point, so each call must match the order in which the requests
     * were sent.
     */
    private void received(Parser<?> parser) throws Exception {
        RecordedRequest request = server.takeRequest();
        System.out.println("server received " + request.getPath() + ":\n" + parser.parseFrom(request.getBody().readByteArray()));
    }

    @Test
    public void run() throws Exception {
        // The services' empty responses: neither response message has a field.
        for (int i = 0; i < 6; i++) {
            // Six responses cover the two instantiation requests and the four tracking posts made
            // below.
            server.enqueue(new MockResponse());
        }
        // The instantiation service's fixed address reaches the local server through this interceptor.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().url(chain.request().url().newBuilder()
                        .scheme("http").host(server.getHostName()).port(server.getPort()).build()).build())).build();
        // The one TrackingHttpClient carries the interceptor, so both service clients reach the
        // local server.
        TrackingHttpClient httpClient = new TrackingHttpClient(okHttpClient);
        SessionProvider sessionProvider = new SessionProvider(RuntimeEnvironment.getApplication());
        // The session id comes from the same SessionProvider that both clients are given, so the
        // requests they send should agree on it.
        AppConfig appConfig = new AppConfig(sessionProvider.getSessionId(), "installation-1");
        ErrorReporter errorReporter = new ErrorReporter();
        InstantiationServiceClient instantiation = new InstantiationServiceClient("game-1", httpClient, appConfig,
                errorReporter, new AdvertisingIdProvider("advertising-id-1"), sessionProvider, new RetryBackoffTracker());
        // The tracking address already points at the local server; the interceptor rewrites it to
        // the same host and port.
        MediationTrackingClient tracking = new MediationTrackingClient("http://" + server.getHostName() + ":" + server.getPort(),
                appConfig, httpClient, errorReporter, sessionProvider);
        Map<DataPrivacyLaw, ConsentStatus> consents = Map.of(DataPrivacyLaw.GDPR, ConsentStatus.GIVEN, DataPrivacyLaw.CCPA, ConsentStatus.DENIED);

        System.out.println("== instantiation service");
        // The call returns the parsed response, so its request has already reached the server by
        // the time received() reads it.
        Sdk.InitializationResponse initialization = instantiation.requestInitialization("game-1", "installation-1", consents);
        received(Sdk.InitializationRequest.parser());
        System.out.println("parsed response: " + initialization.getClass().getSimpleName() + " {" + initialization + "}");
        // A single adapter with one setting, "mode" = "test", fills the configuration request.
        ArrayList<AdapterConfig> adapters = new ArrayList<>(List.of(new AdapterConfig("unityads", "4.0", "1.0", "token-1", Map.of("mode", "test"))));
        Sdk.ConfigurationResponse configuration = instantiation.requestConfiguration("game-1", "unit-1", "com.example.game",
                adapters, consents, false, "installation-1");
        received(Sdk.ConfigurationRequest.parser());
        System.out.println("parsed response: " + configuration.getClass().getSimpleName() + " {" + configuration + "}");

        System.out.println("== tracking service");
        WaterfallInfo waterfall = new WaterfallInfo("waterfall-1", "banner", 2, "experiment-1");
        // The four tracking calls are read back below in the same order: initialization, ad unit,
        // waterfall and then line item.
        tracking.onInitializeCalled("event-1", "game-1");
        tracking.onAdUnitLoadCalled("event-2", "unit-1", "request-1", "game-1");
        tracking.onWaterfallRequested(waterfall, "event-3", "unit-1", "app-instance-1", "game-1");
        tracking.onLineItemImpression("line-item-1", AdNetwork.UNITY_ADS, waterfall, "event-4", "unit-1", "app-instance-1",
                Enums.UsageType.USAGE_TYPE_HEADER_BIDDER, "game-1");
        received(InitializationEvent.parser());
        received(AdUnitEvent.parser());
        received(WaterfallEvent.parser());
        received(LineItemEvent.parser());
        // The server is shut down only after all six requests were read; the sections below make
        // no requests to it.
        server.shutdown();

        System.out.println("== ad network wrapper");
        IUnityAdsWrapper wrapper = UnityAdsWrapper.INSTANCE;
        wrapper.initialize(RuntimeEnvironment.getApplication(), "game-1", true, false, new IMediationInitializationListener() {
            @Override
            public void onInitialized() {
                System.out.println("initialize: initialized");
            }

            @Override
            public void onFailed(AdapterInitializationError error, String message) {
                System.out.println("initialize: " + error + " " + message);
            }
        });
        // The initialize outcome is posted to the main looper, so idling here prints it before
        // load runs.
        shadowOf(Looper.getMainLooper()).idle();
        wrapper.load("placement-1", new UnityAdsLoadOptions(), new IUnityAdsLoadListener() {
            @Override
            public void onLoaded(String placementId) {
                System.out.println("load: loaded " + placementId);
            }

            @Override
            public void onFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                System.out.println("load: " + UnityAdsErrorMapper.toAdapterLoadError(error) + ", " + UnityAdsErrorMapper.loadErrorMessage(error, message, placementId));
            }
        });
        // Printed right after load, this shows the state load left behind.
        System.out.println("placement state: " + wrapper.getPlacementState("placement-1"));
        wrapper.show(Robolectric.buildActivity(Activity.class).setup().get(), "placement-1", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onShown(String placementId) {
                System.out.println("show: shown " + placementId);
            }

            @Override
            public void onFailedToShow(String placementId, UnityAds.UnityAdsShowError error, String message) {
                System.out.println("show: " + UnityAdsErrorMapper.toShowError(error) + ", " + UnityAdsErrorMapper.showErrorMessage(error, message));
            }
        });
        // Printed after the one show, this shows the state the show leaves.
        System.out.println("placement state after show: " + wrapper.getPlacementState("placement-1"));
        // The same consent map as the service requests: GDPR GIVEN and CCPA DENIED.
        MetaData metaData = wrapper.createMetaData(RuntimeEnvironment.getApplication(), new MediationAdapterConfiguration(consents));
        System.out.println("consent metadata: gdpr.consent=" + metaData.get("gdpr.consent") + ", privacy.consent=" + metaData.get("privacy.consent"));
        System.out.println("load error mapped: " + UnityAdsErrorMapper.toAdapterLoadError(UnityAds.UnityAdsLoadError.NO_FILL) + ", "
                + UnityAdsErrorMapper.loadErrorMessage(UnityAds.UnityAdsLoadError.NO_FILL, "no ad to show", "placement-1"));

        System.out.println("== messaging event extension");
        // Prints the extension's encoding with an event set, then without one.
        System.out.println("with an event: " + Arrays.toString(MessagingClientEventExtension.newBuilder()
                .setMessagingClientEvent(MessagingClientEvent.newBuilder().setMessageId("m").build()).build().toByteArray()));
        System.out.println("without: " + Arrays.toString(MessagingClientEventExtension.newBuilder().build().toByteArray()));
    }
}
