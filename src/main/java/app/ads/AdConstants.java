/*
 * Mutable static network ids that match the values in AdNetworkIds, plus an initially empty
 * typeCodes array.
 */
package app.ads;

/** Ad network constants. */
public class AdConstants {
    public static int unityNetworkId = 6;
    public static int admobNetworkId = 4;
    public static int vungleNetworkId = 7;
    public static String[] typeCodes = {};
}
