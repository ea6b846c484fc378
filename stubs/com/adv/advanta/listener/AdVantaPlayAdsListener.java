package com.adv.advanta.listener;

/** Stand-in for an ad SDK's listener type (not part of this build); only the type is used. */
public interface AdVantaPlayAdsListener {
}
