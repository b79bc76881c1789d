/*
 * Holds the callback type through which senders report each outcome: a response, or the exception
 * that stopped the call.
 */
package app.tracking;

import okhttp3.Response;

/**
 * Sends events and requests; the outcome of each comes back through a {@link ResponseCallback}.
 */
public interface EventSender {

    interface ResponseCallback {
        void onResponse(Response response);

        /**
         * Receives the exception when no response arrived.
         */
        void onFailure(Exception exception);
    }
}
