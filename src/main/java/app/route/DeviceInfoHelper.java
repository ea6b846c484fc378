/*
 * Reads device and SIM identifiers, such as device id, MAC, IP, Android id, operator names and
 * serial numbers, through a device-info provider resolved from the service router. Every getter
 * goes through one lazily cached provider and returns an empty string when no provider is
 * available. Callers therefore always get a non-null value from the fallback path, but an empty
 * result can mean either "no provider" or a value the provider left empty.
 */
package app.route;

import com.common.route.deviceinfo.DeviceInfoProvider;

import router.ServiceRouter;

public class DeviceInfoHelper {

    /**
     * Holds the provider after the first successful lookup so later getters skip the router; it
     * stays null until a lookup succeeds.
     */
    private static DeviceInfoProvider sProvider;

    public static String getDeviceId() {
        final DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getDeviceId();
        }
        // The empty-string fallback is shared by every getter in this class when the provider is
        // missing.
        return "";
    }

    public static String getMac() {
        final DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getMac();
        }
        return "";
    }

    public static String getIpAddress() {
        final DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getIpAddress();
        }
        return "";
    }
    public static String getAndroidId() {
        final DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getAndroidId();
        }
        return "";
    }

    public static String getSimOperatorName() {
        final DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getSimOperatorName();
        }
        return "";
    }

    /**
     * A null result is not remembered as a failure: the router is asked again on each later call
     * until a provider is returned, and from then on the cached instance is reused for the life of
     * the process.
     */
    private static DeviceInfoProvider getProvider() {
        if (sProvider == null) {
            sProvider = ServiceRouter.getInstance().getService(DeviceInfoProvider.class);
        }
        return sProvider;
    }
    public static String getOsCountryCode() {
        DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getOsCountryCode();
        }
        return "";
    }
    public static String getSimOperator() {
        DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getSimOperator();
        }
        return "";
    }
    public static String getSubscriberId(){
        DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getSubscriberId();
        }
        return "";
    }
    public static String getHardwareSerialNumber(){
        DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getHardwareSerialNumber();
        }
        return "";
    }
    public static String getSimSerialNumber(){
        DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getSimSerialNumber();
        }
        return "";
    }
    public static String getNetworkOperatorName(){
        DeviceInfoProvider provider = getProvider();
        if (provider != null) {
            return provider.getNetworkOperatorName();
        }
        return "";
    }
}
