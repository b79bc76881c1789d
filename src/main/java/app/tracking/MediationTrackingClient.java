/*
 * Turns lifecycle callbacks for SDK initialization, ad units, waterfalls and line items into
 * protobuf tracking events and posts them over HTTP. Each listener callback only picks an action
 * constant and hands off to one of four send methods. Each send method fills a builder with the
 * platform, SDK version, a fresh random UUID, the installation id and the session id, then
 * enqueues a task on the shared TaskQueue. When the queue runs that task, the builder is built and
 * passed to the sender with a callback. Unsuccessful HTTP responses and transport exceptions are
 * routed to the ErrorReporter through reportFailure.
 */
package app.tracking;

import app.instantiation.AppConfig;
import app.mediation.sdk.session.SessionProvider;
import app.network.NetworkMapper;
import app.tracking.proto.EventAction.AdUnitAction;
import app.tracking.proto.EventAction.InitializationAction;
import app.tracking.proto.EventAction.LineItemAction;
import app.tracking.proto.EventAction.WaterfallAction;
import app.tracking.proto.ProtoCommon;
import app.tracking.proto.ProtoCommon.PlatformEnum;
import app.tracking.proto.event.AdUnitEvent;
import app.tracking.proto.event.InitializationEvent;
import app.tracking.proto.event.LineItemEvent;
import app.tracking.proto.event.WaterfallEvent;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.mediationadapter.AdNetwork;

import java.util.UUID;

import kotlin.Unit;
import okhttp3.Response;

public class MediationTrackingClient implements TrackingListener {

    /**
     * Declared as EventSender, but every sendRequest overload casts it to HttpEventSender. Any
     * other implementation makes each queued task throw ClassCastException when it runs.
     */
    public final EventSender sender;
    public final String baseUrl;
    /**
     * Queried through getSessionId when a send method is called. An event therefore carries the
     * session current at call time, even if it is delivered later.
     */
    public final SessionProvider sessionInfo;
    public final AppConfig appConfig;
    /**
     * Shared by all four send methods, and each tracking event becomes exactly one enqueued task.
     */
    public final TaskQueue taskQueue;
    /**
     * Receives an entry for every non-successful response and every send exception, through the
     * two reportFailure overloads.
     */
    public final ErrorReporter errorReporter;

    public MediationTrackingClient(String baseUrl, AppConfig appConfig, EventSender sender, ErrorReporter errorReporter,
        SessionProvider sessionInfo) {
        // Builds a new TaskQueue of its own. Use the six-argument constructor to share a queue
        // between clients or to inject one.
        this(baseUrl, appConfig, sender, errorReporter, sessionInfo, new TaskQueue());
    }

    public MediationTrackingClient(String baseUrl, AppConfig appConfig, EventSender sender, ErrorReporter errorReporter,
        SessionProvider sessionInfo, TaskQueue taskQueue) {
        // A null or empty baseUrl falls back to a built-in host. Any other value is used verbatim,
        // and each send method appends its endpoint path, which starts with a slash, directly
        // after it.
        this.baseUrl = baseUrl == null || baseUrl.isEmpty() ? "https://mediation-tracking.example" : baseUrl;
        this.appConfig = appConfig;
        this.sender = sender;
        this.errorReporter = errorReporter;
        this.sessionInfo = sessionInfo;
        this.taskQueue = taskQueue;
    }

    @Override
    public void onInitializeCalled(String eventId, String gameId) {
        // The eventId argument is passed into the appId parameter of sendInitializationEvent. It
        // therefore fills the event's app id field and becomes the applicationInstance in error
        // reports.
        sendInitializationEvent(eventId, InitializationAction.INITIALIZATION_ACTION_INITIALIZE_CALLED, gameId);
    }

    @Override
    public void onInitializeSucceeded(String eventId, String gameId) {
        sendInitializationEvent(eventId, InitializationAction.INITIALIZATION_ACTION_INITIALIZE_SUCCESS, gameId);
    }

