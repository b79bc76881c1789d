/*
 * Receives the tracked steps of a mediation session: initialization, ad unit configuration and
 * calls, waterfall requests and the lifecycle of each line item. Every method starts with an event
 * id and ends with the game id. The other arguments grow with the scope of the step. Initialize
 * steps add nothing more. Ad unit steps add the ad unit and a request id. Waterfall and line item
 * steps carry the waterfall info and the application instance instead of a request id.
 */
package app.tracking;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdNetwork;

/**
 * Told of each initialization, ad unit, waterfall and line item step that is tracked.
 */
public interface TrackingListener {

    /**
     * Initialize steps identify only the event and the game.
     */
    void onInitializeCalled(String eventId, String gameId);

    void onInitializeSucceeded(String eventId, String gameId);

    void onInitializeFailed(String eventId, String gameId);

    /**
     * Configuration request steps tie the ad unit to the request id that groups them.
     */
    void onAdUnitConfigurationRequested(String eventId, String adUnitId, String requestId, String gameId);

    void onAdUnitConfigurationRequestSucceeded(String eventId, String adUnitId, String requestId, String gameId);

    void onAdUnitConfigurationRequestFailed(String eventId, String adUnitId, String requestId, String gameId);

    /**
     * Load and show calls carry the same ids as the configuration steps.
     */
    void onAdUnitLoadCalled(String eventId, String adUnitId, String requestId, String gameId);

    void onAdUnitShowCalled(String eventId, String adUnitId, String requestId, String gameId);

    /**
     * Waterfall steps name the waterfall through WaterfallInfo and the application instance.
     */
    void onWaterfallRequested(WaterfallInfo waterfallInfo, String eventId, String adUnitId, String applicationInstance,
                              String gameId);

    void onWaterfallRequestFailed(WaterfallInfo waterfallInfo, String eventId, String adUnitId,
                                  String applicationInstance, String gameId);

    /**
     * Line item steps add the line item id, its ad network and a usage type to the waterfall
     * arguments.
     */
    void onLineItemRequested(String lineItemId, AdNetwork network, WaterfallInfo waterfallInfo, String eventId,
                             String adUnitId, String applicationInstance, Enums.UsageType usageType, String gameId);

    void onLineItemReceived(String lineItemId, AdNetwork network, WaterfallInfo waterfallInfo, String eventId,
                            String adUnitId, String applicationInstance, Enums.UsageType usageType, String gameId);

    void onLineItemRequestFailed(String lineItemId, AdNetwork network, WaterfallInfo waterfallInfo, String eventId,
                                 String adUnitId, String applicationInstance, Enums.UsageType usageType, String gameId);

    /**
     * Shown, impression, clicked and completed take the same arguments as the request steps, so
     * one line item can be followed through all of them.
     */
    void onLineItemShown(String lineItemId, AdNetwork network, WaterfallInfo waterfallInfo, String eventId,
                         String adUnitId, String applicationInstance, Enums.UsageType usageType, String gameId);

    void onLineItemImpression(String lineItemId, AdNetwork network, WaterfallInfo waterfallInfo, String eventId,
                              String adUnitId, String applicationInstance, Enums.UsageType usageType, String gameId);

    void onLineItemClicked(String lineItemId, AdNetwork network, WaterfallInfo waterfallInfo, String eventId,
                           String adUnitId, String applicationInstance, Enums.UsageType usageType, String gameId);

    void onLineItemCompleted(String lineItemId, AdNetwork network, WaterfallInfo waterfallInfo, String eventId,
                             String adUnitId, String applicationInstance, Enums.UsageType usageType, String gameId);
}
