/*
 * Adds a blocking, retrying post to HttpEventSender, reusing its client and its protobuf request
 * builder. Each attempt runs on a copy of the client with a per-call timeout.
 */
package app.mediation.sdk.tracking;

import app.tracking.HttpEventSender;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * An {@link HttpEventSender} that can also post and wait for the answer.
 */
public class TrackingHttpClient extends HttpEventSender {

    public TrackingHttpClient(OkHttpClient client) {
        super(client);
    }

    /**
     * Posts the message, trying again on IOException up to the given number of attempts, each
     * limited to timeoutMs. The last IOException is thrown when every attempt failed.
     */
    public Response execute(MessageLite message, String url, int attempts, long timeoutMs) throws IOException {
        // newBuilder derives a client that shares the base client's connection pool. callTimeout
        // bounds a whole attempt, from connecting to reading the body.
        OkHttpClient timed = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
        // Thrown as is when attempts is zero or negative, since the loop then never runs.
        IOException failure = new IOException("No attempt was made to post to " + url);
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                // Any HTTP status returns at once without a retry. Only IOExceptions retry; with
                // attempts 3, up to three calls are made.
                return timed.newCall(post(message, url)).execute();
            } catch (IOException exception) {
                failure = exception;
            }
        }
        throw failure;
    }
}