    @Override
    public void onInitializeFailed(String eventId, String gameId) {
        sendInitializationEvent(eventId, InitializationAction.INITIALIZATION_ACTION_INITIALIZE_FAILED, gameId);
    }

    @Override
    public void onAdUnitConfigurationRequested(String eventId, String adUnitId,
        String requestId, String gameId) {
        // As with the initialization callbacks, eventId is passed as appId. requestId goes into a
        // protobuf setter without a null check, so it must not be null.
        sendAdUnitEvent(eventId, adUnitId, AdUnitAction.AD_UNIT_ACTION_CONFIGURATION_REQUESTED, requestId, gameId);
    }

    @Override
    public void onAdUnitConfigurationRequestSucceeded(String eventId, String adUnitId,
        String requestId, String gameId) {
        sendAdUnitEvent(eventId, adUnitId, AdUnitAction.AD_UNIT_ACTION_CONFIGURATION_REQUEST_SUCCESS, requestId, gameId);
    }

    @Override
    public void onAdUnitConfigurationRequestFailed(String eventId, String adUnitId,
        String requestId, String gameId) {
        sendAdUnitEvent(eventId, adUnitId, AdUnitAction.AD_UNIT_ACTION_CONFIGURATION_REQUEST_FAILED, requestId, gameId);
    }

    @Override
    public void onAdUnitLoadCalled(String eventId, String adUnitId,
        String requestId, String gameId) {
        // Load and show calls share the same ad unit endpoint and differ only in the action
        // constant.
        sendAdUnitEvent(eventId, adUnitId, AdUnitAction.AD_UNIT_ACTION_LOAD_CALLED, requestId, gameId);
    }

    @Override
    public void onAdUnitShowCalled(String eventId, String adUnitId, String requestId, String gameId) {
        sendAdUnitEvent(eventId, adUnitId, AdUnitAction.AD_UNIT_ACTION_SHOW_CALLED, requestId, gameId);
    }

    @Override
    public void onWaterfallRequested(
        WaterfallInfo waterfallInfo,
        String eventId,
        String adUnitId,
        String applicationInstance,
        String gameId) {
        // Both waterfall callbacks forward their arguments unchanged. Only the WaterfallAction
        // differs.
        sendWaterfallEvent(WaterfallAction.WATERFALL_ACTION_AD_REQUESTED, waterfallInfo, eventId, adUnitId, applicationInstance, gameId);
    }

    @Override
    public void onWaterfallRequestFailed(WaterfallInfo waterfallInfo, String eventId, String adUnitId, String applicationInstance, String gameId) {
        sendWaterfallEvent(WaterfallAction.WATERFALL_ACTION_AD_REQUEST_FAILED, waterfallInfo, eventId, adUnitId, applicationInstance, gameId);
    }

    /**
     * Every line item callback converts the AdNetwork to its string id through NetworkMapper
     * before sending, so sendLineItemEvent only ever receives the id.
     */
    @Override
    public void onLineItemRequested(
        String lineItemId,
        AdNetwork network,
        WaterfallInfo waterfallInfo,
        String eventId,
        String adUnitId,
        String applicationInstance,
        Enums.UsageType usageType,
        String gameId) {
        sendLineItemEvent(
            lineItemId,
            NetworkMapper.getAdNetworkId(network),
            LineItemAction.LINE_ITEM_ACTION_AD_REQUESTED,
            waterfallInfo,
            eventId,
            adUnitId,
            applicationInstance,
            usageType,
            gameId);
    }

    @Override
    public void onLineItemReceived(
        String lineItemId,
        AdNetwork network,
        WaterfallInfo waterfallInfo,
        String eventId,
        String adUnitId,
        String applicationInstance,
        Enums.UsageType usageType,
        String gameId) {
        sendLineItemEvent(
            lineItemId,
            NetworkMapper.getAdNetworkId(network),
            LineItemAction.LINE_ITEM_ACTION_AD_RECEIVED,
            waterfallInfo,
            eventId,
            adUnitId,
            applicationInstance,
            usageType,
            gameId);
    }

