/*
 * Turns request failures into SEVERE log lines with no throwable attached. The text names the
 * game, ad unit or instances, the URL and the status code.
 */
package app.tracking;

import com.unity3d.mediation.logger.Logger;

/**
 * Reports failed requests and events; each report is written to the Logger.
 */
public class ErrorReporter {

    public void reportInvalidResponse(String gameId, String adUnitId) {
        Logger.severe("Invalid response for game " + gameId + ", ad unit " + adUnitId, null);
    }

    /**
     * code is the HTTP status the caller passes in.
     */
    public void reportRequestFailure(String gameId, String adUnitId, String url, int code) {
        Logger.severe("Request to " + url + " failed with status " + code + " for game " + gameId + ", ad unit " + adUnitId, null);
    }

    /**
     * Takes the application and unit instances and a request id instead of the game and ad unit,
     * and adds the message in parentheses.
     */
    public void report(String applicationInstance, String unitInstance, String requestId, String url, String message,
                       int code) {
        Logger.severe("Request to " + url + " failed with status " + code + " (" + message + ") for "
                + applicationInstance + ", " + unitInstance + ", request " + requestId, null);
    }
}
