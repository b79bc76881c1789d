/*
 * Builds protobuf requests for a remote instantiation service, sends them through the injected
 * HTTP client and parses the protobuf reply. requestConfiguration puts app, session, consent,
 * advertising-ID, device, adapter and installation data into a waterfall request.
 * requestInitialization sends only app, session, consent and installation data. Both map consent
 * through toPermissionStatus, report caught failures to the error reporter and end by throwing
 * IOException when no parsed response is returned. Only the waterfall path uses the shared retry
 * tracker: it waits out an exponential delay per game and ad unit before sending, records an
 * attempt on HTTP 404 and clears the key once a response passes the status check.
 */
package app.instantiation;

import app.retry.RetryBackoffTracker;
import app.mediation.sdk.advertising.AdvertisingIdProvider;
import app.mediation.sdk.session.DeviceInfo;
import app.mediation.sdk.session.SessionProvider;
import app.tracking.ErrorReporter;
import app.tracking.EventSender;
import app.mediation.sdk.tracking.TrackingHttpClient;

import com.google.protobuf.InvalidProtocolBufferException;
import com.unity3d.mediation.ConsentStatus;
import com.unity3d.mediation.DataPrivacyLaw;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import okhttp3.Response;

/**
 * Implementation of {@link InstantiationService}. Sends the waterfall and initialize requests of the instantiation
 * service.
 */
public class InstantiationServiceClient implements InstantiationService {

    /**
     * @param httpClient Wrapped client for the http requests.
     * @param session Holds the session identifier.
     * @param analytics Reports failed requests.
     * @param advertisingIdProvider The advertising identifier provider.
     * @param deviceInfoProvider Provides the device and platform information.
     * @param retryTracker Tracks failed attempts for the retry backoff.
     */
    public InstantiationServiceClient(String gameId,
                               EventSender httpClient,
                               AppConfig session,
                               ErrorReporter analytics,
                               AdvertisingIdProvider advertisingIdProvider,
                               SessionProvider deviceInfoProvider,
                               RetryBackoffTracker retryTracker) {
        // Both request methods read these final fields. The retry tracker is passed in, so any
        // other holder of the same instance shares its backoff state.
        this.httpClient = httpClient;
        this.session = session;
        this.analytics = analytics;
        this.advertisingIdProvider = advertisingIdProvider;
        this.deviceInfoProvider = deviceInfoProvider;
        this.retryTracker = retryTracker;
    }

