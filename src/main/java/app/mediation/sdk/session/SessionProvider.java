/*
 * Creates a random session id once per instance and reads device, display, locale, network and UI
 * mode facts through the Context, on demand. getDeviceInfo builds a new DeviceInfo on every call.
 * usesClearTextTraffic reads the process-wide network security policy.
 */
package app.mediation.sdk.session;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import java.util.Locale;
import java.util.UUID;

/**
 * The session identifier, new for each instance, and what is read of the device through the
 * given Context.
 */
public class SessionProvider {

    private final Context context;
    /**
     * A new instance means a new session id, so components that must agree on the session have to
     * share one provider.
     */
    private final String sessionId = UUID.randomUUID().toString();

    public SessionProvider(Context context) {
        this.context = context;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean usesClearTextTraffic() {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
    }

    /**
     * Every string is non-null, as the protobuf setters require.
     */
    public DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        // String.valueOf turns a null build field into the text "null" instead of passing null on.
        info.make = String.valueOf(Build.MANUFACTURER);
        info.model = String.valueOf(Build.MODEL);
        info.apiLevel = Build.VERSION.SDK_INT;
        info.osVersion = String.valueOf(Build.VERSION.RELEASE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.displayHeightPx = metrics.heightPixels;
        info.displayWidthPx = metrics.widthPixels;
        info.language = Locale.getDefault().getLanguage();
        info.userAgent = String.valueOf(WebSettings.getDefaultUserAgent(context));

        // getSystemService is expected to return a ConnectivityManager here; a null service would
        // throw a NullPointerException.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // -1 marks no active or no connected network, which falls through to NONE below. Ethernet
        // and other types also end as NONE.
        int networkType = network == null || !network.isConnected() ? -1 : network.getType();
        info.deviceConnectivityType = networkType == ConnectivityManager.TYPE_WIFI ? DeviceInfo.ConnectivityType.WIFI
                : networkType == ConnectivityManager.TYPE_MOBILE ? DeviceInfo.ConnectivityType.CELLULAR
                : DeviceInfo.ConnectivityType.NONE;

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // TV is checked first, so a television with a wide screen is not classed as TABLET.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            info.deviceType = DeviceInfo.DeviceType.TV;
        } else if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            info.deviceType = DeviceInfo.DeviceType.TABLET;
        } else {
            info.deviceType = DeviceInfo.DeviceType.PHONE;
        }
        return info;
    }
}
