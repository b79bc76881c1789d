/*
 * Exercises the instantiation service client against a local MockWebServer under Robolectric. Each
 * test queues canned responses, then calls requestInitialization or requestConfiguration. It
 * decodes the body the server received back into its protobuf to check the fields. The reporter,
 * backoff tracker and session provider are shared fields, so a test can read what a call left
 * behind: reporter.next() gives the next report as text, and tracker.attemptsByKey holds the
 * backoff state by key. Responses must be queued before the call, and takeRequest blocks until a
 * request has arrived.
 */
package app.instantiation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.mediation.sdk.advertising.AdvertisingIdProvider;
import app.mediation.sdk.session.SessionProvider;
import app.mediation.sdk.tracking.TrackingHttpClient;
import app.retry.RetryBackoffTracker;
import app.tracking.RecordingErrorReporter;

import com.unity3d.mediation.ConsentStatus;
import com.unity3d.mediation.DataPrivacyLaw;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstantiationServiceClientTest {

    /**
     * Appears only in expected strings and backoff keys; the interceptor replaces scheme, host and
     * port, so only the path reaches the server.
     */
    private static final String BASE = "https://config-service.example/v1";
    /**
     * Expected in initialization reports where an ad unit id would go.
     */
    private static final String ZERO_UUID = "00000000-0000-0000-0000-000000000000";

    /**
     * A fresh server for each test instance; tearDown shuts it down, and the last test shuts it
     * down early to force connection failures.
     */
    private final MockWebServer server = new MockWebServer();
    private final RecordingErrorReporter reporter = new RecordingErrorReporter();
    private final RetryBackoffTracker tracker = new RetryBackoffTracker();
    /**
     * Device readings come from Robolectric's application, so the device fields asserted below are
     * those of the simulated device.
     */
    private final SessionProvider sessionProvider = new SessionProvider(RuntimeEnvironment.getApplication());
    /**
     * Built from the same provider, so its session id is the one every request is expected to
     * carry.
     */
    private final AppConfig appConfig = new AppConfig(sessionProvider.getSessionId(), "install-1");
    // The service's fixed address reaches the local server through this interceptor.
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
            chain.request().newBuilder().url(chain.request().url().newBuilder()
                    .scheme("http").host(server.getHostName()).port(server.getPort()).build()).build())).build();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * A fresh client per call, sharing the reporter, tracker and session provider; its
     * TrackingHttpClient wraps okHttpClient, so every post passes the interceptor.
     */
    private InstantiationServiceClient client(String advertisingId) {
        return new InstantiationServiceClient("game-1", new TrackingHttpClient(okHttpClient), appConfig, reporter,
                new AdvertisingIdProvider(advertisingId), sessionProvider, tracker);
    }

    /**
     * The bytes of a default ConfigurationResponse; the initialization test reuses this body and
     * expects a default InitializationResponse back.
     */
    private static MockResponse ok() {
        return new MockResponse().setBody(new Buffer().write(Sdk.ConfigurationResponse.getDefaultInstance().toByteArray()));
    }

    /**
     * Sends a configuration with an empty bundle filter, no adapters, no consents and no
     * installation id, and returns the received body decoded as a ConfigurationRequest.
     */
    private Sdk.ConfigurationRequest requestConfiguration(String advertisingId, boolean limitAdTracking) throws Exception {
        client(advertisingId).requestConfiguration("game-1", "unit-1", "", null, new EnumMap<>(DataPrivacyLaw.class),
                limitAdTracking, null);
        return Sdk.ConfigurationRequest.parseFrom(server.takeRequest().getBody().readByteArray());
    }

    @Test
    public void requestInitializationPostsRequestWithConsentsAndParsesResponse() throws Exception {
        server.enqueue(ok());
        Map<DataPrivacyLaw, ConsentStatus> consents = new EnumMap<>(DataPrivacyLaw.class);
        consents.put(DataPrivacyLaw.GDPR, ConsentStatus.GIVEN);
        consents.put(DataPrivacyLaw.CCPA, ConsentStatus.DENIED);
        consents.put(DataPrivacyLaw.PIPLAdPersonalization, ConsentStatus.NOT_DETERMINED);

        Sdk.InitializationResponse response = client(null).requestInitialization("game-1", "install-1", consents);

        assertEquals(Sdk.InitializationResponse.getDefaultInstance(), response);
        RecordedRequest recorded = server.takeRequest();
        // Initialization posts to /initialize under the /v1 base.
        assertEquals("/v1/initialize", recorded.getPath());
        Sdk.InitializationRequest request = Sdk.InitializationRequest.parseFrom(recorded.getBody().readByteArray());
        assertEquals("game-1", request.getAppId());
        assertEquals(Enums.Platform.ANDROID, request.getPlatform());
        assertEquals(sessionProvider.getSessionId(), request.getSessionId());
        assertEquals("0.3.0", request.getSdkVersion());
        assertEquals("install-1", request.getInstallationId());
        Sdk.InitializationRequest.PrivacyInformation.LawConsent lawConsent = request.getPrivacyInformation().getLawConsent();
        // GIVEN, DENIED and NOT_DETERMINED are expected as given, refused and unknown.
        assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_GIVEN, lawConsent.getGdpr());
        assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_REFUSED, lawConsent.getCcpa());
        assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN, lawConsent.getPiplPersonalization());
        // A law missing from the map is sent as unknown.
        assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN, lawConsent.getPiplSharingOutsideChina());
    }

    @Test
    public void requestConfigurationPostsDeviceAdapterAndPrivacyInformation() throws Exception {
        server.enqueue(ok());
        Map<DataPrivacyLaw, ConsentStatus> consents = new EnumMap<>(DataPrivacyLaw.class);
        consents.put(DataPrivacyLaw.PIPLDataTransport, ConsentStatus.DENIED);
        // One adapter with one extra, checked in the first adapter slot of the request.
        ArrayList<AdapterConfig> adapters = new ArrayList<>(List.of(
                new AdapterConfig("network-a", "1.2", "1.2.0", "token-a", Map.of("key", "value"))));

        // Here the third argument arrives as the request's bundle id.
        Sdk.ConfigurationResponse response = client("ifa-1").requestConfiguration("game-1", "unit-1", "com.example.app",
                adapters, consents, false, "install-1");

        assertEquals(Sdk.ConfigurationResponse.getDefaultInstance(), response);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("/v1/waterfall", recorded.getPath());
        Sdk.ConfigurationRequest request = Sdk.ConfigurationRequest.parseFrom(recorded.getBody().readByteArray());
        assertEquals("game-1", request.getAppId());
        assertEquals("unit-1", request.getAdUnitId());
        assertEquals(sessionProvider.getSessionId(), request.getSessionId());
        assertEquals("com.example.app", request.getBundleId());
        assertEquals("install-1", request.getInstallationId());
        assertEquals("ifa-1", request.getPrivacyInformation().getIfa());
        assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_REFUSED,
                request.getPrivacyInformation().getLawConsent().getPiplSharingOutsideChina());
        Sdk.ConfigurationRequest.DeviceInformation device = request.getDeviceInformation();
        // The api level travels as a string, and the expected value is the SDK level this
        // Robolectric run simulates.
        assertEquals("35", device.getApiLevel());
        // PHONE follows because the simulated device is not a TV and its smallest width is under
        // 600 dp.
        assertEquals(Enums.DeviceType.DEVICE_TYPE_PHONE, device.getDeviceType());
        assertTrue(device.getDisplayWidthPx() > 0);
        // Compared with the provider's own reading rather than a constant, since the value comes
        // from the platform policy.
        assertEquals(sessionProvider.usesClearTextTraffic(),
                request.getPlatformInformation().getAndroidInformation().getUsesClearTextTraffic());
        Sdk.ConfigurationRequest.AdapterConfiguration adapter = request.getAdapterConfigs(0);
        assertEquals("network-a", adapter.getAdnetworkName());
        assertEquals("token-a", adapter.getToken());
        assertEquals(Map.of("key", "value"), adapter.getExtraMap());
    }

    @Test
    public void advertisingIdIsLeftOutWhenTrackingIsLimitedOrThereIsNone() throws Exception {
        // Two requests follow, so two answers are queued.
        server.enqueue(ok());
        server.enqueue(ok());
        // With limitAdTracking true the id is dropped even though one exists. With no id at all,
        // the field keeps its protobuf default.
        assertEquals("", requestConfiguration("ifa-1", true).getPrivacyInformation().getIfa());
        assertEquals("", requestConfiguration(null, false).getPrivacyInformation().getIfa());
    }

    @Test
    public void onlyNotFoundAddsBackoffAttemptAndSuccessClearsIt() throws Exception {
        // The key the tracker is expected to use: the base address, game id and ad unit id joined
        // without separators.
        String key = BASE + "game-1" + "unit-1";
        // A 500 is reported as a failure but adds no backoff attempt.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertThrows(IOException.class, () -> requestConfiguration(null, false));
        assertEquals("failure game-1 unit-1 " + BASE + "/waterfall 500", reporter.next());
        assertTrue(tracker.attemptsByKey.isEmpty());

        // A 404 also fails, and is expected to record one attempt for the key.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertThrows(IOException.class, () -> requestConfiguration(null, false));
        assertEquals(1, tracker.attemptsByKey.get(key).getFirst().intValue());

        // One attempt 1700 ms ago leaves 2^1 s - 1700 ms to wait before the next request.
        tracker.attemptsByKey.put(key, new Pair<>(1, System.currentTimeMillis() - 1700));
        // Once the wait has passed, the request succeeds and is expected to remove the key.
        server.enqueue(ok());
        long start = System.currentTimeMillis();
        requestConfiguration(null, false);
        // The expected wait is 2000 - 1700 = 300 ms; asserting 250 leaves room for clock
        // granularity.
        assertTrue(System.currentTimeMillis() - start >= 250);
        assertNull(tracker.attemptsByKey.get(key));
    }

    @Test
    public void invalidResponsesAndFailedRequestsAreReported() throws Exception {
        Map<DataPrivacyLaw, ConsentStatus> consents = new EnumMap<>(DataPrivacyLaw.class);
        // A length-delimited field that announces five bytes and has none.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {0x0A, 0x05})));
        // Initialization with no ad unit: an unparsable body throws an IOException and is reported
        // as invalid.
        assertThrows(IOException.class, () -> client(null).requestInitialization("game-1", null, consents));
        assertEquals("invalid game-1 " + ZERO_UUID, reporter.next());

        // A 503 status is reported as a failure with that code and the /initialize URL.
        server.enqueue(new MockResponse().setResponseCode(503));
        assertThrows(IOException.class, () -> client(null).requestInitialization("game-1", null, consents));
        assertEquals("failure game-1 " + ZERO_UUID + " " + BASE + "/initialize 503", reporter.next());

        // With the server down the call fails before any status exists, and the failure is
        // expected to be reported with code 0.
        server.shutdown();
        assertThrows(IOException.class, () -> client(null).requestInitialization("game-1", null, consents));
        assertEquals("failure game-1 " + ZERO_UUID + " " + BASE + "/initialize 0", reporter.next());
    }
}