    /**
     * Returns the parsed waterfall response only on the success path. Each caught failure ends in
     * the IOException at the bottom, with the caught exception's text appended to
     * exceptionMessage; interruption appends nothing.
     */
    @Override
    public Sdk.ConfigurationResponse requestConfiguration(String gameId,
                                                          String adUnitId,
                                                          String networkFilter,
                                                          ArrayList<AdapterConfig> adapterConfig,
                                                          Map<DataPrivacyLaw, ConsentStatus> allConsentStatusesByLaw,
                                                          boolean isLimitAdTrackingEnabled,
                                                          String installationId) throws IOException {
        // The base URL is built on each call and used both for the endpoint path and as the prefix
        // of the retry key.
        final String INSTANTIATION_SERVICE_URL_BETA = String.format("https://config-service.example/v%s", "1");
        String urlString = INSTANTIATION_SERVICE_URL_BETA + "/waterfall";

        String exceptionMessage = "Request to " + urlString + " failed due to ";
        // Declared outside the try so the catch blocks can read the status code and the finally
        // block can close the response.
        Response adResult = null;

        // Build the platform information object.
        Sdk.ConfigurationRequest.PlatformInformation platformInformation = Sdk.ConfigurationRequest.PlatformInformation.newBuilder()
                .setAndroidInformation(Sdk.ConfigurationRequest.PlatformInformation.AndroidInformation.newBuilder()
                        .setUsesClearTextTraffic(deviceInfoProvider.usesClearTextTraffic()).build()).build();

        // Begin the instantiation service request.
        Sdk.ConfigurationRequest.Builder requestBuilder = Sdk.ConfigurationRequest.newBuilder()
                .setAppId(gameId)
                .setPlatform(Enums.Platform.ANDROID)
                .setSessionId(session.sessionId)
                .setSdkVersion("0.3.0");

        // Set the relevant information for each consent law.
        ConsentStatus ccpaStatus = allConsentStatusesByLaw.get(DataPrivacyLaw.CCPA);
        // Map.get returns null for a law missing from the map, and toPermissionStatus turns null
        // into PERMISSION_STATUS_UNKNOWN, so absent laws are sent as unknown.
        ConsentStatus gdprStatus = allConsentStatusesByLaw.get(DataPrivacyLaw.GDPR);
        ConsentStatus piplAdPersonalizationStatus = allConsentStatusesByLaw.get(DataPrivacyLaw.PIPLAdPersonalization);
        ConsentStatus piplDataTransportStatus = allConsentStatusesByLaw.get(DataPrivacyLaw.PIPLDataTransport);

        Sdk.ConfigurationRequest.PrivacyInformation.LawConsent.Builder lawConsentBuilder = Sdk.ConfigurationRequest.PrivacyInformation.LawConsent.newBuilder()
                .setCcpa(toPermissionStatus(ccpaStatus))
                .setGdpr(toPermissionStatus(gdprStatus))
                .setPiplPersonalization(toPermissionStatus(piplAdPersonalizationStatus))
                .setPiplSharingOutsideChina(toPermissionStatus(piplDataTransportStatus));

        // Check if there is an advertising ID and we have tracking enabled.
        String deviceAdvertisingId = advertisingIdProvider.getAdvertisingId();
        Sdk.ConfigurationRequest.PrivacyInformation.Builder privacyInformationBuilder = Sdk.ConfigurationRequest.PrivacyInformation.newBuilder()
                .setLawConsent(lawConsentBuilder.build());
        // Only send the advertising identifier if we have one and limit tracking is disabled.
        if (deviceAdvertisingId != null && !isLimitAdTrackingEnabled) {
            privacyInformationBuilder.setIfa(deviceAdvertisingId);
        }

        // Add the adUnitId and privacy information to the request.
        requestBuilder.setAdUnitId(adUnitId)
                .setPrivacyInformation(privacyInformationBuilder.build());

        DeviceInfo deviceInfo = deviceInfoProvider.getDeviceInfo();

        // Map the connectivity type and device type onto the request enums by ordinal.
        int connectivityOrdinal = deviceInfo.deviceConnectivityType.ordinal();
        // Ordinal 0 maps to cellular, 1 to wifi and any other value to unknown. The result depends
        // on the declaration order of the connectivity enum, so reordering its constants changes
        // what is sent.
        Enums.NetworkType networkType = connectivityOrdinal != 0
                ? connectivityOrdinal != 1 ? Enums.NetworkType.NETWORK_TYPE_UNKNOWN : Enums.NetworkType.NETWORK_TYPE_WIFI
                : Enums.NetworkType.NETWORK_TYPE_CELLULAR;
        int deviceTypeOrdinal = deviceInfo.deviceType.ordinal();
        // Ordinal 0 maps to phone, 1 to tablet, 2 to TV and anything else to unknown; for example,
        // ordinal 3 fails all three checks and becomes DEVICE_TYPE_UNKNOWN.
        Enums.DeviceType deviceType = deviceTypeOrdinal != 0
                ? deviceTypeOrdinal != 1
                ? deviceTypeOrdinal != 2 ? Enums.DeviceType.DEVICE_TYPE_UNKNOWN : Enums.DeviceType.DEVICE_TYPE_TV
                : Enums.DeviceType.DEVICE_TYPE_TABLET
                : Enums.DeviceType.DEVICE_TYPE_PHONE;

        // Add the device information to the request.
        Sdk.ConfigurationRequest.DeviceInformation deviceInformation = Sdk.ConfigurationRequest.DeviceInformation.newBuilder()
                .setMake(deviceInfo.make)
                .setModel(deviceInfo.model)
                .setApiLevel(String.valueOf(deviceInfo.apiLevel))
                .setOsVersion(deviceInfo.osVersion)
                .setNetworkType(networkType)
                .setDisplayHeightPx(deviceInfo.displayHeightPx)
                .setDisplayWidthPx(deviceInfo.displayWidthPx)
                .setUserAgent(deviceInfo.userAgent)
                .setLanguage(deviceInfo.language)
                .setDeviceType(deviceType)
                .build();

        // Add the device information and the platform information to the request.
        requestBuilder.setDeviceInformation(deviceInformation)
                .setPlatformInformation(platformInformation);

        // Only add the bundle ID when it is set to a non-null and non-empty value.
        if (networkFilter != null && !networkFilter.isEmpty()) {
            // networkFilter is sent in the bundle ID field. An empty string is treated like null
            // and leaves the field unset.
            requestBuilder.setBundleId(networkFilter);
        }
        // Add the configuration of each ad network adapter to the request.
        if (adapterConfig != null) {
            // A null adapterConfig list leaves adapter configs out of the request, and an empty
            // list adds none.
            List<Sdk.ConfigurationRequest.AdapterConfiguration> allAdapterConfigurations = new ArrayList<>();
            for (AdapterConfig config : adapterConfig) {
                // One AdapterConfiguration is built per entry, in list order, copying the name,
                // both versions, the token and every extras entry.
                Sdk.ConfigurationRequest.AdapterConfiguration adapterConfiguration = Sdk.ConfigurationRequest.AdapterConfiguration.newBuilder()
                        .setAdnetworkName(config.adNetworkName)
                        .setAdNetworkSdkVersion(config.sdkVersion)
                        .setAdNetworkAdapterVersion(config.adapterVersion)
                        .setToken(config.token)
                        .putAllExtra(config.extras)
                        .build();
                allAdapterConfigurations.add(adapterConfiguration);
            }
            requestBuilder.addAllAdapterConfigs(allAdapterConfigurations);
        }
        // Add the installation ID to the request if it's not null.
        if (installationId != null) {
            requestBuilder.setInstallationId(installationId);
        }

        // Build the final request object.
        Sdk.ConfigurationRequest request = requestBuilder.build();

        // The key combines the base URL, gameId and adUnitId, so each game and ad unit pair has
        // its own backoff history. requestInitialization never touches it.
        String retryKey = INSTANTIATION_SERVICE_URL_BETA + gameId + adUnitId;
        // Exponential backoff: 2^attempts seconds, at most 30, minus the time passed since the last attempt.
        long delay;
        // Locking on the tracker uses the same monitor as its synchronized recordAttempt and
        // reset, so the count and timestamp are read without a concurrent update in between. The
        // lock is released before the sleep, so other loads are not blocked while this one waits.
        synchronized (retryTracker) {
            Pair<Integer, Long> attempts = retryTracker.attemptsByKey.get(retryKey);
            if (attempts == null) {
                delay = 0L;
            } else {
                int attemptCount = attempts.getFirst();
                // Example: after 3 recorded attempts the wait is 2^3 = 8 s = 8000 ms, and if the
                // last attempt was 2500 ms ago the delay is 5500 ms. From 5 attempts on, 2^5 = 32
                // is capped at 30 s. Once more time has passed than the wait, Math.max clamps the
                // delay to 0.
                delay = Math.max(0L,
                        TimeUnit.SECONDS.toMillis(Math.min((long) Math.pow(2.0, attemptCount), 30L))
                        - (System.currentTimeMillis() - attempts.getSecond()));
            }
        }
        try {
            // Only a positive delay is logged. Thread.sleep(0) returns without waiting, so the
            // no-backoff case needs no separate branch.
            if (delay > 0) {
                Logger.info("Load for " + adUnitId + " has been queued with a " + delay + " ms delay.");
            }
            // Sleep before making the request if we have a delay, otherwise don't sleep at all.
            Thread.sleep(delay);
            // The EventSender field is cast to TrackingHttpClient, so any other implementation
            // fails here with a ClassCastException that none of the catch blocks handle.
            adResult = ((TrackingHttpClient) httpClient).execute(request, urlString, 3, 10000L);
            if (adResult != null) {
                // An error status with a body becomes an IOException carrying the code and body
                // text. The IOException handler below catches it, reports the code and records a
                // backoff attempt when the code is 404.
                if (!adResult.isSuccessful() && adResult.body() != null) {
                    throw new IOException(String.format("Instantiation Service configuration request failed with http status code %s and server response: %s", adResult.code(), adResult.body().string()));
                }
                // No api errors occurred, reset the retry backoff tracker.
                retryTracker.reset(retryKey);
                // The tracker is cleared before parsing, so a body that fails to parse still
                // leaves the key reset. The finally block closes the response after the bytes are
                // read.
                return Sdk.ConfigurationResponse.parseFrom(adResult.body().bytes());
            } else {
                // A null response is reported with status code 0 and records no backoff attempt.
                throw new IOException("Configuration http response was null.");
            }
        } catch (InterruptedException exception) {
            // After interruption no request failure is reported, and the method still ends with
            // the generic IOException below.
            Logger.severe("Instantiation Service thread was interrupted ", exception);
            // Set the interrupted flag.
            Thread.currentThread().interrupt();
        } catch (InvalidProtocolBufferException e) {
            // This catch must stay before the IOException catch because
            // InvalidProtocolBufferException is a subclass of IOException; in the other order the
            // code would not compile. Parse errors are reported as invalid responses, not as
            // request failures.
            exceptionMessage += e;
            analytics.reportInvalidResponse(gameId, adUnitId);
        } catch (IOException e) {
            exceptionMessage += e;
            if (adResult != null) {
                analytics.reportRequestFailure(gameId, adUnitId, urlString, adResult.code());
                // Failed request, record the backoff attempt.
                if (adResult.code() == 404) {
                    // Only a 404 grows the backoff. Other error codes are reported but leave the
                    // retry history unchanged, so they do not delay the next load.
                    retryTracker.recordAttempt(retryKey);
                }
            } else {
                analytics.reportRequestFailure(gameId, adUnitId, urlString, 0);
            }
        } finally {
            // Runs on every path, including the successful return, after the body bytes have
            // already been consumed.
            if (adResult != null) {
                adResult.close();
            }
        }
        // Reached only after a caught exception, so the message always names the URL.
        throw new IOException(exceptionMessage);
    }