    @Override
    public void onLineItemRequestFailed(
        String lineItemId,
        AdNetwork network,
        WaterfallInfo waterfallInfo,
        String eventId,
        String adUnitId,
        String applicationInstance,
        Enums.UsageType usageType,
        String gameId) {
        sendLineItemEvent(
            lineItemId,
            NetworkMapper.getAdNetworkId(network),
            LineItemAction.LINE_ITEM_ACTION_AD_REQUEST_FAILED,
            waterfallInfo,
            eventId,
            adUnitId,
            applicationInstance,
            usageType,
            gameId);
    }

    @Override
    public void onLineItemShown(
        String lineItemId,
        AdNetwork network,
        WaterfallInfo waterfallInfo,
        String eventId,
        String adUnitId,
        String applicationInstance,
        Enums.UsageType usageType,
        String gameId) {
        sendLineItemEvent(
            lineItemId,
            NetworkMapper.getAdNetworkId(network),
            LineItemAction.LINE_ITEM_ACTION_AD_SHOWN,
            waterfallInfo,
            eventId,
            adUnitId,
            applicationInstance,
            usageType,
            gameId);
    }

    @Override
    public void onLineItemImpression(
        String lineItemId,
        AdNetwork network,
        WaterfallInfo waterfallInfo,
        String eventId,
        String adUnitId,
        String applicationInstance,
        Enums.UsageType usageType,
        String gameId) {
        // Impression, click and completion events use the same endpoint and fields as requests.
        // Only the LineItemAction separates them on the receiving side.
        sendLineItemEvent(
            lineItemId,
            NetworkMapper.getAdNetworkId(network),
            LineItemAction.LINE_ITEM_ACTION_IMPRESSION,
            waterfallInfo,
            eventId,
            adUnitId,
            applicationInstance,
            usageType,
            gameId);
    }

    @Override
    public void onLineItemClicked(
        String lineItemId,
        AdNetwork network,
        WaterfallInfo waterfallInfo,
        String eventId,
        String adUnitId,
        String applicationInstance,
        Enums.UsageType usageType,
        String gameId) {
        sendLineItemEvent(
            lineItemId,
            NetworkMapper.getAdNetworkId(network),
            LineItemAction.LINE_ITEM_ACTION_CLICK,
            waterfallInfo,
            eventId,
            adUnitId,
            applicationInstance,
            usageType,
            gameId);
    }

    @Override
    public void onLineItemCompleted(
        String lineItemId,
        AdNetwork network,
        WaterfallInfo waterfallInfo,
        String eventId,
        String adUnitId,
        String applicationInstance,
        Enums.UsageType usageType,
        String gameId) {
        sendLineItemEvent(
            lineItemId,
            NetworkMapper.getAdNetworkId(network),
            LineItemAction.LINE_ITEM_ACTION_COMPLETE,
            waterfallInfo,
            eventId,
            adUnitId,
            applicationInstance,
            usageType,
            gameId);
    }

