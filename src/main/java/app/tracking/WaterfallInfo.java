/*
 * An immutable value naming a waterfall, its ad unit format, its version and its experiment, for
 * use in tracking events. All fields are set once in the constructor and read through getters.
 */
package app.tracking;

/**
 * Identifies one waterfall of an ad unit in tracking events.
 */
public class WaterfallInfo {

    private final String waterfallId;
    private final String adUnitFormat;
    private final int version;
    private final String experimentId;

    /**
     * Values are stored unchecked; null strings pass through to the getters.
     */
    public WaterfallInfo(String waterfallId, String adUnitFormat, int version, String experimentId) {
        this.waterfallId = waterfallId;
        this.adUnitFormat = adUnitFormat;
        this.version = version;
        this.experimentId = experimentId;
    }

    public String getWaterfallId() {
        return waterfallId;
    }

    public String getAdUnitFormat() {
        return adUnitFormat;
    }

    public int getVersion() {
        return version;
    }

    public String getExperimentId() {
        return experimentId;
    }
}
