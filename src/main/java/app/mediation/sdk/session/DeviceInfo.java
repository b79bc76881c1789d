/*
 * Plain holder for the device readings filled by SessionProvider.getDeviceInfo. All fields are
 * public, mutable and unset until that method fills them.
 */
package app.mediation.sdk.session;

/**
 * What the waterfall request tells of the device. The instantiation client maps both enums by
 * ordinal, so their order matters.
 */
public class DeviceInfo {

    /**
     * NONE also covers networks that are neither wifi nor mobile.
     */
    public enum ConnectivityType { CELLULAR, WIFI, NONE }

    public enum DeviceType { PHONE, TABLET, TV }

    public String make;
    public String model;
    public int apiLevel;
    public String osVersion;
    public ConnectivityType deviceConnectivityType;
    public int displayHeightPx;
    public int displayWidthPx;
    public String userAgent;
    public String language;
    public DeviceType deviceType;
}
