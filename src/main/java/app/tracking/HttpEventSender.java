/*
 * Serializes a protobuf message, posts it as application/x-protobuf and blocks until the server
 * answers. It then calls exactly one callback method. post is shared with TrackingHttpClient,
 * which subclasses this class.
 */
package app.tracking;

import com.google.protobuf.MessageLite;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts protobuf messages with OkHttp and answers the given callback with the outcome.
 */
public class HttpEventSender implements EventSender {

    private static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");

    /**
     * Public, so subclasses and callers derive per-call clients from it.
     */
    public final OkHttpClient client;

    public HttpEventSender(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Waits for the answer, so the posts of one TaskQueue go out in the order they were queued.
     */
    public void send(MessageLite message, String url, ResponseCallback callback) {
        Response response;
        try {
            // Every status code, including errors, goes to onResponse. Only IOExceptions from the
            // call reach onFailure.
            response = client.newCall(post(message, url)).execute();
        } catch (IOException exception) {
            callback.onFailure(exception);
            return;
        }
        // Called outside the try block, so an exception thrown by the callback is not reported to
        // onFailure.
        callback.onResponse(response);
    }

    protected static Request post(MessageLite message, String url) {
        // The message is serialized once with toByteArray when the request is built.
        return new Request.Builder().url(url).post(RequestBody.create(message.toByteArray(), PROTOBUF)).build();
    }
}
