package com.zmaticoo.sdk.base.common.view;

/** Stand-in for an ad SDK's obfuscated error-view type (not part of this build); only the type is used. */
public class a_2 {
}
