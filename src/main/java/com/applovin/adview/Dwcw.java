/*
 * An empty final class that declares no fields or methods.
 */
package com.applovin.adview;

public final class Dwcw {
}