    /**
     * Sends the initialize request without the backoff delay or any retry-tracker updates.
     * Failures are reported and rethrown as in requestConfiguration.
     */
    @Override
    public Sdk.InitializationResponse requestInitialization(
            String gameId,
            String installationId,
            Map<DataPrivacyLaw, ConsentStatus> allConsentStatusesByLaw) throws IOException {
        final String INSTANTIATION_SERVICE_URL_BETA = String.format("https://config-service.example/v%s", "1");
        String urlString = INSTANTIATION_SERVICE_URL_BETA + "/initialize";

        String exceptionMessage = "Request to " + urlString + " failed due to ";

        // Unlike the waterfall request, this one carries no ad unit, device, platform,
        // advertising-ID or adapter data.
        Sdk.InitializationRequest.Builder requestBuilder = Sdk.InitializationRequest.newBuilder()
                .setAppId(gameId)
                .setPlatform(Enums.Platform.ANDROID)
                .setSessionId(session.sessionId)
                .setSdkVersion("0.3.0");

        // Set the relevant information for each consent law.
        ConsentStatus ccpaStatus = allConsentStatusesByLaw.get(DataPrivacyLaw.CCPA);
        ConsentStatus gdprStatus = allConsentStatusesByLaw.get(DataPrivacyLaw.GDPR);
        ConsentStatus piplAdPersonalizationStatus = allConsentStatusesByLaw.get(DataPrivacyLaw.PIPLAdPersonalization);
        ConsentStatus piplDataTransportStatus = allConsentStatusesByLaw.get(DataPrivacyLaw.PIPLDataTransport);


        // Consent mapping matches requestConfiguration, so laws absent from the map are sent as
        // unknown.
        Sdk.InitializationRequest.PrivacyInformation.LawConsent.Builder lawConsentBuilder = Sdk.InitializationRequest.PrivacyInformation.LawConsent.newBuilder()
                .setCcpa(toPermissionStatus(ccpaStatus))
                .setGdpr(toPermissionStatus(gdprStatus))
                .setPiplPersonalization(toPermissionStatus(piplAdPersonalizationStatus))
                .setPiplSharingOutsideChina(toPermissionStatus(piplDataTransportStatus));

        Sdk.InitializationRequest.PrivacyInformation.Builder privacyInformationBuilder = Sdk.InitializationRequest.PrivacyInformation.newBuilder()
                .setLawConsent(lawConsentBuilder.build());

        requestBuilder.setPrivacyInformation(privacyInformationBuilder.build());

        // Add the installation ID to the request if it's not null.
        if (installationId != null) {
            requestBuilder.setInstallationId(installationId);
        }

        Response adResult = null;
        try {
            // The cast and arguments match the waterfall call. An error status with a body becomes
            // an IOException handled by the catch below.
            adResult = ((TrackingHttpClient) httpClient).execute(requestBuilder.build(), urlString, 3, 10000L);
            if (adResult != null) {
                if (!adResult.isSuccessful() && adResult.body() != null) {
                    throw new IOException(String.format("Instantiation Service initialization request failed with http status code %s and server response: %s",adResult.code(), adResult.body().string()));
                }
                return Sdk.InitializationResponse.parseFrom(adResult.body().bytes());
            } else {
                throw new IOException("Configuration http response was null.");
            }
        } catch (InvalidProtocolBufferException e) {
            exceptionMessage += e;
            // This request has no ad unit, so ZERO_UUID is passed where the waterfall path passes
            // adUnitId.
            analytics.reportInvalidResponse(gameId, ZERO_UUID);
        } catch (IOException e) {
            exceptionMessage += e;
            if (adResult != null) {
                analytics.reportRequestFailure(gameId, ZERO_UUID, urlString, adResult.code());
            } else {
                analytics.reportRequestFailure(gameId, ZERO_UUID, urlString, 0);
            }
        } finally {
            if (adResult != null) {
                adResult.close();
            }
        }
        throw new IOException(exceptionMessage);
    }

