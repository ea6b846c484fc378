/*
 * Static hooks to set, clear or toggle a play-ads listener; all three bodies are empty, so calling
 * them has no effect on any state.
 */
package app.ads2;

import com.adv.advanta.listener.AdVantaPlayAdsListener;

public final class PlayAdsListenerHelper {
  public static void setPlayAdsListener(AdVantaPlayAdsListener listener) {
  }

  public static void clearPlayAdsListener(AdVantaPlayAdsListener listener) {
  }

  public static void setPlayAdsListenerEnabled(AdVantaPlayAdsListener listener, boolean enable) {
  }
}
