/*
 * Pairs the session id with the installation id; the test builds it from the same SessionProvider
 * whose id the requests must carry.
 */
package app.instantiation;

/**
 * The session and installation identifiers that every request and event carries.
 */
public class AppConfig {

    public final String sessionId;

    public final String installationId;

    public AppConfig(String sessionId, String installationId) {
        this.sessionId = sessionId;
        this.installationId = installationId;
    }
}
