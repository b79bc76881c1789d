/*
 * Turns ErrorReporter calls into space-separated strings in a blocking queue, so a test can wait
 * for a report that may arrive from another thread.
 */
package app.tracking;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Keeps each report as one line, so a test can wait for it and compare it. */
public class RecordingErrorReporter extends ErrorReporter {

    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

    @Override
    public void reportInvalidResponse(String gameId, String adUnitId) {
        reports.add("invalid " + gameId + " " + adUnitId);
    }

    @Override
    public void reportRequestFailure(String gameId, String adUnitId, String url, int code) {
        reports.add("failure " + gameId + " " + adUnitId + " " + url + " " + code);
    }

    @Override
    public void report(String applicationInstance, String unitInstance, String requestId, String url, String message, int code) {
        // The fields appear in parameter order with no prefix; MediationTrackingClientTest builds
        // its expected strings in this same order.
        reports.add(applicationInstance + " " + unitInstance + " " + requestId + " " + url + " " + message + " " + code);
    }

    /**
     * Returns null after ten seconds with no report, so a missing report fails the caller's
     * assertEquals instead of hanging the test.
     */
    public String next() throws InterruptedException {
        return reports.poll(10, TimeUnit.SECONDS);
    }
}