    /**
     * Builds an initialization event and queues its delivery to the initialization endpoint.
     * Neither logging nor error reporting rethrows, so failures never reach the caller.
     */
    public final void sendInitializationEvent(String appId, InitializationAction eventType, String gameId) {
        String endpoint = "/api/v1/initializationevent";
        String url = baseUrl + endpoint;
        // All fields are evaluated now, on the caller's thread, including the random UUID and the
        // session id. Only build() is deferred until the queued task runs.
        InitializationEvent.Builder builder = InitializationEvent.getDefaultInstance()
                .toBuilder()
                .setAppId(appId)
                .setPlatform(PlatformEnum.PLATFORM_ANDROID)
                .setEventType(eventType)
                .setUuid(UUID.randomUUID().toString())
                .setSdkVersion(NetworkMapper.getSdkVersion())
                .setInstallationId(appConfig.installationId)
                .setSessionId(sessionInfo.getSessionId());

        // Generated protobuf string setters throw NullPointerException on null. For that reason
        // gameId is set only when present, and otherwise the field keeps its proto default.
        if (gameId != null) {
            builder.setGameId(gameId);
        }

        // The label is the action name joined to the full URL, for example
        // "INITIALIZATION_ACTION_INITIALIZE_CALLED - " plus baseUrl plus
        // "/api/v1/initializationevent". The lambda forwards the callback the queue gives it into
        // sendRequest.
        taskQueue.enqueue(task -> sendRequest(builder, url, task), eventType.name() + " - " + url, new EventSender.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                Logger.fine("App Tracking Event with appId: " + appId + ", eventType: " + eventType.name());
                // isSuccessful is false for any status outside 200 to 299, such as 404 or 503.
                // Those responses arrived but are still reported as failures.
                if (!response.isSuccessful()) {
                    // Initialization events have no ad unit or request, so the same constant
                    // string is passed for both of those report fields.
                    reportFailure(MediationTrackingClient.this, appId, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", url, response);
                }
                // Closed only after reportFailure has read the message and code, releasing the
                // OkHttp connection. It is closed on both the success and failure paths.
                response.close();
            }

            @Override
            public void onFailure(Exception exception) {
                Logger.fine("Failed to send App Tracking Event with appId: " + appId + ", eventType: " + eventType.name());
                // No Response exists on this path, so there is nothing to close. The exception's
                // text is reported with code 0.
                reportFailure(MediationTrackingClient.this, appId, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", url, exception);
            }
        });
    }

