/*
 * Exposes device and app details as static calls. Values fixed at build time are read straight
 * from Build, and values that need a Context are delegated to DeviceDetails. The one exception is
 * tablet detection, which is computed here from the screen configuration.
 */
package io.bidmachine.util

import android.content.Context
import android.os.Build

internal object DeviceInfo {

    @JvmStatic
    fun getDeviceType(context: Context): DeviceType {
        return io.bidmachine.util.DeviceDetails.getDeviceType(context)
    }

    @JvmStatic
    fun getDeviceIdentifier(context: Context): String? {
        return io.bidmachine.util.DeviceDetails.getDeviceIdentifier(context)
    }

    @JvmStatic
    fun getOsVersion(): String {
        // This is the user-visible release string, such as "14", not the numeric API level.
        return Build.VERSION.RELEASE
    }

    @JvmStatic
    fun getBuildId(): String {
        return Build.ID
    }

    @JvmStatic
    fun getDensity(context: Context): Float {
        return io.bidmachine.util.DeviceDetails.getDensity(context)
    }

    @JvmStatic
    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    @JvmStatic
    fun getCarrier(context: Context): String? {
        return io.bidmachine.util.DeviceDetails.getCarrier(context)
    }

    @JvmStatic
    fun getPackageName(context: Context): String? {
        return io.bidmachine.util.DeviceDetails.getPackageName(context)
    }

    @JvmStatic
    fun isTablet(context: Context): Boolean {
        // A smallest screen width of 600 dp or more counts as a tablet, so 600 gives true and 599
        // gives false, whatever the orientation.
        return io.bidmachine.util.DeviceDetails.getConfiguration(context).smallestScreenWidthDp >= 600
    }

    @JvmStatic
    fun getModel(): String {
        return Build.MODEL
    }

    @JvmStatic
    fun isEmulator(context: Context): Boolean? {
        // Returns a nullable Boolean, so a null from DeviceDetails reaches the caller instead of
        // becoming false.
        return io.bidmachine.util.DeviceDetails.isEmulator(context)
    }

    @JvmStatic
    fun getConnectionType(context: Context): String? {
        return io.bidmachine.util.DeviceDetails.getConnectionType(context)
    }

}
