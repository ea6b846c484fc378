/*
 * An empty final class that declares no fields or methods.
 */
package com.applovin.impl;

public final class Skseo_2 {
}
