/*
 * Static hook that accepts an ad listener; its body takes no action.
 */
package app.ads2;

import com.adv.advanta.listener.AdVantaAdListener;

public final class AdListenerHelper {
  public static void setAdListener(AdVantaAdListener adListener) {
  }
}
