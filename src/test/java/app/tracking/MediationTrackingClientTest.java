/*
 * Drives MediationTrackingClient against a local MockWebServer and decodes each posted body back
 * into its protobuf event to check the path, the action and the fields the client filled in. The
 * fields depend on their declaration order: the server's host and port make baseUrl, and the
 * client is built with baseUrl. Each callback posts one request, which next() takes off the server
 * in arrival order. Failed posts are seen through a RecordingErrorReporter that the tests poll.
 * The one SessionProvider feeds both the AppConfig session id and the session id each event is
 * expected to carry.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.instantiation.AppConfig;
import app.mediation.sdk.session.SessionProvider;
import app.tracking.proto.EventAction.AdUnitAction;
import app.tracking.proto.EventAction.InitializationAction;
import app.tracking.proto.EventAction.LineItemAction;
import app.tracking.proto.EventAction.WaterfallAction;
import app.tracking.proto.ProtoCommon.UsageTypeEnum;
import app.tracking.proto.event.AdUnitEvent;
import app.tracking.proto.event.InitializationEvent;
import app.tracking.proto.event.LineItemEvent;
import app.tracking.proto.event.WaterfallEvent;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdNetwork;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediationTrackingClientTest {

    private static final String ZERO_UUID = "00000000-0000-0000-0000-000000000000";

    private final MockWebServer server = new MockWebServer();
    /**
     * Asking MockWebServer for its port starts it, so the server is already listening before the
     * client is built with this address.
     */
    private final String baseUrl = "http://" + server.getHostName() + ":" + server.getPort();
    private final RecordingErrorReporter reporter = new RecordingErrorReporter();
    private final SessionProvider sessionProvider = new SessionProvider(RuntimeEnvironment.getApplication());
    /**
     * The client shares sessionProvider with the assertions, so the session id it stamps on events
     * can be compared directly against sessionProvider.getSessionId().
     */
    private final MediationTrackingClient client = new MediationTrackingClient(baseUrl,
            new AppConfig(sessionProvider.getSessionId(), "install-1"), new HttpEventSender(new OkHttpClient()),
            reporter, sessionProvider);
    private final WaterfallInfo waterfall = new WaterfallInfo("waterfall-1", "banner", 3, "experiment-1");

    /**
     * Without a fail-fast response the QueueDispatcher waits for a queued response, so every post
     * that no test enqueued would block. Responses enqueued by a test, as in
     * failedPostsAreReported, are still served before this default.
     */
    @Before
    public void answerEveryPostThatNoTestQueuedWithOk() {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * takeRequest blocks until a request arrives, and requests come off in arrival order, so the
     * tests rely on the client's posts reaching the server in the order the callbacks were called.
     */
    private byte[] next(String path) throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(path, request.getPath());
        return request.getBody().readByteArray();
    }

    /**
     * Indices 0 to 6 pick the seven line-item callbacks in the order of their LineItemAction
     * numbers 1 to 7; any index above 5 falls to onLineItemCompleted.
     * lineItemCallbacksPostLineItemEvents depends on this order.
     */
    private void lineItem(int callback, Enums.UsageType usageType) {
        switch (callback) {
            case 0: client.onLineItemRequested("line-1", AdNetwork.UNITY_ADS, waterfall, "event-1", "unit-1", "app-1", usageType, "game-1"); break;
            case 1: client.onLineItemReceived("line-1", AdNetwork.UNITY_ADS, waterfall, "event-1", "unit-1", "app-1", usageType, "game-1"); break;
            case 2: client.onLineItemRequestFailed("line-1", AdNetwork.UNITY_ADS, waterfall, "event-1", "unit-1", "app-1", usageType, "game-1"); break;
            case 3: client.onLineItemShown("line-1", AdNetwork.UNITY_ADS, waterfall, "event-1", "unit-1", "app-1", usageType, "game-1"); break;
            case 4: client.onLineItemImpression("line-1", AdNetwork.UNITY_ADS, waterfall, "event-1", "unit-1", "app-1", usageType, "game-1"); break;
            case 5: client.onLineItemClicked("line-1", AdNetwork.UNITY_ADS, waterfall, "event-1", "unit-1", "app-1", usageType, "game-1"); break;
            default: client.onLineItemCompleted("line-1", AdNetwork.UNITY_ADS, waterfall, "event-1", "unit-1", "app-1", usageType, "game-1");
        }
    }

    @Test
    public void initializationCallbacksPostInitializationEvents() throws Exception {
        client.onInitializeCalled("event-1", "game-1");
        client.onInitializeSucceeded("event-2", "game-1");
        client.onInitializeFailed("event-3", null);

        InitializationEvent called = InitializationEvent.parseFrom(next("/api/v1/initializationevent"));
        assertEquals(InitializationAction.INITIALIZATION_ACTION_INITIALIZE_CALLED, called.getEventType());
        // The first argument of the initialization callbacks comes back as the event's app id, not
        // as an event id.
        assertEquals("event-1", called.getAppId());
        assertEquals("game-1", called.getGameId());
        assertEquals(sessionProvider.getSessionId(), called.getSessionId());
        assertEquals("install-1", called.getInstallationId());
        assertEquals("0.3.0", called.getSdkVersion());
        InitializationEvent succeeded = InitializationEvent.parseFrom(next("/api/v1/initializationevent"));
        assertEquals(InitializationAction.INITIALIZATION_ACTION_INITIALIZE_SUCCESS, succeeded.getEventType());
        // Each event must get its own non-empty uuid, so two events sent in a row never share one.
        assertTrue(!succeeded.getUuid().isEmpty() && !succeeded.getUuid().equals(called.getUuid()));
        InitializationEvent failed = InitializationEvent.parseFrom(next("/api/v1/initializationevent"));
        assertEquals(InitializationAction.INITIALIZATION_ACTION_INITIALIZE_FAILED, failed.getEventType());
        assertEquals("", failed.getGameId());
    }

    @Test
    public void adUnitCallbacksPostAdUnitEvents() throws Exception {
        client.onAdUnitConfigurationRequested("event-1", "unit-1", "request-1", "game-1");
        client.onAdUnitConfigurationRequestSucceeded("event-1", "unit-1", "request-1", "game-1");
        client.onAdUnitConfigurationRequestFailed("event-1", "unit-1", "request-1", "game-1");
        client.onAdUnitLoadCalled("event-1", "unit-1", "request-1", "game-1");
        client.onAdUnitShowCalled("event-1", "unit-1", "request-1", "game-1");

        // The five ad-unit callbacks above were called in the order of AdUnitAction numbers 1 to
        // 5, so event number n must carry action n.
        for (int action = 1; action <= 5; action++) {
            AdUnitEvent event = AdUnitEvent.parseFrom(next("/api/v1/adunitevent"));
            assertEquals(AdUnitAction.forNumber(action), event.getEventType());
            assertEquals("unit-1", event.getAdUnitId());
            assertEquals("request-1", event.getRequestId());
            assertEquals(sessionProvider.getSessionId(), event.getSessionId());
        }
    }

    @Test
    public void waterfallCallbacksPostWaterfallEvents() throws Exception {
        client.onWaterfallRequested(waterfall, "event-1", "unit-1", "app-1", "game-1");
        client.onWaterfallRequestFailed(waterfall, "event-1", "unit-1", "app-1", "game-1");

        for (int action = 1; action <= 2; action++) {
            WaterfallEvent event = WaterfallEvent.parseFrom(next("/api/v1/waterfallevent"));
            assertEquals(WaterfallAction.forNumber(action), event.getEventType());
            assertEquals("waterfall-1", event.getWaterfallId());
            assertEquals("banner", event.getAdUnitFormat());
            assertEquals(3, event.getWaterfallVersion());
            assertEquals("experiment-1", event.getExperimentId());
            assertEquals("app-1", event.getApplicationInstance());
        }
    }

    @Test
    public void lineItemCallbacksPostLineItemEvents() throws Exception {
        for (int callback = 0; callback < 7; callback++) {
            lineItem(callback, Enums.UsageType.USAGE_TYPE_TRADITIONAL);
        }

        for (int action = 1; action <= 7; action++) {
            LineItemEvent event = LineItemEvent.parseFrom(next("/api/v1/lineitemevent"));
            assertEquals(LineItemAction.forNumber(action), event.getEventType());
            assertEquals("line-1", event.getLineItemId());
            // The AdNetwork value travels as its enum name string, so UNITY_ADS becomes
            // "UNITY_ADS".
            assertEquals("UNITY_ADS", event.getAdNetworkId());
            assertEquals(UsageTypeEnum.USAGE_TYPE_TRADITIONAL, event.getUsageType());
            assertEquals("waterfall-1", event.getWaterfallId());
        }
    }

    @Test
    public void usageTypeIsMappedToTheEventsUsageType() throws Exception {
        lineItem(0, Enums.UsageType.USAGE_TYPE_HEADER_BIDDER);
        lineItem(0, Enums.UsageType.USAGE_TYPE_UNKNOWN);

        assertEquals(UsageTypeEnum.USAGE_TYPE_HEADER_BIDDER, LineItemEvent.parseFrom(next("/api/v1/lineitemevent")).getUsageType());
        assertEquals(UsageTypeEnum.USAGE_TYPE_UNKNOWN, LineItemEvent.parseFrom(next("/api/v1/lineitemevent")).getUsageType());
    }

    @Test
    public void failedPostsAreReported() throws Exception {
        // An enqueued 500 is served ahead of the fail-fast default, so only this one post fails.
        server.enqueue(new MockResponse().setResponseCode(500));
        client.onAdUnitLoadCalled("event-1", "unit-1", "request-1", "game-1");
        // The report lists app instance, unit instance, request id, URL, HTTP message and code.
        // For an ad-unit event the expected request-id position holds ZERO_UUID, not the
        // "request-1" passed to the callback.
        assertEquals("event-1 unit-1 " + ZERO_UUID + " " + baseUrl + "/api/v1/adunitevent Server Error 500", reporter.next());

        server.enqueue(new MockResponse().setResponseCode(503));
        client.onWaterfallRequested(waterfall, "event-1", "unit-1", "app-1", "game-1");
        // For a waterfall event the request-id position holds the waterfall id.
        assertEquals("event-1 unit-1 waterfall-1 " + baseUrl + "/api/v1/waterfallevent Server Error 503", reporter.next());

        // Once the server is shut down the post cannot connect, so the failure path without an
        // HTTP status is exercised.
        server.shutdown();
        client.onInitializeCalled("event-1", "game-1");
        String report = reporter.next();
        // Only the prefix up to the exception class is fixed, because the exception text after it
        // may vary. The test expects code 0 at the end, since no HTTP status arrived.
        assertTrue(report, report.startsWith("event-1 " + ZERO_UUID + " " + ZERO_UUID + " " + baseUrl + "/api/v1/initializationevent java.net.ConnectException"));
        assertTrue(report, report.endsWith(" 0"));
    }
}
