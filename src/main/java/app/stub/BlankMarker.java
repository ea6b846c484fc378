/*
 * Final class with no fields, methods or declared constructor.
 */
package app.stub;

public final class BlankMarker {
}