    /**
     * Helper method to convert internal ConsentStatus to Permission Status.
     * ordinal 1 -> PERMISSION_STATUS_GIVEN
     * ordinal 2 -> PERMISSION_STATUS_REFUSED
     * null or any other ordinal -> PERMISSION_STATUS_UNKNOWN
     *
     * @param consentStatus ConsentStatus
     * @return PermissionStatus
     */
    public final Enums.PermissionStatus toPermissionStatus(ConsentStatus consentStatus) {
        // Null also maps to unknown, so callers can pass Map.get results directly.
        if(consentStatus != null)   {
            // Switching on ordinal ties the result to the declaration order of ConsentStatus.
            // Ordinal 0 and any value from 3 up fall to unknown.
            switch (consentStatus.ordinal()) {
                case 1:
                    return Enums.PermissionStatus.PERMISSION_STATUS_GIVEN;
                case 2:
                    return Enums.PermissionStatus.PERMISSION_STATUS_REFUSED;
                default:
                    return Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN;
            }
        }
        return Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN;
    }

    /**
     * Passed as the ad unit argument in every error report from requestInitialization.
     */
    private static final String ZERO_UUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Supplies the sessionId copied into both request types.
     */
    public final AppConfig session;

    /**
     * Queried only by requestConfiguration, for the IFA field.
     */
    public final AdvertisingIdProvider advertisingIdProvider;

    /**
     * Receives invalid-response and request-failure reports from both methods. It is not called on
     * success or interruption.
     */
    public final ErrorReporter analytics;

    /**
     * Read under its own lock in requestConfiguration and updated only through its synchronized
     * methods.
     */
    public final RetryBackoffTracker retryTracker;

    /**
     * Declared as EventSender, but both methods cast it to TrackingHttpClient before use.
     */
    public final EventSender httpClient;

    /**
     * Supplies the cleartext-traffic flag and DeviceInfo, used only by waterfall requests.
     */
    public final SessionProvider deviceInfoProvider;
}