    /**
     * Same flow as sendInitializationEvent, aimed at the ad unit endpoint, with the ad unit id and
     * request id added to the event.
     */
    public final void sendAdUnitEvent(String appId, String adUnitId, AdUnitAction eventType, String requestId, String gameId) {
        String endpoint = "/api/v1/adunitevent";
        String url = baseUrl + endpoint;
        AdUnitEvent.Builder builder = AdUnitEvent.getDefaultInstance().toBuilder()
                .setAppId(appId)
                .setPlatform(PlatformEnum.PLATFORM_ANDROID)
                .setAdUnitId(adUnitId)
                .setEventType(eventType)
                .setUuid(UUID.randomUUID().toString())
                .setSdkVersion(NetworkMapper.getSdkVersion())
                .setInstallationId(appConfig.installationId)
                .setSessionId(sessionInfo.getSessionId())
                .setRequestId(requestId);

        if (gameId != null) {
            builder.setGameId(gameId);
        }

        taskQueue.enqueue(task -> sendRequest(builder, url, task), eventType.name() + " - " + url, new EventSender.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                Logger.fine("Ad Unit Tracking Event with adUnitId: " + adUnitId + ", eventType: " + eventType.name());
                if (!response.isSuccessful()) {
                    // The adUnitId fills the unit field of the report, and the request field gets
                    // the constant string, not the event's requestId.
                    reportFailure(MediationTrackingClient.this, appId, adUnitId, "00000000-0000-0000-0000-000000000000", url, response);
                }
                response.close();
            }

            @Override
            public void onFailure(Exception exception) {
                Logger.fine("Failed to send Ad Unit Tracking Event with adUnitId: " + adUnitId + ", eventType: " + eventType.name());
                reportFailure(MediationTrackingClient.this, appId, adUnitId, "00000000-0000-0000-0000-000000000000", url, exception);
            }
        });
    }

    /**
     * Sends a waterfall event. Unlike the init and ad unit events, it carries eventId and
     * applicationInstance as separate fields and has no appId.
     */
    public final void sendWaterfallEvent(
        WaterfallAction eventType,
        WaterfallInfo waterfallInfo,
        String eventId,
        String adUnitId,
        String applicationInstance,
        String gameId) {
        String endpoint = "/api/v1/waterfallevent";
        String url = baseUrl + endpoint;
        // Read once here for the builder and the log lines. The report calls below call
        // getWaterfallId again when the response arrives.
        String waterfallId = waterfallInfo.getWaterfallId();
        WaterfallEvent.Builder builder = WaterfallEvent.getDefaultInstance()
                .toBuilder()
                .setPlatform(PlatformEnum.PLATFORM_ANDROID)
                .setSdkVersion(NetworkMapper.getSdkVersion())
                .setUuid(UUID.randomUUID().toString())
                .setInstallationId(appConfig.installationId)
                .setEventId(eventId)
                .setAdUnitId(adUnitId)
                .setEventType(eventType)
                .setAdUnitFormat(waterfallInfo.getAdUnitFormat())
                .setWaterfallId(waterfallId)
                .setWaterfallVersion(waterfallInfo.getVersion())
                .setSessionId(sessionInfo.getSessionId())
                .setApplicationInstance(applicationInstance)
                .setExperimentId(waterfallInfo.getExperimentId());

        // Same null guard as the other send methods, because of the protobuf setters.
        if (gameId != null) {
            builder.setGameId(gameId);
        }

        taskQueue.enqueue(task -> sendRequest(builder, url, task), eventType.name() + " - " + url, new EventSender.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                Logger.fine("Waterfall Tracking Event: " + waterfallId + " adUnitId: " + adUnitId + " eventType: " + eventType.name());
                if (!response.isSuccessful()) {
                    // For waterfall and line item events, the report's applicationInstance slot
                    // receives eventId and its requestId slot receives the waterfall id.
                    reportFailure(MediationTrackingClient.this, eventId, adUnitId, waterfallInfo.getWaterfallId(), url, response);
                }
                response.close();
            }

            @Override
            public void onFailure(Exception exception) {
                Logger.fine("Failed to send Waterfall Tracking Event: " + waterfallId + " adUnitId: " + adUnitId + " eventType: " + eventType.name());
                reportFailure(MediationTrackingClient.this, eventId, adUnitId, waterfallInfo.getWaterfallId(), url, exception);
            }
        });
    }

    /**
     * Sends a line item event. It carries everything a waterfall event has plus the line item id,
     * the network id and a converted usage type.
     */
    public final void sendLineItemEvent(
        String lineItemId, String adNetworkId,
        LineItemAction eventType, WaterfallInfo waterfallInfo,
        String eventId, String adUnitId, String applicationInstance,
        Enums.UsageType usageType, String gameId) {
        String endpoint = "/api/v1/lineitemevent";
        String url = baseUrl + endpoint;
        String waterfallId = waterfallInfo.getWaterfallId();
        ProtoCommon.UsageTypeEnum eventUsageType;
        // The usage type is mapped by its position in the instantiation service enum
        switch (usageType.ordinal()) {
            case 1:
                eventUsageType = ProtoCommon.UsageTypeEnum.USAGE_TYPE_TRADITIONAL;
                break;
            case 2:
                eventUsageType = ProtoCommon.UsageTypeEnum.USAGE_TYPE_HEADER_BIDDER;
                break;
            default:
                eventUsageType = ProtoCommon.UsageTypeEnum.USAGE_TYPE_UNKNOWN;
        }
        // Every field except gameId goes through a protobuf setter unguarded. lineItemId,
        // adNetworkId, eventId, adUnitId, applicationInstance and every string taken from
        // waterfallInfo must therefore be non-null.
        LineItemEvent.Builder builder = LineItemEvent.getDefaultInstance().toBuilder()
                .setPlatform(PlatformEnum.PLATFORM_ANDROID)
                .setSdkVersion(NetworkMapper.getSdkVersion())
                .setUuid(UUID.randomUUID().toString())
                .setInstallationId(appConfig.installationId)
                .setEventId(eventId)
                .setAdUnitId(adUnitId)
                .setLineItemId(lineItemId)
                .setAdNetworkId(adNetworkId)
                .setEventType(eventType)
                .setAdUnitFormat(waterfallInfo.getAdUnitFormat())
                .setWaterfallId(waterfallId)
                .setWaterfallVersion(waterfallInfo.getVersion())
                .setSessionId(sessionInfo.getSessionId())
                .setApplicationInstance(applicationInstance)
                .setUsageType(eventUsageType)
                .setExperimentId(waterfallInfo.getExperimentId());

        if (gameId != null) {
            builder.setGameId(gameId);
        }

        // The label uses the line item action, for example "LINE_ITEM_ACTION_CLICK - " plus the
        // full line item URL.
        taskQueue.enqueue(task -> sendRequest(builder, url, task), eventType.name() + " - " + url, new EventSender.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                // Logs the network id along with the waterfall and ad unit so that one line item
                // attempt can be told apart from another.
                Logger.fine("Line Item Tracking Event: " + waterfallId + " adUnitId: " + adUnitId + " adNetworkId: " + adNetworkId + " eventType: " + eventType.name());
                if (!response.isSuccessful()) {
                    reportFailure(MediationTrackingClient.this, eventId, adUnitId, waterfallInfo.getWaterfallId(), url, response);
                }
                response.close();
            }

            @Override
            public void onFailure(Exception exception) {
                Logger.fine("Failed to send Line Item Tracking Event: " + waterfallId + " adUnitId: " + adUnitId + " adNetworkId: " + adNetworkId + " eventType: " + eventType.name());
                reportFailure(MediationTrackingClient.this, eventId, adUnitId, waterfallInfo.getWaterfallId(), url, exception);
            }
        });
    }

    /**
     * The builder is turned into a message only here, when the queue runs the task. Returning
     * Unit.INSTANCE lets the lambda passed to enqueue produce a Kotlin Unit value.
     */
    private Unit sendRequest(InitializationEvent.Builder builder, String url, EventSender.ResponseCallback callback) {
        ((HttpEventSender) sender).send(builder.build(), url, callback);
        return Unit.INSTANCE;
    }

    /**
     * Same as the initialization overload. The compile-time builder type picks the overload, and
     * each overload builds its own message type.
     */
    private Unit sendRequest(AdUnitEvent.Builder builder, String url, EventSender.ResponseCallback callback) {
        ((HttpEventSender) sender).send(builder.build(), url, callback);
        return Unit.INSTANCE;
    }

    /**
     * Waterfall overload, identical in shape to the others.
     */
    private Unit sendRequest(WaterfallEvent.Builder builder, String url, EventSender.ResponseCallback callback) {
        ((HttpEventSender) sender).send(builder.build(), url, callback);
        return Unit.INSTANCE;
    }

    /**
     * Line item overload, identical in shape to the others.
     */
    private Unit sendRequest(LineItemEvent.Builder builder, String url, EventSender.ResponseCallback callback) {
        ((HttpEventSender) sender).send(builder.build(), url, callback);
        return Unit.INSTANCE;
    }

    /**
     * Used when a send throws before any response arrives. It reports exception.toString() with
     * code 0, so a timeout, for example, shows as its exception text and 0.
     */
    public static void reportFailure(MediationTrackingClient client, String applicationInstance, String unitInstance, String requestId, String atlasUrl, Exception exception) {
        client.errorReporter.report(applicationInstance, unitInstance,
            requestId, atlasUrl, exception.toString(), 0);
    }

    /**
     * Used when a response arrived but was not successful. It reports the HTTP status message and
     * code, for example a 503 with its reason phrase. It must run before the response is closed.
     */
    public static void reportFailure(MediationTrackingClient client, String applicationInstance, String unitInstance, String requestId, String atlasUrl, Response response) {
        client.errorReporter.report(applicationInstance, unitInstance,
            requestId, atlasUrl, response.message(), response.code());
    }
}
