/*
 * Final class with no fields, constructors or methods declared.
 */
package app.marker;

public final class MarkerHolder {
}
